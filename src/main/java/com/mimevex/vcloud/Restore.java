/*
 * Restores a backed-up vApp into vCloud Director from an XML metadata file. The file is parsed
 * into _VappBackup objects, and backed-up VM ids are mapped to vSphere VM names. Those VMs are
 * imported through the vCenter that vCloud has registered: the first creates a new vApp and the
 * rest are added to it. Organization networks, vApp networks, lease, sharing, startup order,
 * descriptions and VM NIC connections are then reapplied. The metadata object is changed in place
 * along the way: unselected VMs are pruned, scoped VM ids in firewall and NAT rules are rewritten,
 * and parent network hrefs are replaced when org networks are recreated. restoreVmsToExistingVapp
 * only imports VMs into a vApp that already exists. Most failures are logged at debug level and
 * either end the call or skip the item.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.vmware.vcloud.api.rest.schema.IpRangeType;
import com.vmware.vcloud.api.rest.schema.IpRangesType;
import com.vmware.vcloud.api.rest.schema.IpScopeType;
import com.vmware.vcloud.api.rest.schema.IpScopesType;
import com.vmware.vcloud.api.rest.schema.NetworkConfigSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.OrgVdcNetworkType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskType;
import com.vmware.vcloud.api.rest.schema.TasksInProgressType;
import com.vmware.vcloud.api.rest.schema.VAppNetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.extension.ImportVmAsVAppParamsType;
import com.vmware.vcloud.api.rest.schema.extension.ImportVmIntoExistingVAppParamsType;
import com.vmware.vcloud.api.rest.schema.extension.VmObjectRefType;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionItem;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.ReferenceResult;
import com.vmware.vcloud.sdk.Task;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.admin.AdminOrgVdcNetwork;
import com.vmware.vcloud.sdk.admin.AdminVdc;
import com.vmware.vcloud.sdk.admin.ExternalNetwork;
import com.vmware.vcloud.sdk.admin.extensions.VMWVimServer;
import com.vmware.vcloud.sdk.admin.extensions.VcloudAdminExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Holds only the caller-supplied client, helper and logger; all other data travels between methods
 * as the _VappBackup object, which several steps modify in place.
 */
public class Restore {

	private VcloudClient vClient = null;
	/**
	 * Supplies the map from a vCenter's vSphere name to the name vCloud registers it under; both
	 * import paths depend on it.
	 */
	private CloudHelpers vHelpers = null;
	private Logger vLogger = null;
	
	public Restore(VcloudClient cloudClient, CloudHelpers helper, Logger logger)
	{
		vClient=cloudClient;
		vHelpers=helper;
		vLogger=logger;
	}
	
