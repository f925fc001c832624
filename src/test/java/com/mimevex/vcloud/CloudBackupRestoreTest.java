/*
 * Checks CloudManager's vApp backup and restore jobs against an in-memory vCloud server loaded
 * with a sample inventory. Before each test, login() signs in on a new port and pulls the ids it
 * needs out of the entity listing with regexes. The helpers build the XML VM lists the jobs take:
 * backup() writes a BackupVappVmNames list and backs up into a file under target, and
 * restoreList() writes RestoreVappVmNames pairs. Most restore tests restore a backup file, find
 * the new vApp and VMs with vdcPart(), back those up again, and check the second backup's XML. The
 * lab tests use a second manager signed in to another inventory file.
 */
package com.mimevex.vcloud;

import static com.mimevex.vcloud.CloudListingTest.attribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.vcloud.Server;

/** backupVapp, restoreVapp, restoreVmsToExistingVapp and listOrgNetworks against the vCloud stand-in's sample inventory. */
public class CloudBackupRestoreTest {

   /**
    * Static because JUnit 4 makes a new instance for each test method, so an instance field would
    * start at 7400 every time and each test would reach the same server.
    */
   private static int port = 7400; // each test gets a fresh in-memory vCloud (no socket is opened)
   private static final String VC01 = "vc01.example.local";

   /**
    * A new manager per test instance, logging to target/vcloud-test.log; logout() ends its session
    * after each test.
    */
   private CloudManager cm = new CloudManager(new File("target", "vcloud-test.log").getPath());
   /**
    * Ids filled in by login() from the listing, except prod, which is the fixed Acme-Prod id
    * shared with CloudListingTest.
    */
   private String entities, acme, prod, dr, webShop, web01, db01;

   @Before
   public void login() {
      // Post-increment: this test logs in on the current port and the next test gets the following
      // one, so port - 1 is this test's URL after login.
      assertTrue(cm.login("https://127.0.0.1:" + port++, CloudListingTest.ADMIN, CloudListingTest.PASSWORD).contains("Success"));
      entities = cm.listVcloudEntities();
      // attribute() asserts that the regex matches and returns its first group, so a missing
      // entity fails the test here rather than giving null.
      acme = attribute(entities, "<Organization name=\"Acme\" id=\"([^\"]+)\"");
      prod = CloudListingTest.PROD_VDC;
      dr = attribute(entities, "<oVdc name=\"Acme-DR\" id=\"([^\"]+)\"");
      webShop = attribute(entities, "<vApp name=\"web-shop\" id=\"([^\"]+)\"");
      // The status is matched as any word, so the id is found whether the VM is powered on or off.
      web01 = attribute(entities, "<VM name=\"web01\" status=\"\\w+\" id=\"([^\"]+)\"");
      db01 = attribute(entities, "<VM name=\"db01\" status=\"\\w+\" id=\"([^\"]+)\"");
   }

   @After
   public void logout() {
      cm.logout();
   }

   /**
    * Backs up the given VMs of vAppId and asserts success, so it only suits backups that are
    * expected to work; it returns the file's path.
    */
   private String backup(String vAppId, String... vmIds) {
      StringBuilder xml = new StringBuilder("<BackupVappVmNames>");
      for (String id : vmIds)
         xml.append("<VM>").append(id).append("</VM>");
      // substring(16) drops the 16-character "urn:vcloud:vapp:" prefix and keeps the uuid. Because
      // login has already advanced port, the name is unique per test, and a second backup of the
      // same vApp in one test overwrites the first.
      String file = new File("target", "vapp-" + port + "-" + vAppId.substring(16) + ".xml").getPath();
      assertTrue(cm.backupVapp(vAppId, xml.append("</BackupVappVmNames>").toString(), file));
      return file;
   }

