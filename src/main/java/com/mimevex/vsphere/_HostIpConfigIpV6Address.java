/*
 * Holds one IPv6 address of a host virtual NIC as attributes of an IPv6Config element; string
 * fields left null are omitted from the XML, while prefixLength is always written, 0 by default.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("IPv6Config")
class _HostIpConfigIpV6Address {

	@XStreamAsAttribute
	protected String ipAddress;
	@XStreamAsAttribute
	protected int prefixLength;
	@XStreamAsAttribute
	protected String operation;
	@XStreamAsAttribute
	protected String datstate;
	@XStreamAsAttribute
	protected String origin;

	public _HostIpConfigIpV6Address() {
		ipAddress = null;
		operation = null;
		origin = null;
		prefixLength = 0;
	}
}
