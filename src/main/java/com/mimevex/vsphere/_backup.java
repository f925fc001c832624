/*
 * XStream holder for a backup response, written as a Backup element. It starts as Success, and
 * setException attaches an Exception child with both messages and switches the status to Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Backup")
class _backup {
	@XStreamAsAttribute
	protected String responseStatus = "Success";
	
    @XStreamAsAttribute
    protected String vmName;
     
    @XStreamAsAttribute
    protected String vmMor;
    
    @XStreamAsAttribute
    protected String snapMor;
    
    @XStreamAsAttribute
    protected String datacenterName;
     
    @XStreamAsAttribute
    protected String datastoreName;
    
    @XStreamAsAttribute
    protected String simpleUuid;
    
    /**
     * Held as an int rather than a boolean, so the attribute carries a number.
     */
    @XStreamAsAttribute
    protected int isGuestToolInstalled;
     
    @XStreamAlias("Exception")
    protected _Vexception vException;
    
    public _backup(){
    	
    }
    
    public void setException(String Msg,String detailedMsg){
    	  this.vException =  new _Vexception();
    	  this.vException.message = Msg;
    	  this.vException.detailedmsg = detailedMsg;
    	  this.responseStatus = "Failed";
      }

}
