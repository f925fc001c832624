/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.sdk.constants.query.QueryRecordType;

import java.util.ArrayList;
import java.util.List;

import standin.vcloud.Server;

/**
 * Ignores the type asked for; the SDK queries that record type.
 */
public class QueryService {
	private final VcloudClient client;

	QueryService(VcloudClient client) {
		this.client = client;
	}

	/** The VIRTUALCENTER query: one record per vCenter registered in vCloud (System administrators only). */
	@SuppressWarnings("unchecked")
	public <T extends QueryResultRecordType> RecordResult<T> queryRecords(QueryRecordType<T> queryRecordType) throws VCloudException {
		Server server = Server.admin(client);
		List<T> records = new ArrayList<T>();
		synchronized (server) {
			for (Server.Vim vim : server.vimServer)
				records.add((T) Server.with(new QueryResultVirtualCenterRecordType(), "name", vim.name, "url", vim.url, "href", server.href(vim)));
		}
		return new RecordResult<T>(records);
	}
}
