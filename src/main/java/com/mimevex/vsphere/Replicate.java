/*
 * Replicates one virtual machine from a source vSphere server to a replica server in two phases,
 * and returns the outcome as XML built from the replica_xml result object. The backup phase
 * (backupVmFiles, performBackupVmFiles) clears leftover snapshots on the source and makes sure
 * change tracking is on. It then takes the "sgRepsnap" snapshot, downloads the VMX over the
 * datastore HTTP interface, records each disk's changed areas as .blockinfo XML, and zips
 * everything into config_full.zip or config_incrN.zip. The replica phase (replicateVmFiles,
 * createVmFromVmconfigInfo) unzips that archive, rewrites and uploads the VMX, registers or
 * reloads the target VM, rebuilds its disks, saves the disk mapping to DiskConfigure.conf and
 * snapshots the target. The phases share mutable instance fields (error text, savedFileList,
 * dmapper, controller counters), so the backup must finish before the replica phase reads them.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replicate {

	/**
	 * Connection to the server that hosts the source VM; snapshots, changed-block queries and the
	 * VMX download go through it.
	 */
	private ServiceInstance sourceconn;
	/**
	 * Connection to the replica server; target lookups, uploads, registration and reconfiguration
	 * go through it.
	 */
	private ServiceInstance replicaconn;
	private Logger vLogger;
	/**
	 * Last error text set by helper methods; callers copy these two fields into replica_xml
	 * through setException when they abandon a step.
	 */
	private String errorMsg;
	private String detailedErrorMsg;
	private String replicaServerName = null;
	/**
	 * Result object that replicateVm recreates on each call and serialises as its return value;
	 * the code treats a responseStatus of "Success" as meaning no error has been recorded yet.
	 */
	private _replica replica_xml = null;

	public Replicate(ServiceInstance si, ServiceInstance replica_si, Logger vLogger) {
		this.sourceconn = si;
		this.replicaconn = replica_si;
		this.vLogger = vLogger;

	}

	/**
	 * Substrings looked for in datastore listing links; "%2e" is the percent-encoded dot, and the
	 * trailing "?" is where the query string starts, so "vm1%2evmx?dcPath=" matches while
	 * "vm1%2evmxf?dcPath=" does not.
	 */
	private static String[] filesToBeDownloaded = { "%2evmx?" }; // Downloading only the VMX file
	/**
	 * Maps each local file path to the name it gets inside the zip; downloadBackupFiles clears it,
	 * getHtmlFile and performBackupVmFiles add to it, and FileUtils.zipFiles reads it.
	 */
	private Map<String, String> savedFileList = new HashMap<String, String>();
	/**
	 * File names handed to FileUtils.zipFiles with savedFileList; each .blockinfo and disk-info
	 * name is appended here, and nothing in this class removes entries.
	 */
	private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<String>();
	/**
	 * Device keys of the target's SCSI and IDE controllers, filled by GetControllerDetails; being
	 * TreeSets, copying them to a list and taking index n picks the n-th lowest key.
	 */
	private TreeSet<Integer> scsiKeyArr = null;
	private TreeSet<Integer> ideKeyArr = null;
	/**
	 * Counts of disks already placed on SCSI and IDE controllers; createDiskSpec bumps them, and
	 * the controller picked for a new disk is count / 15 for SCSI and count / 2 for IDE.
	 */
	private int scsiDisk;
	private int ideDisk;
	/**
	 * Set once GetControllerDetails or AddScsiController has seen at least one SCSI controller on
	 * the target.
	 */
	private boolean scsiCtrlrAvail = false;

	
	/**
	 * Disk file names already used in the target folder; createDiskSpec adds a numeric suffix to
	 * any new disk whose name is in this list, then adds the chosen name.
	 */
	private ArrayList<String> existingDisks = new ArrayList<String>();
	/**
	 * Maps each source disk (key, name, uuid) to its counterpart on the target; insertion order is
	 * kept, it is written to DiskConfigure.conf and read back by the next incremental backup.
	 */
	private Set<DiskMapper> dmapper = new LinkedHashSet<DiskMapper>();

	/**
	 * Entry point: runs the backup phase, then the replica phase, and returns replica_xml as XML
	 * whichever way it ends. incrNum 0 means a full replication to a new VM; a positive incrNum
	 * updates the existing target identified by tarVmUuid, reverting it first to tarvmPreSnapName.
	 * sourceVmUuid is also passed as the log id, and backupDirectory serves as both local and
	 * disk-info directory for the backup phase.
	 */
	public String replicateVm(String sourceVmName, String sourceVmUuid, String backupDirectory,
			String diskInfoDirectory, String tarVmName, String targetDatastore, String targetDataCenter, int incrNum,
			String vmGuestPassword, String vmGuestUserName, boolean truncateAppLog, int isGuestToolInstalled,
			String tarVmUuid, String tarvmPreSnapName, boolean canResetCBT) {

		// A fresh result object per call stops source, target and error fields from an earlier
		// call appearing in this result; the other instance fields are not reset here.
		replica_xml = new _replica();

		// Make sure the target VM is not running
		try {
			// The power check runs only when a target uuid is given; a powered-on target stops the
			// run before the source is touched.
			if (!tarVmUuid.trim().isEmpty()) {
				VirtualMachine targetVm = (VirtualMachine) SphereUtils.getVmByUUID(replicaconn, tarVmUuid);
				if (targetVm.getSummary().runtime.powerState.toString().equals("poweredOn")) {

					replica_xml.setException(
							new StringBuilder("Target Virtual Machine(").append(tarVmName).append(") is Running ")
									.toString(),
							"The target virtual machine is in running state ,Replication cannot continue further");
					return XmlUtils.ObjToXML(replica_xml);
				}
			}
		} catch (NullPointerException e) {
			// A target uuid that resolves to nothing surfaces as a NullPointerException; the error
			// is recorded but the run continues with tarVmUuid cleared, and because responseStatus
			// is no longer "Success" the generic error below is not substituted.
			errorMsg = "Unable to found the target VM";
			System.out.println(new StringBuilder(" Vm Not Found ").append(tarVmName).toString());
			replica_xml.setException(errorMsg, errorMsg);
			tarVmUuid = "";
		}

		// Backup must finish first because it fills savedFileList, writes the config zip and
		// disk-info files that the replica phase unzips and reads.
		if (!backupVmFiles(sourceVmUuid, backupDirectory, backupDirectory, incrNum, sourceVmUuid, vmGuestUserName,
				vmGuestPassword, truncateAppLog, isGuestToolInstalled, canResetCBT)) {
			return XmlUtils.ObjToXML(replica_xml);
		}
		if (!replicateVmFiles(sourceVmUuid, tarVmName, backupDirectory, diskInfoDirectory, incrNum, targetDataCenter,
				targetDatastore, sourceVmUuid, tarVmUuid, tarvmPreSnapName)) {

			this.vLogger.debug(" Error :: replicateVmFiles FAILED");
			// If the replica phase failed without recording a reason, a generic message is stored
			// so the caller never gets a failed run reported as success.
			if (replica_xml.responseStatus.equals("Success")) {
				errorMsg = "Unknown Error:Error while replicating the vm to target";
				detailedErrorMsg = "Unknown Error:Error while replicating the vm to target";
				replica_xml.setException(errorMsg, errorMsg);
			}
			return XmlUtils.ObjToXML(replica_xml);
		}

		vLogger.debug("INFO :: replicateVmFiles processed successfully");
		return XmlUtils.ObjToXML(replica_xml);
	}

	// Get Details from Properties File
	private Properties GetTargetDetails() {
		// Loads key/value pairs from "target.prop" in the working directory; any IOException is
		// printed and yields null, and the stream is closed in every case.
		Properties prop = new Properties();
		InputStream input = null;

		try {
			input = new FileInputStream("target.prop");
			// load a properties file
			prop.load(input);
			return prop;

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Prepares replicaServerName and a trailing separator on backupDirectory, then delegates all
	 * work to createVmFromVmconfigInfo, supplying a generic error if that step failed silently.
	 */
	private boolean replicateVmFiles(String sourceVmUuid, String targetVmName, String backupDirectory,
			String diskInfoDirectory, int incrNum, String datacenterName, String dataStoreName, String uniquelogId,
			String tarVmUuid, String tarvmPreSnapName) {

		this.vLogger.debug(
				"========================================================================================================");
		this.vLogger.debug("jvSphere Restore - Entry");
		this.vLogger.debug(new StringBuilder("juniquelogId - ").append(uniquelogId).toString());
		this.vLogger.debug(
				"vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}",
				new String[] { targetVmName, backupDirectory, String.valueOf(incrNum), datacenterName, dataStoreName,
						uniquelogId });

		// Must run before any upload, since uploadFileToDatastore prefixes every URL with this
		// value.
		replicaServerName = replicaconn.getServerConnection().getUrl().toString();
		replicaServerName = replicaServerName.replace("/sdk", "");

		// Later file names are appended directly, e.g. "/b/vm1" becomes "/b/vm1/" so
		// "config_full.zip" lands inside the folder.
		if (!backupDirectory.endsWith(File.separator))
			backupDirectory = new StringBuilder(String.valueOf(backupDirectory)).append(File.separator).toString();

		// ChecknCreateTargetVM
		if (!createVmFromVmconfigInfo(targetVmName, backupDirectory, diskInfoDirectory, incrNum, datacenterName,
				dataStoreName, tarVmUuid, tarvmPreSnapName, sourceVmUuid)) {

			if (replica_xml.responseStatus.equals("Success")) {
				errorMsg = "Unknown Error:Error while creating VM from config info";
				detailedErrorMsg = "Unknown Error:Error while creating VM from config info";
				replica_xml.setException(errorMsg, errorMsg);
			}
			this.vLogger.debug(" Error :: createVmFromVmconfigInfo FAILED");
			return false;
		}
		this.vLogger.debug(" Info :: createVmFromVmconfigInfo completed ");
		return true;
	}

	/**
	 * Builds reconfiguration specs for the target from the source VM's config; the annotation and
	 * alternate guest name specs are sent through ReconfigureVmTask, while the remaining fields
	 * are copied into a spec object.
	 */
	private void readSourceVmConfigAndReconfigureTargetVM(String sourceVmUuid, String targetVmName,
			String backupDirectory, int incrNum, String datacenterName, String dataStoreName) {


		VirtualMachine srcVM = (VirtualMachine) SphereUtils.getVmByUUID(sourceconn, sourceVmUuid);
		VirtualMachine tarvm = (VirtualMachine) SphereUtils.getEntityByName(replicaconn, "VirtualMachine",
				targetVmName);

		VirtualMachineConfigInfo tarvmSpec = tarvm.getConfig();
		VirtualMachineConfigInfo srcvmSpec = srcVM.getConfig();
		VirtualMachineConfigSpec vmConfigSpec = null;
		if (srcVM.getConfig().annotation.equalsIgnoreCase(tarvm.getConfig().annotation)) {
			vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setAnnotation(srcvmSpec.annotation);
			this.ReconfigureVmTask(tarvm, vmConfigSpec);
		}

		if (vmConfigSpec.alternateGuestName.equalsIgnoreCase(srcvmSpec.alternateGuestName)) {
		}
		vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setAlternateGuestName(srcvmSpec.alternateGuestName);
		this.ReconfigureVmTask(tarvm, vmConfigSpec);

		vmConfigSpec.setBootOptions(srcvmSpec.bootOptions);
		vmConfigSpec.setChangeVersion(srcvmSpec.changeVersion);
		vmConfigSpec.setConsolePreferences(srcvmSpec.consolePreferences);
		vmConfigSpec.setCpuAffinity(srcvmSpec.cpuAffinity);
		vmConfigSpec.setCpuAllocation(srcvmSpec.cpuAllocation);
		vmConfigSpec.setExtraConfig(srcvmSpec.extraConfig);
		vmConfigSpec.setFlags(srcvmSpec.flags);
		vmConfigSpec.memoryAffinity=srcvmSpec.memoryAffinity;
		vmConfigSpec.memoryMB=Long.valueOf(srcvmSpec.getHardware().getMemoryMB());
		vmConfigSpec.numCPUs=srcvmSpec.getHardware().getNumCPU();
		vmConfigSpec.powerOpInfo=srcvmSpec.defaultPowerOps;
		vmConfigSpec.tools=srcvmSpec.tools;
		// The hardware version is taken from the target, not the source, and change tracking is
		// set to false in the spec.
		vmConfigSpec.version=tarvmSpec.version;
		vmConfigSpec.changeTrackingEnabled=false;
		
		// The disk add/remove list is attached only when it has entries, so an empty deviceChange
		// is never set.
		VirtualDeviceConfigSpec[] spec = this.GenerateDeviceChange(srcVM, tarvm);
		if (spec.length > 0)
			vmConfigSpec.deviceChange = spec;

		vmConfigSpec.memoryAllocation = srcvmSpec.memoryAllocation;

		vmConfigSpec.cpuAffinity = srcvmSpec.cpuAffinity;
		VirtualMachineCpuIdInfoSpec[] cpuinfo = new VirtualMachineCpuIdInfoSpec[srcvmSpec.cpuFeatureMask.length];
		if (srcvmSpec.cpuFeatureMask.length > 0) {
			VirtualMachineCpuIdInfoSpec[] cpuFeature = new VirtualMachineCpuIdInfoSpec[srcvmSpec.cpuFeatureMask.length];
			for (int i = 0; i < srcvmSpec.cpuFeatureMask.length; i++) {
				cpuFeature[i].info = srcvmSpec.cpuFeatureMask[i] == null ? null : srcvmSpec.cpuFeatureMask[i];
			}
			vmConfigSpec.cpuFeatureMask = cpuFeature;
		}

		// apiVersion is parsed as a float and gates groups of properties by API level; for example
		// "5.0" passes the >= 4 and >= 5 checks but not the >= 5.1 one.
		if (Float.valueOf(this.replicaconn.getAboutInfo().apiVersion) >= 4) {
			vmConfigSpec.vAssertsEnabled = srcvmSpec.vAssertsEnabled;
			vmConfigSpec.cpuHotAddEnabled = srcvmSpec.cpuHotAddEnabled;
			vmConfigSpec.cpuHotRemoveEnabled = srcvmSpec.cpuHotAddEnabled;
			vmConfigSpec.ftInfo = srcvmSpec.ftInfo;
			vmConfigSpec.memoryHotAddEnabled = srcvmSpec.memoryHotAddEnabled;
			vmConfigSpec.npivDesiredNodeWwns = srcvmSpec.npivDesiredNodeWwns;
			vmConfigSpec.npivDesiredPortWwns = srcvmSpec.npivDesiredPortWwns;
			vmConfigSpec.npivOnNonRdmDisks = srcvmSpec.npivOnNonRdmDisks;
			vmConfigSpec.npivTemporaryDisabled = srcvmSpec.npivTemporaryDisabled;
		}
		if (Float.valueOf(this.replicaconn.getAboutInfo().apiVersion) >= 5) {

			vmConfigSpec.guestAutoLockEnabled = srcvmSpec.guestAutoLockEnabled;
			vmConfigSpec.firmware = srcvmSpec.firmware;
			vmConfigSpec.managedBy = srcvmSpec.managedBy;
			vmConfigSpec.maxMksConnections = srcvmSpec.maxMksConnections;
			vmConfigSpec.memoryReservationLockedToMax = srcvmSpec.memoryReservationLockedToMax;
			vmConfigSpec.numCoresPerSocket=srcvmSpec.getHardware().getNumCoresPerSocket();
			vmConfigSpec.virtualICH7MPresent=srcvmSpec.hardware.virtualICH7MPresent;
			vmConfigSpec.virtualSMCPresent=srcvmSpec.hardware.virtualSMCPresent;
		}
		if (Float.valueOf(this.replicaconn.getAboutInfo().apiVersion) >= 5.1) 
		{
			vmConfigSpec.latencySensitivity=srcvmSpec.latencySensitivity;
			vmConfigSpec.nestedHVEnabled=srcvmSpec.nestedHVEnabled;
			vmConfigSpec.scheduledHardwareUpgradeInfo=srcvmSpec.scheduledHardwareUpgradeInfo;
			vmConfigSpec.vPMCEnabled=srcvmSpec.vPMCEnabled;
		}
	}

	/**
	 * Sends one reconfigure task and blocks until the server finishes it; true only on
	 * Task.SUCCESS. Any other result stores the message "Error while adding disk" whatever the
	 * spec held, and remote or interrupt errors are logged and return false.
	 */
	boolean ReconfigureVmTask(VirtualMachine tarvm, VirtualMachineConfigSpec vmConfigSpec) {
		// reconfigure the target VM with the given spec
		try {
			Task task = tarvm.reconfigVM_Task(vmConfigSpec);
			if (task.waitForTask() == Task.SUCCESS) {
				this.vLogger.debug("Reconfiguration Succeded .");
				return true;
			} else {
				errorMsg = "Error while adding disk";
				detailedErrorMsg = "Error while adding disk";
				this.vLogger.debug("Reconfiguration failed ");
				return false;
			}
		} catch (RemoteException | InterruptedException e) {

			this.vLogger.debug("AddVMDisks : Exception - {}", new Object[] { e });
		}
		return false;

	}

	/**
	 * Produces one device-change array for the target: first a remove spec for each device in
	 * removeDiskDevices, then an add spec for each device in addDiskDevices. Add specs are built
	 * by createDiskSpec from the source disk listing with the same uuid, placed in the target VM's
	 * datastore and folder, and keep the controller key of the source device.
	 */
	private VirtualDeviceConfigSpec[] GenerateDeviceChange(VirtualMachine srcVM, VirtualMachine tarVM) {

		ArrayList<VmDiskListing> sourceVmDisks = SphereUtils.getHarddiskListing(
				srcVM.getConfig().getHardware().device, this.sourceconn.getServerConnection());
		ArrayList<VmDiskListing> targetVmDisks = SphereUtils.getHarddiskListing(
				tarVM.getConfig().getHardware().device, this.replicaconn.getServerConnection());

		ArrayList<VmDiskListing> totalDisks = sourceVmDisks;
		totalDisks.addAll(targetVmDisks);
		ArrayList<VmDiskListing> disksToRemove = totalDisks;
		ArrayList<VmDiskListing> disksToAdd = totalDisks;
		disksToAdd.removeAll(targetVmDisks); // Remove the same disks from
												// Source List
		disksToRemove.removeAll(sourceVmDisks);

		ArrayList<VirtualDevice> srcDiskDevices = this.GetVirtualDeviceList(srcVM.getConfig().getHardware().device);
		ArrayList<VirtualDevice> tarDiskDevices = this.GetVirtualDeviceList(tarVM.getConfig().getHardware().device);

		ArrayList<VirtualDevice> totalDiskDevices = srcDiskDevices;
		totalDiskDevices.addAll(tarDiskDevices);
		ArrayList<VirtualDevice> addDiskDevices = totalDiskDevices;
		ArrayList<VirtualDevice> removeDiskDevices = totalDiskDevices;
		addDiskDevices.removeAll(tarDiskDevices); // Remove the same disks from
													// Source List
		removeDiskDevices.removeAll(srcDiskDevices);

		// The array is sized from both lists before filling, so i runs over remove specs and then
		// continues over add specs without gaps.
		VirtualDeviceConfigSpec[] diskSpec = new VirtualDeviceConfigSpec[removeDiskDevices.size()
				+ addDiskDevices.size()];

		int i = 0;
		for (VirtualDevice disk : removeDiskDevices) {
			VirtualDeviceConfigSpec diskSpec_remove = new VirtualDeviceConfigSpec();
			diskSpec_remove.setOperation(VirtualDeviceConfigSpecOperation.remove);
			diskSpec_remove.setDevice(disk);
			diskSpec[i] = diskSpec_remove;
			++i;
		}
		// Names already used for add specs in this call; paths below come from the target VMX
		// path, e.g. "[ds1] vm1/vm1.vmx" gives "ds1" and "vm1".
		ArrayList<String> vmDiskNames = new ArrayList<String>();
		// Convert Devices to xml disk for Processing
		String[] paths = this.parseDatastoreAndFolderAndFilename(tarVM.getConfig().getFiles().vmPathName);
		for (VirtualDevice devices : addDiskDevices) {

			VmDiskListing diskInfo = this.GetVmDiskListingObj(
					SphereUtils.getDiskUuid((VirtualDeviceFileBackingInfo) devices.getBacking()), sourceVmDisks);
			String modifiedDiskName = diskInfo.vmDiskName;
			// A repeated name has "resDisk" inserted before its extension, e.g. a second
			// "disk.vmdk" becomes "diskresDisk.vmdk"; the loop re-checks the new name until it is
			// unused.
			while (vmDiskNames.contains(diskInfo.vmDiskName)) {
				String[] diskNamePair = diskInfo.vmDiskName.split("\\.");
				modifiedDiskName = new StringBuilder(String.valueOf(diskNamePair[0])).append("resDisk.")
						.append(diskNamePair[1]).toString();
				diskInfo.vmDiskName = modifiedDiskName;
			}
			vmDiskNames.add(modifiedDiskName);

			diskSpec[i] = this.createDiskSpec(diskInfo, devices.controllerKey, paths[0], paths[1]);
			++i;
		}

		return diskSpec;

	}

	/**
	 * Linear search by disk uuid, ignoring case; returns the first match or null when vmDisks has
	 * none.
	 */
	public VmDiskListing GetVmDiskListingObj(String VmUuid, ArrayList<VmDiskListing> vmDisks) {

		for (int i = 0; i < vmDisks.size(); i++) {
			if (vmDisks.get(i).vmDiskUUID.equalsIgnoreCase(VmUuid))
				return vmDisks.get(i);
		}
		return null;

	}

	// Get Virtual Device List from Devices of the Virtual Machine
	private ArrayList<VirtualDevice> GetVirtualDeviceList(VirtualDevice[] device) {
		// Keeps only VirtualDisk devices, dropping controllers, CD-ROMs and other hardware; an
		// empty array gives an empty list.
		ArrayList<VirtualDevice> virtualDisks = new ArrayList<VirtualDevice>();
		for (VirtualDevice devs : device) {
			if (devs instanceof VirtualDisk) {
				virtualDisks.add(devs);
			}
		}

		return virtualDisks;
	}

	// Get Virtual Disks for Removal from VM
	private ArrayList<VirtualDevice> GetVirtualDiskForRemoval(VirtualDevice[] device,
			ArrayList<VmDiskListing> disksToRemove) {
		// Walks every listing against every device, so the result follows the order of
		// disksToRemove and a device is added once per matching listing.
		ArrayList<VirtualDevice> devsToRemove = new ArrayList<VirtualDevice>();

		for (VmDiskListing disk : disksToRemove) {
			for (VirtualDevice dev : device) {
				if (dev instanceof VirtualDisk
						&& dev.getBacking() instanceof VirtualDeviceFileBackingInfo
						&& disk.vmDiskUUID == SphereUtils
								.getDiskUuid((VirtualDeviceFileBackingInfo) dev.getBacking()))

				{
					devsToRemove.add(dev);
				}
			}
		}
		return devsToRemove;

	}

	// Get Existing disks Index
	private int GetExistingDiskIndex(ArrayList<VmDiskListing> vmDisks, VmDiskListing toFind) {
		// Index of the first element equal to toFind by VmDiskListing.equals, or -1 when there is
		// none.
		for (int i = 0; i < vmDisks.size(); i++) {
			if (vmDisks.get(i).equals(toFind)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds or updates the target VM from the config archive. For incrNum 0 it checks the name is
	 * free, creates a datastore folder, uploads the source VMX and NVRAM, registers the VM and
	 * recreates its disks. For a positive incrNum it reverts the existing target, archives its
	 * current VMX, uploads a merged VMX, reloads the VM and adds or removes changed disks. Both
	 * paths then fill the disk mapper, write DiskConfigure.conf and take an "sgRepsnap" snapshot
	 * whose moref goes into replica_xml.
	 */
	private boolean createVmFromVmconfigInfo(String targetVmName, String backupDirectory, String diskInfoDirectory,
			int incrNum, String datacenterName, String dataStoreName, String tarVMuuid, String tarvmPreSnapName,
			String sourceVmUuid) {

		SnapshotManager snapMgr = null;
		VirtualMachine vm = null;
		String vmConfigZipFileName = "";

		// The datastore is found by name on the replica server; a missing one ends the run before
		// anything is created.
		Datastore ds = (Datastore) SphereUtils.getEntityByName(this.replicaconn, "Datastore", dataStoreName);

		if (ds == null) {
			detailedErrorMsg = (errorMsg = new StringBuilder("Datastore : ").append(dataStoreName)
					.append(" not found").toString());
			replica_xml.setException(errorMsg, detailedErrorMsg);
			this.vLogger.debug(new StringBuilder("Datastore : ").append(dataStoreName).append(" not found").toString());
			return false;
		}

		// Confirms the datastore belongs to a datacenter and gives the datacenter used for all
		// later lookups, folder paths and uploads.
		Datacenter dc = validateDatacenterAndDatastore(datacenterName, dataStoreName, ds);
		if (dc == null) {
			errorMsg = "DataCenter is not avaliable";
			detailedErrorMsg = "DataCenter is not avaliable";
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		String targetVmFolderName = "";
		// A non-zero incrNum means the target already exists and is addressed by uuid rather than
		// by name.
		if (incrNum != 0) {
			vm = (VirtualMachine) SphereUtils.getVmByUUID(this.replicaconn, tarVMuuid);

			try {
				// A missing VM shows up here as a NullPointerException; the error is recorded but
				// execution carries on to the snapshot manager.
				vm.reload();
			} catch (RemoteException | NullPointerException e) {
				errorMsg = "Error while processing the configuration changes in the target VM";
				replica_xml.setException(errorMsg, errorMsg);
				e.printStackTrace();

			}
			// Leftover "sgRepsnap"/"sgstununstun" snapshots from an earlier run are removed first,
			// then the target is reverted to tarvmPreSnapName so its disks match the state before
			// the last replica writes.
			snapMgr = new SnapshotManager(vm, this.vLogger);
			List<String> snapList = snapMgr.getAllSnapshotNameList();
			String[] snapNames = { "sgRepsnap", "sgstununstun" };
			for (String snapName : snapNames) {
				if (snapList != null && snapList.contains(snapName))
					snapMgr.deleteSnapshot(snapName);

			}

			// Now Reverting the VM to the Previous Snapshot
			if (!snapMgr.revertToSnapshot(tarvmPreSnapName)) {
				errorMsg = new StringBuilder("Unable to found the Previous Snap in target VM :: ")
						.append(tarvmPreSnapName).toString();
				this.vLogger.debug(errorMsg);
				replica_xml.setException(errorMsg, errorMsg);
				return false;
			}

			// Names the archive of the target's own config from the previous run: incrNum 1 gives
			// "replicaconfig_full.zip", incrNum 3 gives "replicaconfig_incr2.zip".
			if (incrNum == 1)
				vmConfigZipFileName = "replicaconfig_full.zip";
			else
				vmConfigZipFileName = new StringBuilder("replicaconfig_incr").append(incrNum - 1).append(".zip")
						.toString();

			// downloadBackupFiles clears savedFileList and refills it with the target's VMX saved
			// into diskInfoDirectory, which zipFiles then packs under the name above.
			if (!this.downloadBackupFiles(vm, dc.getName(), diskInfoDirectory)) {
				errorMsg = "Backing up config files failed";
				detailedErrorMsg = "Backing up config files failed";
				this.vLogger.debug("Backing up config files failed");
				replica_xml.setException(errorMsg, errorMsg);
				return false;
			}
			if (!FileUtils.zipFiles(savedFileList, diskInfoDirectory, vmConfigZipFileName,
					eliminatedFilesFromZipDeletion)) {
				errorMsg = "Ziping of backup files failed";
				detailedErrorMsg = "Ziping of backup files failed";
				this.vLogger.debug("Ziping of backup files failed");
				replica_xml.setException(errorMsg, errorMsg);
				return false;
			}
			// Keeps the target's existing datastore folder, e.g. "[ds1] vm1/vm1.vmx" yields "vm1".
			targetVmFolderName = vm.getConfig().getFiles().vmPathName;
			targetVmFolderName = this.parseDatastoreAndFolderAndFilename(targetVmFolderName)[1];
		} else {
			// the target VM name must not exist yet
			try {
				// A full replication refuses a name that already exists in the datacenter; a
				// search error is only logged and the run goes on.
				vm = (VirtualMachine) new InventoryNavigator(dc).searchManagedEntity("VirtualMachine", targetVmName);
				if (vm != null) {
					errorMsg = "Vm Name Already Exists";
					detailedErrorMsg = "Vm Name Already Exists";
					replica_xml.setException(errorMsg, errorMsg);
					this.vLogger.debug(new StringBuilder("Vm Name Already Exists - ").append(targetVmName).toString());
					return false;
				}
			} catch (RemoteException e) {
				vLogger.debug("createVmFromVmconfigInfo : Exception - {}", new Object[] { e });
			}
			// May return a changed folder name when the plain VM name is taken; null means folder
			// creation failed.
			targetVmFolderName = createFolderForVmRestore(targetVmName, dc, ds, dataStoreName);
			if (targetVmFolderName == null) {
				errorMsg = "Unable to create Folder";
				replica_xml.setException(errorMsg, errorMsg);
				return false;
			}
		}

		this.vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}",
				new Object[] { targetVmName, targetVmFolderName });

		Map<String, String> restoredZipFiles = null;
		Map<String, String> restoredReplicaConfig = null;
		String configZipFileName = null;
		String zipFileName = null;
		// Must match the names performBackupVmFiles writes: incrNum 0 reads "config_full.zip",
		// incrNum 2 reads "config_incr2.zip".
		if (incrNum == 0)
			configZipFileName = "config_full.zip";
		else
			configZipFileName = new StringBuilder("config_incr").append(incrNum).append(".zip").toString();

		// A missing backup directory is only logged; unzipFiles then returns null and the run
		// stops with the uncompress error.
		if (!FileUtils.isFilePresent(backupDirectory))
			this.vLogger.debug(new StringBuilder("No config file available in location : ").append(backupDirectory)
					.append(configZipFileName).toString());

		restoredZipFiles = FileUtils.unzipFiles(
				new StringBuilder(String.valueOf(backupDirectory)).append(configZipFileName).toString(),
				backupDirectory);
		if (restoredZipFiles == null) {
			errorMsg = "Uncompress zip file failed";
			detailedErrorMsg = "Uncompress zip file failed";
			this.vLogger.debug("Uncompress zip file failed");
			replica_xml.setException(errorMsg, errorMsg);
			return false;
		}

		String restoredVmxFileName = null;
		String originalVmxFileName = null;
		String vmxFile = null;

		// Keys are names as stored in the zip, values are the extracted local paths; the first
		// ".vmx" entry is taken and the rest are ignored.
		for (Map.Entry<String, String> fileEntry : restoredZipFiles.entrySet()) {
			if (!fileEntry.getKey().endsWith(".vmx"))
				continue;
			originalVmxFileName = fileEntry.getKey();
			restoredVmxFileName = fileEntry.getValue();
			break;
		}

		// Re-extracts the target's previous config archive (for incrNum 1 the
		// "replicaconfig_full.zip" just written above) and keeps the local path of its VMX in
		// vmxFile.
		if (incrNum > 0) {
			if (incrNum - 1 == 0)
				zipFileName = "replicaconfig_full.zip";
			else
				zipFileName = new StringBuilder("replicaconfig_incr").append(incrNum - 1).append(".zip").toString();
			if (!diskInfoDirectory.endsWith(File.separator))
				diskInfoDirectory = new StringBuilder(String.valueOf(diskInfoDirectory)).append(File.separator)
						.toString();
			restoredReplicaConfig = FileUtils.unzipFiles(new StringBuilder(String.valueOf(diskInfoDirectory))
					.append(zipFileName).toString(), diskInfoDirectory);
			for (Map.Entry<String, String> fileEntry : restoredReplicaConfig.entrySet()) {
				if (!fileEntry.getKey().endsWith(".vmx"))
					continue;
				vmxFile = fileEntry.getValue();
				break;
			}
		}

		if (restoredVmxFileName == null) {
			errorMsg = "Vmx file not found in backup zip";
			detailedErrorMsg = "Vmx file not found in backup zip";
			this.vLogger.debug("Vmx file not found in backup zip");
			replica_xml.setException(errorMsg, errorMsg);
			return false;
		}

		ManagedEntity me;
		String iUuid = null;
		// The replica server's version selects the virtualHW.version written into the VMX.
		String vmHwVersion = getVmHwVersion(this.replicaconn.getAboutInfo().getVersion().trim());

		// A random uuid is retried until no VM on the replica server already has it, then
		// converted to the spaced VMX notation; incremental runs keep the target's uuid instead.
		if (incrNum == 0) { // For every Vm generate different uuid only for
							// Full Backup
			do {
				String uid_loc = UUID.randomUUID().toString();
				me = SphereUtils.getVmByUUID(this.replicaconn, uid_loc);
				if (me != null)
					continue;
				iUuid = uid_loc;
			} while (iUuid == null);

			iUuid = convertUuidToVmxFormat(iUuid);
			this.vLogger.debug(new StringBuilder("Generated instanceUuid : ").append(iUuid).toString());
		} else
			iUuid = tarVMuuid;

		if (incrNum > 0)
			FileUtils.ModifyTargetVmxWithSourceValues(restoredVmxFileName, vmxFile);

		// Values are wrapped in double quotes as VMX entries require; the three removed keys are
		// dropped from the file. A full run edits the source VMX, an incremental run the target's
		// own VMX.
		HashMap<String, String> props_modify_lst = new HashMap<String, String>();
		props_modify_lst.put("virtualHW.version", new StringBuilder("\"").append(vmHwVersion).append("\"").toString());
		props_modify_lst.put("vc.uuid", new StringBuilder("\"").append(iUuid).append("\"").toString());

		ArrayList<String> props_remove_lst = new ArrayList<String>();
		props_remove_lst.add("uuid.bios");
		props_remove_lst.add("uuid.location");
		props_remove_lst.add("sched.swap.derivedName");
		String activeVmxFilename = (incrNum == 0) ? restoredVmxFileName : vmxFile;
		FileUtils.modifyRemoveValuesAndSavePropFile(activeVmxFilename, props_modify_lst, props_remove_lst);

		ResourcePool targetRsp = null;

		// Setting Restored DC and DS
		replica_xml.tarDataCenterName = dc.getName();
		// Datacenter and datastore names are stored before the resource pool lookup, so they are
		// reported even if later steps fail.
		replica_xml.tarDataStoreName = ds.getName();

		try {
			// A lookup error is only logged; targetRsp stays null and the method ends at the
			// resource pool error after this block.
			targetRsp = findTargetResourcepool(dc, ds, dataStoreName);
		} catch (RemoteException re) {
			vLogger.debug("createVmFromVmconfigInfo:findTargetResourcepool : Exception - {}",
					new Object[] { re });
		}

		// All creation steps need a resource pool, so they are nested here and a missing pool
		// falls through to the final error.
		if (targetRsp != null) {
			this.vLogger.debug(new StringBuilder("Target Resourcepool Name : ").append(targetRsp.getName()).toString());
			replica_xml.tarResPool = targetRsp.getName();

			String originalVmDiskInfo;

			if (incrNum == 0)
				originalVmDiskInfo = "Disks_full.info";
			else
				originalVmDiskInfo = new StringBuilder("Disks_incr").append(incrNum).append(".info").toString();

			// Read the disk info xml from the unzipped config files
			String diskListXmlStr = FileUtils.readFileAsString(restoredZipFiles.get(originalVmDiskInfo));

			Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			aliasClass_map.put("VmDisk", VmDiskListing.class);

			ArrayList diskList_xml = (ArrayList) XmlUtils.XMLtoObj(diskListXmlStr, aliasClass_map);

			// Thick disks from the backup's disk list must fit in the datastore's free space; a
			// failed full run also deletes the folder it just created.
			if (!isSpaceAvailableInDs(ds, diskList_xml)) {
				if (incrNum == 0)
					deleteDatastoreFolder(dc, ds, targetVmFolderName);
				errorMsg = "Space is not available in the target DataStore";
				detailedErrorMsg = "Space is not available in the target DataStore";
				this.vLogger.debug(errorMsg);
				replica_xml.setException(errorMsg, errorMsg);
				return false;
			}
			// A full run uploads the source VMX and NVRAM; an incremental run uploads only the
			// target's own merged VMX from the replica config archive.
			if (incrNum == 0) {
				if (!uploadVmFilesToServer(restoredZipFiles, targetVmFolderName, dc, dataStoreName, incrNum)) {
					errorMsg = "Uploading config files to server failed";
					detailedErrorMsg = "Uploading config files to server failed";
					replica_xml.setException(errorMsg, errorMsg);
					this.vLogger.debug("Uploading config files to server failed");
					return false;
				}
			} else {
				if (!uploadVmFilesToServer(restoredReplicaConfig, targetVmFolderName, dc, dataStoreName, incrNum)) {
					errorMsg = "Uploading config files to server failed";
					detailedErrorMsg = "Uploading config files to server failed";
					replica_xml.setException(errorMsg, errorMsg);
					this.vLogger.debug("Uploading config files to server failed");
					return false;
				}
			}
			// Local VMX copies left in diskInfoDirectory by the unzip and download steps are
			// deleted once uploaded.
			String[] vmxfiles = FileUtils.filterFilesInFolder_Extension(diskInfoDirectory, ".vmx");
			if (vmxfiles.length > 0)
				FileUtils.deleteFile(Arrays.asList(vmxfiles), diskInfoDirectory);
			try {

				// Exceptions thrown by registration, reload or the inventory search are caught
				// below and reported as a generic processing error.
				if (incrNum == 0) {
					if (!registerVM(dc, targetRsp, ds, dataStoreName, targetVmFolderName, targetVmName,
							originalVmxFileName, restoredVmxFileName, incrNum)) {
						errorMsg = "Vm Register failed";
						detailedErrorMsg = "Vm Register failed";
						this.vLogger.debug("Vm Register failed, so exiting...");
						replica_xml.setException(errorMsg, errorMsg);
						return false;
					}
				} else
				{
					if (!reloadVMTask(vm, dc, targetRsp, ds, dataStoreName, targetVmFolderName, targetVmName,
							originalVmxFileName, restoredVmxFileName, incrNum)) {
						errorMsg = "Vm Reloading failed";
						detailedErrorMsg = "Vm Reloading failed";
						replica_xml.setException(errorMsg, errorMsg);
						this.vLogger.debug("Vm Reloading failed, so exiting...");
						return false;
					}
				}

				// For Differential backup Vm would alredy be Present.
				vm = (VirtualMachine) new InventoryNavigator(dc).searchManagedEntity("VirtualMachine", targetVmName);
				// The VM is looked up again by name in the datacenter so both the newly registered
				// and the reloaded VM yield a fresh object.
				if (vm == null) {
					errorMsg = "Unable to found the target VM";
					detailedErrorMsg = "Unable to found the target VM";
					this.vLogger.debug("Unable to found the target VM");
					replica_xml.setException(errorMsg, errorMsg);
					return false;

				}
				// Only the incremental path created a snapshot manager earlier; the full path
				// needs one here for the final snapshot.
				if (snapMgr == null)
					snapMgr = new SnapshotManager(vm, this.vLogger);
				this.vLogger.debug(new StringBuilder("Sending TargetVMuuid :: ")
						.append(vm.getConfig().getInstanceUuid()).toString());

				// Identity of the target reported back to the caller, taken from the server after
				// registration or reload.
				replica_xml.tarVMName = vm.getName();
				replica_xml.tarVMSimpleUuid = vm.getConfig().getUuid();
				replica_xml.tarVMInstUuid = vm.getConfig().getInstanceUuid();
			} catch (Exception e) {
				errorMsg = "Exception while creating processing on target VM";
				vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}",
						new Object[] { e });
				replica_xml.setException(errorMsg, errorMsg);
				return false;

			}

			// A full run starts the mapping from scratch: each disk from the backup list maps to
			// itself until removeAndReAddVMDisks records renamed files.
			if (incrNum == 0) {
				this.dmapper.clear();
				this.existingDisks.clear();
				this.fillMappingDetails(diskList_xml);
				if (!this.removeAndReAddVMDisks(vm, dataStoreName, targetVmFolderName, diskList_xml)) {
					errorMsg = "Remove and ReAdd VM Disks failed";
					detailedErrorMsg = "Remove and ReAdd VM Disks failed";
					this.vLogger.debug("remove and reAdd VM Disks failed");
					replica_xml.setException(errorMsg, errorMsg);
					return false;
				}
			} else {
				// RemoveOrAddDisksToTargetVirtualMachine
				if (!this.RemoveOrAddDisksToTargetVirtualMachine(
						(VirtualMachine) SphereUtils.getVmByUUID(this.sourceconn, sourceVmUuid), vm, incrNum,
						diskInfoDirectory))
				{
					// For incremental runs a failed disk reconfigure is recorded but does not stop
					// the method; the snapshot is still taken and true is returned.
					replica_xml.setException("Error in Reconfiguring the disks","Error occured during disk remove/add Operation ");
				}

			}

			// Each mapper whose modified name matches a target disk name (ignoring case) takes
			// that disk's device key and uuid, so the mapping points at the disks the target
			// really has.
			ArrayList<VmDiskListing> fdiskListing = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device,
					this.replicaconn.getServerConnection());

			for (VmDiskListing disk : fdiskListing) {
				for (DiskMapper diskMapper : dmapper) {

					if (diskMapper.modifiedDiskName.equalsIgnoreCase(disk.vmDiskName)) {
						diskMapper.modifiedDiskKey = disk.deviceKey;
						diskMapper.modifiedvmDiskUuid = disk.vmDiskUUID;
						break;
					}
				}
			}

			replica_xml.mapper = dmapper;
			// Written next to the disk info so the next incremental backup can reload the mapping
			// in performBackupVmFiles.
			FileUtils.writeStringAsFile(XmlUtils.ObjToXML(dmapper), new StringBuilder(
					String.valueOf(diskInfoDirectory)).append(File.separator).append("DiskConfigure.conf").toString());
			VirtualMachineSnapshot vmSnap;

			vLogger.debug("Creating snapshot for disks writes");
			// Temp Snap
			String snapName = "sgRepsnap";
			// The snapshot is taken after all disk changes; its moref and the VM moref tell the
			// caller where the replica disks can be written.
			vmSnap = snapMgr.createSnapshot(snapName);
			if (vmSnap == null) {
				errorMsg = "Snapshot Creation failed";
				detailedErrorMsg = "Snapshot Creation failed";
				this.vLogger.debug("sgRepsnap - Snapshot Creation failed");
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}
			replica_xml.tarVMSnapMoref = vmSnap.getMOR().val;
			replica_xml.tarvmMoref = vm.getMOR().val;
			vLogger.debug("Listing Disks");
			replica_xml.vmdisks = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device,
					replicaconn.getServerConnection());
			return true;
		}
		// Reached only when no resource pool was found for the datastore.
		errorMsg = "Target Resource Pool matching not found";
		detailedErrorMsg = "Target Resource Pool matching not found";
		this.vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
		replica_xml.setException(errorMsg, errorMsg);
		return false;
	}

	/**
	 * Replicate - Remove Or Add VM Disks According to Source Configuration
	 */

	private boolean RemoveOrAddDisksToTargetVirtualMachine(VirtualMachine srcVM, VirtualMachine tarVM, int incrNum,
			String diskInfoDir) {
		// Both VMs must be resolved, otherwise false is returned without changes. The previous
		// disk-info file gives the disks the target was last built from; source disks missing from
		// it are added and listed disks missing from the source are removed, all in one
		// reconfigure task. Missing CD-ROM drives are added first, and new disks go to IDE while
		// it has room, then to SCSI, adding a SCSI controller when needed.
		if (srcVM != null && tarVM != null) {

			String[] paths = this.parseDatastoreAndFolderAndFilename(tarVM.getConfig().getFiles().vmPathName);
			Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			aliasClass_map.put("VmDisk", VmDiskListing.class);

			ArrayList<VmDiskListing> sourceVmDisks = SphereUtils.getHarddiskListing(
					srcVM.getConfig().getHardware().device, this.sourceconn.getServerConnection());
			ArrayList<VmDiskListing> targetVmDisks = SphereUtils.getHarddiskListing(
					tarVM.getConfig().getHardware().device, this.replicaconn.getServerConnection());

			String diskFileInfoPrevBackupName = null;
			// Previous backup's disk-info name: incrNum 1 reads "Disks_full.info", incrNum 4 reads
			// "Disks_incr3.info".
			if (incrNum - 1 == 0)
				diskFileInfoPrevBackupName = "Disks_full.info";
			else
				diskFileInfoPrevBackupName = new StringBuilder("Disks_incr").append(incrNum - 1).append(".info")
						.toString();
			// Falls back to the latest .info file in the directory when the expected one is
			// absent.
			String prevDisks = getLastDiskInfoFileName(diskInfoDir, diskFileInfoPrevBackupName);
			prevDisks = (diskInfoDir.endsWith(File.separator))
					? new StringBuilder(String.valueOf(diskInfoDir)).append(prevDisks).toString()
					: new StringBuilder(String.valueOf(diskInfoDir)).append(File.separator).append(prevDisks)
							.toString();

			String prevDisksXml = FileUtils.readFileAsString(prevDisks);
			ArrayList<VmDiskListing> diskList = (ArrayList) XmlUtils.XMLtoObj(prevDisksXml, aliasClass_map);
			// A copy is kept because sourceVmDisks is narrowed by removeAll below, and diskList
			// must be compared with the full source list.
			ArrayList<VmDiskListing> sourceDisks = new ArrayList<VmDiskListing>(sourceVmDisks);

			for (VmDiskListing list : targetVmDisks) {
				this.existingDisks.add(list.vmDiskName);

			}

			// With VmDiskListing.equals as the test, sourceVmDisks keeps only disks absent from
			// the previous list (to add), and diskList keeps only previous disks absent from the
			// source (to remove).
			sourceVmDisks.removeAll(diskList);
			diskList.removeAll(sourceDisks);

			// Resets the controller keys, disk counters and existingDisks from the target's
			// current hardware; this must run before any disk spec is built because controller
			// choice and file naming read those fields.
			this.GetControllerDetails(tarVM);
			Set<VirtualDevice> srcCDdev = GetAllAvailableCDDrives(srcVM);
			Set<VirtualDevice> tarCDdev = GetAllAvailableCDDrives(tarVM);
			// Only a positive difference adds drives; surplus drives on the target are left in
			// place.
			int cdDrives = srcCDdev.size() - tarCDdev.size();
			if (cdDrives > 0) {

				ManagedEntity me = null;

				try {
					// New drives are backed by the datastore holding the target VMX; if it cannot
					// be found no drive is added and the disk work still proceeds.
					me = new InventoryNavigator(this.replicaconn.getRootFolder()).searchManagedEntity("Datastore",
							paths[0]);
				} catch (RemoteException | NullPointerException e) {

					e.printStackTrace();
				}

				if (me != null) {
					for (int k = 0; k < cdDrives; k++) {

						if (!this.AddVirtualCdRom(tarVM, (Datastore) me)) {
							vLogger.debug("Error : Could Not Add the CD/DVD Drive");
							break;
						}
					}
				}

			}

			// Nothing to add or remove means the target already matches, which counts as success.
			if (sourceVmDisks.size() <= 0 && diskList.size() <= 0) {
				return true;
			}

			VirtualDeviceConfigSpec[] diskSpec = new VirtualDeviceConfigSpec[sourceVmDisks.size() + diskList.size()];

			int i = 0;

			// Target devices for removed disks are found through dmapper, because the target's
			// disk uuids differ from the source's.
			ArrayList<VirtualDevice> tarDiskDevices = this.GetVirtualDeviceList(tarVM.getConfig().getHardware().device);
			for (VmDiskListing removed : diskList) {
				VirtualDeviceConfigSpec diskSpec_remove = new VirtualDeviceConfigSpec();
				diskSpec_remove.setOperation(VirtualDeviceConfigSpecOperation.remove);
				diskSpec_remove.setDevice(this.GetTargetVirtualDeviceFromDiskMapper(removed, targetVmDisks, tarDiskDevices));
				diskSpec[i] = diskSpec_remove;
				++i;
			}

			for (VmDiskListing source : sourceVmDisks) {
				// A SCSI disk, or any disk once four IDE units are taken, needs a SCSI controller
				// with a free slot; e.g. scsiDisk 30 with two controllers gives floor(30/15) = 2
				// >= 2, so a third is added.
				if (source.diskController.compareTo("scsi") == 0 || ideDisk >= 4) {
					if ((scsiCtrlrAvail == false) || (Math.floor((double) scsiDisk
							/ 15) >= scsiKeyArr.size()))
						this.AddScsiController(tarVM);
				}

				// Starts as an identity mapping; createDiskSpec updates modifiedDiskName if the
				// file has to be renamed, and createVmFromVmconfigInfo later fills in the target
				// key and uuid.
				DiskMapper mapper = new DiskMapper();
				mapper.diskKey = source.deviceKey;
				mapper.modifiedDiskKey = source.deviceKey;
				mapper.diskName = source.vmDiskName;
				mapper.modifiedDiskName = source.vmDiskName;
				mapper.vmDiskUuid = source.vmDiskUUID;
				mapper.modifiedvmDiskUuid = source.vmDiskUUID;

				dmapper.add(mapper);

				// The controller key is chosen before createDiskSpec bumps the counters: IDE index
				// is ideDisk / 2 (0 or 1 gives the first controller, 2 or 3 the second), and SCSI
				// index is scsiDisk / 15 by integer division, so scsiDisk 16 gives the second key.
				diskSpec[i] = this.createDiskSpec(source,
						source.diskController.compareTo("scsi") != 0 && ideDisk < 4
								? new ArrayList<Integer>(this.ideKeyArr).get((int) Math.ceil(ideDisk / 2))
								: new ArrayList<Integer>(this.scsiKeyArr).get((int) Math.ceil(this.scsiDisk / 15)),
						paths[0], paths[1]);

				++i;

			}

			// All removals and additions go to the server as one reconfigure task.
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setDeviceChange(diskSpec);

			// Reconfigure the VM Now

			if (!this.ReconfigureVmTask(tarVM, vmConfigSpec))
				return false;
			return true;

		}

		return false;
	}

	/**
	 * Collects the VM's CD-ROM devices; callers only compare the sizes of two such sets.
	 */
	private Set<VirtualDevice> GetAllAvailableCDDrives(VirtualMachine vm) {
		Set<VirtualDevice> vdSet = new HashSet<VirtualDevice>();
		for (VirtualDevice vd : vm.getConfig().hardware.device) {
			if (vd instanceof VirtualCdrom) {
				vdSet.add(vd);
			}
		}
		return vdSet;

	}

	/**
	 * Adds one LSI Logic SCSI controller, with no bus sharing, on the VM's PCI controller. The bus
	 * number is the lowest one not used by an existing SCSI controller, e.g. buses 0 and 1 in use
	 * gives bus 2. After the task succeeds the VM's devices are read again and each SCSI
	 * controller key is added to scsiKeyArr, so the caller's controller index sees the new
	 * controller.
	 */
	protected boolean AddScsiController(VirtualMachine vm) {
		VirtualMachineConfigInfo vmConfig = vm.getConfig();
		VirtualPCIController pci = null;

		List<Integer> scsiBuses = new ArrayList<>();
		for (VirtualDevice vmDevice : vmConfig.getHardware().getDevice()) {
			if (vmDevice instanceof VirtualPCIController) {

				pci = (VirtualPCIController) vmDevice;
			} else if (vmDevice instanceof VirtualSCSIController) {

				VirtualSCSIController ctrl = (VirtualSCSIController) vmDevice;
				scsiBuses.add(ctrl.getBusNumber());
			}
		}

		// Without a PCI controller there is nowhere to attach the new controller, so the message
		// is stored on replica_xml and false is returned.
		if (pci == null) {

			this.replica_xml.vException.message = "No PCI controller found";
			this.replica_xml.vException.message = "No PCI controller found for Adding SCSI controller";
			return false;
		}

		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
		deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
		VirtualLsiLogicController scsiCtrl = new VirtualLsiLogicController();
		// A negative key marks the controller as a new device; the server assigns the real key.
		scsiCtrl.setKey(-1);
		scsiCtrl.setControllerKey(pci.getKey());
		scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);

		// The loop has no upper bound and ends at the first free bus number, either returning the
		// task's outcome or false on failure.
		for (int i = 0;; i++) {
			if (!scsiBuses.contains(Integer.valueOf(i))) {
				scsiCtrl.setBusNumber(i);
				deviceSpec.setDevice(scsiCtrl);
				vmSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { deviceSpec });
				try {
					Task task = vm.reconfigVM_Task(vmSpec);
					if (task.waitForTask() == Task.SUCCESS) {
						vLogger.debug("Disk(s) added.");
					} else {
						errorMsg = "Error while Scsi controller";
						detailedErrorMsg = "Error while Scsi controller";
						this.vLogger.debug("Error while adding SCSI controller  - Task Failed");
						return false;
					}
				} catch (RemoteException | InterruptedException e) {

					e.printStackTrace();
					return false;
				}
				// scsiKeyArr is a TreeSet, so keys already present are not duplicated.
				for (VirtualDevice vmDevice : vm.getConfig().getHardware().getDevice()) {

					if (vmDevice instanceof VirtualSCSIController) {

						VirtualSCSIController ctrl = (VirtualSCSIController) vmDevice;
						scsiBuses.add(ctrl.getBusNumber());
						this.scsiKeyArr.add(ctrl.getKey());
						scsiCtrlrAvail = true;
					}
				}
				return true;
			}
		}
	}

	/**
	 * Adds one CD-ROM drive in its own reconfigure task; false when no free IDE controller is
	 * found or the task fails.
	 */
	private boolean AddVirtualCdRom(VirtualMachine vm, Datastore ds) {
		VirtualDeviceConfigSpec cdSpec = this.CreateVirtualCDRomSpec(vm, ds);
		if (cdSpec == null) {
			return false;
		}

		VirtualMachineConfigSpec vmspec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec[] vdspec = new VirtualDeviceConfigSpec[1];
		vdspec[0] = cdSpec;
		vmspec.deviceChange = vdspec;
		if (!this.ReconfigureVmTask(vm, vmspec))
			return false;
		else
			this.vLogger.debug("CD/DVD Added Succesfully ");
		return true;
	}

	/**
	 * Builds an add spec for a CD-ROM on the IDE controller chosen by
	 * GetAvailableVirtualIdeController; null when that returns nothing.
	 */
	private VirtualDeviceConfigSpec CreateVirtualCDRomSpec(VirtualMachine vm, Datastore ds) {
		VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();

		cdSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

		VirtualCdrom cdrom = new VirtualCdrom();
		VirtualCdromIsoBackingInfo cdDeviceBacking = new VirtualCdromIsoBackingInfo();

		VirtualDevice vd = this.GetAvailableVirtualIdeController(vm);

		if (vd == null) {
			return null;
		}

		DatastoreSummary dsum = ds.getSummary();
		cdDeviceBacking.setDatastore(dsum.getDatastore());
		// The ISO backing points at the VM's folder on the datastore, e.g. "[ds1] vm1/", rather
		// than at a specific image file.
		cdDeviceBacking
				.setFileName(new StringBuilder("[").append(dsum.getName()).append("] ").append(vm.getName()).append("/")
						.toString());

		cdrom.setBacking(cdDeviceBacking);
		cdrom.setControllerKey(vd.getKey());
		cdrom.setUnitNumber(vd.getUnitNumber());

		cdrom.setKey(-1);
		cdSpec.setDevice(cdrom);

		return cdSpec;
	}

	/**
	 * Picks an IDE controller for a new CD-ROM from the current ideDisk count; the controllers are
	 * stored in device order in a two-slot array.
	 */
	private VirtualDevice GetAvailableVirtualIdeController(VirtualMachine vm) {

		VirtualDevice vd = null;
		int ideIndx = 0;
		VirtualDevice[] ideCntrlrs = new VirtualDevice[2];

		for (VirtualDevice deviceItem : vm.getConfig().hardware.device) {

			if (deviceItem instanceof VirtualIDEController) {
				ideCntrlrs[ideIndx] = deviceItem;
				++ideIndx;
			}
		}

		// ideDisk 0 or 1 selects the first controller, 2 or 3 the second, and 4 or more hits no
		// case, so null is returned and no drive is added.
		switch (this.ideDisk == 0 ? 0 : (int) Math.ceil(this.ideDisk / 2)) {
		case 0: {
			vd = ideCntrlrs[0];
			break;
		}
		case 1: {
			vd = ideCntrlrs[1];
			break;
		}
		}

		return vd;
	}

	/**
	 * Finds the target device that replaced a source disk: dmapper is searched by the source uuid,
	 * then the target devices by the mapper's modified uuid; null when no device matches.
	 */
	private VirtualDevice GetTargetVirtualDeviceFromDiskMapper(VmDiskListing disk,
			ArrayList<VmDiskListing> targetVmDisks, ArrayList<VirtualDevice> diskDevices) {

		DiskMapper lmapper = null;

		// There is no break, so if several mappers share the uuid the last one in insertion order
		// is used.
		for (DiskMapper mpr : dmapper) {
			if (mpr.vmDiskUuid.compareTo(disk.vmDiskUUID) == 0) {
				lmapper = mpr;

			}

		}

		// Casts every backing to VirtualDeviceFileBackingInfo, so diskDevices is expected to hold
		// file-backed disks only.
		for (VirtualDevice vdevice : diskDevices) {
			VirtualDeviceFileBackingInfo deviceBacking = (VirtualDeviceFileBackingInfo) vdevice.getBacking();
			if (lmapper.modifiedvmDiskUuid.compareTo(SphereUtils.getDiskUuid(deviceBacking)) == 0)
				return vdevice;
		}

		return null;
	}

	/**
	 * Asks the server to reload the existing target so it picks up state from the uploaded VMX,
	 * then renames it to targetVmName through ReconfigureVmTask. Faults are printed and give
	 * false.
	 */
	private boolean reloadVMTask(VirtualMachine vm, Datacenter dc, ResourcePool targetRsp, Datastore ds, String dsName,
			String targetVmFolderName, String targetVmName, String originalVmxFileName, String restoredVmxFileName,
			int incrNum) {
		try {
			vm.reload();
			VirtualMachineConfigSpec renameSpec = new VirtualMachineConfigSpec();
			renameSpec.setName(targetVmName);
			return this.ReconfigureVmTask(vm, renameSpec);
		} catch (RuntimeFault e) {

			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Returns the datacenter that holds ds, or null with errorMsg set. On a standalone host any
	 * given datacenter name is ignored. A named datacenter must list a datastore with the same
	 * name; otherwise every datacenter is scanned and the first one listing a datastore with the
	 * same moref and name is used.
	 */
	private Datacenter validateDatacenterAndDatastore(String datacenterName, String dataStoreName, Datastore ds) {
		Datacenter dc = null;
		boolean isDatastoreFound = false;
		// Outside vCenter the datacenter name is cleared, so the scan of all datacenters below is
		// used instead.
		if (!SphereUtils.isVcenter(this.replicaconn))
			datacenterName = null;
		if (datacenterName != null && datacenterName.trim().length() > 0) {
			dc = (Datacenter) SphereUtils.getEntityByName(this.replicaconn, "Datacenter", datacenterName);
			if (dc == null) {
				detailedErrorMsg = errorMsg = new StringBuilder("Datacenter : ").append(datacenterName)
						.append(" not found").toString();
				this.vLogger.debug(new StringBuilder("Datacenter : ").append(datacenterName).append(" not found")
						.toString());
				return null;
			}

			ArrayList<ManagedEntity> datastores_lst = SphereUtils.getEntityList(this.replicaconn, dc, "Datastore");
			for (ManagedEntity me_ds : datastores_lst) {
				Datastore ds_loc = (Datastore) me_ds;
				if (ds_loc.getName().equals(ds.getName())) {
					isDatastoreFound = true;
					break;
				}
			}
		} else {
			// dc ends up as the last datacenter visited; it is returned only if the datastore was
			// found in it.
			ArrayList<ManagedEntity> datacenters = SphereUtils.getEntityList(this.replicaconn, "Datacenter");

			for (ManagedEntity me_dc : datacenters) {
				dc = (Datacenter) me_dc;
				ArrayList<ManagedEntity> datastores_lst = SphereUtils.getEntityList(this.replicaconn, dc, "Datastore");
				if (datastores_lst.size() <= 0)
					continue;
				for (ManagedEntity me_ds : datastores_lst) {
					Datastore ds_loc = (Datastore) me_ds;
					if (ds_loc.getMOR().val.equals(ds.getMOR().val) && ds_loc.getName().equals(ds.getName())) {
						isDatastoreFound = true;
						break;
					}
				}
				if (isDatastoreFound)
					break;
			}

		}

		// When datacenterName was cleared above, the stored message reads "not found in Datacenter
		// : null".
		if (!isDatastoreFound) {
			detailedErrorMsg = errorMsg = new StringBuilder("Datastore : ").append(dataStoreName)
					.append(" not found in Datacenter : ").append(datacenterName).toString();
			this.vLogger.debug(new StringBuilder("Datastore : ").append(dataStoreName)
					.append(" not found in Datacenter : ").append(datacenterName).toString());
			return null;
		}
		this.vLogger.debug(new StringBuilder("Datacenter Name - ").append(dc.getName()).toString());
		return dc;
	}

	/**
	 * Rebuilds a freshly registered VM's disks: every VirtualDisk is removed in one task, then for
	 * each removed disk that matches a backup listing by device key a new empty disk file is
	 * created on the same controller, one add task per disk. Removal specs carry no file
	 * operation, so only the devices are detached. Returns false as soon as any task fails or
	 * throws.
	 */
	private boolean removeAndReAddVMDisks(VirtualMachine vm, String dataStoreName, String targetVmFolder,
			ArrayList<VmDiskListing> diskList_xml) {
		List<VirtualDeviceConfigSpec> diskSpec_removeList = new ArrayList<VirtualDeviceConfigSpec>();

		List<VirtualDeviceConfigSpec> diskSpec_addList = new ArrayList<VirtualDeviceConfigSpec>();
		ArrayList<String> vmDiskNames = new ArrayList<String>();

		for (VirtualDevice device : vm.getConfig().getHardware().device) {
			if (device instanceof VirtualDisk) {
				VirtualDisk disk = (VirtualDisk) device;
				// Every disk is queued for removal, even one with no matching entry in the backup
				// list, and such a disk gets no replacement.
				VirtualDeviceConfigSpec diskSpec_remove = new VirtualDeviceConfigSpec();
				diskSpec_remove.setOperation(VirtualDeviceConfigSpecOperation.remove);
				diskSpec_remove.setDevice(disk);
				diskSpec_removeList.add(diskSpec_remove);
				for (VmDiskListing disk_xml : diskList_xml) {
					// Backup listings are matched to the registered VM's disks by device key,
					// since both come from the same VMX.
					if (disk_xml.deviceKey == disk.key) {

						String modifiedDiskName = disk_xml.vmDiskName;
						// A name already used in this rebuild gets "resDisk" before its extension,
						// e.g. "data.vmdk" becomes "dataresDisk.vmdk", and the mapper for that
						// device key takes the new name.
						while (vmDiskNames.contains(disk_xml.vmDiskName)) {
							String[] diskNamePair = disk_xml.vmDiskName.split("\\.");
							modifiedDiskName = new StringBuilder(String.valueOf(diskNamePair[0])).append("resDisk.")
									.append(diskNamePair[1]).toString();
							disk_xml.vmDiskName = modifiedDiskName;
						}

						for (DiskMapper diskMapper : dmapper)
							if (diskMapper.diskKey == disk_xml.deviceKey) {
								diskMapper.modifiedDiskName = modifiedDiskName;
								break;
							}

						vmDiskNames.add(modifiedDiskName);
						diskSpec_addList
								.add(this.createDiskSpec(disk_xml, disk.controllerKey, dataStoreName, targetVmFolder));

						break;
					}
				}
			}
		}

		// Removal must finish before additions so a new disk file with the same name does not
		// clash with a device still attached.
		VirtualMachineConfigSpec vmConfigSpec_remove = new VirtualMachineConfigSpec();
		vmConfigSpec_remove.setDeviceChange(
				diskSpec_removeList.toArray(new VirtualDeviceConfigSpec[] {}));
		VirtualMachineConfigSpec vmConfigSpec_add = new VirtualMachineConfigSpec();

		try {
			Task task = vm.reconfigVM_Task(vmConfigSpec_remove);
			if (task.waitForTask() == Task.SUCCESS) {
				vLogger.debug("Disk(s) removed.");
			} else {
				errorMsg = "Error while removing disk";
				detailedErrorMsg = "Error while removing disk";
				this.vLogger.debug("Error while removing disk - Task Failed");
				return false;
			}

			// Each disk is added in its own task, so a failure names the first disk that could not
			// be created while earlier ones stay attached.
			for (VirtualDeviceConfigSpec dspec : diskSpec_addList) {
				vmConfigSpec_add.setDeviceChange(new VirtualDeviceConfigSpec[] { dspec });
				task = vm.reconfigVM_Task(vmConfigSpec_add);
				if (task.waitForTask() == Task.SUCCESS) {
					vLogger.debug("Disk(s) added.");
				} else {
					errorMsg = "Error while adding disk";
					detailedErrorMsg = "Error while adding disk";
					this.vLogger.debug("Error while adding disk - Task Failed");
					return false;
				}
			}
			return true;

		} catch (RemoteException | InterruptedException e) {

			this.vLogger.debug("removeAndReAddVMDisks : Exception - {}", new Object[] { e });
		}

		return false;
	}

	/**
	 * Builds an add-and-create spec for a new disk of the recorded capacity on controller ckey, in
	 * "[dataStoreName] targetVmFolder/name". It also bumps the SCSI or IDE counter by the
	 * listing's controller type. Renaming writes back into disk_xml.vmDiskName and into every
	 * mapper with the same uuid.
	 */
	private VirtualDeviceConfigSpec createDiskSpec(VmDiskListing disk_xml, Integer ckey, String dataStoreName,
			String targetVmFolder) {
		VirtualDeviceConfigSpec diskSpec_add = new VirtualDeviceConfigSpec();
		diskSpec_add.setOperation(VirtualDeviceConfigSpecOperation.add);
		diskSpec_add.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
		// Any controller text other than "scsi" counts as IDE.
		if (disk_xml.diskController.compareTo("scsi") == 0) {

			// Scsi Unit Number
			++scsiDisk;
		} else {
			++ideDisk;
		}

		VirtualDisk vd = new VirtualDisk();
		vd.setCapacityInKB(disk_xml.CapacityInKB);
		// Negative key and unit number leave their assignment to the server when the disk is
		// added.
		vd.setUnitNumber(-1);
		vd.setKey(-1);
		vd.setControllerKey(ckey);

		String modifiedDiskName = disk_xml.vmDiskName;

		// A clash gets a numeric suffix before the extension: "disk.vmdk" becomes "disk_0.vmdk",
		// and if that also exists "disk_0_1.vmdk"; at most 63 attempts are made before the last
		// name is used.
		for (int i = 0; this.existingDisks.contains(disk_xml.vmDiskName); ++i) {
			modifiedDiskName = modifiedDiskName.substring(0, disk_xml.vmDiskName.lastIndexOf("."));
			disk_xml.vmDiskName = modifiedDiskName = modifiedDiskName.concat("_").concat(String.valueOf(i))
					.concat(".vmdk");

			if (i >= 62)
				break;
		}
		this.existingDisks.add(modifiedDiskName);

		// Every mapper with this source uuid gets the final name, which createVmFromVmconfigInfo
		// later uses to find the disk's target key.
		for (DiskMapper diskMapper : dmapper) {
			if (diskMapper.vmDiskUuid.compareTo(disk_xml.vmDiskUUID) == 0)
				diskMapper.modifiedDiskName = modifiedDiskName;
		}

		VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
		// Example: dataStoreName "ds1", folder "vm1" and name "disk_0.vmdk" give "[ds1]
		// vm1/disk_0.vmdk".
		String fullFileName = new StringBuilder("[").append(dataStoreName).append("] ").append(targetVmFolder)
				.append("/").append(disk_xml.vmDiskName).toString();
		diskfileBacking.setFileName(fullFileName);
		// An empty or missing recorded mode falls back to "persistent"; thin provisioning follows
		// the recorded flag.
		if (disk_xml.deviceType == null || disk_xml.deviceType.isEmpty())
			diskfileBacking.setDiskMode("persistent");
		else
			diskfileBacking.setDiskMode(disk_xml.deviceType);
		diskfileBacking.setThinProvisioned(disk_xml.isThinProvisioned);

		vd.setBacking(diskfileBacking);

		diskSpec_add.setDevice(vd);
		return diskSpec_add;
	}

	/**
	 * Registers the uploaded VMX, by the name it had in the backup zip, under the datacenter's VM
	 * folder in the given resource pool, as a normal VM rather than a template. Blocks until the
	 * task ends and returns true only on success; remote and interrupt errors propagate to the
	 * caller.
	 */
	private boolean registerVM(Datacenter dc, ResourcePool rsp, Datastore ds, String dsName, String dsVmFolderName,
			String targetVmName, String originalVmxfileName, String restoredVmxfileName, int incrNum)
			throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException {

		this.vLogger.debug("Registering The Virtual Machine");
		Folder vmFolder = dc.getVmFolder();
		String serverUrl = new StringBuilder("[").append(dsName).append("] ").append(dsVmFolderName).append("/")
				.append(originalVmxfileName).toString();
		this.vLogger.debug(new StringBuilder("Registering the vm with vmx - ").append(serverUrl).toString());

		// The host argument is null, so the server picks a host within the resource pool.
		Task taskmor = vmFolder.registerVM_Task(serverUrl, targetVmName, false, rsp, null);
		if (taskmor.waitForTask() == Task.SUCCESS) {
			this.vLogger.debug("Vm Registered Succesfully");
			return true;

		}
		errorMsg = "Vm Registered failed";
		detailedErrorMsg = "Vm Registered failed";
		this.vLogger.debug("Vm Registered failed");
		return false;
	}

	/**
	 * Uploads the extracted config files the target needs, stopping at the first failed upload;
	 * files are stored on the datastore under their names from the zip.
	 */
	private boolean uploadVmFilesToServer(Map<String, String> restoredZipFiles, String dsVmFolder, Datacenter dc,
			String dataStoreName, int incrNum) {
		for (Map.Entry<String, String> fileEntry : restoredZipFiles.entrySet()) {
			String originalFileName = fileEntry.getKey();
			// incrNum 0 uploads ".vmx" and ".nvram" files, e.g. "vm1.nvram" is sent only on a full
			// run; incremental runs send only ".vmx".
			if ((incrNum == 0)
					? !((originalFileName.endsWith(".vmx")) || (originalFileName.endsWith(".nvram")))
					: !(originalFileName.endsWith(".vmx"))) {
				continue;
			}
			String localFilePath = fileEntry.getValue();
			if (!uploadFileToDatastore(originalFileName, dsVmFolder, localFilePath, dc.getName(), dataStoreName)) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Uploads one local file with an HTTP PUT to the replica server's datastore /folder interface,
	 * authenticated by the session cookie. Every path part is URL-encoded first; if encoding fails
	 * the raw values are used. True only for a 2xx response; any exception is logged and gives
	 * false.
	 */
	private boolean uploadFileToDatastore(String fileName, String vmFolderName, String localFilePath,
			String datacenterName, String dataStoreName) {
		try {
			// Encoding matters because names may contain spaces or brackets, e.g. "my vm" becomes
			// "my+vm".
			fileName = URLEncoder.encode(fileName, "UTF-8");
			vmFolderName = URLEncoder.encode(vmFolderName, "UTF-8");
			datacenterName = URLEncoder.encode(datacenterName, "UTF-8");
			dataStoreName = URLEncoder.encode(dataStoreName, "UTF-8");
			this.vLogger.debug(
					":fileName: - {} , :folderName: - {} , :localFilePath: - {} , datacenterName - {}, dataStoreName - {}",
					new Object[] { fileName, vmFolderName, localFilePath, datacenterName, dataStoreName });
		} catch (UnsupportedEncodingException e) {
			this.vLogger.debug(
					"fileName - {} , folderName - {} , localFilePath - {} , datacenterName - {}, dataStoreName - {}",
					new Object[] { fileName, vmFolderName, localFilePath, datacenterName, dataStoreName });
			vLogger.debug("uploadFileToDatastore : Exception - {}", new Object[] { e });
			this.vLogger.debug("URL Encoding failed");
		}

		String serverUrl = new StringBuilder(String.valueOf(replicaServerName)).append("/folder/")
				.append(vmFolderName).append("/").append(fileName).append("?dcPath=").append(datacenterName)
				.append("&dsName=").append(dataStoreName).toString();
		try {
			HttpURLConnection conn = getHTTPConnection(this.replicaconn.getServerConnection(), serverUrl);
			long fileLen = new File(localFilePath).length();

			// Fixed-length streaming sends exactly the file's length instead of buffering the
			// whole body.
			conn.setFixedLengthStreamingMode((int) fileLen);
			OutputStream out = conn.getOutputStream();
			FileInputStream in = new FileInputStream(new File(localFilePath));
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			int status = conn.getResponseCode();
			System.out.println(
					new StringBuilder("uploadFileToDatastore  ").append(conn.getResponseMessage()).toString());
			conn.disconnect();
			// The response is read only after both streams are closed, so the server has the
			// complete body.
			return status >= 200 && status < 300;

		} catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", new Object[] { e });
		}
		return false;
	}

	/**
	 * Deletes a folder such as "[ds1] vm1Restored" from the datastore and waits for the task; the
	 * outcome is only logged and errors are swallowed.
	 */
	private void deleteDatastoreFolder(Datacenter dc, Datastore ds, String path) {
		FileManager fileMgr = this.replicaconn.getFileManager();
		try {
			path = new StringBuilder("[").append(ds.getName()).append("] ").append(path).toString();
			Task deletion = fileMgr.deleteDatastoreFile_Task(path, dc);
			String result = deletion.waitForTask();
			this.vLogger.debug(
					new StringBuilder("deleteDatastoreFolder: ").append(path).append(", Task:").append(result)
							.toString());
		} catch (RemoteException | InterruptedException e) {
			this.vLogger.debug("deleteDatastoreFolder : Exception - {}", new Object[] { e });
		}
	}

	/**
	 * Sums the capacity of thick disks only, since thin disks take no space up front, and compares
	 * it with the datastore's free bytes; the error text reports both figures in GB.
	 */
	private boolean isSpaceAvailableInDs(Datastore ds, ArrayList<VmDiskListing> diskList_xml) {
		long spaceNeededInBytes = 0;
		for (VmDiskListing disk_xml : diskList_xml) {
			// Example: two thick disks of 10,485,760 KB each need 2 x 10,485,760 x 1024 =
			// 21,474,836,480 bytes, shown as 20 GB.
			if (!(disk_xml.isThinProvisioned)) {
				spaceNeededInBytes += disk_xml.CapacityInKB * 1024L;
			}
		}
		DatastoreSummary dsSummary = ds.getSummary();
		if (spaceNeededInBytes > dsSummary.freeSpace) {
			// 1073741824 is 1024 x 1024 x 1024 bytes, so the figures are shown in GiB with up to
			// three decimals.
			DecimalFormat df = new DecimalFormat("#####.###");
			detailedErrorMsg = (errorMsg = new StringBuilder("Insufficient disk space on datastore: ")
					.append(ds.getName()).append(", Space Needed: ")
					.append(df.format(spaceNeededInBytes / 1073741824.0)).append(" GB, Available Space: ")
					.append(df.format(dsSummary.freeSpace / 1073741824.0)).append(" GB").toString());
			this.vLogger.debug(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * Chooses the resource pool a new VM is registered in. On a standalone host it is the pool
	 * whose moref value is "ha-root-pool". Under vCenter it comes from the first host that mounts
	 * a datastore named dsName: the "Resources" pool of that host's cluster, or the root pool of a
	 * standalone compute resource. Returns null with errorMsg set when no host mounts the
	 * datastore.
	 */
	private ResourcePool findTargetResourcepool(Datacenter dc, Datastore ds, String dsName) throws InvalidProperty,
			RuntimeFault, RemoteException {
		ResourcePool rsp = null;

		// A standalone host exposes one root pool; if none has that moref null is returned.
		if (!SphereUtils.isVcenter(this.replicaconn)) {
			ManagedEntity[] me_ary = new InventoryNavigator(dc).searchManagedEntities("ResourcePool");
			for (ManagedEntity me : me_ary) {
				if (me.getMOR().getVal().equals("ha-root-pool")) {
					rsp = (ResourcePool) me;
					break;
				}
			}

			return rsp;
		}

		// Hosts are checked in search order, and the first one with a datastore of the given name
		// wins.
		ManagedEntity[] mes_hs = new InventoryNavigator(dc).searchManagedEntities("HostSystem");
		HostSystem host = null;
		for (ManagedEntity me : mes_hs) {
			HostSystem host_loc = (HostSystem) me;
			Datastore[] ds_ary = host_loc.getDatastores();
			for (Datastore ds_loc : ds_ary) {
				if (ds_loc.getName().equals(dsName)) {
					host = host_loc;
					break;
				}
			}

			if (host != null) {
				break;
			}
		}

		if (host == null) {
			detailedErrorMsg = (errorMsg = (new StringBuilder("No matching host found for Datastore : "))
					.append(dsName).toString());
			this.vLogger.debug((new StringBuilder("No matching host found for Datastore : ")).append(dsName)
					.toString());
			return null;
		}
		// Several "Resources" pools may exist in the datacenter, so the parent's moref picks the
		// one belonging to this cluster; if more than one matches, the last is kept.
		if (host.getParent().getMOR().type.equals("ClusterComputeResource")) {
			String ccrMor = host.getParent().getMOR().val;
			ManagedEntity[] mes_rsp = new InventoryNavigator(dc).searchManagedEntities("ResourcePool");
			for (ManagedEntity me : mes_rsp) {
				if (me.getName().equals("Resources") && me.getParent().getMOR().val.equals(ccrMor)) {
					rsp = (ResourcePool) me;
				}
			}

			return rsp;

		} else if (host.getParent().getMOR().type.equals("ComputeResource")) {
			// Parents of other types leave rsp null, which ends the caller at the resource pool
			// error.
			ComputeResource cr = (ComputeResource) host.getParent();
			rsp = cr.getResourcePool();
		}
		return rsp;
	}

	/**
	 * Maps the replica server's version to a VM hardware version by prefix: "5.0..." gives "8",
	 * "5.1..." and "5.5..." give "9", anything else "7".
	 */
	private String getVmHwVersion(String hostVersion) {
		String vmHwVersion = "7";
		if (hostVersion.startsWith("5.0"))
			vmHwVersion = "8";
		else if (hostVersion.startsWith("5.1"))
			vmHwVersion = "9";
		else if (hostVersion.startsWith("5.5"))
			vmHwVersion = "9";
		return vmHwVersion;
	}

	/**
	 * Rewrites a uuid in the VMX byte notation: dashes removed, hex pairs joined by spaces, with a
	 * dash after the eighth pair. "00112233-4455-6677-8899-aabbccddeeff" becomes "00 11 22 33 44
	 * 55 66 77-88 99 aa bb cc dd ee ff"; trim drops the trailing space.
	 */
	private String convertUuidToVmxFormat(String uuid) {
		uuid = uuid.replace("-", "");
		StringBuilder strbldr = new StringBuilder();
		int i = 0;
		while (i < uuid.length()) {
			strbldr.append(uuid.subSequence(i, i + 2));
			if (i == 14)
				strbldr.append("-");
			else
				strbldr.append(" ");
			i += 2;
		}
		return strbldr.toString().trim();
	}

	/**
	 * Creates a datastore folder for a new VM and returns the name actually used, or null if
	 * creation failed for a reason other than an existing folder. "Restored" is appended while the
	 * search finds a folder of that name, e.g. "vm1" becomes "vm1Restored"; if the server still
	 * reports FileAlreadyExists, "ResVm" is appended and creation is retried.
	 */
	private String createFolderForVmRestore(String targetVmFolderName, Datacenter dc, Datastore ds,
			String dataStoreName) {
		// Each pass calls isFolderExistInDatastore, which runs a full datastore search task.
		while (isFolderExistInDatastore(ds, targetVmFolderName))
			targetVmFolderName = new StringBuilder(String.valueOf(targetVmFolderName)).append("Restored").toString();

		boolean isNewVmName = false;
		do {
			FileManager fileMgr = replicaconn.getFileManager();
			String folderName = new StringBuilder("[").append(dataStoreName).append("] ").append(targetVmFolderName)
					.toString();
			try {
				fileMgr.makeDirectory(folderName, dc, false);
				isNewVmName = false;
			} catch (RemoteException e) {
				this.vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}",
						new Object[] { folderName, dc.getName(), dataStoreName });
				this.vLogger.debug("Ds Folder Creation : Exception - {}", new Object[] { e });
				// The fault is recognised by its toString text; any other error ends the method
				// with null.
				if (e.toString().equals("com.vmware.vim25.FileAlreadyExists")) {
					do {
						targetVmFolderName = new StringBuilder(String.valueOf(targetVmFolderName)).append("ResVm")
								.toString();
						isNewVmName = true;
					} while (isFolderExistInDatastore(ds, targetVmFolderName));
				} else {
					detailedErrorMsg = (errorMsg = new StringBuilder("Folder creation failed in Datastore ")
							.append(dataStoreName).toString());
					this.vLogger.debug(new StringBuilder("Creating folder ").append(targetVmFolderName)
							.append(" in datastore ").append(dataStoreName).append("failed").toString());
					return null;
				}
			}
		} while (isNewVmName);
		return targetVmFolderName;
	}

	/**
	 * Searches all subfolders of the datastore and reports whether one matches folderName,
	 * ignoring case. Search errors and a failed task both return false.
	 */
	private boolean isFolderExistInDatastore(Datastore ds, String folderName) {
		HostDatastoreBrowser dsBrowser = ds.getBrowser();
		VmDiskFileQueryFilter vdiskFilter = new VmDiskFileQueryFilter();
		vdiskFilter.setControllerType(new String[] { "VirtualIDEController", "VirtualSCSIController" });
		VmDiskFileQuery fQuery = new VmDiskFileQuery();
		fQuery.setFilter(vdiskFilter);
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { fQuery });

		try {
			// The search starts at the datastore root, written as "[ds1]" with no path.
			Task task = dsBrowser.searchDatastoreSubFolders_Task(
					new StringBuilder("[").append(ds.getName()).append("]").toString(), searchSpec);

			if (task.waitForTask() == Task.SUCCESS) {
				TaskInfo tInfo = task.getTaskInfo();
				ArrayOfHostDatastoreBrowserSearchResults searchResult = (ArrayOfHostDatastoreBrowserSearchResults) tInfo
						.getResult();
				for (HostDatastoreBrowserSearchResults sres : searchResult.getHostDatastoreBrowserSearchResults()) {
					String folderPath = sres.getFolderPath();
					// Folder paths look like "[ds1] vm1", so the text after "] " is compared, here
					// "vm1".
					if (folderPath.substring(folderPath.indexOf("] ") + 2).equalsIgnoreCase(folderName))
						return true;
				}
			}
		} catch (RemoteException | InterruptedException e) {
			this.vLogger.debug("isFolderFoundInDatastore : Exception - {}", new Object[] { e });
		}
		return false;
	}

	/**
	 * Opens a PUT connection to a datastore URL, reusing the SOAP session cookie so the HTTP
	 * request is authorised like the API session. The request is not sent until the caller writes
	 * the body.
	 */
	private static HttpURLConnection getHTTPConnection(ServerConnection sc, String urlString) throws Exception {
		String cookieString = sc.getVimService().getWsc().getCookie();
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setDoOutput(true);
		conn.setRequestProperty("Cookie", cookieString);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("Expect", "100-continue");
		conn.setRequestProperty("Content-Length", "1024");
		conn.setRequestMethod("PUT");
		return conn;
	}

	/*************************************/
	// BAckUP BACKUP
	private boolean backupVmFiles(String vmUuid, String localDirectory, String diskInfoDirectory, int incrNum,
			String uniquelogId, String vmGuestUserName, String vmGuestPassword, boolean truncateAppLog,
			int isGuestToolInstalled, boolean canResetCBT) {
		// Logs entry and exit around performBackupVmFiles and returns its result; replica_xml
		// already holds the error on failure.
		this.vLogger.debug(
				"========================================================================================================");
		this.vLogger.debug("jvSphere Backup - Entry");
		this.vLogger.debug(new StringBuilder("juniquelogId - ").append(uniquelogId).toString());
		this.vLogger.debug("vmUuid - {} , Directory - {} , diskInfoDirectory - {}, incrNum - {} , logId - {}",
				new Object[] { vmUuid, localDirectory, diskInfoDirectory, String.valueOf(incrNum), uniquelogId });
		if (!performBackupVmFiles(vmUuid, localDirectory, diskInfoDirectory, incrNum, uniquelogId, vmGuestUserName,
				vmGuestPassword, truncateAppLog, isGuestToolInstalled, canResetCBT)) {
			return false;
		}
		this.vLogger.debug(new StringBuilder("juniquelogId - ").append(uniquelogId).toString());
		this.vLogger.debug("vSphere Backup - Exit");
		this.vLogger.debug(
				"========================================================================================================");
		return true;
	}

	/**
	 * Backup phase for the source VM. It checks hardware version and change tracking, snapshots
	 * the VM as "sgRepsnap", downloads its VMX, and queries each disk's changed areas against the
	 * previous change ids. Each result is written as a .blockinfo file, with a disk-info list in
	 * both directories, and everything is zipped into config_full.zip or config_incrN.zip in
	 * localDirectory. incrNum 0 is a full backup, and a positive incrNum reads DiskConfigure.conf
	 * and the previous disk-info file. Each failure sets replica_xml's exception and returns
	 * false, except the guest tool run noted below.
	 */
	private Boolean performBackupVmFiles(String vmUuid, String localDirectory, String diskInfoDirectory, int incrNum,
			String uniquelogId, String vmGuestUserName, String vmGuestPassword, boolean truncateAppLog,
			int isGuestToolInstalled, boolean canResetCBT) {
		// An empty map means no VM with this uuid; otherwise it holds the VM under "VM" and its
		// datacenter under "DC".
		Map<String, ManagedEntity> map_Vm_Dc = SphereUtils.getVmAndDatacenter(this.sourceconn, vmUuid);

		if (map_Vm_Dc.isEmpty()) {
			errorMsg = "Vm not found";
			detailedErrorMsg = "Vm not found";
			this.vLogger.debug("Vm not found - {}", vmUuid);
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		VirtualMachine vm = (VirtualMachine) map_Vm_Dc.get("VM");
		Datacenter dc = (Datacenter) map_Vm_Dc.get("DC");

		this.vLogger.debug(new StringBuilder("VM:").append(vm.getName()).append(", DC:").append(dc.getName())
				.toString());

		// Initilizing source variable
		replica_xml.srcvmMor = vm.getMOR().val;
		// Source identity is recorded before any step that can fail, so errors still report which
		// VM was involved.
		replica_xml.srcVMName = vm.getName();
		replica_xml.srcDCName = dc.getName();

		SnapshotManager snapMgr = new SnapshotManager(vm, this.vLogger);
		List<String> snapList = snapMgr.getAllSnapshotNameList();
		// Snapshots with these names are leftovers of an earlier run and are deleted before a new
		// one is taken.
		String[] snapNames = { "sgRepsnap", "sgstununstun", };
		if (snapList == null)
			this.vLogger.debug("Previous snaps found : Empty");
		else
			this.vLogger.debug(new StringBuilder("Previous snaps found : ").append(snapList.toString()).toString());
		for (String snapName : snapNames) {
			if (snapList != null && snapList.contains(snapName)) {
				snapMgr.deleteSnapshot(snapName);
			}
		}

		// Directory validation basic should end with _DiskInfo
		if (!diskInfoDirectory.endsWith("_DiskInfo")) {
			// A directory not ending in "_DiskInfo" gets that suffix and is created if missing,
			// e.g. "/b/vm1" becomes "/b/vm1_DiskInfo"; mkdir creates only the last level.
			diskInfoDirectory = diskInfoDirectory.concat("_DiskInfo");
			File f = new File(diskInfoDirectory);
			if (!f.exists())
				f.mkdir(); // create the directory if it does not exist
		}

		if (!diskInfoDirectory.endsWith(File.separator)) {
			diskInfoDirectory = new StringBuilder(String.valueOf(diskInfoDirectory)).append(File.separator).toString();
		}
		if (!localDirectory.endsWith(File.separator)) {
			localDirectory = new StringBuilder(String.valueOf(localDirectory)).append(File.separator).toString();
		}
		// Stale .blockinfo files are removed from localDirectory before new ones are written.
		String[] blockfiles = FileUtils.filterFilesInFolder_Extension(localDirectory, ".blockinfo");
		if (blockfiles.length > 0) {
			FileUtils.deleteFile(Arrays.asList(blockfiles), localDirectory);
		}

		// Corresponding disk info file _DiskInfo
		String vmConfigZipFileName = null;
		String diskFileInfoPrevBackupName = null;
		String diskFileInfoBackupName = null;

		// check for hardware version
		try {
			// "vmx-07" becomes "07" and parses to 7; versions below 7 are rejected because change
			// tracking needs hardware version 7 or later, and an unparsable version is reported as
			// an error.
			String hwversion_str = vm.getConfig().getVersion().replace("vmx-", "").trim();
			int hwVersion = Integer.parseInt(hwversion_str);
			if (hwVersion < 7) {
				detailedErrorMsg = (errorMsg = new StringBuilder("VM hardware version is ").append(hwVersion)
						.append(", CBT need hardware version above/equal to 7").toString());
				this.vLogger.debug(new StringBuilder("CBT not enabled. VM hardware version is ").append(hwVersion)
						.append(", CBT need hardware version above/equal to 7").toString());
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}
		} catch (Exception e) {
			errorMsg = "Unable to retrieve VM hardware version";
			detailedErrorMsg = "Unable to retrieve VM hardware version";
			this.vLogger.debug("VM hardware version : Exception - {}", new Object[] { e });
			this.vLogger.debug("Exception : Unable to retrieve VM hardware version");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		// A full backup can reset change tracking when allowed: it is switched off and on with a
		// stun-unstun cycle after each change, since a new setting takes effect only after such a
		// cycle. Without permission it is only switched on when off. The backup stops if tracking
		// is still off afterwards.
		if (incrNum == 0) {
			vmConfigZipFileName = "config_full.zip";
			diskFileInfoBackupName = "Disks_full.info";
			boolean isCbtEnabled = isCBTEnabledForVM(vm);

			this.vLogger.debug(new StringBuilder("CBT status : ").append(isCbtEnabled).append(" CanResetCBT::")
					.append(canResetCBT).toString());

			if (isCbtEnabled && canResetCBT) {
				this.vLogger.debug("Disabling CBT");
				SphereUtils.setCBTForVM(vm, false);
				this.vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
				snapMgr.doStunUnstunCycleForVM();
				SphereUtils.setCBTForVM(vm, true);
				this.vLogger.debug("Enabling CBT");
				isCbtEnabled = isCBTEnabledForVM(vm);
				this.vLogger.debug(new StringBuilder("CBT status : ").append(isCbtEnabled).toString());
				if (!isCbtEnabled) {
					errorMsg = "CBT not enabled. Backup cannot continue";
					detailedErrorMsg = "CBT not enabled. Backup cannot continue";
					this.vLogger.debug("CBT not enabled. Backup cannot continue");
					replica_xml.setException(errorMsg, detailedErrorMsg);
					return false;
				}
				this.vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
				snapMgr.doStunUnstunCycleForVM();
			} else {
				// Already-enabled tracking is left alone here, so existing change ids stay valid.
				if (!isCbtEnabled) {
					SphereUtils.setCBTForVM(vm, true);
					this.vLogger.debug("Enabling CBT");
					isCbtEnabled = isCBTEnabledForVM(vm);
					this.vLogger.debug(new StringBuilder("CBT status : ").append(isCbtEnabled).toString());
					if (!isCbtEnabled) {
						errorMsg = "CBT not enabled. Backup cannot continue";
						detailedErrorMsg = "CBT not enabled. Backup cannot continue";
						this.vLogger.debug("CBT not enabled. Backup cannot continue");
						replica_xml.setException(errorMsg, detailedErrorMsg);
						return false;
					}
					this.vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
					snapMgr.doStunUnstunCycleForVM();
				}
			}
		} else {

			// Only a negative incrNum reaches this check, since zero took the full-backup branch.
			if (incrNum <= 0) {
				
				errorMsg = "Increment number is not proper";
				detailedErrorMsg = "incrNum is < 0. Please check the parameters properly";
				this.vLogger.debug("incrNum is < 0. Please check the parameters properly. Returning false");
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}

			// Reading Disk Configuration
			String mappingDataStr = FileUtils
					.readFileAsString(new StringBuilder(String.valueOf(diskInfoDirectory)).append(File.separator)
							.append("DiskConfigure.conf").toString());

			// The mapping written at the end of the previous replica run replaces whatever dmapper
			// held.
			HashMap<String, Class> alias_map = new HashMap<String, Class>();
			alias_map.put("Mapper", DiskMapper.class);
			dmapper.clear();
			dmapper.addAll((Collection) XmlUtils.XMLtoObj(mappingDataStr, alias_map));

			// Previous disk-info name: incrNum 1 reads "Disks_full.info", incrNum 5 reads
			// "Disks_incr4.info".
			if ((incrNum - 1) == 0)
				diskFileInfoPrevBackupName = "Disks_full.info";
			else
				diskFileInfoPrevBackupName = new StringBuilder("Disks_incr").append(incrNum - 1).append(".info")
						.toString();
			vmConfigZipFileName = new StringBuilder("config_incr").append(incrNum).append(".zip").toString();
			diskFileInfoBackupName = new StringBuilder("Disks_incr").append(incrNum).append(".info").toString();
			// An incremental backup cannot turn tracking on itself, since the change ids from the
			// previous run would not cover writes made while it was off.
			boolean isCbtEnabled = isCBTEnabledForVM(vm);

			this.vLogger.debug(new StringBuilder("CBT status : ").append(isCbtEnabled).toString());
			if (!isCbtEnabled) {
				errorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				detailedErrorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				this.vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}

		}

		this.vLogger.debug(new StringBuilder("VMX Filename: ").append(vm.getConfig().getFiles().vmPathName).toString());

		// With truncateAppLog set, a one-line command file is created under plugin-data if
		// missing, the guest tool installer is uploaded and run silently when isGuestToolInstalled
		// is 0, and the command file is uploaded into the guest's AppAware folder. Guest-operation
		// exceptions are logged and the backup continues.
		if (truncateAppLog) {

			// plugin-data ArchType.bat
			StringBuilder pwd = new StringBuilder(System.getProperty("user.dir"));
			if (!pwd.toString().endsWith(File.separator)) {
				pwd.append(File.separator);
			}
			pwd.append("plugin-data");
			pwd.append(File.separator);
			pwd.append("ArchType.bat");
			String exchangeConf = pwd.toString();

			File exchgConf = new File(exchangeConf);

			// The file is written only when absent, so an existing file is kept as it is.
			if (!exchgConf.exists()) {
				BufferedWriter bw = null;
				try {
					String content = "wmic OS get OSArchitecture  > archtype.txt";
					FileWriter fw = new FileWriter(exchgConf.getAbsoluteFile());
					bw = new BufferedWriter(fw);
					bw.write(content);
					bw.close();
				} catch (IOException e) {
					e.toString();
					try {
						if (bw != null)
							bw.close();
					} catch (IOException ex) {
						ex.toString();
					}
				}
			}

			try {
				NamePasswordAuthentication npa = SphereUtils.GetGuestNamePassWordAuth(vm, vmGuestUserName,
						vmGuestPassword);

				// drive of the guest OS installation
				String winDir = SphereUtils.getGuestMachineOSDrive(npa, vm);

				this.replica_xml.guestToolInsalled = isGuestToolInstalled;
				// The installer goes to the guest drive returned by getGuestMachineOSDrive;
				// replica_xml reports 1 only once it ran.
				if (isGuestToolInstalled == 0) {

					SphereUtils.createFolderInsideGuest(npa, vm,
							new StringBuilder(String.valueOf(winDir)).append("\\AppAware\\").toString());

					StringBuilder guestToolPath = new StringBuilder(String.valueOf(System.getProperty("user.dir")));

					guestToolPath.append(File.separator);
					guestToolPath.append("plugins");
					guestToolPath.append(File.separator);
					guestToolPath.append("AppawareVmwareGuestTool.exe");

					String toolLocation = guestToolPath.toString();

					SphereUtils.UploadFileToGuestMachine(
							new StringBuilder(String.valueOf(winDir)).append(SphereUtils.GUEST_TOOL_INSTALLER)
									.toString(),
							toolLocation, vm, this.vLogger, npa);
					
					GuestProgramSpec spec = new GuestProgramSpec();

					spec.programPath = new StringBuilder(String.valueOf(winDir))
							.append(SphereUtils.GUEST_TOOL_INSTALLER).toString();
					spec.arguments = "/VERYSILENT";

					GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance()
							.getGuestOperationsManager();
					GuestProcessManager gpm = gstMgr.getProcessManager(vm);

					// A failed installer run returns false without setting replica_xml's
					// exception.
					if(!SphereUtils.RunProgramInsideGuest(this.vLogger, spec, gpm, npa, vm))
						return false;
					this.replica_xml.guestToolInsalled = 1;

				}
				// Uploaded whether or not the installer just ran.
				SphereUtils.UploadFileToGuestMachine(
						new StringBuilder(String.valueOf(winDir)).append("\\AppAware\\BkpStartTime.conf").toString(),
						exchangeConf, vm, this.vLogger, npa);
			} catch (GuestManagerException gme) {
				this.vLogger.error(gme.toString());

			}
		}

		VirtualMachineSnapshot vmSnap;

		// All disk listings and changed-area queries below read from this snapshot, so they
		// describe one consistent point in time.
		vmSnap = snapMgr.createSnapshot("sgRepsnap");

		DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		Calendar cal = Calendar.getInstance();

		// The target snapshot name handed back to the caller follows "BDR_Replication_" plus the
		// current local time as dd_MM_yyyy_HH_mm_ss.
		String snapName = new StringBuilder("BDR_Replication_").append(dateFormat.format(cal.getTime())).toString();
		replica_xml.tarVMSnapName = snapName;

		if (vmSnap == null) {
			errorMsg = "Snapshot Creation failed";
			detailedErrorMsg = "Snapshot Creation failed";
			this.vLogger.debug("sgRepsnap - Snapshot Creation failed");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		} else
			replica_xml.srcSnapMor = vmSnap.getMOR().val;

		this.vLogger.debug(new StringBuilder("SnapMoref: ").append(vmSnap.getMOR().val).toString());

		// Must run before the .blockinfo entries are added, because downloadBackupFiles clears
		// savedFileList and puts the VMX in it first.
		if (!downloadBackupFiles(vm, dc.getName(), localDirectory)) {
			errorMsg = "Backing up config files failed";
			detailedErrorMsg = "Backing up config files failed";
			this.vLogger.debug("Backing up config files failed");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}
		// Disks are listed from the snapshot's config, not the live VM, so the set matches the
		// snapshot being queried.
		ArrayList<VmDiskListing> vmDiskLists_live = SphereUtils.getHarddiskListing(
				vmSnap.getConfig().getHardware().getDevice(), vm.getServerConnection());
		if (vmDiskLists_live.size() == 0) {
			errorMsg = "No disk found for backup";
			detailedErrorMsg = "Disklisting is empty";
			this.vLogger.debug("Disklisting live is empty");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		Map<VmDiskListing, VmDiskListing> vmDiskLists_filtered = new HashMap<VmDiskListing, VmDiskListing>();
		ArrayList<VmDiskListing> vmdiskListing_xml = null;
		// Each live disk is paired with the entry whose change id will be queried: new disks with
		// themselves, and known disks (same uuid as the previous list) with their old entry, after
		// copying its increment count and used space.
		if (incrNum != 0) {
			Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			aliasClass_map.put("VmDisk", VmDiskListing.class);

			diskFileInfoPrevBackupName = getLastDiskInfoFileName(diskInfoDirectory, diskFileInfoPrevBackupName);

			if (diskFileInfoPrevBackupName == null) {
				errorMsg = "Disk Info file not found";
				detailedErrorMsg = "Disk Info file not found";
				this.vLogger.debug("Disk Info previous file not found");
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}

			String xml = FileUtils.readFileAsString(new StringBuilder(String.valueOf(diskInfoDirectory))
					.append(File.separator).append(diskFileInfoPrevBackupName).toString());

			ArrayList<VmDiskListing> vmDiskLists_old = (ArrayList) XmlUtils.XMLtoObj(xml, aliasClass_map);

			vmdiskListing_xml = new ArrayList<VmDiskListing>();

			// Disks not equal to any previous entry count as new and are queried like fresh disks.
			ArrayList<VmDiskListing> disks = new ArrayList<VmDiskListing>(vmDiskLists_live);
			disks.removeAll(vmDiskLists_old);

			if (disks.size() > 0) {
				for (VmDiskListing newDisk : disks) {
					vmDiskLists_filtered.put(newDisk, newDisk);
					vmdiskListing_xml.add(newDisk);
				}
			}
			for (VmDiskListing vmdisk_live : vmDiskLists_live) {
				Iterator<VmDiskListing> oldDiskIterator = vmDiskLists_old.iterator();
				while (oldDiskIterator.hasNext()) {
					VmDiskListing vmDisk_old = oldDiskIterator.next();
					if (vmDisk_old.vmDiskUUID.equals(vmdisk_live.vmDiskUUID)) {

						vmdisk_live.diskIncrNum = vmDisk_old.diskIncrNum;
						vmdisk_live.diskUsedSpace = vmDisk_old.diskUsedSpace;
						vmDiskLists_filtered.put(vmdisk_live, vmDisk_old);
						vmdiskListing_xml.add(vmdisk_live);
						break;

					}
				}
			}

		} else {
			// A full backup pairs every disk with itself and writes the live listing as the
			// disk-info list.
			for (VmDiskListing vmDisk : vmDiskLists_live) {
				vmDiskLists_filtered.put(vmDisk, vmDisk);
			}
			vmdiskListing_xml = vmDiskLists_live;
		}

		if (vmDiskLists_filtered.size() == 0) {
			errorMsg = "No Disk available for backup";
			detailedErrorMsg = "No Disk available for backup";
			this.vLogger.debug("No Disk available for backup");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		String diskBlockInfoFileName = null;
		String diskBlockInfo_xml = null;
		DiskChangeInfo diskChangeInfo = null;
		boolean isNfsDisk = false;
		// "*" asks for all allocated areas instead of changes since an earlier id.
		String changeID = "*";
		for (Map.Entry<VmDiskListing, VmDiskListing> vmDisk_map : vmDiskLists_filtered.entrySet()) {
			diskBlockInfoFileName = null;
			isNfsDisk = false;
			changeID = "*";

			// Only a first-time full backup queries with "*" (NFS disks with their own change id)
			// and writes "<uuid>_full.blockinfo"; every other case uses the paired entry's change
			// id and "<uuid>_incrN.blockinfo".
			if (vmDisk_map.getKey().diskIncrNum == 0 && incrNum == 0) {
				if (vmDisk_map.getKey().dataStoreType.equals("NFS")) {
					isNfsDisk = true;
					changeID = vmDisk_map.getKey().changeId;
				}
				diskBlockInfoFileName = new StringBuilder(String.valueOf(vmDisk_map.getKey().vmDiskUUID))
						.append("_full.blockinfo").toString();
			} else {
				// For a known disk the paired value is the previous backup's entry, so its
				// changeId covers writes since that backup.
				changeID = vmDisk_map.getValue().changeId;
				diskBlockInfoFileName = new StringBuilder(String.valueOf(vmDisk_map.getKey().vmDiskUUID))
						.append("_incr").append(incrNum).append(".blockinfo").toString();

			}

			diskChangeInfo = new DiskChangeInfo();

			int queryStatus = 0;
			// Status 2 means a FileFault on an incremental query; the query is repeated with "*",
			// which reports all allocated areas instead of a delta.
			if ((queryStatus = getQueryChangedAreas(diskChangeInfo, vmSnap, vmDisk_map, changeID, vm,
					incrNum)) == 2) {
				vLogger.debug(
						"getQueryChangedAreas failed with fileFault :: Doing query with ChangeID as *");
				queryStatus = 0;
				changeID = "*";
				queryStatus = getQueryChangedAreas(diskChangeInfo, vmSnap, vmDisk_map, changeID, vm, incrNum);
			}
			// Any status other than 1 after the retry stops the backup, keeping the error text
			// getQueryChangedAreas stored.
			if (queryStatus != 1) {
				vLogger.debug("Again getQueryChangedAreas failed with Error :: Returning False");
				replica_xml.setException(errorMsg, detailedErrorMsg);
				return false;
			}

			// For NFS disks the extent list is replaced by one extent from startOffset covering
			// length bytes, i.e. the whole range the query covered.
			if (isNfsDisk) {
				DiskChangeExtent diskChngExtnt = new DiskChangeExtent();
				diskChngExtnt.start = diskChangeInfo.startOffset;
				diskChngExtnt.length = diskChangeInfo.length;

				diskChangeInfo.changedArea = new DiskChangeExtent[1];
				diskChangeInfo.changedArea[0] = diskChngExtnt;
			}

			// Both used space and increment count are bumped on the listing that becomes this
			// run's disk-info file.
			int indexObtained = vmdiskListing_xml.indexOf(vmDisk_map.getKey());
			for (VmDiskListing disk : vmdiskListing_xml) {
				if (disk.equals(vmDisk_map.getKey())) {

					vmdiskListing_xml.get(indexObtained).diskUsedSpace += calculateChangeLength(diskChangeInfo);
					vmdiskListing_xml.get(indexObtained).diskIncrNum += 1;
					break;
				}
			}
			// One .blockinfo file per disk, registered in savedFileList under its own name so the
			// zip contains it.
			diskBlockInfo_xml = XmlUtils.ObjToXML(diskChangeInfo);

			FileUtils.writeStringAsFile(diskBlockInfo_xml,
					new StringBuilder(String.valueOf(localDirectory)).append(diskBlockInfoFileName).toString());
			this.savedFileList.put(
					new StringBuilder(String.valueOf(localDirectory)).append(diskBlockInfoFileName).toString(),
					diskBlockInfoFileName);
			this.eliminatedFilesFromZipDeletion.add(diskBlockInfoFileName);
		} 

		// XMLobject of disk Info
		String diskInfo_xml = XmlUtils.ObjToXML(vmdiskListing_xml);
		// The same disk list goes into localDirectory (for the zip) and into diskInfoDirectory,
		// where the next increment looks for it as the previous list.
		FileUtils.writeStringAsFile(diskInfo_xml,
				new StringBuilder(String.valueOf(localDirectory)).append(diskFileInfoBackupName).toString());
		FileUtils.writeStringAsFile(diskInfo_xml,
				new StringBuilder(String.valueOf(diskInfoDirectory)).append(diskFileInfoBackupName).toString());
		this.savedFileList.put(
				new StringBuilder(String.valueOf(localDirectory)).append(diskFileInfoBackupName).toString(),
				diskFileInfoBackupName);
		this.eliminatedFilesFromZipDeletion.add(diskFileInfoBackupName);

		// The zip name decides which archive createVmFromVmconfigInfo later unzips:
		// "config_full.zip" or "config_incrN.zip".
		if (!FileUtils.zipFiles(this.savedFileList, localDirectory, vmConfigZipFileName,
				this.eliminatedFilesFromZipDeletion)) {
			errorMsg = "Ziping of backup files failed";
			detailedErrorMsg = "Ziping of backup files failed";
			this.vLogger.debug("Ziping of backup files failed");
			replica_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}

		// Every other .info file in localDirectory is deleted, leaving only this run's disk list
		// there.
		String[] files = FileUtils.filterFilesInFolder_Extension(localDirectory, ".info");
		ArrayList<String> filesToDelete = new ArrayList<String>();
		for (String file : files) {
			if (!file.equals(diskFileInfoBackupName)) {
				filesToDelete.add(new StringBuilder(String.valueOf(localDirectory)).append(file).toString());
			}
		}

		if (filesToDelete.size() > 0) {
			FileUtils.deleteFile(filesToDelete);
		}
		return true;

	}

	/**
	 * Estimates the bytes a transfer in 512 KiB (524288-byte) blocks will cover for the changed
	 * extents. Each extent length is added; a gap to the previous extent shorter than 512 KiB is
	 * added in full, otherwise the extent is padded up to a whole block. Example: extents (0,
	 * 100000) and (200000, 50000) give 100000 + 424288 + 50000 + 100000 = 674288. No changed areas
	 * gives 0.
	 */
	private long calculateChangeLength(DiskChangeInfo diskChangeInfo) {
		long diskChangeLength = 0;
		long paddingDataLen = 0;
		long dataSizeRead = 0;
		if (diskChangeInfo.changedArea != null) {
			for (int i = 0; i < diskChangeInfo.changedArea.length; i++) {
				diskChangeLength += diskChangeInfo.changedArea[i].length;
				// Remainder of this extent modulo one block; 100000 leaves 100000, so padding
				// would be 424288.
				paddingDataLen = diskChangeInfo.changedArea[i].length % 524288L;
				if (i > 0) {
					dataSizeRead = diskChangeInfo.changedArea[i - 1].start + diskChangeInfo.changedArea[i - 1].length;
					// Small gaps are counted as read because the reader is assumed to cover them
					// anyway.
					if ((diskChangeInfo.changedArea[i].start - dataSizeRead) < 524288L)
						diskChangeLength += (diskChangeInfo.changedArea[i].start + 0) - dataSizeRead;
					else
						diskChangeLength += (paddingDataLen > 0) ? (524288L - paddingDataLen) : 0;
				} else
					diskChangeLength += (paddingDataLen > 0) ? (524288L - paddingDataLen) : 0;
			}
			return diskChangeLength;
		}
		return diskChangeLength;
	}

	/**
	 * Downloads the VM's VMX through the datastore HTTP browser: for each VM directory it fetches
	 * the HTML listing, finds links matching filesToBeDownloaded and saves them to localDirectory
	 * via getHtmlFile. Returns true only when a VMX was saved.
	 */
	private boolean downloadBackupFiles(VirtualMachine vm, String dataCenterName, String localDirectory) {
		String serverName = vm.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");

		// savedFileList is reset here, so anything the zip should contain must be added after this
		// call.
		this.savedFileList.clear();
		ArrayList<String> downloadedFiles = new ArrayList<String>();
		// Directories are tried in the order VMX, snapshot, suspend and log; a listing that cannot
		// be fetched is skipped.
		for (String vmFolder : getVmFolders(vm)) {
			String serverUrl = generateServerUrl(vmFolder, serverName, dataCenterName);
			String html = getHtmlContent(vm.getServerConnection(), serverUrl);
			if (html == null) {
				vLogger.debug(new StringBuilder("Html Content is empty for URL : ").append(serverUrl).toString());
				continue;
			}
			ArrayList<String> hrefs = parseHtmlForHref(html);
			if (!hrefs.isEmpty()) {
				for (String href : hrefs) {
					for (String fileExtention : filesToBeDownloaded) {
						// A failed download is logged and the next link is tried.
						if (href.contains(fileExtention)) {
							try {
								if (getHtmlFile(vm.getServerConnection(),
										new StringBuilder(String.valueOf(serverName)).append(href).toString(),
										localDirectory)) {
									downloadedFiles.add(fileExtention);
								}
							} catch (Exception e) {
								this.vLogger.debug("downloadBackupFiles : Exception - {}", new Object[] { e });
								this.vLogger.debug(
										new StringBuilder("File backup failed : ").append(href).toString());
							}
						}
					}

					// The scan of a listing ends once every pattern has been downloaded.
					if (downloadedFiles.size() == filesToBeDownloaded.length) {
						break;
					}
				}
			} else {
				this.vLogger.debug(
						new StringBuilder("No Hrefs found in HTML content : ").append(serverUrl).toString());

			}

		}

		// The VMX is the one required file; without it the target cannot be built.
		if (!downloadedFiles.contains("%2evmx?")) {
			this.vLogger.debug("VMX file not backuped");
			return false;
		}
		return true;
	}

	/**
	 * Returns the four datastore paths the VM's files can live in: VMX path, snapshot, suspend and
	 * log directories.
	 */
	private static String[] getVmFolders(VirtualMachine vm) {
		String[] folders = new String[4];

		VirtualMachineFileInfo vmfi = vm.getConfig().getFiles();
		folders[0] = vmfi.vmPathName;
		folders[1] = vmfi.snapshotDirectory;
		folders[2] = vmfi.suspendDirectory;
		folders[3] = vmfi.logDirectory;

		return folders;
	}

	/**
	 * Returns prevDiskInfoFileName if it exists in localDirectory, which must end with a
	 * separator; otherwise the file FileUtils.getLatestDiskInfoFile picks among the directory's
	 * .info files.
	 */
	private static String getLastDiskInfoFileName(String localDirectory, String prevDiskInfoFileName) {
		if (FileUtils.isFilePresent(new StringBuilder(String.valueOf(localDirectory)).append(prevDiskInfoFileName)
				.toString())) {
			return prevDiskInfoFileName;
		}
		String[] files = FileUtils.filterFilesInFolder_Extension(localDirectory, ".info");

		return FileUtils.getLatestDiskInfoFile(files, localDirectory);
	}

	/**
	 * getChangeTrackingEnabled returns a Boolean; a missing value fails on unboxing and is
	 * reported as disabled.
	 */
	private boolean isCBTEnabledForVM(VirtualMachine vm) {
		try {
			return vm.getConfig().getChangeTrackingEnabled();
		} catch (NullPointerException e) {
			this.vLogger.debug("isCBTEnabledForVM : Exception - {}", new Object[] { e });
		}
		return false;
	}

	/**
	 * Saves one file from a listing link into localDirectory under its decoded name and records it
	 * in savedFileList for zipping. Errors propagate to the caller.
	 */
	private boolean getHtmlFile(ServerConnection sc, String serverUrl, String localDirectory) throws Exception {
		// The name lies between the last "/" and the first "?":
		// ".../folder/vm1/vm1%2evmx?dcPath=dc1" gives "vm1%2evmx", decoded to "vm1.vmx".
		String urlFileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1, serverUrl.indexOf("?"));
		urlFileName = URLDecoder.decode(urlFileName, "UTF-8");

		String saveFileName = null;

		if (localDirectory.endsWith(File.separator)) {
			saveFileName = new StringBuilder(String.valueOf(localDirectory)).append(urlFileName).toString();
		} else {
			saveFileName = new StringBuilder(String.valueOf(localDirectory)).append(File.separator).append(urlFileName)
					.toString();
		}
		FileOutputStream outputStream = new FileOutputStream(saveFileName);
		// Links come from HTML, where "&" appears as "&amp;", so it is restored before the
		// request.
		serverUrl = serverUrl.replaceAll("&amp;", "&");
		HttpURLConnection httpConn = getSourceHTTPConnection(sc, serverUrl);
		InputStream inputStream = httpConn.getInputStream();

		int bytesRead = -1;
		byte[] buffer = new byte[102400];

		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}

		outputStream.close();
		inputStream.close();

		// Key is the local path and value the name inside the zip, e.g. "/b/vm1/vm1.vmx" to
		// "vm1.vmx".
		this.savedFileList.put(saveFileName, urlFileName);

		return true;
	}

	/**
	 * Reads a datastore listing page into one string with line breaks dropped; any error is logged
	 * and gives null, which the caller skips.
	 */
	private String getHtmlContent(ServerConnection sc, String serverUrl) {
		try {
			HttpURLConnection conn = getSourceHTTPConnection(sc, serverUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String inputLine;
			StringBuffer html = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				html.append(inputLine);
			}
			in.close();

			return html.toString();
		} catch (Exception e) {
			this.vLogger.debug("getHtmlContent : Exception - {}", new Object[] { e });
		}
		return null;
	}

	/**
	 * Collects the double-quoted href values of anchor tags in document order; the lazy group
	 * stops at the first closing quote.
	 */
	private static ArrayList<String> parseHtmlForHref(String htmlContent) {
		ArrayList<String> links = new ArrayList<String>();

		// Matches only when href directly follows "<a" and whitespace, as in '<a
		// href="/folder/vm1?dcPath=dc1">'.
		String regex = "<a\\s+href=\"(.+?)\"";
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		Matcher match = pattern.matcher(htmlContent);

		while (match.find()) {
			links.add(match.group(1));
		}
		return links;
	}

	/**
	 * Splits a datastore path: "[ds1] vm1" gives {"ds1", "vm1"} and "[ds1]" gives {"ds1", null};
	 * the text after "]" is expected to start with one space.
	 */
	private static String[] parseDatastoreAndFoldername(String directoryName) {
		int dsCloseindex = directoryName.indexOf(']');
		String[] names = new String[2];

		names[0] = directoryName.substring(1, dsCloseindex);

		if (dsCloseindex == directoryName.length() - 1)
			names[1] = null;
		else {
			names[1] = directoryName.substring(dsCloseindex + 2);
		}

		return names;
	}

	/**
	 * Splits a file path: "[ds1] vm1/vm1.vmx" gives {"ds1", "vm1", "vm1.vmx"}, and "[ds1] vm1.vmx"
	 * gives {"ds1", null, "vm1.vmx"}.
	 */
	private static String[] parseDatastoreAndFolderAndFilename(String directoryName) {
		int dsCloseIndex = directoryName.indexOf(']');
		int fileindex = directoryName.lastIndexOf('/');
		String[] names = new String[3];
		names[0] = directoryName.substring(1, dsCloseIndex);

		if (fileindex == -1) {
			names[1] = null;
			names[2] = directoryName.substring(dsCloseIndex + 2);
		} else {
			names[1] = directoryName.substring(dsCloseIndex + 2, fileindex);
			names[2] = directoryName.substring(fileindex + 1);
		}
		return names;
	}

	/**
	 * Builds the /folder listing URL for a VM directory; a VMX path is reduced to its folder
	 * first. "[ds1] vm1/vm1.vmx" with datacenter "dc1" gives
	 * "<server>/folder/vm1?dcPath=dc1&dsName=ds1".
	 */
	private String generateServerUrl(String urlHref, String serverName, String dataCenterName) {
		String[] names = null;
		if (urlHref.endsWith(".vmx")) {
			names = parseDatastoreAndFolderAndFilename(urlHref);
		} else {
			names = parseDatastoreAndFoldername(urlHref);
		}
		String dataStoreName = names[0];
		String serverDirectoryName = names[1];

		String serverUrl = null;

		try {
			if (serverDirectoryName != null)
				serverDirectoryName = URLEncoder.encode(serverDirectoryName, "UTF-8");
			dataCenterName = URLEncoder.encode(dataCenterName, "UTF-8");
			dataStoreName = URLEncoder.encode(dataStoreName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.vLogger.debug("urlHref - {} , serverName - {} , dataCenterName - {}",
					new Object[] { urlHref, serverName, dataCenterName });
			this.vLogger.debug("generateServerUrl : Exception - {}", new Object[] { e });
		}

		// A path at the datastore root lists the root itself:
		// "<server>/folder?dcPath=dc1&dsName=ds1".
		if (serverDirectoryName == null) {
			serverUrl = new StringBuilder(String.valueOf(serverName)).append("/folder?dcPath=").append(dataCenterName)
					.append("&dsName=").append(dataStoreName).toString();
		} else {
			serverUrl = new StringBuilder(String.valueOf(serverName)).append("/folder/").append(serverDirectoryName)
					.append("?dcPath=").append(dataCenterName).append("&dsName=").append(dataStoreName).toString();
		}
		return serverUrl;
	}

	/**
	 * Opens and connects a GET connection to a source datastore URL, authenticated with the SOAP
	 * session cookie; the caller reads the response body.
	 */
	private static HttpURLConnection getSourceHTTPConnection(ServerConnection sc, String serverUrl) throws Exception {
		String cookieString = sc.getVimService().getWsc().getCookie();

		URL url = new URL(serverUrl);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setAllowUserInteraction(true);
		httpConn.setRequestProperty("Cookie", cookieString);
		httpConn.connect();
		return httpConn;
	}

	/**
	 * Seeds dmapper with an identity entry per disk in the backup list; entries already present by
	 * DiskMapper.equals are skipped, and later steps fill in the modified name, key and uuid.
	 */
	private void fillMappingDetails(ArrayList<VmDiskListing> diskList_xml) {

		if (this.dmapper == null)
			this.dmapper = new LinkedHashSet<DiskMapper>();

		DiskMapper diskMapp;
		for (VmDiskListing vmDisks : diskList_xml) {
			diskMapp = new DiskMapper();
			diskMapp.diskKey = vmDisks.deviceKey;
			diskMapp.modifiedDiskKey = vmDisks.deviceKey;
			diskMapp.diskName = vmDisks.vmDiskName;
			diskMapp.modifiedDiskName = vmDisks.vmDiskName;
			diskMapp.vmDiskUuid = vmDisks.vmDiskUUID;
			diskMapp.modifiedvmDiskUuid = vmDisks.vmDiskUUID;

			// The set keeps insertion order, so DiskConfigure.conf lists disks in backup-list
			// order.
			if (!this.dmapper.contains(diskMapp))
				this.dmapper.add(diskMapp);
		}
	}

	/**
	 * Reloads controller and disk bookkeeping from the VM's current hardware: resets
	 * existingDisks, both counters and scsiCtrlrAvail, collects controller keys, records existing
	 * disk file names and counts disks per controller type. Always returns true.
	 */
	private boolean GetControllerDetails(VirtualMachine vm) {
		this.scsiKeyArr = new TreeSet<Integer>();
		this.ideKeyArr = new TreeSet<Integer>();
		this.existingDisks = new ArrayList<String>();
		this.ideDisk = 0;
		this.scsiDisk = 0;
		scsiCtrlrAvail = false;
		for (VirtualDevice deviceItem : vm.getConfig().getHardware().device) {

			if (deviceItem instanceof VirtualSCSIController) {
				if (!this.scsiKeyArr.contains(deviceItem.key)) {
					this.scsiKeyArr.add(deviceItem.key);
				}
				scsiCtrlrAvail = true;
			} else if (deviceItem instanceof VirtualIDEController) {
				if (!this.ideKeyArr.contains(deviceItem.key)) {
					this.ideKeyArr.add(deviceItem.key);
				}
				this.ideKeyArr.add(deviceItem.key);

			} else if (deviceItem instanceof VirtualDisk) {

				// Getting Existing Disks
				VirtualDisk vd = (VirtualDisk) deviceItem;
				VirtualDeviceBackingInfo vdbi = vd.getBacking();
				if (vdbi instanceof VirtualDeviceFileBackingInfo) {

					VirtualDeviceFileBackingInfo vdfbi = (VirtualDeviceFileBackingInfo) vdbi;
					String diskPath = SphereUtils.getParentDeviceFile(vdfbi).getFileName();
					// Only the part after the first "/" is kept, e.g. "[ds1] vm1/vm1.vmdk" gives
					// "vm1.vmdk", which is the form createDiskSpec checks.
					this.existingDisks.add(diskPath.substring(diskPath.indexOf("/") + 1));
					// get the file name with parent

				}

				// A disk counts towards SCSI or IDE by its controller key, so controllers must be
				// seen before their disks for the count to include them.
				if (this.scsiKeyArr.contains(deviceItem.controllerKey)) {
					++this.scsiDisk;
				} else if (this.ideKeyArr.contains(deviceItem.controllerKey)) {
					++this.ideDisk;
				}
			} else if (deviceItem instanceof VirtualCdrom) {

				// CD-ROM drives count as IDE units, since they take IDE slots that new disks and
				// drives cannot use.
				++this.ideDisk;

			}
		}

		return true;
	}

	/**
	 * Queries changed areas of one disk in vmSnap since changeID and copies the result into
	 * out_diskChangeInfo. Returns 1 on success; 2 for a FileFault during an incremental run, so
	 * the caller can retry with "*"; and 0 for any other error or a FileFault during a full run,
	 * with errorMsg set.
	 */
	public int getQueryChangedAreas(DiskChangeInfo out_diskChangeInfo, VirtualMachineSnapshot vmSnap,
			Map.Entry<VmDiskListing, VmDiskListing> vmDisk_map, String changeID, VirtualMachine vm, int incrNum) {
		System.out.println("<getQueryChangedAreas> Get the Changed/Used Areas of the Disk :: ");

		int queryStatus = 1;
		DiskChangeInfo diskChangeInfo = new DiskChangeInfo();
		try {
			// The first query starts at offset 0; the server may answer for only part of the disk.
			diskChangeInfo = vm.queryChangedDiskAreas(vmSnap, vmDisk_map.getKey().deviceKey, 0, changeID);
			vLogger.debug("changeID - {} , LengthOfChangeCalculated - {}, StartOffset - {}",
					new String[] { changeID, String.valueOf(diskChangeInfo.length), "0" });
			int queryCount = 0;
			// A reported length below the capacity in bytes means the disk was not fully covered;
			// e.g. 1,048,576 KB of capacity is 1,073,741,824 bytes.
			if (diskChangeInfo.length < vmDisk_map.getKey().CapacityInKB * 1024L) {

				// Query the remaining areas until the whole disk is covered
				while (diskChangeInfo.length < (vmDisk_map.getKey().CapacityInKB * 1024L)) {
					DiskChangeInfo l_diskChangeInfo = new DiskChangeInfo();
					DiskChangeInfo temp_diskChangeInfo = new DiskChangeInfo();

					// Each further query starts where covered data ends, and the extents are
					// appended to those found so far until the whole capacity is covered.
					l_diskChangeInfo = vm.queryChangedDiskAreas(vmSnap, vmDisk_map.getKey().deviceKey,
							diskChangeInfo.length, changeID);

					vLogger.debug(
							"changeID - {} , Error Case LocalLengthOfChangeCalculated - {}, Error Case LocalStartOffset - {}",
							new String[] { changeID, String.valueOf(l_diskChangeInfo.length),
									String.valueOf(queryCount) });
					if (diskChangeInfo.changedArea == null)
						diskChangeInfo.changedArea = new DiskChangeExtent[0];
					if (l_diskChangeInfo.changedArea == null)
						l_diskChangeInfo.changedArea = new DiskChangeExtent[0];
					temp_diskChangeInfo.changedArea = new DiskChangeExtent[diskChangeInfo.changedArea.length
							+ l_diskChangeInfo.changedArea.length];
					vLogger.debug("Error Case New ChangeArea length : ",
							temp_diskChangeInfo.changedArea.length);
					System.arraycopy(diskChangeInfo.changedArea, 0, temp_diskChangeInfo.changedArea, 0,
							diskChangeInfo.changedArea.length);
					System.arraycopy(l_diskChangeInfo.changedArea, 0, temp_diskChangeInfo.changedArea,
							diskChangeInfo.changedArea.length, l_diskChangeInfo.changedArea.length);

					// New covered length is the last query's start plus its length, e.g. start
					// 536870912 and length 536870912 give 1073741824.
					temp_diskChangeInfo.length = l_diskChangeInfo.startOffset + l_diskChangeInfo.length;

					diskChangeInfo = temp_diskChangeInfo;
					queryCount++;

				}
				diskChangeInfo.startOffset = 0;
				vLogger.debug("changeID - {} , LocalLengthOfChangeCalculated - {}, LocalStartOffset - {}",
						new String[] { changeID, String.valueOf(diskChangeInfo.length), String.valueOf(queryCount) });

			}
		} catch (RemoteException e) {
			this.vLogger.debug(new StringBuilder("Device Key:").append(vmDisk_map.getKey().deviceKey)
					.append(", changeID:").append(changeID).append(", DiskPath:")
					.append(vmDisk_map.getKey().vmDiskPath).toString());
			this.vLogger.debug("performBackupVmFiles : Exception - {}", new Object[] { e });
			// The fault type is recognised from the exception text; a full backup turns status 2
			// into 0, so no retry happens there.
			if (e.toString().contains("com.vmware.vim25.FileFault")) {
				this.vLogger.debug("Unable to retrieve queryChangedDiskAreas : FileFault Exception");
				queryStatus = 2;
				if (incrNum == 0) {

					errorMsg = "Proceed with the Error :: Unable to retrieve queryChangedDiskAreas : FileFault Exception";
					detailedErrorMsg = e.getMessage();
					queryStatus = 0;
				}

			} else {
				errorMsg = "Unable to retrieve queryChangedDiskAreas";
				detailedErrorMsg = e.getMessage();
				this.vLogger.debug("Unable to retieve queryChangedDiskAreas");
				queryStatus = 0;
			}
		}

		// The output is filled only on success, so a caller that gets 0 or 2 must not use it.
		if (queryStatus == 1) {
			out_diskChangeInfo.startOffset = diskChangeInfo.startOffset;
			out_diskChangeInfo.length = diskChangeInfo.length;

			if (diskChangeInfo.changedArea != null) {
				System.out.println(
						"##############Copying the diskchangedArea to the obj$$$$$$$$$$$$::" + diskChangeInfo.changedArea.length);
				out_diskChangeInfo.changedArea = new DiskChangeExtent[diskChangeInfo.changedArea.length];

				System.arraycopy(diskChangeInfo.changedArea, 0, out_diskChangeInfo.changedArea, 0,
						diskChangeInfo.changedArea.length);

			}
		}

		return queryStatus;
	}
}
