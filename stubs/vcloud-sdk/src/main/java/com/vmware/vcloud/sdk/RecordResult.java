/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.QueryResultRecordType;

import java.util.List;

public class RecordResult<T extends QueryResultRecordType> {
	private final List<T> records;

	RecordResult(List<T> records) {
		this.records = records;
	}

	public List<T> getRecords() {
		return records;
	}
}
