/*
 * Checks CloudManager's login and listing jobs against an in-memory vCloud server, and holds the
 * constants and helpers that CloudBackupRestoreTest shares. attribute() pulls the first regex
 * group out of a listing and fails the test when nothing matches. loginWithSampleChanged() writes
 * an edited copy of the sample inventory under target and hands it to loginWithInventory().
 * loginWithInventory() sets Server.INVENTORY_PROPERTY only while login runs, so a server set up
 * during that login reads the file and later logins use the default inventory.
 */
package com.mimevex.vcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import com.google.common.io.Resources;
import com.sun.net.httpserver.HttpServer;

import standin.vcloud.Server;

/** Login and listing jobs of CloudManager against the vCloud stand-in's sample inventory. */
public class CloudListingTest {

   /**
    * No port is given, so the tests here all reach the same default server.
    */
   static final String URL = "https://127.0.0.1";
   static final String ADMIN = "administrator@System";
   static final String PASSWORD = "vcloud-standin";
   /**
    * Acme-Prod's id in the sample inventory; listVcloudEntities() checks that it appears there.
    */
   static final String PROD_VDC = "urn:vcloud:vdc:f8ba9c0c-7b0d-4189-baa2-e098693f6703";

   private CloudManager cm = new CloudManager(new File("target", "vcloud-test.log").getPath());

   /**
    * Runs after each test, including tests that never logged in.
    */
   @After
   public void logout() {
      cm.logout();
   }

   /**
    * find() takes the first match anywhere in xml. The failure message shows the regex and the
    * whole text, and group(1) means every regex passed here must have a capturing group.
    */
   static String attribute(String xml, String regex) {
      Matcher m = Pattern.compile(regex).matcher(xml);
      assertTrue(regex + " in " + xml, m.find());
      return m.group(1);
   }

   /** Logs cm in as the administrator to a vCloud at url whose inventory is the sample's with each regex's first match replaced. */
   static String loginWithSampleChanged(CloudManager cm, String url, String... regexesAndReplacements) throws IOException {
      // Reads the sample inventory from the classpath, using Guava's Resources, as UTF-8.
      String xml = Resources.toString(Resources.getResource("vcloud-standin/inventory.xml"), StandardCharsets.UTF_8);
      // The arguments come in pairs. Each pair changes only the first match, and the replacement
      // may use $0 or $n groups, as the callers do.
      for (int i = 0; i < regexesAndReplacements.length; i += 2)
         xml = xml.replaceFirst(regexesAndReplacements[i], regexesAndReplacements[i + 1]);
      File inventory = new File("target", "inventory-" + url.replaceAll("\\W", "") + ".xml");
      Files.write(inventory.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      return loginWithInventory(cm, url, inventory);
   }

   /** Logs cm in as the administrator to a vCloud at url that loads its content from the inventory file. */
   static String loginWithInventory(CloudManager cm, String url, File inventory) {
      // A system property is visible to the whole JVM, so it is cleared in finally even when login
      // throws.
      System.setProperty(Server.INVENTORY_PROPERTY, inventory.getPath());
      try {
         return cm.login(url, ADMIN, PASSWORD);
      } finally {
         System.clearProperty(Server.INVENTORY_PROPERTY);
      }
   }

   @Test
   public void loginThenLogout() {
      String xml = cm.login(URL, ADMIN, PASSWORD);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      // A session token of 32 lowercase hex characters is expected in the login reply.
      assertTrue(xml, xml.matches("(?s).*token=\"[0-9a-f]{32}\".*"));
      assertTrue(cm.listOrganizations().contains("Acme"));
      cm.logout();
      // After logout the listing gives an empty Organizations element rather than an error.
      assertEquals("<Organizations></Organizations>", cm.listOrganizations());
   }

   @Test
   public void loginPicksApiVersionsFromServer() throws IOException {
      HttpServer versions;
      try {
         // If port 80 cannot be bound, Assume marks the test as skipped, not failed.
         versions = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);   // login asks http://HOST/api/versions
      } catch (IOException e) {
         Assume.assumeNoException("port 80 can't be bound here", e);
         return;
      }
      byte[] body = "<SupportedVersions><VersionInfo><Version>1.5</Version></VersionInfo><VersionInfo><Version>5.5</Version></VersionInfo></SupportedVersions>".getBytes("UTF-8");
      // Every request to /api/versions gets the same 200 reply, with the body's length as its
      // Content-Length.
      versions.createContext("/api/versions", exchange -> {
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      versions.start();
      try {
         String xml = cm.login(URL, ADMIN, PASSWORD);
         // The versions from the reply are joined with commas in their order, "1.5,5.5".
         assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("apiSupportedVersions=\"1.5,5.5\""));
      } finally {
         // stop(0) frees port 80 at once, even when the assertion fails.
         versions.stop(0);
      }
   }

   @Test
   public void loginRefusesHttpAndWrongPassword() {
      String http = cm.login("http://127.0.0.1", ADMIN, PASSWORD);
      // A plain http URL is refused with its own message, before the password is checked.
      assertTrue(http, http.contains("responseStatus=\"Failed\"") && http.contains("Supports only HTTPS Protocol"));
      String wrong = cm.login(URL, ADMIN, "not-the-password");
      assertTrue(wrong, wrong.contains("responseStatus=\"Failed\"") && wrong.contains("Invalid Login Credentials"));
   }

   @Test
   public void loginAsOrgUser() {
      String xml = cm.login(URL, "globex-user@Globex", "globex-standin");
      assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.matches("(?s).*token=\"[0-9a-f]{32}\".*"));
      // An org user's listing holds only its own organization, and matches() requires exactly one
      // entry.
      assertTrue(cm.listOrganizations().matches("<Organizations><Organization name =\"Globex\" id=\"urn:vcloud:org:[-0-9a-f]{36}\"/></Organizations>"));
   }

