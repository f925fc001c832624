/*
 * Holds a host summary reply as a HostInfo element, with counts, hyper-threading flags and memory
 * as attributes. It starts as "Success", and setException switches it to "Failed" and attaches a
 * nested Exception element.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("HostInfo")
class _HostInfo {
	@XStreamAsAttribute
	protected String responseStatus;
	@XStreamAsAttribute
	protected String hostName;
	@XStreamAsAttribute
	protected String cpuCount;
	@XStreamAsAttribute
	protected boolean htAvailable;
	@XStreamAsAttribute
	protected boolean htEnabled;
	@XStreamAsAttribute
	protected int numVSwitch;
	@XStreamAsAttribute
	protected int numCores;
	@XStreamAsAttribute
	protected long memory;
	@XStreamAsAttribute
	protected int numVNic;
	@XStreamAsAttribute
	protected int numPNic;

	/**
	 * Null until setException runs, so a successful reply carries no Exception element.
	 */
	@XStreamAlias("Exception")
	protected _Vexception vException;

	public _HostInfo() {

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

	}

	/**
	 * Creates a new exception object each time, so a second call replaces the first message; the
	 * status stays "Failed" once set.
	 */
	public void setException(String msg, String detailedMsg) {
		vException = new _Vexception();
		vException.message = msg;
		vException.detailedmsg = detailedMsg;
		responseStatus = "Failed";
	}

}
