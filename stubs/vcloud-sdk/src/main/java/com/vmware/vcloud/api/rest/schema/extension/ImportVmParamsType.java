/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema.extension;

public abstract class ImportVmParamsType extends com.vmware.vcloud.api.rest.schema.ParamsType {
	private String vmName;
	private String vmMoRef;
	private com.vmware.vcloud.api.rest.schema.ReferenceType vdcStorageProfile;
	private Boolean sourceMove;
	public void setVmName(String value) { this.vmName = value; }
	public void setVmMoRef(String value) { this.vmMoRef = value; }
	public void setVdcStorageProfile(com.vmware.vcloud.api.rest.schema.ReferenceType value) { this.vdcStorageProfile = value; }
	public void setSourceMove(Boolean value) { this.sourceMove = value; }
}
