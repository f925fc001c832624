/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin.extensions;

import com.vmware.vcloud.api.rest.schema.GeneralSettingsType;
import com.vmware.vcloud.sdk.VCloudException;

public class VcloudAdminExtensionSettings {
	private final GeneralSettingsType generalSettings;

	VcloudAdminExtensionSettings(GeneralSettingsType generalSettings) {
		this.generalSettings = generalSettings;
	}

	public GeneralSettingsType getGeneralSettings() throws VCloudException {
		return generalSettings;
	}
}
