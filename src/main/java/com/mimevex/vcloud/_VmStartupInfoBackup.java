/*
 * Stores one VM's startup and shutdown settings as attributes of a VM element: its name, order
 * number, start and stop actions with their delays, and whether to wait for the guest.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VM")
class _VmStartupInfoBackup {

    @XStreamAsAttribute
    protected String name;

    /**
     * The order number and the delays are Strings, so no numeric range is checked here.
     */
    @XStreamAsAttribute
    protected String orderNo;

    @XStreamAsAttribute
    protected String startAction;

    @XStreamAsAttribute
    protected String startDelay;

    @XStreamAsAttribute
    protected String stopAction;

    @XStreamAsAttribute
    protected String stopDelay;

    @XStreamAsAttribute
    protected String waitingForGuest;

    public _VmStartupInfoBackup() {
        name = null;
        orderNo = null;
        startAction = null;
        startDelay = null;
        stopAction = null;
        stopDelay = null;
        waitingForGuest = null;
    }
}
