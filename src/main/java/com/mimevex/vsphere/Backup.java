/*
 * Backs up a vSphere virtual machine's configuration file and changed-block metadata into a local
 * folder, and reports the outcome as XML. backupVmFiles wraps performBackupVmFiles, which runs the
 * steps in order and stops at the first failure. The steps are: find the VM, clear leftover
 * snapshots, check the hardware version, prepare change tracking, optionally install a guest tool,
 * snapshot, download the .vmx through the datastore HTTP folder listing, query changed areas per
 * disk, write blockinfo and disk info files, and zip them. Failing steps set errorMsg and
 * detailedErrorMsg, which are copied into the _backup result. savedFileList is instance state
 * built up during a run; downloadBackupFiles clears it, so it must run before the block info files
 * are added.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class Backup {
	
	/**
	 * Fragments matched against hrefs in each folder listing; the listing scan stops once the
	 * number of recorded downloads equals this array's length, and downloadBackupFiles requires
	 * this exact entry to have been downloaded.
	 */
	private static String[] filesToBeDownloaded = {"%2evmx?"};
	/**
	 * Maps each local file path to the name it gets inside the zip; filled by getHtmlFile and by
	 * the blockinfo and disk info writes, then handed to FileUtils.zipFiles.
	 */
	private Map<String, String> savedFileList = new HashMap<String, String>(); 
	/**
	 * Names of the blockinfo and disk info files, passed to zipFiles together with savedFileList;
	 * entries are appended during each run.
	 */
	private ArrayList<String> eliminatedFilesFromZipDeletion = new ArrayList<String>();
	private ServiceInstance connection = null;
	private Logger vLogger = null;
	/**
	 * Set by whichever step fails; backupVmFiles copies both into the result only when
	 * performBackupVmFiles returns false.
	 */
	private String errorMsg;
	private String detailedErrorMsg;
	
	/**
	 * Result object, recreated on every backupVmFiles call and filled in as steps succeed, so a
	 * failed run still reports the VM details gathered before the failure.
	 */
	private _backup backup_xml = null;

	public Backup(ServiceInstance connection, Logger vLogger) {
		this.connection = connection;
		this.vLogger = vLogger;
	}

	/**
	 * Public entry point. An incrNum of 0 means a full backup and a positive number means that
	 * incremental. It always returns the serialized _backup, with the exception fields set when a
	 * step failed.
	 */
	public String backupVmFiles(String vmUuid, String localDirectory,
			String diskInfoDirectory, int incrNum, String uniquelogId,
			String vmGuestUserName, String vmGuestPassword, boolean truncateAppLog, int isGuestToolInstalled,boolean canResetCBT) {

		vLogger.debug("========================================================================================================");
		backup_xml = new _backup();		
		vLogger.debug("jvSphere Backup - Entry");
		vLogger.debug("juniquelogId - " + uniquelogId);

		vLogger.debug("vmUuid - {} , Directory - {} , diskInfoDirectory - {}, incrNum - {} , logId - {}",
						vmUuid, localDirectory, diskInfoDirectory, incrNum, uniquelogId	);
		
		if (!performBackupVmFiles(vmUuid, localDirectory, diskInfoDirectory, incrNum, uniquelogId, vmGuestUserName, vmGuestPassword, truncateAppLog, isGuestToolInstalled, canResetCBT)) {
			backup_xml.setException(this.errorMsg, this.detailedErrorMsg);
		}
		
		vLogger.debug("juniquelogId - " + uniquelogId);
		vLogger.debug("vSphere Backup - Exit");
		vLogger.debug("========================================================================================================");
		
		return XmlUtils.ObjToXML(backup_xml);
	}

	/**
	 * Returns false at the first failing step after setting errorMsg and detailedErrorMsg; true
	 * only after the zip is written and old .info files are removed.
	 */
	private Boolean performBackupVmFiles(String vmUuid, String localDirectory,
			String diskInfoDirectory, int incrNum, String uniquelogId, String vmGuestUserName, String vmGuestPassword, boolean truncateAppLog, int isGuestToolInstalled,boolean canResetCBT) {
		
		System.out.println("performBackupVmFiles"+isGuestToolInstalled);
		// Get the VM and DataCenter based on the VmUUID
		Map<String, ManagedEntity> map_Vm_Dc = SphereUtils.getVmAndDatacenter(connection, vmUuid);
		// An empty map means no VM with this UUID was found; otherwise the map holds the VM under
		// "VM" and its datacenter under "DC".
		if (map_Vm_Dc.isEmpty()) {
			errorMsg = "Vm not found";
			detailedErrorMsg = "Vm not found";
			
			vLogger.debug("Vm not found - {}", vmUuid);
			return false;
		}
		VirtualMachine vm = (VirtualMachine) map_Vm_Dc.get("VM");
		Datacenter dc = (Datacenter) map_Vm_Dc.get("DC");
		vLogger.debug("VM:" + vm.getName() + ", DC:" + dc.getName());
		
		// Identity fields are filled early so that even a failed backup reports which VM it
		// concerned.
		backup_xml.vmMor = vm.getMOR().val;
		backup_xml.vmName = vm.getName();
		backup_xml.datacenterName = dc.getName();
		
		SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
		
		//Delete older snapshots "sgsnap" and "sgstununstun" if any before next backup
		List<String> snapList = snapMgr.getAllSnapshotNameList();
		
		if (snapList == null) {
			vLogger.debug("Previous snaps found : Empty");
		} else {
			vLogger.debug("Previous snaps found : " + snapList.toString());
		}
		
		// Snapshots with either name left from an earlier run are deleted before a new "sgsnap" is
		// taken later in this method.
		String snapNames[] = { "sgsnap", "sgstununstun" };
		for (String snapName : snapNames) {
			if (snapList != null && snapList.contains(snapName)) {
				snapMgr.deleteSnapshot(snapName);
			}
		}
		
		
		// Both directories are normalized to end with a separator because later paths are built by
		// plain concatenation, such as localDirectory + diskBlockInfoFileName.
		if (!diskInfoDirectory.endsWith(File.separator)) {
			diskInfoDirectory = diskInfoDirectory + File.separator;
		}
		if (!localDirectory.endsWith(File.separator)) {
			localDirectory = localDirectory + File.separator;
		}
		
		// Stale .blockinfo files in the backup folder are removed before this run writes its own.
		String[] blockfiles = FileUtils.filterFilesInFolder_Extension(localDirectory, ".blockinfo");
		if (blockfiles.length > 0) {
			FileUtils.deleteFile(Arrays.asList(blockfiles), localDirectory);
		}
		
		String vmConfigZipFileName = null;
		String diskFileInfoPrevBackupName = null;
		String diskFileInfoBackupName = null;
		
		// Get Hardware version and if the version is less than required dont take the backup.
		try {
			// A version string such as "vmx-13" becomes 13. A null config or a non-numeric value
			// throws, which the catch turns into a failed backup.
			String hwversion_str = vm.getConfig().getVersion().replace("vmx-", "").trim();
			int hwVersion = Integer.parseInt(hwversion_str);
			if (hwVersion < 7) {
				errorMsg = "VM hardware version is " + hwVersion + ", CBT need hardware version above/equal to 7";
				detailedErrorMsg = "VM hardware version is " + hwVersion + ", CBT need hardware version above/equal to 7";
				vLogger.debug("CBT not enabled. VM hardware version is " + hwVersion + ", CBT need hardware version above/equal to 7");
				return false;
			}
		} catch (Exception e) {
			errorMsg = "Unable to retrieve VM hardware version";
			detailedErrorMsg = "Unable to retrieve VM hardware version";
			vLogger.debug("VM hardware version : Exception - {}", e);
			vLogger.debug("Exception : Unable to retrieve VM hardware version");
			return false;
		}
		
		
		// Full backup. If CBT is on and may be reset, it is turned off, the VM is stunned and
		// unstunned, turned back on, checked, and stunned and unstunned again. If CBT is off, it
		// is turned on, checked, and one cycle follows. If CBT is on and reset is not allowed, it
		// is left untouched.
		if (incrNum == 0) {
			vmConfigZipFileName = "config_full.zip";
			diskFileInfoBackupName = "Disks_full.info";
			
			boolean isCbtEnabled = isCBTEnabledForVM(vm);
			vLogger.debug("CBT status : "+ isCbtEnabled + " CanResetCBT ::"+canResetCBT);
			if (isCbtEnabled && canResetCBT) {
				SphereUtils.setCBTForVM(vm, false);
				vLogger.debug("Stun-Unstun cycle started (After disabling CBT)");
				snapMgr.doStunUnstunCycleForVM();
				SphereUtils.setCBTForVM(vm, true);
				vLogger.debug("Enabling CBT");
				
				isCbtEnabled = isCBTEnabledForVM(vm);
				vLogger.debug("CBT status : "+ isCbtEnabled);
				if (!isCbtEnabled) {
					errorMsg = "CBT not enabled. Backup cannot continue";
					detailedErrorMsg = "CBT not enabled. Backup cannot continue";
					vLogger.debug("CBT not enabled. Backup cannot continue");
					return false;
				}
				vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
				snapMgr.doStunUnstunCycleForVM();
			} else if (!isCbtEnabled)  {
				SphereUtils.setCBTForVM(vm,true);
				vLogger.debug("Enabling CBT");
				isCbtEnabled = isCBTEnabledForVM(vm);
				vLogger.debug("CBT status : "+ isCbtEnabled);
				if(!isCbtEnabled) {
				errorMsg = "CBT not enabled. Backup cannot continue";
				detailedErrorMsg = "CBT not enabled. Backup cannot continue";
				vLogger.debug("CBT not enabled. Backup cannot continue");
				return false;
				}
				vLogger.debug("Stun-Unstun cycle started (After enabling CBT)");
				snapMgr.doStunUnstunCycleForVM();
			}
		} else {
			// Zero was handled above, so only negative values fail here. Example: incrNum 1 reads
			// the previous Disks_full.info; incrNum 3 reads Disks_incr2.info and writes
			// config_incr3.zip and Disks_incr3.info.
			if (incrNum <= 0) {
				errorMsg = "Increment number is not proper";
				 detailedErrorMsg = "incrNum is < 0. Please check the parameters properly";
				vLogger.debug("incrNum is < 0. Please check the parameters properly. Returning false");
				return false;
			} else if ((incrNum - 1) == 0) {
				diskFileInfoPrevBackupName = "Disks_full.info";
			} else {
				diskFileInfoPrevBackupName = "Disks_incr" + (incrNum - 1) + ".info";
			}
			vmConfigZipFileName = "config_incr" + incrNum + ".zip";
			diskFileInfoBackupName = "Disks_incr" + incrNum + ".info";
			// An incremental backup requires CBT to be already enabled; it is not switched on in
			// this branch.
			boolean isCbtEnabled = isCBTEnabledForVM(vm);
			vLogger.debug("CBT status : "+ isCbtEnabled );
			if(isCbtEnabled != true) {
				errorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				detailedErrorMsg = "CBT not enabled for incremental backup. Backup cannot continue";
				vLogger.debug("CBT not enabled for an incremental backup. Backup cannot continue");
				return false;
			}
		}
		
		vLogger.debug("VMX Filename: " + vm.getConfig().getFiles().vmPathName);
		
		
		// The guest tool is installed only when truncateAppLog is set and the caller reports it as
		// not installed (0). A GuestManagerException from these steps is only logged and the
		// backup carries on, but a failed program run aborts the backup.
		if (truncateAppLog) 
		{
			try
			{
				NamePasswordAuthentication npa = SphereUtils.GetGuestNamePassWordAuth(vm, vmGuestUserName, vmGuestPassword);
				String winDir = SphereUtils.getGuestMachineOSDrive(npa, vm);
				backup_xml.isGuestToolInstalled=isGuestToolInstalled;
				System.out.println("isGuestToolInstalled :"+ isGuestToolInstalled);
				if(isGuestToolInstalled==0)
				{
					// A result of 1 means deleted, 2 means not found, and anything else means
					// failure; every result continues to folder creation and upload.
					int isFolderDeleted = SphereUtils.deleteFolderInsideGuest(npa, vm,winDir+"\\AppAware\\");
					if(isFolderDeleted==1)
					{
						System.out.println("DeleteFolderInsideGuest Successful.");					
					}
					else if(isFolderDeleted==2)
					{
						System.out.println("FolderInsideGuest not found.");
					}
					else {
						System.out.println("DeleteFolderInsideGuest Failed.");	
					}
					System.out.println("createFolderInsideGuest");
					SphereUtils.createFolderInsideGuest(npa,vm, winDir+"\\AppAware\\");
					// The installer is read from the plugins folder under the JVM's working
					// directory and copied to the guest path from
					// SphereUtils.GUEST_TOOL_INSTALLER.
					String toolLocation = System.getProperty ("user.dir")+ File.separator+"plugins"+File.separator+"AppawareVmwareGuestTool.exe";
					System.out.println("UploadFileToGuestMachine");
					SphereUtils.UploadFileToGuestMachine(winDir+SphereUtils.GUEST_TOOL_INSTALLER, toolLocation, vm,vLogger,npa);
					
					GuestProgramSpec spec = new GuestProgramSpec();
					spec.programPath = winDir+SphereUtils.GUEST_TOOL_INSTALLER;
					spec.arguments = "/VERYSILENT";
					System.out.println("UploadFileToGuestMachine");
					GuestOperationsManager gstMgr=  vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
					GuestProcessManager gpm =gstMgr.getProcessManager(vm);
					boolean isprogramran = SphereUtils.RunProgramInsideGuest (vLogger,spec,gpm,npa,vm);
					if(!isprogramran)
					{
						errorMsg = "Running the guest tool inside the VM failed";
						detailedErrorMsg = "Running the guest tool inside the VM failed";
						return false;
					}
					// The result is marked as installed only after the installer ran inside the
					// guest.
					backup_xml.isGuestToolInstalled=1;
					System.out.println("UploadFileToGuestMachine success");
				}
			}
			catch (GuestManagerException gme)
			{
				vLogger.error(gme.toString());
			}
		}
		
		// Take the backup snapshot
		VirtualMachineSnapshot vmSnap = snapMgr.createSnapshot("sgsnap");
		// A null snapshot means creation failed; later steps need it both for the disk device list
		// and for the changed-area queries.
		if (vmSnap == null) {
			errorMsg = "Snapshot Creation failed";
			detailedErrorMsg = "Snapshot Creation failed";			
			vLogger.debug("sgsnap - Snapshot Creation failed");
			return false;
			
		}
		backup_xml.snapMor = vmSnap.getMOR().val;
		
		vLogger.debug("SnapMoref: " + vmSnap.getMOR().val);
		
		// Download the config files from the datastore over HTTP
		if (!downloadBackupFiles(vm, dc.getName(), localDirectory)) {
			errorMsg = "Backing up config files failed";
			detailedErrorMsg = "Backing up config files failed";
			vLogger.debug("Backing up config files failed");
			return false;
		}

		// Get disk details from the snapshot's devices
		ArrayList<VmDiskListing> vmDiskLists_live = SphereUtils.getHarddiskListing(vmSnap.getConfig().getHardware().getDevice(), vm.getServerConnection());

		// The disks come from the snapshot's device list, so they reflect the state captured by
		// "sgsnap".
		if (vmDiskLists_live.size() == 0) {
			errorMsg = "No disk found for backup";
			detailedErrorMsg = "Disklisting is empty";
			vLogger.debug("Disklisting live is empty");
			return false;
		}

		// The key is the live disk and the value is the disk whose changeId is used: the previous
		// backup's entry for incrementals, or the same live object for a full backup.
		Map<VmDiskListing, VmDiskListing> vmDiskLists_filtered = new HashMap<VmDiskListing, VmDiskListing>();
		
		// Holds the disks written as the new disk info. For incrementals it holds only the disks
		// also present in the previous info, in the previous file's order; for a full backup it is
		// the live list itself.
		ArrayList<VmDiskListing> vmdiskListing_xml = null;

		// Get VM Disk xml
		if (incrNum != 0)
		{
			Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			aliasClass_map.put("VmDisk", VmDiskListing.class);

			// If the expected previous info file is missing, this falls back to the latest .info
			// file in diskInfoDirectory; null means none exists.
			diskFileInfoPrevBackupName = getLastDiskInfoFileName(diskInfoDirectory, diskFileInfoPrevBackupName);
			
			if (diskFileInfoPrevBackupName == null) {
				errorMsg = "Disk Info file not found";
				detailedErrorMsg = "Disk Info file not found";
				vLogger.debug("Disk Info previous file not found");
				return false;
			}
			
			
			String xml = FileUtils.readFileAsString(diskInfoDirectory + File.separator + diskFileInfoPrevBackupName);
			ArrayList<VmDiskListing> vmDiskLists_old = (ArrayList<VmDiskListing>) XmlUtils
					.XMLtoObj(xml, aliasClass_map);

			vmdiskListing_xml = new ArrayList<VmDiskListing>();
			
			// Loop to filter only the present disks from old backup
			for (VmDiskListing vmDisk_old : vmDiskLists_old) {
				// Disks are matched by vmDiskUUID. Disks added since the last backup are skipped,
				// and disks no longer present drop out. The old diskUsedSpace is carried over
				// before the changed length is added to it below.
				for (VmDiskListing vmdisk_live : vmDiskLists_live) {
					if (vmDisk_old.vmDiskUUID.equals(vmdisk_live.vmDiskUUID)) {
						vmdisk_live.diskUsedSpace = vmDisk_old.diskUsedSpace; 
						vmDiskLists_filtered.put(vmdisk_live, vmDisk_old);
						vmdiskListing_xml.add(vmdisk_live);
						break;
					}
				}
			}
		} else {
			
			// Loop to consider all disks - live
			for (VmDiskListing vmDisk : vmDiskLists_live) {	
				vmDiskLists_filtered.put(vmDisk, vmDisk);
			}
			
			// This is the same list object as vmDiskLists_live, so the index lookup below updates
			// entries that are later serialized.
			vmdiskListing_xml = vmDiskLists_live;
		}

		if (vmDiskLists_filtered.size() == 0) {
			errorMsg = "No Disk available for backup";
			detailedErrorMsg = "No Disk available for backup";
			vLogger.debug("No Disk available for backup");
			return false;
		}

		// Per disk, the changeId is chosen this way: "*" for a full backup on a non-NFS datastore
		// (all allocated areas), the live disk's changeId for a full backup on NFS, and the
		// previous backup's changeId for incrementals.
		for (Map.Entry<VmDiskListing, VmDiskListing> vmDisk_map : vmDiskLists_filtered.entrySet()) {
			String diskBlockInfoFileName = null;
			boolean isNfsDisk = false;
			String changeID = "*";
			if (incrNum == 0) {
				if(vmDisk_map.getKey().dataStoreType.equals("NFS")){
					isNfsDisk=true;
					changeID = vmDisk_map.getKey().changeId;
				}
				diskBlockInfoFileName = vmDisk_map.getKey().vmDiskUUID + "_full.blockinfo";
			} else {
				changeID = vmDisk_map.getValue().changeId;
				diskBlockInfoFileName = vmDisk_map.getKey().vmDiskUUID + "_incr" + incrNum + ".blockinfo";
			}
			
			DiskChangeInfo diskChangeInfo = new DiskChangeInfo();
			
			int queryStatus = getQueryChangedAreas(diskChangeInfo, vmSnap, vmDisk_map, changeID, vm,incrNum); 
			// Status 2 is returned only for a FileFault during an incremental; the query is then
			// repeated from scratch with changeId "*".
			if( queryStatus == 2) {
				 vLogger.debug("getQueryChangedAreas failed with fileFault :: Doing query with ChangeID as *");
				 queryStatus = 0;
				 changeID = "*";
				 queryStatus = getQueryChangedAreas(diskChangeInfo, vmSnap, vmDisk_map, changeID, vm,incrNum); 
			} 	
			// Any status other than 1, including a second failure of the retry, aborts the whole
			// backup.
			if( queryStatus != 1) {
				  vLogger.debug("Again getQueryChangedAreas failed with Error :: Returning False");
				  return false;
			} 
			
			// For NFS disks in a full backup, the reported extents are replaced by one extent
			// covering the whole queried range, from startOffset for length bytes.
			if(isNfsDisk)
			{
				DiskChangeExtent diskChngExtnt = new DiskChangeExtent();
				diskChngExtnt.start= diskChangeInfo.startOffset;
				diskChngExtnt.length = diskChangeInfo.length;
				diskChangeInfo.changedArea = new DiskChangeExtent[1];
				diskChangeInfo.changedArea[0] =diskChngExtnt;		
			}
			// The key is the same object that was added to vmdiskListing_xml, so indexOf locates
			// it and the padded change length is added to that entry's used space.
			int indexObtained = vmdiskListing_xml.indexOf(vmDisk_map.getKey());
			vmdiskListing_xml.get(indexObtained).diskUsedSpace += calculateChangeLength(diskChangeInfo);
			
			String diskBlockInfo_xml = XmlUtils.ObjToXML(diskChangeInfo);
			// One blockinfo file is written per disk, named from the disk UUID, for example
			// "<uuid>_incr2.blockinfo", and registered for the zip.
			FileUtils.writeStringAsFile(diskBlockInfo_xml, localDirectory + diskBlockInfoFileName);
			savedFileList.put(localDirectory + diskBlockInfoFileName, diskBlockInfoFileName);
			eliminatedFilesFromZipDeletion.add(diskBlockInfoFileName);
		}
		
		String diskInfo_xml = XmlUtils.ObjToXML(vmdiskListing_xml);
		
		// The disk info is written into the backup folder for the zip and into diskInfoDirectory,
		// where the next incremental reads it as its previous file.
		FileUtils.writeStringAsFile(diskInfo_xml, localDirectory + diskFileInfoBackupName);
		FileUtils.writeStringAsFile(diskInfo_xml, diskInfoDirectory + diskFileInfoBackupName);
		
		savedFileList.put(localDirectory + diskFileInfoBackupName, diskFileInfoBackupName);
		eliminatedFilesFromZipDeletion.add(diskFileInfoBackupName);

		// The zip combines the downloaded .vmx with the blockinfo and disk info files collected in
		// savedFileList.
		if (!FileUtils.zipFiles(savedFileList, localDirectory, vmConfigZipFileName, eliminatedFilesFromZipDeletion)) {
			errorMsg = "Ziping of backup files failed";
			detailedErrorMsg = "Ziping of backup files failed";
			vLogger.debug("Ziping of backup files failed");
			return false;
		}
		
		// Delete the reamaining files other than the current info file
		String[] files = FileUtils.filterFilesInFolder_Extension(localDirectory, ".info");
		// Every other .info file in the backup folder is deleted, leaving only the one for this
		// run.
		ArrayList<String> filesToDelete = new ArrayList<String>();
		
		for (String file : files) {
			if (!file.equals(diskFileInfoBackupName)) {
				filesToDelete.add(localDirectory + file);
			}
		}
		if (filesToDelete.size() > 0) {
			FileUtils.deleteFile(filesToDelete);
		}
		

		return true;
	}
	
	// Sums the changed lengths, padding each extent to a 512 KB boundary
	private long calculateChangeLength(DiskChangeInfo diskChangeInfo) {
		
		// Each extent's length is added. The first extent is padded up to the next 524288-byte
		// multiple. A later extent adds the gap from the previous extent's end when that gap is
		// under 524288; otherwise it adds its own padding. Example: (start 0, length 600000) adds
		// 600000 + 448576 = 1048576; (700000, 100000) then adds 100000 plus a 100000 gap, for
		// 1248576. A null changedArea gives 0.
		long diskChangeLength = 0L;
		
		if (diskChangeInfo.changedArea != null) {
			for (int i = 0; i < diskChangeInfo.changedArea.length; i++) {
				diskChangeLength += diskChangeInfo.changedArea[i].length;
				long paddingDataLen = diskChangeInfo.changedArea[i].length % 524288L;
				
				if(i > 0) {
					long dataSizeRead = diskChangeInfo.changedArea[i - 1].start + diskChangeInfo.changedArea[i - 1].length;

					if ((diskChangeInfo.changedArea[i].start - dataSizeRead) < 524288L) {
						diskChangeLength += (diskChangeInfo.changedArea[i].start  - dataSizeRead);
					}
					else { 
						diskChangeLength += ((paddingDataLen > 0) ? (524288L - paddingDataLen) : 0);
					}
				}else {
					diskChangeLength += ((paddingDataLen > 0) ? (524288L - paddingDataLen) : 0);
				}
			}
			return diskChangeLength;
		} 
		
		return diskChangeLength;
	}

	/**
	 * Builds the HTTP base from the service URL without "/sdk", lists each VM folder, and
	 * downloads hrefs that match filesToBeDownloaded. It succeeds only if the .vmx fragment was
	 * downloaded; folders whose listing cannot be read are skipped.
	 */
	private boolean downloadBackupFiles(VirtualMachine vm, String dataCenterName, String localDirectory) {
		String serverName = vm.getServerConnection().getUrl().toString();
		serverName = serverName.replace("/sdk", "");
		
		// Cleared here, so this must run before the blockinfo and disk info files are added to
		// savedFileList.
		savedFileList.clear();
		ArrayList<String> downloadedFiles = new ArrayList<String>();

		for (String vmFolder : getVmFolders(vm)) {		
			String serverUrl = generateServerUrl(vmFolder, serverName, dataCenterName);
			String html = getHtmlContent(vm.getServerConnection(), serverUrl);
			
			if (html == null) {
				vLogger.debug("Html Content is empty for URL : " + serverUrl);
				continue;
			}
			
			ArrayList<String> hrefs = parseHtmlForHref(html);
			
			if (!hrefs.isEmpty()) { 
				for (String href : hrefs) {	
					for (String fileExtention: filesToBeDownloaded) {
						if (!href.contains(fileExtention)) {
							//Log not anything here
						} else {
							try {
								// The href is appended directly to the server base to form the
								// download URL.
								if (getHtmlFile(vm.getServerConnection(), serverName + href, localDirectory)) {
									downloadedFiles.add(fileExtention);
								}
							} catch (Exception e) {
								vLogger.debug("downloadBackupFiles : Exception - {}", e);
								vLogger.debug("File backup failed : " + href);
							}
							// An href is tried against at most one fragment, even when its
							// download throws.
							break;
						}
					}
					if (downloadedFiles.size() == filesToBeDownloaded.length) {
						break;
					}
				}
			} else {
				vLogger.debug("No Hrefs found in HTML content : " + serverUrl);
			}
		}
		
		if (!downloadedFiles.contains("%2evmx?")) {
			vLogger.debug("VMX file not backuped");
			return false;
		}
		
		return true;
	}

	/**
	 * The first entry is the .vmx file path, and the rest are directories. The order matters
	 * because generateServerUrl records datastoreName only from the .vmx path.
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
	 * Returns the requested name if that file exists in the folder; otherwise it returns whatever
	 * FileUtils picks as the latest .info file, which may be null.
	 */
	private static String getLastDiskInfoFileName(String localDirectory, String prevDiskInfoFileName) {
		if (FileUtils.isFilePresent(localDirectory + prevDiskInfoFileName)) {
			return prevDiskInfoFileName;
		} else {
			String[] files = FileUtils.filterFilesInFolder_Extension(localDirectory, ".info");
			return FileUtils.getLatestDiskInfoFile(files, localDirectory);
		}
	}
	
	private boolean isCBTEnabledForVM(VirtualMachine vm) {
		try {
			// A null config, or a null Boolean being unboxed, throws NullPointerException, and
			// that is treated as CBT being disabled.
			return vm.getConfig().getChangeTrackingEnabled();
		} catch (NullPointerException e) {
			vLogger.debug("isCBTEnabledForVM : Exception - {}", e);
			return false;
		}
	}

	private boolean getHtmlFile(ServerConnection sc, String serverUrl, String localDirectory) throws Exception {

		// The file name is the text between the last '/' and the first '?', percent-decoded.
		// Example: ".../folder/dir/vm1%2evmx?dcPath=dc&dsName=ds" gives "vm1.vmx".
		String urlFileName = serverUrl.substring(serverUrl.lastIndexOf("/") + 1,serverUrl.indexOf("?"));
		
		// Decoding URL
		urlFileName = URLDecoder.decode(urlFileName, "UTF-8");
		
		String saveFileName = null;
		if (localDirectory.endsWith(File.separator)) {
			saveFileName = localDirectory + urlFileName;
		} else {
			saveFileName = localDirectory + File.separator + urlFileName;
		}

		FileOutputStream outputStream = new FileOutputStream(saveFileName);

		// Unescape HTML ampersands taken from the href
		serverUrl = serverUrl.replaceAll("&amp;", "&");

		HttpURLConnection httpConn = getHTTPConnection(sc, serverUrl);
		InputStream inputStream = httpConn.getInputStream();

		int bytesRead = -1;
		byte[] buffer = new byte[100 * 1024];

		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.close();
		inputStream.close();

		// The file is recorded under its decoded name so that it is zipped as, for example,
		// "vm1.vmx".
		savedFileList.put(saveFileName, urlFileName);
		return true;
	}

	/**
	 * Lines are joined without line breaks, which suits the single-line href pattern. Any
	 * exception yields null, and the caller then skips that folder.
	 */
	private String getHtmlContent(ServerConnection sc, String serverUrl) {

		try {
			HttpURLConnection conn = getHTTPConnection(sc, serverUrl);

			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String inputLine;
			StringBuffer html = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				html.append(inputLine);
			}
			in.close();

			return html.toString();
		} catch (Exception e) {
			vLogger.debug("getHtmlContent : Exception - {}", e);
		}

		return null;
	}

	private static ArrayList<String> parseHtmlForHref(String htmlContent) {
		ArrayList<String> links = new ArrayList<String>();
		// The non-greedy group captures the href value of an anchor only when href is its first
		// attribute after whitespace.
		Pattern pattern = Pattern.compile("<a\\s+href=\"(.+?)\"",
				Pattern.MULTILINE);
		Matcher match = pattern.matcher(htmlContent);
		while (match.find()) {
			links.add(match.group(1));
		}

		return links;
	}

	// Extract Datastore and Folder name
	private static String[] parseDatastoreAndFoldername(String directoryName) {

		// For "[ds1] vmdir" this gives "ds1" and "vmdir", skipping the "] " separator; for "[ds1]"
		// the folder is null.
		int dsCloseindex = directoryName.indexOf(']');
		String[] names = new String[2];
		names[0] = directoryName.substring(1, dsCloseindex);
		if (dsCloseindex == directoryName.length() - 1) {
			names[1] = null;
		} else {
			names[1] = directoryName.substring(dsCloseindex + 2);
		}
		return names;

	}

	// Extract Datastore, folder and filename
	private static String[] parseDatastoreAndFolderAndFilename(String directoryName) {

		// For "[ds1] vmdir/vm1.vmx" this gives "ds1", "vmdir" and "vm1.vmx"; with no '/', the
		// folder is null and the file name starts after "] ".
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
	 * Only the folder and datastore go into the URL; the .vmx file name is dropped so that the
	 * folder listing is requested. Example: "[ds 1] my vm/my vm.vmx" with datacenter "DC1" gives
	 * "/folder/my+vm?dcPath=DC1&dsName=ds+1", since URLEncoder turns spaces into '+'.
	 */
	private String generateServerUrl(String urlHref, String serverName,	String dataCenterName) {
		String[] names = null;
		if (urlHref.endsWith(".vmx")) {
			names = parseDatastoreAndFolderAndFilename(urlHref);
			backup_xml.datastoreName = names[0];
		} else {
			names = parseDatastoreAndFoldername(urlHref);
		}

		String dataStoreName = names[0];
		String serverDirectoryName = names[1];
		String serverUrl = null;
		
		try {
			if (serverDirectoryName != null) {
				serverDirectoryName = URLEncoder.encode(serverDirectoryName, "UTF-8");
			}
			dataCenterName = URLEncoder.encode(dataCenterName, "UTF-8");
			dataStoreName = URLEncoder.encode(dataStoreName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			vLogger.debug("urlHref - {} , serverName - {} , dataCenterName - {}", new String[]{urlHref, serverName, dataCenterName});
			vLogger.debug("generateServerUrl : Exception - {}", e);
		}

		if (serverDirectoryName == null) {
			serverUrl = serverName + "/folder?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		} else {
			serverUrl = serverName + "/folder/" + serverDirectoryName + "?dcPath=" + dataCenterName + "&dsName=" + dataStoreName;
		}

		return serverUrl;
	}

	private static HttpURLConnection getHTTPConnection(ServerConnection sc,
			String serverUrl) throws Exception {
		HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				return true;
			}
		};

		// The session cookie from the web service client is sent so that the HTTP request uses the
		// same authenticated vSphere session.
		String cookieString = sc.getVimService().getWsc().getCookie();
		URL url = new URL(serverUrl);

		// Establish a connection to the server
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		if (httpConn instanceof HttpsURLConnection)
			((HttpsURLConnection) httpConn).setHostnameVerifier(hv);

		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setAllowUserInteraction(true);

		
		httpConn.setRequestProperty("Cookie", cookieString);
	
		// The connection is opened here, so callers only read its input stream.
		httpConn.connect();

		return httpConn;
	}

	/**
	 * Returns 1 on success and copies the result into out_diskChangeInfo. It returns 2 for a
	 * FileFault during an incremental, so the caller retries with "*". It returns 0 for any other
	 * RemoteException, or for a FileFault during a full backup, and sets the error fields.
	 */
	public int getQueryChangedAreas(DiskChangeInfo out_diskChangeInfo,VirtualMachineSnapshot vmSnap,Map.Entry<VmDiskListing, VmDiskListing> vmDisk_map,String changeID,VirtualMachine vm,int incrNum) {
	
		System.out.println("<getQueryChangedAreas> Get the Changed/Used Areas of the Disk :: ");
        int queryStatus = 1;
        DiskChangeInfo diskChangeInfo = new DiskChangeInfo();          
		try {
			diskChangeInfo = vm.queryChangedDiskAreas(vmSnap,vmDisk_map.getKey().deviceKey,0L,changeID);
			vLogger.debug("changeID - {} , LengthOfChangeCalculated - {}, StartOffset - {}",changeID,diskChangeInfo.length,"0");
	        int queryCount = 0;
	        // A single query may cover less than the whole disk (capacity in KB times 1024 gives
	        // bytes), so the query repeats from the end of the covered range and the extent arrays
	        // are merged.
	        if(diskChangeInfo.length < (vmDisk_map.getKey().CapacityInKB * 1024L)){
	        	while(diskChangeInfo.length < (vmDisk_map.getKey().CapacityInKB * 1024L))
	        	{
	        		DiskChangeInfo l_diskChangeInfo = new DiskChangeInfo();
	        		DiskChangeInfo temp_diskChangeInfo = new DiskChangeInfo();
					l_diskChangeInfo = vm.queryChangedDiskAreas(vmSnap,vmDisk_map.getKey().deviceKey,diskChangeInfo.length,changeID);
					vLogger.debug("changeID - {} , Error Case LocalLengthOfChangeCalculated - {}, Error Case LocalStartOffset - {}",changeID,l_diskChangeInfo.length,queryCount);
					if (diskChangeInfo.changedArea == null)
						diskChangeInfo.changedArea = new DiskChangeExtent[0];
					if (l_diskChangeInfo.changedArea == null)
						l_diskChangeInfo.changedArea = new DiskChangeExtent[0];
					temp_diskChangeInfo.changedArea = new DiskChangeExtent[diskChangeInfo.changedArea.length+l_diskChangeInfo.changedArea.length];
					vLogger.debug("Error Case New ChangeArea length : " , temp_diskChangeInfo.changedArea.length);
					System.arraycopy(diskChangeInfo.changedArea, 0, temp_diskChangeInfo.changedArea, 0, diskChangeInfo.changedArea.length);
					System.arraycopy(l_diskChangeInfo.changedArea, 0, temp_diskChangeInfo.changedArea, diskChangeInfo.changedArea.length, l_diskChangeInfo.changedArea.length);
					// The length becomes an absolute end offset. Example: for a 10 GiB disk, a
					// first reply covering 4 GiB and a next reply at offset 4 GiB with length 6
					// GiB give 10 GiB, which ends the loop; startOffset is then reset to 0.
					temp_diskChangeInfo.length = l_diskChangeInfo.startOffset + l_diskChangeInfo.length;
	    			diskChangeInfo = temp_diskChangeInfo;
	    			queryCount++;
	        	}
	        	diskChangeInfo.startOffset = 0;
	        	vLogger.debug("changeID - {} , LocalLengthOfChangeCalculated - {}, LocalStartOffset - {}",changeID,diskChangeInfo.length,queryCount);
			}
		} catch (RemoteException e) {
			vLogger.debug("Device Key:"+vmDisk_map.getKey().deviceKey+", changeID:"+changeID+", DiskPath:"+vmDisk_map.getKey().vmDiskPath);
			vLogger.debug("performBackupVmFiles : Exception - {}", e);
			// A FileFault is recognized by its name in the exception text.
			if(e.toString().contains("com.vmware.vim25.FileFault")){
				vLogger.debug("Unable to retrieve queryChangedDiskAreas : FileFault Exception");
				queryStatus =2;
					if(incrNum == 0)
				    {
					    errorMsg = "Proceed with the Error :: Unable to retrieve queryChangedDiskAreas : FileFault Exception";
					    detailedErrorMsg = e.getMessage();
						queryStatus =0;
				    }
			}else{
				errorMsg = "Unable to retrieve queryChangedDiskAreas";
				detailedErrorMsg = e.getMessage();
				vLogger.debug("Unable to retieve queryChangedDiskAreas");
				queryStatus=0;
			}
		}
		if(queryStatus == 1){
			out_diskChangeInfo.startOffset = diskChangeInfo.startOffset;
			out_diskChangeInfo.length = diskChangeInfo.length;
			if (diskChangeInfo.changedArea != null) {
				System.out.println("##############Copying the diskchangedArea to the obj$$$$$$$$$$$$::"+diskChangeInfo.changedArea.length);
				out_diskChangeInfo.changedArea = new DiskChangeExtent[diskChangeInfo.changedArea.length];
				System.arraycopy(diskChangeInfo.changedArea, 0, out_diskChangeInfo.changedArea, 0, diskChangeInfo.changedArea.length);
			}
		}
		return queryStatus;
	}
}