	/**
	 * Returns false if metadata can't be parsed, the VDC isn't found, the import fails or the vApp
	 * can't be re-read. Errors in the network and detail steps after import are only logged, so
	 * true means the vApp and its VMs exist, not that every setting was reapplied.
	 */
	public Boolean restoreVapp(String orgID, String orgVdcID, String vAppName, Map<String, String> vmCuidToVmname_map, 
			                   String vCenterName, String storageProfileName, String vAppMetadataLocation , String network_xml) 
	{
		vLogger.debug("--------------------RestoreVapp - {} (Entry) ---------------",vAppName);
		
		_VappBackup vAppMetaData_xml = null;
		
		// A non-null network_xml selects the overload that replaces old network ids with new ones
		// in the raw metadata text before parsing.
		if(network_xml == null)
			vAppMetaData_xml = convertXmlToVappMetadata_Object(vAppMetadataLocation);
		else
			vAppMetaData_xml = convertXmlToVappMetadata_Object(vAppMetadataLocation, network_xml);
		
		if(vAppMetaData_xml == null)
		{
			vLogger.debug("vApp Metadata parsing error - location {} ", vAppMetadataLocation);
			vLogger.debug("--------------------RestoreVapp - {} (Exit) ---------------",vAppName);
			
			return false;
		}
		
		// Keyed by backup VM name, valued by the vCenter VM name to import. Example: caller map
		// {"cuid-1" -> "web-copy"} and a backup VM "web" with vCloudVmID "cuid-1" give {"web" ->
		// "web-copy"}; backup VMs whose id isn't in the caller map are left out.
		Map<String, String> vmNames_map = new HashMap<String,String>();
		for (_VmBackupDetails vmDetail_xml : vAppMetaData_xml.vmDetails)
		{
			if(vmCuidToVmname_map.containsKey(vmDetail_xml.vCloudVmID))
				vmNames_map.put(vmDetail_xml.vmName, vmCuidToVmname_map.get(vmDetail_xml.vCloudVmID));
		}
		
		// Pruning runs only when the count of requested VMs differs from the count in the backup.
		// It drops VM details and startup entries whose names were not mapped, then passes the
		// result through CloudUtils.filteroutUnwantedNetworks.
		if( vmCuidToVmname_map.size() != vAppMetaData_xml.vmDetails.size() )
		{
			// Iterator.remove lets entries be deleted while the list is being walked, without a
			// ConcurrentModificationException.
			Iterator<_VmBackupDetails> iter_vms =  vAppMetaData_xml.vmDetails.iterator() ;
			
			while(iter_vms.hasNext())
			{
				_VmBackupDetails vm = iter_vms.next();
				if(!vmNames_map.containsKey(vm.vmName))
					iter_vms.remove();
			}

			Iterator<_VmStartupInfoBackup> iter_vmStartup =  vAppMetaData_xml.congfiguration.VmStartupInfo.iterator();
			while(iter_vmStartup.hasNext())
			{
				_VmStartupInfoBackup vmstartinfo = iter_vmStartup.next();
				if(!vmNames_map.containsKey(vmstartinfo.name))
					iter_vmStartup.remove();
			}	
		   
		    vAppMetaData_xml = CloudUtils.filteroutUnwantedNetworks(vAppMetaData_xml);
		}
		
		Vdc orgVdc = getOrgVdc_byId(orgID, orgVdcID);
		if(orgVdc == null)
		{
			vLogger.debug("Failed to get organization VDC - {} in organization {}",orgVdcID,orgID); 
			vLogger.debug("--------------------RestoreVapp - {} (Exit) ---------------",vAppName);

			return false;
		}

		// A null profile name, or one not found in the VDC, leaves the reference null, and the
		// imports then set no storage profile.
		ReferenceType storageProfileRef = null;
		if(storageProfileName != null)
			storageProfileRef = getStorageProfile(orgVdc, storageProfileName);

		Vapp vApp = importVapptoVcloud( orgVdc, vAppName, vmNames_map, vCenterName, storageProfileRef);
		
		if(vApp == null)
		{
			vLogger.debug("vApp not created properly");
			vLogger.debug("--------------------RestoreVapp - {} (Exit) ---------------",vAppName);
			
			return false;
		}
		
		try 
		{
			// Re-read by reference so the later steps see the vApp's current state, including the
			// VMs imported after the vApp was created.
			vApp = Vapp.getVappByReference(vClient, vApp.getReference());
		} 
		catch (VCloudException e) 
		{
			e.printStackTrace();
			vApp = null;
		}
		
		if(vApp == null)
		{
			vLogger.debug("vApp failed during refreshing");
			vLogger.debug("--------------------RestoreVapp - {} (Exit) ---------------",vAppName);			
			return false;
		}
		
		// Rewrites firewall and NAT rule references in the metadata from the backup's scoped VM
		// ids to those of the newly imported VMs, before the network settings are applied.
		updateVAppScopedVmId(vApp, vAppMetaData_xml);
		
		applyNetworkSetting(vAppMetaData_xml, orgVdc, vApp);
		
		vLogger.debug("--------------------RestoreVapp - {} (Exit) ---------------",vAppName);

		return true;
	}

	
	/**
	 * Uses the metadata only to map backup VM names to vCenter VM names; nothing is pruned, and no
	 * network or vApp setting is restored. It returns false at the first VM that can't be found or
	 * imported, and VMs already imported stay in the vApp.
	 */
	public Boolean restoreVmsToExistingVapp(String orgID, String orgVdcID, String vAppID,
			                Map<String, String> vmCuidToVmname_map, String vCenterName, String storageProfileName, String vAppMetadataLocation )
	{
		vLogger.debug("--------------------restoreVappToSeparateVapp - {} (Entry) ---------------", vAppID);
		
		_VappBackup vAppMetaData_xml = convertXmlToVappMetadata_Object(vAppMetadataLocation);

		if(vAppMetaData_xml == null)
		{
			vLogger.debug("vApp Metadata parsing error - location {} ", vAppMetadataLocation);
			vLogger.debug("--------------------restoreVappToSeparateVapp - {} (Exit) ---------------", vAppID);
			return false;
		}
		
		Map<String, String> vmNames_map = new HashMap<String,String>();
		for (_VmBackupDetails vmDetail_xml : vAppMetaData_xml.vmDetails)
			if(vmCuidToVmname_map.containsKey(vmDetail_xml.vCloudVmID))
				vmNames_map.put(vmDetail_xml.vmName, vmCuidToVmname_map.get(vmDetail_xml.vCloudVmID));
				
		Vapp vApp = null;
		try 
		{
			vApp = Vapp.getVappById(vClient, vAppID);
		} 
		catch (VCloudException e1) 
		{
			vLogger.debug("Exception - {}",e1);
		}
		
		if(vApp == null)
		{
			vLogger.debug("vApp is NULL - {}",vAppID);
			return false;
		}
			
		// Any exception here, including one from an unknown VDC id, is logged, and the imports
		// continue without a storage profile.
		ReferenceType storageProfileRef = null;
		if(storageProfileName != null)
		{
			try 
			{
				Vdc orgVdc = Vdc.getVdcById(vClient, orgVdcID);
				storageProfileRef = getStorageProfile(orgVdc, storageProfileName);
			} 
			catch (Exception e) 
			{
				vLogger.debug("Storage Profile - {}",e);
			}
		}
		
		// The given name is the vSphere-side vCenter name and must be translated to vCloud's name.
		// A null or empty map, or a missing key, ends the call with false.
		Map<String, String> vCenterMap  = vHelpers.getVsphereVcenterName_To_VcloudVcenterName_inMap();
		if(vCenterMap != null && !vCenterMap.isEmpty() && vCenterMap.containsKey(vCenterName))
			vCenterName = vCenterMap.get(vCenterName);	
		else
		{
			vLogger.debug("vCenter - {} not found",vCenterName);
			return false;
		}			

		VMWVimServer vimServer = getVimServer(vCenterName);
		if(vimServer == null)
		{
			vLogger.debug("vimServer is NULL");
			return false;
		}
		Task vmTask = null;
		String str_vm_import_name,str_real_vm_name;
		
		// import all VMs from backup data 
		for (Map.Entry<String, String> VmNameMap : vmNames_map.entrySet()) 
		{	
			str_real_vm_name = VmNameMap.getKey();
			str_vm_import_name = VmNameMap.getValue();
			
			vLogger.debug("Importing VM - {}",str_vm_import_name);
			 
			VmObjectRefType vmMoRef = getVmRef(vimServer, str_vm_import_name);
			if(vmMoRef == null)
			{
				vLogger.debug("vmMoRef is null - {}",str_vm_import_name);
				return false;
			}
			vmTask = importVmIntoExistingVApp(vimServer, vApp.getReference(), vmMoRef, str_real_vm_name, storageProfileRef);
			if(vmTask == null)
			{
				vLogger.debug("Failed : To import VM - {}",str_vm_import_name);
				return false;
			}
			
			try {
				// Waiting on each import before starting the next keeps imports into the same vApp
				// from running at once, and a failure stops the loop.
				vmTask.waitForTask(0);
			} 
			catch ( TimeoutException | VCloudException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
				return false;
			}
		}	
		
		return true;
	}

	/**
	 * The org name is trimmed before lookup, while the VDC name must match exactly. An unknown org
	 * returns null; an unknown VDC name passes a null reference on to Vdc.getVdcByReference.
	 */
	private Vdc getOrgVdc_byName(String orgName, String orgVdcName) 
	{
		try
		{
			HashMap<String,ReferenceType> organizationsMap = vClient.getOrgRefsByName();			
			ReferenceType orgRef = organizationsMap.get(orgName.trim());
			
			if(orgRef == null)
				return null;
			
			Organization org = Organization.getOrganizationByReference(vClient, orgRef);			
			if(org == null)			
				return null;
			
			HashMap<String,ReferenceType> OrgVdcs = org.getVdcRefsByName();			
			ReferenceType orgVdcRef = OrgVdcs.get(orgVdcName);
			
			return Vdc.getVdcByReference(vClient, orgVdcRef);
		}
		catch(VCloudException e)
		{
			vLogger.debug("Exception :{}",e);
			return null;
		}
	}
	
