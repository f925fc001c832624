/*
 * Records a VM's guest customization settings as XML attributes: computer name, whether org
 * settings apply, admin password and SID options, domain join, the reset requirement and the VM
 * id. Every flag is a String, so the text a caller sets is written unchanged.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _VmGuestInfoBackup {

    @XStreamAsAttribute
    protected String computerName;

    @XStreamAsAttribute
    protected String useOrgSettings;

    @XStreamAsAttribute
    protected String isAdminPasswordAuto;

    @XStreamAsAttribute
    protected String isAdminPasswordEnabled;

    @XStreamAsAttribute
    protected String isChangeSid;

    @XStreamAsAttribute
    protected String isEnabled;

    @XStreamAsAttribute
    protected String isJoinDomainEnabled;

    @XStreamAsAttribute
    protected String isResetPasswordRequired;

    @XStreamAsAttribute
    protected String virtualMachineId;

    public _VmGuestInfoBackup() {
        computerName = null;
        useOrgSettings = null;
        isAdminPasswordAuto = null;
        isAdminPasswordEnabled = null;
        isChangeSid = null;
        isEnabled = null;
        isJoinDomainEnabled = null;
        isResetPasswordRequired = null;
        virtualMachineId = null;
    }
}
