/* STAND-IN (stubs/vcloud-sdk): replaces this class of VMware's vCloud Director Java SDK (served by no registry), with only
 * the members the project calls, written from its calls; the work is done by the in-memory vCloud Director standin.vcloud.Server. */
package com.vmware.vcloud.sdk;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.VCloudType;
import com.vmware.vcloud.sdk.admin.VcloudAdmin;
import com.vmware.vcloud.sdk.admin.extensions.VcloudAdminExtension;
import com.vmware.vcloud.sdk.constants.Version;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.scheme.SchemeSocketFactory;

import standin.vcloud.Server;

public class VcloudClient {

	/** The URL (scheme://host:port) picks the in-memory vCloud Director; the version is kept as the SDK keeps it. */
	public VcloudClient(String vCloudUrl, Version version) {
		Server.attach(this, vCloudUrl);
	}

	public static void setLogLevel(Level level) {
		Logger.getLogger("com.vmware.vcloud.sdk").setLevel(level);
	}

	/** The in-memory server opens no socket, so the factory is not used. */
	public void registerScheme(String scheme, int port, SchemeSocketFactory socketFactory) {
	}

	public void login(String userName, String password) throws VCloudException {
		Server.session(this).server.login(this, userName, password);
	}

	public HashMap<String, ReferenceType> getOrgRefsByName() throws VCloudException {
		Server server = Server.of(this);
		HashMap<String, ReferenceType> refs = new LinkedHashMap<String, ReferenceType>();
		for (Server.Org org : server.orgsOf(this))
			refs.put(org.name, server.ref(org));
		return refs;
	}

	public Collection<ReferenceType> getOrgRefs() throws VCloudException {
		return getOrgRefsByName().values();
	}

	public String getVcloudToken() {
		return Server.session(this).token;
	}

	public VcloudAdmin getVcloudAdmin() throws VCloudException {
		Server server = Server.admin(this);
		return Server.make(VcloudAdmin.class, Server.with(new VCloudType(), "name", "vCloud", "description", server.description, "href", server.base + "/api/admin"));
	}

	/** The API versions the server offers, each with its login URL. */
	public HashMap<String, String> getSupportedVersions() throws VCloudException {
		Server server = Server.session(this).server;
		HashMap<String, String> versions = new LinkedHashMap<String, String>();
		// A fixed list here; the SDK reads the versions the server offers.
		for (String version : new String[] { "1.5", "5.1", "5.5" })
			versions.put(version, server.base + "/api/sessions");
		return versions;
	}

	public String getOrgName() {
		Server.Session session = Server.session(this);
		return session.user == null ? null : session.user.org;
	}

	public void logout() throws VCloudException {
		Server.logout(this);
	}

	/** Sessions of the in-memory server do not expire, so there is nothing to extend. */
	public void extendSession() {
	}

	public VcloudAdminExtension getVcloudAdminExtension() throws VCloudException {
		Server.admin(this);
		return Server.make(VcloudAdminExtension.class, this);
	}

	public QueryService getQueryService() {
		return new QueryService(this);
	}
}
