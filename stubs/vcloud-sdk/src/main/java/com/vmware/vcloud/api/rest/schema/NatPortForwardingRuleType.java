/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatPortForwardingRuleType extends VCloudExtensibleType {
	private String externalIpAddress;
	private int externalPort;
	private String internalIpAddress;
	private int internalPort;
	private String protocol;
	public String getExternalIpAddress() { return externalIpAddress; }
	public int getExternalPort() { return externalPort; }
	public String getInternalIpAddress() { return internalIpAddress; }
	public int getInternalPort() { return internalPort; }
	public String getProtocol() { return protocol; }
}
