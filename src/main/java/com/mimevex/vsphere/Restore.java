/*
 * Restores a virtual machine, or chosen disks of one, from a local backup folder onto a vSphere
 * server. restoreVmFiles runs a full or bare-metal (BMR) restore: it checks the datastore and
 * datacenter, creates a datastore folder, unzips or builds the vmx file, uploads it over HTTP,
 * registers the VM, gives it new disk files sized from the backup, and snapshots it. restoreVMDisk
 * adds selected backed-up disks to an existing VM across one or more datastores, taking a
 * protective snapshot before and a final snapshot after. Both paths write results and errors into
 * a _restore object that is returned as XML. They share instance state: the error fields, the disk
 * mapper, the controller key lists and disk counters, and the disk list that setBmrDiskInfo
 * stores, which must be set before a BMR restore along with setBmrRawOsType.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualCdrom;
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
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VmDiskFileQuery;
import com.vmware.vim25.VmDiskFileQueryFilter;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


/**
 * Each public entry point recreates restore_xml but otherwise works through the fields below, so
 * controller lists, counters, dmapper and targetHostVersion carry over from one call to the next
 * on the same instance.
 */
public class Restore {
	/**
	 * Session used for every inventory lookup and file-manager call; its SOAP cookie also
	 * authenticates the HTTP upload.
	 */
	private ServiceInstance connection = null;
	/**
	 * Server URL with "/sdk" removed, set only by restoreVmFiles and used as the base of the
	 * datastore upload URL.
	 */
	private String serverName = null;
	private Logger vLogger = null;
	/**
	 * Message of the last step that failed, overwritten by each later failure and copied into
	 * restore_xml when a top-level step returns false.
	 */
	private String errorMsg;
	private String detailedErrorMsg;
	/**
	 * Result object serialized to XML on return.
	 */
	private _restore restore_xml = null;

	/**
	 * Seeded from the connected server in the constructor and overwritten by
	 * findTargetResourcepool with the chosen host's version; getVmHwVersion maps it to the VM
	 * hardware version.
	 */
	private String targetHostVersion = "";

	/**
	 * One entry per restored disk, pairing its backup key and name with its name and key after
	 * restore.
	 */
	private ArrayList<DiskMapper> dmapper = null;

	/**
	 * OS type passed to VmxBuilder when a BMR restore builds the vmx from nothing.
	 */
	private String bmrRawOsType;

	/**
	 * Disks to create in the BMR path; reconfigureVirtualMachine also stores the selected disk
	 * list here so addVmDisks can walk it.
	 */
	private ArrayList<VmDiskListing> bmrDiskInfo_xml = null;
	/**
	 * Device keys of the VM's SCSI and IDE controllers, filled by GetControllerDetails; addVmDisks
	 * picks a controller by its index in these lists.
	 */
	private ArrayList<Integer> scsiKeyArr = null;
	private ArrayList<Integer> ideKeyArr = null;
	/**
	 * File names, with the folder stripped, of disks already on the VM, used to keep restored disk
	 * names from clashing.
	 */
	private ArrayList<String> existingDisks = null;
	/**
	 * Devices already placed on SCSI and IDE controllers; addVmDisks increments them as it assigns
	 * each new disk.
	 */
	private int scsiDisk = 0;
	private int ideDisk = 0;
	/**
	 * True once scsiKeyArr holds at least one controller key.
	 */
	private boolean scsiCtrlrAvail = false;

	public Restore(ServiceInstance connection, Logger vLogger) {
		this.connection = connection;
		this.vLogger = vLogger;
		// Starting value only; a restore replaces it with the target host's version.
		targetHostVersion = connection.getAboutInfo().version;
	}

	/**
	 * incrNum 0 selects the full backup and n selects increment n; vmDisksToRestore is a
	 * "@!@"-separated list of backup device keys, blank meaning every disk. Failures do not throw
	 * but end up as the exception inside the returned XML.
	 */
	public String restoreVmFiles(String targetVmName, String backupDirectory, int incrNum, String datacenterName, String dataStoreName, String uniquelogId, boolean isBMR, String vmDisksToRestore) {
		vLogger.debug("========================================================================================================");
		restore_xml = new _restore();

		vLogger.debug("jvSphere Restore - Entry");
		vLogger.debug("juniquelogId - " + uniquelogId);
		vLogger.debug("vmName - {} , directory - {} , incrNum - {} , datacenterName - {} , dataStoreName - {} , logId - {}", targetVmName, backupDirectory, String.valueOf(incrNum), datacenterName, dataStoreName, uniquelogId);

		serverName = connection.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");
		// Later code builds paths by plain concatenation, e.g. backupDirectory +
		// "config_full.zip", so the trailing separator is required.
		if (!backupDirectory.endsWith(File.separator)) {
			backupDirectory += File.separator;
		}

		// Some failure branches (the exception in the register step, a missing SCSI controller)
		// return false without setting a message, so the values reported may be null or left from
		// an earlier step.
		if (!createVmFromVmconfigInfo(targetVmName, backupDirectory, incrNum, datacenterName, dataStoreName, uniquelogId, isBMR, vmDisksToRestore)) {
			// handle error message xml from errorMsg, detailedErrorMsg
			restore_xml.setException(errorMsg, detailedErrorMsg);
		}

		// Runs after success and failure alike, removing from the backup folder the files
		// FileUtils.filterFilesInFolder_Startwith selects.
		cleanupFiles(backupDirectory);

		vLogger.debug("juniquelogId - " + uniquelogId);
		vLogger.debug("jvSphere Restore - Exit");
		vLogger.debug("========================================================================================================");

		return XmlUtils.ObjToXML(restore_xml);
	}

