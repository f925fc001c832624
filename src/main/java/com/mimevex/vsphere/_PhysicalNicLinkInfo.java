/*
 * XStream holder for a physical NIC's link state, written as a PhysicalNicLinkInfo element whose
 * duplex and speed attributes default to false and 0.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("PhysicalNicLinkInfo")
class _PhysicalNicLinkInfo {
	@XStreamAsAttribute
	protected boolean duplex =  false;
	
	@XStreamAsAttribute
	protected int speedMB = 0;
	
	public _PhysicalNicLinkInfo(){
		
	}

}
