/*
 * Checks SphereManager's inventory and host reports against a default VsphereStandin, through one
 * session opened before the tests and closed after them. Each test reads an XML string and
 * searches it with contains for exact runs of attributes. Attribute order and quoting in the
 * manager's output therefore matter. Names such as DC0, DC0_C0_H0 and LocalDS_0 come from the
 * inventory the VsphereStandin brings up.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.VirtualMachine;

public class SphereInventoryTest {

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

   @Test
   public void listVsphereEntitiesGivesTheTreeWithVmIds() throws Exception {
      String xml = sm.listVsphereEntities();
      VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), "DC0_C0_RP0_VM0");
      // EntityType tells the levels apart: 1 for the root, 2 for a datacenter, 3 for a folder
      // (next test) and 4 for a cluster; a host is matched by name only.
      assertTrue(xml, xml.contains("EntityType=\"1\" EntityValue=\"Datacenters\""));
      assertTrue(xml, xml.contains("EntityType=\"2\" EntityValue=\"DC0\""));
      assertTrue(xml, xml.contains("EntityType=\"4\" EntityValue=\"DC0_C0\""));
      assertTrue(xml, xml.contains("EntityValue=\"DC0_C0_H0\""));
      // A VM entry gives the BIOS uuid, instance uuid and managed object id in this order; the
      // expected values are read from the VM itself, so generated ids do not matter.
      assertTrue(xml, xml.contains("VmName=\"DC0_C0_RP0_VM0\" biosUuid=\"" + vm.getConfig().uuid + "\" VmUuid=\"" + vm.getConfig().instanceUuid + "\" VmMoref=\"" + vm.getMOR().val + "\""));
   }

   @Test
   public void listVsphereEntitiesGivesDatacentersInAFolder() throws Exception {
      // The folder and datacenter stay on the shared server for the rest of the class, since
      // nothing removes them.
      Folder folder = sm.getServiceInstance().getRootFolder().createFolder("Branches");
      folder.createDatacenter("DC_B1");
      String xml = sm.listVsphereEntities();
      assertTrue(xml, xml.contains("EntityType=\"3\" EntityValue=\"Branches\""));
      assertTrue(xml, xml.contains("EntityType=\"2\" EntityValue=\"DC_B1\""));
   }

   @Test
   public void hostInfoGivesTheVmsHostAndCpuCount() throws Exception {
      VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), "DC0_H0_VM0");
      // The expected host name is DC0_H0 joined by an underscore to the address passed in, giving
      // DC0_H0_127.0.0.1.
      String xml = sm.HostInfo(vm.getConfig().instanceUuid, "127.0.0.1");
      assertTrue(xml, xml.contains("responseStatus=\"Success\" hostName=\"DC0_H0_127.0.0.1\" cpuCount=\"2\""));
      xml = sm.HostInfo("00000000-0000-0000-0000-000000000000", "127.0.0.1");
      assertTrue(xml, xml.contains("message=\"VM not found\""));
   }

   @Test
   public void hostMachineInfoGivesAllHostsThenOnlyChanges() {
      new File("data").mkdirs(); // the product's data folder, where the hosts' socket counts are kept
      // Deleting the stored file makes the first call treat every host as new, so the full report
      // comes back.
      new File("data", "hostMachineInfo.conf").delete();
      // With true, all four hosts are listed, along with datastores and physical NICs.
      String xml = sm.HostMachineInfo(true, "127.0.0.1");
      for (String host : new String[] {"DC0_H0", "DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2"}) {
         assertTrue(xml, xml.contains("hostName=\"" + host + "\" cpuCount=\"2\""));
      }
      assertTrue(xml, xml.contains("<Datastore name=\"LocalDS_0\""));
      assertTrue(xml, xml.contains("<PNIC device=\"vmnic0\""));
      // Repeating with false and the same address gives an empty string, while another address
      // gives a reply that again lists DC0_C0_H2.
      assertEquals("", sm.HostMachineInfo(false, "127.0.0.1"));
      assertTrue(sm.HostMachineInfo(false, "localhost").contains("hostName=\"DC0_C0_H2\""));
   }
}
