/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class IpsecVpnServiceType extends NetworkServiceType {
	/**
	 * The two addresses lack the SDK's setters.
	 */
	private String externalIpAddress;
	private String publicIpAddress;
	private java.util.List<IpsecVpnTunnelType> ipsecVpnTunnel = new java.util.ArrayList<>();
	public String getExternalIpAddress() { return externalIpAddress; }
	public String getPublicIpAddress() { return publicIpAddress; }
	public java.util.List<IpsecVpnTunnelType> getIpsecVpnTunnel() { return ipsecVpnTunnel; }
}
