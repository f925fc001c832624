/*
 * Runs SphereManager's guest operations against a VsphereStandin started as a class rule with
 * fixed guest credentials. One manager is logged in once before the tests and logged out once
 * after, so every test shares that session and the VMs it can see. Tests prepare the guest with
 * SphereUtils folder and upload calls. They then compare the manager's "Success::" or "Failed::"
 * strings, or the status attributes in its XML, with exact text. The NFS test serves a zip, built
 * in memory, from a local HTTP server.
 */
package com.mimevex.vsphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.VirtualMachine;

public class SphereGuestTest {

   /**
    * The VsphereStandin is started with these guest credentials and every guest call reuses them,
    * so changing only one side makes the credential checks fail.
    */
   static final String USER = "Administrator";
   static final String PASSWORD = "guest-Secret1";
   // the stand-in's Windows guest (windir=C:\Windows) and Linux guest
   static final String WINDOWS = "DC0_H0_VM0";
   static final String LINUX = "DC0_H0_VM1";
   /**
    * Guest folder that the tests create, upload into and delete; the trailing backslash lets a
    * file name be appended directly, as in APPAWARE + "VSSRequestor.exe".
    */
   static final String APPAWARE = "C:\\Windows\\AppAware\\";

   @ClassRule
   public static VsphereStandin vcenter = new VsphereStandin("-guest-user", USER, "-guest-password", PASSWORD);
   /**
    * Set in login and ended in logout, and shared by all tests, so no test may log it out.
    */
   static SphereManager sm;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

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

   /**
    * The manager's calls take the VM's instance UUID, not its display name, so the name is first
    * resolved through vm.
    */
   static String uuid(String name) {
      return vm(name).getConfig().instanceUuid;
   }

   @Test
   public void validateGuestMachineCredentials() {
      assertEquals("Success::Valid credentials", sm.validateGuestMachineCredentials(uuid(WINDOWS), USER, PASSWORD));
   }

   @Test
   public void performApplicationsLogTruncateOnVmStartsVssRequestor() throws Exception {
      // VSSRequestor.exe is put in the guest by the product's guest tool; a placeholder stands in for it
      VirtualMachine vm = vm(WINDOWS);
      // The folder creation and the upload both need this guest auth, built from the same
      // credentials.
      NamePasswordAuthentication npa = SphereUtils.GetGuestNamePassWordAuth(vm, USER, PASSWORD);
      File exe = tmp.newFile("VSSRequestor.exe");
      Files.write(exe.toPath(), "MZ placeholder".getBytes("UTF-8"));
      // Creates the folder first, so the upload path APPAWARE + file name lands in a folder that
      // exists.
      SphereUtils.createFolderInsideGuest(npa, vm, APPAWARE);
      SphereUtils.UploadFileToGuestMachine(APPAWARE + "VSSRequestor.exe", exe.getPath(), vm, (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), npa);
      // Succeeds because the upload above put the executable in APPAWARE;
      // guestJobsReportWhatStopsThem deletes that folder and gets the "Guest Tool not installed"
      // failure instead.
      assertEquals("Success::AppAware - Process Completed", sm.performApplicationsLogTruncateOnVM(uuid(WINDOWS), USER, PASSWORD, tmp.getRoot().getPath(), 0));
   }

   @Test
   public void backupVmWithTruncateAppLogInstallsGuestTool() throws Exception {
      // the product's Windows tool, read from plugins/ under the working directory: a placeholder stands in for it
      File plugins = new File(System.getProperty("user.dir"), "plugins");
      // mkdir returns false when plugins already exists, so madePlugins records whether the
      // finally block may remove the folder.
      boolean madePlugins = plugins.mkdir();
      File tool = new File(plugins, "AppawareVmwareGuestTool.exe");
      Files.write(tool.toPath(), "MZ placeholder".getBytes("UTF-8"));
      try {
         String dir = tmp.newFolder("backup").getPath();
         // Both path arguments use the same temporary folder, which TemporaryFolder removes after
         // the test.
         String xml = sm.backupVM(uuid(WINDOWS), dir, dir, 0, "guest-tool", USER, PASSWORD, true, 0, false);
         assertTrue(xml, xml.contains("responseStatus=\"Success\"") && xml.contains("isGuestToolInstalled=\"1\""));
      } finally {
         // Runs even when backupVM or the assertion throws; plugins is removed only if this test
         // made it, and File.delete leaves a folder that is not empty in place.
         tool.delete();
         if (madePlugins) {
            plugins.delete();
         }
      }
   }

   @Test
   public void guestJobsReportWhatStopsThem() throws Exception {
      // Each check gives one bad input and expects the exact failure text: first a wrong password,
      // then a guest that is not Windows, whose reported OS name is appended to the message.
      assertEquals("Failed::Invalid guest credentials", sm.validateGuestMachineCredentials(uuid(WINDOWS), USER, "wrong"));
      assertEquals("Failed::Guest is not an Windows OS, Ubuntu Linux (64-bit)", sm.validateGuestMachineCredentials(uuid(LINUX), USER, PASSWORD));
      assertEquals("Failed::VM not found", sm.validateGuestMachineCredentials("00000000-0000-0000-0000-000000000000", USER, PASSWORD));
      assertEquals("Failed::AppAware - VM not found", sm.performApplicationsLogTruncateOnVM("00000000-0000-0000-0000-000000000000", USER, PASSWORD, "", 0));
      // without the guest tool's folder, VSSRequestor.exe is not there to start
      VirtualMachine vm = vm(WINDOWS);
      // Deleting the whole folder removes the executable, and the result is then checked by prefix
      // and substring rather than as exact text.
      SphereUtils.deleteFolderInsideGuest(SphereUtils.GetGuestNamePassWordAuth(vm, USER, PASSWORD), vm, APPAWARE);
      String result = sm.performApplicationsLogTruncateOnVM(uuid(WINDOWS), USER, PASSWORD, "", 0);
      assertTrue(result, result.startsWith("Failed::AppAware - Unexpected Error") && result.contains("Guest Tool not installed"));
   }

   @Test
   public void downloadAndUnzipNfsExe() throws Exception {
      // The single entry sits under a nfs/ folder, so the test can check that extraction keeps the
      // entry's folder path.
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      // Closing the ZipOutputStream writes the end of the archive, so body must be read only after
      // this block or it would not be a complete zip.
      try (ZipOutputStream out = new ZipOutputStream(zip)) {
         out.putNextEntry(new ZipEntry("nfs/Nfs.exe"));
         out.write("MZ nfs".getBytes("UTF-8"));
      }
      final byte[] body = zip.toByteArray();
      // Port 0 lets the system pick a free port, which is read back through getAddress.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Every path under /files/ gets the same zip with status 200 and its exact length, whatever
      // file name is asked for.
      server.createContext("/files/", exchange -> {
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
         }
      });
      server.start();
      try {
         String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
         File dir = tmp.newFolder("nfs");
         // The manager is expected to keep the download under the URL's file name in the target
         // folder and to unpack it beside it.
         assertTrue(sm.DownloadAndUnzipNfsExe(base + "Nfs.zip", dir.getPath()));
         assertArrayEquals(body, Files.readAllBytes(new File(dir, "Nfs.zip").toPath()));
         assertArrayEquals("MZ nfs".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "nfs/Nfs.exe").toPath()));
         // The bare folder URL names no file, and the call must return false for it even though
         // the server still answers 200.
         assertFalse(sm.DownloadAndUnzipNfsExe(base, dir.getPath()));
      } finally {
         server.stop(0);
      }
   }
}
