/* STAND-IN (stubs/vcloud-sdk): replaces the schema class of VMware's vCloud Director Java SDK (served by no registry),
 * with only the members the project calls. Written from the project's calls; the in-memory vCloud Director is standin.vcloud.Server. */
package com.vmware.vcloud.api.rest.schema;

public class QueryResultVirtualCenterRecordType extends QueryResultRecordType {
	private String name;
	private String url;
	public String getName() { return name; }
	public String getUrl() { return url; }
}