   /**
    * Takes alternating VM id and restored name, for example (web01, "web01-restored") gives one VM
    * element. The count must be even, or the i + 1 index runs past the array.
    */
   private static String restoreList(String... cuidsAndNames) {
      StringBuilder xml = new StringBuilder("<RestoreVappVmNames>");
      for (int i = 0; i < cuidsAndNames.length; i += 2)
         xml.append("<VM cuid=\"").append(cuidsAndNames[i]).append("\" restoredName=\"").append(cuidsAndNames[i + 1]).append("\"/>");
      return xml.append("</RestoreVappVmNames>").toString();
   }

   /** The listing's part from the named VDC on. */
   private String vdcPart(String vdcName) {
      // Reads a fresh listing each call, so it shows vApps created by restores made since login.
      String xml = cm.listVcloudEntities();
      // Keeps the text from this VDC's own oVdc tag onward; an unknown name gives -1 and substring
      // throws.
      xml = xml.substring(xml.indexOf("<oVdc name=\"" + vdcName + "\""));
      // In a copy used only for searching, the organization's closing tag is turned into "<oVdc ",
      // and the search starts at 1 to skip this VDC's own tag. The cut therefore ends at the next
      // VDC or at the end of the organization, whichever comes first. Positions before the
      // replaced tag are unchanged, so the index found is valid in xml.
      return xml.substring(0, xml.replaceFirst("</Organization>", "<oVdc ").indexOf("<oVdc ", 1));
   }

   @Test
   public void backupVapp() {
      String xml = CloudUtils.readFileAsString(backup(webShop, web01, db01));
      // matches() must cover the whole file, so this also checks that the backup starts with the
      // vApp element and its Success status.
      assertTrue(xml, xml.matches("(?s)<VappBackup responseStatus=\"Success\" name=\"web-shop\" description=\"Acme web shop\" sizeInMB=\"57344\" vAppStatus=\"4\" vCloudVappID=\"" + webShop + "\".*"));
      assertTrue(xml, xml.matches("(?s).*ownerName=\"acme-admin\" ownerHref=\"https://[^\"]+/api/admin/user/[-0-9a-f]{36}\" CAPisShared=\"true\".*"));
      // The VM's IP list joins both of web01's NIC addresses, comma separated. Each of them
      // appears again as a separate Network entry below.
      assertTrue(xml, xml.matches("(?s).*<VM [^>]*vmName=\"web01\" [^>]*vmIpAddr=\"192.168.10.10, 192.168.20.11\"[^>]*vCloudVmID=\"" + web01 + "\" vCenterName=\"" + VC01 + "\".*storageProfileName=\"Gold\".*"));
      assertTrue(xml, xml.contains("<Network nwname=\"web-net\" IpAllocationMode=\"POOL\" IpAddr=\"192.168.10.10\" connectionIndex=\"0\" isConnected=\"true\""));
      assertTrue(xml, xml.contains("<Network nwname=\"db-isolated\" IpAllocationMode=\"MANUAL\" IpAddr=\"192.168.20.12\" connectionIndex=\"0\""));
      assertTrue(xml, xml.contains("<GuestInfo computerName=\"db01\""));
      assertTrue(xml, xml.contains("<lease runtimeleaseInSec=\"604800\" storageleaseInSec=\"2592000\"/>"));
      // The start order lists db01 (orderNo 1) before web01 (orderNo 2), whose start delay is 120
      // seconds.
      assertTrue(xml, xml.matches("(?s).*<VM name=\"db01\" orderNo=\"1\".*<VM name=\"web01\" orderNo=\"2\" startAction=\"powerOn\" startDelay=\"120\".*"));
      // The vApp networks are recorded with their routed parent, IP pool, firewall rules in order,
      // a rule aimed at a VM's vApp-scoped id, and NAT port forwarding. The isolated network
      // db-isolated is recorded after web-net.
      assertTrue(xml, xml.matches("(?s).*<vAppNw name=\"web-net\" [^>]*vcloudId=\"urn:vcloud:network:[-0-9a-f]{36}\" fenceMode=\"natRouted\"[^>]*parentNwName=\"Acme-Routed\".*"
            + "<IpRange startAddr=\"192.168.10.10\" endAddr=\"192.168.10.50\"/>.*<FirewallRule firewallID=\"1\".*<FirewallRule firewallID=\"2\".*"
            + "destinationVmVAppScopedVmId=\"3a1c6f0e-5b2d-4e47-9c11-0d6f5e2a7b01\".*<NATservices isEnabled=\"true\" natType=\"portForwarding\".*"
            + "<vAppNw name=\"db-isolated\" [^>]*fenceMode=\"isolated\".*"));
      // The parent org network is recorded as well, bridged onto its external network and with its
      // own IP range, so a restore elsewhere can recreate it.
      assertTrue(xml, xml.matches("(?s).*<orgNw name=\"Acme-Routed\" [^>]*fenceMode=\"bridged\" parentNwName=\"Ext-Internet\" parentNwHref=\"https://[^\"]+/api/admin/extension/externalnet/[-0-9a-f]{36}\".*"
            + "<IpRange startAddr=\"10.20.0.100\" endAddr=\"10.20.0.199\"/>.*"));
   }

