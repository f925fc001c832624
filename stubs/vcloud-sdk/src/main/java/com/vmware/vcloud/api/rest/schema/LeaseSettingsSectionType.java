/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class LeaseSettingsSectionType extends com.vmware.vcloud.api.rest.schema.ovf.SectionType {
	private Integer deploymentLeaseInSeconds;
	private Integer storageLeaseInSeconds;
	public Integer getDeploymentLeaseInSeconds() { return deploymentLeaseInSeconds; }
	public void setDeploymentLeaseInSeconds(Integer value) { this.deploymentLeaseInSeconds = value; }
	public Integer getStorageLeaseInSeconds() { return storageLeaseInSeconds; }
	public void setStorageLeaseInSeconds(Integer value) { this.storageLeaseInSeconds = value; }
}
