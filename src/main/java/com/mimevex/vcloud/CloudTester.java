package com.mimevex.vcloud;

/**
 *
 * This class is for testing the APi with wrapper helpers under same Process
 *
 * @see CloudManager vCloud API Callee Manager
 */
public class CloudTester
{
   private static CloudManager vCloudManager;
   public static void main(String[] args)
   {
       vCloudManager = new CloudManager("./vcloud.log");
       // Expects three arguments: vCloud URL, username@org and password.
       System.out.println(vCloudManager.login(args[0], args[1], args[2]));
       System.out.println(vCloudManager.listVcloudEntities());
       System.out.println(vCloudManager.listStorageProfile("urn:vcloud:vdc:f8ba9c0c-7b0d-4189-baa2-e098693f6703"));
      System.err.println("\n\n\n");
      // Logout also closes the log file.
      vCloudManager.logout();

   }
}
