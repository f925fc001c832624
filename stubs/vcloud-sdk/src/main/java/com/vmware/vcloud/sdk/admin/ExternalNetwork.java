/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;

import standin.vcloud.Server;

public class ExternalNetwork {
	private final ReferenceType reference;

	private ExternalNetwork(ReferenceType reference) {
		this.reference = reference;
	}

	public static ExternalNetwork getExternalNetworkByReference(VcloudClient client, ReferenceType externalNetworkRef) throws VCloudException {
		Server server = Server.admin(client);
		Server.Net net = server.find(externalNetworkRef == null ? null : externalNetworkRef.getHref(), Server.Net.class);
		if (!server.isExternal(net))
			throw new VCloudException("No access to entity \"" + externalNetworkRef.getHref() + "\".");
		return new ExternalNetwork(server.ref(net));
	}

	public ReferenceType getReference() {
		return reference;
	}
}
