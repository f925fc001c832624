/*
 * Static helpers around the vSphere management API: they log in, classify the endpoint, look up
 * inventory entities by type, name, UUID or reference, and turn VM disk backings into
 * VmDiskListing records. Host hardware and network settings are copied into _HostMachineInfo
 * records and serialized to XML. A per-host CPU package count is kept in data/hostMachineInfo.conf
 * under the working directory, so later scans can report only hosts whose count changed. Guest
 * helpers first check for a Windows guest with VMware Tools running, then start programs, manage
 * folders and move files through server-issued URLs whose '*' host is replaced by the connection's
 * host.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Logger;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.GuestWindowsFileAttributes;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostIpRouteEntry;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SphereUtils {

	/**
	 * Relative path joined to the guest's windir value in performAppAwareLogTruncationInGuestOs to
	 * form the program started inside the guest, e.g. C:\Windows\AppAware\VSSRequestor.exe.
	 */
	protected static final String VSS_EXE_LOCATION = "\\AppAware\\VSSRequestor.exe";
	/**
	 * Backslash-separated relative guest path in the same form as VSS_EXE_LOCATION.
	 */
	protected static final String GUEST_TOOL_INSTALLER = "\\AppAware\\AppawareVmwareGuestTool.exe";

	/*
 * checking the login credentials are valid or not
 */
	public static boolean isValidLogin(String addr, String username, String password) {
		try {				
			// Constructing the ServiceInstance performs the login itself; the final true argument
			// asks the library to ignore the server certificate. A RemoteException, such as
			// rejected credentials, or a malformed address yields false.
			ServiceInstance si = new ServiceInstance(new URL(addr), username, password, true);
			// The session is closed right away, so the check leaves no session open; a logout
			// failure is also a RemoteException and turns the result into false.
			si.getServerConnection().logout();
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}			
	}

