/*
 * Command-line harness and loose helpers around SphereManager. main logs into one host twice, as
 * both primary and replica, with the first three arguments and SSL, looks up two VMs by name,
 * reads the target's instance UUID and logs both sessions out, replica first. The other static
 * methods turn bytes into characters one per byte, copy a file while printing it line by line, and
 * print the server's licenses.
 */
package com.mimevex.vsphere;

import com.google.common.primitives.Bytes;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SphereTester {

   public static void main(String[] args) {
      SphereManager sm = new SphereManager("vSphere.log");
      // At least three arguments are needed: address, user name and password, in that order.
      System.out.println("login ---->  " + sm.login(args[0], args[1], args[2], true));
      System.out.println("login ---->  " + sm.replica_login(args[0], args[1], args[2], true));
      VirtualMachine vm = (VirtualMachine) SphereUtils.getEntityByName(sm.getServiceInstance(), "VirtualMachine", "Replica");
      VirtualMachine tarvm = (VirtualMachine) SphereUtils.getEntityByName(sm.getServiceInstance(), "VirtualMachine", "Centos6.3 64-bit_Replica");
      String tarVmUuid = "";
      try {
         // Any failure here, including a VM not found by name, is caught and leaves tarVmUuid as
         // the empty string.
         tarVmUuid = tarvm.getConfig().getInstanceUuid();
      } catch (Exception e) {
         sm.getServiceInstance().getFileManager();
      }
      sm.replicalogout();
      sm.logout();
   }

   public static String convert(byte[] data) {
      StringBuilder sb = new StringBuilder(data.length);
      for (int i = 0; i < data.length; i++) {
         sb.append((char) (data[i] & 0xFF));
      }
      return sb.toString();
   }

   public static void ModifyTargetVmxWithSourceValues(String sourceVmx, String targetVmx) {
   }

   public static void ConstructvmsnFileWithChanges(String tempLocation, int incrNum) {
   }

   public static void WriteBufferData(String input, String output) {
      File file = new File(input);
      FileInputStream fin = null;
      FileOutputStream fos = null;

      try {
         // create FileInputStream object
         fin = new FileInputStream(file);

         // create object of byte array with length of file
         byte fileContent[] = new byte[(int) file.length()];

         // Reads up to certain bytes of data from this input stream into an array of
         // bytes.
         fin.read(fileContent);
         fos = new FileOutputStream(new File(output));
         // create a String that contains the entire file
         String s = new String(fileContent);
         // Prints the offset of the first ".encoding" byte sequence in the file, or -1 when it is
         // absent.
         System.out.println(Bytes.indexOf(fileContent, ".encoding".getBytes()));
         // The whole array is written unchanged, so the output is a byte copy of what was read.
         fos.write(fileContent, 0, fileContent.length);
         // The file is split on newline only, so lines ending in a carriage return keep it when
         // printed.
         String[] strarr = s.split("\n");
         for (int i = 0; i < strarr.length; i++)
            System.out.println(strarr[i]);
      } catch (FileNotFoundException e) {
         System.out.println("File not found" + e);
      } catch (IOException ioe) {
         System.out.println("Exception while reading file " + ioe);
      } finally {
         // close the streams using close method
         try {
            if (fin != null) {
               fin.close();
               if (fos != null) {
                  fos.close();
               }
            }
         } catch (IOException ioe) {
            System.out.println("Error while closing stream: " + ioe);
         }
      }
   }
   public static void printLicense(ServiceInstance connection) {
    try {
      LicenseManager lm = connection.getLicenseManager();
      LicenseManagerLicenseInfo lmlis[] = lm.getLicenses();
      // Each license the manager returns is printed as its name and edition key followed by a
      // separator line.
      for (LicenseManagerLicenseInfo lmli : lmlis) {
        System.out.println("Name : " + lmli.getName());
        System.out.println("Name : " + lmli.getEditionKey());
        lmli.getProperties();

        System.out.println("\n.............................................\n");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
