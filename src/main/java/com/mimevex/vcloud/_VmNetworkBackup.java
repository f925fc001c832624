package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The <code>_VmNetworkBackup</code> Class. This class represents information
 * inside VM to which one of or more network cuid can be attached.
 * 
 */
@XStreamAlias("Network")
class _VmNetworkBackup {

    @XStreamAsAttribute
    protected String nwname; // The network name can be the org network name or
                             // the VM host-only network name

    @XStreamAsAttribute
    protected String externalIpAddr;

    /**
     * IpAllocationMode, IpAddr and MacAddr have no alias, so their capitalised field names become
     * the attribute names.
     */
    @XStreamAsAttribute
    protected String IpAllocationMode; // the IP allocation mode indicate DHCP,
                                       // manual or pool

    @XStreamAsAttribute
    protected String IpAddr; // IP addr assciated with NIC

    @XStreamAsAttribute
    protected String connectionIndex;

    /**
     * isConnected and needCustomization are strings, so the flag travels as text rather than as a
     * Java boolean.
     */
    @XStreamAsAttribute
    protected String isConnected; // boolean to indicate the VM nw is connected

    @XStreamAsAttribute
    protected String MacAddr; // to identify the NW

    @XStreamAsAttribute
    protected String needCustomization;

    /**
     * Nothing is validated here; any attribute left null is simply not written.
     */
    public _VmNetworkBackup() {
        nwname = null;
        externalIpAddr = null;
        IpAllocationMode = null;
        IpAddr = null;
        connectionIndex = null;
        isConnected = null;
        MacAddr = null;
        needCustomization = null;
    }

}
