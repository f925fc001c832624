/*
 * Holds a host's DNS settings as attributes of a DNSConfig element, with the name servers written
 * as repeated child elements.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("DNSConfig")
class _DnsConfig {
	@XStreamAsAttribute
	protected boolean dhcp;
	@XStreamAsAttribute
	protected String domainName;
	@XStreamAsAttribute
	protected String hostName;
	@XStreamAsAttribute
	protected String virtualNicDevice;
	/**
	 * Implicit, so each server address is written as its own DomainNameServer element with no
	 * wrapper element around them.
	 */
	@XStreamImplicit
	@XStreamAsAttribute
	@XStreamAlias("DomainNameServer")
	protected String[] address;

	/**
	 * address is left null, so no DomainNameServer elements are written until it is assigned.
	 */
	public _DnsConfig() {
		dhcp = false;
		domainName = null;
		hostName = null;
		virtualNicDevice = null;
	}
}