	/**
	 * Both lookups are linear scans comparing ids with equals, so the match is exact and
	 * case-sensitive. An unknown org id returns null; an unknown VDC id passes a null reference on
	 * to Vdc.getVdcByReference.
	 */
	private Vdc getOrgVdc_byId(String orgID, String orgVdcID)
	{
		try	{
        	ReferenceType orgRef = null;
        	Collection<ReferenceType> org_col = vClient.getOrgRefs();
        	
        	for(ReferenceType orgRef_loop : org_col)
        	{
        		if(orgRef_loop.getId().equals(orgID)){
        			orgRef = orgRef_loop;
        			break;
        		}
        	}
        		
			if(orgRef == null){
				return null;
			}
			
			Organization org = Organization.getOrganizationByReference(vClient, orgRef);			
			if(org == null){			
				return null;
			}
			
			ReferenceType orgVdcRef = null;
			Collection<ReferenceType> orgVdcRef_col = org.getVdcRefs();
        	
        	for(ReferenceType orgVdcRef_loop : orgVdcRef_col)
        	{
        		if(orgVdcRef_loop.getId().equals(orgVdcID)){
        			orgVdcRef = orgVdcRef_loop;
        			break;
        		}
        	}						
			return Vdc.getVdcByReference(vClient, orgVdcRef);
		}
		catch(VCloudException e)
		{
			vLogger.debug("Exception :{}",e);
			return null;
		}
	}
	
	/**
	 * The first map entry creates the vApp through ImportVmAsNewVApp and each later entry is
	 * imported into it. Since the map is a HashMap, which VM creates the vApp isn't fixed. An
	 * empty map returns null, and a failure after creation returns null without removing the vApp
	 * already built.
	 */
	private Vapp importVapptoVcloud(Vdc orgVdc, String vAppName, Map<String, String> vmNamesMap, String vCenterName, ReferenceType storageProfileRef)
	{
		vLogger.debug("-----------Import Vapp to Cloud----------");
		
		Vapp vApp = null;
		try 
		{
			Map<String, String> vCenterMap  = vHelpers.getVsphereVcenterName_To_VcloudVcenterName_inMap();
			
			// A null or empty vCenter map, or a name missing from it, ends the import with null
			// before any VM is touched.
			if(vCenterMap != null && !vCenterMap.isEmpty())
			{
				if(vCenterMap.containsKey(vCenterName))
					vCenterName = vCenterMap.get(vCenterName);
				else
				{
					vLogger.debug("vCenter - {} not found",vCenterName);
					return null;
				}
			}
			else
			{
				vLogger.debug("vCenter - {} not found",vCenterName);
				return null;
			}
			
			VMWVimServer vimServer = getVimServer(vCenterName);			
			if(vimServer == null)
			{
				vLogger.debug("vimServer is NULL");
				return null;
			}
		
			Task vmTask = null;
			String str_vm_import_name,str_real_vm_name;
			// create the Vapp and import VMs from backup data 
			for (Map.Entry<String, String> VmNameMap : vmNamesMap.entrySet()) 
			{	
				str_real_vm_name = VmNameMap.getKey();
				str_vm_import_name = VmNameMap.getValue();
				
				VmObjectRefType vmMoRef = getVmRef(vimServer, str_vm_import_name);
				if(vmMoRef == null)
				{
					System.err.println("vmMoRef is null");
					return null;
				}

				// vApp is null only on the first pass, so exactly one VM goes down the create
				// branch.
				if(vApp == null)
				{
					vLogger.debug("Creating vApp - {} and import VM - {}",vAppName, str_vm_import_name);
					vApp = ImportVmAsNewVApp(vimServer, vAppName, vmMoRef, str_real_vm_name, orgVdc.getReference(), storageProfileRef);
					if(vApp == null)
					{
						vLogger.debug("Failed : To Create vApp - {}",vAppName);
						return null;
					}
						
					// The new vApp carries its creation task. Waiting on the first one keeps later
					// VMs from being imported into a vApp that isn't finished; with no tasks the
					// loop goes straight on.
					List<Task> tasks = vApp.getTasks();
					if(tasks.size() > 0)
					{
						try 
						{
							tasks.get(0).waitForTask(0);
							vLogger.debug("vApp - {} created successfully",vAppName);
						} 
						catch (TimeoutException e) {
							e.printStackTrace();
							vLogger.debug("Exception :{}",e);
							return null;
						}
					}
				}			
				else
				{
					vLogger.debug("Importing VM - {}",str_vm_import_name);

					vmTask = importVmIntoExistingVApp(vimServer, vApp.getReference(), vmMoRef, str_real_vm_name, storageProfileRef);
					if(vmTask == null)
					{
						vLogger.debug("Failed : To import VM - {}",str_vm_import_name);
						return null;
					}
					
					try 
					{
						vmTask.waitForTask(0);
					} catch (TimeoutException e) {
						e.printStackTrace();
						vLogger.debug("Exception :{}",e);
						return null;
					}
				}					
			}	
			
			return vApp;
 		} 
		catch (VCloudException e) 
		{
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
			vApp = null;
		}
		
		return vApp;
	}	

	/**
	 * Looks up the vCenter by its vCloud-registered name; an unknown name passes a null reference
	 * to getVMWVimServerByReference.
	 */
	private VMWVimServer getVimServer(String vCenterName)
	{ 
		try 
		{
			VcloudAdminExtension vAdminExtension = vClient.getVcloudAdminExtension();
			HashMap<String,ReferenceType> vCenterNames = vAdminExtension.getVMWVimServerRefsByName();
	
			ReferenceType vCenterRef = vCenterNames.get(vCenterName);
						
			return VMWVimServer.getVMWVimServerByReference(vClient, vCenterRef);
		} 
		catch (VCloudException e)
		{
			e.printStackTrace();
			vLogger.debug("Exception :{}",e );
			return null;
		}
	}
	
