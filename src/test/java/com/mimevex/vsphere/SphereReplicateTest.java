/*
 * Drives SphereManager.replicateVM end to end on a VsphereStandin, with the main session and the
 * replica session both logged in to the same server before the tests. A call passing 0 makes a
 * full replica. A later call passing 1 gets the replica's instance UUID and the snapshot name from
 * the earlier reply, after SnapshotOps has taken that snapshot. Helpers change the source VM's
 * disks through reconfigVM_Task. assertReplica then checks the reply's VmDisk and Mapper elements
 * against the replica's actual disks. Each run uses its own backup folder under target, with a
 * _DiskInfo folder beside it.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.VirtualMachine;

public class SphereReplicateTest {

   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin();
   static SphereManager sm;

   @BeforeClass
   public static void login() {
      sm = vcenter.login();
      sm.replica_login(vcenter.address, "user", "pass", false); // the replica server: the same one, logged in again
   }

   @AfterClass
   public static void logout() {
      sm.replicalogout();
      sm.logout();
   }

   static VirtualMachine vm(String name) {
      return (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), name);
   }

   static ArrayList<VmDiskListing> disks(VirtualMachine vm) {
      // Reads the disks from the VM's current hardware config; assertReplica indexes into this
      // list in the order it returns.
      return SphereUtils.getHarddiskListing(vm.getConfig().hardware.device, vm.getServerConnection());
   }

   // adds an empty disk on the VM's first disk's controller
   static void addDisk(VirtualMachine vm, String name) throws Exception {
      addDisk(vm, name, 2048);
   }

   /**
    * Walks all devices to find the first disk, whose controller the new disk joins, and the next
    * unit number, one above the highest disk unit: a VM with one disk at unit 0 gets the new disk
    * at unit 1. The VM must already have a disk, since controllerKey is read from the first one.
    */
   static void addDisk(VirtualMachine vm, String name, long capacityInKB) throws Exception {
      VirtualDisk first = null;
      int unit = 0;
      for (VirtualDevice d : vm.getConfig().hardware.device) {
         if (d instanceof VirtualDisk) {
            first = first == null ? (VirtualDisk) d : first;
            unit = Math.max(unit, d.unitNumber + 1);
         }
      }
      VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
      // The file goes into the VM's folder on LocalDS_0, the path that assertReplica later
      // compares as "[LocalDS_0] <vm>/<name>".
      backing.fileName = "[LocalDS_0] " + vm.getName() + "/" + name;
      backing.diskMode = "persistent";
      VirtualDisk disk = new VirtualDisk();
      // A negative key marks a new device; the server assigns its real key when it adds it.
      disk.key = -1;
      disk.controllerKey = first.controllerKey;
      disk.unitNumber = unit;
      // Capacity is in kilobytes: the default 2048 is 2 MB, and the 1L << 40 KB in the space test
      // is 2^50 bytes, one pebibyte.
      disk.capacityInKB = capacityInKB;
      disk.backing = backing;
      VirtualDeviceConfigSpec add = new VirtualDeviceConfigSpec();
      add.operation = VirtualDeviceConfigSpecOperation.add;
      // create makes the disk file along with the device; destroy in removeDisk deletes it again.
      add.fileOperation = VirtualDeviceConfigSpecFileOperation.create;
      add.device = disk;
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      spec.deviceChange = new VirtualDeviceConfigSpec[] {add};
      vm.reconfigVM_Task(spec); // the stand-in ends the task before answering
   }

   static String attr(String xml, String name) {
      // The search string is a space, the name, an equals sign and a quote, which is name.length()
      // + 3 characters long, so at lands on the value's first character: for ` a="x"`, indexOf is
      // 0 and at is 4, the x. Only the first match is read.
      int at = xml.indexOf(" " + name + "=\"") + name.length() + 3;
      return xml.substring(at, xml.indexOf('"', at));
   }

   // the replica is registered under its name in its own folder; the result lists its disks, and maps each source disk to one of them
   static void assertReplica(String xml, String name, String... diskNames) {
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      VirtualMachine tar = vm(name);
      // The reply's target instance UUID and managed object id must name the VM registered under
      // the given name.
      assertEquals(attr(xml, "tarVMInstUuid"), tar.getConfig().instanceUuid);
      assertEquals(attr(xml, "tarvmMoref"), tar.getMOR().val);
      // The last snapshot listed for the replica must end in sgRepsnap.
      assertTrue(SphereSnapshotTest.snapshots(tar).endsWith("sgRepsnap]"));
      ArrayList<VmDiskListing> disks = disks(tar);
      assertEquals(diskNames.length, disks.size());
      // Splitting on "<Mapper " gives one more piece than there are Mapper elements, hence the -1:
      // three disks give four pieces.
      assertEquals(xml, diskNames.length, xml.split("<Mapper ").length - 1);
      for (int i = 0; i < diskNames.length; i++) {
         VmDiskListing disk = disks.get(i);
         // Replica2's disks stay in the Replica folder, because the incremental run renames the VM
         // but not its files.
         assertEquals("[LocalDS_0] " + (name.equals("Replica2") ? "Replica" : name) + "/" + diskNames[i], disk.vmDiskPath);
         assertTrue(xml, xml.contains("<VmDisk diskUnitNum=\"" + i + "\" deviceKey=\"" + disk.deviceKey + "\""));
         assertTrue(xml, xml.contains("<Mapper diskName=\"" + diskNames[i] + "\" modifiedDiskName=\"" + diskNames[i] + "\" vmDiskUuid=\""));
         // Source disk keys are expected as 2000, 2001 and so on in disk order, while the
         // replica's own keys come from its disk listing.
         assertTrue(xml, xml.contains("modifiedvmDiskUuid=\"" + disk.vmDiskUUID + "\" diskKey=\"" + (2000 + i) + "\" modifiedDiskKey=\"" + disk.deviceKey + "\"/>"));
      }
   }

   @Test
   public void fullThenIncrementalReplication() throws Exception {
      VirtualMachine src = vm("DC0_H0_VM0");
      // The source now has disk1.vmdk and data.vmdk, and both must appear on the replica.
      addDisk(src, "data.vmdk");
      String srcUuid = src.getConfig().instanceUuid;
      File dir = new File("target", "replica-" + System.nanoTime());
      dir.mkdirs();
      String backupDir = dir.getAbsolutePath();
      String diskInfoDir = backupDir + "_DiskInfo"; // the product's convention

      String xml = sm.replicateVM("DC0_H0_VM0", srcUuid, backupDir, diskInfoDir, "Replica", "DC0", "LocalDS_0", 0, "", "", false);
      assertReplica(xml, "Replica", "disk1.vmdk", "data.vmdk");
      assertTrue(new File(diskInfoDir, "DiskConfigure.conf").exists());

      // the product snapshots the replica after the data copy and reverts to it on the next run, which also renames the replica
      String tarUuid = attr(xml, "tarVMInstUuid");
      String snap = attr(xml, "tarVMSnapName");
      assertTrue(sm.SnapshotOps(snap, "", tarUuid, "Replica", 0));
      addDisk(src, "more.vmdk");
      // Passes 1 with the replica's UUID, the snapshot name and a new name, so the same replica is
      // updated and renamed Replica2; more.vmdk, added just before, must appear as its third disk.
      xml = sm.replicateVM("DC0_H0_VM0", srcUuid, backupDir, diskInfoDir, "Replica2", "DC0", "LocalDS_0", 1, tarUuid, snap, false);
      assertReplica(xml, "Replica2", "disk1.vmdk", "data.vmdk", "more.vmdk");

      // a full replication of another VM on the same manager maps only that VM's disk, which keeps its name
      VirtualMachine other = vm("DC0_H0_VM1");
      // The B folders keep this run's files apart; the DiskConfigure.conf written there must have
      // exactly one Mapper element.
      new File(backupDir + "B").mkdirs();
      xml = sm.replicateVM("DC0_H0_VM1", other.getConfig().instanceUuid, backupDir + "B", backupDir + "B_DiskInfo", "OtherReplica", "DC0", "LocalDS_0", 0, "", "", false);
      assertReplica(xml, "OtherReplica", "disk1.vmdk");
      String conf = FileUtils.readFileAsString(backupDir + "B_DiskInfo/DiskConfigure.conf");
      assertEquals(conf, 1, conf.split("<Mapper ").length - 1);
   }

   static void removeDisk(VirtualMachine vm, String name) throws Exception {
      for (VirtualDevice d : vm.getConfig().hardware.device) {
         // Matches on the end of the file name and casts each disk's backing to the flat version 2
         // type, so every disk of the VM must have that backing. Each matching disk is removed in
         // its own reconfigure.
         if (d instanceof VirtualDisk && ((VirtualDiskFlatVer2BackingInfo) d.backing).fileName.endsWith("/" + name)) {
            VirtualDeviceConfigSpec remove = new VirtualDeviceConfigSpec();
            remove.operation = VirtualDeviceConfigSpecOperation.remove;
            remove.fileOperation = VirtualDeviceConfigSpecFileOperation.destroy;
            remove.device = d;
            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.deviceChange = new VirtualDeviceConfigSpec[] {remove};
            vm.reconfigVM_Task(spec);
         }
      }
   }

   // a full replication of the VM to the named replica, then the product's snapshot of it; returns {tarUuid, snap, backupDir}
   static String[] fullReplica(String source, String name) {
      // nanoTime in the name gives each call its own backup folder under target, and nothing
      // deletes it afterwards.
      String backupDir = new File("target", "replica-" + System.nanoTime()).getAbsolutePath();
      new File(backupDir).mkdirs();
      String xml = sm.replicateVM(source, vm(source).getConfig().instanceUuid, backupDir, backupDir + "_DiskInfo", name, "DC0", "LocalDS_0", 0, "", "", false);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      assertTrue(sm.SnapshotOps(attr(xml, "tarVMSnapName"), "", attr(xml, "tarVMInstUuid"), name, 0));
      return new String[] {attr(xml, "tarVMInstUuid"), attr(xml, "tarVMSnapName"), backupDir};
   }

   @Test
   public void diskRemovedFromSourceIsRemovedFromReplica() throws Exception {
      VirtualMachine src = vm("DC0_C0_RP0_VM1");
      addDisk(src, "gone.vmdk");
      String[] r = fullReplica("DC0_C0_RP0_VM1", "Shrunk");
      // The source then has disk1.vmdk and gone.vmdk, so the full replica starts with two disks.
      assertEquals(2, disks(vm("Shrunk")).size());
      removeDisk(src, "gone.vmdk");
      // An incremental run with the replica UUID, snapshot and backup folder from fullReplica; the
      // replica must drop gone.vmdk and keep only disk1.vmdk.
      String xml = sm.replicateVM("DC0_C0_RP0_VM1", src.getConfig().instanceUuid, r[2], r[2] + "_DiskInfo", "Shrunk", "DC0", "LocalDS_0", 1, r[0], r[1], false);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      ArrayList<VmDiskListing> disks = disks(vm("Shrunk"));
      assertEquals(1, disks.size());
      assertEquals("[LocalDS_0] Shrunk/disk1.vmdk", disks.get(0).vmDiskPath);
   }

   @Test
   public void incrementalWithoutSpaceKeepsTheReplica() throws Exception {
      VirtualMachine src = vm("DC0_C0_RP0_VM0");
      String[] r = fullReplica("DC0_C0_RP0_VM0", "Kept");
      VirtualMachine kept = vm("Kept");
      // Strips the datastore prefix from the vmx path and resolves the rest under the datastore's
      // URL, a local folder here, so the test can see the file on disk.
      String vmx = kept.getConfig().files.vmPathName.substring("[LocalDS_0] ".length());
      File local = new File(((com.vmware.vim25.mo.Datastore) kept.getDatastores()[0]).getInfo().url, vmx);
      assertTrue(local.toString(), local.exists());
      addDisk(src, "huge.vmdk", 1L << 40); // a thick disk of a petabyte: no datastore here has room for it
      try {
         // The run must fail with the space message and leave the replica's vmx file in place.
         String xml = sm.replicateVM("DC0_C0_RP0_VM0", src.getConfig().instanceUuid, r[2], r[2] + "_DiskInfo", "Kept", "DC0", "LocalDS_0", 1, r[0], r[1], false);
         assertTrue(xml, xml.contains("message=\"Space is not available in the target DataStore\""));
         assertTrue(local.toString(), local.exists());
      } finally {
         // Removing the huge disk in finally means later uses of DC0_C0_RP0_VM0, such as
         // runningTargetIsRefused, see its disks as before.
         removeDisk(src, "huge.vmdk");
      }
   }

   // a server that answers the changed areas of a disk in pieces, the later ones with no changes
   @Test
   public void replicationTakesChangedAreasInPiecesSomeWithNoChanges() throws Exception {
      // This separate server is not a class rule, so before and after are called by hand, and
      // after runs even when the test fails.
      VsphereStandin pieces = new VsphereStandin("-cbt-piece", "524288");
      pieces.before();
      try {
         SphereManager m = pieces.login();
         // replicateVM needs a replica login as well, here to the same separate server.
         m.replica_login(pieces.address, "user", "pass", false);
         String uuid = ((VirtualMachine) SphereUtils.getVmByName(m.getServiceInstance(), "DC0_H0_VM0")).getConfig().instanceUuid;
         String backupDir = new File("target", "replica-" + System.nanoTime()).getAbsolutePath();
         new File(backupDir).mkdirs();
         // Only success is checked: the run must get through the pieces that carry no changes
         // without failing.
         String xml = m.replicateVM("DC0_H0_VM0", uuid, backupDir, backupDir + "_DiskInfo", "Pieces", "DC0", "LocalDS_0", 0, "", "", false);
         assertTrue(xml, xml.contains("responseStatus=\"Success\""));
         m.replicalogout();
         m.logout();
      } finally {
         pieces.after();
      }
   }

   @Test
   public void replicationBeforeTheReplicaLoginFailsAndThenUsesTheReplicaLogin() {
      // A new manager with only the main login, so the first replicateVM must fail for want of a
      // replica session.
      SphereManager late = vcenter.login();
      String srcUuid = vm("DC0_C0_RP0_VM1").getConfig().instanceUuid;
      File dir = new File("target", "replica-" + System.nanoTime());
      dir.mkdirs();
      // The B folder is made now for the third run, which comes after the replica session is
      // replaced.
      new File(dir.getPath() + "B").mkdirs();
      String xml = late.replicateVM("DC0_C0_RP0_VM1", srcUuid, dir.getPath(), dir.getPath() + "_DiskInfo", "LateReplica", "DC0", "LocalDS_0", 0, "", "", false);
      assertTrue(xml, xml.contains("responseStatus=\"Failed\""));
      late.replica_login(vcenter.address, "user", "pass", false);
      xml = late.replicateVM("DC0_C0_RP0_VM1", srcUuid, dir.getPath(), dir.getPath() + "_DiskInfo", "LateReplica", "DC0", "LocalDS_0", 0, "", "", false);
      assertReplica(xml, "LateReplica", "disk1.vmdk");
      late.replicalogout(); // a new replica session replaces the ended one
      late.replica_login(vcenter.address, "user", "pass", false);
      // Another full replication, to a new name and new folders, which succeeds only if the new
      // replica session is used rather than the ended one.
      xml = late.replicateVM("DC0_C0_RP0_VM1", srcUuid, dir.getPath() + "B", dir.getPath() + "B_DiskInfo", "LateReplica2", "DC0", "LocalDS_0", 0, "", "", false);
      assertReplica(xml, "LateReplica2", "disk1.vmdk");
      late.replicalogout();
      late.logout();
   }

   @Test
   public void runningTargetIsRefused() { // the stand-in's own VMs are powered on
      VirtualMachine src = vm("DC0_C0_RP0_VM0");
      // Passes 1 with DC0_H0_VM1's UUID as the replica, so the target is an existing VM that is
      // running; the reply must refuse it with the message below, trailing space included.
      String xml = sm.replicateVM("DC0_C0_RP0_VM0", src.getConfig().instanceUuid, "target", "target_DiskInfo", "DC0_H0_VM1", "DC0", "LocalDS_0", 1,
            vm("DC0_H0_VM1").getConfig().instanceUuid, "none", false);
      assertTrue(xml, xml.contains("message=\"Target Virtual Machine(DC0_H0_VM1) is Running \""));
   }
}
