/* STAND-IN (stubs/vcloud-sdk): a plain in-memory vCloud Director behind the SDK replacement in this folder.
 * It holds what a server holds (users, orgs, VDCs with storage profiles and org networks, external networks, vApps
 * with VMs and sections, registered vCenters with importable VMs, the installation id), loaded from a plain data file:
 * the file named by the system property "vcloud.standin.inventory", else the sample inventory.xml shipped here.
 * Each vCloud URL (scheme://host:port) is its own server, loaded on first use. Reads hand out copies; only the SDK's
 * writing calls change the state. */
package standin.vcloud;

import com.vmware.vcloud.api.rest.schema.LinkType;
import com.vmware.vcloud.api.rest.schema.NetworkFeaturesType;
import com.vmware.vcloud.api.rest.schema.NetworkConfigSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.IpRangeType;
import com.vmware.vcloud.api.rest.schema.IpScopeType;
import com.vmware.vcloud.api.rest.schema.GuestCustomizationSectionType;
import com.vmware.vcloud.api.rest.schema.LeaseSettingsSectionType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.TasksInProgressType;
import com.vmware.vcloud.api.rest.schema.VAppNetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionItem;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;
import com.vmware.vcloud.sdk.VCloudException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Server {
	public static final String INVENTORY_PROPERTY = "vcloud.standin.inventory";
	private static final Map<String, Server> SERVERS = new HashMap<>();
	private static final Map<Object, Session> SESSIONS = new java.util.WeakHashMap<>();

	// ---- the data file's content (names match its elements and attributes) ----
	public String description;
	public Integer installationId;
	public List<User> user = new ArrayList<>();
	public List<Org> org = new ArrayList<>();
	public List<Net> externalNetwork = new ArrayList<>();
	public List<Vim> vimServer = new ArrayList<>();

	public static class User { public String id, name, org, password; }
	public static class Org { public String id, name, description; public List<Vdc> vdc = new ArrayList<>(); }
	public static class Vdc { public String id, name; public Org parent;
		public List<Profile> storageProfile = new ArrayList<>(); public List<Net> network = new ArrayList<>(); public List<VApp> vApp = new ArrayList<>(); }
	public static class Profile { public String id, name; public Boolean isDefault; }
	public static class Net { public String id, name, description; public NetworkConfigurationType configuration; public Vdc vdc; }
	public static class Vim { public String id, name, url, uuid; public List<Vm> importableVm = new ArrayList<>(); }
	public static class VApp { public String id, name, description, owner; public Boolean shared = false; public Vdc vdc;
		public NetworkConfigSectionType networkConfigSection = new NetworkConfigSectionType();
		public StartupSectionType startupSection = new StartupSectionType();
		public LeaseSettingsSectionType leaseSettingsSection = new LeaseSettingsSectionType();
		public List<Vm> vm = new ArrayList<>(); }
	public static class Vm { public String id, name, description, vAppScopedLocalId, vimServer, moRef, host, datastore, storageProfile,
		hardwareVersion, osKind, osVersion, importError; public Integer status = 8, nics; public Long sizeMB; public VApp vApp;
		public NetworkConnectionSectionType networkConnectionSection = new NetworkConnectionSectionType();
		public GuestCustomizationSectionType guestCustomizationSection = new GuestCustomizationSectionType(); }
	public static class Session { public Server server; public User user; public String token; }

	public String base;
	private final Map<String, Object> byUuid = new HashMap<>();

	// ---- sessions: one per VcloudClient ----
	public static synchronized void attach(Object client, String vCloudUrl) {
		try {
			URL url = new URL(vCloudUrl);
			String base = url.getProtocol() + "://" + url.getAuthority();
			Server server = SERVERS.get(base);
			if (server == null) {
				server = load(base);
				SERVERS.put(base, server);
			}
			Session session = new Session();
			session.server = server;
			SESSIONS.put(client, session);
		} catch (IOException e) {
			throw new com.vmware.vcloud.sdk.VCloudRuntimeException(e.getMessage());
		}
	}

	public static synchronized Session session(Object client) {
		return SESSIONS.get(client);
	}

	/** The server of a logged-in client; a client that is not logged in gets the server's refusal. */
	public static Server of(Object client) throws VCloudException {
		Session session = session(client);
		if (session == null || session.user == null)
			throw new VCloudException("Unauthorized: the client is not logged in.");
		return session.server;
	}

	public synchronized void login(Object client, String userName, String password) throws VCloudException {
		int at = userName == null ? -1 : userName.lastIndexOf('@');
		for (User u : user)
			if (at > 0 && u.name.equals(userName.substring(0, at)) && u.org.equalsIgnoreCase(userName.substring(at + 1)) && u.password.equals(password)) {
				Session session = session(client);
				session.user = u;
				session.token = UUID.randomUUID().toString().replace("-", "");
				return;
			}
		throw new VCloudException("Unauthorized: invalid user name or password.");
	}

	public static synchronized void logout(Object client) throws VCloudException {
		Session session = SESSIONS.get(client);
		if (session == null || session.user == null)
			throw new VCloudException("Unauthorized: the client is not logged in.");
		session.user = null;
		session.token = null;
	}

	/** Renames a registered vCenter of the server at vCloudUrl, as a System administrator does in vCloud's own UI (no call of the project does). */
	public static void renameVimServer(String vCloudUrl, String name, String newName) throws IOException {
		URL url = new URL(vCloudUrl);
		Server server;
		synchronized (Server.class) {
			server = SERVERS.get(url.getProtocol() + "://" + url.getAuthority());
		}
		synchronized (server) {
			named(server.vimServer, name).name = newName;
			for (Org o : server.org)
				for (Vdc vdc : o.vdc)
					for (VApp vApp : vdc.vApp)
						for (Vm vm : vApp.vm)
							if (name.equals(vm.vimServer))
								vm.vimServer = newName;
		}
	}

	// ---- lookups ----
	/** Builds an SDK object through its own non-public constructor (the SDK classes carry only the members the project calls). */
	public static <T> T make(Class<T> type, Object... args) {
		try {
			for (java.lang.reflect.Constructor<?> constructor : type.getDeclaredConstructors())
				if (constructor.getParameterCount() == args.length) {
					constructor.setAccessible(true);
					return type.cast(constructor.newInstance(args));
				}
			throw new IllegalStateException("no constructor for " + type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Only System administrators reach the cloud's admin view (/api/admin) and the admin extension (vCenters, imports, settings). */
	public static Server admin(Object client) throws VCloudException {
		Server server = of(client);
		// Any user of the System org passes, with no check of that user's role; a real vCloud
		// Director also lets an organization administrator use the admin view for that user's own
		// org, which this stub refuses.
		if (!session(client).user.org.equalsIgnoreCase("System"))
			throw new VCloudException("Forbidden: only a System administrator may use the admin extension.");
		return server;
	}

	/** The org that holds an entity must be one the client's user sees. */
	public synchronized <T> T find(Object client, String hrefOrId, Class<T> type) throws VCloudException {
		T found = find(hrefOrId, type);
		Org owner = found instanceof Org ? (Org) found : found instanceof Vdc ? ((Vdc) found).parent : found instanceof VApp ? ((VApp) found).vdc.parent
				: found instanceof Vm ? ((Vm) found).vApp.vdc.parent : found instanceof Net && ((Net) found).vdc != null ? ((Net) found).vdc.parent : null;
		if (owner != null && !orgsOf(client).contains(owner))
			throw new VCloudException("No access to entity \"" + hrefOrId + "\".");
		return found;
	}

	public synchronized <T> T find(String hrefOrId, Class<T> type) throws VCloudException {
		// Only the last 36 characters of the href or id are looked up, so its path and any urn
		// prefix go unchecked beyond the type test below; a real vCloud Director resolves an href
		// by its whole path.
		Object found = hrefOrId == null || hrefOrId.length() < 36 ? null : byUuid.get(hrefOrId.substring(hrefOrId.length() - 36));
		if (!type.isInstance(found))
			throw new VCloudException("No access to entity \"" + hrefOrId + "\".");
		return type.cast(found);
	}

	public synchronized List<Org> orgsOf(Object client) throws VCloudException {
		User u = session(client).user;
		List<Org> orgs = new ArrayList<>();
		for (Org o : org)
			if (u.org.equalsIgnoreCase("System") || o.name.equalsIgnoreCase(u.org))
				orgs.add(o);
		return orgs;
	}

	public boolean isExternal(Net net) { return net.vdc == null; }

	// ---- hrefs, ids and references in vCloud's shapes ----
	public String href(Object o) {
		if (o instanceof Org) return base + "/api/org/" + ((Org) o).id;
		if (o instanceof Vdc) return base + "/api/vdc/" + ((Vdc) o).id;
		if (o instanceof VApp) return base + "/api/vApp/vapp-" + ((VApp) o).id;
		if (o instanceof Vm) return base + "/api/vApp/vm-" + ((Vm) o).id;
		if (o instanceof Net) return base + (isExternal((Net) o) ? "/api/admin/extension/externalnet/" : "/api/admin/network/") + ((Net) o).id;
		if (o instanceof Vim) return base + "/api/admin/extension/vimServer/" + ((Vim) o).id;
		if (o instanceof Profile) return base + "/api/vdcStorageProfile/" + ((Profile) o).id;
		if (o instanceof User) return base + "/api/admin/user/" + ((User) o).id;
		return null;
	}

	public static String urn(Object o) {
		String kind = o instanceof Org ? "org" : o instanceof Vdc ? "vdc" : o instanceof VApp ? "vapp" : o instanceof Vm ? "vm"
				: o instanceof Net ? "network" : o instanceof Vim ? "vimserver" : o instanceof Profile ? "vdcstorageProfile" : "user";
		return "urn:vcloud:" + kind + ":" + idOf(o);
	}

	private static String idOf(Object o) {
		return (String) get(o, "id");
	}

	public ReferenceType ref(Object o) {
		return with(new ReferenceType(), "href", href(o), "id", urn(o), "name", get(o, "name"));
	}

	// ---- the writing calls ----
	public synchronized TaskType task(String operation, Object owner) {
		String uuid = UUID.randomUUID().toString();
		// Each task is made already ended with status success, so a caller that waits on it
		// returns at once; a real vCloud Director hands out tasks that are still queued or running
		// and ends them later.
		return with(new TaskType(), "name", "task", "operation", operation, "id", "urn:vcloud:task:" + uuid, "href", base + "/api/task/" + uuid,
				"status", "success", "description", operation + " " + get(owner, "name"));
	}

	public static TasksInProgressType inProgress(TaskType task) {
		TasksInProgressType tasks = new TasksInProgressType();
		tasks.getTask().add(task);
		return tasks;
	}

	/** vApp description and name from an updateVapp. */
	public synchronized void updateVapp(VApp vApp, String name, String description) throws VCloudException {
		for (VApp other : vApp.vdc.vApp)
			if (other != vApp && other.name.equals(name))
				throw new VCloudException("The VCD entity " + name + " already exists.");
		vApp.name = name;
		vApp.description = description;
	}

	public synchronized void updateVm(Vm vm, String name, String description) {
		for (StartupSectionItem item : vm.vApp.startupSection.getItem())
			if (item.getId().equals(vm.name))
				with(item, "id", name);
		vm.name = name;
		vm.description = description;
	}

	/** A vApp's network section: each network's parent must be an org network of the vApp's VDC. */
	public synchronized void updateNetworks(VApp vApp, NetworkConfigSectionType section) throws VCloudException {
		NetworkConfigSectionType sent = copy(section);
		List<String> names = new ArrayList<>();
		for (VAppNetworkConfigurationType config : sent.getNetworkConfig()) {
			if (config.getNetworkName() == null || names.contains(config.getNetworkName()))
				throw new VCloudException("Bad request: vApp network name missing or repeated: " + config.getNetworkName());
			names.add(config.getNetworkName());
			NetworkConfigurationType c = config.getConfiguration();
			if (c == null || c.getFenceMode() == null)
				throw new VCloudException("Bad request: vApp network " + config.getNetworkName() + " has no fence mode.");
			if (!"isolated".equals(c.getFenceMode())) {
				Net parent = c.getParentNetwork() == null ? null : find(c.getParentNetwork().getHref(), Net.class);
				if (parent == null || parent.vdc != vApp.vdc)
					throw new VCloudException("Bad request: the parent network of " + config.getNetworkName() + " is not an org network of the vApp's VDC.");
				c.setParentNetwork(ref(parent));
			}
			if (config.getHref() == null)
				place(config, UUID.randomUUID().toString());
		}
		for (Vm vm : vApp.vm)
			for (NetworkConnectionType nic : vm.networkConnectionSection.getNetworkConnection())
				if (!"none".equals(nic.getNetwork()) && !names.contains(nic.getNetwork()))
					throw new VCloudException("Bad request: network " + nic.getNetwork() + " is in use by VM " + vm.name + ".");
		vApp.networkConfigSection = sent;
	}

	private void place(VAppNetworkConfigurationType config, String uuid) {
		String href = base + "/api/admin/network/" + uuid;
		with(config, "href", href, "isDeployed", false);
		config.getLink().clear();
		config.getLink().add(with(new LinkType(), "href", href + "/action/reset", "rel", "repair"));
	}

	/** A VM's NICs: each one on "none" or on a network of its vApp; POOL addresses come from that network's ranges. */
	public synchronized void updateNics(Vm vm, NetworkConnectionSectionType section) throws VCloudException {
		NetworkConnectionSectionType sent = copy(section);
		for (NetworkConnectionType nic : sent.getNetworkConnection()) {
			if (nic.getNetwork() == null || "none".equals(nic.getNetwork())) {
				with(nic, "network", "none", "ipAddress", null, "ipAddressAllocationMode", "NONE", "isConnected", false);
				continue;
			}
			VAppNetworkConfigurationType config = vAppNetwork(vm.vApp, nic.getNetwork());
			if (config == null)
				throw new VCloudException("Bad request: network " + nic.getNetwork() + " is not a network of vApp " + vm.vApp.name + ".");
			if ("POOL".equals(nic.getIpAddressAllocationMode()) && nic.getIpAddress() == null)
				nic.setIpAddress(freeAddress(vm, sent, config));
			if ("DHCP".equals(nic.getIpAddressAllocationMode()) || "NONE".equals(nic.getIpAddressAllocationMode()))
				nic.setIpAddress(null);
		}
		vm.networkConnectionSection = sent;
	}

	private VAppNetworkConfigurationType vAppNetwork(VApp vApp, String name) {
		for (VAppNetworkConfigurationType config : vApp.networkConfigSection.getNetworkConfig())
			if (config.getNetworkName().equals(name))
				return config;
		return null;
	}

	private String freeAddress(Vm vm, NetworkConnectionSectionType sent, VAppNetworkConfigurationType config) throws VCloudException {
		List<String> used = new ArrayList<>();
		for (Vm other : vm.vApp.vm)
			for (NetworkConnectionType nic : (other == vm ? sent : other.networkConnectionSection).getNetworkConnection())
				if (config.getNetworkName().equals(nic.getNetwork()) && nic.getIpAddress() != null)
					used.add(nic.getIpAddress());
		if (config.getConfiguration().getIpScopes() != null)
			for (IpScopeType scope : config.getConfiguration().getIpScopes().getIpScope())
				if (scope.getIpRanges() != null)
					for (IpRangeType range : scope.getIpRanges().getIpRange())
						for (long a = ip(range.getStartAddress()); a <= ip(range.getEndAddress()); a++)
							if (!used.contains(ip(a)))
								return ip(a);
		throw new VCloudException("Bad request: no free IP address left in the pool of network " + config.getNetworkName() + ".");
	}

	private static long ip(String address) {
		long value = 0;
		for (String part : address.split("\\."))
			value = value * 256 + Long.parseLong(part);
		return value;
	}

	private static String ip(long value) {
		return (value >> 24 & 255) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255);
	}

	public synchronized void updateStartup(VApp vApp, StartupSectionType section) throws VCloudException {
		StartupSectionType sent = copy(section);
		for (StartupSectionItem item : sent.getItem())
			if (vmNamed(vApp, item.getId()) == null)
				throw new VCloudException("Bad request: startup item " + item.getId() + " names no VM of vApp " + vApp.name + ".");
		vApp.startupSection = sent;
	}

	public synchronized void updateLease(VApp vApp, LeaseSettingsSectionType section) throws VCloudException {
		// Only missing or negative leases are refused, so any number of seconds is kept; a real
		// vCloud Director also holds leases to the maximum that the org's lease settings allow.
		if (section.getDeploymentLeaseInSeconds() == null || section.getDeploymentLeaseInSeconds() < 0
				|| section.getStorageLeaseInSeconds() == null || section.getStorageLeaseInSeconds() < 0)
			throw new VCloudException("Bad request: a lease must be 0 (never expires) or a number of seconds.");
		vApp.leaseSettingsSection = copy(section);
	}

	private Vm vmNamed(VApp vApp, String name) {
		for (Vm vm : vApp.vm)
			if (vm.name.equals(name))
				return vm;
		return null;
	}

	public synchronized Net createOrgNetwork(Vdc vdc, String name, String description, NetworkConfigurationType configuration) throws VCloudException {
		for (Net net : vdc.network)
			if (net.name.equals(name))
				throw new VCloudException("The VCD entity " + name + " already exists.");
		Net net = new Net();
		net.name = name;
		net.description = description;
		net.configuration = copy(configuration);
		if (net.configuration == null || net.configuration.getFenceMode() == null)
			throw new VCloudException("Bad request: org network " + name + " has no configuration.");
		if (!"isolated".equals(net.configuration.getFenceMode())) {
			Net parent = net.configuration.getParentNetwork() == null ? null : find(net.configuration.getParentNetwork().getHref(), Net.class);
			if (parent == null || !isExternal(parent))
				throw new VCloudException("Bad request: the parent of org network " + name + " is not an external network.");
			net.configuration.setParentNetwork(ref(parent));
		}
		net.vdc = vdc;
		net.id = UUID.randomUUID().toString();
		// The network exists as soon as this returns; a real vCloud Director answers a create with
		// the network and a task still running in it, and the network is ready only when that task
		// ends.
		vdc.network.add(net);
		byUuid.put(net.id, net);
		return net;
	}

	/** The task of an import of moRef from vim that vCenter fails (an ImportableVm with an importError): ended in that error, nothing imported; else null. */
	public synchronized TaskType failedImport(Vim vim, String moRef) {
		for (Vm candidate : vim.importableVm)
			if (candidate.moRef.equals(moRef) && candidate.importError != null)
				return with(task("vdcImportVmIntoVApp", candidate), "status", "error", "description", candidate.importError);
		return null;
	}

	/** Imports the vCenter VM named by moRef into vApp (a new one named vAppName in vdc when vApp is null). */
	public synchronized VApp importVm(Vim vim, String moRef, String vmName, Vdc vdc, VApp vApp, String vAppName, ReferenceType profileRef, String owner) throws VCloudException {
		Vm source = null;
		for (Vm candidate : vim.importableVm)
			if (candidate.moRef.equals(moRef))
				source = candidate;
		if (source == null)
			throw new VCloudException("Bad request: vCenter " + vim.name + " has no VM " + moRef + " that can be imported.");
		if (vmName == null || vmName.isEmpty())
			throw new VCloudException("Bad request: the imported VM needs a name.");
		vdc = vApp == null ? vdc : vApp.vdc;
		Profile profile = null;
		for (Profile p : vdc.storageProfile)
			if (profileRef == null ? Boolean.TRUE.equals(p.isDefault) : p.id.equals(find(profileRef.getHref(), Profile.class).id))
				profile = p;
		if (profile == null)
			throw new VCloudException("Bad request: storage profile " + (profileRef == null ? "(default)" : profileRef.getHref()) + " is not in VDC " + vdc.name + ".");
		if (vApp == null) {
			if (vAppName == null || vAppName.isEmpty())
				throw new VCloudException("Bad request: the new vApp needs a name.");
			for (VApp other : vdc.vApp)
				if (other.name.equals(vAppName))
					throw new VCloudException("The VCD entity " + vAppName + " already exists.");
			vApp = new VApp();
			vApp.id = UUID.randomUUID().toString();
			vApp.name = vAppName;
			vApp.owner = owner;
			vApp.vdc = vdc;
			vApp.leaseSettingsSection.setDeploymentLeaseInSeconds(0);
			vApp.leaseSettingsSection.setStorageLeaseInSeconds(0);
			vdc.vApp.add(vApp);
			byUuid.put(vApp.id, vApp);
		}
		vim.importableVm.remove(source);
		Vm vm = new Vm();
		vm.id = UUID.randomUUID().toString();
		vm.name = vmName;
		vm.vimServer = vim.name;
		vm.moRef = source.moRef;
		vm.host = source.host;
		vm.datastore = source.datastore;
		vm.sizeMB = source.sizeMB;
		vm.status = source.status;
		vm.hardwareVersion = source.hardwareVersion;
		vm.osKind = source.osKind;
		vm.osVersion = source.osVersion;
		vm.storageProfile = profile.name;
		vm.vAppScopedLocalId = UUID.randomUUID().toString();
		vm.guestCustomizationSection = copy(source.guestCustomizationSection);
		with(vm.guestCustomizationSection, "computerName", vmName, "virtualMachineId", vm.id);
		for (int i = 0; i < (source.nics == null ? 0 : source.nics); i++)
			vm.networkConnectionSection.getNetworkConnection().add(with(new NetworkConnectionType(), "networkConnectionIndex", i, "network", "none",
					"ipAddressAllocationMode", "NONE", "MACAddress", String.format("00:50:56:%02x:%02x:%02x", byUuid.size() & 255, vApp.vm.size() & 255, i)));
		with(vm.networkConnectionSection, "primaryNetworkConnectionIndex", 0);
		vm.vApp = vApp;
		vApp.vm.add(vm);
		byUuid.put(vm.id, vm);
		StartupSectionItem item = with(new StartupSectionItem(), "id", vmName, "order", 0, "startDelay", 0, "stopDelay", 0, "startAction", "powerOn", "stopAction", "powerOff");
		vApp.startupSection.getItem().add(item);
		return vApp;
	}

	public synchronized BigInteger size(VApp vApp) {
		BigInteger size = BigInteger.ZERO;
		for (Vm vm : vApp.vm)
			size = size.add(BigInteger.valueOf(vm.sizeMB));
		return size;
	}

	/** A vApp's status from its VMs': theirs when they agree, else MIXED (10); 8 (POWERED_OFF) when it has none. */
	public synchronized Integer status(VApp vApp) {
		Integer status = null;
		for (Vm vm : vApp.vm)
			status = status == null || status.equals(vm.status) ? vm.status : Integer.valueOf(10);
		return status == null ? 8 : status;
	}

	// ---- loading the data file ----
	private static Server load(String base) throws IOException {
		String path = System.getProperty(INVENTORY_PROPERTY);
		try (InputStream in = path == null ? Server.class.getResourceAsStream("/vcloud-standin/inventory.xml") : new java.io.FileInputStream(new File(path))) {
			if (in == null)
				throw new IOException("no vCloud stand-in inventory");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Server server = new Server();
			server.base = base;
			fill(server, factory.newDocumentBuilder().parse(in).getDocumentElement());
			server.link();
			return server;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("vCloud stand-in inventory: " + e.getMessage(), e);
		}
	}

	private void link() {
		for (User u : user)
			register(u, u.org + "/" + u.name);
		for (Net net : externalNetwork)
			register(net, "external/" + net.name);
		for (Vim vim : vimServer)
			register(vim, "vim/" + vim.name);
		for (Org o : org) {
			register(o, o.name);
			for (Vdc vdc : o.vdc) {
				vdc.parent = o;
				register(vdc, o.name + "/" + vdc.name);
				for (Profile p : vdc.storageProfile)
					register(p, o.name + "/" + vdc.name + "/profile/" + p.name);
				for (Net net : vdc.network) {
					net.vdc = vdc;
					register(net, o.name + "/" + vdc.name + "/network/" + net.name);
				}
				for (Net net : vdc.network)
					if (net.configuration.getParentNetwork() != null)
						net.configuration.setParentNetwork(ref(named(externalNetwork, net.configuration.getParentNetwork().getName())));
				for (VApp vApp : vdc.vApp) {
					vApp.vdc = vdc;
					register(vApp, o.name + "/" + vdc.name + "/vapp/" + vApp.name);
					for (VAppNetworkConfigurationType config : vApp.networkConfigSection.getNetworkConfig()) {
						place(config, UUID.nameUUIDFromBytes((vApp.id + "/" + config.getNetworkName()).getBytes(StandardCharsets.UTF_8)).toString());
						with(config, "isDeployed", true);
						ReferenceType parent = config.getConfiguration().getParentNetwork();
						if (parent != null)
							config.getConfiguration().setParentNetwork(ref(named(vdc.network, parent.getName())));
					}
					for (Vm vm : vApp.vm) {
						vm.vApp = vApp;
						register(vm, o.name + "/" + vdc.name + "/vapp/" + vApp.name + "/" + vm.name);
						if (vm.guestCustomizationSection.getVirtualMachineId() == null)
							with(vm.guestCustomizationSection, "virtualMachineId", vm.id);
						if (vm.vAppScopedLocalId == null)
							vm.vAppScopedLocalId = UUID.nameUUIDFromBytes(vm.id.getBytes(StandardCharsets.UTF_8)).toString();
					}
				}
			}
		}
	}

	private void register(Object o, String path) {
		if (get(o, "id") == null)
			with(o, "id", UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString());
		byUuid.put(idOf(o), o);
	}

	private static <T> T named(List<T> list, String name) {
		for (T t : list)
			if (name != null && name.equals(get(t, "name")))
				return t;
		throw new IllegalArgumentException("vCloud stand-in inventory: nothing named " + name);
	}

	/** Sets fields from an element's attributes and builds its child elements into the fields of the same name. */
	private static void fill(Object target, Element element) throws ReflectiveOperationException {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Field field = field(target.getClass(), attributes.item(i).getNodeName());
			field.set(target, convert(attributes.item(i).getNodeValue(), field.getType()));
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element child = (Element) node;
			String name = child.getTagName();
			Field field = field(target.getClass(), target instanceof NetworkFeaturesType ? "networkService" : Character.toLowerCase(name.charAt(0)) + name.substring(1));
			if (List.class.isAssignableFrom(field.getType())) {
				Type itemType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) field.get(target);
				if (itemType instanceof ParameterizedType) { // JAXBElement<? extends NetworkServiceType>: the element names the type
					Class<?> type = Class.forName(ReferenceType.class.getPackage().getName() + "." + name + "Type");
					Object value = build(type, child);
					list.add(jaxb(name, type, value));
				} else
					list.add(build((Class<?>) itemType, child));
			} else
				field.set(target, build(field.getType(), child));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static JAXBElement<?> jaxb(String name, Class type, Object value) {
		return new JAXBElement(new QName("http://www.vmware.com/vcloud/v1.5", name), type, value);
	}

	private static Object build(Class<?> type, Element element) throws ReflectiveOperationException {
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object value = constructor.newInstance();
		fill(value, element);
		return value;
	}

	private static Object convert(String text, Class<?> type) {
		if (type == Integer.class || type == int.class) return Integer.valueOf(text);
		if (type == Long.class || type == long.class) return Long.valueOf(text);
		if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(text);
		if (type == ReferenceType.class) return with(new ReferenceType(), "name", text);
		return text;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && (f.getName().equals(name) || f.getName().equals("_" + name))) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(type.getSimpleName() + "." + name);
	}

	// ---- field access and copies ----
	/** Sets the named fields of o (the schema classes carry only the SDK members the project calls). */
	public static <T> T with(T o, Object... namesAndValues) {
		try {
			for (int i = 0; i < namesAndValues.length; i += 2)
				field(o.getClass(), (String) namesAndValues[i]).set(o, namesAndValues[i + 1]);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A deep copy, as a REST GET or PUT would make; a caller's own ReferenceType subclass travels as a plain reference. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T o) {
		if (o == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes) {
				{ enableReplaceObject(true); }
				@Override
				protected Object replaceObject(Object obj) {
					if (obj instanceof ReferenceType && obj.getClass() != ReferenceType.class && !(obj instanceof LinkType))
						return with(new ReferenceType(), "href", ((ReferenceType) obj).getHref(), "id", ((ReferenceType) obj).getId(), "name", ((ReferenceType) obj).getName());
					return obj;
				}
			}) {
				out.writeObject(o);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
