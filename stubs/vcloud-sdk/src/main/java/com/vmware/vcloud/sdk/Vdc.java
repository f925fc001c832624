/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.VdcType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import standin.vcloud.Server;

/** A VDC as read from the server: a copy that later changes on the server do not reach. */
public class Vdc {
	private final VdcType resource;
	private final ReferenceType reference;
	private final ReferenceType orgReference;
	private final HashMap<String, ReferenceType> vAppRefs = new LinkedHashMap<String, ReferenceType>();
	private final List<ReferenceType> storageProfileRefs = new ArrayList<ReferenceType>();

	private Vdc(Server server, Server.Vdc vdc) {
		synchronized (server) {
			reference = server.ref(vdc);
			orgReference = server.ref(vdc.parent);
			resource = Server.with(new VdcType(), "name", vdc.name, "id", reference.getId(), "href", reference.getHref());
			for (Server.VApp vApp : vdc.vApp)
				vAppRefs.put(vApp.name, server.ref(vApp));
			for (Server.Profile profile : vdc.storageProfile)
				storageProfileRefs.add(server.ref(profile));
		}
	}

	public static Vdc getVdcByReference(VcloudClient client, ReferenceType vdcRef) throws VCloudException {
		return getVdcById(client, vdcRef == null ? null : vdcRef.getHref());
	}

	public static Vdc getVdcById(VcloudClient client, String vCloudId) throws VCloudException {
		Server server = Server.of(client);
		return new Vdc(server, server.find(client, vCloudId, Server.Vdc.class));
	}

	public VdcType getResource() {
		return resource;
	}

	public ReferenceType getReference() {
		return reference;
	}

	public ReferenceType getOrgReference() {
		return orgReference;
	}

	public HashMap<String, ReferenceType> getVappRefsByName() {
		return vAppRefs;
	}

	public Collection<ReferenceType> getVdcStorageProfileRefs() {
		return storageProfileRefs;
	}
}
