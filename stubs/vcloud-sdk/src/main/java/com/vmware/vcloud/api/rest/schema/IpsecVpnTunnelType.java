/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK class; only reflection can fill these fields.
 */
public class IpsecVpnTunnelType extends VCloudExtensibleType {
	private String name;
	private String description;
	private javax.xml.bind.JAXBElement<? extends IpsecVpnPeerType> ipsecVpnPeer;
	private String peerIpAddress;
	private String peerNetworkAddress;
	private String peerNetworkMask;
	private String sharedSecret;
	private String encryptionProtocol;
	private Integer mtu;
	private boolean isOperational;
	private String errorDetails;
	private boolean isEnabled;
	public String getName() { return name; }
	public String getDescription() { return description; }
	public javax.xml.bind.JAXBElement<? extends IpsecVpnPeerType> getIpsecVpnPeer() { return ipsecVpnPeer; }
	public String getPeerIpAddress() { return peerIpAddress; }
	public String getPeerNetworkAddress() { return peerNetworkAddress; }
	public String getPeerNetworkMask() { return peerNetworkMask; }
	public String getSharedSecret() { return sharedSecret; }
	public String getEncryptionProtocol() { return encryptionProtocol; }
	public Integer getMtu() { return mtu; }
	public boolean isIsOperational() { return isOperational; }
	public String getErrorDetails() { return errorDetails; }
	public boolean isIsEnabled() { return isEnabled; }
}
