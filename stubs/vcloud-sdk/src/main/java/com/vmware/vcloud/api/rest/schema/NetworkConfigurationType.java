/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NetworkConfigurationType extends VCloudExtensibleType {
	private String fenceMode;
	private ReferenceType parentNetwork;
	private IpScopesType ipScopes;
	private Boolean retainNetInfoAcrossDeployments;
	private Boolean backwardCompatibilityMode;
	private RouterInfoType routerInfo;
	private NetworkFeaturesType features;
	public String getFenceMode() { return fenceMode; }
	public void setFenceMode(String value) { this.fenceMode = value; }
	public ReferenceType getParentNetwork() { return parentNetwork; }
	public void setParentNetwork(ReferenceType value) { this.parentNetwork = value; }
	public IpScopesType getIpScopes() { return ipScopes; }
	public void setIpScopes(IpScopesType value) { this.ipScopes = value; }
	public Boolean isRetainNetInfoAcrossDeployments() { return retainNetInfoAcrossDeployments; }
	public void setRetainNetInfoAcrossDeployments(Boolean value) { this.retainNetInfoAcrossDeployments = value; }
	public Boolean isBackwardCompatibilityMode() { return backwardCompatibilityMode; }
	public void setBackwardCompatibilityMode(Boolean value) { this.backwardCompatibilityMode = value; }
	public RouterInfoType getRouterInfo() { return routerInfo; }
	public NetworkFeaturesType getFeatures() { return features; }
}
