/*
 * Reports a login result as a Login element holding a status, a token and the supported API
 * versions, plus an optional nested Exception.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Login")
class _LoginDetails{
	@XStreamAsAttribute
	protected String responseStatus="Success";
	@XStreamAsAttribute
	protected String token=null;
	@XStreamAsAttribute
	protected String apiSupportedVersions=null;
	
	@XStreamAlias("Exception")
	protected  _Vexception vException=null;
	
	public _LoginDetails(){
	}
	
	/**
	 * Replaces any earlier exception and switches the status to Failed; nothing in this class sets
	 * it back to Success.
	 */
	public void setException(String msg, String detailedMsg){
		this.vException = new _Vexception();
		vException.message=msg;
		vException.detailedmsg=detailedMsg;
		responseStatus="Failed";
	}
}
