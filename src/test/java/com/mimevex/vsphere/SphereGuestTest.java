package com.mimevex.vsphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SphereGuestTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void downloadAndUnzipNfsExe() throws Exception {
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      try (ZipOutputStream out = new ZipOutputStream(zip)) {
         out.putNextEntry(new ZipEntry("nfs/Nfs.exe"));
         out.write("MZ nfs".getBytes("UTF-8"));
      }
      final byte[] body = zip.toByteArray();
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
         SphereManager sm = new SphereManager(new File(tmp.getRoot(), "nfs.log").getPath());
         assertTrue(sm.DownloadAndUnzipNfsExe(base + "Nfs.zip", dir.getPath()));
         assertArrayEquals(body, Files.readAllBytes(new File(dir, "Nfs.zip").toPath()));
         assertArrayEquals("MZ nfs".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "nfs/Nfs.exe").toPath()));
         assertFalse(sm.DownloadAndUnzipNfsExe(base, dir.getPath()));
      } finally {
         server.stop(0);
      }
   }
}
