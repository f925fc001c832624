/*
 * XStream holder for a login result, written as a Login element that reports Success unless
 * setException adds an Exception child and marks it Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Login")
class _LoginDetails{
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	
	@XStreamAsAttribute
	protected String apiSupportedVersions = null;
	
	@XStreamAsAttribute
	protected Boolean isEsxiServer = null;
	
	@XStreamAlias("Exception")
	protected _Vexception vException = null;
	
	public _LoginDetails(){
		
	}
	
	/**
	 * Replaces any earlier exception, and nothing here sets the status back to Success.
	 */
	public void setException(String Msg,String detailedMsg){
  	  this.vException =  new _Vexception();
  	  this.vException.message = Msg;
  	  this.vException.detailedmsg = detailedMsg;
  	  this.responseStatus = "Failed";
    }

}
