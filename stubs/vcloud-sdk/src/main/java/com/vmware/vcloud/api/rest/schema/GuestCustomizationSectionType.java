/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

/**
 * No setters, unlike the SDK class; only reflection can fill these fields.
 */
public class GuestCustomizationSectionType extends com.vmware.vcloud.api.rest.schema.ovf.SectionType {
	private String computerName;
	private Boolean useOrgSettings;
	private Boolean adminPasswordAuto;
	private Boolean adminPasswordEnabled;
	private Boolean changeSid;
	private Boolean enabled;
	private Boolean joinDomainEnabled;
	private Boolean resetPasswordRequired;
	private String virtualMachineId;
	public String getComputerName() { return computerName; }
	public Boolean isUseOrgSettings() { return useOrgSettings; }
	public Boolean isAdminPasswordAuto() { return adminPasswordAuto; }
	public Boolean isAdminPasswordEnabled() { return adminPasswordEnabled; }
	public Boolean isChangeSid() { return changeSid; }
	public Boolean isEnabled() { return enabled; }
	public Boolean isJoinDomainEnabled() { return joinDomainEnabled; }
	public Boolean isResetPasswordRequired() { return resetPasswordRequired; }
	public String getVirtualMachineId() { return virtualMachineId; }
}
