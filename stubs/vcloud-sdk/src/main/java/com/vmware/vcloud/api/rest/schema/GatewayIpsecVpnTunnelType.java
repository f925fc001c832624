/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK class; only reflection can fill these.
 */
public class GatewayIpsecVpnTunnelType extends VCloudExtensibleType {
	private String name;
	private String description;
	private javax.xml.bind.JAXBElement<? extends IpsecVpnPeerType> ipsecVpnPeer;
	private String encryptionProtocol;
	private boolean isOperational;
	private String errorDetails;
	private boolean isEnabled;
	private Boolean sharedSecretEncrypted;
	public String getName() { return name; }
	public String getDescription() { return description; }
	public javax.xml.bind.JAXBElement<? extends IpsecVpnPeerType> getIpsecVpnPeer() { return ipsecVpnPeer; }
	public String getEncryptionProtocol() { return encryptionProtocol; }
	public boolean isIsOperational() { return isOperational; }
	public String getErrorDetails() { return errorDetails; }
	public boolean isIsEnabled() { return isEnabled; }
	public Boolean isSharedSecretEncrypted() { return sharedSecretEncrypted; }
}