   @Test
   public void backupSomeVmsOfVappWithoutOrgNetwork() {
      // dev-box is the vApp whose build01 is backed up on its own, leaving out its other VM,
      // test01.
      String devBox = attribute(entities, "<vApp name=\"dev-box\" id=\"([^\"]+)\"");
      String build01 = attribute(entities, "<VM name=\"build01\" status=\"\\w+\" id=\"([^\"]+)\"");
      String xml = CloudUtils.readFileAsString(backup(devBox, build01));
      assertTrue(xml, xml.startsWith("<VappBackup responseStatus=\"Success\" name=\"dev-box\""));
      // Only the listed VM is backed up, but the vApp network dev-isolated is still recorded.
      assertTrue(xml, xml.contains("vmName=\"build01\"") && !xml.contains("vmName=\"test01\"") && xml.contains("<vAppNw name=\"dev-isolated\""));
   }

   @Test
   public void backupSomeVmsOfVappWithoutVappNetworksOrNics() throws IOException {
      // Logs cm in on its own port to an inventory with two regex edits. The first removes the
      // first NetworkConfigSection. The second keeps everything up to db01's
      // NetworkConnectionSection through $1 and removes only that section.
      assertTrue(CloudListingTest.loginWithSampleChanged(cm, "https://127.0.0.1:7481", "(?s)<NetworkConfigSection>.*?</NetworkConfigSection>", "",
            "(?s)(<Vm name=\"db01\".*?)<NetworkConnectionSection .*?</NetworkConnectionSection>", "$1").contains("Success"));
      // web01 still has its own web-net connection, so it gives a Network entry.
      String xml = CloudUtils.readFileAsString(backup(webShop, web01));
      assertTrue(xml, xml.startsWith("<VappBackup responseStatus=\"Success\" name=\"web-shop\"") && xml.contains("<Network nwname=\"web-net\""));
      xml = CloudUtils.readFileAsString(backup(webShop, db01));
      // Backing up db01 alone must succeed, and nothing of web01 may appear in the file.
      assertTrue(xml, xml.startsWith("<VappBackup responseStatus=\"Success\" name=\"web-shop\"") && xml.contains("vmName=\"db01\"") && !xml.contains("web01"));
   }

