/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NatRuleType extends VCloudExtensibleType {
	private NatOneToOneBasicRuleType oneToOneBasicRule;
	private NatOneToOneVmRuleType oneToOneVmRule;
	private NatPortForwardingRuleType portForwardingRule;
	private NatVmRuleType vmRule;
	private GatewayNatRuleType gatewayNatRule;
	public NatOneToOneBasicRuleType getOneToOneBasicRule() { return oneToOneBasicRule; }
	public NatOneToOneVmRuleType getOneToOneVmRule() { return oneToOneVmRule; }
	public NatPortForwardingRuleType getPortForwardingRule() { return portForwardingRule; }
	public NatVmRuleType getVmRule() { return vmRule; }
	public GatewayNatRuleType getGatewayNatRule() { return gatewayNatRule; }
}