/*
  * checking ESXi or vCenter
  */
 public static Boolean isVcenter(ServiceInstance connection) {
  // getApiType names the endpoint kind: "HostAgent", a standalone ESXi host, maps to false and
  // "VirtualCenter" maps to true.
  if(connection.getAboutInfo().getApiType().equals("HostAgent")) {
   return false;
  } else if(connection.getAboutInfo().getApiType().equals("VirtualCenter")) {
   return true;
  }
  // Any other apiType gives null, so a caller that unboxes the Boolean into a boolean gets a
  // NullPointerException in that case.
  return null;
 }
 
 /*
  * checking the esxi connection is free or not
  */
 public static Boolean isFreeVersionEsxi(ServiceInstance connection) {
		LicenseManager lm = connection.getLicenseManager();
		// Only the first license entry is inspected, and an editionKey of "esxBasic.vram" is
		// reported as the free edition. An empty license array throws
		// ArrayIndexOutOfBoundsException here.
		if(lm.getLicenses()[0].editionKey.equals("esxBasic.vram")) {
			return true;
		}
		return false;
 }
 
 public static ArrayList<ManagedEntity> getHostList(ServiceInstance connection) {
	 // Shorthand for getEntityList with the "HostSystem" type, searched from the root folder.
	 return getEntityList(connection, "HostSystem");
 }
 
 /*
  * List the entities of the specified type under the root folder
  * String entityType = [HostSystem / Datacenter / ComputeResource / Datastore / Folder / Network]
  */
 public static ArrayList<ManagedEntity> getEntityList(ServiceInstance connection, String entityType) {
	 ManagedEntity[] mes_array = null;
	 ArrayList<ManagedEntity> meList = new ArrayList<ManagedEntity>();
	 try {
			// InventoryNavigator walks the whole tree below the root folder and returns every
			// entity of the named type. On RemoteException the empty list is returned, so callers
			// cannot tell a failed search from an inventory with no such entities.
			mes_array = new InventoryNavigator(connection.getRootFolder()).searchManagedEntities(entityType);
		} catch (RemoteException e) {
			e.printStackTrace();
			return meList;
		}		
	 		// Copied element by element so callers get a modifiable list in the navigator's order.
	 		for (ManagedEntity me : mes_array) {
				meList.add(me);
			}
	 		return meList;
 }
 
 /*
  * List the entities of the specified type under the specified entity
  */
 public static ArrayList<ManagedEntity> getEntityList(ServiceInstance connection, ManagedEntity parentEntity, String entityType) {
	 ManagedEntity[] mes_array = null;
	 ArrayList<ManagedEntity> meList = new ArrayList<ManagedEntity>();		
	 
	 try {
			// Same as the root-folder overload, but the search covers only the subtree under
			// parentEntity, for example the hosts of one datacenter.
			mes_array = new InventoryNavigator(parentEntity).searchManagedEntities(entityType);
		} catch (RemoteException e) {
			e.printStackTrace();
			return meList;
		}		
	 		for (ManagedEntity me : mes_array) {
				meList.add(me);
			}
	 		return meList;
 }
 
 /*
  * Getting the VM by VM name, searching from the root folder
  */
 public static ManagedEntity getVmByName(ServiceInstance connection, String vmName) {
	 // Delegates to getEntityByName with the "VirtualMachine" type; only one match is returned
	 // even if several VMs share the name.
	 return getEntityByName(connection, "VirtualMachine", vmName);
 }
 
 /*
  * Getting the VM by UUID without restricting the search to a datacenter
  */
 public static ManagedEntity getVmByUUID(ServiceInstance connection, String UUID) {
	 ManagedEntity me = null;
	 try {
		// A null datacenter searches the whole inventory. The first true restricts the search to
		// virtual machines and the second matches the instance UUID rather than the BIOS UUID. The
		// result is null when nothing matches or when a RemoteException is printed.
		me = connection.getSearchIndex().findByUuid(null, UUID, true, true);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
	 return me;
 }
 
 /*
  * Getting the VM by UUID within the given Datacenter
  */
 public static ManagedEntity getVmByUUID(ServiceInstance connection, Datacenter datacenter, String UUID) {
	 ManagedEntity me = null;
	 try {
		// Same lookup confined to one datacenter; getVmDatacenter and getVmAndDatacenter call it
		// once per datacenter to find where a VM lives.
		me = connection.getSearchIndex().findByUuid(datacenter, UUID, true, true);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
	 return me;
 }
 
 /*
  * Getting the host of the given VM
  */
 public static HostSystem getVmHost(VirtualMachine vm) {
	 // The host reference comes from the VM's runtime info, and createExactManagedEntity wraps it
	 // as a HostSystem on the VM's own server connection.
	 ManagedObjectReference hostMor = vm.getRuntime().getHost();
	 return (HostSystem) MorUtil.createExactManagedEntity(vm.getServerConnection(), hostMor);
 }
 
 public static Datacenter getVmDatacenter(ServiceInstance connection, String vmUuid) {
	 Datacenter dc = null;
	 // Datacenters are tried in listing order and the scan stops at the first one whose scoped
	 // UUID search finds the VM; null means no datacenter contained it or the listing failed.
	 ArrayList<ManagedEntity> dcList = getEntityList(connection, "Datacenter");
	 for(ManagedEntity me : dcList) {
		 if(getVmByUUID(connection, (Datacenter)me, vmUuid) != null) {
			 dc = (Datacenter)me;
			 break;
		 }
	 }
	 return dc;
 }
 
 public static Map<String, ManagedEntity> getVmAndDatacenter(ServiceInstance connection, String vmUuid) {
	 // The map gets both keys, "VM" and "DC", together from the first datacenter where the UUID
	 // matches; an empty map means the VM was found in none.
	 Map<String, ManagedEntity> map = new HashMap<String, ManagedEntity>();
	 ArrayList<ManagedEntity> dcList = getEntityList(connection, "Datacenter");
	 for(ManagedEntity dc : dcList) {
		 ManagedEntity vm = getVmByUUID(connection, (Datacenter)dc, vmUuid);
		 if(vm != null) {
			 map.put("VM", vm);
			 map.put("DC", dc);
			 break;
		 }
	 }
	 return map;
 }
 
 /*
  * find the entity by name,
  * starting from the root folder
  */
 public static ManagedEntity getEntityByName(ServiceInstance connection, String entityType, String entityName) {
	 ManagedEntity me = null;
	 try {
		// Returns null when no entity of that type has the name. NullPointerException is caught
		// along with RemoteException, so a null connection also yields null instead of an
		// exception.
		me = new InventoryNavigator(connection.getRootFolder()).searchManagedEntity(entityType, entityName);
	} catch (RemoteException | NullPointerException e) {
		e.printStackTrace();
	}
	 return me;
 }
 
 /*
  * find the entity by name
  * under its Parent entity
  */
 public static ManagedEntity getEntityByName(ServiceInstance connection, ManagedEntity parentEntity, String entityType, String entityName) {
	 ManagedEntity me = null;
	 try {
		// Search limited to the subtree under parentEntity; returns null when nothing matches or
		// after printing a RemoteException.
		me = new InventoryNavigator(parentEntity).searchManagedEntity(entityType, entityName);
	} catch (RemoteException e) {
		e.printStackTrace();
	}
	 return me;
 }
 
 /*
  * get the managed entity from the mor type and value
  */
 public static ManagedEntity getManagedEntityFromMOR(ServiceInstance connection, String morType, String morValue) {
	 // Rebuilds a reference from its two parts, for example type "VirtualMachine" and value
	 // "vm-42", and createExactManagedEntity returns the matching managed object subclass for it.
	 ManagedObjectReference mor = new ManagedObjectReference();
	 mor.setType(morType);
	 mor.set_value(morValue);
	 return MorUtil.createExactManagedEntity(connection.getServerConnection(), mor);
 }
 
 public static int getCPUCountOfParentHost(ServiceInstance connection, String vmUuid) {
	 // The VM is found by instance UUID across all datacenters; the result is numCpuPackages, the
	 // socket count, of its host. 0 signals that the VM was not found.
	 ManagedEntity me = getVmByUUID(connection, vmUuid);
	 if(me != null) {
		 VirtualMachine vm = (VirtualMachine) me;
		 HostSystem host = getVmHost(vm);
		 return host.getHardware().cpuInfo.numCpuPackages;
	 } else {
		 return 0;
	 }	 
 }
 
 /**
  * An instance method, unlike the other helpers, so a SphereUtils object is needed to call it.
  */
 public boolean createFolderInDatastore(ServiceInstance connection, String folderName, Datacenter dc, String dataStoreName) {
	 FileManager fileMgr = connection.getFileManager();
	 // Datastore paths use the "[datastore] relative/path" form, so folder "backup" on datastore
	 // "ds1" becomes "[ds1] backup".
	 folderName = "[" + dataStoreName + "] " + folderName;
	 try {
		// The false flag means missing parent folders are not created, and the datacenter resolves
		// the datastore name. Any RemoteException from the call makes the method print and return
		// false.
		fileMgr.makeDirectory(folderName, dc, false);
	} catch (RemoteException e) {
		e.printStackTrace();
		System.out.println("Ds Folder Creation Failed");
		return false;
	}
	 System.out.println("Ds Folder Created : folder Name - " + folderName);
	 return true;
 }
 
 
 public static String hardiskListFromUUID(ServiceInstance connection, String vmUuid) {
	 // Joins the names of the VM's non-independent disks with the "@!@" separator after removing
	 // every ".vmdk" occurrence; disks a.vmdk and b.vmdk give "a@!@b". Null is returned when the
	 // VM is not found or no disk was listed.
	 String harddiskString = null;
	 ManagedEntity me = getVmByUUID(connection, vmUuid);
	 if(me != null) {
		 VirtualMachine vm = (VirtualMachine)me;
		 ArrayList<VmDiskListing> disks = getHarddiskListing(vm.getConfig().hardware.device, connection.getServerConnection());
		 for(VmDiskListing disk : disks) {
			 harddiskString = (harddiskString == null) ? disk.vmDiskName.replace(".vmdk", "") : (harddiskString + "@!@" + disk.vmDiskName.replace(".vmdk", ""));
		 }
		 return harddiskString;
	 }
	 return harddiskString;
 }
 
 /**
  * Get the disk id of the Virtual disk
  * @param vdfbi
  * @return
  */
 public static String getDiskUuid(VirtualDeviceFileBackingInfo vdfbi) {
  // Only the backing types that carry a uuid are checked; flat and sparse version 1 backings, and
  // any other type, give null.
  String diskUuid = null;
  if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
   diskUuid = ((VirtualDiskFlatVer2BackingInfo)vdfbi).getUuid();
  } else if(vdfbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
   diskUuid = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbi).getUuid();
  } else if(vdfbi instanceof VirtualDiskSparseVer2BackingInfo) {
   diskUuid = ((VirtualDiskSparseVer2BackingInfo)vdfbi).getUuid();
  }
  return diskUuid;
 }
 
 /**
  * Get the disk type of the Virtual disk (independent_persistent, Persistent, Undoable etc)
  * @param vdfbi
  * @return
  */
 public static String getDiskMode(VirtualDeviceFileBackingInfo vdfbi) {
	 // Covers all five virtual disk backing types; any other file backing gives null.
	 // getHarddiskListing uses the mode to filter out independent disks.
	 String diskMode = null;
	 if(vdfbi instanceof VirtualDiskFlatVer1BackingInfo) {
		 diskMode = ((VirtualDiskFlatVer1BackingInfo)vdfbi).getDiskMode();
	 } else if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
	  diskMode = ((VirtualDiskFlatVer2BackingInfo)vdfbi).getDiskMode();
	 } else if(vdfbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
	  diskMode = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbi).getDiskMode();
	 } else if(vdfbi instanceof VirtualDiskSparseVer1BackingInfo) {
	  diskMode = ((VirtualDiskSparseVer1BackingInfo)vdfbi).getDiskMode();
	 } else if(vdfbi instanceof VirtualDiskSparseVer2BackingInfo) {
	  diskMode = ((VirtualDiskSparseVer2BackingInfo)vdfbi).getDiskMode();
	 }
	 return diskMode;
 }
 
 /**
  * Get the change ID of the virtual disk (Last modified disk id)
  * @param vdfbi
  * @return
  */
 public static String getDiskChangeId(VirtualDeviceFileBackingInfo vdfbi) {
	 // Only the three backing types with a changeId field are read; other types give null, which
	 // getHarddiskListing replaces with a placeholder text.
	 String changeID = null;
	 if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
	  changeID = ((VirtualDiskFlatVer2BackingInfo)vdfbi).getChangeId();
	 } else if(vdfbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
	  changeID = ((VirtualDiskRawDiskMappingVer1BackingInfo)vdfbi).getChangeId();
	 } else if(vdfbi instanceof VirtualDiskSparseVer2BackingInfo) {
	  changeID = ((VirtualDiskSparseVer2BackingInfo)vdfbi).getChangeId();
	 }
	 return changeID;
 }
 
 /**
  * Get the topmost Parent disk file of the virtual disk file
  * @param vdfbi
  * @return
  */
 public static VirtualDeviceFileBackingInfo getParentDeviceFile(VirtualDeviceFileBackingInfo vdfbi) {
	 // Each backing type has its own typed parent field, so the chain is walked separately per
	 // type. Following parent links to the end reaches the base disk of a snapshot chain: for
	 // vm-000002.vmdk -> vm-000001.vmdk -> vm.vmdk it returns the vm.vmdk backing. A backing with
	 // no parent is returned as is; unknown types give null.
	 VirtualDeviceFileBackingInfo ro = null;
	 if(vdfbi instanceof VirtualDiskFlatVer1BackingInfo) {
		 VirtualDiskFlatVer1BackingInfo vdfb1 = (VirtualDiskFlatVer1BackingInfo)vdfbi;
		 while(vdfb1.parent != null) {
			 vdfb1 = vdfb1.parent;
		 }
		 ro = vdfb1;
	 } else if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
		 VirtualDiskFlatVer2BackingInfo vdfb2 = (VirtualDiskFlatVer2BackingInfo)vdfbi;
		 while(vdfb2.parent != null) {
			 vdfb2 = vdfb2.parent;
		 }
		 ro = vdfb2;
	 } else if(vdfbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
		 VirtualDiskRawDiskMappingVer1BackingInfo vdrdmb1 = (VirtualDiskRawDiskMappingVer1BackingInfo)vdfbi;
		 while(vdrdmb1.parent != null) {
			 vdrdmb1 = vdrdmb1.parent;
		 }
		 ro = vdrdmb1;
	 } else if(vdfbi instanceof VirtualDiskSparseVer1BackingInfo) {
		 VirtualDiskSparseVer1BackingInfo vdsb1 = (VirtualDiskSparseVer1BackingInfo)vdfbi;
		 while(vdsb1.parent != null) {
			 vdsb1 = vdsb1.parent;
		 }
		 ro = vdsb1;
	 } else if(vdfbi instanceof VirtualDiskSparseVer2BackingInfo) {
		 VirtualDiskSparseVer2BackingInfo vdsb2 = (VirtualDiskSparseVer2BackingInfo)vdfbi;
		 while(vdsb2.parent != null) {
			 vdsb2 = vdsb2.parent;
		 }
		 ro = vdsb2;
	 }
	 return ro;
 }
 
 /**
  * Get the immediate Parent disk file of the virtual disk file (itself if it has no parent)
  * @param vdfbi
  * @return
  */
 public static VirtualDeviceFileBackingInfo getImmediateParentDeviceFile(VirtualDeviceFileBackingInfo vdfbi) {
	 // Moves up at most one link: in the chain vm-000002.vmdk -> vm-000001.vmdk -> vm.vmdk, the
	 // first backing yields vm-000001.vmdk, while a base disk yields itself. Unknown types give
	 // null.
	 VirtualDeviceFileBackingInfo ro = null;
	 if(vdfbi instanceof VirtualDiskFlatVer1BackingInfo) {
		 VirtualDiskFlatVer1BackingInfo vdfb1 = (VirtualDiskFlatVer1BackingInfo)vdfbi;
		 if(vdfb1.parent != null) {
			 vdfb1 = vdfb1.parent;
		 }
		 ro = vdfb1;
	 } else if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
		 VirtualDiskFlatVer2BackingInfo vdfb2 = (VirtualDiskFlatVer2BackingInfo)vdfbi;
		 if(vdfb2.parent != null) {
			 vdfb2 = vdfb2.parent;
		 }
		 ro = vdfb2;
	 } else if(vdfbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
		 VirtualDiskRawDiskMappingVer1BackingInfo vdrdmb1 = (VirtualDiskRawDiskMappingVer1BackingInfo)vdfbi;
		 if(vdrdmb1.parent != null) {
			 vdrdmb1 = vdrdmb1.parent;
		 }
		 ro = vdrdmb1;
	 } else if(vdfbi instanceof VirtualDiskSparseVer1BackingInfo) {
		 VirtualDiskSparseVer1BackingInfo vdsb1 = (VirtualDiskSparseVer1BackingInfo)vdfbi;
		 if(vdsb1.parent != null) {
			 vdsb1 = vdsb1.parent;
		 }
		 ro = vdsb1;
	 } else if(vdfbi instanceof VirtualDiskSparseVer2BackingInfo) {
		 VirtualDiskSparseVer2BackingInfo vdsb2 = (VirtualDiskSparseVer2BackingInfo)vdfbi;
		 if(vdsb2.parent != null) {
			 vdsb2 = vdsb2.parent;
		 }
		 ro = vdsb2;
	 }
	 return ro;
 }
 
 /**
  * Get the list of hard disk available in the VM
  * @param vdevices
  * @param serverConnection
  * @return
  */
 public static ArrayList<VmDiskListing> getHarddiskListing(VirtualDevice[] vdevices, ServerConnection serverConnection) {
  // Walks the device array once, building one VmDiskListing per non-independent virtual disk, and
  // collects SCSI controller keys along the way to label each disk's controller.
  ArrayList<VmDiskListing> vmdkDiskList = new ArrayList<VmDiskListing>();
  // Holds controller keys seen so far; the lookup happens during the same pass, so a disk that
  // appears in the array before its SCSI controller is labeled "ide".
  ArrayList<Integer> scsiCtrlArr = new ArrayList<Integer>();
  try {
   for(VirtualDevice device : vdevices) {
    // A record is created for every device but added to the result only for qualifying disks.
    VmDiskListing vmDiskListing_xml = new VmDiskListing();
    if(device instanceof VirtualDisk) {
     VirtualDisk vDisk = (VirtualDisk)device;
     vmDiskListing_xml.CapacityInKB = vDisk.getCapacityInKB();
     vmDiskListing_xml.diskUnitNum = vDisk.getUnitNumber();
     VirtualDeviceBackingInfo vdbi = vDisk.getBacking();
     if(vdbi instanceof VirtualDeviceFileBackingInfo) {
      VirtualDeviceFileBackingInfo vdfbi = (VirtualDeviceFileBackingInfo)vdbi;
      String diskMode = getDiskMode(vdfbi);
      vmDiskListing_xml.deviceType = diskMode;
      // Disks whose mode contains "independent", such as independent_persistent, are left out. A
      // null mode throws here, and the outer catch then empties the whole result.
      if(diskMode.indexOf("independent") == -1) { // skip independent disks
       vmDiskListing_xml.deviceKey = vDisk.getKey();
       // Any controller key that was not collected from a VirtualSCSIController is labeled "ide".
       vmDiskListing_xml.diskController = (scsiCtrlArr.contains(vDisk.controllerKey)) ? "scsi" : "ide";
       // The datastore reference is resolved to read its name and type, while the raw reference
       // value itself is stored as dataStoreUUID.
       Datastore ds = (Datastore) MorUtil.createExactManagedEntity(serverConnection, vdfbi.datastore);
       vmDiskListing_xml.changeId = getDiskChangeId(vdfbi);
       // Backings without a change id get the literal "Nothing as of now", so this field is filled
       // for every listed disk.
       if(vmDiskListing_xml.changeId == null) {
        vmDiskListing_xml.changeId = "Nothing as of now";
       }
       vmDiskListing_xml.dataStoreName = ds.getName();
       vmDiskListing_xml.dataStoreType = ds.getSummary().getType();
       vmDiskListing_xml.dataStoreUUID = vdfbi.datastore.val;
       if(vdfbi instanceof VirtualDiskFlatVer2BackingInfo) {
        // Only flat version 2 backings report thin provisioning; for other types the field keeps
        // its default.
        vmDiskListing_xml.isThinProvisioned = ((VirtualDiskFlatVer2BackingInfo)vdfbi).getThinProvisioned();
       }
       vmDiskListing_xml.vmDiskUUID = getDiskUuid(vdfbi);
       // Local name built from the device key, e.g. key 2000 gives "2000.vmdk"; device keys differ
       // per device within one VM.
       vmDiskListing_xml.vmDiskLocalName = vmDiskListing_xml.deviceKey + "" + (".vmdk");
       // vmSnapShotDisk is the current backing file, vmParentSnapDisk its immediate parent and
       // vmDiskPath the base file at the end of the chain.
       vmDiskListing_xml.vmSnapShotDisk = vdfbi.getFileName();
       vmDiskListing_xml.vmParentSnapDisk = getImmediateParentDeviceFile(vdfbi).getFileName();
       vmDiskListing_xml.vmDiskPath = getParentDeviceFile(vdfbi).getFileName();
       // Paths look like "[ds1] vm/vm.vmdk": the name is the text after the last slash, or after
       // the space following the bracket when the file is at the datastore root, giving "vm.vmdk"
       // for both "[ds1] vm/vm.vmdk" and "[ds1] vm.vmdk".
       int fpos = vmDiskListing_xml.vmDiskPath.lastIndexOf("/");
       if(fpos == -1) {
    	   fpos = vmDiskListing_xml.vmDiskPath.lastIndexOf(" ");
       }
       vmDiskListing_xml.vmDiskName = vmDiskListing_xml.vmDiskPath.substring(fpos + 1);
       vmdkDiskList.add(vmDiskListing_xml);
      }
     }
    } else if (device instanceof VirtualSCSIController) {
    	VirtualSCSIController scsi = (VirtualSCSIController)device;
    	scsiCtrlArr.add(scsi.getKey());
    } 
   }
  } catch (Exception e) {
   // Any failure discards the records gathered so far, so callers get an empty list rather than a
   // partial one.
   System.out.println("getHarddiskListing : Exception - " + e.getMessage());
   vmdkDiskList.clear();
  }
  return vmdkDiskList;
 }
 
 public static Boolean setCBTForVM(VirtualMachine vm, boolean valueToSet) {
	 try {
		 // When the current flag already equals valueToSet nothing is reconfigured. A null Boolean
		 // or null config throws NullPointerException on unboxing, and that case falls through to
		 // the reconfiguration below.
		 if(vm.getConfig().getChangeTrackingEnabled() == valueToSet) {
			 return true;
		 }
	 } catch(NullPointerException ne) {
		 System.out.println("NullPointerException from getChangeTrackingEnabled. Trying to set through VM config");
	 }
	 try {
		 VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		 vmConfigSpec.setChangeTrackingEnabled(valueToSet);
		 // The spec carries only the change tracking flag. waitForTask blocks until the task ends,
		 // and any outcome other than success returns false.
		 Task taskMor = vm.reconfigVM_Task(vmConfigSpec);
		 if(taskMor.waitForTask() == Task.SUCCESS) {
			 System.out.println("Success : Setting the CBT value to " + valueToSet);
			 return true;
		 } else {
			 System.out.println("Failed : Setting the CBT value to " + valueToSet);
			 return false;
		 }
	 } catch (RemoteException | InterruptedException e) {
		  // RemoteException covers server faults during reconfiguration, InterruptedException the
		  // wait; both return false after printing the VM name.
		  System.out.println("Remote/Interrrupt exception while setting CBT to VM : " + vm.getName());
	  return false;
	 }	 
 }
 
 public static boolean isCBTEnabledForVM(VirtualMachine vm) {
	 try {
		 // A null Boolean or a null config unboxes into NullPointerException, which is reported as
		 // tracking not enabled.
		 return vm.getConfig().getChangeTrackingEnabled();
	 } catch(NullPointerException ne) {
		 System.out.println("Change Block Tracking for the VM" + vm.getName() + "not enabled");
		 return false;
	 }
 }
 
 
 
 /**
  * Builds records for HostSystem entities and returns them as XML, or "" when none was built. With
  * sendFullData true every host is reported. Otherwise each host is compared with the saved socket
  * counts, keyed by host name plus ipAddress: an absent key or a changed numCpuPackages reports
  * the host, an unchanged count skips it. Every reported host also has its saved entry refreshed.
  */
 public static String GetNetworkingInformationOfHost(ServerConnection serverConnection, boolean sendFullData, String ipAddress) {
  ArrayList<_HostMachineInfo> hostMachineInfo = null;
  _HostMachineInfo hostInfo_xml = null;
  boolean needToAdd = true;
  try{
  
   ServiceInstance si = serverConnection.getServiceInstance();  
   
   ManagedEntity[] hostmanagedEntities;
   hostmanagedEntities = new InventoryNavigator(
     si.getRootFolder()).searchManagedEntities("HostSystem");
   // The boolean is mapped to 1 or 0 to select the switch branch.
   switch(sendFullData ? 1 : 0) {
   case 0 : 
	   // Loaded once before the loop, so entries written by createHostSocketandHostNameMapper
	   // during this call do not change the comparison for later hosts.
	   HashMap<String, Short> esxiAndHostSocketMap = LoadOldSocketInfo();
	   for (ManagedEntity hostmanagedEntity : hostmanagedEntities) {
		   needToAdd = true;
		   HostSystem host = (HostSystem) hostmanagedEntity;
		   if(esxiAndHostSocketMap != null) {
			   for(Map.Entry<String,Short> socketsMap:esxiAndHostSocketMap.entrySet()) {
				   if(host.getName().concat(ipAddress).equals(socketsMap.getKey())) {
					   // The stored Short is unboxed and compared by value: stored 2 with current
					   // 4 reports the host and saves 4, while stored 2 with current 2 adds
					   // nothing.
					   if (socketsMap.getValue() != host.getHardware().cpuInfo.numCpuPackages) {
						   hostInfo_xml = new _HostMachineInfo();
						   hostInfo_xml = GetEsxiHostInfo(hostInfo_xml, hostmanagedEntity);
						   createHostSocketandHostNameMapper((HostSystem) hostmanagedEntity, ipAddress);
						   if(hostMachineInfo == null) {
							   hostMachineInfo = new ArrayList<_HostMachineInfo>();
						   }
						   hostMachineInfo.add(hostInfo_xml);
					   }
					   // A matching key, changed or not, prevents the unconditional add below.
					   needToAdd = false;
				   }
			   }
		   } else {
			   // Without saved data every host counts as new.
			   needToAdd = true;
		   }
		   if(needToAdd) {
			   hostInfo_xml = new _HostMachineInfo();
			   hostInfo_xml = GetEsxiHostInfo(hostInfo_xml, hostmanagedEntity);
			   createHostSocketandHostNameMapper((HostSystem) hostmanagedEntity, ipAddress);
			   if(hostMachineInfo == null) {
				   hostMachineInfo = new ArrayList<_HostMachineInfo>();
			   }
			   hostMachineInfo.add(hostInfo_xml);
		   }
	   }
	   break;
   case 1 : 
	   for (ManagedEntity hostmanagedEntity : hostmanagedEntities) {
		   hostInfo_xml = new _HostMachineInfo();
		   // In full mode the saved mapping is refreshed before the record is built, the reverse
		   // of the other branch; both steps read the host independently.
		   createHostSocketandHostNameMapper((HostSystem) hostmanagedEntity, ipAddress);
		   hostInfo_xml = GetEsxiHostInfo(hostInfo_xml, hostmanagedEntity);
		   if(hostMachineInfo == null) {
			   hostMachineInfo = new ArrayList<_HostMachineInfo>();
		   }
		   hostMachineInfo.add(hostInfo_xml);
	   }
   }
  } catch (RemoteException e) {
   // Any failure ends the scan, but records built before it are still serialized and returned
   // below.
   e.printStackTrace();
  } catch (Exception e) {
   e.printStackTrace();
  }
  // ObjToXML serializes the whole list; "" means no host qualified or the search failed before any
  // record was built.
  if(hostMachineInfo == null) return ""; else return XmlUtils.ObjToXML(hostMachineInfo);
 }
 
 private static HashMap<String, Short> LoadOldSocketInfo() {
	 // The path is <working directory>/data/hostMachineInfo.conf, so the result depends on the
	 // directory the process was started from.
	 String oldDataFile = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
	 String esxiSocketsMapping = FileUtils.readFileAsString(oldDataFile);
	 HashMap<String, Short> dataMap = null;
	 // Returns null when readFileAsString gives null or only whitespace; callers treat null as no
	 // saved data.
	 if(esxiSocketsMapping != null) {
		 if(!esxiSocketsMapping.trim().isEmpty()) {
			 // The alias map passes HashMap.class under the name "HashMap" to XMLtoObj, and the
			 // cast assumes the file holds the map written by createHostSocketandHostNameMapper.
			 Map<String, Class> aliasClass_map = new HashMap<String, Class>();
			 aliasClass_map.put("HashMap", HashMap.class);
			 dataMap = (HashMap<String,Short>)XmlUtils.XMLtoObj(esxiSocketsMapping, aliasClass_map);
		 } else {
			 return null;
		 }
	 } else {
		 return null;
	 }
	 return dataMap;
 }
 
 /**
  * Read-modify-write of the saved file for one host: load the map, set this host's numCpuPackages
  * under its name-plus-ipAddress key, and rewrite the whole file. A scan of n hosts therefore
  * loads and writes the file n times.
  */
 private static void createHostSocketandHostNameMapper(HostSystem host, String ipAddress) {
	 HashMap<String, Short> dataMap;
  boolean addNewEntry = false;
  String oldDataFile = System.getProperty("user.dir").concat(File.separator).concat("data").concat(File.separator).concat("hostMachineInfo.conf");
  
  dataMap = LoadOldSocketInfo();
  if(dataMap != null) {
	  // An existing key has its value replaced through the entry. addNewEntry turns true as soon
	  // as any other key is seen, so the put below can also run for a host already present; put
	  // with the same key then overwrites it, leaving one entry per key.
	  for(Map.Entry<String,Short> file_map: dataMap.entrySet()) {
		 if(file_map.getKey().equals(host.getName().concat(ipAddress))) {
		   file_map.setValue(host.getHardware().cpuInfo.numCpuPackages);
		 } else addNewEntry = true;
		}
	  if(addNewEntry) {
	   dataMap.put(host.getName().concat(ipAddress), host.getHardware().cpuInfo.numCpuPackages);
	  }
  } else { // creating fresh data
	   // No saved data: start a new map holding only this host.
	   dataMap = new HashMap<String, Short>();
	   dataMap.put(host.getName().concat(ipAddress), host.getHardware().cpuInfo.numCpuPackages);
  }
  // Overwrites the file with the XML of the full map.
  FileUtils.writeStringAsFile(XmlUtils.ObjToXML(dataMap), oldDataFile);  
 }
 
 /**
  * Copies the host's hardware summary, datastores, virtual switches, physical and host virtual
  * NICs, DNS settings and routes into the passed record and returns that same object. Config and
  * network fields are read directly, so a failure anywhere throws to the caller, whose catch ends
  * the scan.
  */
 private static _HostMachineInfo GetEsxiHostInfo(	_HostMachineInfo hostInfo_xml, ManagedEntity hostmanagedEntity) {
	 
	    HostSystem host = (HostSystem) hostmanagedEntity;
     hostInfo_xml.hostName = host.getName();
     // The socket count is stored as text, while core count and memory size stay numeric.
     hostInfo_xml.cpuCount = Short.toString(host.getHardware().cpuInfo.numCpuPackages);
     hostInfo_xml.numCores = host.getHardware().cpuInfo.numCpuCores;
     hostInfo_xml.memory = host.getHardware().memorySize;
     hostInfo_xml.htAvailable = host.getConfig().hyperThread.available;
     hostInfo_xml.htEnabled = host.getConfig().hyperThread.active;
     hostInfo_xml.numVSwitch = host.getConfig().network.vswitch.length;
     hostInfo_xml.numPortGroups = host.getConfig().network.portgroup.length;
     hostInfo_xml.ipV6Enabled = host.getConfig().network.ipV6Enabled;
     HostDatastoreBrowser hostDSBrowser = null;
     try{
   	  // A failure to get the datastore browser is ignored and leaves sgdstore null, so the record
   	  // is still built without datastore details.
   	  hostDSBrowser = host.getDatastoreBrowser();
     } catch (Exception e) {
   	  // datastore details are optional
     }
     if(hostDSBrowser != null){
   	  hostInfo_xml.sgdstore = new ArrayList<SGDataStore>();
   	  SGDataStore sgds=null;
   	  // One SGDataStore per datastore visible through the host's browser, copying accessibility,
   	  // capacity, free space, name, type and URL from its summary.
   	  for(Datastore ds : hostDSBrowser.getDatastores()) {
   		  sgds = new SGDataStore();
   		  sgds.accessible = ds.getSummary().accessible;
   		  sgds.capacity = ds.getSummary().capacity;
   		  sgds.freeSpace = ds.getSummary().freeSpace;
   		  sgds.name = ds.getSummary().name;
   		  sgds.type = ds.getSummary().type;
   		  sgds.url = ds.getSummary().url;
   		  hostInfo_xml.sgdstore.add(sgds);
   	  }
     }
     for(HostVirtualSwitch hostVirtualSwitch:host.getConfig().network.vswitch) {
      // Lists are created on the first element, so a host without virtual switches keeps hnif null
      // rather than empty; pnic, _hostVNIC and the route lists follow the same pattern.
      if (hostInfo_xml.hnif == null) hostInfo_xml.hnif = new ArrayList<_HostNetworkInfo>();
      _HostNetworkInfo hostNetworkif = new _HostNetworkInfo();
      
      hostNetworkif.vswitchName = hostVirtualSwitch.name;
      hostNetworkif.vswitchKey = hostVirtualSwitch.key;
      hostNetworkif.vSwitchMTU = hostVirtualSwitch.mtu;
      // Values come from the switch spec: port count, security policy, NIC teaming with its
      // failure criteria, TCP segmentation offload and traffic shaping.
      hostNetworkif.numPorts = hostVirtualSwitch.spec.numPorts; 
         
      hostNetworkif.MacChanges = hostVirtualSwitch.spec.policy.security.macChanges; 
      hostNetworkif.forgedTransmits = hostVirtualSwitch.spec.policy.security.forgedTransmits;   
      
      hostNetworkif.policy = hostVirtualSwitch.spec.policy.nicTeaming.policy;
      hostNetworkif.reversepolicy = hostVirtualSwitch.spec.policy.nicTeaming.reversePolicy;
      hostNetworkif.notifyswitches = hostVirtualSwitch.spec.policy.nicTeaming.notifySwitches;
      hostNetworkif.rollingOrder = hostVirtualSwitch.spec.policy.nicTeaming.rollingOrder;
      hostNetworkif.checkSpeed = hostVirtualSwitch.spec.policy.nicTeaming.failureCriteria.checkSpeed;
      hostNetworkif.speed = hostVirtualSwitch.spec.policy.nicTeaming.failureCriteria.speed;
      hostNetworkif.checkDuplex = hostVirtualSwitch.spec.policy.nicTeaming.failureCriteria.checkDuplex;
      hostNetworkif.checkErrorPercent = hostVirtualSwitch.spec.policy.nicTeaming.failureCriteria.checkErrorPercent;
      hostNetworkif.checkBeacon = hostVirtualSwitch.spec.policy.nicTeaming.failureCriteria.checkBeacon;
      
      hostNetworkif.tcpSegmentation = hostVirtualSwitch.spec.policy.offloadPolicy.tcpSegmentation;
      hostNetworkif.networkShapingEnabled = hostVirtualSwitch.spec.policy.shapingPolicy.enabled;
      hostInfo_xml.hnif.add(hostNetworkif);
     }
     hostInfo_xml.numPNic = host.getConfig().network.pnic.length;
     for(PhysicalNic _pnic:host.getConfig().network.pnic) {
      if(hostInfo_xml.pnic == null) hostInfo_xml.pnic=new ArrayList<_Pnic>();
      _Pnic xml_pnic = new _Pnic();
      xml_pnic.device = _pnic.device;
      xml_pnic.driver = _pnic.driver;
      xml_pnic.key = _pnic.key;
      // linkSpeed can be null, so duplex and speed are copied only when it is present.
      if(_pnic.linkSpeed != null) {
       xml_pnic.linkDuplex = _pnic.linkSpeed.duplex;
       xml_pnic.SpeedMB = _pnic.linkSpeed.speedMb;
      }
      xml_pnic.macAddress = _pnic.mac;
      xml_pnic.pci = _pnic.pci;
      // Each valid link specification of the adapter becomes one speed and duplex entry.
      for(PhysicalNicLinkInfo pnicLinkInfo:_pnic.validLinkSpecification) {
       if(xml_pnic.pnicLinkInfo == null) xml_pnic.pnicLinkInfo = new ArrayList<_PhysicalNicLinkInfo>();      
       _PhysicalNicLinkInfo l_pnicLinkInfo = new _PhysicalNicLinkInfo();
       l_pnicLinkInfo.duplex = pnicLinkInfo.duplex;
       l_pnicLinkInfo.speedMB = pnicLinkInfo.speedMb;
       xml_pnic.pnicLinkInfo.add(l_pnicLinkInfo);
      }
      hostInfo_xml.pnic.add(xml_pnic);
     }
     
     hostInfo_xml.numVNic = host.getConfig().network.vnic.length;
     for(HostVirtualNic _hvnic:host.getConfig().network.vnic) {
      if(hostInfo_xml._hostVNIC == null) hostInfo_xml._hostVNIC = new ArrayList<_HostVirtualNic>();
      _HostVirtualNic xml_hvNic = new _HostVirtualNic();
      xml_hvNic.device = _hvnic.device;
      xml_hvNic.key = _hvnic.key;
      xml_hvNic.portgroup = _hvnic.portgroup;
      xml_hvNic.dhcp = _hvnic.spec.ip.dhcp;
      xml_hvNic.ipAddress = _hvnic.spec.ip.ipAddress;
      xml_hvNic.subnetMask = _hvnic.spec.ip.subnetMask;
      // IPv6 settings are copied only when the NIC has an ipV6Config.
      if(_hvnic.spec.ip.ipV6Config != null) {
       xml_hvNic.autoConfigurationEnabled = _hvnic.spec.ip.ipV6Config.autoConfigurationEnabled;
       xml_hvNic.dhcpV6Enabled = _hvnic.spec.ip.ipV6Config.dhcpV6Enabled;
      }
      xml_hvNic.macaddress = _hvnic.spec.mac;
      xml_hvNic.pourtGroup = _hvnic.spec.portgroup;
      // Addresses are listed only when DHCPv6 is enabled, reading them from the same ipV6Config.
      if(xml_hvNic.dhcpV6Enabled) {
       for(HostIpConfigIpV6Address _hostIPV6Addr:_hvnic.spec.ip.ipV6Config.ipV6Address) {
        if(xml_hvNic.ip6Address == null) xml_hvNic.ip6Address = new ArrayList<_HostIpConfigIpV6Address>();
        _HostIpConfigIpV6Address xml_ipv6address = new _HostIpConfigIpV6Address();
        xml_ipv6address.datstate = _hostIPV6Addr.dadState;
        xml_ipv6address.ipAddress = _hostIPV6Addr.ipAddress;
        xml_ipv6address.operation = _hostIPV6Addr.operation;
        xml_ipv6address.origin = _hostIPV6Addr.origin;
        xml_ipv6address.prefixLength = _hostIPV6Addr.prefixLength;
        xml_hvNic.ip6Address.add(xml_ipv6address);
       }
      }
      hostInfo_xml._hostVNIC.add(xml_hvNic);
     }
     
     if(hostInfo_xml._DnsConfigobj == null) hostInfo_xml._DnsConfigobj = new _DnsConfig();
     hostInfo_xml._DnsConfigobj.address = host.getConfig().network.dnsConfig.address;
     hostInfo_xml._DnsConfigobj.dhcp = host.getConfig().network.dnsConfig.dhcp;
     hostInfo_xml._DnsConfigobj.domainName = host.getConfig().network.dnsConfig.domainName;
     hostInfo_xml._DnsConfigobj.hostName = host.getConfig().network.dnsConfig.hostName;
     hostInfo_xml._DnsConfigobj.virtualNicDevice = host.getConfig().network.dnsConfig.virtualNicDevice;
     // The default gateway comes from the IP route config, while the route lists below come from
     // the route table info.
     hostInfo_xml._defaultGateWay = host.getConfig().network.ipRouteConfig.defaultGateway;
     hostInfo_xml.routeInfo = new _RouteTableInfo();
     for(HostIpRouteEntry ipv4routeentry:host.getConfig().network.routeTableInfo.ipRoute) {
      if(hostInfo_xml.routeInfo.ipv4route == null) hostInfo_xml.routeInfo.ipv4route = new ArrayList<_Ipv4Route>();
      _Ipv4Route _ipv4route = new _Ipv4Route();
      _ipv4route.deviceName = ipv4routeentry.deviceName;
      _ipv4route.gateway = ipv4routeentry.gateway;
      _ipv4route.network = ipv4routeentry.network;
      _ipv4route.prefixLength = ipv4routeentry.prefixLength;
      hostInfo_xml.routeInfo.ipv4route.add(_ipv4route);
     }
     // With no IPv6 routes the record is returned with ipv6route left null.
     if(host.getConfig().network.routeTableInfo.ipv6Route == null) return hostInfo_xml;
     for(HostIpRouteEntry ipv6routeentry:host.getConfig().network.routeTableInfo.ipv6Route) {
      if(hostInfo_xml.routeInfo.ipv6route == null) hostInfo_xml.routeInfo.ipv6route = new ArrayList<_Ipv6Route>();
      _Ipv6Route _ipv6route = new _Ipv6Route();
      _ipv6route.deviceName = ipv6routeentry.deviceName;
      _ipv6route.gateway = ipv6routeentry.gateway;
      _ipv6route.network = ipv6routeentry.network;
      _ipv6route.prefixLength = ipv6routeentry.prefixLength;
      hostInfo_xml.routeInfo.ipv6route.add(_ipv6route);
     }
		return hostInfo_xml;
 }
 
 /**
  * Streams the HTTP GET response body to localFileLocation in 100 KB chunks; FileOutputStream
  * truncates any existing content. An error status makes getInputStream throw an IOException to
  * the caller.
  */
 static void downloadGuestFile(String vmUrl, String localFileLocation) throws IOException {
  URL url = new URL(vmUrl);
  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
  conn.setDoInput(true);
  conn.setDoOutput(true);
  conn.setRequestProperty("Content-Type", "application/octet-stream");
  conn.setRequestMethod("GET");  
  InputStream in = conn.getInputStream();
  File file = new File(localFileLocation);
  // The parent directory must already exist for the file to be created.
  if(!file.exists()) {
      file.createNewFile();
  }
  OutputStream out = new FileOutputStream(file);
       byte buf[] = new byte[1024 * 100];
       int len;
       // read returns -1 at end of stream; for a blocking stream with a non-empty buffer it does
       // not return 0.
       while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
       }
  // Streams are closed on the normal path; an exception while copying propagates to the caller as
  // IOException.
  in.close();
  out.close();
  conn.disconnect();
 }
 
 /**
  * Sends the local file as the body of an HTTP PUT with Content-Length set to the file's size in
  * bytes.
  */
 static void uploadData(String urlString, String fileName) throws IOException {
  File f = new File(fileName);
  HttpURLConnection conn = null;
  URL urlSt = new URL(urlString);
  conn = (HttpURLConnection) urlSt.openConnection();
  conn.setDoInput(true);
  conn.setDoOutput(true);
  conn.setRequestProperty("Content-Type", "application/octet-stream");
  conn.setRequestMethod("PUT");
  conn.setRequestProperty("Content-Length", Long.toString( f.length() ));
  // getOutputStream opens the request; the body is then written in 100 KB chunks.
  OutputStream out = conn.getOutputStream();
  InputStream in = new FileInputStream(fileName);
        byte buf[] = new byte[1024 * 100];
        int len;
        while ((len = in.read(buf)) > 0) {
         out.write(buf, 0, len);
        }
        in.close();
        out.close();
  // Reading the response code completes the request; the status is only printed, so an error
  // status does not make the method fail.
  System.out.println(conn.getResponseCode() + " " + conn.getResponseMessage());
  conn.disconnect();
 }
 
 static String CalculateTimeDiff(Date start, Date end) {
  // Millisecond difference as a decimal string; wrapping it in a Date and calling getTime gives
  // the same number, so start 1000 ms and end 4500 ms give "3500".
  return String.valueOf(new Date(end.getTime() - start.getTime()).getTime());
 }

 // Perform Application Aware Process
 static String performAppAwareLogTruncationInGuestOs(String gstUsername, String gstPassword, boolean isVSSRequest, Logger vLogger, VirtualMachine vm, String dumpLocation, int incrNum) {
  // Success text returned unless a GuestManagerException occurs; failure results start with
  // "Failed::" and success with "Success::".
  String return_str = "Success::AppAware - Process Completed";
  vLogger.debug("performing Application Aware On VM");
  try {	
   // Credentials are built only after checking that the guest is Windows and VMware Tools are
   // running; otherwise the GuestManagerException goes to the catch below.
   NamePasswordAuthentication npa = GetGuestNamePassWordAuth(vm, gstUsername, gstPassword);
   GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
   GuestProgramSpec spec = new GuestProgramSpec();
   spec.arguments = "";
   GuestProcessManager gpm = gstMgr.getProcessManager(vm);
   // Reads windir inside the guest, e.g. C:\Windows, and appends the relative path, giving
   // C:\Windows\AppAware\VSSRequestor.exe.
   String winDirStr = getGuestMachineOSDrive(npa, vm);
   spec.programPath = winDirStr + VSS_EXE_LOCATION; // VSS Process
   // Only checks that the process started; the method does not wait for the program to finish.
   RunProgramInsideGuest(vLogger, spec, gpm, npa, vm);
  } catch (GuestManagerException e) {
   vLogger.debug("Mgr AppAware Exp : Exception - {}", e);
   vLogger.debug("Mgr AppAware Exp : Process failed in VM - " + vm.getName());
   return_str = "Failed::AppAware - Unexpected Error, Appaware Process failed" + e.toString();
   return return_str;
  }
  vLogger.debug("performing Appaware Process : Success");
  return return_str;
 }
 
 /**
  * Start the given program inside the guest machine
  */
 static boolean RunProgramInsideGuest(Logger vLogger, GuestProgramSpec spec, GuestProcessManager gpm, NamePasswordAuthentication npa, VirtualMachine vm) throws GuestManagerException {
	 vLogger.debug("Guest ProgramPath::: " + spec.programPath);
		try {
			// startProgramInGuest returns the guest process id, and 0 is treated as failure, so
			// the method either returns true or throws GuestManagerException.
			long pid = gpm.startProgramInGuest(npa, spec);
			vLogger.debug("pid: " + pid);
			if (pid == 0) {
				vLogger.debug("Mgr AppAware : Process failed in VM - " + vm.getName() + ", Program - " + spec.programPath);
				throw new GuestManagerException("Failed::AppAware - Start Guest Process Failed " + spec.programPath);
			}
			return true;
		} catch (FileNotFound enof) {
			vLogger.debug("Mgr AppAware Exp : FileNotFound - " + spec.programPath);
			 // FileNotFound is caught before RemoteException because it is the more specific
			 // fault; reversing the two catch blocks would not compile.
			 throw new GuestManagerException("Mimevex BDR Guest Tool not installed in Guest VM " + spec.programPath);
		} catch (RemoteException e) {
			throw new GuestManagerException(e.toString());
		}
 }

 /**
  * Initiate the file transfer from the Guest Machine and download the file to the local location
  * @param vm
  * @param guestFileLocation
  * @param localFileLocation
  * @param npa
  * @return
  */
 static boolean initiateGuestFileDownload(VirtualMachine vm, String guestFileLocation, String localFileLocation, NamePasswordAuthentication npa) throws GuestManagerException {
	 if(vm == null) {
		 throw new GuestManagerException("Vm Not Found");
	 }
	 GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
	 GuestFileManager gfm = gstMgr.getFileManager(vm);
	 try {
		FileTransferInformation fi = gfm.initiateFileTransferFromGuest(npa, guestFileLocation);
		String vmUrl = fi.getUrl();
	    vmUrl = vmUrl.replace("*", vm.getServerConnection().getUrl().getHost());
	    downloadGuestFile(vmUrl, localFileLocation);
	 } catch (IOException e) {
			// IOException covers both vSphere faults, which are RemoteException subclasses, and
			// download errors; both become GuestManagerException.
			throw new GuestManagerException("Failed to download the AppAware log files : Exception : " + e.toString());
		}
	 return true;
 }
 
 /**
  * Upload the input data file to the guest machine to the specified location 
  * @param guestFileLocation
  * @param localFileLocation
  * @param vm
  * @param vLogger
  * @param npa
  * @return
  */
 static boolean UploadFileToGuestMachine(String guestFileLocation, String localFileLocation, VirtualMachine vm, Logger vLogger, NamePasswordAuthentication npa) throws GuestManagerException {
	 try {
		  GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
		  GuestFileManager gfm = gstMgr.getFileManager(vm);
		   // The local file size is declared up front and the true flag allows overwriting an
		   // existing guest file; the attributes object carries empty Windows attributes.
		   String fi = gfm.initiateFileTransferToGuest(npa, guestFileLocation, new GuestWindowsFileAttributes(), new File(localFileLocation).length(), true);
		   // replaceAll takes a regular expression, hence the escaped asterisk; every '*' is
		   // replaced, as in the download path.
		   String vMUrl = fi.replaceAll("\\*", vm.getServerConnection().getUrl().getHost());
		   vLogger.info("Guest File url is " + vMUrl);
		   uploadData(vMUrl, localFileLocation);
	} catch (IOException e) {
		throw new GuestManagerException("Error in uploading the File to the  GuestMachine  " + e.toString());
	}
	return true;
 }
 
 /**
  * Delete the file inside the Guest Machine
  * @param guestFileLocation
  * @param vm
  * @param npa
  * @return
  */
 static boolean DeleteFileInsideGuestMachine(String guestFileLocation, VirtualMachine vm, NamePasswordAuthentication npa) throws GuestManagerException {
	 GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
	 GuestFileManager gfm = gstMgr.getFileManager(vm);
	try {
		// Removes a single file; a missing file or any other fault surfaces as
		// GuestManagerException naming the VM.
		gfm.deleteFileInGuest(npa, guestFileLocation);
		return true;
	} catch (IOException ex) {
		throw new GuestManagerException("Could not delete File in Guest OS on VM : " + vm.getName() + " : Error : " + ex.toString());
	}
 }
 
 /**
  * 1. Getting the Virtual machine by using VM Name
  * 2. Reverting the snapshot of that VM,  
  * 3. Deleting the snapshot.
  * @param vmUuid
  * @param snapName
  * @param vmName
  * @param vLogger
  * @return
  */
 public static boolean revertAndDeleteSnapshot(String vmUuid, String snapName, String vmName, Logger vLogger, ServiceInstance si) {
	  // The VM is looked up by vmName, searching from the root folder.
	  VirtualMachine vm = (VirtualMachine)getVmByName(si, vmName);
	  if(vm == null) {
	   vLogger.debug("Mgr revertandDeleteSnapshot : vmName not found - " + vmName);
	   return false;
	  }
	  SnapshotManager snapMgr = new SnapshotManager(vm, vLogger);
	  // The revert runs first and the delete only after a successful revert, so a failed revert
	  // leaves the snapshot in place.
	  if(!snapMgr.revertToSnapshot(snapName)) {
	   vLogger.debug("Mgr revertandDeleteSnapshot : snap revert failed - " + snapName);
	   return false;
	  }
	  // A delete failure returns false even though the revert has already been applied.
	  if(!snapMgr.deleteSnapshot(snapName)) {
	   vLogger.debug("Mgr revertandDeleteSnapshot : snap delete failed - " + snapName);
	   return false;
	  }
	  return true;
	 } 
 
 /**
  * function to power off the Virtual Machine
  * @param vm
  * @return
 * @throws Exception 
  */
 public static boolean powerOffVmTask(VirtualMachine vm) throws Exception {
  // Acts only when the state string is "poweredOn"; a VM in any other state returns true without
  // starting a task.
  if(vm.getSummary().runtime.powerState.toString().equals("poweredOn")) {
   try {
   Task task = vm.powerOffVM_Task();
   // waitForTask blocks until the task ends; an unsuccessful result becomes an Exception with a
   // fixed message, which passes the narrower catch below unchanged.
   if(task.waitForTask()!= Task.SUCCESS)
   {
    System.out.println("Vm power off Failure");
    String errMsg = " Failed to Power off the Virtual Machine";
    throw new Exception(errMsg);
   }
   System.out.println("Vm power off completed");
  } catch (RemoteException | InterruptedException e) {
   // Server faults and interruption are wrapped in a plain Exception carrying the original message
   // text.
   e.printStackTrace();
   System.out.println("Vm power off Failure");
   String errMsg = " Failed to Power off the Virtual Machine ";
            errMsg += e.getMessage() + " :: "+ e.getLocalizedMessage();
            throw new Exception(errMsg);
  }
  }
  return true;
 }

 /**
  * function to power on the Virtual Machine
  * @param vm
  * @return
 * @throws Exception 
  */
 public static boolean powerOnVmTask(VirtualMachine vm) throws Exception {
  // Acts only on "poweredOff"; a suspended or running VM returns true unchanged.
  if(vm.getSummary().runtime.powerState.toString().equals("poweredOff")) {
  try {
   // null passes no host, leaving the choice of host to the server.
   Task task = vm.powerOnVM_Task(null);
   if(task.waitForTask()!= Task.SUCCESS)
   {
    System.out.println("Vm power on Failure");
    String errMsg = " Failed to Power on the Virtual Machine";
    throw new Exception(errMsg);
   }
   System.out.println("Vm power on completed");
  } catch (RemoteException | InterruptedException e) {
   // As in powerOffVmTask, server faults and interruption are rethrown as a plain Exception with
   // the original message.
   e.printStackTrace();
   System.out.println("Vm power on Failure");
   String errMsg = " Failed to Power on the Virtual Machine ";
            errMsg += e.getMessage() + " :: "+ e.getLocalizedMessage();
            throw new Exception(errMsg);
  }
  }
  return true;
 }

  static String getGuestMachineOSDrive(NamePasswordAuthentication npa, VirtualMachine vm) throws GuestManagerException {
  GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
  GuestProcessManager gpm = gstMgr.getProcessManager(vm);
  try {
   // Results come as "NAME=value" strings; for windir=C:\Windows the second piece after splitting
   // on '=' is returned, so a value containing '=' would be cut at that sign.
   String str[] = gpm.readEnvironmentVariableInGuest(npa, new String[] {"windir"});
   return str[0].split("=")[1];
  } catch (IOException e) {
	  throw new GuestManagerException(e.toString());
  }
 }
 
 static NamePasswordAuthentication GetGuestNamePassWordAuth(VirtualMachine vm, String vmGuestUserName, String vmGuestPassword) throws GuestManagerException {
	 // guestFullName must contain "windows" in any letter case; other guests are rejected before
	 // any credentials are built.
	 String osName = vm.getConfig().guestFullName;
	 if(!osName.toLowerCase().contains("windows"))
	 {
		 throw new GuestManagerException("Guest is not an Windows OS" + osName);
	 }
	 // toolsRunningStatus must be exactly "guestToolsRunning", because guest operations go through
	 // VMware Tools.
	 if (!vm.getGuest().toolsRunningStatus.equals("guestToolsRunning"))
	  {
		  throw new GuestManagerException("VMware Tools not running in Guest OS on VM " + vm.getName());
	  }
	 // The credentials are not verified here; the server checks them when a guest operation uses
	 // them.
	 NamePasswordAuthentication npa = new NamePasswordAuthentication();
	  npa.username = vmGuestUserName;
	  npa.password = vmGuestPassword;
	  return npa;
 }

 // Reads the UTF-16 file and returns "32" or "64" from the first architecture line, "0" otherwise
 public static String ParseArchType(File absoluteFile) {
	 try {
		// Guava reads the whole file into lines; Java's UTF-16 decoder uses a byte order mark to
		// pick the byte order.
		List<String> lines = Files.readLines(absoluteFile, Charsets.UTF_16);
		 for(String line : lines) {
			 // Lines are trimmed, so "  64-bit " matches; the first matching line wins, and a read
			 // error or no match falls through to "0".
			 switch(line.trim()) {
			 case "32-bit" :
				 return "32";
				 
			 case "64-bit" : 
				 return "64";
			 }
		 }
	} catch (IOException e) {
		e.printStackTrace();
	}
	 return "0";
 }

 static boolean createFolderInsideGuest(NamePasswordAuthentication npa, VirtualMachine vm, String dirPath) throws GuestManagerException {
  System.out.println("createFolderInsideGuest");
  GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
  GuestFileManager gfm = gstMgr.getFileManager(vm);
  try {
   // The true flag also creates missing parent directories.
   gfm.makeDirectoryInGuest(npa, dirPath, true);
   return true;
  } catch(FileAlreadyExists fe) {
   // An existing directory counts as success, so repeated calls with the same path return true;
   // FileAlreadyExists is caught before its superclass RemoteException.
   return true;
  } catch (RemoteException e) {
	  throw new GuestManagerException(" Exception - " + e.toString());
  }
 }
 
 /**
  * Returns 1 when the directory and its contents were deleted, 2 when it did not exist, and throws
  * for other faults; every path sets 1 or 2 or throws, so 0 is not returned.
  */
 static int deleteFolderInsideGuest(NamePasswordAuthentication npa, VirtualMachine vm, String dirPath) throws GuestManagerException {
  System.out.println("deleteFolderInsideGuest");
  GuestOperationsManager gstMgr = vm.getServerConnection().getServiceInstance().getGuestOperationsManager();
  GuestFileManager gfm = gstMgr.getFileManager(vm);
  int isFolderDeleted = 0;
  try {
   gfm.deleteDirectoryInGuest(npa, dirPath, true);
   isFolderDeleted = 1;
  } catch(FileNotFound ff) {
   isFolderDeleted = 2;
  } catch (RemoteException e) {
	 throw new GuestManagerException(" Exception - " + e.toString());
  }
  return isFolderDeleted;
 }
 
 /**
  * Copies the URL content to destinationDir/localFileName in 1 KB chunks and returns whether the
  * copy completed. Any exception, including failure to open the URL or create the file, is printed
  * and gives false; the finally block closes whichever streams were opened.
  */
 public static boolean DownloadFromUrl(String fAddress, String localFileName, String destinationDir) {
  OutputStream outStream = null;
     URLConnection uCon = null;
     boolean isDownloadSucessful = false;
     InputStream is = null;
  int size = 1024;
     try {
         int ByteWritten = 0;
         URL Url;
         byte[] buf;
         int ByteRead;
         Url = new URL(fAddress);
         // The output file is opened before the connection, so a failed connection leaves an empty
         // or partial file behind.
         outStream = new BufferedOutputStream(new FileOutputStream(destinationDir + File.separator + localFileName));
         uCon = Url.openConnection();
         is = uCon.getInputStream();
         buf = new byte[size];
         while ((ByteRead = is.read(buf)) != -1) {
             outStream.write(buf, 0, ByteRead);
             ByteWritten += ByteRead;
         }
         System.out.println("File name:\"" + localFileName + "\"\nNo ofbytes :" + ByteWritten);
         isDownloadSucessful = true;
     } catch (Exception e) {
      e.printStackTrace();
         isDownloadSucessful = false;
         System.out.println("Nfs Exe Download Failed Unexpectedly");
     } finally {
         try {
             // A close error is printed but does not change the result already set.
             if (is != null) is.close();
             if (outStream != null) outStream.close();
         } catch (IOException e) {
          e.printStackTrace();
          System.out.println("Exception While Closing the connection for Nfs Exe Download");
         }
     }
     return isDownloadSucessful;
 }
 
}