   @Test
   public void restoreVappIntoAnotherVdc() {
      String file = backup(webShop, web01, db01);
      // Restores both VMs into Acme-DR with the storage profile Gold-DR and no network map (null).
      assertTrue(cm.restoreVapp(acme, dr, "web-shop", restoreList(web01, "web01-restored", db01, "db01-restored"), VC01, "Gold-DR", file, null));

      // Acme-DR-Net was in the DR VDC before; Acme-Routed is expected to be there now, created by
      // the restore, and its href is kept for the check on parentNwHref below.
      String drNetworks = cm.listOrgNetworks(dr);
      String routedHref = attribute(drNetworks, "<OrgNw name =\"Acme-Routed\" id=\"([^\"]+)\"");
      assertTrue(drNetworks, drNetworks.contains("Acme-DR-Net"));
      String drPart = vdcPart("Acme-DR");
      String restored = attribute(drPart, "<vApp name=\"web-shop\" id=\"([^\"]+)\"");
      // The restored VMs are told apart from the originals by their vmMoRef values in the DR part
      // of the listing.
      String newWeb = attribute(drPart, "<VM name=\"web01\" status=\"\\w+\" id=\"([^\"]+)\"[^>]*vmMoRef=\"vm-201\"");
      String newDb = attribute(drPart, "<VM name=\"db01\" status=\"\\w+\" id=\"([^\"]+)\"[^>]*vmMoRef=\"vm-202\"");

      String xml = CloudUtils.readFileAsString(backup(restored, newWeb, newDb));
      assertTrue(xml, xml.matches("(?s).*description=\"Acme web shop\" sizeInMB=\"57344\".*CAPisShared=\"true\".*"));
      assertTrue(xml, xml.matches("(?s).*vmName=\"web01\" vmDescription=\"shop front end\"[^>]*storageProfileName=\"Gold-DR\".*"));
      assertTrue(xml, xml.matches("(?s).*vmName=\"db01\" vmDescription=\"shop database\"[^>]*storageProfileName=\"Gold-DR\".*"));
      assertTrue(xml, xml.contains("<Network nwname=\"web-net\" IpAllocationMode=\"POOL\" IpAddr=\"192.168.10.10\" connectionIndex=\"0\" isConnected=\"true\""));
      assertTrue(xml, xml.contains("<Network nwname=\"db-isolated\" IpAllocationMode=\"MANUAL\" IpAddr=\"192.168.20.11\" connectionIndex=\"1\" isConnected=\"true\""));
      assertTrue(xml, xml.contains("<Network nwname=\"db-isolated\" IpAllocationMode=\"MANUAL\" IpAddr=\"192.168.20.12\" connectionIndex=\"0\" isConnected=\"true\""));
      assertTrue(xml, xml.matches("(?s).*<VM name=\"db01\" orderNo=\"1\" startAction=\"powerOn\" startDelay=\"0\" stopAction=\"guestShutdown\" stopDelay=\"30\"/>.*"
            + "<VM name=\"web01\" orderNo=\"2\" startAction=\"powerOn\" startDelay=\"120\".*"));
      assertTrue(xml, xml.contains("<lease runtimeleaseInSec=\"604800\" storageleaseInSec=\"2592000\"/>"));
      // After the restore, the vApp network's parent is the Acme-Routed created in Acme-DR
      // (routedHref), not the one in Acme-Prod.
      assertTrue(xml, xml.contains("parentNwName=\"Acme-Routed\" parentNwHref=\"" + routedHref + "\""));
      assertTrue(xml, xml.contains("<vAppNw name=\"db-isolated\""));
   }

   @Test
   public void restoreVappOntoMappedOrgNetwork() {
      String file = backup(webShop, web01, db01);
      String routed = attribute(cm.listOrgNetworks(prod), "<OrgNw name =\"Acme-Routed\" id=\"([^\"]+)\"");
      String drNet = attribute(cm.listOrgNetworks(dr), "<OrgNw name =\"Acme-DR-Net\" id=\"([^\"]+)\"");
      // Maps the backup's Acme-Routed (its id in Acme-Prod) onto DR's Acme-DR-Net, so the restore
      // uses that network instead of creating a new one.
      String networks = "<CloudNetwork><Network type=\"orgNw\" name=\"Acme-Routed\" oldCuid=\"" + routed + "\" newCuid=\"" + drNet + "\"/></CloudNetwork>";
      assertTrue(cm.restoreVapp(acme, dr, "web-shop", restoreList(web01, "web01-restored", db01, "db01-restored"), VC01, null, file, networks));
      // With the map given, no Acme-Routed is created in DR.
      assertFalse(cm.listOrgNetworks(dr).contains("Acme-Routed"));
      String drPart = vdcPart("Acme-DR");
      String restored = attribute(drPart, "<vApp name=\"web-shop\" id=\"([^\"]+)\"");
      String xml = CloudUtils.readFileAsString(backup(restored, attribute(drPart, "<VM name=\"web01\" status=\"\\w+\" id=\"([^\"]+)\"")));
      assertTrue(xml, xml.contains("parentNwName=\"Acme-DR-Net\" parentNwHref=\"" + drNet + "\""));
   }

