/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ControlAccessParamsType;
import com.vmware.vcloud.api.rest.schema.LeaseSettingsSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConfigSectionType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.VAppType;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import standin.vcloud.Server;

/**
 * A vApp as read from the server: its resource and sections are this copy's own; changing them changes nothing on
 * the server until an update call sends them.
 */
public class Vapp {
	private final VcloudClient client;
	private final VAppType resource;
	private final ReferenceType reference;
	private final ReferenceType vdcReference;
	private final ReferenceType owner;
	private final List<String> vmIds = new ArrayList<String>();
	private final BigInteger size;
	private final NetworkConfigSectionType networkConfigSection;
	private final StartupSectionType startupSection;
	private final LeaseSettingsSectionType leaseSettingsSection;
	private final ControlAccessParamsType controlAccess;

	private Vapp(VcloudClient client, Server server, Server.VApp vApp) {
		this.client = client;
		synchronized (server) {
			reference = server.ref(vApp);
			vdcReference = server.ref(vApp.vdc);
			Server.User user = null;
			for (Server.User u : server.user)
				if (u.name.equals(vApp.owner) && (u.org.equalsIgnoreCase(vApp.vdc.parent.name) || u.org.equalsIgnoreCase("System")))
					user = u;
			owner = user == null ? null : server.ref(user);
			resource = Server.with(new VAppType(), "name", vApp.name, "description", vApp.description, "id", reference.getId(),
					"href", reference.getHref(), "status", server.status(vApp));
			for (Server.Vm vm : vApp.vm)
				vmIds.add(Server.urn(vm));
			size = server.size(vApp);
			networkConfigSection = Server.copy(vApp.networkConfigSection);
			startupSection = Server.copy(vApp.startupSection);
			leaseSettingsSection = Server.copy(vApp.leaseSettingsSection);
			controlAccess = Server.with(new ControlAccessParamsType(), "isSharedToEveryone", vApp.shared);
		}
	}

	public static Vapp getVappById(VcloudClient client, String vCloudId) throws VCloudException {
		Server server = Server.of(client);
		return new Vapp(client, server, server.find(client, vCloudId, Server.VApp.class));
	}

	public static Vapp getVappByReference(VcloudClient client, ReferenceType vappRef) throws VCloudException {
		return getVappById(client, vappRef == null ? null : vappRef.getHref());
	}

	public VAppType getResource() {
		return resource;
	}

	public ReferenceType getReference() {
		return reference;
	}

	/** The tasks running on the vApp when it was read (an import hands back the vApp with its import task). */
	public List<Task> getTasks() {
		List<Task> tasks = new ArrayList<Task>();
		if (resource.getTasks() != null)
			for (TaskType task : resource.getTasks().getTask())
				tasks.add(new Task(client, task));
		return tasks;
	}

	/** The sum of its VMs' sizes in MB. */
	public BigInteger getVappSize() throws VCloudException {
		return size;
	}

	/** Reads each child VM from the server. */
	public List<VM> getChildrenVms() throws VCloudException {
		List<VM> vms = new ArrayList<VM>();
		for (String id : vmIds)
			vms.add(VM.read(client, id));
		return vms;
	}

	public ReferenceType getVdcReference() throws VCloudException {
		return vdcReference;
	}

	public StartupSectionType getStartUpSection() throws VCloudException {
		return startupSection;
	}

	public LeaseSettingsSectionType getLeaseSettingsSection() throws VCloudException {
		return leaseSettingsSection;
	}

	public NetworkConfigSectionType getNetworkConfigSection() throws VCloudException {
		return networkConfigSection;
	}

	public ReferenceType getOwner() throws VCloudException {
		return owner;
	}

	public ControlAccessParamsType getControlAccess() throws VCloudException {
		return controlAccess;
	}

	/** Sends a network config, startup or lease section to the server. */
	public Task updateSection(SectionType sectionType) throws VCloudException {
		Server server = Server.of(client);
		Server.VApp vApp = server.find(client, reference.getHref(), Server.VApp.class);
		if (sectionType instanceof NetworkConfigSectionType)
			server.updateNetworks(vApp, (NetworkConfigSectionType) sectionType);
		else if (sectionType instanceof StartupSectionType)
			server.updateStartup(vApp, (StartupSectionType) sectionType);
		else if (sectionType instanceof LeaseSettingsSectionType)
			server.updateLease(vApp, (LeaseSettingsSectionType) sectionType);
		else
			throw new VCloudException("Bad request: a vApp has no section " + sectionType);
		return new Task(client, server.task("vappUpdateSection", vApp));
	}

	/** Sends the vApp's name and description to the server. */
	public Task updateVapp(VAppType vAppType) throws VCloudException {
		Server server = Server.of(client);
		Server.VApp vApp = server.find(client, reference.getHref(), Server.VApp.class);
		server.updateVapp(vApp, vAppType.getName(), vAppType.getDescription());
		return new Task(client, server.task("vappUpdateVApp", vApp));
	}

	/** Sends the vApp's sharing to the server. */
	public ControlAccessParamsType updateControlAccess(ControlAccessParamsType controlAccessParams) throws VCloudException {
		Server server = Server.of(client);
		Server.VApp vApp = server.find(client, reference.getHref(), Server.VApp.class);
		synchronized (server) {
			// Only the shared-to-everyone flag is applied, and a copy of the argument comes back;
			// the SDK sends all the access settings and returns the server's reply.
			vApp.shared = controlAccessParams.isIsSharedToEveryone();
		}
		return Server.copy(controlAccessParams);
	}
}
