/*
 * Builds the VMDetails XML record for one backed-up VM. Identity, size, placement, storage profile
 * and platform data are written as attributes, with optional guest info, linked clone data and a
 * network list as children. addNetwork appends NIC entries, and setException records a failure and
 * turns responseStatus from Success to Failed.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("VMDetails")
class _VmBackupDetails {

    @XStreamAsAttribute
    protected String responseStatus;

    @XStreamAsAttribute
    protected String vmName;

    @XStreamAsAttribute
    protected String vmDescription;

    @XStreamAsAttribute
    protected String vmSizeInMB;

    @XStreamAsAttribute
    protected String vmMoRef; //Mo ref

    @XStreamAsAttribute
    protected String vmIpAddr;

    @XStreamAsAttribute
    protected String hardwareVersion;

    @XStreamAsAttribute
    protected String vCloudVmID;

    @XStreamAsAttribute
    protected String vCenterName;

    @XStreamAsAttribute
    protected String vCenterUUID;

    @XStreamAsAttribute
    protected String vCloudHostID;

    @XStreamAsAttribute
    protected String vAppScopedLocalId;

    @XStreamAsAttribute
    protected String hostMoRef;

    @XStreamAsAttribute
    protected String dataStoreMoRef;

    /**
     * Kept as a String, so whatever index text the caller sets is written unchanged.
     */
    @XStreamAsAttribute
    protected String PrimaryNetworkConnectionIndex;

    @XStreamAsAttribute
    protected String storageProfileName;

    @XStreamAsAttribute
    protected String storageProfileHref;

    @XStreamAsAttribute
    protected String platformKind;

    @XStreamAsAttribute
    protected String platformVersion;

    @XStreamAlias("Exception")
    @XStreamAsAttribute
    protected _Vexception sgexception;
    
    /**
     * platformKind and platformVersion are not assigned here; as object fields they still start
     * null.
     */
    public _VmBackupDetails() {
        this.responseStatus = "Success";
        this.vmName = null;
        this.vmDescription = null;
        this.vmSizeInMB = null;
        this.vmMoRef = null;
        this.vmIpAddr = null;
        this.vCloudVmID = null;
        this.vCenterName =  null;
        this.vCenterUUID = null;
        this.vAppScopedLocalId = null;
        this.hostMoRef = null;
        this.dataStoreMoRef = null;
        this.sgexception = null;
        this.hardwareVersion=null;
        this.vCloudHostID=null;
        this.PrimaryNetworkConnectionIndex=null;
        this.storageProfileName=null;
        this.storageProfileHref=null;
    }
   
    /**
     * Each of these is written as a nested element named after its field; XStream leaves null ones
     * out of the output.
     */
    protected _VmGuestInfoBackup GuestInfo = null;
    
    protected _LinkedClone linkedclone = null;

    /**
     * Not implicit, so entries sit inside a Networks wrapper element; the list stays null until
     * addNetwork first runs, so a VM with no NICs gets no such element.
     */
    protected List<_VmNetworkBackup> Networks = null;

    public void addNetwork(_VmNetworkBackup _nw) {
        if(Networks == null)
            Networks = new ArrayList<>();
        Networks.add(_nw);
    }

    /**
     * responseStatus stays Failed afterwards, since nothing in this class resets it; a repeated
     * call replaces the earlier exception.
     */
    public void setException(String msg, String detailedmsg) {
        sgexception = new _Vexception();
        sgexception.message = msg;
        sgexception.detailedmsg = detailedmsg;
        responseStatus = "Failed";
    }
}
