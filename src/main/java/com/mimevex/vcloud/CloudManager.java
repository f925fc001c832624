package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VCloudRuntimeException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.Version;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 *
 * This class contains the vCloudManager which has the list of services(Backup/Restore)
 * user can perform in vCloud. Please refer each method's Javadoc for further details.
 *
 * @see Backup Backup Manager
 * @see Restore Restore Manager
 */
public class CloudManager
{
   private VcloudClient vClient;
   private SessionManager vSession;
   private CloudLogger cLogger;
   private Logger vLogger;
   private GuiListing guiListing = null;
   private Backup vBackup = null;
   private Restore vRestore = null;
   private CloudHelpers vHelpers = null;

   public CloudManager(String logfile)
   {
	   // Lets libraries that load classes through the thread's context loader find the ones
	   // packaged with this class.
	   Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	   cLogger = new CloudLogger(logfile);
	   // Created before login so every method, including a failed login, can log.
	   vLogger = cLogger.createLogger();
   }

   /**
    * This method logs into the vCloud with the provided valid login details which
    * internally matches the vCloud API
    *
    * @params vCloudURL - vCloud URL - API version (NULL)
    * @params vCloudURL - vCloud URL - API version example (<optional>/cloud/api)
    * @params username - Username@orgname
    * @params password - password for the user mentioned
    * @return - Response String
    */
   public String login(String vCloudURL, String username, String password)
   {
	   vLogger.debug(">>-------------------- vCloud Manager :: Login --------------->>");
	   // Every outcome is returned as the XML of this object; failures are recorded in it, not
	   // thrown.
	   _LoginDetails lg_xml = new _LoginDetails();
	   try
	   {
		   vLogger.debug("vCloudURL - {}; OrgUsername - {}", vCloudURL, username);
		   URL url = new URL(vCloudURL);
		   // Only HTTPS is accepted, compared case-insensitively; other schemes return before any
		   // network call.
		   if (!(url.getProtocol().toLowerCase().equals("https")))
		   {
			   lg_xml.setException("Supports only HTTPS Protocol", (url.getProtocol() + " Protocol is not supported"));
			   vLogger.debug("{} - "+" Protocol is not supported", url.getProtocol());
			   return XmlUtils.ObjToXML(lg_xml);
		   }
		   lg_xml.apiSupportedVersions = CloudUtils.getSupportedVersions("http://" + url.getHost() + "/api/versions");
		   vLogger.debug("vcloud supported api versions - {}", lg_xml.apiSupportedVersions);
		   // Silences the SDK's own java.util.logging output; this class logs through logback.
		   VcloudClient.setLogLevel(Level.OFF);
		   // Picks the highest of 5.5, 5.1 and 1.5 the server lists. A null list, or one holding
		   // none of them, falls back to 5.1.
		   if(lg_xml.apiSupportedVersions == null)
			   vClient = new VcloudClient(vCloudURL, Version.V5_1);
		   else if(lg_xml.apiSupportedVersions.contains("5.5"))
			   vClient = new VcloudClient(vCloudURL, Version.V5_5);
		   else if(lg_xml.apiSupportedVersions.contains("5.1"))
			   vClient = new VcloudClient(vCloudURL, Version.V5_1);
		   else if(lg_xml.apiSupportedVersions.contains("1.5"))
			   vClient = new VcloudClient(vCloudURL, Version.V1_5);
		   else
			   vClient = new VcloudClient(vCloudURL, Version.V5_1);
		   // Registered before login so the login request already goes through this socket factory
		   // on port 443.
		   vClient.registerScheme("https", 443, FakeSSLSocketFactory.getInstance());
		   vClient.login(username, password);
		   vLogger.debug("Login - Success");
		   HashMap<String, ReferenceType> organizationsMap = vClient.getOrgRefsByName();
		   // A login that succeeds but sees no organizations is reported as an error. The session
		   // and helpers then stay unset.
		   if(organizationsMap.isEmpty())
		   {
			   lg_xml.setException("Logging in with valid details", "User Doesn't have permission");
			   return XmlUtils.ObjToXML(lg_xml);
		   }
		   // The session token is handed back to the caller inside the response XML.
		   lg_xml.token = vClient.getVcloudToken();
		   vSession = new SessionManager(vClient);
		   // Helpers are made per login; their vCenter table is filled on first use.
		   vHelpers = new CloudHelpers(vClient, vLogger);
		   vLogger.debug("Session Created");
		   try
		   {
			   // Failure here only loses this debug line; the login still counts as successful.
			   vLogger.debug("vCloud Build - {}; api - {}",vClient.getVcloudAdmin().getResource().getDescription(), vClient.getSupportedVersions().keySet());
		   } catch (VCloudException e)
		   {
			   vLogger.debug("Exception - {}", e); // the admin view is for System administrators only
		   }
	   } catch (MalformedURLException e)
	   {
		   lg_xml.setException("Unknown/No Protocol, Invalid URL", e.getMessage());
		   vLogger.debug("Exception - {}", e);
	   } catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e)
	   {
		   lg_xml.setException("SSL Key Management Exception", e.getMessage());
		   vLogger.debug("Exception - {}", e);
	   } catch (VCloudException e)
	   {
		   // Any VCloudException raised in the try block, including the organization lookup, is
		   // reported under this message.
		   lg_xml.setException("Invalid Login Credentials", e.getMessage());
		   vLogger.debug("Exception - {}", e);
	   } catch (VCloudRuntimeException e)
	   {
		   lg_xml.setException("Host Not Reachable / Connection Refused", e.getMessage());
		   vLogger.debug("Exception - {}", e);
	   } catch (Exception e)
	   {
		   lg_xml.setException("Critical Exception", e.getMessage());
		   vLogger.debug("Exception - {}", e);
		   e.printStackTrace();
	   }
       vLogger.debug("<<------------------- vCloud Manager :: Login -----------------<<");
	   return XmlUtils.ObjToXML(lg_xml);
   }

   /**
    * This method logs out from the vCloud Server and
    * does the required cleanups
    *
    */
   public void logout()
   {
	   try
	   {
		   // The session is closed before the client logout; each step is skipped if login never
		   // got that far.
		   if (vSession != null)
		   {
			   vSession.closeSession();
			   vSession = null;
		   }
		   if(vClient != null && vClient.getOrgName() != null)
		   {
			   // vclient.logout will terminate the current session
			   vClient.logout();
		   }
	   } catch (VCloudException e)
	   { e.printStackTrace(); }
	   finally
	   {
		   vLogger.debug(">>------------------- Session Ended -----------------<<");
		   // Closed in finally so the log file is released even if logout fails; this manager
		   // cannot log afterwards.
		   cLogger.closeLogger();
	   }
   }

   /**
    * This method helps in releasing the resources when the objects became unreachable and subject to GC
    *
    */
   @Override
   protected void finalize()
   {
	   // Drops cached objects and closes the session if logout did not; it neither logs the client
	   // out nor closes the logger.
	   guiListing = null;
	   vBackup = null;
	   vRestore = null;
	   vHelpers = null;
	   if (vSession != null)
	   {
		   vSession.closeSession();
		   vSession = null;
	   }
   }

   /**
    * This method returns the current login vCloud's vCenter details (relationship and br details)
    *
    * @return - Response String
    */
   public String listVcloudEntities()
   {
	   // Created on first use with the client and helpers of that moment; a later login does not
	   // replace it. The same holds for the other listings.
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.vCloudListing();
   }

   /**
    * This method returns the current login vCloud's vCenter details (org/orgvdc/vapp  count and agent details)
    *
    * @return - Response String
    */
   public String listVcenterEntities()
   {
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.vCenterListing();
   }

   /**
    * This method returns all the organizations available in this vCloud server
    *
    * @return - Response String
    */
   public String listOrganizations()
   {
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.organizationListing();
    }

   /**
    * This method returns all the organization vdc available provided the org is accessible with the logged in user
    *
    * @params orgId - Organization references URN (urn:vcloud:org:45477296-6981-43b4-9d52-80f725df3d9a)
    * @return - Response String
    */
   public String listOrgVdc(String orgId)
   {
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.orgVdcListing(orgId);
   }

   /**
    * This method returns all the storage profile's boot/OS Disk can be located permitted by the orgvdc
    *
    * @params oVdcId - OrgVdc references URN (urn:vcloud:vdc:f8ba9c0c-7b0d-4189-baa2-e098693f6703)
    * @return - Response String
    */
   public String listStorageProfile(String oVdcId)
   {
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.storageProfileListing(oVdcId);
   }

   /**
    * This method returns all the organization networks of the orgvdc (their hrefs are the ids a restore's network xml takes)
    *
    * @params oVdcId - OrgVdc references URN (urn:vcloud:vdc:f8ba9c0c-7b0d-4189-baa2-e098693f6703)
    * @return - Response String
    */
   public String listOrgNetworks(String oVdcId)
   {
	   if(guiListing == null)
		   guiListing = new GuiListing(vClient, vHelpers, vLogger);
	   return guiListing.orgNetworkListing(oVdcId);
   }

   /**
    * This method backups the vApp and its Vms specified(all NIC's and Disks) through an XML file specified.
    *
    * @params VappID - vApp references URN (urn:vcloud:vapp:1b5035a3-3cb0-4051-885f-72a2de159104)
    * @params vmCuids_xml - Vm CUID list (XML)
    * @params xmlFileLocation - XMLfileLocation which will be used to store information related to backup vapp
    * @return - false if no vm is listed or the backup failed, true otherwise
    */
   public boolean backupVapp(String VappID, String vmCuids_xml, String xmlFileLocation)
   {
	   // Created once, with the client and helpers current at the first backup call.
	   if(vBackup == null)
		   vBackup = new Backup(vClient, vHelpers, vLogger);
	   List<String> vmCuids_lst = convert2List_Backup(vmCuids_xml);
	   // An empty or unparsable CUID list returns false without contacting vCloud.
	   if(vmCuids_lst.size() == 0)
		   return false;
	   return vBackup.backupVappMetadata(VappID, vmCuids_lst, xmlFileLocation);
   }

   /**
    * This method restores the vApp and its Vms specified(all NIC's and Disks) through an XML file specified along with its metadata.
    *
    * @params orgID - Organization ID
    * @params orgVdcID - OrganizationVdc ID
    * @params vAppName - New VappName specified by the user
    * @params vmRestoreList_xml - Xml containing entries to rename the vms during restore
    * @params vCenterName - vCenterName (Temp - vCenter)
    * @params storageProfileName - Storage Profile name which should be permitted by the OrgVdc
    * @params xmlFileLocation - XMLfileLocation which will be used to store information related to restore vapp
    * @params network_xml - network details
    * @return - restore status
    */
   public boolean restoreVapp(String orgID, String orgVdcID, String vAppName, String vmRestoreList_xml, String vCenterName, String storageProfileName, String xmlFileLocation, String network_xml)
   {
	   // Created once, with the client and helpers current at the first restore call.
	   if(vRestore == null)
		   vRestore = new Restore(vClient, vHelpers, vLogger);
	   Map<String, String> vmCuidToVmname_map = parseVmNames_Restore(vmRestoreList_xml);
	   // An empty or unparsable rename list returns false and no restore is attempted.
	   if(vmCuidToVmname_map.size() == 0)
		   return false;
	   return vRestore.restoreVapp(orgID,orgVdcID,vAppName,vmCuidToVmname_map,vCenterName,storageProfileName, xmlFileLocation, network_xml);
   }

   /**
    * This method restores the Vms specified(all NIC's and Disks) into an existing vApp through an XML file specified along with its metadata.
    *
    * @params orgID - Organization ID
    * @params orgVdcID - OrganizationVdc ID
    * @params vAppID - ID of the existing vApp
    * @params vmRestoreList_xml - Xml containing entries to rename the vms during restore
    * @params vCenterName - vCenterName (Temp - vCenter)
    * @params dataStoreProfile - Storage Profile name which should be permitted by the OrgVdc
    * @params xmlFileLocation - XMLfileLocation which will be used to store information related to restore vapp
    * @return - restore status
    */
   public boolean restoreVmsToExistingVapp(String orgID, String orgVdcID, String vAppID, String vmRestoreList_xml, String vCenterName, String dataStoreProfile, String xmlFileLocation)
   {
	   if(vRestore == null)
		   vRestore = new Restore(vClient, vHelpers, vLogger);
	   Map<String, String> vmCuidToVmname_map = parseVmNames_Restore(vmRestoreList_xml);
	   if(vmCuidToVmname_map.size() == 0)
		   return false;
	   return vRestore.restoreVmsToExistingVapp(orgID, orgVdcID, vAppID, vmCuidToVmname_map, vCenterName, dataStoreProfile, xmlFileLocation);
   }

   /**
    * A helper method that converts the xml containing register vms details
    * to a map
    *
    * @params xml rename details - return map of vmCuid to vmRenameName
    */
   private Map<String, String> parseVmNames_Restore(String xml)
   {
	   Map<String, String> vmCuidToVmname_map = new HashMap<String, String>();
	   _VappVmNames_Restore vAppVmNames_xml = convert2Object_Restore(xml);
	   if(vAppVmNames_xml == null || vAppVmNames_xml.vmNames == null)
	   {
		   vLogger.debug("vApp Vm Name list is empty");
		   return vmCuidToVmname_map;
	   }
	   for (_VmNames vmname : vAppVmNames_xml.vmNames)
	   {
		   // A CUID listed twice keeps the last name given.
		   vmCuidToVmname_map.put(vmname.cuid, vmname.restoredName);
	   }
	   return vmCuidToVmname_map;
   }

   /**
    * A helper method to parse the xml containig machine details
    *
    * @params xml rename details
    * @return Object representing the xml details
    */
   private _VappVmNames_Restore convert2Object_Restore(String xml)
   {
	   try
	   {
		   // Maps the root element RestoreVappVmNames to the class; parse errors are logged and
		   // yield null, which the caller treats as an empty list.
		   return (_VappVmNames_Restore) XmlUtils.XMLtoObj(xml, new HashMap<String, Class>()
	       {
		       {
		           put("RestoreVappVmNames", _VappVmNames_Restore.class);
		       }
	      });
	   } catch (Exception e)
	   { vLogger.debug("Exception - {}", e); return null; }
   }

   /**
    * A helper method to parse the backup xml containing backup machine details
    *
    * @params xml backup details
    * @return CUID list extracted from the xml
    */
   private List<String> convert2List_Backup(String xml)
   {
	   List<String> vmCuid_list = new ArrayList<String> ();
	   _VappVmNames_Backup vmNames_xml = convert2Object_Backup(xml);
	   if(vmNames_xml == null || vmNames_xml.vmCuids == null)
	   {
		   vLogger.debug("vApp Vm Name list is empty");
		   return vmCuid_list;
	   }
	   // Duplicate CUIDs are kept as given, in document order.
	   for(String vmCuid : vmNames_xml.vmCuids)
	   {
		   vmCuid_list.add(vmCuid);
	   }
	   return vmCuid_list;
   }

   /**
    * A helper method to parse the xml containig machine details
    *
    * @params xml backup details
    * @return Object representing the xml details
    */
   private _VappVmNames_Backup convert2Object_Backup(String xml)
   {
	   try
	   {
		   // Maps the root element BackupVappVmNames to the class; parse errors are logged and
		   // yield null, which the caller treats as an empty list.
		   return (_VappVmNames_Backup) XmlUtils.XMLtoObj(xml, new HashMap<String, Class>()
	       {
		       {
		           put("BackupVappVmNames", _VappVmNames_Backup.class);
		       }
	      });
	   } catch (Exception e)
	   { vLogger.debug("Exception - {}", e); return null; }
   }
}
