/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class IpScopeType extends VCloudExtensibleType {
	/**
	 * isInherited and isEnabled lack the SDK's setters; only reflection can fill them.
	 */
	private boolean isInherited;
	private Boolean isEnabled;
	private String gateway;
	private String netmask;
	private String dns1;
	private String dns2;
	private String dnsSuffix;
	private IpRangesType ipRanges;
	public boolean isIsInherited() { return isInherited; }
	public Boolean isIsEnabled() { return isEnabled; }
	public String getGateway() { return gateway; }
	public void setGateway(String value) { this.gateway = value; }
	public String getNetmask() { return netmask; }
	public void setNetmask(String value) { this.netmask = value; }
	public String getDns1() { return dns1; }
	public void setDns1(String value) { this.dns1 = value; }
	public String getDns2() { return dns2; }
	public void setDns2(String value) { this.dns2 = value; }
	public String getDnsSuffix() { return dnsSuffix; }
	public void setDnsSuffix(String value) { this.dnsSuffix = value; }
	public IpRangesType getIpRanges() { return ipRanges; }
	public void setIpRanges(IpRangesType value) { this.ipRanges = value; }
}