   @Test
   public void restoreVappOfOneOfTwoVms() {
      String file = backup(webShop, web01, db01);
      // Restores only db01, under the new vApp name db-only, with no storage profile (null).
      assertTrue(cm.restoreVapp(acme, dr, "db-only", restoreList(db01, "db01-restored"), VC01, null, file, null));
      String drPart = vdcPart("Acme-DR");
      // db-only is the first vApp of Acme-DR and holds exactly one VM, db01, which carries the
      // restored vmMoRef.
      assertTrue(drPart, drPart.matches("(?s)<oVdc name=\"Acme-DR\"[^>]*>\\s*<vApps>\\s*<vApp name=\"db-only\"[^>]*>\\s*<VM name=\"db01\"[^>]*vmMoRef=\"vm-202\"[^>]*/>\\s*</vApp>.*"));
      // split() gives one more part than there are "<OrgNw " tags, so this checks that DR still
      // has just the single org network it had before; db01 alone does not lead to Acme-Routed
      // being created.
      assertEquals(1, cm.listOrgNetworks(dr).split("<OrgNw ").length - 1);
      String restored = attribute(drPart, "<vApp name=\"db-only\" id=\"([^\"]+)\"");
      String xml = CloudUtils.readFileAsString(backup(restored, attribute(drPart, "<VM name=\"db01\" status=\"\\w+\" id=\"([^\"]+)\"")));
      // With no storage profile given, the restored VM reports Bronze, and its MANUAL address on
      // db-isolated is kept.
      assertTrue(xml, xml.contains("storageProfileName=\"Bronze\"") && xml.contains("<Network nwname=\"db-isolated\" IpAllocationMode=\"MANUAL\" IpAddr=\"192.168.20.12\""));
      assertTrue(xml, xml.contains("<vAppNw name=\"db-isolated\"") && !xml.contains("web-net") && !xml.contains("name=\"web01\""));
   }

   @Test
   public void restoreVmsToExistingVapp() {
      String file = backup(webShop, web01, db01);
      String intranet = attribute(entities, "<vApp name=\"intranet\" id=\"([^\"]+)\"");
      // Adds db01 to the existing vApp intranet in Acme-Prod, with the storage profile Silver.
      assertTrue(cm.restoreVmsToExistingVapp(acme, prod, intranet, restoreList(db01, "db01-restored"), VC01, "Silver", file));
      String prodPart = vdcPart("Acme-Prod");
      // Cuts out the intranet vApp, from its tag to its first closing tag.
      String vApp = prodPart.substring(prodPart.indexOf("<vApp name=\"intranet\""));
      vApp = vApp.substring(0, vApp.indexOf("</vApp>"));
      // The vApp keeps its own wiki01 and gains db01 as the restored VM, and web01 is not added.
      assertTrue(vApp, vApp.contains("<VM name=\"wiki01\"") && vApp.matches("(?s).*<VM name=\"db01\"[^>]*vmMoRef=\"vm-202\".*") && !vApp.contains("web01"));
      String newDb = attribute(vApp, "<VM name=\"db01\" status=\"\\w+\" id=\"([^\"]+)\"");
      assertTrue(CloudUtils.readFileAsString(backup(intranet, newDb)).contains("storageProfileName=\"Silver\""));
   }

