/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class GatewayIpsecVpnServiceType extends NetworkServiceType {
	private java.util.List<GatewayIpsecVpnEndpointType> endpoint = new java.util.ArrayList<>();
	private java.util.List<GatewayIpsecVpnTunnelType> tunnel = new java.util.ArrayList<>();
	public java.util.List<GatewayIpsecVpnEndpointType> getEndpoint() { return endpoint; }
	public java.util.List<GatewayIpsecVpnTunnelType> getTunnel() { return tunnel; }
}
