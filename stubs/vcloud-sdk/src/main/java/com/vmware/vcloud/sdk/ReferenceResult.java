/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.util.List;

public class ReferenceResult {
	private final List<ReferenceType> references;

	ReferenceResult(List<ReferenceType> references) {
		this.references = references;
	}

	public List<ReferenceType> getReferences() {
		return references;
	}
}
