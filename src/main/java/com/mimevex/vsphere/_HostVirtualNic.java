/*
 * Holds one host virtual NIC as attributes of a HostVirtualNic element: device, key, port group,
 * IPv4 address, mask, MAC address and DHCP flags. Its IPv6 addresses appear as repeated IPv6Config
 * children.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("HostVirtualNic")
class _HostVirtualNic {
	@XStreamAsAttribute
	protected String device;
	@XStreamAsAttribute
	protected String key;
	@XStreamAsAttribute
	protected String portgroup;
	@XStreamAsAttribute
	protected String ipAddress;
	@XStreamAsAttribute
	protected String subnetMask;
	@XStreamAsAttribute
	protected String macaddress;
	/**
	 * A separate field from portgroup, so both are written as distinct attributes when set.
	 */
	@XStreamAsAttribute
	protected String pourtGroup;
	@XStreamAsAttribute
	protected boolean dhcp;
	@XStreamAsAttribute
	protected boolean autoConfigurationEnabled;
	/**
	 * Implicit, so each address is written as an IPv6Config child directly under this element.
	 */
	@XStreamImplicit
	// <IPv6Config /> elements
	ArrayList<_HostIpConfigIpV6Address> ip6Address = null;
	@XStreamAsAttribute
	protected boolean dhcpV6Enabled;

	/**
	 * ip6Address stays null, so no IPv6Config children are written until a list is assigned.
	 */
	public _HostVirtualNic() {

		device = null;
		key = null;
		ipAddress = null;
		macaddress = null;
		pourtGroup = null;
		dhcp = false;
		autoConfigurationEnabled = false;
		dhcpV6Enabled = false;
		subnetMask = null;
		pourtGroup = null;
		ip6Address = null;
	}

}
