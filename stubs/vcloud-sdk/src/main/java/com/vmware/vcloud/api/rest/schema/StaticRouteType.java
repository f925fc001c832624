/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class StaticRouteType extends VCloudExtensibleType {
	private String name;
	private String network;
	private String nextHopIp;
	private String _interface;
	private ReferenceType gatewayInterface;
	public String getName() { return name; }
	public String getNetwork() { return network; }
	public String getNextHopIp() { return nextHopIp; }
	public String getInterface() { return _interface; }
	public ReferenceType getGatewayInterface() { return gatewayInterface; }
}
