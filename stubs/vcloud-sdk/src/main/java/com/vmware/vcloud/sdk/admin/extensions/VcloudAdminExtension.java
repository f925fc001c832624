/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin.extensions;

import com.vmware.vcloud.api.rest.schema.GeneralSettingsType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;

import java.util.HashMap;
import java.util.LinkedHashMap;

import standin.vcloud.Server;

/** The System administrator's extension: settings and the registered vCenters (VIM servers). */
public class VcloudAdminExtension {
	private final VcloudClient client;

	private VcloudAdminExtension(VcloudClient client) {
		this.client = client;
	}

	public VcloudAdminExtensionSettings getVcloudAdminExtensionSettings() throws VCloudException {
		Server server = Server.admin(client);
		return new VcloudAdminExtensionSettings(Server.with(new GeneralSettingsType(), "installationId", server.installationId));
	}

	public HashMap<String, ReferenceType> getVMWVimServerRefsByName() throws VCloudException {
		Server server = Server.admin(client);
		HashMap<String, ReferenceType> refs = new LinkedHashMap<String, ReferenceType>();
		synchronized (server) {
			for (Server.Vim vim : server.vimServer)
				refs.put(vim.name, server.ref(vim));
		}
		return refs;
	}
}
