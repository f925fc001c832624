/*
 * Holds one virtual switch's settings as attributes of a VirtualSwitch element: name, key, MTU,
 * port count and speed, security flags, teaming policy and failure-check flags, and
 * traffic-shaping values. It has no behaviour beyond its constructor, which resets every field;
 * the reply classes nest instances of it.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("VirtualSwitch")
class _HostNetworkInfo {
	/**
	 * A String, unlike the other check fields, so it is omitted from the XML while null.
	 */
	@XStreamAsAttribute
	protected String checkSpeed;
	@XStreamAsAttribute
	protected String vswitchName;
	@XStreamAsAttribute
	protected int vSwitchMTU; // mtu
	@XStreamAsAttribute
	protected String vswitchKey;
	@XStreamAsAttribute
	protected int numPorts;
	@XStreamAsAttribute
	protected int speed;
	@XStreamAsAttribute
	protected boolean MacChanges; // true / false
	@XStreamAsAttribute
	protected boolean forgedTransmits; // true / false
	@XStreamAsAttribute
	protected String policy;
	@XStreamAsAttribute
	protected boolean reversepolicy; // true / false
	@XStreamAsAttribute
	protected boolean notifyswitches; // true / false
	@XStreamAsAttribute
	protected boolean rollingOrder; // true / false
	@XStreamAsAttribute
	protected boolean checkDuplex; // true / false
	@XStreamAsAttribute
	protected boolean checkErrorPercent; // true / false
	@XStreamAsAttribute
	protected boolean checkBeacon; // true / false
	@XStreamAsAttribute
	protected boolean tcpSegmentation; // true / false
	/**
	 * The two bandwidth values sit beside this flag and are written even when it is false.
	 */
	@XStreamAsAttribute
	protected boolean networkShapingEnabled; // true / false
	@XStreamAsAttribute
	protected long averageBandWidth; // Average bandwidth
	@XStreamAsAttribute
	protected long peakBandwidth; // Peak bandwidth

	/**
	 * Strings start null and are omitted from the XML until set, while numbers and booleans are
	 * always written, as 0 or false by default.
	 */
	public _HostNetworkInfo() {

		vswitchName = null;
		vswitchKey = null;
		policy = null;
		vSwitchMTU = 0;
		numPorts = 0;
		MacChanges = false;
		forgedTransmits = false;
		reversepolicy = false;
		speed = 0;
		notifyswitches = false;
		checkSpeed = null;
		rollingOrder = false;
		checkDuplex = false;
		checkErrorPercent = false;
		checkBeacon = false;
		tcpSegmentation = false;
		averageBandWidth = 0;
		peakBandwidth = 0;
		networkShapingEnabled = false;
	}
}
