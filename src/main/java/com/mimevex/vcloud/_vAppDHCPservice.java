/*
 * Describes a vApp network's DHCP service as a DhcpService element. The enabled flag, lease times,
 * domain, name servers, router IP and subnet mask are attributes, and the address range is a
 * nested IpRange child.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("DhcpService")
class _vAppDHCPservice {

    @XStreamAsAttribute
    protected String isEnabled;

    @XStreamAsAttribute
    protected String defaultLeaseTime;

    @XStreamAsAttribute
    protected String domainName;

    @XStreamAsAttribute
    protected String maxLeaseTime;

    @XStreamAsAttribute
    protected String primaryNameServer;

    @XStreamAsAttribute
    protected String secondaryNameServer;

    @XStreamAsAttribute
    protected String routerIp;

    @XStreamAsAttribute
    protected String subMask;

    /**
     * The constructor does not set this; it stays null unless a caller assigns a range, and
     * XStream omits a null range from the output.
     */
    protected _NwIpRange IpRange = null;

    public _vAppDHCPservice() {
        isEnabled = null;
        defaultLeaseTime = null;
        domainName = null;
        maxLeaseTime = null;
        primaryNameServer = null;
        secondaryNameServer = null;
        routerIp = null;
        subMask = null;
    }
}
