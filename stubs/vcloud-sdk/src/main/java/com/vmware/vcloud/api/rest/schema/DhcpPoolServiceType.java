/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK; only reflection can fill these.
 */
public class DhcpPoolServiceType extends VCloudExtensibleType {
	private Boolean isEnabled;
	private ReferenceType network;
	private Integer defaultLeaseTime;
	private int maxLeaseTime;
	private String lowIpAddress;
	private String highIpAddress;
	public Boolean isIsEnabled() { return isEnabled; }
	public ReferenceType getNetwork() { return network; }
	public Integer getDefaultLeaseTime() { return defaultLeaseTime; }
	public int getMaxLeaseTime() { return maxLeaseTime; }
	public String getLowIpAddress() { return lowIpAddress; }
	public String getHighIpAddress() { return highIpAddress; }
}