   @Test
   public void listOrgNetworks() {
      String xml = cm.listOrgNetworks(prod);
      // The whole string must match, so Acme-Prod has exactly these two org networks, in this
      // order, and "name =" with its space is part of the format.
      assertTrue(xml, xml.matches("<OrgNetworks><OrgNw name =\"Acme-Routed\" id=\"https://[^\"]+/api/admin/network/[-0-9a-f]{36}\"/>"
            + "<OrgNw name =\"Acme-Backbone\" id=\"https://[^\"]+/api/admin/network/[-0-9a-f]{36}\"/></OrgNetworks>"));
   }

   @Test
   public void emptyVmListsGiveFalse() {
      // Makes a valid backup file first, so each false result below comes from the empty VM list
      // and not from a missing file.
      String file = backup(webShop, web01, db01);
      // Even the backup job gives false for an empty list, when called on the file written just
      // above.
      assertFalse(cm.backupVapp(webShop, "<BackupVappVmNames/>", file));
      assertFalse(cm.restoreVapp(acme, dr, "web-shop", "<RestoreVappVmNames/>", VC01, null, file, null));
      assertFalse(cm.restoreVmsToExistingVapp(acme, prod, webShop, "<RestoreVappVmNames/>", VC01, null, file));
   }

   @Test
   public void unregisteredVcenterGivesFalse() {
      String file = backup(webShop, web01, db01);
      // A vCenter name that is not registered gives false for both restore jobs.
      assertFalse(cm.restoreVapp(acme, dr, "web-shop", restoreList(db01, "db01-restored"), "vc99.example.local", null, file, null));
      assertFalse(cm.restoreVmsToExistingVapp(acme, prod, webShop, restoreList(db01, "db01-restored"), "vc99.example.local", null, file));
      // The failed restoreVapp leaves no vApp behind in Acme-DR.
      assertFalse(vdcPart("Acme-DR").contains("<vApp "));
   }

   @Test
   public void existingVappNameGetsRestoredSuffix() {
      String file = backup(webShop, web01, db01);
      // Restores into Acme-Prod, where web-shop already exists, so the vApp is created as
      // web-shop_Restored and holds only web01.
      assertTrue(cm.restoreVapp(acme, prod, "web-shop", restoreList(web01, "web01-restored"), VC01, null, file, null));
      String prodPart = vdcPart("Acme-Prod");
      assertTrue(prodPart, prodPart.matches("(?s).*<vApp name=\"web-shop_Restored\"[^>]*>\\s*<VM name=\"web01\"[^>]*vmMoRef=\"vm-201\"[^>]*/>\\s*</vApp>.*"));
   }

   @Test
   public void backupAfterVcenterRenamedInVcloudKeepsVcenterName() throws Exception {
      // A first backup is made before the rename, so the second one runs on a manager that has
      // already backed up this VM.
      backup(webShop, web01);
      Server.renameVimServer("https://127.0.0.1:" + (port - 1), "vc01", "vc01-prod"); // this test's vCloud (login took port++)
      String xml = CloudUtils.readFileAsString(backup(webShop, web01));
      // The backup still records the vCenter as VC01 after the vCloud's own name for it has
      // changed.
      assertTrue(xml, xml.matches("(?s).*vmName=\"web01\" [^>]*vCenterName=\"" + VC01 + "\".*"));
   }

   @Test
   public void restoreVmsOfNameNotOnVcenterGivesFalse() {
      String file = backup(webShop, web01, db01);
      String intranet = attribute(entities, "<vApp name=\"intranet\" id=\"([^\"]+)\"");
      // Restoring db01 under this restored name must give false.
      assertFalse(cm.restoreVmsToExistingVapp(acme, prod, intranet, restoreList(db01, "db01-not-on-vcenter"), VC01, null, file));
   }

