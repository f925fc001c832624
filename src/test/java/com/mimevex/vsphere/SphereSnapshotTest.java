package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;

import org.junit.AfterClass;
import org.slf4j.LoggerFactory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.vmware.vim25.mo.VirtualMachine;

public class SphereSnapshotTest {

   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin();
   static SphereManager sm;

   @BeforeClass
   public static void login() {
      sm = vcenter.login();
   }

   @AfterClass
   public static void logout() {
      sm.logout();
   }

   static VirtualMachine vm(String name) {
      return (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), name);
   }

   static SnapshotManager snapshotManager(VirtualMachine vm) {
      // The cast to logback's Logger holds only while logback is the SLF4J binding on the test
      // classpath; with another binding it throws ClassCastException.
      return new SnapshotManager(vm, (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME));
   }

   static String snapshots(VirtualMachine vm) {
      // String.valueOf turns a null list into "null", which the tests expect once a VM has no
      // snapshots left, as after deleting s1 in the first test.
      return String.valueOf(snapshotManager(vm).getAllSnapshotNameList());
   }

   static boolean isCurrent(VirtualMachine vm, String name) {
      // Compares reference value strings, matching the VM's current snapshot against the one found
      // by name in its snapshot tree.
      return vm.getSnapshot().currentSnapshot.val.equals(snapshotManager(vm).getSnapshotInTree(name).getMOR().val);
   }

   // the stand-in ends snapshot tasks before answering; vijava's waitForTask would sleep a second each
   static void snapshot(VirtualMachine vm, String name) throws Exception {
      vm.createSnapshot_Task(name, null, false, false);
   }

   @Test
   public void snapshotOpsCreateRevertRevertDeleteAndDelete() throws Exception {
      VirtualMachine vm = vm("DC0_H0_VM0");
      String uuid = vm.getConfig().instanceUuid;
      // The last argument selects the operation; as asserted here, 0 creates s1, 2 reverts to it
      // and 3 deletes s2, leaving [s1].
      assertTrue(sm.SnapshotOps("s1", "", uuid, "DC0_H0_VM0", 0));
      snapshot(vm, "s2");
      assertEquals("[s1, s2]", snapshots(vm));
      assertTrue(sm.SnapshotOps("s1", "", uuid, "DC0_H0_VM0", 2));
      assertTrue(isCurrent(vm, "s1"));
      assertTrue(sm.SnapshotOps("s2", "", uuid, "DC0_H0_VM0", 3));
      assertEquals("[s1]", snapshots(vm));
      assertTrue(sm.SnapshotOps("s1", "", "", "DC0_H0_VM0", 1)); // found by name
      // Code 1 with an empty uuid still removes the VM's only snapshot, so the list becomes null.
      assertEquals("null", snapshots(vm));
      assertFalse(sm.SnapshotOps("nope", "", uuid, "DC0_H0_VM0", 3));
      assertFalse(sm.SnapshotOps("s1", "", "", "no such vm", 0));
   }

   @Test
   public void snapshotOpsDeleteThenRevertToPrevious() throws Exception {
      VirtualMachine vm = vm("DC0_C0_RP0_VM0");
      String uuid = vm.getConfig().instanceUuid;
      snapshot(vm, "prev");
      snapshot(vm, "last");
      // Code 4 deletes the first name and makes the second current; from prev then last, only prev
      // stays and it is current.
      assertTrue(sm.SnapshotOps("last", "prev", uuid, "DC0_C0_RP0_VM0", 4));
      assertEquals("[prev]", snapshots(vm));
      assertTrue(isCurrent(vm, "prev"));
      assertTrue(sm.SnapshotOps("last", "prev", uuid, "DC0_C0_RP0_VM0", 4)); // already deleted: only reverts
      assertFalse(sm.SnapshotOps("last", "nope", uuid, "DC0_C0_RP0_VM0", 4));
   }

   @Test
   public void deleteRevertAndRevertDeleteSnapshot() throws Exception {
      VirtualMachine vm = vm("DC0_H0_VM1");
      String uuid = vm.getConfig().instanceUuid;
      for (String name : new String[] {"a", "b", "c"}) {
         snapshot(vm, name);
      }
      assertTrue(sm.revertToSnapshot(uuid, "a"));
      assertTrue(isCurrent(vm, "a"));
      assertFalse(sm.revertToSnapshot(uuid, "nope"));
      assertTrue(sm.deleteSnapshot(uuid, "b"));
      // A second delete of the same name fails, for both the two- and three-argument overloads.
      assertFalse(sm.deleteSnapshot(uuid, "b"));
      assertTrue(sm.deleteSnapshot(uuid, "a", "DC0_H0_VM1"));
      assertFalse(sm.deleteSnapshot(uuid, "a", "DC0_H0_VM1"));
      assertFalse(sm.deleteSnapshot(uuid, "c", "no such vm"));
      assertEquals("[c]", snapshots(vm));
      assertTrue(sm.revertandDeleteSnapshot(uuid, "c", "DC0_H0_VM1", false));
      assertEquals("null", snapshots(vm));
   }

   @Test
   public void revertAndDeleteSnapshotReportsAMissingSnapshotOrVm() {
      String uuid = vm("DC0_C0_RP0_VM1").getConfig().instanceUuid;
      assertFalse(sm.revertandDeleteSnapshot(uuid, "nope", "DC0_C0_RP0_VM1", false));
      assertFalse(sm.revertandDeleteSnapshot(uuid, "nope", "no such vm", false));
   }
}