	/**
	 * Lists every VM the vCenter exposes and takes the first whose key matches vmName ignoring
	 * case, so "Web01" finds "web01". Returns null if nothing matches or the listing fails.
	 */
	private VmObjectRefType getVmRef(VMWVimServer vimServer, String vmName)
	{
		VmObjectRefType vmRef = null;
		
		HashMap<String, VmObjectRefType> vmRefs = null;
		
		try {
			vmRefs = vimServer.getVms();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		if(vmRefs == null)
			return null;

		for (Iterator<Map.Entry<String, VmObjectRefType>> iter = vmRefs.entrySet().iterator(); iter.hasNext();) 
		{
			Map.Entry<String, VmObjectRefType> pairs = iter.next();
			if(pairs.getKey().equalsIgnoreCase(vmName))
			{
				vmRef = pairs.getValue();
				break;
			}
		}

		return vmRef;
	}
	
	/**
	 * The profile name must match exactly, case included; returns null when no VDC storage profile
	 * has that name.
	 */
	private ReferenceType getStorageProfile(Vdc vdc, String storageProfile) {

		ReferenceType storageRef;
		Collection<ReferenceType> storageRefs = vdc.getVdcStorageProfileRefs();
		Iterator<ReferenceType> iterator = storageRefs.iterator();
		while (iterator.hasNext())
		{
			storageRef = iterator.next();
			if(storageRef.getName().equals(storageProfile))
				return storageRef;
		}
		
		return null;
	}
	
	
	/**
	 * Returns the vApp that import created, or null on any error other than a name clash.
	 */
	private Vapp ImportVmAsNewVApp(VMWVimServer vimServer, String vAppName, VmObjectRefType vmRef, String vmName, 
			                      ReferenceType orgVDC, ReferenceType storageProfileRef)
	{
		Vapp vApp = null;
		
		ImportVmAsVAppParamsType importVmAsVAppParamsType = new ImportVmAsVAppParamsType();
	    importVmAsVAppParamsType.setSourceMove(false);
	    importVmAsVAppParamsType.setVdc(orgVDC);
	    importVmAsVAppParamsType.setVmMoRef( vmRef.getMoRef() );
	    importVmAsVAppParamsType.setVmName(vmName);	   
	    if(storageProfileRef != null)
	    	importVmAsVAppParamsType.setVdcStorageProfile(storageProfileRef);
	    
		// On a name clash the suffix is appended and the import retried, so "app" becomes
		// "app_Restored", then "app_Restored_Restored", until the name is free. Only an exception
		// whose message is exactly the "already exists" text takes this path.
		do
		{
			try {
				importVmAsVAppParamsType.setName(vAppName);
				vApp = vimServer.importVmAsVApp(importVmAsVAppParamsType);
			} catch (VCloudException e) 
			{
				if(e.getMessage().equals("The VCD entity "+vAppName+" already exists.")  )
				{
					vLogger.debug("Warning - Vapp name Already exists {}, renaming vApp - {} {}",new String[]{vAppName,vAppName,"_Restored"});
					vAppName = vAppName + "_Restored";
				}
				else
				{
					vLogger.debug("Exception :{}",e);
					return vApp;
				}
			}
		}while(vApp == null);
		
		return vApp;
	}	
	
	/**
	 * Returns the import task without waiting on it, or null if the request fails; the caller
	 * waits.
	 */
	private Task importVmIntoExistingVApp(VMWVimServer vimServer, ReferenceType vAppRef, VmObjectRefType vmRef, String vmName, ReferenceType storageProfileRef)
	{
		Task task = null;
		
		ImportVmIntoExistingVAppParamsType importVmIntoExistingVAppParamsType = new ImportVmIntoExistingVAppParamsType();
		importVmIntoExistingVAppParamsType.setSourceMove(false);
		importVmIntoExistingVAppParamsType.setVApp(vAppRef);
		importVmIntoExistingVAppParamsType.setVmMoRef(vmRef.getMoRef());
		importVmIntoExistingVAppParamsType.setVmName(vmName);
	    if(storageProfileRef != null)
	    	importVmIntoExistingVAppParamsType.setVdcStorageProfile(storageProfileRef);
		
		try {
			task =  vimServer.importVmIntoVApp(importVmIntoExistingVAppParamsType);
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		return task;
	}

	/**
	 * The order matters: org networks are created first so vApp network parent hrefs can be
	 * rewritten to them, and vApp networks exist before VM NICs name them. Org networks are
	 * skipped when no admin VDC reference can be derived.
	 */
	private void applyNetworkSetting(_VappBackup vAppMetaData_xml, Vdc orgVdc, Vapp vApp) 
	{	
		ReferenceType adminVdcRef = CloudUtils.convertVdcToAdminVdcRef(orgVdc.getReference());	
		if(adminVdcRef != null)
			restoreOrgNetwork(vAppMetaData_xml, adminVdcRef);

		// NICs are set to "none" before the vApp network configuration is emptied, so no
		// connection still names a network when the networks are removed.
		removeExistingDefaultVappNetwork(vApp);
		
		restoreVappNetwork(vAppMetaData_xml, vApp);
		
		restoreVappAndVmDetails(vAppMetaData_xml, vApp);
		
		restoreVmNetwork(vAppMetaData_xml, vApp);
	}
	
	/**
	 * For each backed-up org network whose href isn't in the VDC, it recreates the network under
	 * its external parent, renaming on a name clash. Entries with a null href or parent href are
	 * skipped.
	 */
	private void restoreOrgNetwork(_VappBackup vAppMetaData_xml, ReferenceType adminVdcRef)
	{
		vLogger.debug("--------------Restoring Organization Network---------------");
		
		// get existing organization networks
		List<String> orgNwHrefs = new ArrayList<String>();	
		
		// get the Networks XML Object from VApp XML Object
		List<_OrgNwBackup> orgNws_xml = vAppMetaData_xml.congfiguration.orgNws;
		if(orgNws_xml == null)
			return;

		// If listing the VDC's networks fails after adminVdc is set, orgNwHrefs stays empty and
		// every backed-up network counts as missing.
		AdminVdc adminVdc = null; 
		try 
		{
			adminVdc = AdminVdc.getAdminVdcByReference(vClient, adminVdcRef);
			ReferenceResult refRst = adminVdc.getOrgVdcNetworkRefs();

			for(ReferenceType orgNwRef : refRst.getReferences())
				orgNwHrefs.add(orgNwRef.getHref());
		} 
		catch (VCloudException e) 
		{
			vLogger.debug("Exception :{}",e);
		}
		
		if(adminVdc == null)
		{
			vLogger.debug("Admin VDC is null");
			return;
		}
		
		for(_OrgNwBackup orgNw_xml : orgNws_xml)
		{	
			if(orgNw_xml.href == null)
			{
				vLogger.debug("Organization Network - {} is null",orgNw_xml.name);
				continue;
			}
			
			// check and skip if network is present in ORG
			if(orgNwHrefs.contains(orgNw_xml.href))
				continue;
			
			if(orgNw_xml.parentNwHref == null)
			{
				vLogger.debug("Organization Network Parent - {} is null",orgNw_xml.name);
				continue;
			}
				
			// create External Network Reference
			ExternalNetwork externalNW = null;
			try 
			{
				final String parentHref = orgNw_xml.parentNwHref;
				// The reference carries only the href, set through an anonymous subclass
				// initializer, which is enough for the lookup by reference.
				externalNW = ExternalNetwork.getExternalNetworkByReference(vClient, new ReferenceType(){{ setHref(parentHref); }} );					
			} catch (VCloudException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
			
			if(externalNW == null)
			{
				vLogger.debug("Organization Network - External Network is null");
				continue;
			}

			// create new configuration for org network
			NetworkConfigurationType nwConfigType = new NetworkConfigurationType();
			if(orgNw_xml.backwardCompatibilityMode != null)
				nwConfigType.setBackwardCompatibilityMode(Boolean.valueOf(orgNw_xml.backwardCompatibilityMode));		
			nwConfigType.setFenceMode(orgNw_xml.fenceMode);	
			nwConfigType.setParentNetwork(externalNW.getReference());
			nwConfigType.setIpScopes(setIpScopesType(orgNw_xml));		

			// create new Org Network
			OrgVdcNetworkType orgVdcNetworkType = new OrgVdcNetworkType();
			orgVdcNetworkType.setName(orgNw_xml.name);
			orgVdcNetworkType.setDescription(orgNw_xml.description);
			orgVdcNetworkType.setConfiguration(nwConfigType);
			
			// create AdminOrgVdcNetwork 
			try
			{
				String orgNwName = orgNw_xml.name;
				Boolean isNewName = false;
				
				// append a suffix until the name is not used by an existing org network
				do{											
					isNewName = false;
					ReferenceResult refRst = adminVdc.getOrgVdcNetworkRefs();
					List<ReferenceType> orgNwRefs = refRst.getReferences();
					for (ReferenceType orgNwRef : orgNwRefs)
					{
						if(orgNwRef.getName().equals(orgNwName))
						{
							orgNwName = orgNwName + "_Restored";
							isNewName = true;
							break;
						}
					}			
				}
				while(isNewName == true);	
				
				orgVdcNetworkType.setName(orgNwName);
				
				AdminOrgVdcNetwork orgNetwork = adminVdc.createOrgVdcNetwork(orgVdcNetworkType);	
				
				// Runs before orgNw_xml.href is overwritten, because vApp networks are matched on
				// the old href.
				updateVappNwParentHref(vAppMetaData_xml, orgNw_xml.href, orgNetwork.getReference().getHref(), orgNw_xml.name);
		
				orgNw_xml.href = orgNetwork.getReference().getHref();

				// OK , Lets wait for the task to complete
				Task task = returnOrgNwTask(vClient, orgNetwork);
				// Only the first in-progress task is waited on. A timeout is logged and the loop
				// moves to the next network.
				if(task != null) 
				{
					try 
					{
						task.waitForTask(0);
					}
					catch (TimeoutException e) 
					{
						e.printStackTrace();
						vLogger.debug("Exception :{}",e);
					}
				}	
			}
			catch(VCloudException e)
			{	
				// On failure, vApp networks that pointed at this org network get a null parent, so
				// restoreVappNetwork creates them with no parent network.
				updateVappNwParentHref(vAppMetaData_xml, orgNw_xml.href, null, null);
				orgNw_xml.href = null;
				
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
		}
	}

	/**
	 * Failures while reading VMs or updating sections are logged and the rest of the steps still
	 * run.
	 */
	private void removeExistingDefaultVappNetwork(Vapp vApp)
	{
		vLogger.debug("--------------Removing Existing vApp Networks---------------");
		
		List<VM> vms = new ArrayList<VM>();
		try 
		{
			vms = vApp.getChildrenVms();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		// Grab the existing Vm Network Connection Section and set all connections to none
		for ( VM vm : vms)
		{
			try 
			{
				NetworkConnectionSectionType nics = vm.getNetworkConnectionSection();				
				for (NetworkConnectionType nic : nics.getNetworkConnection()) 
				{
					// The whole section is sent after each NIC change, so a VM with three NICs
					// gets three updates, the last carrying all of them.
					nic.setNetwork("none");
					
					try {
						vm.updateSection(nics).waitForTask(0);
					} 
					catch (TimeoutException e) {
						e.printStackTrace();
						vLogger.debug("Exception :{}",e);
					}
				}
			} 
			catch (VCloudException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
		}

	    // get NetworkConfigSectionType and clear NetworkConfig in it and update vApp Networks section
		try 
		{
			NetworkConfigSectionType vAppNwConfigSection = vApp.getNetworkConfigSection();
			vAppNwConfigSection.getNetworkConfig().clear();
			
			try {
				vApp.updateSection(vAppNwConfigSection).waitForTask(0);
			} catch (TimeoutException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
		} 
		catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
	}

	/**
	 * Builds one VAppNetworkConfigurationType per backed-up network. Booleans are set only when
	 * stored, and the parent only when its href is non-null. The configurations are added to the
	 * section from vApp.getNetworkConfigSection(), which is sent in one update after the loop.
	 */
	private void restoreVappNetwork(_VappBackup vAppMetaData_xml, Vapp vApp)
	{
		vLogger.debug("--------------Restoring Vapp Network---------------");
		
		// get the Networks XML Object from VApp XML Object
		List<_VappNwBackup> vAppNws_xml = vAppMetaData_xml.congfiguration.vappNws;
		if(vAppNws_xml == null)
			return;
		
		NetworkConfigSectionType nwConfigSectionType = null;
		
		for(_VappNwBackup vAppNw_xml : vAppNws_xml)
		{
			if(vAppNw_xml == null)
				continue;
			
			NetworkConfigurationType nwConfigType = new NetworkConfigurationType();
			if(vAppNw_xml.isBackwardCompatibilityMode != null)
				nwConfigType.setBackwardCompatibilityMode(Boolean.valueOf(vAppNw_xml.isBackwardCompatibilityMode));
			
			if(vAppNw_xml.isRetainNetInfoAcrossDeployments != null)
				nwConfigType.setRetainNetInfoAcrossDeployments(Boolean.valueOf(vAppNw_xml.isRetainNetInfoAcrossDeployments));	
			
			nwConfigType.setFenceMode(vAppNw_xml.fenceMode);
		
			final String parentHref = vAppNw_xml.parentNwHref;
			if(parentHref != null)
				nwConfigType.setParentNetwork(new ReferenceType(){{ setHref(parentHref); }});			
		
			nwConfigType.setIpScopes(setIpScopesType(vAppNw_xml));
						
			VAppNetworkConfigurationType vAppNwConfigType = new VAppNetworkConfigurationType();
			vAppNwConfigType.setConfiguration(nwConfigType);
			vAppNwConfigType.setNetworkName(vAppNw_xml.name);
						
			if(nwConfigSectionType==null)
			{
				try {
					if( vApp.getNetworkConfigSection() == null)
						nwConfigSectionType = new NetworkConfigSectionType();
					else
						nwConfigSectionType = vApp.getNetworkConfigSection();
				} 
				catch (VCloudException e) {
					e.printStackTrace();
					vLogger.debug("Exception :{}",e);
				}
				nwConfigSectionType.setInfo(new MsgType());
			}
			
			try {
				vApp.getNetworkConfigSection().getNetworkConfig().add(vAppNwConfigType);
			} catch (VCloudException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
		}

		try 
		{
			Task vAppNwTask = vApp.updateSection(vApp.getNetworkConfigSection());	
			
			// Wait for task to Complete
			if(vAppNwTask == null)
			{
				vLogger.debug("Vapp Network - Update Network Session task is null");
				return;
			}
			
			try {
				vAppNwTask.waitForTask(0);
			} catch (TimeoutException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}
			
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
	}

	/**
	 * VMs are matched to backup details by exact name, and VMs without stored networks are
	 * skipped. Each stored NIC is applied to the live NIC with the same connection index.
	 */
	private void restoreVmNetwork(_VappBackup vAppMetaData_xml, Vapp vApp)
	{
		vLogger.debug("--------------Restoring VM Network---------------");
		
		// get all the vm's from vapp
		List<VM> vms = new ArrayList<VM>();
		try {
			vms = vApp.getChildrenVms();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		// Grab the existing Vm Network Connection Section and set network
		String vmName = null;
		List<_VmNetworkBackup> vmNws_xml = null;
		for ( VM vm : vms)
		{
			vmName = vm.getResource().getName();

			// check for VM details by matching name
			vmNws_xml  = null; // default
			List<_VmBackupDetails> vmDetails = vAppMetaData_xml.vmDetails;
			for(  _VmBackupDetails vmDetails_xml : vmDetails)
				if( vmDetails_xml.vmName.equals(vmName) )
				{
					vmNws_xml = vmDetails_xml.Networks;
					break;
				}
			
			// if no networks found, skip to next VM
			if(vmNws_xml == null )
				continue;
			
			NetworkConnectionSectionType nics = null;
			try {
				nics = vm.getNetworkConnectionSection();
			} catch (VCloudException e) {
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);	
			}
			
			if(nics == null)
			{
				vLogger.debug("VM nics are null");
				continue;
			}
			
			//  loop for NICs - attach in their respective index only 
			for (_VmNetworkBackup vmNw_xml : vmNws_xml)
			{
				// A non-numeric connection index throws NumberFormatException, which this method
				// does not catch.
				int con_index = Integer.valueOf(vmNw_xml.connectionIndex);
				
				for (NetworkConnectionType nic : nics.getNetworkConnection()) 
				{
					// Only the NIC whose index matches is changed. If none matches, the section is
					// still sent unchanged.
					if( con_index != nic.getNetworkConnectionIndex())// then connect to this index only
						continue;

					nic.setNetwork(vmNw_xml.nwname);
					nic.setIpAddressAllocationMode(vmNw_xml.IpAllocationMode);
					// An IP address is set only in "MANUAL" mode with a stored address; other
					// modes leave address assignment to vCloud.
					if(vmNw_xml.IpAllocationMode.equals("MANUAL") && vmNw_xml.IpAddr != null)
						nic.setIpAddress(vmNw_xml.IpAddr);

					nic.setIsConnected(Boolean.valueOf(vmNw_xml.isConnected));
					nic.setNeedsCustomization(Boolean.valueOf(vmNw_xml.needCustomization));
			
					break;
				}
				
				try {
					vm.updateSection(nics).waitForTask(0);
				} catch (TimeoutException | VCloudException e ) {
					vLogger.debug("Exception :{}",e);
					vLogger.debug("NIC - {}, Network - {}", con_index, vmNw_xml.nwname );
				}	
			}
		}
	
	}

	/**
	 * Restores lease, sharing, startup order and descriptions. The vApp description is set on the
	 * resource first but only sent by updateVapp at the end.
	 */
	private void restoreVappAndVmDetails(_VappBackup vAppMetaData_xml, Vapp vApp) 
	{
		vLogger.debug("--------------Restoring Vapp & VM Details---------------");
		
		if(vAppMetaData_xml.description != null)
			vApp.getResource().setDescription(vAppMetaData_xml.description);
		
		try {
			// Leases are stored as strings. A value that doesn't parse jumps to the catch and
			// skips the lease update.
			vApp.getLeaseSettingsSection().setDeploymentLeaseInSeconds( Integer.valueOf(vAppMetaData_xml.congfiguration.lease.runtimeleaseInSec));
			vApp.getLeaseSettingsSection().setStorageLeaseInSeconds( Integer.valueOf(vAppMetaData_xml.congfiguration.lease.storageleaseInSec));
			vApp.updateSection(vApp.getLeaseSettingsSection()).waitForTask(0);
		} catch (NumberFormatException | VCloudException | TimeoutException e) 
		{
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		try {
			// Boolean.valueOf gives true only for "true" in any case; null or any other text
			// unshares the vApp.
			vApp.getControlAccess().setIsSharedToEveryone(Boolean.valueOf(vAppMetaData_xml.CAPisShared));
			vApp.updateControlAccess(vApp.getControlAccess());
		} catch (VCloudException e) 
		{
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}

		// update startup section
		List<_VmStartupInfoBackup> vmStartupOrders_xml = vAppMetaData_xml.congfiguration.VmStartupInfo;
		      
		StartupSectionType startupsection = null;
		List<StartupSectionItem> startupItems = null;
		try {
			startupsection = vApp.getStartUpSection();
			startupItems = vApp.getStartUpSection().getItem();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		if(startupItems != null)
		{
			for(StartupSectionItem startupItem: startupItems)
			{	
				// The startup item id is compared with the stored startup name; items without a
				// match keep their current settings.
				String vmName = startupItem.getId();
				
				_VmStartupInfoBackup startupItem_xml = null;
				for(_VmStartupInfoBackup vmStartupOrder_xml : vmStartupOrders_xml)
					if(vmStartupOrder_xml.name.equals(vmName))
					{
						startupItem_xml = vmStartupOrder_xml;
						break;
					}
				
				if(startupItem_xml != null)
				{
					// These parses sit outside any try, so a non-numeric order or delay throws out
					// of the method.
					startupItem.setOrder(Integer.valueOf(startupItem_xml.orderNo)); 
					startupItem.setStartAction(startupItem_xml.startAction);
					startupItem.setStartDelay(Integer.valueOf(startupItem_xml.startDelay));
					startupItem.setStopAction(startupItem_xml.stopAction);
					startupItem.setStopDelay(Integer.valueOf(startupItem_xml.stopDelay));
					startupItem.setWaitingForGuest(Boolean.valueOf(startupItem_xml.waitingForGuest));
				}
			}

			try
			{
				if(startupsection != null){
					Task startupTask = vApp.updateSection(startupsection);
					startupTask.waitForTask(0);
				}
			}
			catch (TimeoutException | VCloudException e) 
			{
				e.printStackTrace();
				vLogger.debug("Exception :{}",e);
			}	
		}
		// update VM details, if other than network
		
		List<VM> vms = new ArrayList<VM>();
		try {
			vms = vApp.getChildrenVms();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		// A VM is updated only when its backup holds a description; the first detail with the same
		// name wins.
		for (VM vm : vms)
		{
			String vmName = vm.getResource().getName();
			
			for(_VmBackupDetails vmDetail_xml : vAppMetaData_xml.vmDetails )
			{
				if( vmDetail_xml.vmName.equals(vmName))
				{
					if(vmDetail_xml.vmDescription != null){
						vm.getResource().setDescription(vmDetail_xml.vmDescription);
		
						try {
							vm.updateVM(vm.getResource()).waitForTask(0);
						} catch (TimeoutException | VCloudException e) {
							vLogger.debug("Exception :{}",e);
							vLogger.debug("Vm - {}, Description - <{}> ", vmName, vmDetail_xml.vmDescription );
						} 
					}

					break;
				}
			}
		}
		
		try {
			// Sends the vApp resource, which carries the description set at the top of this
			// method.
			vApp.updateVapp(vApp.getResource()).waitForTask(0);
		} catch (TimeoutException | VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
	}
	
	/**
	 * Every vApp network whose parent href equals oldParentHref gets the new href and name.
	 * Passing nulls, as on a failed org network restore, detaches those networks from any parent.
	 */
	private void updateVappNwParentHref(_VappBackup vAppMetaData_xml, String oldParentHref, String newParentHref, String newParentName)
	{
		List<_VappNwBackup> vAppNws = vAppMetaData_xml.congfiguration.vappNws;
		for(int i = 0; i < vAppNws.size(); i++)
		{	
			if(vAppNws.get(i).parentNwHref != null)
			{
				if(vAppNws.get(i).parentNwHref.equals(oldParentHref))
				{
					vLogger.debug("VappNwParentHref {} changed from {} to {}", new String[]{vAppNws.get(i).parentNwName, vAppNws.get(i).parentNwHref, newParentHref});
					vAppNws.get(i).parentNwHref = newParentHref;
					vAppNws.get(i).parentNwName = newParentName;
				}
			}
		}		
	}
	
	/**
	 * Wraps the first task listed on the new network in a Task, or returns null when no tasks are
	 * in progress.
	 */
	private Task returnOrgNwTask(VcloudClient vClient, AdminOrgVdcNetwork orgNetwork)
	{
		TasksInProgressType tasksInProgress = orgNetwork.getResource().getTasks();
		if(tasksInProgress != null)
		{
			for (TaskType task : tasksInProgress.getTask())
				return  new Task(vClient, task);
		}
		
		return null;
	}

	/**
	 * Builds a single IP scope from the stored DNS, gateway and netmask, turning each stored range
	 * into one IpRangeType. A null IpRanges list throws here.
	 */
	private static IpScopesType setIpScopesType(_VappNwBackup vAppNw_xml)
	{
		IpScopeType ipScopeType = new IpScopeType();
		ipScopeType.setDns1(vAppNw_xml.DNS1);
		ipScopeType.setDns2(vAppNw_xml.DNS2);
		ipScopeType.setDnsSuffix(vAppNw_xml.DNSsuffix);
		ipScopeType.setGateway(vAppNw_xml.gateway);
		ipScopeType.setNetmask(vAppNw_xml.Netmask);

		IpRangesType ipRangesType = new IpRangesType();	
		for(_NwIpRange nwIpRange: vAppNw_xml.IpRanges){
			IpRangeType ipRangeType = new IpRangeType();
			ipRangeType.setStartAddress(nwIpRange.startAddr);
			ipRangeType.setEndAddress(nwIpRange.endAddr);
			ipRangesType.getIpRange().add(ipRangeType);
		}
		ipScopeType.setIpRanges(ipRangesType);

		IpScopesType ipScopesType = new IpScopesType();
		ipScopesType.getIpScope().add(ipScopeType);
		
		return ipScopesType;
	}
	
	/**
	 * Same construction as the vApp-network overload, reading the same fields from an org network
	 * backup.
	 */
	private static IpScopesType setIpScopesType(_OrgNwBackup orgNw_xml)
	{
		IpScopeType ipScopeType = new IpScopeType();
		ipScopeType.setDns1(orgNw_xml.DNS1);
		ipScopeType.setDns2(orgNw_xml.DNS2);
		ipScopeType.setDnsSuffix(orgNw_xml.DNSsuffix);
		ipScopeType.setGateway(orgNw_xml.gateway);
		ipScopeType.setNetmask(orgNw_xml.Netmask);

		IpRangesType ipRangesType = new IpRangesType();	
		for(_NwIpRange nwIpRange: orgNw_xml.IpRanges){
			IpRangeType ipRangeType = new IpRangeType();
			ipRangeType.setStartAddress(nwIpRange.startAddr);
			ipRangeType.setEndAddress(nwIpRange.endAddr);
			ipRangesType.getIpRange().add(ipRangeType);
		}
		ipScopeType.setIpRanges(ipRangesType);

		IpScopesType ipScopesType = new IpScopesType();
		ipScopesType.getIpScope().add(ipScopeType);
		
		return ipScopesType;
	}

	/**
	 * Maps old scoped ids to new ones through the VM name, then rewrites firewall destinations and
	 * both NAT rule kinds. Example: backup VM "db" had id "a1" and the new "db" has "b7", so {"a1"
	 * -> "b7"} and a rule naming "a1" now names "b7". Ids not in the map stay unchanged.
	 */
	private void updateVAppScopedVmId(Vapp vApp, _VappBackup vAppMetaData_xml)
	{  
		_VappConfigBackup vAppConfiguration_xml = vAppMetaData_xml.congfiguration;
		
		if(vAppConfiguration_xml == null)
			return;
		
		List<VM> vmlist = null;
		try {
			vmlist = vApp.getChildrenVms();
		} catch (VCloudException e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		if(vmlist == null)
			return;
		
		// make key(VmName) - Value(VAppScopedVmId)
		HashMap<String,String> vmName_ScopeID_hm = new HashMap<String,String>();
		for (VM vm : vmlist)
		{
			String vAppScopedLocalId_new = vm.getResource().getVAppScopedLocalId();
			vmName_ScopeID_hm.put(vm.getResource().getName(), vAppScopedLocalId_new);
		}
		
		// With no VMs there is nothing to map, so the rules are left as stored.
		if( vmName_ScopeID_hm.size() == 0)
			return;		

		HashMap<String,String> vmold_newScopeID_hm = new HashMap<String,String>();
		List<_VmBackupDetails> vmDetails_xml = vAppMetaData_xml.vmDetails;
		for( _VmBackupDetails vmDetail_xml : vmDetails_xml )
		{
			if( vmName_ScopeID_hm.containsKey(vmDetail_xml.vmName))
				vmold_newScopeID_hm.put(vmDetail_xml.vAppScopedLocalId,vmName_ScopeID_hm.get(vmDetail_xml.vmName));
		}
					
		List<_VappNwBackup> vAppNws_xml = vAppConfiguration_xml.vappNws;
		if(vAppNws_xml == null)
			return;
		
		for(_VappNwBackup vAppNw_xml : vAppNws_xml)
		{
			if(vAppNw_xml == null)
				continue;
			
			_NetworkServices networkServices_xml = vAppNw_xml.networkServices;
			
			if(networkServices_xml == null)
				continue;
	
			if( networkServices_xml.FirewalServices != null && networkServices_xml.FirewalServices.FirewallRules != null )
			{
				List<_FirewallRule> firewallrules = networkServices_xml.FirewalServices.FirewallRules;
				for(_FirewallRule firewallrule : firewallrules)
				{
					if(firewallrule == null)
						continue;
					
					if(firewallrule.destinationVmVAppScopedVmId != null && vmold_newScopeID_hm.containsKey(firewallrule.destinationVmVAppScopedVmId))
					{
						firewallrule.destinationVmVAppScopedVmId = vmold_newScopeID_hm.get(firewallrule.destinationVmVAppScopedVmId);
					}
				}
			}
			
			if(networkServices_xml.NATservices != null && networkServices_xml.NATservices.NatRules != null )
			{
				for (_NatRule natRule_xml : networkServices_xml.NATservices.NatRules )
				{
					if(natRule_xml.natOneToOneVmRule != null && natRule_xml.natOneToOneVmRule.vAppScopedVmId != null 
							&& vmold_newScopeID_hm.containsKey(natRule_xml.natOneToOneVmRule.vAppScopedVmId))
					{
							natRule_xml.natOneToOneVmRule.vAppScopedVmId = vmold_newScopeID_hm.get(natRule_xml.natOneToOneVmRule.vAppScopedVmId);
					}

					if(natRule_xml.natVmRuleType != null && natRule_xml.natVmRuleType.vAppScopedVmId != null 
							&& vmold_newScopeID_hm.containsKey(natRule_xml.natVmRuleType.vAppScopedVmId))
					{
							natRule_xml.natVmRuleType.vAppScopedVmId = vmold_newScopeID_hm.get(natRule_xml.natVmRuleType.vAppScopedVmId);
					}
				}
			}
		}
	}

	/**
	 * Reads the file and maps the root element "VappBackup" to _VappBackup. Any exception,
	 * including a missing file, is logged and null is returned.
	 */
	private _VappBackup convertXmlToVappMetadata_Object(String filePath)
	{
		_VappBackup vAppMetaData_xml = null;
		try
		{
			vAppMetaData_xml = (_VappBackup) XmlUtils.XMLtoObj(CloudUtils.readFileAsString(filePath), new HashMap<String,Class>() 
			{ 
				{	         
					put("VappBackup", _VappBackup.class); 
				} 
			});
		}
		catch(Exception e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		return vAppMetaData_xml;		
	}
	
	/**
	 * Parses the "CloudNetwork" mapping, then replaces each oldCuid with its newCuid in the raw
	 * metadata text before parsing it. The replacement is plain substring replacement in list
	 * order, so id "n1" also changes inside "n10". Any failure returns null.
	 */
	private _VappBackup convertXmlToVappMetadata_Object(String filePath, String nw_xml)
	{
		_RestoreNetworks network_xml = null;
		_VappBackup vAppMetaData_xml = null;
		String vAppMetaData_str = null;
		
		try
		{
			network_xml = (_RestoreNetworks) XmlUtils.XMLtoObj(nw_xml, new HashMap<String,Class>() 
			{ 
				{	         
					put("CloudNetwork", _RestoreNetworks.class); 
				} 
			});
						
			vAppMetaData_str = CloudUtils.readFileAsString(filePath);
			for(_VcloudNetwork_Restore nw : network_xml.vcloudNetworks)
				vAppMetaData_str = vAppMetaData_str.replace(nw.oldCuid, nw.newCuid);
						
			vAppMetaData_xml = (_VappBackup) XmlUtils.XMLtoObj(vAppMetaData_str, new HashMap<String,Class>() 
			{ 
				{	         
					put("VappBackup", _VappBackup.class); 
				} 
			});				
		}
		catch(Exception e) {
			e.printStackTrace();
			vLogger.debug("Exception :{}",e);
		}
		
		return vAppMetaData_xml;		
	}
		
}
