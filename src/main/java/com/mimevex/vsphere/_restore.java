/*
 * XStream holder for a restore response, written as a Restore element with VM, snapshot and
 * datastore details as attributes, plus implicit mapper and disk children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("Restore")
class _restore {
	@XStreamAsAttribute
	protected String responseStatus;
	
	
	@XStreamAsAttribute
	protected String vmName;
	     
    @XStreamAsAttribute
    protected String vmMor;
    
    @XStreamAsAttribute
    protected String vmuuid;
    
    
    @XStreamAsAttribute
    protected String snapMor;
    
    @XStreamAsAttribute
    protected String datacenterName;
     
    @XStreamAsAttribute
    protected String datastoreName;
    
    /**
     * Kept as a String, so the block size is written exactly as it was stored.
     */
    @XStreamAsAttribute
    protected String datastoreBlocksize;
    
    /**
     * Implicit, so each entry becomes a direct child of Restore; the null default writes none.
     */
    @XStreamImplicit
	protected ArrayList<DiskMapper> mapper = null;
    
    @XStreamAlias("Exception")
    protected _Vexception vException;
    
    @XStreamImplicit
	protected ArrayList<VmDiskListing> diskInfo = null;
    
    public _restore(){
    	this.responseStatus = "Success";
     }
    
    /**
     * Overwrites any earlier exception and sets Failed; a restore that never calls this keeps the
     * constructor's Success.
     */
    public void setException(String Msg,String detailedMsg){
    	  this.vException =  new _Vexception();
    	  this.vException.message = Msg;
    	  this.vException.detailedmsg = detailedMsg;
    	  this.responseStatus = "Failed";
      }

}