   @Test
   public void listVcloudEntities() {
      cm.login(URL, ADMIN, PASSWORD);
      String xml = cm.listVcloudEntities();
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      // Unlike listOrganizations(), the entity listing leaves out the System organization.
      assertFalse(xml, xml.contains("\"System\""));
      assertTrue(xml, xml.matches("(?s).*<Organization name=\"Acme\" id=\"urn:vcloud:org:[-0-9a-f]{36}\".*<Organization name=\"Globex\".*"));
      assertTrue(xml, xml.contains("<oVdc name=\"Acme-Prod\" id=\"" + PROD_VDC + "\"") && xml.contains("<oVdc name=\"Acme-DR\""));
      assertTrue(xml, xml.matches("(?s).*<vApp name=\"web-shop\" id=\"urn:vcloud:vapp:[-0-9a-f]{36}\".*<vApp name=\"intranet\".*<vApp name=\"dev-box\".*"));
      // Each VM entry carries its status, vCloud id, vmMoRef and vCenter name in this order.
      assertTrue(xml, xml.matches("(?s).*<VM name=\"web01\" status=\"POWERED_ON\" id=\"urn:vcloud:vm:[-0-9a-f]{36}\"[^>]*vmMoRef=\"vm-101\" vCenterName=\"vc01.example.local\".*"));
      assertTrue(xml, xml.matches("(?s).*<VM name=\"db01\"[^>]*vmMoRef=\"vm-102\" vCenterName=\"vc01.example.local\".*"));
      assertTrue(xml, xml.matches("(?s).*<VM name=\"wiki01\" status=\"POWERED_OFF\"[^>]*vCenterName=\"vc-02.example.local\".*"));
   }

   @Test
   public void listVcenterEntities() {
      cm.login(URL, ADMIN, PASSWORD);
      String xml = cm.listVcenterEntities();
      assertTrue(xml, xml.startsWith("<vCenters>") && xml.contains("<vCenter name =\"vc01.example.local\"/>") && xml.contains("<vCenter name =\"vc-02.example.local\"/>"));
   }

   @Test
   public void listOrganizations() {
      cm.login(URL, ADMIN, PASSWORD);
      String xml = cm.listOrganizations();
      // Every organization, System included, must appear with the " =" form and a urn id.
      for (String org : new String[] { "System", "Acme", "Globex" })
         assertTrue(xml, xml.matches("(?s).*<Organization name =\"" + org + "\" id=\"urn:vcloud:org:[-0-9a-f]{36}\"/>.*"));
   }

   @Test
   public void idsOnHostNameWithDash() {
      cm.login("https://vcd-01.invalid", ADMIN, PASSWORD);
      String xml = cm.listOrganizations();
      // Logs in to a host whose name contains a dash, and the organization ids must still come out
      // as urns.
      assertTrue(xml, xml.matches("(?s).*<Organization name =\"Acme\" id=\"urn:vcloud:org:[-0-9a-f]{36}\"/>.*"));
   }

   @Test
   public void listOrgVdc() {
      cm.login(URL, ADMIN, PASSWORD);
      // Takes Acme's id from the organization listing and uses it to list that organization's
      // VDCs.
      String acme = attribute(cm.listOrganizations(), "name =\"Acme\" id=\"([^\"]+)\"");
      String xml = cm.listOrgVdc(acme);
      assertTrue(xml, xml.contains("<OrgVdc name =\"Acme-Prod\" id=\"" + PROD_VDC + "\"/>"));
      assertTrue(xml, xml.matches("(?s).*<OrgVdc name =\"Acme-DR\" id=\"urn:vcloud:vdc:[-0-9a-f]{36}\"/>.*"));
      // Only the given organization's VDCs are listed.
      assertFalse(xml, xml.contains("Globex"));
   }

   @Test
   public void listStorageProfile() {
      cm.login(URL, ADMIN, PASSWORD);
      // Exact text: Acme-Prod's storage profiles in inventory order.
      assertEquals("<StorageProfiles><StorageProfile name =\"Gold\"/><StorageProfile name =\"Silver\"/></StorageProfiles>", cm.listStorageProfile(PROD_VDC));
   }

   @Test
   public void listingsEscapeNames() throws IOException {
      String url = "https://127.0.0.1:7480";
      // $0 keeps Silver's element and adds a profile after it whose name holds an escaped
      // ampersand and quotes. The second pair renames Acme-Backbone the same way. Both changes go
      // to a separate server on port 7480.
      assertTrue(loginWithSampleChanged(cm, url, "<StorageProfile name=\"Silver\"/>", "$0<StorageProfile name=\"R&amp;D &quot;lab&quot;\"/>",
            "<Network name=\"Acme-Backbone\"", "<Network name=\"Acme &amp; &quot;Backbone&quot;\"").contains("Success"));
      // Names come back still escaped, so the listings stay well-formed XML.
      assertTrue(cm.listStorageProfile(PROD_VDC).contains("<StorageProfile name =\"Silver\"/><StorageProfile name =\"R&amp;D &quot;lab&quot;\"/>"));
      assertTrue(cm.listOrgNetworks(PROD_VDC).contains("<OrgNw name =\"Acme &amp; &quot;Backbone&quot;\" id=\""));
   }
}
