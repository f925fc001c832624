/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NetworkConnectionType extends VCloudExtensibleType {
	private String externalIpAddress;
	private String ipAddressAllocationMode;
	private String ipAddress;
	private String network;
	private String MACAddress;
	private boolean isConnected;
	private int networkConnectionIndex;
	private Boolean needsCustomization;
	public String getExternalIpAddress() { return externalIpAddress; }
	public String getIpAddressAllocationMode() { return ipAddressAllocationMode; }
	public void setIpAddressAllocationMode(String value) { this.ipAddressAllocationMode = value; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String value) { this.ipAddress = value; }
	public String getNetwork() { return network; }
	public void setNetwork(String value) { this.network = value; }
	public String getMACAddress() { return MACAddress; }
	public boolean isIsConnected() { return isConnected; }
	public void setIsConnected(boolean value) { this.isConnected = value; }
	public int getNetworkConnectionIndex() { return networkConnectionIndex; }
	public Boolean isNeedsCustomization() { return needsCustomization; }
	public void setNeedsCustomization(Boolean value) { this.needsCustomization = value; }
}