	@SuppressWarnings("unchecked")
	private <E> ArrayList<E> TokenizeDelimiterSeperatedString(String delimSepValue, returnType type) {
		switch (type) {
			case INTEGER :
				ArrayList<Integer> intList = new ArrayList<Integer>();
				for (String delimitedPart : Arrays.asList(delimSepValue.split("@!@"))) {
					intList.add(Integer.parseInt(delimitedPart));
				}
				return (ArrayList<E>) intList;

			// STRING and NONE both keep the parts as text; String.split drops trailing empty parts
			// but keeps inner ones.
			case STRING :
			default :
				ArrayList<String> stringList = new ArrayList<String>();
				stringList.addAll(Arrays.asList(delimSepValue.split("@!@")));
				return (ArrayList<E>) stringList;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean createVmFromVmconfigInfo(String targetVmName, String backupDirectory, int incrNum, String datacenterName, String dataStoreName, String uniquelogId, boolean isBMR, String diskSelected) {

		ArrayList<Integer> disksToRestoreList = null;
		// A blank selection leaves the list null, which below means restore every disk in the
		// backup.
		if (diskSelected.trim().length() > 0) {
			disksToRestoreList = TokenizeDelimiterSeperatedString(diskSelected, returnType.INTEGER);
		}

		Datastore ds = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", dataStoreName);
		if (ds == null) {
			detailedErrorMsg = errorMsg = "Datastore : " + dataStoreName + " not found";
			vLogger.debug("Datastore : " + dataStoreName + " not found");
			return false;
		}

		DatastoreInfo dsInfo = ds.getInfo();

		// Only VMFS datastores report a block size; on other kinds datastoreBlocksize stays unset.
		if (dsInfo instanceof VmfsDatastoreInfo) {
			HostVmfsVolume vmfs = ((VmfsDatastoreInfo) dsInfo).getVmfs();
			restore_xml.datastoreBlocksize = String.valueOf(vmfs.blockSizeMb);
		}

		Datacenter dc = validateDatacenterAndDatastore(datacenterName, dataStoreName, ds);
		if (dc == null) {
			return false;
		}

		try {
			InventoryNavigator in = new InventoryNavigator(dc);
			// The name is checked only inside the datacenter that validateDatacenterAndDatastore
			// returned.
			if (in.searchManagedEntity("VirtualMachine", targetVmName) != null) {
				errorMsg = "Vm Name Already Exists";
				detailedErrorMsg = "Vm Name Already Exists";
				vLogger.debug("Vm Name Already Exists - " + targetVmName);
				return false;
			}
		} catch (RemoteException e) {
			vLogger.debug("createVmFromVmconfigInfo : Exception - {}", e);
			detailedErrorMsg = errorMsg = "Vm Name check failed";
			return false;
		}

		// The folder name may get suffixes to avoid a clash, while the VM is still registered
		// under targetVmName.
		String targetVmFolderName = createFolderForVmRestore(targetVmName, dc, ds, dataStoreName);
		if (targetVmFolderName == null) {
			return false;
		}

		vLogger.debug("Original VmFolderName - {} , Modified VmFolderName - {}", targetVmName, targetVmFolderName);

		Map<String, String> restoredZipFiles = null;
		if (!isBMR) {
			// unzip all config files from backup location
			String configZipFileName = null;
			// incrNum 0 gives "config_full.zip" and 3 gives "config_incr3.zip"; the disk info file
			// below uses the same rule.
			if (incrNum == 0) {
				configZipFileName = "config_full.zip";
			} else {
				configZipFileName = "config_incr" + incrNum + ".zip";
			}
			if (!FileUtils.isFilePresent(backupDirectory)) {
				vLogger.debug("No config file available in location : " + backupDirectory + configZipFileName);
			}
			// As used below, the map goes from the name of an archive entry to the local path it
			// was extracted to.
			restoredZipFiles = FileUtils.unzipFiles(backupDirectory + configZipFileName, backupDirectory);

			if (restoredZipFiles == null) {
				errorMsg = "Uncompress zip file failed";
				detailedErrorMsg = "Uncompress zip file failed";
				vLogger.debug("Uncompress zip file failed");
				return false;
			}
		}

		// finding the pool sets targetHostVersion to the target host's version
		ResourcePool targetRsp = null;
		try {
			// Must run before getVmHwVersion below, since it replaces targetHostVersion with the
			// chosen host's version.
			targetRsp = findTargetResourcepool(dc, ds, dataStoreName);
		} catch (RemoteException re) {
			vLogger.debug("createVmFromVmconfigInfo:findTargetResourcepool : Exception - {}", re);
		}

		if (targetRsp != null) {
			vLogger.debug("Target Resourcepool Name : " + targetRsp.getName());
		} else {
			errorMsg = "Target Resource Pool matching not found";
			detailedErrorMsg = "Target Resource Pool matching not found";
			vLogger.debug("Target Resource Pool matching error in createVmFromVmconfigInfo");
			return false;
		}

		// For example a host version of "6.0.0" gives "11".
		String vmHwVersion = getVmHwVersion(targetHostVersion);

		String iUuid = null;
		do {
			// generate new instanceUuid
			String uid_loc = UUID.randomUUID().toString();
			// When a VM already has this UUID, continue jumps to the loop condition; iUuid is
			// still null, so another UUID is drawn.
			ManagedEntity me = SphereUtils.getVmByUUID(connection, uid_loc);
			if (me == null) {
				iUuid = uid_loc;
			} else {
				continue;
			}
		} while (iUuid == null);
		// Turns the dashed UUID into the vmx form of spaced hex pairs, as convertUuidToVmxFormat
		// shows.
		iUuid = convertUuidToVmxFormat(iUuid);
		vLogger.debug("Generated instanceUuid : " + iUuid);

		if (isBMR) {
			VmxBuilder vmxbuilder = new VmxBuilder(vLogger);
			// vmxStatus[0] equal to "Failed" means vmxStatus[1] is the error text; otherwise
			// vmxStatus[1] is the local path of the built vmx.
			String[] vmxStatus = vmxbuilder.buildVmFile(targetHostVersion, vmHwVersion, targetVmFolderName, bmrRawOsType, iUuid, backupDirectory);
			if (vmxStatus[0].equals("Failed")) {
				detailedErrorMsg = errorMsg = vmxStatus[1];
				return false;
			}
			// No zip is unpacked on the BMR path, so the map starts here holding only the built
			// vmx.
			if (restoredZipFiles == null) {
				restoredZipFiles = new HashMap<String, String>();
			}
			restoredZipFiles.put(targetVmName + ".vmx", vmxStatus[1]);
		}

		String restoredVmxFileName = null;
		String originalVmxFileName = null;
		// The key is the vmx name used on the datastore for upload and registration, and the value
		// is the local file to send.
		for (Map.Entry<String, String> file_map : restoredZipFiles.entrySet()) {
			if (file_map.getKey().endsWith(".vmx")) {
				originalVmxFileName = file_map.getKey();
				restoredVmxFileName = file_map.getValue();
				break;
			}
		}

		if (restoredVmxFileName == null) {
			errorMsg = "Vmx file not found in backup zip";
			detailedErrorMsg = "Vmx file not found in backup zip";
			vLogger.debug("Vmx file not found in backup zip");
			return false;
		}

		// The restored vmx gets the hardware version that fits the target host and the new UUID;
		// bios.uuid is the formatted UUID reversed character by character, and uuid.location is
		// removed.
		if (!isBMR) {
			HashMap<String, String> props_modify_lst = new HashMap<String, String>();
			props_modify_lst.put("virtualHW.version", "\"" + vmHwVersion + "\"");
			props_modify_lst.put("vc.uuid", "\"" + iUuid + "\"");
			props_modify_lst.put("bios.uuid", "\"" + new StringBuffer(iUuid).reverse() + "\"");

			ArrayList<String> props_remove_lst = new ArrayList<String>();
			props_remove_lst.add("uuid.location");

			FileUtils.modifyRemoveValuesAndSavePropFile(restoredVmxFileName, props_modify_lst, props_remove_lst);
		}

		ArrayList<VmDiskListing> diskList_xml = null;

		if (!isBMR) {

			String originalVmDiskInfo;
			if (incrNum == 0) {
				originalVmDiskInfo = "Disks_full.info";
			} else {
				originalVmDiskInfo = "Disks_incr" + incrNum + ".info";
			}

			// The info file is an XML list of VmDisk elements, read through the alias map as
			// VmDiskListing objects holding key, name, size, mode and provisioning.
			String diskListXmlStr = FileUtils.readFileAsString(restoredZipFiles.get(originalVmDiskInfo));
			Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			aliasClass_map.put("VmDisk", VmDiskListing.class);
			ArrayList<VmDiskListing> diskList_backup = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(diskListXmlStr, aliasClass_map);
			ArrayList<VmDiskListing> diskList_selected = null;
			dmapper = new ArrayList<DiskMapper>();
			if (disksToRestoreList != null) {

				// KEEP returns a new list with only the backup disks whose deviceKey was selected,
				// in backup order, e.g. keys [2000, 2001, 2002] with selection [2002, 2000] give
				// [2000, 2002].
				diskList_selected = RemoveDisksUnSelectedForRestore(disksToRestoreList, diskList_backup, filterList.KEEP);
				fillMappingDetails(diskList_selected);
				diskList_xml = diskList_selected;
			} else {
				fillMappingDetails(diskList_backup);
				diskList_xml = diskList_backup;
			}

			// Only thick-provisioned disks count toward the space check; if space falls short, the
			// folder created above is removed.
			if (!isSpaceAvailableInDs(ds, diskList_xml)) {
				// cleanup dsFolder
				deleteDatastoreFolder(dc, ds, targetVmFolderName);
				return false;
			}
		} else {
			dmapper = new ArrayList<DiskMapper>();
			// The BMR disk list comes from setBmrDiskInfo, so it must be set before this call.
			fillMappingDetails(bmrDiskInfo_xml);
			if (!isSpaceAvailableInDs(ds, bmrDiskInfo_xml)) {
				// cleanup dsFolder
				deleteDatastoreFolder(dc, ds, targetVmFolderName);
				return false;
			}
		}

		// uploadConfigFilesToDatastoreFolder
		if (!uploadVmFilesToServer(restoredZipFiles, targetVmFolderName, dc, dataStoreName)) {
			errorMsg = "Uploading config files to server failed";
			detailedErrorMsg = "Uploading config files to server failed";
			vLogger.debug("Uploading config files to server failed");
			return false;
		}

		VirtualMachine vm = null;
		try {
			// The VM is registered from "[datastore] folder/<vmx name>", the same path the upload
			// wrote to.
			if (!registerVM(dc, targetRsp, ds, dataStoreName, targetVmFolderName, targetVmName, originalVmxFileName, restoredVmxFileName)) {
				errorMsg = "Vm Register failed";
				detailedErrorMsg = "Vm Register failed";
				vLogger.debug("Vm Register failed, so exiting...");
				return false;
			}
			InventoryNavigator in = new InventoryNavigator(dc);
			// registerVM returns only a status, so the new VM is found by name in the datacenter.
			vm = (VirtualMachine) in.searchManagedEntity("VirtualMachine", targetVmName);
			if (vm == null) {
				errorMsg = "Restored VM handle not found";
				detailedErrorMsg = "Restored VM handle not found";
				vLogger.debug("Restored VM handle not found");
				return false;
			}
		} catch (Exception e) {
			vLogger.debug("createVmFromVmconfigInfo (2) : Exception - {}", e);
			return false;
		}

		// populate return details
		restore_xml.vmName = vm.getName();
		restore_xml.vmMor = vm.getMOR().val;
		restore_xml.vmuuid = vm.getConfig().instanceUuid;

		if (!isBMR) {
			// BMR adds every disk to the VM's first SCSI controller; the other path swaps each
			// disk defined in the vmx for a new file.
			if (!removeAndReAddVMDisks(vm, dataStoreName, targetVmFolderName, diskList_xml)) {
				errorMsg = "remove and reAdd VM Disks failed";
				detailedErrorMsg = "remove and reAdd VM Disks failed";
				vLogger.debug("remove and reAdd VM Disks failed");
				return false;
			}
		} else {
			if (!addVmDisks(vm, dataStoreName, targetVmFolderName, true)) {
				errorMsg = "Adding VM Disks failed";
				detailedErrorMsg = "Adding VM Disks failed";
				vLogger.debug("Adding VM Disks failed");
				return false;
			}
		}

		vLogger.debug("Creating snapshot for disks writes");
		SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
		// The snapshot's reference is reported so that later disk writes can be made against the
		// VM.
		VirtualMachineSnapshot snap = snapMgr.createSnapshot("sg-snap");
		if (snap == null) {
			detailedErrorMsg = errorMsg = "Snapshot Creation Failed for - sg-snap ";
			vLogger.debug(errorMsg);
			return false;
		}
		restore_xml.snapMor = snap.getMOR().val;
		vLogger.debug("Listing Disks");

		// map the restored disk names to their new device keys
		ArrayList<VmDiskListing> fdiskListing = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, connection.getServerConnection());
		// Names match case-insensitively; a mapper entry whose name finds no disk keeps its backup
		// key as modifiedDiskKey.
		for (VmDiskListing disk : fdiskListing) {
			for (DiskMapper diskMapper : dmapper) {
				if (diskMapper.modifiedDiskName.equalsIgnoreCase(disk.vmDiskName)) {
					diskMapper.modifiedDiskKey = disk.deviceKey;
				}
			}

		}
		restore_xml.mapper = dmapper;
		restore_xml.diskInfo = fdiskListing;

		return true;
	}

	/**
	 * Appends rather than replaces, which is why each caller creates a fresh dmapper first. Both
	 * the original and modified fields start equal; renaming steps and the key mapping after the
	 * snapshot later change the modified ones.
	 */
	private void fillMappingDetails(ArrayList<VmDiskListing> diskList_xml) {

		if (dmapper == null)
			dmapper = new ArrayList<DiskMapper>();
		for (VmDiskListing vmDisks : diskList_xml) {

			DiskMapper diskMapp = new DiskMapper();
			diskMapp.diskKey = diskMapp.modifiedDiskKey = vmDisks.deviceKey;
			diskMapp.diskName = diskMapp.modifiedDiskName = vmDisks.vmDiskName;
			dmapper.add(diskMapp);
		}
	}

	/**
	 * KEEP expects Integer device keys and builds a new list, leaving the input untouched. REMOVE
	 * expects VmDiskListing entries and removes, in place, every item of diskList_xml_loc whose
	 * vmDiskUUID matches one of them, then returns that same list. NONE returns null.
	 */
	private <E> ArrayList<VmDiskListing> RemoveDisksUnSelectedForRestore(ArrayList<E> disksToRestoreList, ArrayList<VmDiskListing> diskList_xml_loc, filterList flist) {
		System.out.println(" Case :: " + flist.toString());
		int tmpKey;
		switch (flist) {
			case KEEP :
				ArrayList<VmDiskListing> restoreList = new ArrayList<VmDiskListing>();
				ListIterator<VmDiskListing> itr = diskList_xml_loc.listIterator();
				while (itr.hasNext()) {
					VmDiskListing dl = itr.next();
					ListIterator<Integer> itrr = (ListIterator<Integer>) disksToRestoreList.listIterator();
					while (itrr.hasNext()) {
						tmpKey = itrr.next();
						System.out.println(" Itrr ::" + tmpKey + " : : " + dl.deviceKey);
						if (tmpKey == dl.deviceKey) {
							restoreList.add(dl);
							break;
						}
					}
				}
				return restoreList;

			// reconfigureAndAddDisks passes the disks from before the restore, so what is left is
			// just the newly added disks.
			case REMOVE :
				itr = diskList_xml_loc.listIterator();
				while (itr.hasNext()) {
					VmDiskListing dl = itr.next();
					ListIterator<VmDiskListing> itrr = (ListIterator<VmDiskListing>) disksToRestoreList.listIterator();
					while (itrr.hasNext()) {

						if (itrr.next().vmDiskUUID.equals(dl.vmDiskUUID)) {
							// Removing through the iterator avoids ConcurrentModificationException
							// and changes the caller's list.
							itr.remove();
							break;
						}
					}
				}
				return diskList_xml_loc;

		}
		return null;
	}

	/**
	 * With a datacenter name, the datastore must appear there under the same name. Without one,
	 * each datacenter is searched and the first that holds a datastore with the same reference
	 * value and name is used. Returns null with errorMsg set on failure, and records the name
	 * argument, which is null after a search, plus the datastore name in restore_xml.
	 */
	private Datacenter validateDatacenterAndDatastore(String datacenterName, String dataStoreName, Datastore ds) {
		boolean isDatastoreFound = false;
		Datacenter dc = null;
		// A standalone host has a single datacenter, so any name given is dropped and the search
		// branch runs.
		if (!SphereUtils.isVcenter(connection)) {
			datacenterName = null;
		}
		if (datacenterName != null && datacenterName.trim().length() > 0) {
			dc = (Datacenter) SphereUtils.getEntityByName(connection, "Datacenter", datacenterName);
			if (dc == null) {
				detailedErrorMsg = errorMsg = "Datacenter : " + datacenterName + " not found";
				vLogger.debug("Datacenter : " + datacenterName + " not found");
				return null;
			}
			ArrayList<ManagedEntity> datastores_lst = SphereUtils.getEntityList(connection, dc, "Datastore");
			for (ManagedEntity me_ds : datastores_lst) {
				Datastore ds_loc = (Datastore) me_ds;
				if (ds_loc.getName().equals(ds.getName())) {
					isDatastoreFound = true;
					break;
				}
			}
		} else {
			ArrayList<ManagedEntity> datacenters = SphereUtils.getEntityList(connection, "Datacenter");
			for (ManagedEntity me_dc : datacenters) {
				dc = (Datacenter) me_dc;
				ArrayList<ManagedEntity> datastores_lst = SphereUtils.getEntityList(connection, dc, "Datastore");
				if (datastores_lst.size() > 0) {
					for (ManagedEntity me_ds : datastores_lst) {
						Datastore ds_loc = (Datastore) me_ds;
						if (ds_loc.getMOR().val.equals(ds.getMOR().val) && ds_loc.getName().equals(ds.getName())) {
							isDatastoreFound = true;
							break;
						}
					}
					if (isDatastoreFound) {
						break;
					}
				}
			}
		}

		if (!isDatastoreFound) {
			// After the search branch, datacenterName is null and appears as "null" in this
			// message.
			detailedErrorMsg = errorMsg = "Datastore : " + dataStoreName + " not found in Datacenter : " + datacenterName;
			vLogger.debug("Datastore : " + dataStoreName + " not found in Datacenter : " + datacenterName);
			return null;
		}
		vLogger.debug("Datacenter Name - " + dc.getName());

		restore_xml.datacenterName = datacenterName;
		restore_xml.datastoreName = dataStoreName;

		return dc;
	}

	/**
	 * Adds CapacityInKB * 1024 bytes for each thick disk and counts thin disks as zero; for
	 * example two thick disks of 10485760 KB need 21474836480 bytes, compared with the datastore's
	 * freeSpace. The 1024L keeps the product in long arithmetic.
	 */
	private boolean isSpaceAvailableInDs(Datastore ds, ArrayList<VmDiskListing> diskList_xml) {
		long spaceNeededInBytes = 0;
		for (VmDiskListing disk_xml : diskList_xml) {
			if (!disk_xml.isThinProvisioned) {
				spaceNeededInBytes += (disk_xml.CapacityInKB * 1024L);
			}
		}
		DatastoreSummary dsSummary = ds.getSummary();
		if (spaceNeededInBytes > dsSummary.freeSpace) {
			DecimalFormat df = new DecimalFormat("#####.###");
			// Both values are shown in GiB with up to three decimals, e.g. 21474836480 bytes shows
			// as "20".
			detailedErrorMsg = errorMsg = "Insufficient disk space on datastore: " + ds.getName() + ", Space Needed: " + df.format((double) spaceNeededInBytes / (1024 * 1024 * 1024)) + " GB" + ", Available Space: " + df.format((double) dsSummary.freeSpace / (1024 * 1024 * 1024)) + " GB";
			vLogger.debug(errorMsg);
			return false;
		}
		return true;
	}

	/**
	 * First appends "Restored" until isFolderExistInDatastore no longer finds the name, e.g. "web"
	 * then "webRestored". If makeDirectory still reports FileAlreadyExists, it appends "ResVm"
	 * until the name is free and tries again. Any other fault returns null with errorMsg set;
	 * otherwise the name actually created is returned.
	 */
	private String createFolderForVmRestore(String targetVmFolderName, Datacenter dc, Datastore ds, String dataStoreName) {

		// append "Restored" until the folder name is not yet used in the datastore
		while (true) {
			if (isFolderExistInDatastore(ds, targetVmFolderName)) {
				targetVmFolderName += "Restored";
			} else break;

		}

		boolean isNewVmName = false;
		do {
			FileManager fileMgr = connection.getFileManager();
			String folderName = "[" + dataStoreName + "] " + targetVmFolderName;
			try {
				fileMgr.makeDirectory(folderName, dc, false);
				isNewVmName = false;
			} catch (RemoteException e) {
				vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", folderName, dc.getName(), dataStoreName);
				vLogger.debug("Ds Folder Creation : Exception - {}", e);
				// Matches only when the fault's toString is exactly this class name; any other
				// text goes to the failure branch.
				if (e.toString().equals("com.vmware.vim25.FileAlreadyExists")) {
					do {
						targetVmFolderName += "ResVm";
						isNewVmName = true;
					} while (isFolderExistInDatastore(ds, targetVmFolderName));
				} else {
					detailedErrorMsg = errorMsg = "Folder creation failed in Datastore " + dataStoreName;
					vLogger.debug("Creating folder " + targetVmFolderName + " in datastore " + dataStoreName + "failed");
					return null;
				}
			}
		} while (isNewVmName);
		return targetVmFolderName;

	}

	/**
	 * Removes "[datastore] path" and waits for the task; failures are only logged, so the caller's
	 * space error stays the reported one.
	 */
	private void deleteDatastoreFolder(Datacenter dc, Datastore ds, String path) {

		FileManager fileMgr = connection.getFileManager();
		try {
			path = "[" + ds.getName() + "] " + path;
			Task deletion = fileMgr.deleteDatastoreFile_Task(path, dc);
			String result = deletion.waitForTask();
			vLogger.debug("deleteDatastoreFolder: " + path + ", Task:" + result);
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("deleteDatastoreFolder : Exception - {}", e);
		}
	}

	private void cleanupFiles(String backupDirectory) {
		vLogger.debug("Cleaning up restored files");
		String[] listOfFiles = FileUtils.filterFilesInFolder_Startwith(backupDirectory);
		FileUtils.deleteFile(listOfFiles, backupDirectory);
	}

	/**
	 * Searches every subfolder of the datastore root for virtual disk files on IDE or SCSI
	 * controllers and compares each result's folder path after "] " with folderName, ignoring
	 * case; for example "[ds1] web" yields "web". A failed task or an exception counts as not
	 * found.
	 */
	private boolean isFolderExistInDatastore(Datastore ds, String folderName) {
		HostDatastoreBrowser dsBrowser = ds.getBrowser();

		// create a search criteria
		VmDiskFileQueryFilter vdiskFilter = new VmDiskFileQueryFilter();
		String[] vdiskFilters = new String[] { "VirtualIDEController", "VirtualSCSIController" };
		vdiskFilter.setControllerType(vdiskFilters);

		VmDiskFileQuery fQuery = new VmDiskFileQuery();
		fQuery.setFilter(vdiskFilter);
		HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
		searchSpec.setQuery(new FileQuery[] { fQuery });
		try {
			Task task = dsBrowser.searchDatastoreSubFolders_Task("[" + ds.getName() + "]", searchSpec);
			if (task.waitForTask() == Task.SUCCESS) {
				TaskInfo tInfo = task.getTaskInfo();
				ArrayOfHostDatastoreBrowserSearchResults searchResult = (ArrayOfHostDatastoreBrowserSearchResults) tInfo.getResult();
				for (HostDatastoreBrowserSearchResults sres : searchResult.getHostDatastoreBrowserSearchResults()) {
					String folderPath = sres.getFolderPath();
					if (folderPath.substring(folderPath.indexOf("] ") + 2).equalsIgnoreCase(folderName)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("isFolderFoundInDatastore : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Every VirtualDisk on the registered VM gets a remove spec. Only those whose key is in
	 * diskList_xml also get an add spec creating a new file on the same controller, so unselected
	 * disks are dropped from the VM. Removal and addition run as two tasks in that order, and the
	 * add is skipped if removal fails.
	 */
	private boolean removeAndReAddVMDisks(VirtualMachine vm, String dataStoreName, String targetVmFolder, ArrayList<VmDiskListing> diskList_xml) {
		// prepare delete VM Disk config spec
		List<VirtualDeviceConfigSpec> diskSpec_removeList = new ArrayList<VirtualDeviceConfigSpec>();
		List<VirtualDeviceConfigSpec> diskSpec_addList = new ArrayList<VirtualDeviceConfigSpec>();
		ArrayList<String> vmDiskNames = new ArrayList<String>();

		for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
			if (device instanceof VirtualDisk) {
				VirtualDisk disk = (VirtualDisk) device;
				VirtualDeviceConfigSpec diskSpec_remove = new VirtualDeviceConfigSpec();
				diskSpec_remove.setOperation(VirtualDeviceConfigSpecOperation.remove);
				diskSpec_remove.setDevice(disk);
				diskSpec_removeList.add(diskSpec_remove);

				for (VmDiskListing disk_xml : diskList_xml) {
					if (disk_xml.deviceKey == disk.key) {
						String originalDiskName = disk_xml.vmDiskName;
						String modifiedDiskName = disk_xml.vmDiskName;
						// Renames a name already used in this batch, e.g. "disk.vmdk" becomes
						// "diskresDisk.vmdk"; only the text before the first dot and the part
						// after it are kept.
						while (vmDiskNames.contains(disk_xml.vmDiskName)) {
							String[] diskNamePair = disk_xml.vmDiskName.split("\\.");
							modifiedDiskName = diskNamePair[0] + "resDisk." + diskNamePair[1];
							disk_xml.vmDiskName = modifiedDiskName;
						}
						// The mapper must carry the new name so the key mapping after the snapshot
						// can find the disk.
						for (DiskMapper mapper : dmapper) {
							if (mapper.diskKey == disk_xml.deviceKey) {
								mapper.diskName = originalDiskName;
								mapper.modifiedDiskName = modifiedDiskName;
								break;
							}
						}
						vmDiskNames.add(modifiedDiskName);
						// Reusing the removed disk's controller key keeps each restored disk on
						// its original controller.
						diskSpec_addList.add(createDiskSpec(disk_xml, disk.controllerKey, dataStoreName, targetVmFolder));
						break;
					}
				}
			}
		}
		vmDiskNames = null;

		VirtualMachineConfigSpec vmConfigSpec_remove = new VirtualMachineConfigSpec();
		vmConfigSpec_remove.setDeviceChange(diskSpec_removeList.toArray(new VirtualDeviceConfigSpec[diskSpec_removeList.size()]));

		VirtualMachineConfigSpec vmConfigSpec_add = new VirtualMachineConfigSpec();
		vmConfigSpec_add.setDeviceChange(diskSpec_addList.toArray(new VirtualDeviceConfigSpec[diskSpec_addList.size()]));

		try {
			// With no file operation set, the remove spec detaches the disks from the VM.
			Task task = vm.reconfigVM_Task(vmConfigSpec_remove);
			if (task.waitForTask() != Task.SUCCESS) {
				errorMsg = "Error while removing disk";
				detailedErrorMsg = "Error while removing disk";
				vLogger.debug("Error while removing disk - Task Failed");
				return false;
			}
			vLogger.debug("Disk(s) removed.");
			task = vm.reconfigVM_Task(vmConfigSpec_add);
			if (task.waitForTask() == Task.SUCCESS) {
				vLogger.debug("Disk(s) added.");
				return true;
			} else {
				errorMsg = "Error while adding disk";
				detailedErrorMsg = "Error while adding disk";
				vLogger.debug("Error while adding disk - Task Failed");
				return false;
			}
		} catch (RemoteException | InterruptedException e) {
			// Exceptions set no message here; the caller supplies its own.
			vLogger.debug("removeAndReAddVMDisks : Exception - {}", e);
		}
		return false;
	}

	/**
	 * Builds an add spec that creates a new flat disk file "[datastore] folder/name" with the
	 * backup's capacity and thin setting. The negative key marks a new device for the server to
	 * number, and the disk mode falls back to "persistent" when the backup has none.
	 */
	private static VirtualDeviceConfigSpec createDiskSpec(VmDiskListing disk_xml, Integer ckey, String dataStoreName, String targetVmFolder) {
		VirtualDeviceConfigSpec diskSpec_add = new VirtualDeviceConfigSpec();
		diskSpec_add.setOperation(VirtualDeviceConfigSpecOperation.add);
		diskSpec_add.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
		VirtualDisk vd = new VirtualDisk();
		vd.setCapacityInKB(disk_xml.CapacityInKB);
		vd.setUnitNumber(-1);
		vd.setKey(-1);
		vd.setControllerKey(ckey);

		VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
		String fullFileName = "[" + dataStoreName + "] " + targetVmFolder + "/" + disk_xml.vmDiskName;
		diskfileBacking.setFileName(fullFileName);

		if (disk_xml.deviceType != null && !disk_xml.deviceType.isEmpty()) {
			diskfileBacking.setDiskMode(disk_xml.deviceType);
		} else {
			diskfileBacking.setDiskMode("persistent");
		}

		diskfileBacking.setThinProvisioned(disk_xml.isThinProvisioned);
		vd.setBacking(diskfileBacking);
		diskSpec_add.setDevice(vd);

		return diskSpec_add;
	}

	/**
	 * Stops at the first failed upload; entries not ending in ".vmx" are skipped.
	 */
	private boolean uploadVmFilesToServer(Map<String, String> restoredZipFiles, String dsVmFolder, Datacenter dc, String dataStoreName) {
		for (Map.Entry<String, String> file_map : restoredZipFiles.entrySet()) {
			String originalFileName = file_map.getKey();

			if (originalFileName.endsWith(".vmx")) {
				String localFilePath = file_map.getValue();
				if (!uploadFileToDatastore(originalFileName, dsVmFolder, localFilePath, dc.getName(), dataStoreName)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean uploadFileToDatastore(String fileName, String vmFolderName, String localFilePath, String datacenterName, String dataStoreName) {
		try {
			// path segments: a space is %20 there, not the form encoding's '+'
			fileName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
			vmFolderName = URLEncoder.encode(vmFolderName, "UTF-8").replace("+", "%20");
			// Query values keep the form encoding, so a space in a datacenter or datastore name is
			// sent as '+'.
			datacenterName = URLEncoder.encode(datacenterName, "UTF-8");
			dataStoreName = URLEncoder.encode(dataStoreName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			vLogger.debug("fileName - {} , folderName - {} , localFilePath - {} , datacenterName - {}, dataStoreName - {}", fileName, vmFolderName, localFilePath, datacenterName, dataStoreName);
			vLogger.debug("uploadFileToDatastore : Exception - {}", e);
			vLogger.debug("URL Encoding failed");
		}
		String serverUrl = serverName + "/folder/" + vmFolderName + "/" + fileName + "?dcPath=" + datacenterName + "&dsName=" + dataStoreName;
		try {
			HttpURLConnection conn = getHTTPConnection(connection.getServerConnection(), serverUrl);
			long fileLen = new File(localFilePath).length();
			// The exact length must be set before getOutputStream so the body is streamed rather
			// than held in memory.
			conn.setFixedLengthStreamingMode((int) fileLen);
			OutputStream out = conn.getOutputStream();
			FileInputStream in = new FileInputStream(new File(localFilePath));
			byte[] buf = new byte[1024];
			int len = 0;

			// Copies the file in 1 KB chunks until read returns -1 at end of file.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			int responseCode = conn.getResponseCode();

			conn.disconnect();
			return responseCode >= 200 && responseCode < 300;
		} catch (Exception e) {
			vLogger.debug("uploadFileToDatastore (2) : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Registers the vmx at "[datastore] folder/<vmx name>" in the datacenter's VM folder as a
	 * regular VM in the given pool, with no host given. Remote faults propagate to the caller.
	 */
	private boolean registerVM(Datacenter dc, ResourcePool rsp, Datastore ds, String dsName, String dsVmFolderName, String targetVmName, String originalVmxfileName, String restoredVmxfileName) throws InvalidProperty, RuntimeFault, RemoteException, InterruptedException {
		vLogger.debug("Registering The Virtual Machine");

		Folder vmFolder = dc.getVmFolder();
		String serverUrl = "[" + dsName + "] " + dsVmFolderName + "/" + originalVmxfileName;
		vLogger.debug("Registering the vm with vmx - " + serverUrl);
		Task taskmor = vmFolder.registerVM_Task(serverUrl, targetVmName, false, rsp, null);
		if (taskmor.waitForTask() == Task.SUCCESS) {
			vLogger.debug("Vm Registered Succesfully");
			return true;
		} else {
			errorMsg = "Vm Registered failed";
			detailedErrorMsg = "Vm Registered failed";
			vLogger.debug("Vm Registered failed");
		}
		return false;
	}

	/**
	 * On a standalone host it picks the pool whose reference value is "ha-root-pool" and takes the
	 * version from the server. Otherwise it picks the first host that sees a datastore with this
	 * name and takes the version from that host. It uses the "Resources" pool under the host's
	 * cluster, or the root pool of a non-clustered compute resource; any other parent gives null.
	 */
	private ResourcePool findTargetResourcepool(Datacenter dc, Datastore ds, String dsName) throws InvalidProperty, RuntimeFault, RemoteException {
		ResourcePool rsp = null;
		if (!SphereUtils.isVcenter(connection)) {
			// standalone host: use its root resource pool
			ManagedEntity me_ary[] = (new InventoryNavigator(dc)).searchManagedEntities("ResourcePool");
			for (ManagedEntity me : me_ary) {
				if (me.getMOR().getVal().equals("ha-root-pool")) {
					rsp = (ResourcePool) me;
					break;
				}
			}

			targetHostVersion = connection.getAboutInfo().getVersion().trim();
			return rsp;
		}

		// match datastore to find corresponding host
		ManagedEntity[] mes_hs = (new InventoryNavigator(dc)).searchManagedEntities("HostSystem");
		HostSystem host = null;
		for (ManagedEntity me : mes_hs) {
			HostSystem host_loc = (HostSystem) me;

			Datastore[] ds_ary = host_loc.getDatastores();
			for (Datastore ds_loc : ds_ary) {
				// Hosts are matched to the datastore by name only.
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
			detailedErrorMsg = errorMsg = "No matching host found for Datastore : " + dsName;
			vLogger.debug("No matching host found for Datastore : " + dsName);
			return null;
		} else {
			targetHostVersion = host.getConfig().getProduct().getVersion().trim();

			if (host.getParent().getMOR().type.equals("ClusterComputeResource")) {

				String ccrMor = host.getParent().getMOR().val;
				ManagedEntity[] mes_rsp = (new InventoryNavigator(dc)).searchManagedEntities("ResourcePool");
				for (ManagedEntity me : mes_rsp) {

					// When several pools match, the last one found wins.
					if (me.getName().equals("Resources") && me.getParent().getMOR().val.equals(ccrMor)) {
						rsp = (ResourcePool) me;
					}
				}
				return rsp;
			} else if (host.getParent().getMOR().type.equals("ComputeResource")) {
				ComputeResource cr = (ComputeResource) (host.getParent());
				rsp = cr.getResourcePool();
			}
			return rsp;
		}
	}

	/**
	 * BMR only: every disk in bmrDiskInfo_xml is created on the first SCSI controller found. With
	 * no SCSI controller it returns false without setting errorMsg.
	 */
	private boolean addVmDisks(VirtualMachine vm, String dataStoreName, String targetVmFolder, boolean isBMR) {
		List<VirtualDeviceConfigSpec> diskSpec_addList = new ArrayList<VirtualDeviceConfigSpec>();

		// getSCSI Controller KEY
		int controllerKey = -1;
		for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
			if (device instanceof VirtualSCSIController) {
				controllerKey = device.key;
				break;
			}
		}
		if (controllerKey < 0) {
			return false;
		}

		for (VmDiskListing disk_xml : bmrDiskInfo_xml) {
			diskSpec_addList.add(createDiskSpec(disk_xml, controllerKey, dataStoreName, targetVmFolder));
		}

		VirtualMachineConfigSpec vmConfigSpec_add = new VirtualMachineConfigSpec();
		vmConfigSpec_add.setDeviceChange(diskSpec_addList.toArray(new VirtualDeviceConfigSpec[diskSpec_addList.size()]));

		try {
			Task task = vm.reconfigVM_Task(vmConfigSpec_add);
			if (task.waitForTask() == Task.SUCCESS) {
				vLogger.debug("Disk(s) added.");
				return true;
			} else {
				errorMsg = "Error while adding disk";
				detailedErrorMsg = "Error while adding disk";
				vLogger.debug("Error while adding disk - Task Failed");
				return false;
			}
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("AddVMDisks : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Picks by version prefix: "5.0" gives 8, "5.1" and "5.5" give 9, "6.0" gives 11, and any
	 * other prefix falls back to 7.
	 */
	private String getVmHwVersion(String hostVersion) {
		String vmHwVersion = "7";
		if (hostVersion.startsWith("5.0")) {
			vmHwVersion = "8";
		} else if (hostVersion.startsWith("5.1")) {
			vmHwVersion = "9";
		} else if (hostVersion.startsWith("5.5")) {
			vmHwVersion = "9";
		} else if (hostVersion.startsWith("6.0")) {
			vmHwVersion = "11";
		}
		return vmHwVersion;
	}

	/**
	 * Keeps the list itself; later steps change its entries, such as disk names and controller
	 * defaults.
	 */
	public void setBmrDiskInfo(ArrayList<VmDiskListing> diskInfo) {
		bmrDiskInfo_xml = diskInfo;
	}

	public void setBmrRawOsType(String bmrRawOsType) {
		this.bmrRawOsType = bmrRawOsType;
	}

	/**
	 * Removes the dashes and joins the 32 hex digits in pairs separated by spaces, with a dash
	 * after the eighth pair; for example "0123456789abcdef0123456789abcdef" becomes "01 23 45 67
	 * 89 ab cd ef-01 23 45 67 89 ab cd ef". The trailing space after the last pair is trimmed.
	 */
	private String convertUuidToVmxFormat(String uuid) {
		uuid = uuid.replace("-", "");
		StringBuilder strbldr = new StringBuilder();

		for (int i = 0; i < uuid.length(); i = i + 2) {
			strbldr.append(uuid.subSequence(i, i + 2));
			if (i == 14) {
				strbldr.append("-");
			} else {
				strbldr.append(" ");
			}
		}

		return strbldr.toString().trim();
	}

	/**
	 * Reuses the SOAP session's cookie so the upload runs as the same logged-in session. The
	 * caller must set the streaming length before opening the output stream.
	 */
	private static HttpURLConnection getHTTPConnection(ServerConnection sc, String urlString) throws Exception {
		// get the session cookie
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

	/**
	 * The disk, datastore and datacenter arguments are each "@!@"-separated; the i-th datastore
	 * receives the i-th selected disk. Backup files are cleaned up only when the VM is found.
	 */
	protected String restoreVMDisk(ServiceInstance si, String targetVM, String backupDirectory, String diskSelectedForRestore, int incrNum, String datastoreName, String dataCenterName) {
		restore_xml = new _restore();

		ArrayList<Integer> disksToRestoreList = null;

		ArrayList<String> datastoreList = null;

		ArrayList<String> datacenterList = null;
		if (diskSelectedForRestore.trim().length() > 0) {
			disksToRestoreList = TokenizeDelimiterSeperatedString(diskSelectedForRestore, returnType.INTEGER);
		}
		if (datastoreName.trim().length() > 0) {
			datastoreList = TokenizeDelimiterSeperatedString(datastoreName, returnType.STRING);
		}
		if (dataCenterName.trim().length() > 0) {
			datacenterList = TokenizeDelimiterSeperatedString(dataCenterName, returnType.STRING);
		}

		VirtualMachine vm = (VirtualMachine) SphereUtils.getEntityByName(si, "VirtualMachine", targetVM);
		if (vm == null) {
			restore_xml.setException("Virtual Machine Not Found", "Virtual Machine Not Found");
		} else {
			if (!reconfigureAndAddDisks(si, vm, backupDirectory, disksToRestoreList, incrNum, datastoreList, datacenterList)) {
				restore_xml.setException(errorMsg, detailedErrorMsg);
			}
			cleanupFiles(backupDirectory);
		}
		return XmlUtils.ObjToXML(restore_xml);
	}

	/**
	 * Reads the VM's home datastore and folder from its vmx path and prepares the VM (unzip, space
	 * checks, folders, power off). It then takes a protective snapshot, adds the disks, and takes
	 * the "sg-snap" snapshot. If adding disks or the final snapshot fails, it reverts to and
	 * deletes the protective snapshot. The report lists only the disks that were added.
	 */
	private boolean reconfigureAndAddDisks(ServiceInstance si, VirtualMachine vm, String backupDirectory, ArrayList<Integer> disksToRestoreList, int incrNum, ArrayList<String> datastoreList, ArrayList<String> dataCenterList) {
		if (vm == null) {
			errorMsg = "Virtual Machine not Found";
			detailedErrorMsg = "Virtual Machine not Found";
			vLogger.debug("Virtual Machine not Found");
			restore_xml.setException("Virtual Machine not Found ", "Virtual Machine not Found ");
			return false;
		}
		// For example "[ds1] vm1/vm1.vmx" gives ["ds1", "vm1", "vm1.vmx"].
		String[] names = parseDatastoreAndFolderAndFilename(vm.getConfig().getFiles().vmPathName);
		System.out.println(names.length);
		if (!reconfigureVirtualMachine(vm, backupDirectory, disksToRestoreList, incrNum, datastoreList, dataCenterList))
			return false;

		vLogger.debug("Listing Disks");
		// This listing of the disks present before the add is later removed from the final
		// listing.
		ArrayList<VmDiskListing> pdiskListing = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, si.getServerConnection());
		vLogger.debug("Creating snapshot for disks writes");
		SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
		VirtualMachineSnapshot snap = snapMgr.createSnapshot("sg-protective-snap");

		if (snap == null) {
			errorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
			detailedErrorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
			vLogger.debug(errorMsg);
			restore_xml.setException(errorMsg, errorMsg);
			return false;
		}

		if (names.length == 3) {
			if (!addVmDisks(vm, names[0], names[1], datastoreList)) {
				errorMsg = "addVmDisks Failed ";
				detailedErrorMsg = "addVmDisks Failed ";

				// Reverting to the protective snapshot undoes the partly applied disk changes.
				if (!SphereUtils.revertAndDeleteSnapshot(vm.getConfig().instanceUuid, "sg-protective-snap", vm.getName(), vLogger, si)) {
					errorMsg = "Revert and delete Protective SnapShot Failed ";
					detailedErrorMsg = "Revert and delete Protective SnapShot Failed ";
				}
				return false;

			}
		}

		vLogger.debug("Creating snapshot for disks writes");
		snap = snapMgr.createSnapshot("sg-snap");
		if (snap == null) {
			errorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
			detailedErrorMsg = "Snapshot Creation Failed for - sg-protective-snap ";
			vLogger.debug(errorMsg);
			if (!SphereUtils.revertAndDeleteSnapshot(vm.getConfig().instanceUuid, "sg-protective-snap", vm.getName(), vLogger, si)) {
				errorMsg = "Revert and delete Protective SnapShot Failed ";
				detailedErrorMsg = "Revert and delete Protective SnapShot Failed ";
			}
			return false;
		}
		restore_xml.snapMor = snap.getMOR().val;

		// map the restored disk names to their new device keys
		ArrayList<VmDiskListing> fdiskListing = SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, si.getServerConnection());
		for (VmDiskListing disk : fdiskListing) {
			for (DiskMapper diskMapper : dmapper) {
				if (diskMapper.modifiedDiskName.equalsIgnoreCase(disk.vmDiskName)) {
					diskMapper.modifiedDiskKey = disk.deviceKey;
				}
			}

		}
		// Dropping every disk whose UUID was already present leaves only the newly added disks in
		// the report.
		fdiskListing = RemoveDisksUnSelectedForRestore(pdiskListing, fdiskListing, filterList.REMOVE);
		// Reports the VM's home datastore and its datacenter, not the datastores the disks went
		// to.
		Datastore ds = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", names[0]);
		if (ds == null) {
			detailedErrorMsg = errorMsg = "Datastore : " + names[0] + " not found";

			vLogger.debug("Datastore : " + names[0] + " not found");
		}

		Datacenter dc = validateDatacenterAndDatastore(null, names[0], ds);
		if (dc != null) {
			restore_xml.datacenterName = dc.getName();
		}
		restore_xml.diskInfo = fdiskListing;
		restore_xml.datastoreName = names[0];
		restore_xml.mapper = dmapper;

		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean reconfigureVirtualMachine(VirtualMachine vm, String backupDirectory, ArrayList<Integer> disksToRestoreList, int incrNum, ArrayList<String> datastoreList, ArrayList<String> datacenterList) {
		if (!backupDirectory.endsWith(File.separator)) {
			backupDirectory += File.separator;
		}
		String configZipFileName = null;
		if (incrNum == 0) {
			configZipFileName = "config_full.zip";
		} else {
			configZipFileName = "config_incr" + incrNum + ".zip";
		}
		if (!FileUtils.isFilePresent(backupDirectory)) {
			vLogger.debug("No config file available in location : " + backupDirectory + configZipFileName);
		}
		Map<String, String> restoredZipFiles = FileUtils.unzipFiles(backupDirectory + configZipFileName, backupDirectory);

		if (restoredZipFiles == null) {
			errorMsg = "Uncompress zip file failed";
			detailedErrorMsg = "Uncompress zip file failed";
			vLogger.debug("Uncompress zip file failed");
			restore_xml.setException("Configutation files not found ", "Configutation files not found ");
			return false;
		}

		String originalVmDiskInfo;
		if (incrNum == 0) {
			originalVmDiskInfo = "Disks_full.info";
		} else {
			originalVmDiskInfo = "Disks_incr" + incrNum + ".info";
		}

		// Fields describing the VM are filled here so they appear in the XML even if a later step
		// fails.
		String diskListXmlStr = FileUtils.readFileAsString(restoredZipFiles.get(originalVmDiskInfo));
		// populate return details

		restore_xml.vmName = vm.getName();
		restore_xml.vmMor = vm.getMOR().val;
		restore_xml.vmuuid = vm.getConfig().instanceUuid;

		Map<String, Class> aliasClass_map = new HashMap<String, Class>();
		aliasClass_map.put("VmDisk", VmDiskListing.class);
		ArrayList<VmDiskListing> diskList_xml = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(diskListXmlStr, aliasClass_map);

		// keep only the disks selected for restore
		if (disksToRestoreList != null) {
			// datastoreList is matched to disks by index, so the order of the disk list matters.
			diskList_xml = RemoveDisksUnSelectedForRestore(disksToRestoreList, diskList_xml, filterList.KEEP);
			// in the order selected, as the datastores are
			ArrayList<VmDiskListing> diskList_selected = new ArrayList<VmDiskListing>();
			// For example selection [2001, 2000] with datastores [dsA, dsB] places disk 2001 on
			// dsA and disk 2000 on dsB.
			for (Integer devKey : disksToRestoreList)
				for (VmDiskListing disk_xml : diskList_xml)
					if (disk_xml.deviceKey == devKey)
						diskList_selected.add(disk_xml);
			diskList_xml = diskList_selected;
		}

		// This check counts thin and thick disks alike, summed per target datastore.
		if (!isSpaceAvailableForDisksInDataStore(diskList_xml, datastoreList, disksToRestoreList)) {
			restore_xml.setException(errorMsg, detailedErrorMsg);
			return false;
		}
		// remove duplicate datastore names
		ArrayList<String> dataStoreListobj = new ArrayList<String>(datastoreList);
		// A HashSet loses order, which is harmless because each datastore below is handled on its
		// own.
		HashSet<String> templist = new HashSet<String>();
		templist.addAll(dataStoreListobj);
		dataStoreListobj.clear();
		dataStoreListobj.addAll(templist);

		for (int dsInx = 0; dsInx < dataStoreListobj.size(); dsInx++) {
			String targetVmFolderName = vm.getName();

			Datastore ds = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", dataStoreListobj.get(dsInx));
			if (ds == null) {
				detailedErrorMsg = errorMsg = "Datastore : " + dataStoreListobj.get(dsInx) + " not found";
				vLogger.debug("Datastore : " + dataStoreListobj.get(dsInx) + " not found");
				return false;
			}

			// The datacenter is found by searching, since only the datastore name is known here.
			Datacenter dc = validateDatacenterAndDatastore(null, dataStoreListobj.get(dsInx), ds);

			// only the disks restored to this datastore; the folder is the VM's own, so it is not deleted
			ArrayList<VmDiskListing> diskList_ds = new ArrayList<VmDiskListing>();
			// Bounded by both lists, so pairs without a partner are ignored.
			for (int resIdx = 0; resIdx < diskList_xml.size() && resIdx < datastoreList.size(); resIdx++) {
				if (datastoreList.get(resIdx).equals(dataStoreListobj.get(dsInx))) {
					diskList_ds.add(diskList_xml.get(resIdx));
				}
			}
			// The second check per datastore counts only thick disks, as isSpaceAvailableInDs
			// does.
			if (!isSpaceAvailableInDs(ds, diskList_ds)) {
				return false;
			}
			if (!createFolderForDiskRestore(targetVmFolderName, dc, ds, dataStoreListobj.get(dsInx))) {
				return false;
			}

		}

		dmapper = new ArrayList<DiskMapper>();
		fillMappingDetails(diskList_xml);
		// addVmDisks walks bmrDiskInfo_xml, so the selected list is stored there in the same order
		// as datastoreList.
		setBmrDiskInfo(diskList_xml);

		// Resets and fills the controller keys, disk counters and existing disk names that
		// addVmDisks relies on, so it must run first.
		GetControllerDetails(vm);
		try {
			// Any exception from powering off becomes the reported error.
			SphereUtils.powerOffVmTask(vm);
			return true;
		} catch (Exception e) {
			restore_xml.setException(e.getMessage(), e.getMessage());
			return false;
		}
	}

	/**
	 * Counts the requested disks per controller type, writing "scsi" into entries that have none,
	 * and compares them with the controllers' capacity. Each SCSI controller is taken to hold 15
	 * disks: with one controller, 14 existing SCSI disks and 2 requested, 15 < 16 gives true.
	 * Needs GetControllerDetails to have filled scsiKeyArr.
	 */
	private boolean isGuestShutDownRequired(ArrayList<Integer> disksToRestoreList, ArrayList<VmDiskListing> diskList_xml) {
		boolean toRet = false;
		int reqideCtlr = 0, reqscsiCtlr = 0;
		for (VmDiskListing diskobj : diskList_xml) {
			diskobj.diskController = diskobj.diskController == null ? "scsi" : diskobj.diskController;

			if (diskobj.diskController.equalsIgnoreCase("ide")) {
				reqideCtlr++;
			} else {
				reqscsiCtlr++;
			}
		}
		if (ideDisk + reqideCtlr > 4) {
			if (scsiKeyArr.size() * 15 < (4 - (ideDisk + reqideCtlr))) {
				toRet = true;
			}

		}
		if (scsiKeyArr.size() * 15 < reqscsiCtlr + scsiDisk) {
			toRet = true;

		}
		return toRet;
	}

	/**
	 * For example "[ds1] a/b/c.vmdk" gives ["ds1", "a/b", "c.vmdk"] and "[ds1] c.vmdk" gives
	 * ["ds1", null, "c.vmdk"]; the +2 skips the "] " after the datastore name.
	 */
	private static String[] parseDatastoreAndFolderAndFilename(String directoryName) {

		/*
		 * This method will split path /folder/filename String array[0] holds
		 * the datastore and String array[1] holds the Folder and
		 * String[2]holds the filename (vm:rhel-16_002) or
		 * vm:rhel-16_002/disk16-001.vmdk that is parsed and filled into this.
		 */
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
	 * For each disk in bmrDiskInfo_xml it picks a name not yet on the VM, updates the mapper,
	 * chooses a controller, and creates the file in targetVmFolder on the datastore at the same
	 * index in datastoreList. All disks are then added in one reconfigure task; dataStoreName
	 * itself is not used for placement.
	 */
	private boolean addVmDisks(VirtualMachine vm, String dataStoreName, String targetVmFolder, ArrayList<String> datastoreList) {

		List<VirtualDeviceConfigSpec> diskSpec_addList = new ArrayList<VirtualDeviceConfigSpec>();
		// IDE slots are limited to four devices; beyond that the disks go to SCSI
		if (ideDisk + bmrDiskInfo_xml.size() > 4) {
			System.out.println("Ide Slot full converting disk to scsi");
			{
				if (!scsiCtrlrAvail) {
					// no SCSI controller present yet, add one
					System.out.println("Need to add scsi controller");
					// The VM config is read again afterwards so the new controller's key reaches
					// scsiKeyArr.
					AddScsiController(vm);
					for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
						if (device instanceof VirtualSCSIController) {
							scsiKeyArr.add(device.key);
							scsiCtrlrAvail = true;

						}
					}
				}

			}

		}

		int controllerKey = -1;
		int datastorePos = 0;
		for (VmDiskListing disk_xml : bmrDiskInfo_xml) {
			controllerKey = -1;
			System.out.println(disk_xml.diskController);
			int i = 1;
			String modifiedDiskName = disk_xml.vmDiskName;
			// "disk1.vmdk" becomes "disk1_1.vmdk" and, if that is taken too, "disk1_1_2.vmdk",
			// always ending in ".vmdk". The attempt stops after 63 tries.
			while (existingDisks.contains(disk_xml.vmDiskName)) {
				modifiedDiskName = modifiedDiskName.substring(0, disk_xml.vmDiskName.lastIndexOf("."));
				modifiedDiskName = disk_xml.vmDiskName = modifiedDiskName.concat("_").concat(String.valueOf(i)).concat(".vmdk");
				i++;
				if (i == 64)
					break;
			}
			// Recording the chosen name keeps later disks in this batch from taking it.
			existingDisks.add(modifiedDiskName);
			for (DiskMapper diskMapper : dmapper) {
				if (diskMapper.diskKey == disk_xml.deviceKey) {
					diskMapper.modifiedDiskName = modifiedDiskName;
				}
			}
			System.out.print(disk_xml.diskController);

			disk_xml.diskController = disk_xml.diskController == null ? "scsi" : disk_xml.diskController;
			System.out.println(": After :" + disk_xml.diskController);

			// IDE is used only while fewer than four IDE devices exist; ideDisk % 2 alternates
			// between the first two IDE controller keys, e.g. ideDisk 1 picks ideKeyArr[1].
			if (disk_xml.diskController.equalsIgnoreCase("ide") && ideDisk < 4) {
				controllerKey = ideKeyArr.get((int) Math.ceil(ideDisk % 2));
				ideDisk = ideDisk + 1;
			} else {

				if (!scsiCtrlrAvail) {
					// collect the keys of the SCSI controllers now present

					for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
						if (device instanceof VirtualSCSIController) {
							scsiKeyArr.add(device.key);
							scsiCtrlrAvail = true;

						}
					}
				}

				// Integer division places 15 disks per controller, counting existing ones:
				// scsiDisk 0-14 uses the first SCSI controller, and 16 uses the second.
				controllerKey = scsiKeyArr.get((int) Math.ceil(scsiDisk / 15));
				scsiDisk = scsiDisk + 1;
			}

			vLogger.debug("Number of Scsi disks : " + scsiDisk + ": number of Ide Disks :" + ideDisk);
			vLogger.debug("Controller Type Being Added is :: " + disk_xml.diskController + " :: ControllerKey is :: " + controllerKey);
			diskSpec_addList.add(createDiskSpec(disk_xml, controllerKey, datastoreList.get(datastorePos++), targetVmFolder));

		}

		VirtualMachineConfigSpec vmConfigSpec_add = new VirtualMachineConfigSpec();
		vmConfigSpec_add.setDeviceChange(diskSpec_addList.toArray(new VirtualDeviceConfigSpec[diskSpec_addList.size()]));

		try {
			Task task = vm.reconfigVM_Task(vmConfigSpec_add);
			if (task.waitForTask() == Task.SUCCESS) {
				vLogger.debug("Disk(s) added.");
				return true;
			} else {
				errorMsg = "Error while adding disk";
				detailedErrorMsg = "Error while adding disk";
				vLogger.debug("Error while adding disk - Task Failed");
				return false;
			}
		} catch (RemoteException | InterruptedException e) {
			vLogger.debug("AddVMDisks : Exception - {}", e);
			return false;
		}
	}

	/**
	 * Adds an LSI Logic SCSI controller to the VM's PCI controller on the lowest free bus number,
	 * e.g. buses {0, 1} in use give bus 2. Returns false without a reconfigure when there is no
	 * PCI controller.
	 */
	protected boolean AddScsiController(VirtualMachine vm) {

		VirtualMachineConfigInfo vmConfig = vm.getConfig();
		VirtualPCIController pci = null;

		Set<Integer> scsiBuses =

		new HashSet<Integer>();

		for (VirtualDevice vmDevice : vmConfig.getHardware().getDevice()) {
			if (vmDevice instanceof VirtualPCIController) {
				pci = (VirtualPCIController) vmDevice;
			} else if (vmDevice instanceof VirtualSCSIController) {
				VirtualSCSIController ctrl = (VirtualSCSIController) vmDevice;
				scsiBuses.add(ctrl.getBusNumber());
			}
		}

		if (pci == null) {
			restore_xml.vException.message = "No PCI controller found";
			restore_xml.vException.message = "No PCI controller found for Adding SCSI controller";
			return false;
		}

		VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
		VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
		deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

		VirtualLsiLogicController scsiCtrl = new VirtualLsiLogicController();
		scsiCtrl.setKey(-1);
		scsiCtrl.setControllerKey(pci.getKey());
		scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
		// Always ends, since only a finite set of bus numbers is in use.
		for (int i = 0;; i++) {
			if (!scsiBuses.contains(i)) {
				scsiCtrl.setBusNumber(i);
				break;
			}
		}

		deviceSpec.setDevice(scsiCtrl);
		vmSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { deviceSpec });

		try {
			Task task = vm.reconfigVM_Task(vmSpec);
			if (task.waitForTask() == Task.SUCCESS) {
				vLogger.debug("Disk(s) added.");
				return true;
			} else {
				errorMsg = "Error while Scsi controller";
				detailedErrorMsg = "Error while Scsi controller";
				vLogger.debug("Error while adding SCSI controller  - Task Failed");
				return false;
			}
		} catch (RemoteException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Rebuilds all controller state from the current device list. A disk counts toward scsiDisk or
	 * ideDisk only if its controller appeared earlier in the list, and every CD-ROM counts as an
	 * IDE device.
	 */
	private boolean GetControllerDetails(VirtualMachine vm) {

		scsiKeyArr = new ArrayList<Integer>();
		ideKeyArr = new ArrayList<Integer>();
		existingDisks = new ArrayList<String>();
		ideDisk = 0;
		scsiDisk = 0;
		scsiCtrlrAvail = false;
		for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {

			if (device instanceof VirtualSCSIController) {// Scsi Controller
				scsiKeyArr.add(device.key);
				scsiCtrlrAvail = true;
			} else if (device instanceof VirtualIDEController) {
				ideKeyArr.add(device.key);
			} else if (device instanceof VirtualDisk) {

				VirtualDisk vd = (VirtualDisk) device;
				VirtualDeviceBackingInfo vdbi = vd.getBacking();
				if (vdbi instanceof VirtualDeviceFileBackingInfo) {
					VirtualDeviceFileBackingInfo vdfbi = (VirtualDeviceFileBackingInfo) vdbi;
					// Stores the part after the first '/', e.g. "[ds1] vm1/disk1.vmdk" gives
					// "disk1.vmdk", to match the folder-free names used in addVmDisks.
					String diskPath = SphereUtils.getParentDeviceFile(vdfbi).getFileName();
					existingDisks.add(diskPath.substring(diskPath.indexOf("/") + 1));
				}

				if (scsiKeyArr.contains(device.controllerKey)) {
					scsiDisk++;
				} else if (ideKeyArr.contains(device.controllerKey)) {
					ideDisk++;
				}
			} else if (device instanceof VirtualCdrom) {

				ideDisk++;
			}
		}

		return true;

	}

	/**
	 * An existing folder counts as success, since disks go into the VM's own folder; other faults
	 * return false without setting errorMsg.
	 */
	private boolean createFolderForDiskRestore(String targetVmFolderName, Datacenter dc, Datastore ds, String dataStoreName) {

		FileManager fileMgr = connection.getFileManager();
		String folderName = "[" + dataStoreName + "] " + targetVmFolderName;
		try {
			fileMgr.makeDirectory(folderName, dc, false);
			return true;

		} catch (RemoteException e) {
			vLogger.debug("Ds Folder Creation : folder Name - {} , datacenter - {} , datastore - {}", folderName, dc.getName(), dataStoreName);
			vLogger.debug("Ds Folder Creation : Exception - {}", e);
			if (e.toString().equals("com.vmware.vim25.FileAlreadyExists")) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Checks that every target datastore has room for the disks restored to it.
	 * 
	 * @param diskList_xml
	 * @param datastoreList
	 * @param disksSelected
	 * @return true or false
	 */

	private boolean isSpaceAvailableForDisksInDataStore(ArrayList<VmDiskListing> diskList_xml, ArrayList<String> datastoreList, ArrayList<Integer> disksSelected) {

		// Pairs datastore i with selected key i and adds up CapacityInKB * 1024 bytes per
		// datastore, thin disks included; for example two disks of 1048576 KB on dsA need
		// 2147483648 bytes there. disksSelected must be at least as long as datastoreList. The
		// first datastore without enough free space, or one not found, sets errorMsg and returns
		// false.
		HashMap<String, Double> ds_SpaceNeeded = new HashMap<String, Double>();
		for (int resIdx = 0; resIdx < datastoreList.size(); resIdx++) {
			int devKey = disksSelected.get(resIdx);
			String dataStore = datastoreList.get(resIdx);

			for (VmDiskListing disk_xml : diskList_xml) {

				if (devKey == disk_xml.deviceKey) {

					if (!ds_SpaceNeeded.containsKey(dataStore)) {

						if (disk_xml.deviceKey == devKey) {

							double capacity = disk_xml.CapacityInKB * 1024.0;
							ds_SpaceNeeded.put(dataStore, capacity);
						}
					} else {

						double capacity = ds_SpaceNeeded.get(dataStore);
						ds_SpaceNeeded.put(dataStore, capacity + disk_xml.CapacityInKB * 1024.0);
					}

				}

			}

		}
		for (Map.Entry<String, Double> ds_space_req : ds_SpaceNeeded.entrySet()) {

			String dsName = ds_space_req.getKey();
			Datastore dsObj = (Datastore) SphereUtils.getEntityByName(connection, "Datastore", dsName);
			if (dsObj == null) {
				detailedErrorMsg = errorMsg = "Datastore : " + dsName + " not found";
				vLogger.debug("Datastore : " + dsName + " not found");
				return false;
			}
			double spaceNeededInBytes = ds_space_req.getValue();
			DatastoreSummary dsSummary = dsObj.getSummary();
			if (spaceNeededInBytes > dsSummary.freeSpace) {
				DecimalFormat df = new DecimalFormat("#####.###");
				detailedErrorMsg = errorMsg = "Insufficient disk space on datastore: " + dsObj.getName() + ", Space Needed: " + df.format(spaceNeededInBytes / (1024 * 1024 * 1024)) + " GB" + ", Available Space: " + df.format((double) dsSummary.freeSpace / (1024 * 1024 * 1024)) + " GB";
				vLogger.debug(errorMsg);
				return false;

			}

		}
		return true;
	}

	/**
	 * NONE is tokenized the same way as STRING.
	 */
	private enum returnType {
		INTEGER, STRING, NONE;
	}

	/**
	 * NONE makes RemoveDisksUnSelectedForRestore return null.
	 */
	private enum filterList {
		KEEP, REMOVE, NONE;
	}
}
