/*
 * Checks SphereManager's backup, restore and bare-metal VM creation against a vSphere server run
 * by the VsphereStandin class rule. All the tests share one server, one login and a temporary
 * folder under target. Before the class runs, DC0_H0_VM0 gets a second disk of 2048 KB. backups()
 * then backs that VM up once, full and then incremental, into backupDir, and each test that needs
 * those backups calls it first, whatever order the tests run in. The restore tests find the VMs
 * they made with vm() and check their disks with disks() and diskFile(). Two tests start their own
 * VsphereStandin with other settings.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.io.ByteStreams;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

public class SphereBackupRestoreTest {

   /**
    * A class rule, so one server serves every test here; the VMs the tests create therefore stay
    * for the tests that follow.
    */
   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin();
   /**
    * Created under target and removed after the class.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder(new File("target"));
   static SphereManager sm;
   static VirtualMachine source;
   static String backupDir;
   static String diskInfoDir;
   /**
    * Null until the first call to backups(); after that it holds the three result XMLs.
    */
   static String[] backups;

   @BeforeClass
   public static void loginAndGiveTheSourceVmASecondDisk() throws Exception {
      sm = vcenter.login();
      source = vm("DC0_H0_VM0");
      VirtualDisk disk = new VirtualDisk();
      // A negative key marks a device being added; the server gives it a real key.
      disk.setKey(-1);
      disk.setUnitNumber(1);
      // Put on the first disk's controller at unit 1, which is where the backup's vmx is later
      // expected to place disk2.vmdk (scsi0:1).
      disk.setControllerKey(disks(source).get(0).getControllerKey());
      disk.setCapacityInKB(2048);
      VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
      backing.setFileName("[LocalDS_0] DC0_H0_VM0/disk2.vmdk");
      backing.setDiskMode("persistent");
      disk.setBacking(backing);
      VirtualDeviceConfigSpec add = new VirtualDeviceConfigSpec();
      add.setOperation(VirtualDeviceConfigSpecOperation.add);
      // create makes the server create the disk file, not just attach an existing one.
      add.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
      add.setDevice(disk);
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.setDeviceChange(new VirtualDeviceConfigSpec[] { add });
      // waitForTask() blocks until the task ends, so the disk exists before any backup is made.
      assertEquals(Task.SUCCESS, source.reconfigVM_Task(spec).waitForTask());
      backupDir = tmp.newFolder("backup").getPath();
      diskInfoDir = tmp.newFolder("diskinfo").getPath();
   }

   @AfterClass
   public static void logout() {
      sm.logout();
   }

   static VirtualMachine vm(String name) {
      // The lookup is by display name, and the cast assumes the entity found is a VM.
      return (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), name);
   }

   static List<VirtualDisk> disks(VirtualMachine vm) {
      List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
      // Devices are kept in the order the server lists them, which the tests rely on when they
      // take get(0), get(1) or the last ones.
      for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
         if (device instanceof VirtualDisk) {
            disks.add((VirtualDisk) device);
         }
      }
      return disks;
   }

   static String diskFile(VirtualDisk disk) {
      // The cast assumes a flat version 2 backing, as every disk in these tests has.
      return ((VirtualDiskFlatVer2BackingInfo) disk.getBacking()).getFileName();
   }

   // zip entry names and contents
   static Map<String, String> entries(String zip) throws Exception {
      // A TreeMap keeps the entry names sorted, and each entry's content is read whole and decoded
      // as UTF-8.
      Map<String, String> entries = new TreeMap<String, String>();
      try (ZipFile zf = new ZipFile(new File(backupDir, zip))) {
         for (ZipEntry e : Collections.list(zf.entries())) {
            entries.put(e.getName(), new String(ByteStreams.toByteArray(zf.getInputStream(e)), "UTF-8"));
         }
      }
      return entries;
   }

   // the full backup of the source VM and incremental ones 1 and 3 (as if 2 had failed), made once into backupDir
   static synchronized String[] backups() {
      if (backups == null) {
         String uuid = source.getConfig().instanceUuid;
         backups = new String[3];
         for (int incr = 0; incr < 3; incr++) {
            // Runs levels 0, 1 and 3, with no level 2, and stores the level-3 result at index 2.
            // Each result is the XML reply of backupVM.
            backups[incr] = sm.backupVM(uuid, backupDir, diskInfoDir, incr == 2 ? 3 : incr, "log", "", "", false, 0, false);
         }
      }
      return backups;
   }

   @Test
   public void backupFullThenIncrementalZipsVmxDiskInfoAndABlockInfoPerDisk() throws Exception {
      String[] xml = backups();
      assertTrue(xml[0], xml[0].contains("responseStatus=\"Success\"") && xml[0].contains("vmName=\"DC0_H0_VM0\""));
      assertTrue(xml[1], xml[1].contains("responseStatus=\"Success\""));
      assertTrue(xml[2], xml[2].contains("responseStatus=\"Success\""));
      // The block-info entries are named after each disk's uuid.
      String u0 = SphereUtils.getDiskUuid((VirtualDiskFlatVer2BackingInfo) disks(source).get(0).getBacking());
      String u1 = SphereUtils.getDiskUuid((VirtualDiskFlatVer2BackingInfo) disks(source).get(1).getBacking());
      Map<String, String> full = entries("config_full.zip");
      // The full zip holds exactly the vmx, the disk list and one block-info entry per disk, with
      // the _full suffix.
      assertEquals(new TreeSet<String>(Arrays.asList("DC0_H0_VM0.vmx", "Disks_full.info", u0 + "_full.blockinfo", u1 + "_full.blockinfo")), full.keySet());
      assertTrue(full.get("DC0_H0_VM0.vmx"), full.get("DC0_H0_VM0.vmx").contains("scsi0:1.fileName = \"disk2.vmdk\""));
      // The second disk's 2048 KB is 2048 × 1024 = 2097152 bytes.
      assertTrue(full.get(u1 + "_full.blockinfo"), full.get(u1 + "_full.blockinfo").contains("<length>2097152</length>"));
      Map<String, String> incr = entries("config_incr1.zip");
      // An incremental zip has the same layout, with the level in its suffix.
      assertEquals(new TreeSet<String>(Arrays.asList("DC0_H0_VM0.vmx", "Disks_incr1.info", u0 + "_incr1.blockinfo", u1 + "_incr1.blockinfo")), incr.keySet());
      // Level 3 gets its own zip even with no level 2 before it.
      assertTrue(entries("config_incr3.zip").containsKey("Disks_incr3.info"));
   }

   @Test
   public void restoreVmRegistersANewVmWithBothDisksAndItsSnapshot() throws Exception {
      backups();
      // Restores up to level 1 into DC0 on LocalDS_0, and the empty last argument means no disk
      // selection.
      String xml = sm.restoreVM("RestoredVM", backupDir, 1, "DC0", "LocalDS_0", "log", "");
      assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("vmName=\"RestoredVM\""));
      VirtualMachine vm = vm("RestoredVM");
      Map<String, Long> disks = new TreeMap<String, Long>();
      for (VirtualDisk disk : disks(vm)) {
         disks.put(diskFile(disk), disk.getCapacityInKB());
      }
      // TreeMap.toString() sorts by file name: both disks in the new VM's folder, at 1024 and 2048
      // KB.
      assertEquals("{[LocalDS_0] RestoredVM/disk1.vmdk=1024, [LocalDS_0] RestoredVM/disk2.vmdk=2048}", disks.toString());
      // The first root snapshot of the restored VM must be named sg-snap.
      assertEquals("sg-snap", vm.getSnapshot().getRootSnapshotList()[0].getName());
      // with no disk selection every disk is mapped to its new key
      assertEquals(xml, 2, xml.split("<Mapper ").length - 1);
      for (VirtualDisk disk : disks(vm)) {
         String name = diskFile(disk).substring(diskFile(disk).lastIndexOf('/') + 1);
         // In the backup, disk1 had key 2000 and disk2 key 2001; each Mapper pairs that key with
         // the disk's key in the new VM, and the name is kept.
         assertTrue(xml, xml.contains("diskName=\"" + name + "\" modifiedDiskName=\"" + name + "\" diskKey=\"" + (name.equals("disk1.vmdk") ? 2000 : 2001) + "\" modifiedDiskKey=\"" + disk.getKey() + "\""));
      }
   }

   @Test
   public void restoreVmOfANameWithASpaceUploadsItsVmxToThatFolder() throws Exception {
      backups();
      // Restores the full backup (level 0) under a name with a space.
      String xml = sm.restoreVM("Restored VM", backupDir, 0, "DC0", "LocalDS_0", "log", "");
      assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("vmName=\"Restored VM\""));
      // The vmx keeps the backed-up VM's file name, inside a folder named after the new VM.
      assertEquals("[LocalDS_0] Restored VM/DC0_H0_VM0.vmx", vm("Restored VM").getConfig().getFiles().getVmPathName());
   }

   // each disk needs only its own datastore's room; a datastore short of room leaves the VM's own folder in place
   @Test
   public void restoreVmDiskChecksEachDatastoreForItsOwnDisksAndKeepsTheVmFolder() throws Exception {
      VirtualMachine target = vm("DC0_C0_RP0_VM1");
      // Builds the host from the target VM's runtime host reference, to reach its datastore
      // system.
      HostSystem host = new HostSystem(sm.getServiceInstance().getServerConnection(), target.getRuntime().getHost());
      // A second datastore backed by a temporary folder.
      Datastore other = host.getHostDatastoreSystem().createLocalDatastore("LocalDS_Disks", tmp.newFolder("dsdisks").getAbsolutePath());
      Datastore home = (Datastore) SphereUtils.getEntityByName(sm.getServiceInstance(), "Datastore", "LocalDS_0");
      long room = other.getSummary().getFreeSpace();
      // a disk on the target VM leaves its home datastore room for half of what the other has
      SphereReplicateTest.addDisk(target, "pad.vmdk", (home.getSummary().getFreeSpace() - room / 2) / 1024);
      // two disks of 3/10 of that room each: each fits its datastore, both together not the home one
      long kb = room * 3 / 10 / 1024;
      File dir = tmp.newFolder("bigdisks");
      // A made-up backup holding only config_full.zip, with a disk list of two disks and no disk
      // data.
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "config_full.zip")))) {
         zip.putNextEntry(new ZipEntry("Disks_full.info"));
         zip.write(("<list><VmDisk deviceKey=\"2000\" CapacityInKB=\"" + kb + "\" vmDiskName=\"big1.vmdk\"/>"
               + "<VmDisk deviceKey=\"2001\" CapacityInKB=\"" + kb + "\" vmDiskName=\"big2.vmdk\"/></list>").getBytes("UTF-8"));
      }
      // The vmx file's path on the local file system, through the datastore's URL.
      String vmx = home.getInfo().getUrl() + "/DC0_C0_RP0_VM1/DC0_C0_RP0_VM1.vmx";
      assertTrue(vmx, new File(vmx).exists());
      // Disk keys and datastores are separated by "@!@" and paired by position: 2000 goes to
      // LocalDS_0 and 2001 to LocalDS_Disks.
      String xml = sm.restoreVMDisk("DC0_C0_RP0_VM1", dir.getPath(), "2000@!@2001", 0, "DC0", "LocalDS_0@!@LocalDS_Disks");
      // The vmx still exists after the restore, so the VM's folder was kept.
      assertTrue(vmx, new File(vmx).exists());
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      List<VirtualDisk> disks = disks(vm("DC0_C0_RP0_VM1"));
      // The restored disks are the last two devices, each on the datastore it was paired with.
      assertEquals("[LocalDS_0] DC0_C0_RP0_VM1/big1.vmdk", diskFile(disks.get(disks.size() - 2)));
      assertEquals("[LocalDS_Disks] DC0_C0_RP0_VM1/big2.vmdk", diskFile(disks.get(disks.size() - 1)));
   }

   // on one manager: a restoreVM of one selected disk, then a restoreVMDisk whose selection is not in the backup's disk order
   @Test
   public void restoreVmOfOneDiskThenRestoreVmDiskOnTwoDatastoresMapOnlyTheirOwnDisks() throws Exception {
      backups();
      // The selection "2001" restores only disk2 into a new VM from the full backup.
      String xml = sm.restoreVM("RestoredOneDisk", backupDir, 0, "DC0", "LocalDS_0", "log", "2001");
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      // In the new VM the only disk takes key 2000, and the Mapper records the change from 2001.
      assertTrue(xml, xml.contains("diskName=\"disk2.vmdk\" modifiedDiskName=\"disk2.vmdk\" diskKey=\"2001\" modifiedDiskKey=\"2000\""));
      List<VirtualDisk> disks = disks(vm("RestoredOneDisk"));
      assertEquals(1, disks.size());
      assertEquals("[LocalDS_0] RestoredOneDisk/disk2.vmdk", diskFile(disks.get(0)));

      VirtualMachine target = vm("DC0_H0_VM1");
      HostSystem host = new HostSystem(sm.getServiceInstance().getServerConnection(), target.getRuntime().getHost());
      host.getHostDatastoreSystem().createLocalDatastore("LocalDS_1", tmp.newFolder("ds1").getAbsolutePath());
      // The keys are given in the reverse of the backup's order: 2001 goes to LocalDS_1 and 2000
      // to LocalDS_0.
      xml = sm.restoreVMDisk("DC0_H0_VM1", backupDir, "2001@!@2000", 0, "DC0", "LocalDS_1@!@LocalDS_0");
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      // The reply carries a snapMor attribute.
      assertTrue(xml, xml.contains("snapMor="));
      disks = disks(vm("DC0_H0_VM1"));
      // The VM's own disk plus the two restored ones.
      assertEquals(3, disks.size());
      assertEquals("[LocalDS_1] DC0_H0_VM1/disk2.vmdk", diskFile(disks.get(1)));
      // disk1 comes back as disk1_1.vmdk on LocalDS_0, at unit 2, after disk2's unit.
      assertEquals("[LocalDS_0] DC0_H0_VM1/disk1_1.vmdk", diskFile(disks.get(2)));
      assertEquals(2, (int) disks.get(2).getUnitNumber());
      // Only the two selected disks get a Mapper, each with its new name and key.
      assertEquals(xml, 2, xml.split("<Mapper ").length - 1);
      assertTrue(xml, xml.contains("diskName=\"disk2.vmdk\" modifiedDiskName=\"disk2.vmdk\" diskKey=\"2001\" modifiedDiskKey=\"" + disks.get(1).getKey() + "\""));
      assertTrue(xml, xml.contains("diskName=\"disk1.vmdk\" modifiedDiskName=\"disk1_1.vmdk\" diskKey=\"2000\" modifiedDiskKey=\"" + disks.get(2).getKey() + "\""));
   }

   @Test
   public void createVirtualMachineForBmrBuildsTheVmWithTheListedDisksAndOs() throws Exception {
      String list = "<list><VmDisk deviceKey=\"2000\" CapacityInKB=\"4096\" vmDiskName=\"boot.vmdk\"/>"
            + "<VmDisk deviceKey=\"2001\" CapacityInKB=\"8192\" vmDiskName=\"data.vmdk\" isThinProvisioned=\"true\"/></list>";
      // The OS name given here is written to the vmx as guestOS windows7srv-64; the disk list
      // gives the VM's disks.
      String xml = sm.createVirtualMachineforBMR(tmp.newFolder("bmr").getPath(), "Microsoft Windows Server 2008 R2, 64-bit", "BmrVM", "DC0", "LocalDS_0", 0, "log", list);
      assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("vmName=\"BmrVM\""));
      VirtualMachine vm = vm("BmrVM");
      String dsDir = ((Datastore) SphereUtils.getEntityByName(sm.getServiceInstance(), "Datastore", "LocalDS_0")).getInfo().getUrl();
      String vmx = FileUtils.readFileAsString(dsDir + "/BmrVM/BmrVM.vmx");
      assertTrue(vmx, vmx.contains("guestOS = \"windows7srv-64\""));
      List<VirtualDisk> disks = disks(vm);
      assertEquals(2, disks.size());
      // The second disk keeps its listed name, its size of 8192 KB and unit 1, after boot.vmdk.
      assertEquals("[LocalDS_0] BmrVM/data.vmdk", diskFile(disks.get(1)));
      assertEquals(8192, disks.get(1).getCapacityInKB());
      assertEquals(1, (int) disks.get(1).getUnitNumber());
   }

   // a server that answers the changed areas of a disk in pieces, the later ones with no changes
   @Test
   public void backupTakesChangedAreasInPiecesSomeWithNoChanges() throws Exception {
      // A separate server, started and stopped by hand, with the "-cbt-piece" setting and a value
      // of 524288.
      VsphereStandin pieces = new VsphereStandin("-cbt-piece", "524288");
      pieces.before();
      try {
         SphereManager m = pieces.login();
         String uuid = ((VirtualMachine) SphereUtils.getVmByName(m.getServiceInstance(), "DC0_H0_VM0")).getConfig().instanceUuid;
         File dir = tmp.newFolder("pieces");
         String xml = m.backupVM(uuid, dir.getPath(), dir.getPath(), 0, "log", "", "", false, 0, false);
         assertTrue(xml, xml.contains("responseStatus=\"Success\""));
         // Reads the one block-info file that the full backup wrote into dir.
         String info = FileUtils.readFileAsString(dir.listFiles((d, name) -> name.endsWith("_full.blockinfo"))[0].getPath());
         // The first range found is 524288 bytes long starting at 0, and a 1048576-byte length
         // appears as well, so the changed areas are taken from more than one reply.
         assertTrue(info, info.contains("<length>1048576</length>") && info.contains("<start>0</start>\n      <length>524288</length>"));
         m.logout();
      } finally {
         // after() runs even if the test fails, so the extra server does not stay up.
         pieces.after();
      }
   }

   @Test
   public void createVirtualMachineForBmrTakesAnOsTypeWithNoBitness() throws Exception {
      String list = "<list><VmDisk deviceKey=\"2000\" CapacityInKB=\"4096\" vmDiskName=\"root.vmdk\"/></list>";
      // With no bitness in the OS name, the vmx gets guestOS other-64.
      String xml = sm.createVirtualMachineforBMR(tmp.newFolder("bmrlinux").getPath(), "Ubuntu Linux", "BmrLinuxVM", "DC0", "LocalDS_0", 0, "log", list);
      assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("vmName=\"BmrLinuxVM\""));
      String dsDir = ((Datastore) SphereUtils.getEntityByName(sm.getServiceInstance(), "Datastore", "LocalDS_0")).getInfo().getUrl();
      String vmx = FileUtils.readFileAsString(dsDir + "/BmrLinuxVM/BmrLinuxVM.vmx");
      assertTrue(vmx, vmx.contains("guestOS = \"other-64\""));
   }

   // hosts of 6.0 under a vCenter of 6.5: the VM gets the hardware version of the host it is made on
   @Test
   public void createVirtualMachineForBmrTakesTheHardwareVersionOfTheTargetHost() throws Exception {
      // A separate server started with the setting "-host-version" set to "6.0.0".
      VsphereStandin esx60 = new VsphereStandin("-host-version", "6.0.0");
      esx60.before();
      try {
         SphereManager sm60 = esx60.login();
         String list = "<list><VmDisk deviceKey=\"2000\" CapacityInKB=\"4096\" vmDiskName=\"boot.vmdk\"/></list>";
         String xml = sm60.createVirtualMachineforBMR(tmp.newFolder("bmr60").getPath(), "Microsoft Windows Server 2008 R2, 64-bit", "Bmr60VM", "DC0", "LocalDS_0", 0, "log", list);
         assertTrue(xml, xml.contains("responseStatus=\"Success\""));
         String dsDir = ((Datastore) SphereUtils.getEntityByName(sm60.getServiceInstance(), "Datastore", "LocalDS_0")).getInfo().getUrl();
         String vmx = FileUtils.readFileAsString(dsDir + "/Bmr60VM/Bmr60VM.vmx");
         // The vmx gets virtualHW.version 11 from the host the VM is made on.
         assertTrue(vmx, vmx.contains("virtualHW.version = \"11\""));
         sm60.logout();
      } finally {
         esx60.after();
      }
   }

   @Test
   public void mistakesTheJobsCheckForGiveTheirMessages() throws Exception {
      // Each call is expected to stop at one of the jobs' checks, and the reply carries that
      // check's message.
      String xml = sm.backupVM("00000000-0000-0000-0000-000000000000", backupDir, backupDir, 0, "log", "", "", false, 0, false);
      assertTrue(xml, xml.contains("message=\"Vm not found\""));
      String cbtOff = vm("DC0_C0_RP0_VM0").getConfig().instanceUuid;
      // An incremental backup (level 1) of DC0_C0_RP0_VM0, into a new folder, stops at the CBT
      // check.
      xml = sm.backupVM(cbtOff, tmp.newFolder("cbt").getPath(), backupDir, 1, "log", "", "", false, 0, false);
      assertTrue(xml, xml.contains("message=\"CBT not enabled for incremental backup. Backup cannot continue\""));
      // A datastore name that does not exist is named in the message.
      xml = sm.restoreVM("Anything", backupDir, 0, "DC0", "NoSuchDS", "log", "");
      assertTrue(xml, xml.contains("message=\"Datastore : NoSuchDS not found\""));
      // Restoring under the name of a VM that already exists is refused.
      xml = sm.restoreVM("DC0_H0_VM1", backupDir, 0, "DC0", "LocalDS_0", "log", "");
      assertTrue(xml, xml.contains("message=\"Vm Name Already Exists\""));
   }
}
