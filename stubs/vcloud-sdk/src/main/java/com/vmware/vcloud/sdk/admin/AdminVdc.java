/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin;

import com.vmware.vcloud.api.rest.schema.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.OrgVdcNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.ReferenceResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;

import java.util.ArrayList;
import java.util.List;

import standin.vcloud.Server;

/** The admin view of a VDC (href .../api/admin/vdc/UUID): its org networks. */
public class AdminVdc {
	private final VcloudClient client;
	private final ReferenceType reference;

	private AdminVdc(VcloudClient client, ReferenceType reference) {
		this.client = client;
		this.reference = reference;
	}

	public static AdminVdc getAdminVdcByReference(VcloudClient client, ReferenceType adminVdcRef) throws VCloudException {
		Server server = Server.of(client);
		Server.Vdc vdc = server.find(client, adminVdcRef == null ? null : adminVdcRef.getHref(), Server.Vdc.class);
		ReferenceType reference = server.ref(vdc);
		reference.setHref(reference.getHref().replace("/api/vdc/", "/api/admin/vdc/"));
		return new AdminVdc(client, reference);
	}

	/** Reads the VDC's org networks from the server. */
	public ReferenceResult getOrgVdcNetworkRefs() throws VCloudException {
		Server server = Server.of(client);
		Server.Vdc vdc = server.find(client, reference.getHref(), Server.Vdc.class);
		List<ReferenceType> refs = new ArrayList<ReferenceType>();
		synchronized (server) {
			for (Server.Net net : vdc.network)
				refs.add(server.ref(net));
		}
		return Server.make(ReferenceResult.class, refs);
	}

	/** Creates an org network in the VDC; the returned network carries its creation task. */
	public AdminOrgVdcNetwork createOrgVdcNetwork(OrgVdcNetworkType orgVdcNetworkType) throws VCloudException {
		Server server = Server.of(client);
		Server.Vdc vdc = server.find(client, reference.getHref(), Server.Vdc.class);
		Server.Net net = server.createOrgNetwork(vdc, orgVdcNetworkType.getName(), orgVdcNetworkType.getDescription(),
				(NetworkConfigurationType) Server.get(orgVdcNetworkType, "configuration"));
		AdminOrgVdcNetwork network = AdminOrgVdcNetwork.getOrgVdcNetworkByReference(client, server.ref(net));
		Server.with(network.getResource(), "tasks", Server.inProgress(server.task("networkCreateOrgVdcNetwork", net)));
		return network;
	}
}
