package com.mimevex.vsphere;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

public class SphereLoginTest {

   @Test
   public void loginToClosedPortFails() throws Exception {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      SphereManager sm = new SphereManager(new File("target", "closed.log").getPath());
      String xml = sm.login("127.0.0.1:" + port, "user", "pass", false);
      assertTrue(xml, xml.contains("responseStatus=\"Failed\""));
      assertTrue(xml, xml.contains("Connection timed out / Invalid IP"));
   }
}
