/*
 * Error details carried by the response holders, written as message and detailedmsg attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _Vexception {
	@XStreamAsAttribute
	protected String message = null;
	
	@XStreamAsAttribute
	protected String detailedmsg = null;
	public _Vexception(){
		
	}

}
