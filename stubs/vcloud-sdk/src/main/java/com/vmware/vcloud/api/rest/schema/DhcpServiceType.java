/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK; only reflection can fill these.
 */
public class DhcpServiceType extends NetworkServiceType {
	private Integer defaultLeaseTime;
	private Integer maxLeaseTime;
	private IpRangeType ipRange;
	private String subMask;
	private String primaryNameServer;
	private String secondaryNameServer;
	private String domainName;
	private String routerIp;
	public Integer getDefaultLeaseTime() { return defaultLeaseTime; }
	public Integer getMaxLeaseTime() { return maxLeaseTime; }
	public IpRangeType getIpRange() { return ipRange; }
	public String getSubMask() { return subMask; }
	public String getPrimaryNameServer() { return primaryNameServer; }
	public String getSecondaryNameServer() { return secondaryNameServer; }
	public String getDomainName() { return domainName; }
	public String getRouterIp() { return routerIp; }
}
