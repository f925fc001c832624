/*
 * Lists a vCloud inventory as XML strings for display, using one VcloudClient, a CloudHelpers for
 * vCenter name lookups and a logger, all passed to the constructor. vCloudListing walks
 * organizations, VDCs, vApps and VMs, fills the _Vcloud model tree and has XmlUtils serialize it.
 * The other listings each read one level and append elements by hand in a StringBuilder. On a
 * VCloudException each method logs at debug level and still returns well-formed XML holding
 * whatever was gathered before the failure.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.google.common.xml.XmlEscapers;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.extension.VimObjectRefType;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.ReferenceResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.admin.AdminVdc;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuiListing {
	private VcloudClient vClient = null;
	private CloudHelpers vHelpers = null;
	private Logger vLogger = null;
	
	public GuiListing(VcloudClient vClient, CloudHelpers vHelpers, Logger vLogger) {
		this.vClient = vClient;
		this.vHelpers = vHelpers;
		this.vLogger = vLogger;
	}
	
	/**
	 * Each organization, VDC and vApp is looked up by its reference through the client, and each
	 * model object is attached to its parent only after its own children are filled.
	 */
	public String vCloudListing()
	{
		_Vcloud vcloud_xml = new _Vcloud();
		try
		{
			HashMap<String, ReferenceType> orgsMap =  vClient.getOrgRefsByName();
			if (!orgsMap.isEmpty()) {
				_Org org_xml = null;
				Organization organization = null;
				
				Map<String, String> vCenterMap = null;
				
				for(String orgName : orgsMap.keySet())
				{
					if (orgName.equals("System"))
					{
						continue;
					}
					org_xml = new _Org();
					ReferenceType orgRef = orgsMap.get(orgName);
					org_xml.name = orgName;
					org_xml.link = orgRef.getHref();
					organization = Organization.getOrganizationByReference(vClient,
							orgRef);
					org_xml.id = organization.getReference().getId();
					Collection<ReferenceType> vdcReferences = organization.getVdcRefs();
					for(ReferenceType vdcRef : vdcReferences)
					{
						_Vdc vdc_xml = new _Vdc();
						Vdc vdc = Vdc.getVdcByReference(vClient, vdcRef);
						vdc_xml.name = vdcRef.getName();
						vdc_xml.id = vdc.getReference().getId();
						vdc_xml.link = vdcRef.getHref();
						
						HashMap<String, ReferenceType> vAppReferencesByName = vdc.getVappRefsByName();
						if (!vAppReferencesByName.isEmpty())
						{
							_Vapp vapp_xml = null;
							Vapp vapp = null;
							for (String vAppName : vAppReferencesByName.keySet())
							{
								vapp_xml = new _Vapp();
								ReferenceType vAppRef = vAppReferencesByName.get(vAppName);
								vapp_xml.name = vAppName;
								vapp_xml.link = vAppRef.getHref();
								vapp = Vapp.getVappByReference(vClient, vAppRef);
								vapp_xml.id = vapp.getReference().getId();
								
								List<VM> vms = vapp.getChildrenVms();
								if (!vms.isEmpty())
								{
									_Entity vm_xml = null;
									for(VM vm : vms)
									{
										vm_xml = new _Entity();
										vm_xml.name = vm.getResource().getName();
										vm_xml.id = vm.getResource().getId();
										vm_xml.link = vm.getResource().getHref();
										vm_xml.status = vm.getVMStatus().toString();
										vm_xml.vmMoRef = vm.getVMVimRef().getMoRef();
										
										VimObjectRefType vimVCRef = vm.getVMVimRef();
										ReferenceType vcRef = vimVCRef.getVimServerRef();
										// The vCloud-to-vSphere vCenter name map is fetched once,
										// at the first VM, and reused for every later VM in this
										// call; it stays null if no VM is found.
										if(vCenterMap == null) {
											vCenterMap = vHelpers.getVcloudVcenterName_To_VsphereVcenterName_inMap();
										}
										// When the VM's vCenter name has no entry in the map,
										// vCenterName stays null.
										if(vCenterMap.containsKey(vcRef.getName())) { //vCenter in vCloud matches with in VCD
											vm_xml.vCenterName = vCenterMap.get(vcRef.getName());
										}
										vapp_xml.addVM(vm_xml);
									}
								}
								vdc_xml.addVapp(vapp_xml);
							}
						}
						org_xml.addVdc(vdc_xml);
					}
					// The organization is added only here, so an exception inside its loop drops
					// that whole organization, while organizations added earlier stay in the
					// output.
					vcloud_xml.addOrganization(org_xml);
				}
			}
		}
		catch (VCloudException e) {
			// The error text is stored on the model, so the caller gets the partial tree and the
			// error in one XML string instead of a thrown exception.
			vcloud_xml.setException("Failed to retrieve details" ,e.getMessage());
			vLogger.debug("Exception : {}", e);
		}
		return XmlUtils.ObjToXML(vcloud_xml);
	}
	
	/**
	 * Makes no client call: names come from the helper, so this listing cannot fail with a
	 * VCloudException and is empty only when the helper's set is.
	 */
	public String vCenterListing() {
		StringBuilder vCenterNames_xml = new StringBuilder();
		vCenterNames_xml.append("<vCenters>");
		for(String vCenterName : vHelpers.getVsphereVcenterNames_inSet()) {
			vCenterNames_xml.append("<vCenter name =\""+ vCenterName +"\"/>");
		}
		vCenterNames_xml.append("</vCenters>");
		return vCenterNames_xml.toString();
	}
	
	public String organizationListing(){
		StringBuilder orgNames_xml = new StringBuilder();
		orgNames_xml.append("<Organizations>");
		try {
			for (Map.Entry<String, ReferenceType> org : vClient.getOrgRefsByName().entrySet()) {
				// Ids come from CloudUtils.hrefToId; for an href ending in /org/ followed by a
				// UUID, the UUID has four dashes, so the result is urn:vcloud:org: plus that UUID.
				// Names are attribute-escaped so quotes or ampersands cannot break the attribute.
				orgNames_xml.append("<Organization name =\""+ XmlEscapers.xmlAttributeEscaper().escape(org.getKey()) +"\" id=\""+ CloudUtils.hrefToId(org.getValue().getHref()) +"\"/>");	
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :{}", e);
		}
		orgNames_xml.append("</Organizations>");
		return orgNames_xml.toString();
	}
	
	/**
	 * VDC ids are built from their hrefs the same way as organization ids.
	 */
	public String orgVdcListing(String orgId){
		StringBuilder orgVdcs_xml = new StringBuilder();
		orgVdcs_xml.append("<OrgVdcs>");
		try {
			Organization org = Organization.getOrganizationById(vClient, orgId);
			for (Map.Entry<String, ReferenceType> orgVdc : org.getVdcRefsByName().entrySet()) {
				orgVdcs_xml.append("<OrgVdc name =\""+ XmlEscapers.xmlAttributeEscaper().escape(orgVdc.getKey()) +"\" id=\""+ CloudUtils.hrefToId(orgVdc.getValue().getHref()) +"\"/>");	
			}
		} catch (VCloudException e) {
			vLogger.debug("Exception :{}", e);
		}
		orgVdcs_xml.append("</OrgVdcs>");
		return orgVdcs_xml.toString();
	}
	
	public String storageProfileListing(String oVdcId)
	{
		StringBuilder storageProfiles_xml = new StringBuilder();
		storageProfiles_xml.append("<StorageProfiles>");
		try 
		{
			Vdc oVdc = Vdc.getVdcById(vClient, oVdcId);
			for(ReferenceType storageProfileRef : oVdc.getVdcStorageProfileRefs())
			{
				storageProfiles_xml.append("<StorageProfile name =\""+ XmlEscapers.xmlAttributeEscaper().escape(storageProfileRef.getName()) +"\"/>");
			}
		}
		catch (VCloudException e) 
		{
			vLogger.debug("Exception :", e);
		}
		storageProfiles_xml.append("</StorageProfiles>");
		return storageProfiles_xml.toString();
	}
	
	public String orgNetworkListing(String oVdcId){
		StringBuilder orgNetworks_xml = new StringBuilder();
		orgNetworks_xml.append("<OrgNetworks>");
		try {
			Vdc oVdc = Vdc.getVdcById(vClient, oVdcId);
			// The admin view of the VDC supplies the org VDC network references; the helper
			// rewrites the first api/vdc in the href to api/admin/vdc on the reference it is
			// given, and returns null when the href lacks api/vdc.
			ReferenceType adminVdcRef = CloudUtils.convertVdcToAdminVdcRef(oVdc.getReference());
			AdminVdc adminVdc = AdminVdc.getAdminVdcByReference(vClient, adminVdcRef);
			ReferenceResult refRst = adminVdc.getOrgVdcNetworkRefs();
			for (ReferenceType orgNwRef : refRst.getReferences()) {
				// Unlike the other listings, the id attribute holds the raw href, not a urn id.
				orgNetworks_xml.append("<OrgNw name =\""+ XmlEscapers.xmlAttributeEscaper().escape(orgNwRef.getName()) +"\" id=\""+ orgNwRef.getHref() +"\"/>");	
			}
			
		} catch (VCloudException e) {
			vLogger.debug("Exception :", e);
		}
		orgNetworks_xml.append("</OrgNetworks>");
		return orgNetworks_xml.toString();
	}
}
