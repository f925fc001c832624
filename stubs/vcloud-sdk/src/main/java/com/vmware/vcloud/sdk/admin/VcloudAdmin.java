/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.admin;

import com.vmware.vcloud.api.rest.schema.VCloudType;

public class VcloudAdmin {
	private final VCloudType resource;

	private VcloudAdmin(VCloudType resource) {
		this.resource = resource;
	}

	public VCloudType getResource() {
		return resource;
	}
}
