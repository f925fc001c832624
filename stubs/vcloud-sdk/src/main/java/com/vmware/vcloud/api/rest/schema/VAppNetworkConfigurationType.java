/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class VAppNetworkConfigurationType extends ResourceType {
	private String networkName;
	private String description;
	private Boolean isDeployed;
	private NetworkConfigurationType configuration;
	public String getNetworkName() { return networkName; }
	public void setNetworkName(String value) { this.networkName = value; }
	public String getDescription() { return description; }
	public Boolean isIsDeployed() { return isDeployed; }
	public NetworkConfigurationType getConfiguration() { return configuration; }
	public void setConfiguration(NetworkConfigurationType value) { this.configuration = value; }
}
