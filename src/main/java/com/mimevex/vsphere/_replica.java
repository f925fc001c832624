/*
 * XStream holder for a replica response, written as a Replica element whose attributes pair source
 * and target VM details. The constructor sets Success, and setException attaches an Exception
 * child and sets Failed.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Set;

@XStreamAlias("Replica")
class _replica {
    
    @XStreamAsAttribute
	protected String srcDCName;
    
    @XStreamAsAttribute
    protected String srcDSName;
    
    @XStreamAsAttribute
    protected String srcSimpleUuid;
    
    @XStreamAsAttribute
    protected String srcSnapMor;
    
    @XStreamAsAttribute
    protected String srcVMName;
    
    @XStreamAsAttribute
    protected String responseStatus;
    
    @XStreamAsAttribute
    protected String tarDataStoreName;
    
    @XStreamAsAttribute
    protected String tarDataCenterName;
    
    @XStreamAsAttribute
    protected String tarResPool;
    
    @XStreamAsAttribute
    protected String tarVMName;
    
    @XStreamAsAttribute
    protected String tarVMSimpleUuid;
    
    @XStreamAsAttribute
    protected String tarVMInstUuid;
    
    @XStreamAsAttribute
    protected String tarVMSnapName;
    
    @XStreamAsAttribute
    protected String tarVMSnapMoref;
    
    @XStreamAsAttribute
    protected String srcvmMor;
    
    @XStreamAsAttribute
    protected String tarvmMoref;
    
    @XStreamAsAttribute
    protected int guestToolInsalled;
    
    @XStreamAlias("Exception")
    protected _Vexception vException;
    
    /**
     * Implicit, so each disk listing becomes a direct child of Replica with no wrapper element; a
     * null list writes nothing.
     */
    @XStreamImplicit
	protected ArrayList<VmDiskListing> vmdisks;
    
    /**
     * Held as a Set, so the order of the mapper children follows that set's iteration order.
     */
    @XStreamImplicit
    protected Set<DiskMapper> mapper = null;
    
    /**
     * The status is set here in the constructor, not by a field initializer as in the backup
     * holder, so a new replica reads Success until setException runs.
     */
    public _replica(){
    	this.responseStatus = "Success";
    }
    
    public void setException(String Msg,String detailedMsg){
  	  this.vException =  new _Vexception();
  	  this.vException.message = Msg;
  	  this.vException.detailedmsg = detailedMsg;
  	  this.responseStatus = "Failed";
    }
}
