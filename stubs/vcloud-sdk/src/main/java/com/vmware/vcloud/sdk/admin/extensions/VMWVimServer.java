/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin.extensions;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.extension.ImportVmAsVAppParamsType;
import com.vmware.vcloud.api.rest.schema.extension.ImportVmIntoExistingVAppParamsType;
import com.vmware.vcloud.api.rest.schema.extension.VimServerType;
import com.vmware.vcloud.api.rest.schema.extension.VmObjectRefType;
import com.vmware.vcloud.sdk.Task;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;

import java.util.HashMap;
import java.util.LinkedHashMap;

import standin.vcloud.Server;

/** A vCenter registered in vCloud, and the import of its VMs into vApps. */
public class VMWVimServer {
	private final VcloudClient client;
	private final VimServerType resource;

	private VMWVimServer(VcloudClient client, VimServerType resource) {
		this.client = client;
		this.resource = resource;
	}

	public static VMWVimServer getVMWVimServerByReference(VcloudClient client, ReferenceType vimServerRef) throws VCloudException {
		Server server = Server.admin(client);
		Server.Vim vim = server.find(vimServerRef == null ? null : vimServerRef.getHref(), Server.Vim.class);
		ReferenceType ref = server.ref(vim);
		return new VMWVimServer(client, Server.with(new VimServerType(), "name", vim.name, "uuid", vim.uuid, "id", ref.getId(), "href", ref.getHref()));
	}

	public VimServerType getResource() {
		return resource;
	}

	/** The vCenter's VMs that can be imported, by name. */
	public HashMap<String, VmObjectRefType> getVms() throws VCloudException {
		Server server = Server.admin(client);
		Server.Vim vim = server.find(resource.getHref(), Server.Vim.class);
		HashMap<String, VmObjectRefType> vms = new LinkedHashMap<String, VmObjectRefType>();
		synchronized (server) {
			for (Server.Vm vm : vim.importableVm)
				vms.put(vm.name, Server.with(new VmObjectRefType(), "moRef", vm.moRef, "vimServerRef", server.ref(vim)));
		}
		return vms;
	}

	/** Imports a VM as a new vApp; the vApp comes back with its import task. */
	public Vapp importVmAsVApp(ImportVmAsVAppParamsType importVmAsVAppParams) throws VCloudException {
		Server server = Server.admin(client);
		ReferenceType vdcRef = (ReferenceType) Server.get(importVmAsVAppParams, "vdc");
		Server.VApp vApp = server.importVm(server.find(resource.getHref(), Server.Vim.class), (String) Server.get(importVmAsVAppParams, "vmMoRef"),
				(String) Server.get(importVmAsVAppParams, "vmName"), server.find(client, vdcRef == null ? null : vdcRef.getHref(), Server.Vdc.class), null,
				(String) Server.get(importVmAsVAppParams, "name"), (ReferenceType) Server.get(importVmAsVAppParams, "vdcStorageProfile"),
				Server.session(client).user.name);
		Vapp imported = Vapp.getVappByReference(client, server.ref(vApp));
		Server.with(imported.getResource(), "tasks", Server.inProgress(server.task("vdcImportVmAsVApp", vApp)));
		return imported;
	}

	/** Imports a VM into an existing vApp. */
	public Task importVmIntoVApp(ImportVmIntoExistingVAppParamsType importVmIntoExistingVAppParams) throws VCloudException {
		Server server = Server.admin(client);
		ReferenceType vAppRef = (ReferenceType) Server.get(importVmIntoExistingVAppParams, "vApp");
		TaskType failed = server.failedImport(server.find(resource.getHref(), Server.Vim.class), (String) Server.get(importVmIntoExistingVAppParams, "vmMoRef"));
		if (failed != null)
			return new Task(client, failed);
		Server.VApp vApp = server.importVm(server.find(resource.getHref(), Server.Vim.class), (String) Server.get(importVmIntoExistingVAppParams, "vmMoRef"),
				(String) Server.get(importVmIntoExistingVAppParams, "vmName"), null,
				server.find(client, vAppRef == null ? null : vAppRef.getHref(), Server.VApp.class), null,
				(ReferenceType) Server.get(importVmIntoExistingVAppParams, "vdcStorageProfile"), null);
		return new Task(client, server.task("vdcImportVmIntoVApp", vApp));
	}
}
