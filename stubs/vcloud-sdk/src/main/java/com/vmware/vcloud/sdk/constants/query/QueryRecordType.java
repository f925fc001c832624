/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk.constants.query;

import com.vmware.vcloud.api.rest.schema.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;

public final class QueryRecordType<T extends QueryResultRecordType> {
	public static final QueryRecordType<QueryResultVirtualCenterRecordType> VIRTUALCENTER = new QueryRecordType<QueryResultVirtualCenterRecordType>();

	private QueryRecordType() {
	}
}
