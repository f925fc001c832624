/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK.
 */
public class IpsecVpnManagedPeerType extends IpsecVpnPeerType {
	private String id;
	private String name;
	public String getId() { return id; }
	public String getName() { return name; }
}
