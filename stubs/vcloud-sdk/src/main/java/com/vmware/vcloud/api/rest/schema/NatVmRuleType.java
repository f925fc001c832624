/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatVmRuleType extends VCloudExtensibleType {
	private String externalIpAddress;
	private Integer externalPort;
	private String vAppScopedVmId;
	private int vmNicId;
	private int internalPort;
	private String protocol;
	public String getExternalIpAddress() { return externalIpAddress; }
	public Integer getExternalPort() { return externalPort; }
	public String getVAppScopedVmId() { return vAppScopedVmId; }
	public int getVmNicId() { return vmNicId; }
	public int getInternalPort() { return internalPort; }
	public String getProtocol() { return protocol; }
}
