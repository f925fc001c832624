/*
 * Tests SphereManager login and logout against two VsphereStandin servers: a plain one and one
 * started with -tls. Each test builds its own manager that logs to target/vSphere.log. Replies
 * come back as XML strings and are checked for status and message attributes. A separate
 * ServiceInstance reads the server's session list to show that each login adds a session and each
 * logout ends the matching one.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.ClassRule;
import org.junit.Test;

import com.vmware.vim25.mo.ServiceInstance;

public class SphereLoginTest {

   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin();
   @ClassRule
   public static VsphereStandin vcenterTls = new VsphereStandin("-tls");

   static SphereManager manager() {
      return new SphereManager(new File("target", "vSphere.log").getPath());
   }

   @Test
   public void logFileWithoutExtensionInAFolderWithADot() {
      // The manager is given target/log.files/vSphere and must create
      // target/log.files/vSphere.log, so the dot in the folder name must not count as the file's
      // extension.
      File log = new File(new File("target", "log.files"), "vSphere.log");
      log.delete();
      new SphereManager(new File("target/log.files", "vSphere").getPath());
      assertTrue(log.exists());
   }

   @Test
   public void loginToClosedPortFails() throws Exception {
      int port;
      // Opening and then closing a socket on port 0 gives a local port that nothing in this test
      // listens on.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      String xml = manager().login("127.0.0.1:" + port, "user", "pass", false);
      assertTrue(xml, xml.contains("responseStatus=\"Failed\""));
      // A refused connection is reported with the same message as a timeout or a bad address.
      assertTrue(xml, xml.contains("Connection timed out / Invalid IP"));
   }

   @Test
   public void loginAndReplicaLoginThenLogoutEndBothSessions() throws Exception {
      // The observer holds one session itself: login adds one and replica_login adds one, for 3;
      // replicalogout leaves 2, and logout leaves 1, the observer's.
      ServiceInstance observer = new ServiceInstance(new URL(vcenter.url), "user", "pass", true);
      SphereManager sm = manager();
      String xml = sm.login(vcenter.address, "user", "pass", false);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      assertTrue(xml, xml.contains("apiSupportedVersions=\"5.1\""));
      assertTrue(xml, xml.contains("isEsxiServer=\"false\""));
      xml = sm.replica_login(vcenter.address, "user", "pass", false);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      assertEquals(3, observer.getSessionManager().getSessionList().length);
      sm.replicalogout();
      assertEquals(2, observer.getSessionManager().getSessionList().length);
      sm.logout();
      assertEquals(1, observer.getSessionManager().getSessionList().length);
   }

   @Test
   public void loginOverHttpsAndWrongPassword() {
      SphereManager sm = manager();
      // The last argument is true here, against the -tls server, and false for the plain one.
      String xml = sm.login(vcenterTls.address, "user", "pass", true);
      assertTrue(xml, xml.contains("responseStatus=\"Success\""));
      sm.logout();
      // A fresh manager for each failing attempt, so no earlier session is reused; login and
      // replica_login both report a wrong password as Invalid Login.
      xml = manager().login(vcenterTls.address, "user", "wrong", true);
      assertTrue(xml, xml.contains("responseStatus=\"Failed\""));
      assertTrue(xml, xml.contains("message=\"Invalid Login\""));
      xml = manager().replica_login(vcenterTls.address, "user", "wrong", true);
      assertTrue(xml, xml.contains("message=\"Invalid Login\""));
   }
}
