/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class LoadBalancerPoolType extends VCloudExtensibleType {
	private String id;
	private String name;
	private String description;
	private java.util.List<LBPoolServicePortType> servicePort = new java.util.ArrayList<>();
	private java.util.List<LBPoolMemberType> member = new java.util.ArrayList<>();
	private Boolean operational;
	private String errorDetails;
	public String getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public java.util.List<LBPoolServicePortType> getServicePort() { return servicePort; }
	public java.util.List<LBPoolMemberType> getMember() { return member; }
	public Boolean isOperational() { return operational; }
	public String getErrorDetails() { return errorDetails; }
}
