/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.OrgType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import standin.vcloud.Server;

/** An org as read from the server: a copy that later changes on the server do not reach. */
public class Organization {
	private final OrgType resource;
	private final ReferenceType reference;
	private final HashMap<String, ReferenceType> vdcRefs = new LinkedHashMap<String, ReferenceType>();

	private Organization(Server server, Server.Org org) {
		synchronized (server) {
			reference = server.ref(org);
			resource = Server.with(new OrgType(), "name", org.name, "description", org.description, "id", reference.getId(), "href", reference.getHref());
			for (Server.Vdc vdc : org.vdc)
				vdcRefs.put(vdc.name, server.ref(vdc));
		}
	}

	public static Organization getOrganizationByReference(VcloudClient client, ReferenceType orgRef) throws VCloudException {
		return getOrganizationById(client, orgRef == null ? null : orgRef.getHref());
	}

	public static Organization getOrganizationById(VcloudClient client, String vCloudId) throws VCloudException {
		Server server = Server.of(client);
		return new Organization(server, server.find(client, vCloudId, Server.Org.class));
	}

	public OrgType getResource() {
		return resource;
	}

	public ReferenceType getReference() {
		return reference;
	}

	public HashMap<String, ReferenceType> getVdcRefsByName() {
		return vdcRefs;
	}

	public Collection<ReferenceType> getVdcRefs() {
		return vdcRefs.values();
	}
}
