package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.vmware.vim25.mo.VirtualMachine;

public class SphereInventoryTest {

   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin();
   static SphereManager sm;

   @BeforeClass
   public static void login() {
      sm = SphereLoginTest.manager();
      sm.login(vcenter.address, "user", "pass", false);
   }

   @AfterClass
   public static void logout() {
      sm.logout();
   }

   @Test
   public void listVsphereEntitiesGivesTheTreeWithVmIds() throws Exception {
      String xml = sm.listVsphereEntities();
      VirtualMachine vm = (VirtualMachine) SphereUtils.getVmByName(sm.getServiceInstance(), "DC0_C0_RP0_VM0");
      assertTrue(xml, xml.contains("EntityType=\"1\" EntityValue=\"Datacenters\""));
      assertTrue(xml, xml.contains("EntityType=\"2\" EntityValue=\"DC0\""));
      assertTrue(xml, xml.contains("EntityType=\"4\" EntityValue=\"DC0_C0\""));
      assertTrue(xml, xml.contains("EntityValue=\"DC0_C0_H0\""));
      assertTrue(xml, xml.contains("VmName=\"DC0_C0_RP0_VM0\" biosUuid=\"" + vm.getConfig().uuid + "\" VmUuid=\"" + vm.getConfig().instanceUuid + "\" VmMoref=\"" + vm.getMOR().val + "\""));
   }
}
