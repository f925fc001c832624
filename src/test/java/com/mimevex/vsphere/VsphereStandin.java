package com.mimevex.vsphere;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Runs the vCenter/ESXi stand-in (stubs/vsphere/bin/vsphere-standin, built by stubs/vsphere/build.sh)
 * on a free 127.0.0.1 port with the given extra flags, e.g.
 * {@code @ClassRule public static VsphereStandin vcenter = new VsphereStandin("-tls");}
 * then {@code sm.login(vcenter.address, "user", "pass", true)}. Its log goes to target/vsphere-standin.log.
 */
public class VsphereStandin extends ExternalResource {
   public static final String BINARY = "stubs/vsphere/bin/vsphere-standin";

   private final String[] flags;
   private Process process;
   /** host:port as SphereManager.login takes it */
   public String address;
   /** the URL the stand-in printed, e.g. http://127.0.0.1:PORT/sdk */
   public String url;

   public VsphereStandin(String... flags) {
      this.flags = flags;
   }

   @Override
   protected void before() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         address = "127.0.0.1:" + socket.getLocalPort();
      }
      // BINARY is relative, so tests must run from the project root.
      List<String> cmd = new ArrayList<String>(Arrays.asList(new File(BINARY).getAbsolutePath(), "-listen", address));
      cmd.addAll(Arrays.asList(flags));
      // appendTo needs the folder to exist.
      new File("target").mkdirs();
      process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(new File("target", "vsphere-standin.log"))).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      String line;
      while ((line = out.readLine()) != null && !line.startsWith("URL ")) {
      }
      if (line == null) {
         throw new IOException("vSphere stand-in did not start: " + cmd);
      }
      url = line.substring(4);
   }

   /** A SphereManager logged in to this stand-in over http. */
   public SphereManager login() {
      SphereManager sm = SphereLoginTest.manager();
      sm.login(address, "user", "pass", false);
      return sm;
   }

   @Override
   protected void after() {
      process.destroy();
      try {
         // Waits for exit so the process is gone when the class ends; an interrupt sets the flag
         // again rather than being lost.
         process.waitFor();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
