/*
 * Holds a detailed host reply as a HostMachineInfo element: counts, flags and the default gateway
 * as attributes, plus nested virtual-switch, physical-NIC, host virtual NIC, route, DNS and
 * datastore data. Every list and nested object starts null and is omitted from the XML until
 * assigned. Like the summary reply it starts as "Success", and setException switches it to
 * "Failed" with an Exception element.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("HostMachineInfo")
class _HostMachineInfo {
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String hostName;
	@XStreamAsAttribute
	protected String cpuCount;
	@XStreamAsAttribute
	protected String _defaultGateWay;
	@XStreamAsAttribute
	protected boolean htAvailable;
	@XStreamAsAttribute
	protected boolean htEnabled;
	@XStreamAsAttribute
	protected boolean ipV6Enabled;
	@XStreamAsAttribute
	protected int numVSwitch;
	@XStreamAsAttribute
	protected int numCores;
	@XStreamAsAttribute
	protected int numVNic;
	@XStreamAsAttribute
	protected int numPNic;
	@XStreamAsAttribute
	protected int numPortGroups;
	@XStreamAsAttribute
	protected long memory;
	/**
	 * Not implicit, so the switches are wrapped in one HostNetworkInfo element, with each entry
	 * named by its class alias.
	 */
	@XStreamAlias("HostNetworkInfo")
	protected ArrayList<_HostNetworkInfo> hnif = null;
	/**
	 * Implicit, so the physical NICs are written as repeated children with no wrapper element.
	 */
	@XStreamImplicit
	@XStreamAlias("Pnic")
	protected ArrayList<_Pnic> pnic = null;

	@XStreamImplicit
	@XStreamAlias("HostVNic")
	protected ArrayList<_HostVirtualNic> _hostVNIC = null;

	@XStreamAlias("RouteInfo")
	protected _RouteTableInfo routeInfo = null;

	@XStreamAlias("DnsConfig")
	protected _DnsConfig _DnsConfigobj = null;

	@XStreamAlias("Exception")
	protected _Vexception vException;

	/**
	 * Has no alias, so XStream names its element after the field, sgdstore.
	 */
	protected ArrayList<SGDataStore> sgdstore = null;

	public _HostMachineInfo() {

		responseStatus = "Success";
		hostName = null;
		cpuCount = null;
		htAvailable = false;
		htEnabled = false;
		numVSwitch = 0;
		numCores = 0;
		memory = 0;
		numVNic = 0;
		numPNic = 0;
		_defaultGateWay = null;
		ipV6Enabled = false;
		numPortGroups = 0;

	}

	/**
	 * Replaces any earlier exception object and marks the reply "Failed"; the other fields keep
	 * whatever was already filled in.
	 */
	public void setException(String msg, String detailedMsg) {
		vException = new _Vexception();
		vException.message = msg;
		vException.detailedmsg = detailedMsg;
		responseStatus = "Failed";
	}

}
