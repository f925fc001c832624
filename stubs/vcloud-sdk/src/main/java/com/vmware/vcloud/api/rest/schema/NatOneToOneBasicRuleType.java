/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatOneToOneBasicRuleType extends VCloudExtensibleType {
	private String mappingMode;
	private String externalIpAddress;
	private String internalIpAddress;
	public String getMappingMode() { return mappingMode; }
	public String getExternalIpAddress() { return externalIpAddress; }
	public String getInternalIpAddress() { return internalIpAddress; }
}
