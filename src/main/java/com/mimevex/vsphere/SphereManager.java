/*
 * Wraps a vSphere SDK connection for a caller that gets back XML strings, prefixed status strings
 * or booleans. login must succeed before the other methods, since they all read the primary
 * ServiceInstance si; replica_login opens a second connection used only by replicateVM. The
 * GuiListing, Backup, Restore and Replicate helpers are built lazily on first use and then reused,
 * so each keeps the ServiceInstance it was given at creation. Snapshot methods find the VM by
 * instance UUID or by name and delegate to SnapshotManager. Logging goes through a logger built
 * from the log file in the constructor, and each logout method closes it.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.mimevex.vsphere.SnapshotManager.TaskType;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SphereManager {

   /**
    * The primary session and ServiceInstance are set by login; the replica pair below is set by
    * replica_login and is independent of them.
    */
   private SessionManager sessmgr = null;
   private SessionManager replica_sessmgr = null;
   private ServiceInstance si = null;
   private ServiceInstance replica_si = null;
   private SphereLogger sLogger;
   private Logger vLogger;
   private GuiListing guiListing = null;
   private Backup backup = null;
   private Restore restore = null;
   private Replicate replicate = null;

   /**
    * The logger is created once here and shared with every helper object built later.
    */
   public SphereManager(final String logfile) {
      sLogger = new SphereLogger(logfile);
      vLogger = sLogger.createLogger();
   }

   public String login(final String addr, final String username, final String password, final boolean sslConnection) {
      vLogger.debug("jvSphere Manager :: Login Entry");
      final _LoginDetails lg_xml = new _LoginDetails();
      final String urlStr = (sslConnection ? "https://" : "http://") + addr + "/sdk";
      sessmgr = new SessionManager();
      try {
         si = sessmgr.connect(urlStr, username, password);
         vLogger.debug("ESXi Login - Success");
         // The API version is reported back so the caller can tell which server features are
         // usable.
         lg_xml.apiSupportedVersions = si.getAboutInfo().apiVersion;
         // isEsxiServer is true only when the server is not a vCenter, i.e. a standalone host.
         if (!SphereUtils.isVcenter(si)) {
            lg_xml.isEsxiServer = true;
         } else {
            lg_xml.isEsxiServer = false;
         }
      } catch (RemoteException e) {
         // Throwable.toString gives the bare class name only when there is no message, so this
         // branch matches only a message-less InvalidLogin; every other RemoteException is
         // reported as a timeout or bad address.
         if (e.toString().equals("com.vmware.vim25.InvalidLogin")) {
            lg_xml.setException("Invalid Login", e.toString());
         } else {
            lg_xml.setException("Connection timed out / Invalid IP", e.getMessage());
         }
         vLogger.debug("Exception - {}", e);
      } catch (MalformedURLException e) {
         lg_xml.setException("URL Malfunction", e.getMessage());
         vLogger.debug("Exception - {}", e);
      }
      vLogger.debug("jvSphere Manager :: Login Exit");
      // The XML is returned on success and failure alike; the caller tells them apart by the
      // exception fields set above.
      return XmlUtils.ObjToXML(lg_xml);
   }

   //Method to connect to the replica server
   public String replica_login(final String addr, final String username, final String password, final boolean sslConnection) {
      vLogger.debug("jvSphere Manager :: Login Entry");
      final _LoginDetails lg_xml = new _LoginDetails();
      final String urlStr = (sslConnection ? "https://" : "http://") + addr + "/sdk";
      replica_sessmgr = new SessionManager();
      // Dropping the cached Replicate makes the next replicateVM build a new one bound to this
      // fresh replica ServiceInstance.
      replicate = null;
      try {
         replica_si = replica_sessmgr.connect(urlStr, username, password);
         vLogger.debug("ESXi Login - Success");
         lg_xml.apiSupportedVersions = replica_si.getAboutInfo().apiVersion;
         if (!SphereUtils.isVcenter(replica_si)) {
            lg_xml.isEsxiServer = true;
         } else {
            lg_xml.isEsxiServer = false;
         }
      } catch (RemoteException e) {
         if (e.toString().equals("com.vmware.vim25.InvalidLogin")) {
            lg_xml.setException("Invalid Login", e.toString());
         } else {
            lg_xml.setException("Connection timed out / Invalid IP", e.getMessage());
         }
         vLogger.debug("Exception - {}", e);
      } catch (MalformedURLException e) {
         lg_xml.setException("URL Malfunction", e.getMessage());
         vLogger.debug("Exception - {}", e);
      }
      vLogger.debug("jvSphere Manager :: Login Exit");
      return XmlUtils.ObjToXML(lg_xml);
   }

   /**
    * Returns null until login has connected.
    */
   public ServiceInstance getServiceInstance() {
      return si;
   }

   /**
    * Any failure, including a null session when login never ran, is swallowed so the logger is
    * still closed; sessmgr is cleared only when both logout calls succeed.
    */
   public void logout() {
      try {
         sessmgr.endSession();
         si.getServerConnection().logout();
         sessmgr = null;
      } catch (final Exception e) {
      }
      vLogger.debug("----- jSession Ended -----\n");
      sLogger.closeLogger();
   }

   /**
    * Same sequence as logout but for the replica session; it also closes the shared logger.
    */
   public void replicalogout() {
      try {
         replica_sessmgr.endSession();
         replica_si.getServerConnection().logout();
         replica_sessmgr = null;
      } catch (final Exception e) {
      }
      vLogger.debug("----- jSession Ended -----\n");
      sLogger.closeLogger();
   }

   @Override
   protected void finalize() {
      // Only the primary references are cleared; the replica ones are left as they are.
      si = null;
      sessmgr = null;
   }

   //Listing the Vsphere Entities
   public String listVsphereEntities() {
      if (guiListing == null) {
         guiListing = new GuiListing(si, vLogger);
      }
      // The serializer wraps the entity list in list tags; removing them leaves the child elements
      // concatenated, e.g. "<list><a/></list>" becomes "<a/>".
      String listing_xml = XmlUtils.ObjToXML(guiListing.vSphereListing());
      listing_xml = listing_xml.replace("<list>", "");
      listing_xml = listing_xml.replace("</list>", "");
      return listing_xml;

   }

   //Performing Backup of the given VM
   public String backupVM(final String vmUuid, final String backupLocalDirectory, final String diskInfoDirectory, final int incrNum, final String uniquelogId, final String vmGuestUserName, final String vmGuestPassword, final boolean truncateAppLog, final int isGuestToolInstalled, final boolean canResetCBT) {
      // One Backup is reused for all backups of this manager, bound to the si current at its first
      // call.
      if (backup == null) {
         backup = new Backup(si, vLogger);
      }
      return backup.backupVmFiles(vmUuid, backupLocalDirectory, diskInfoDirectory, incrNum, uniquelogId, vmGuestUserName, vmGuestPassword, truncateAppLog, isGuestToolInstalled, canResetCBT);
   }

   //Performing Restore of the given VM
   public String restoreVM(final String targetVmName, final String backupDirectory, final int incrNum, final String datacenterName, final String dataStoreName, final String uniquelogId, final String vmDisksToRestore) {
      System.out.println(new StringBuilder("TargetVM :").append(targetVmName).append(": backupDirectory :").append(backupDirectory).append(": incrNum :").append(incrNum).append(": datacenterName :").append(datacenterName).append(": dataStoreName :").append(dataStoreName).append(": vmDisksToRestore :").append(vmDisksToRestore).toString());
      if (restore == null) {
         restore = new Restore(si, vLogger);
      }
      // The false argument selects a normal restore; createVirtualMachineforBMR passes true on the
      // same Restore object.
      return restore.restoreVmFiles(targetVmName, backupDirectory, incrNum, datacenterName, dataStoreName, uniquelogId, false, vmDisksToRestore);
   }

   // Performing VM Replication
   public String replicateVM(final String sourceVmName, final String sourceVmUuid, final String backupDirectory, final String diskInfoDirectory, final String tarVmName, final String targetDataCenter, final String targetDatastore,
           final int incrNum, final String tarVmUuid, final String tarvmPreSnapName, final boolean canResetCBT) {
      // Without a replica login there is nothing to replicate to, so an error XML is returned and
      // no Replicate is built.
      if (replica_si == null) {
         System.err.println("Replication session expired ");
         final _replica replica_xml = new _replica();
         replica_xml.setException("Replication session expired", "Replication session expired");
         return XmlUtils.ObjToXML(replica_xml);
      }
      if (replicate == null) {
         // Replicate receives both connections: si as the source side and replica_si as the target
         // side.
         replicate = new Replicate(si, replica_si, vLogger);
      }
      return replicate.replicateVm(sourceVmName, sourceVmUuid, backupDirectory, diskInfoDirectory, tarVmName, targetDatastore, targetDataCenter, incrNum, targetDatastore, targetDatastore, false, incrNum, tarVmUuid, tarvmPreSnapName, canResetCBT);
   }

   //HostInformation
   public String HostInfo(final String vmUuid, final String serverIP) {
      final _HostInfo hostInfo_xml = new _HostInfo();
      ManagedEntity me = SphereUtils.getVmByUUID(si, vmUuid);
      if (me != null) {
         final VirtualMachine vm = (VirtualMachine) me;
         // The VM runtime holds only a reference to its host, which is resolved here into a
         // HostSystem object on the primary connection.
         final HostSystem host = (HostSystem) MorUtil.createExactManagedEntity(si.getServerConnection(), vm.getRuntime().getHost());
         if (host != null) {
            // The host name is suffixed with the caller's server address, e.g. "esx01" and "srv"
            // give "esx01_srv".
            hostInfo_xml.hostName = host.getName().concat("_").concat(serverIP);
            // numCpuPackages counts physical CPU packages, converted from short to text.
            hostInfo_xml.cpuCount = Short.toString(host.getHardware().cpuInfo.numCpuPackages);
         } else {
            hostInfo_xml.setException("Unable to retrive VM Host", "Unable to retrive VM Host");
         }
      } else {
         hostInfo_xml.setException("VM not found", "VM not found");
      }
      return XmlUtils.ObjToXML(hostInfo_xml);
   }

   //HostMachineInformation
   public String HostMachineInfo(final boolean sendFullData, final String ipAddress) {
      return SphereUtils.GetNetworkingInformationOfHost(si.getServerConnection(), sendFullData, ipAddress);
   }

   //Delete the snapshot
   public boolean deleteSnapshot(final String vmUuid, final String snapName) {
      vLogger.debug(new StringBuilder("Delete Snapshot : ").append(snapName).toString());
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmUuid);
      if (vm == null) {
         vLogger.debug(new StringBuilder("Mgr deleteSnapshot : Vm uuid not found - ").append(vmUuid).toString());
         return false;
      }
      final SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
      if (!snapMgr.deleteSnapshot(snapName)) {
         vLogger.debug(new StringBuilder("Mgr deleteSnapshot : snap delete failed - ").append(snapName).toString());
         return false;
      }
      return true;
   }

   //Revert to the snapshot
   public boolean revertToSnapshot(final String vmUuid, final String snapName) {
      vLogger.debug(new StringBuilder("Revert to Snapshot : ").append(snapName).toString());
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmUuid);
      if (vm == null) {
         vLogger.debug(new StringBuilder("Mgr revertToSnapshot : Vm uuid not found - ").append(vmUuid).toString());
         return false;
      }
      final SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
      if (!snapMgr.revertToSnapshot(snapName)) {
         vLogger.debug(new StringBuilder("Mgr revertToSnapshot : snap revert failed - ").append(snapName).toString());
         return false;
      }
      return true;
   }

   //Revert and delete snapshot
   public boolean revertandDeleteSnapshot(final String vmUuid, final String snapName, final String vmName, final boolean diskRestore) {
      vLogger.debug(new StringBuilder("Revert and Delete Snapshot : ").append(snapName).toString());

      // The revert-and-delete runs first; its result is what is returned unless the power-on below
      // throws.
      final boolean reverted = SphereUtils.revertAndDeleteSnapshot(vmUuid, snapName, vmName, vLogger, si);
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmUuid);
      // Only a disk restore powers the VM back on afterwards; an exception there turns the result
      // into false.
      if (diskRestore) {
         try {
            SphereUtils.powerOnVmTask(vm);
         } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
         }
      }
      return reverted;
   }

   //Delets the Snapshot
   public boolean deleteSnapshot(final String vmUuid, final String snapName, final String vmName) {
      vLogger.debug(new StringBuilder("Delete Snapshot : ").append(snapName).toString());
      // This overload locates the VM by name alone; vmUuid takes no part in the lookup.
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByName(si, vmName);
      if (vm == null) {
         vLogger.debug(new StringBuilder("Mgr DeleteSnapshot : vmName not found - ").append(vmName).toString());
         return false;
      }
      final SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
      if (!snapMgr.deleteSnapshot(snapName)) {
         vLogger.debug(new StringBuilder("Mgr revertandDeleteSnapshot : snap delete failed - ").append(snapName).toString());
            return false;
         }
      return true;
   }

   //Creates the Virtualmachine for recoverty purpose
   public String createVirtualMachineforBMR(final String tempLocation, final String rawOsType, final String targetVM, final String tarDataCentername, final String tarDatastore, final int incrNum, final String uniquelogId, final String xmlString) {
      vLogger.debug("jcreateVirtualMachineforBMR - Entry");
      vLogger.debug("tempLocation - {}, rawOsType - {}, targetVM - {}, tarDataCentername -  {}, tarDatastore - {}, incrNum - {}, uniquelogId - {}, xmlString - {}", tempLocation, rawOsType, targetVM,
              tarDataCentername, tarDatastore, incrNum, uniquelogId, xmlString);
      if (restore == null) {
         restore = new Restore(si, vLogger);
      }
      // The alias maps each VmDisk element in xmlString to a VmDiskListing, so the parsed result
      // is a list of those objects.
      final Map<String, Class> aliasClass_map = new HashMap<String, Class>();
      aliasClass_map.put("VmDisk", VmDiskListing.class);
      final ArrayList<VmDiskListing> diskList_xml = (ArrayList<VmDiskListing>) XmlUtils.XMLtoObj(xmlString, aliasClass_map);
      // Disk info and raw OS type must be stored on the shared Restore before restoreVmFiles runs
      // in BMR mode below.
      restore.setBmrDiskInfo(diskList_xml);
      restore.setBmrRawOsType(rawOsType);
      vLogger.debug("jcreateVirtualMachineforBMR - Proceeding to restoreVmFiles");
      // true selects BMR mode and the empty string means no specific disk selection.
      return restore.restoreVmFiles(targetVM, tempLocation, incrNum, tarDataCentername, tarDatastore, uniquelogId, true, "");
   }

   //This method deletes the logs of an application running in the VM
   public String performApplicationsLogTruncateOnVM(final String vmInstUuid, final String gstUsername, final String gstPassword, final String dumpLocation, final int incrNum) {
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstUuid);
      if (vm == null) {
         vLogger.debug(new StringBuilder("Mgr AppAware : Vm uuid is not found - ").append(vmInstUuid).toString());
         // Results use a "Failed::" or success prefix followed by a reason, which the caller
         // parses.
         return "Failed::AppAware - VM not found";
      }
      return SphereUtils.performAppAwareLogTruncationInGuestOs(gstUsername, gstPassword, true, vLogger, vm, dumpLocation, incrNum);
   }

   //This method is used to validate Credentials Used in the VM.
   public String validateGuestMachineCredentials(final String vmInstUuid, final String gstUsername, final String gstPassword) {
      // Starts as success and is replaced by the first failing check: VM missing, non-Windows
      // guest, tools not running, or a failed guest call.
      String return_str = "Success::Valid credentials";
      final VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, vmInstUuid);
      if (vm == null) {
         vLogger.debug(new StringBuilder("Vm uuid is not found - ").append(vmInstUuid).toString());
         return_str = "Failed::VM not found";
         return return_str;
      }

      final String osName = vm.getConfig().guestFullName;
      // The guest name check is case-insensitive, e.g. "Microsoft Windows Server" passes.
      if (!osName.toLowerCase().contains("windows")) {
         vLogger.debug("Guest is not an Windows OS");
         return_str = new StringBuilder("Failed::Guest is not an Windows OS, ").append(osName).toString();
         return return_str;
      }

      // Guest operations need VMware Tools running, so only the exact status "guestToolsRunning"
      // is accepted.
      if (!vm.getGuest().toolsRunningStatus.equals("guestToolsRunning")) {
         vLogger.debug(new StringBuilder("VMware Tools not running in Guest OS on VM : ").append(vm.getName()).toString());
         return_str = "Failed::VMware Tools not running in Guest OS";
         return return_str;
      }

      final GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
      final NamePasswordAuthentication npa = new NamePasswordAuthentication();
      npa.username = gstUsername;
      npa.password = gstPassword;
      final GuestProcessManager gpm = gstMgr.getProcessManager(vm);
      try {
         // Reading the guest environment is used as an authenticated probe: it succeeds only when
         // the credentials are accepted, and null asks for all variables.
         gpm.readEnvironmentVariableInGuest(npa, null);
      } catch (Exception e) {
         // Only an InvalidGuestLogin whose toString is the bare class name is reported as bad
         // credentials; any other failure is reported as unexpected.
         if (e.toString().equals("com.vmware.vim25.InvalidGuestLogin")) {
            vLogger.debug("Mgr Exp : InvalidGuestLogin");
            return_str = "Failed::Invalid guest credentials";
            return return_str;
         }
         vLogger.debug("Mgr Exp : Exception - {}", e);
         vLogger.debug(new StringBuilder("Mgr Exp : Process failed in VM - ").append(vm.getName()).toString());
         return_str = "Failed::Unexpected Error";
         return return_str;
      }
      vLogger.debug("performing VmCredentialManager Process : Success");
      return return_str;
   }

   //Restores the selected disks of the given VM
   public String restoreVMDisk(final String targetVM, final String backuplocation, final String disksSelectedForRestore, final int incrNum, final String datacenterName, final String datastoreName) {
      System.out.println(new StringBuilder("TargetVM :").append(targetVM).append(": backupDirectory :").append(backuplocation).append(": incrNum :").append(incrNum).append(": datacenterName :").append(datacenterName).append(": dataStoreName :").append(datastoreName).append(": vmDisksToRestore :").append(disksSelectedForRestore).toString());
      if (restore == null) {
         restore = new Restore(si, vLogger);
      }
      // Unlike restoreVM, this passes si explicitly and hands the datastore name before the
      // datacenter name.
      return restore.restoreVMDisk(si, targetVM, backuplocation, disksSelectedForRestore, incrNum, datastoreName, datacenterName);
   }

   //This Method Downloads and Unzip the Nfs.exe file
   public boolean DownloadAndUnzipNfsExe(final String fAddress, final String destinationDir) {
      // The file name is the text after the last slash, e.g. "a/b/nfs.zip" gives slash 3, period 7
      // and file name "nfs.zip".
      final int slashIndex = fAddress.lastIndexOf('/');
      final int periodIndex = fAddress.lastIndexOf('.');
      boolean isDownloadSuccessful = false;
      boolean isUnzipped = false;
      boolean isDownloadandUnzip = false;
      final String fileName = fAddress.substring(slashIndex + 1);
      // The URL is accepted when it has a slash that is not the last character and a period at
      // index 1 or later; the period may sit anywhere in the string.
      if (periodIndex >= 1 && slashIndex >= 0 && slashIndex < fAddress.length() - 1) {
         isDownloadSuccessful = SphereUtils.DownloadFromUrl(fAddress, fileName, destinationDir);
         vLogger.debug(new StringBuilder("Nfs Exe Downloaded Successfully::").append(isDownloadSuccessful).toString());
         if (isDownloadSuccessful) {
            // The archive is unzipped from where the download saved it: destinationDir, the
            // platform separator, then the file name.
            final String zipFileName = new StringBuilder(String.valueOf(destinationDir)).append(java.io.File.separator).append(fileName).toString();
            isUnzipped = FileUtils.UnzipFiles(zipFileName, destinationDir);
            vLogger.debug(new StringBuilder("Nfs Exe Unzipped Successfully::").append(isUnzipped).toString());
         }
      } else {
         isDownloadandUnzip = false;
         vLogger.debug("The Url to Download Nfs Exe is not Valid.");
         System.err.println("path or file name.");
      }
      // True only when both the download and the unzip succeeded; an invalid URL leaves both
      // false.
      isDownloadandUnzip = isDownloadSuccessful && isUnzipped;
      return isDownloadandUnzip;

   }

   //This Method used for Snapshot Operations
   public boolean SnapshotOps(final String snapName, final String prevSnapName, final String srcVmInstUuid, final String vmName, final int snapOp) {
      System.out.println(new StringBuilder(" snapName ").append(snapName).append(": prevSnapName :").append(prevSnapName).append(":srcVmInstUuid:").append(srcVmInstUuid).append(":vmName:").append(vmName).append(":snapOp:").append(snapOp).toString());
      // The VM is looked up by instance UUID first and by name only when that fails.
      VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByUUID(si, srcVmInstUuid);
      if (vm == null) {
         vm = (VirtualMachine) SphereUtils.getVmByName(si, vmName);
      }
      if (vm == null) {
         return false;
      }
      System.out.println(new StringBuilder("Vm Found +").append(vmName).toString());
      SnapshotManager snapOps = null;
      // Only a create of a snapshot not named "sgsnap" (any case) gets the replication
      // description; all other cases use a plain SnapshotManager.
      if (!snapName.equalsIgnoreCase("sgsnap") && snapOp == 0) {
         snapOps = new SnapshotManager(vm, vLogger).setSnapDescription(new StringBuilder("MimevexBDR Replication Snapshot taken at time ").append(new Date().toString()).append(" \n Note :User must not manually delete this snapshot").toString());
      } else {
         snapOps = new SnapshotManager(vm, vLogger);
      }

      // snapOp codes: 0 create, 1 delete, 2 revert, 3 revert then delete the same snapshot, 4 the
      // case noted below; any other value returns false.
      switch (snapOp) {
      case 0:
         return snapOps.snapshotTaskDetail(TaskType.CREATE, snapName);
      case 1:
         return snapOps.snapshotTaskDetail(TaskType.DELETE, snapName);
      case 2:
         return snapOps.snapshotTaskDetail(TaskType.REVERT, snapName);
      case 3:
         // The delete runs only after a successful revert, so a failed revert leaves the snapshot
         // in place.
         if (snapOps.snapshotTaskDetail(TaskType.REVERT, snapName)) {
            return snapOps.snapshotTaskDetail(TaskType.DELETE, snapName);
         }
         return false;
      case 4:
         // delete the snapshot if present, then revert to the previous one
         if (snapOps.checkIfSnapshotExistsInSnapTree(snapName)) {
            if (snapOps.snapshotTaskDetail(TaskType.DELETE, snapName)) {
               return snapOps.snapshotTaskDetail(TaskType.REVERT, prevSnapName);
            }
            // A failed delete stops here without reverting to prevSnapName.
            return false;
         }
         return snapOps.snapshotTaskDetail(TaskType.REVERT, prevSnapName);
      default:
         System.out.println("Invalid Operation specified ");
         return false;
      }
   }
}
