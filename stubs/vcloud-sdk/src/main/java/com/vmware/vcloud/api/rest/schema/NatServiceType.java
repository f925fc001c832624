/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatServiceType extends NetworkServiceType {
	private String natType;
	private String policy;
	private java.util.List<NatRuleType> natRule = new java.util.ArrayList<>();
	private String externalIp;
	public String getNatType() { return natType; }
	public String getPolicy() { return policy; }
	public java.util.List<NatRuleType> getNatRule() { return natRule; }
	public String getExternalIp() { return externalIp; }
}
