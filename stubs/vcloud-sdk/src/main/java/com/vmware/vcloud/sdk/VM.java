/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.VmType;
import com.vmware.vcloud.api.rest.schema.extension.VimObjectRefType;
import com.vmware.vcloud.api.rest.schema.ovf.CimString;
import com.vmware.vcloud.api.rest.schema.ovf.PlatformSectionType;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema.ovf.VSSDType;
import com.vmware.vcloud.api.rest.schema.ovf.VirtualHardwareSectionType;
import com.vmware.vcloud.sdk.constants.VMStatus;

import java.math.BigInteger;
import java.util.HashMap;

import standin.vcloud.Server;

/**
 * A VM as read from the server: its resource and sections are this copy's own; changing them changes nothing on
 * the server until an update call sends them.
 */
public class VM {
	private final VcloudClient client;
	private final VmType resource;
	private final int status;
	private final BigInteger size;
	private final VimObjectRefType vimRef;
	private final VimObjectRefType hostRef;
	private final VimObjectRefType datastoreRef;
	private final NetworkConnectionSectionType networkConnectionSection;
	private final GuestCustomizationSectionType guestCustomizationSection;
	private final VirtualHardwareSectionType virtualHardwareSection;
	private final PlatformSectionType platformSection;

	private VM(VcloudClient client, Server server, Server.Vm vm) throws VCloudException {
		this.client = client;
		synchronized (server) {
			ReferenceType profile = null;
			for (Server.Profile p : vm.vApp.vdc.storageProfile)
				if (p.name.equals(vm.storageProfile))
					profile = server.ref(p);
			resource = Server.with(new VmType(), "name", vm.name, "description", vm.description, "id", Server.urn(vm), "href", server.href(vm),
					"status", vm.status, "vAppScopedLocalId", vm.vAppScopedLocalId, "storageProfile", profile);
			status = vm.status;
			size = BigInteger.valueOf(vm.sizeMB);
			ReferenceType vimServerRef = null;
			for (Server.Vim vim : server.vimServer)
				if (vim.name.equals(vm.vimServer))
					vimServerRef = server.ref(vim);
			vimRef = Server.with(new VimObjectRefType(), "vimServerRef", vimServerRef, "moRef", vm.moRef);
			hostRef = Server.with(new VimObjectRefType(), "vimServerRef", vimServerRef, "moRef", vm.host);
			datastoreRef = Server.with(new VimObjectRefType(), "vimServerRef", vimServerRef, "moRef", vm.datastore);
			networkConnectionSection = Server.copy(vm.networkConnectionSection);
			guestCustomizationSection = Server.copy(vm.guestCustomizationSection);
			virtualHardwareSection = Server.with(new VirtualHardwareSectionType(), "system",
					Server.with(new VSSDType(), "virtualSystemType", Server.with(new CimString(), "value", vm.hardwareVersion)));
			platformSection = vm.osKind == null ? null : Server.with(new PlatformSectionType(), "kind", Server.with(new CimString(), "value", vm.osKind),
					"version", Server.with(new CimString(), "value", vm.osVersion));
		}
	}

	static VM read(VcloudClient client, String vCloudId) throws VCloudException {
		Server server = Server.of(client);
		return new VM(client, server, server.find(client, vCloudId, Server.Vm.class));
	}

	public VmType getResource() {
		return resource;
	}

	/**
	 * Only status codes 4, 8 and 3 get their own value in this stub, and any other code gives
	 * UNKNOWN, whereas the SDK maps each vCloud status code it defines to its own VMStatus.
	 */
	public VMStatus getVMStatus() {
		return status == 4 ? VMStatus.POWERED_ON : status == 8 ? VMStatus.POWERED_OFF : status == 3 ? VMStatus.SUSPENDED : VMStatus.UNKNOWN;
	}

	public VimObjectRefType getVMVimRef() throws VCloudException {
		return vimRef;
	}

	public VimObjectRefType getVMHostVimRef() throws VCloudException {
		return hostRef;
	}

	public VimObjectRefType getVMDatastoreVimRef() throws VCloudException {
		return datastoreRef;
	}

	/** Its disks' size in MB. */
	public BigInteger getVmSize() throws VCloudException {
		return size;
	}

	/** The addresses of its NICs, by NIC index. */
	public HashMap<Integer, String> getIpAddressesById() throws VCloudException {
		HashMap<Integer, String> addresses = new HashMap<Integer, String>();
		for (NetworkConnectionType nic : networkConnectionSection.getNetworkConnection())
			if (nic.getIpAddress() != null)
				addresses.put(nic.getNetworkConnectionIndex(), nic.getIpAddress());
		return addresses;
	}

	public VirtualHardwareSectionType getVirtualHardwareSection() throws VCloudException {
		return virtualHardwareSection;
	}

	public NetworkConnectionSectionType getNetworkConnectionSection() throws VCloudException {
		return networkConnectionSection;
	}

	public GuestCustomizationSectionType getGuestCustomizationSection() throws VCloudException {
		return guestCustomizationSection;
	}

	public PlatformSectionType getPlatformSection() throws VCloudException {
		return platformSection;
	}

	/** Sends a network connection section to the server. */
	public Task updateSection(SectionType sectionType) throws VCloudException {
		Server server = Server.of(client);
		Server.Vm vm = server.find(client, resource.getHref(), Server.Vm.class);
		if (!(sectionType instanceof NetworkConnectionSectionType))
			throw new VCloudException("Bad request: this VM section can't be updated: " + sectionType);
		server.updateNics(vm, (NetworkConnectionSectionType) sectionType);
		return new Task(client, server.task("vappUpdateVm", vm));
	}

	/** Sends the VM's name and description to the server. */
	public Task updateVM(VmType vmType) throws VCloudException {
		Server server = Server.of(client);
		Server.Vm vm = server.find(client, resource.getHref(), Server.Vm.class);
		server.updateVm(vm, vmType.getName(), vmType.getDescription());
		return new Task(client, server.task("vappUpdateVm", vm));
	}
}
