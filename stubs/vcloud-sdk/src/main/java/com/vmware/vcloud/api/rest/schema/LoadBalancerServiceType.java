/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class LoadBalancerServiceType extends NetworkServiceType {
	private java.util.List<LoadBalancerPoolType> pool = new java.util.ArrayList<>();
	private java.util.List<Object> virtualServer = new java.util.ArrayList<>();
	public java.util.List<LoadBalancerPoolType> getPool() { return pool; }
	public java.util.List<Object> getVirtualServer() { return virtualServer; }
}