   private static final String LAB_URL = "https://127.0.0.1:7391"; // another site: the lab inventory (src/test/resources/vcloud-standin); this URL lists Lab-Net first
   /**
    * The lab inventory's fixed ids: its vApp and its VMs lab01 and lab02.
    */
   private static final String LAB_VAPP = "urn:vcloud:vapp:5c0e7a12-4b1d-4f0a-9e3c-2d7b8a6f1e01";
   private static final String LAB01 = "urn:vcloud:vm:5c0e7a12-4b1d-4f0a-9e3c-2d7b8a6f1e11", LAB02 = "urn:vcloud:vm:5c0e7a12-4b1d-4f0a-9e3c-2d7b8a6f1e12";

   /**
    * Makes a new manager with its own log and signs it in to the lab inventory on LAB_URL; the
    * caller must log it out.
    */
   private static CloudManager labLogin() {
      CloudManager lab = new CloudManager(new File("target", "vcloud-lab-test.log").getPath());
      assertTrue(CloudListingTest.loginWithInventory(lab, LAB_URL, new File("src/test/resources/vcloud-standin/lab-inventory.xml")).contains("Success"));
      return lab;
   }

   /** Backs up the given VMs of vApp lab at the lab site; returns the file. Only a backup with lab02 fails. */
   private static String labBackup(String... vmIds) {
      CloudManager lab = labLogin();
      StringBuilder xml = new StringBuilder("<BackupVappVmNames>");
      for (String id : vmIds)
         xml.append("<VM>").append(id).append("</VM>");
      // The name depends only on the number of VMs, so two backups with the same count overwrite
      // each other.
      String file = new File("target", "vapp-lab-" + vmIds.length + ".xml").getPath();
      // Expects backupVapp to return true exactly when lab02 is not in the list. The file is still
      // returned when it returns false, so a failed backup's contents can be checked.
      assertEquals(!Arrays.asList(vmIds).contains(LAB02), lab.backupVapp(LAB_VAPP, xml.append("</BackupVappVmNames>").toString(), file));
      // Logs out before returning, so each restore below runs on its own manager.
      lab.logout();
      return file;
   }

   @Test
   public void backupOfVmWhoseDetailsCantBeReadIsFailed() {
      // Backs up lab01 and lab02; the file marks the backup Failed but still holds lab01's entry.
      String xml = CloudUtils.readFileAsString(labBackup(LAB01, LAB02)); // lab02's vCenter is no longer registered
      assertTrue(xml, xml.startsWith("<VappBackup responseStatus=\"Failed\"") && xml.contains("vmName=\"lab01\""));
   }

   @Test
   public void restoreFromOtherSiteCreatesOrgNetworksAfterOneWithoutItsExternalNetwork() {
      String file = labBackup(LAB01);
      String xml = CloudUtils.readFileAsString(file);
      // Both org networks must be in the file, Lab-Net first, so the restore reaches Acme-Routed
      // only after Lab-Net.
      int labNet = xml.indexOf("<orgNw name=\"Lab-Net\""); // its external network Ext-Lab is not at this site
      assertTrue(xml, labNet >= 0 && labNet < xml.indexOf("<orgNw name=\"Acme-Routed\""));
      // Its result is not checked; what counts is which org networks are there afterwards.
      cm.restoreVapp(acme, dr, "lab", restoreList(LAB01, "web01-restored"), VC01, null, file, null);
      String drNetworks = cm.listOrgNetworks(dr);
      // Lab-Net is not created, and Acme-Routed, which comes after it, still is.
      assertTrue(drNetworks, drNetworks.contains("<OrgNw name =\"Acme-Routed\"") && !drNetworks.contains("Lab-Net"));
   }

   @Test
   public void restoreVmsWhoseImportTaskFailsGivesFalse() {
      String file = labBackup(LAB01);
      // Restores with the lab manager into its own vApp with no VDC (null); the call must give
      // false. finally logs the manager out even if the assertion fails.
      CloudManager lab = labLogin();
      try {
         assertFalse(lab.restoreVmsToExistingVapp(acme, null, LAB_VAPP, restoreList(LAB01, "lab01-restored"), VC01, null, file));
      } finally {
         lab.logout();
      }
   }
}
