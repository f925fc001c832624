/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class NetworkConnectionSectionType extends com.vmware.vcloud.api.rest.schema.ovf.SectionType {
	private Integer primaryNetworkConnectionIndex;
	private java.util.List<NetworkConnectionType> networkConnection = new java.util.ArrayList<>();
	public Integer getPrimaryNetworkConnectionIndex() { return primaryNetworkConnectionIndex; }
	public java.util.List<NetworkConnectionType> getNetworkConnection() { return networkConnection; }
}
