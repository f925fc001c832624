/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin;

import com.vmware.vcloud.api.rest.schema.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.OrgVdcNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;

import standin.vcloud.Server;

/** An org network as read from the server: a copy that later changes on the server do not reach. */
public class AdminOrgVdcNetwork {
	private final OrgVdcNetworkType resource;
	private final ReferenceType reference;
	private final NetworkConfigurationType configuration;

	private AdminOrgVdcNetwork(Server server, Server.Net net) {
		synchronized (server) {
			reference = server.ref(net);
			configuration = Server.copy(net.configuration);
			resource = Server.with(new OrgVdcNetworkType(), "name", net.name, "description", net.description, "id", reference.getId(),
					"href", reference.getHref(), "configuration", Server.copy(net.configuration));
		}
	}

	public static AdminOrgVdcNetwork getOrgVdcNetworkByReference(VcloudClient client, ReferenceType orgVdcNetworkRef) throws VCloudException {
		Server server = Server.of(client);
		Server.Net net = server.find(client, orgVdcNetworkRef == null ? null : orgVdcNetworkRef.getHref(), Server.Net.class);
		if (server.isExternal(net))
			throw new VCloudException("No access to entity \"" + orgVdcNetworkRef.getHref() + "\".");
		return new AdminOrgVdcNetwork(server, net);
	}

	public OrgVdcNetworkType getResource() {
		return resource;
	}

	public ReferenceType getReference() {
		return reference;
	}

	public NetworkConfigurationType getConfiguration() {
		return configuration;
	}
}
