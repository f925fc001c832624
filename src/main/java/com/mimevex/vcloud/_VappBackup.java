/*
 * Holds the result of backing up one vApp: descriptive attributes, per-VM details, an optional
 * configuration object and an optional exception. XStream writes it as a VappBackup element.
 * responseStatus starts as Success, and setException is the only method here that changes it. VMs
 * are appended through addVM, which creates their list on first use.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("VappBackup")
class _VappBackup {
	@XStreamAsAttribute
	protected String responseStatus="Success";
	@XStreamAsAttribute
    protected String name=null;
    @XStreamAsAttribute
    protected String description=null;
    @XStreamAsAttribute
    protected String sizeInMB=null;
    @XStreamAsAttribute
    protected String vAppStatus=null;
    @XStreamAsAttribute
    protected String vCloudVappID=null;
    @XStreamAsAttribute
    protected String vCloudHref=null;
    @XStreamAsAttribute
    protected String vCloudInstallID=null;
    @XStreamAsAttribute
    protected String isLinkedClone=null;
    @XStreamAsAttribute
    protected String ownerName=null;
    @XStreamAsAttribute
    protected String ownerHref=null;
    @XStreamAsAttribute
    protected String CAPisShared=null;
    @XStreamAlias("Exception")
    @XStreamAsAttribute
    protected _Vexception sgexception=null;
    
    
    
	
	
    @XStreamImplicit(itemFieldName="VM")
    protected List <_VmBackupDetails> vmDetails=null;
    /**
     * Has no annotation, so when set it appears as a child element named after the field.
     */
    protected _VappConfigBackup  congfiguration=null;
   public _VappBackup(){
	   responseStatus="Success";
	    name=null;
        description=null;
        sizeInMB=null;
       vAppStatus=null;
       isLinkedClone=null;
       vCloudVappID=null;
       vCloudHref=null;
       vCloudInstallID=null;
       vmDetails=null;
       sgexception=null;
       ownerName=null;
       ownerHref=null;
       CAPisShared=null;
   }
   
   /**
    * Keeps VMs in call order; while no VM has been added the list is null, so no VM elements are
    * written.
    */
   public void addVM (_VmBackupDetails _vm) { 	   
	   if ( vmDetails == null ){
		   vmDetails = new ArrayList <_VmBackupDetails> ();}
		   
		   vmDetails.add(_vm);
   } 
   /**
    * Overwrites any earlier exception and sets the status to Failed; no method here switches it
    * back to Success.
    */
   public void setException(String msg, String detailedmsg){
	   this.sgexception= new _Vexception();
	   sgexception.message=msg;
	   sgexception.detailedmsg=detailedmsg;	   
	   responseStatus="Failed";
   }
   

   
   
}
