/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class FirewallServiceType extends NetworkServiceType {
	/**
	 * defaultAction and logDefaultAction lack the SDK's setters.
	 */
	private String defaultAction;
	private Boolean logDefaultAction;
	private java.util.List<FirewallRuleType> firewallRule = new java.util.ArrayList<>();
	public String getDefaultAction() { return defaultAction; }
	public Boolean isLogDefaultAction() { return logDefaultAction; }
	public java.util.List<FirewallRuleType> getFirewallRule() { return firewallRule; }
}
