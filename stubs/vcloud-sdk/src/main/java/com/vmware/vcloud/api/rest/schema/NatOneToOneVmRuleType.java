/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatOneToOneVmRuleType extends VCloudExtensibleType {
	private String mappingMode;
	private String externalIpAddress;
	private String vAppScopedVmId;
	private int vmNicId;
	public String getMappingMode() { return mappingMode; }
	public String getExternalIpAddress() { return externalIpAddress; }
	public String getVAppScopedVmId() { return vAppScopedVmId; }
	public int getVmNicId() { return vmNicId; }
}
