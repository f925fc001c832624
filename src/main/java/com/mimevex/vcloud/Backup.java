/*
 * Builds a backup record of one vCloud vApp and writes it to an XML file. backupVappMetadata
 * drives the run: it reads the vApp's identity and size, gathers per-VM details through
 * getVmBackupDetails for the VMs whose ids were passed in, then startup order, leases, vApp
 * networks with their services through getNetworkServiceDetails, and each distinct parent org
 * network. SDK failures are recorded on the record instead of ending the run, and
 * convertAndSaveAsXmlFile writes the record at the end. A vCenter name map is loaded once per
 * Backup instance and reloaded when a VM points at a vCenter it does not contain.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.vmware.vcloud.api.rest.schema.DhcpPoolServiceType;
import com.vmware.vcloud.api.rest.schema.DhcpServiceType;
import com.vmware.vcloud.api.rest.schema.FirewallRuleType;
import com.vmware.vcloud.api.rest.schema.FirewallServiceType;
import com.vmware.vcloud.api.rest.schema.GatewayDhcpServiceType;
import com.vmware.vcloud.api.rest.schema.GatewayIpsecVpnEndpointType;
import com.vmware.vcloud.api.rest.schema.GatewayIpsecVpnServiceType;
import com.vmware.vcloud.api.rest.schema.GatewayIpsecVpnTunnelType;
import com.vmware.vcloud.api.rest.schema.GatewayNatRuleType;
import com.vmware.vcloud.api.rest.schema.IpRangeType;
import com.vmware.vcloud.api.rest.schema.IpScopeType;
import com.vmware.vcloud.api.rest.schema.IpScopesType;
import com.vmware.vcloud.api.rest.schema.IpsecVpnManagedPeerType;
import com.vmware.vcloud.api.rest.schema.IpsecVpnPeerType;
import com.vmware.vcloud.api.rest.schema.IpsecVpnServiceType;
import com.vmware.vcloud.api.rest.schema.IpsecVpnTunnelType;
import com.vmware.vcloud.api.rest.schema.IpsecVpnUnmanagedPeerType;
import com.vmware.vcloud.api.rest.schema.LBPoolMemberType;
import com.vmware.vcloud.api.rest.schema.LBPoolServicePortType;
import com.vmware.vcloud.api.rest.schema.LoadBalancerPoolType;
import com.vmware.vcloud.api.rest.schema.LoadBalancerServiceType;
import com.vmware.vcloud.api.rest.schema.NatOneToOneBasicRuleType;
import com.vmware.vcloud.api.rest.schema.NatOneToOneVmRuleType;
import com.vmware.vcloud.api.rest.schema.NatPortForwardingRuleType;
import com.vmware.vcloud.api.rest.schema.NatRuleType;
import com.vmware.vcloud.api.rest.schema.NatServiceType;
import com.vmware.vcloud.api.rest.schema.NatVmRuleType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.NetworkFeaturesType;
import com.vmware.vcloud.api.rest.schema.NetworkServiceType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.StaticRouteType;
import com.vmware.vcloud.api.rest.schema.StaticRoutingServiceType;
import com.vmware.vcloud.api.rest.schema.VAppNetworkConfigurationType;
import com.vmware.vcloud.api.rest.schema.extension.VimObjectRefType;
import com.vmware.vcloud.api.rest.schema.ovf.StartupSectionItem;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VM;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;
import com.vmware.vcloud.sdk.admin.AdminOrgVdcNetwork;
import com.vmware.vcloud.sdk.admin.extensions.VMWVimServer;
import com.vmware.vcloud.sdk.admin.extensions.VcloudAdminExtension;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.JAXBElement;

/**
 * Holds the SDK client, helper and logger used by every lookup, plus a vCenter name map that is
 * kept between calls on the same instance.
 */
public class Backup {
	
	private VcloudClient vClient = null;	
	private CloudHelpers vHelpers = null;
	private Logger vLogger = null;
	/**
	 * Maps vCloud vCenter names to vSphere vCenter names. It stays null until backupVappMetadata
	 * meets its first selected VM, and after that it is reused. getVmBackupDetails reloads it only
	 * when a VM's vCenter name is missing from it.
	 */
	Map<String,String>vCenterMap=null;
	
	
	/**
	 * Stores the given collaborators as they are; nothing is fetched until backupVappMetadata
	 * runs.
	 */
	public Backup(VcloudClient vClient, CloudHelpers vHelpers, Logger vLogger)  {
		this.vClient = vClient;	
		this.vHelpers = vHelpers;
		this.vLogger = vLogger;	
	}
	
	/**
	 * Backs up vApp VappID, limited to the VM ids in vmCuids_lst, and writes the record to
	 * xmlFileLocation. Returns true when no error was recorded, and false when an SDK call failed
	 * or a selected VM could not be read. The file is written in both cases, so a failed run still
	 * leaves an XML file that carries the error text.
	 */
	public Boolean backupVappMetadata(String VappID,List<String> vmCuids_lst,String xmlFileLocation){
		
		vLogger.debug("--------------------Backup - VappMetadata (Entry) ---------------");	

		_VappBackup vAppMetaData_xml = new _VappBackup();
		// Set when the vApp startup section names a VM that was not selected. It makes the record
		// go through network filtering before it is written.
		Boolean isPartialBackup=false;

		// Only VCloudException is caught here; any other exception leaves the method before the
		// XML file is written.
		try {
			/*Get VApp object of a particular VappID*/
			Vapp vApp = Vapp.getVappById(this.vClient, VappID);

			vAppMetaData_xml.name 					= vApp.getResource().getName();
			vAppMetaData_xml.description 			= vApp.getResource().getDescription();
			vAppMetaData_xml.sizeInMB				= vApp.getVappSize().toString();
			vAppMetaData_xml.vAppStatus				= String.valueOf(vApp.getResource().getStatus());
			vAppMetaData_xml.vCloudHref 			= vApp.getReference().getHref();
			// Derived from the same href through CloudUtils.hrefToId and stored next to the raw
			// href above.
			vAppMetaData_xml.vCloudVappID 			= CloudUtils.hrefToId(vApp.getReference().getHref());
			VcloudAdminExtension vAdminExtension 	= this.vClient.getVcloudAdminExtension();
			// The install id comes from the admin extension's general settings, a separate call
			// from the vApp lookup.
			vAppMetaData_xml.vCloudInstallID 		= vAdminExtension.getVcloudAdminExtensionSettings().getGeneralSettings().getInstallationId().toString();
			/*
				Get vApp details
			*/
			Map<String,String> vmNameAndCuid_inMap = new HashMap<String,String>();

			// VMs outside vmCuids_lst are not recorded. They show up only indirectly, when their
			// startup item sets isPartialBackup below.
			List<VM> vmlist = vApp.getChildrenVms();
			for ( VM vm : vmlist) {
				//check if vm is selected for backup
				if(vmCuids_lst.contains(vm.getResource().getId())){
					// The vCenter map is fetched lazily on the first selected VM.
					// getVmBackupDetails reads it directly, so this load has to come first.
					if(null==vCenterMap)
					vCenterMap=vHelpers.getVcloudVcenterName_To_VsphereVcenterName_inMap();
					// Keyed by VM name because startup items are matched by name below; the id
					// values are not read again in this method.
					vmNameAndCuid_inMap.put(vm.getResource().getName(), vm.getResource().getId());

					// A null result means an SDK call failed for this VM. The error is recorded
					// with the VM's name and the loop moves on, so one unreadable VM does not stop
					// the others.
					_VmBackupDetails vmDetail_xml = getVmBackupDetails(vm);
					if(vmDetail_xml!=null){
						vAppMetaData_xml.addVM(vmDetail_xml);
					}
					else
						vAppMetaData_xml.setException("Unable to retrieve backup details", "VM "+vm.getResource().getName());
				}
			}

			/*
				Get vApp StartUp Details
			*/
			_VappConfigBackup vAppConfig_xml = new _VappConfigBackup();

			// Records where the vApp sits: its own name and id, its VDC, and the VDC's
			// organization.
			_VappVCloudDetailsBackup vAppCloudDetail_xml = new _VappVCloudDetailsBackup();
			vAppCloudDetail_xml.vAppName = vApp.getResource().getName();
			vAppCloudDetail_xml.vAppID   = vApp.getResource().getId();

            // The VDC is resolved from the vApp's VDC reference, and the organization from the
            // VDC's org reference, so these two lookups must run in this order.
            Vdc oVdc                        = Vdc.getVdcByReference(vClient, vApp.getVdcReference());
            vAppCloudDetail_xml.orgVdcName  = oVdc.getResource().getName();
            vAppCloudDetail_xml.orgVdcID    = oVdc.getReference().getId();

            Organization org                = Organization.getOrganizationByReference(vClient, oVdc.getOrgReference());
            vAppCloudDetail_xml.orgName		= org.getResource().getName();
			vAppCloudDetail_xml.orgID		= org.getResource().getId();

			vAppConfig_xml.vcloud = vAppCloudDetail_xml;

			List<StartupSectionItem> startupItems = vApp.getStartUpSection().getItem();
			// Startup items are matched against the selected VM names. Example: with web and db
			// selected and startup items web, db and cache, the first two are stored and cache
			// sets isPartialBackup.
			for ( StartupSectionItem item : startupItems ) {
				if(vmNameAndCuid_inMap.containsKey(item.getId())){
					_VmStartupInfoBackup vmStartupInfo_xml = new _VmStartupInfoBackup();

					vmStartupInfo_xml.name 		= item.getId();
					// Numbers are stored as text through String.valueOf, as are most values in the
					// record.
					vmStartupInfo_xml.orderNo 	= String.valueOf(item.getOrder());
					vmStartupInfo_xml.startDelay 	= String.valueOf(item.getStartDelay());
					vmStartupInfo_xml.startAction 	= item.getStartAction();
					vmStartupInfo_xml.stopDelay 	= String.valueOf(item.getStopDelay());
					vmStartupInfo_xml.stopAction 	= item.getStopAction();

					vAppConfig_xml.addStartupItem(vmStartupInfo_xml);
				}
				else
				{
					isPartialBackup=true;
				}
			}

			/*
				Get vApp Lease Details
			*/

			_VappLeaseDetailsBackup vAppLease_xml = new _VappLeaseDetailsBackup();
			// Both lease values are in seconds, as reported by the vApp's lease settings section.
			vAppLease_xml.runtimeleaseInSec         = String.valueOf(vApp.getLeaseSettingsSection().getDeploymentLeaseInSeconds());
			vAppLease_xml.storageleaseInSec         = String.valueOf(vApp.getLeaseSettingsSection().getStorageLeaseInSeconds());

			vAppConfig_xml.lease = vAppLease_xml;

			/*
				Get vApp Network Details
			*/
			List<VAppNetworkConfigurationType> lst_vAppNwConfig = vApp.getNetworkConfigSection().getNetworkConfig();

			// Keyed by parent href, so a parent network shared by several vApp networks is fetched
			// only once in the loop after this one.
			HashMap<String, ReferenceType> map_parentNwHref = new HashMap<String, ReferenceType>();

			for ( VAppNetworkConfigurationType vAppNwConfig : lst_vAppNwConfig ) {

				_VappNwBackup vAppNw_xml = new _VappNwBackup();

				vAppNw_xml.name 				= vAppNwConfig.getNetworkName();
				vAppNw_xml.description 			= vAppNwConfig.getDescription();
				vAppNw_xml.href         		= vAppNwConfig.getHref();
				vAppNw_xml.isDeployed   		= String.valueOf(vAppNwConfig.isIsDeployed());

				// vcloudId is taken from the first link only, and only when links exist; otherwise
				// it stays unset.
				if(null!=vAppNwConfig.getLink()&&vAppNwConfig.getLink().size()>0)
				vAppNw_xml.vcloudId				= CloudUtils.hrefToId(vAppNwConfig.getLink().get(0).getHref());

				vAppNw_xml.fenceMode 					= vAppNwConfig.getConfiguration().getFenceMode();
				vAppNw_xml.isRetainNetInfoAcrossDeployments = String.valueOf(vAppNwConfig.getConfiguration().isRetainNetInfoAcrossDeployments());
				vAppNw_xml.isBackwardCompatibilityMode 	= String.valueOf(vAppNwConfig.getConfiguration().isBackwardCompatibilityMode());

				// When there is no parent, all three parent fields stay null. That also keeps the
				// network out of map_parentNwHref below.
				try {
					vAppNw_xml.parentNwName			= vAppNwConfig.getConfiguration().getParentNetwork().getName();
					vAppNw_xml.parentNwHref			= vAppNwConfig.getConfiguration().getParentNetwork().getHref();
					vAppNw_xml.parentNwID 			= CloudUtils.hrefToId(vAppNwConfig.getConfiguration().getParentNetwork().getHref());
				}
				catch(Exception e){
					//to handle null ParentNetwork
				}
				// Any failure reading router info, for example when there is no router, leaves
				// routerExternalIP unset without recording an error.
				try{
					vAppNw_xml.routerExternalIP     = vAppNwConfig.getConfiguration().getRouterInfo().getExternalIp();
				}
				catch(Exception e){
					//dont add vAppNw router;
				}

				/*store parent network hrefs for later*/
				if(vAppNw_xml.parentNwHref!=null)
					map_parentNwHref.put(vAppNw_xml.parentNwHref, vAppNwConfig.getConfiguration().getParentNetwork());

				IpScopesType ipscopes = vAppNwConfig.getConfiguration().getIpScopes();
				List<IpScopeType> lst_ipscope = ipscopes.getIpScope();
				// Each non-null scope overwrites the DNS, gateway, netmask and flag fields, so
				// with several scopes the last one wins. The IP ranges of every scope build up on
				// the same network record.
				for ( IpScopeType ipscope : lst_ipscope ) {
					if(null!=ipscope){
						vAppNw_xml.DNS1 		= ipscope.getDns1();
						vAppNw_xml.DNS2			= ipscope.getDns2();
						vAppNw_xml.DNSsuffix	= ipscope.getDnsSuffix();
						vAppNw_xml.gateway		= ipscope.getGateway();
						vAppNw_xml.Netmask		= ipscope.getNetmask();
						vAppNw_xml.isEnabled	= String.valueOf(ipscope.isIsEnabled());
						vAppNw_xml.isInherited = String.valueOf(ipscope.isIsInherited());
						if(null!=ipscope.getIpRanges()){
							for ( IpRangeType ipRangetype : ipscope.getIpRanges().getIpRange() ) {

								_NwIpRange vAppNwIpRange_xml = new _NwIpRange();

								vAppNwIpRange_xml.startAddr 	= ipRangetype.getStartAddress();
								vAppNwIpRange_xml.endAddr 		= ipRangetype.getEndAddress();

								vAppNw_xml.addIpRange(vAppNwIpRange_xml);
							}
						}
					}
				}
				// Services are read only when the configuration has a features section.
				// networkServices stays unset when there is none, and also when the section is
				// empty, because getNetworkServiceDetails then returns null.
				NetworkFeaturesType nwFeatureType = vAppNwConfig.getConfiguration().getFeatures();
				if(nwFeatureType!=null){
					vAppNw_xml.networkServices = getNetworkServiceDetails(nwFeatureType);
				}
				// Every vApp network is added, whether or not a selected VM uses it; any trimming
				// happens only through the partial-backup filter at the end.
				vAppConfig_xml.addVappNw(vAppNw_xml);
			}
			/*
			*	Get parent Network Details
			*/
			for(Map.Entry<String, ReferenceType> parentNwHref : map_parentNwHref.entrySet()){

				// Runs once per distinct parent href gathered above. Because of HashMap ordering,
				// org networks are added in no fixed order.
				_OrgNwBackup orgNw_xml 				=new _OrgNwBackup();

				// Resolved through the stored ReferenceType rather than the href string.
				AdminOrgVdcNetwork orgNetwork 		= AdminOrgVdcNetwork.getOrgVdcNetworkByReference(this.vClient, parentNwHref.getValue());
				orgNw_xml.name 			        	= orgNetwork.getResource().getName();
				orgNw_xml.description 	        	= orgNetwork.getResource().getDescription();
				orgNw_xml.href 			        	= orgNetwork.getResource().getHref();

				orgNw_xml.fenceMode 					= orgNetwork.getConfiguration().getFenceMode();

				// The parent is checked first. The try guards only the reads of its name, href and
				// id, and a failure there is printed while the other org network fields are kept.
				if(null!=orgNetwork.getConfiguration().getParentNetwork()){
					try{

						orgNw_xml.parentNwName	= orgNetwork.getConfiguration().getParentNetwork().getName();
						orgNw_xml.parentNwHref	= orgNetwork.getConfiguration().getParentNetwork().getHref();
						orgNw_xml.parentNwID 	= CloudUtils.hrefToId(orgNetwork.getConfiguration().getParentNetwork().getHref());
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}

				IpScopesType ipscopes = orgNetwork.getConfiguration().getIpScopes();
				List<IpScopeType> lst_ipscope = ipscopes.getIpScope();
				// Same rule as for vApp networks: the last non-null scope wins and ranges build
				// up. Unlike vApp networks, isInherited is not recorded for org networks.
				for ( IpScopeType ipscope : lst_ipscope ) {
					if(null!=ipscope){
						orgNw_xml.DNS1 			= 	ipscope.getDns1();
						orgNw_xml.DNS2			=   ipscope.getDns2();
						orgNw_xml.DNSsuffix		= 	ipscope.getDnsSuffix();
						orgNw_xml.gateway		=   ipscope.getGateway();
						orgNw_xml.Netmask		=   ipscope.getNetmask();
						orgNw_xml.isEnabled		= 	String.valueOf(ipscope.isIsEnabled());

						if(null!=ipscope.getIpRanges()){
							for ( IpRangeType ipRangetype : ipscope.getIpRanges().getIpRange() ) {

								_NwIpRange nwIpRange_xml = new _NwIpRange();

								nwIpRange_xml.startAddr 	= ipRangetype.getStartAddress();
								nwIpRange_xml.endAddr 		= ipRangetype.getEndAddress();

								orgNw_xml.addIpRange(nwIpRange_xml);
							}
						}
					}
				}
				vAppConfig_xml.addOrgNw(orgNw_xml);
			}

			/*
				Add vApp Configuration to vAppMetaData_XML
			*/
			vAppMetaData_xml.ownerName 		= vApp.getOwner().getName();
			// Owner, sharing flag and the assembled configuration are attached last, so a
			// VCloudException anywhere above leaves them unset on the written record.
			vAppMetaData_xml.ownerHref 		= vApp.getOwner().getHref();
			vAppMetaData_xml.CAPisShared	= String.valueOf(vApp.getControlAccess().isIsSharedToEveryone());
			vAppMetaData_xml.congfiguration = vAppConfig_xml;


        } catch (VCloudException e) {
			// The error message is stored on the record, and execution goes on to the filtering
			// and file write below.
			vLogger.debug("Exception - ",e);
			vAppMetaData_xml.setException("Unable to retrieve backup details",e.getMessage());
        }
        vLogger.debug("--------------------Backup - VappMetadata (Exit) ---------------");
        // Filtering runs only when some startup item was unselected; its result replaces the
        // record that gets written.
        if(isPartialBackup){
        	vAppMetaData_xml=CloudUtils.filteroutUnwantedNetworks(vAppMetaData_xml);
        }
        convertAndSaveAsXmlFile(vAppMetaData_xml,xmlFileLocation);
        // True when sgexception on the record is still null after the setException calls above.
        return vAppMetaData_xml.sgexception == null;
	}

	/**
	 * Collects one VM's identity, size, placement references, NICs, guest customization, platform
	 * and storage profile. Returns null instead of a partial record when a VCloudException occurs,
	 * and the caller turns that into an error entry. Other exceptions propagate to the caller.
	 */
	private _VmBackupDetails getVmBackupDetails(VM vm) {
		_VmBackupDetails vmDetail_xml = new _VmBackupDetails();

		try {
			vmDetail_xml.vmName          		= vm.getResource().getName();
			vmDetail_xml.vmDescription   		= vm.getResource().getDescription();
			vmDetail_xml.vmMoRef         		= vm.getVMVimRef().getMoRef();
			vmDetail_xml.vmSizeInMB             = vm.getVmSize().toString();

			HashMap<Integer, String> ipAddrs = vm.getIpAddressesById();
			Iterator<Entry<Integer, String>> itr = ipAddrs.entrySet().iterator();

			while(itr.hasNext()){
				Map.Entry<Integer, String> ipAddr = itr.next();

				if(vmDetail_xml.vmIpAddr == null){
					vmDetail_xml.vmIpAddr = ipAddr.getValue();
				}else{
				    vmDetail_xml.vmIpAddr = vmDetail_xml.vmIpAddr+", "+ipAddr.getValue();
				}
			}
			vmDetail_xml.vAppScopedLocalId   	= vm.getResource().getVAppScopedLocalId();
			vmDetail_xml.hardwareVersion  		= vm.getVirtualHardwareSection().getSystem().getVirtualSystemType().getValue();
			vmDetail_xml.vCloudVmID 			= CloudUtils.hrefToId(vm.getResource().getHref());

			// The same reference that gave vmMoRef; its vCenter server reference is resolved here
			// to get the vCenter UUID.
			VimObjectRefType vimVCRef 			= vm.getVMVimRef();
			ReferenceType vcRef 				= vimVCRef.getVimServerRef();
			VMWVimServer vmwVC 					= VMWVimServer.getVMWVimServerByReference(this.vClient, vcRef);
			// A vCenter name missing from the cached map triggers one refresh and reload. If the
			// name is still absent afterwards, Map.get returns null for vCenterName.
			if(!vCenterMap.containsKey(vcRef.getName())){
				vHelpers.refreshvCenterDetails_inTab();
				vCenterMap=vHelpers.getVcloudVcenterName_To_VsphereVcenterName_inMap();
			}
			vmDetail_xml.vCenterName                = vCenterMap.get(vcRef.getName());
			vmDetail_xml.vCenterUUID            = vmwVC.getResource().getUuid();

			// Host and datastore managed object references record where the VM sits, next to
			// vmMoRef.
			vmDetail_xml.hostMoRef        		= vm.getVMHostVimRef().getMoRef();
			vmDetail_xml.dataStoreMoRef         = vm.getVMDatastoreVimRef().getMoRef();
			vmDetail_xml.PrimaryNetworkConnectionIndex         = String.valueOf(vm.getNetworkConnectionSection().getPrimaryNetworkConnectionIndex());




			List<NetworkConnectionType> lst_nwConType = vm.getNetworkConnectionSection().getNetworkConnection();
			// One record per NIC. Each keeps its connection index, so it can be matched against
			// PrimaryNetworkConnectionIndex stored above.
			for ( NetworkConnectionType nwConType : lst_nwConType ) {
				_VmNetworkBackup vmNetwork_xml = new _VmNetworkBackup();

				vmNetwork_xml.externalIpAddr   			= nwConType.getExternalIpAddress();
				vmNetwork_xml.IpAllocationMode  		= nwConType.getIpAddressAllocationMode();
				vmNetwork_xml.IpAddr 					= nwConType.getIpAddress();
				vmNetwork_xml.nwname				 	= nwConType.getNetwork();
				vmNetwork_xml.MacAddr					= nwConType.getMACAddress();
				vmNetwork_xml.isConnected				= String.valueOf(nwConType.isIsConnected());
				vmNetwork_xml.connectionIndex			= String.valueOf(nwConType.getNetworkConnectionIndex());
				vmNetwork_xml.needCustomization			= String.valueOf(nwConType.isNeedsCustomization());

				vmDetail_xml.addNetwork(vmNetwork_xml);
			}

			_VmGuestInfoBackup vmGuestInfo_xml = new _VmGuestInfoBackup();

			// Each guest customization value is a separate call to getGuestCustomizationSection
			// and is stored as text.
			vmGuestInfo_xml.computerName 				= vm.getGuestCustomizationSection().getComputerName();
			vmGuestInfo_xml.useOrgSettings 				= String.valueOf(vm.getGuestCustomizationSection().isUseOrgSettings());
			vmGuestInfo_xml.isAdminPasswordAuto 		= String.valueOf(vm.getGuestCustomizationSection().isAdminPasswordAuto());
			vmGuestInfo_xml.isAdminPasswordEnabled 		= String.valueOf(vm.getGuestCustomizationSection().isAdminPasswordEnabled());
			vmGuestInfo_xml.isChangeSid 				= String.valueOf(vm.getGuestCustomizationSection().isChangeSid());
			vmGuestInfo_xml.isEnabled 					= String.valueOf(vm.getGuestCustomizationSection().isEnabled());
			vmGuestInfo_xml.isJoinDomainEnabled 		= String.valueOf(vm.getGuestCustomizationSection().isJoinDomainEnabled());
			vmGuestInfo_xml.isResetPasswordRequired     = String.valueOf(vm.getGuestCustomizationSection().isResetPasswordRequired());
			vmGuestInfo_xml.virtualMachineId            = vm.getGuestCustomizationSection().getVirtualMachineId();

			vmDetail_xml.GuestInfo                      = vmGuestInfo_xml;
			// Kind and version share one try, so when reading kind fails, version is not read
			// either and both stay unset.
			try{
				vmDetail_xml.platformKind                   = vm.getPlatformSection().getKind().getValue();
				vmDetail_xml.platformVersion                = vm.getPlatformSection().getVersion().getValue();
			}
			catch(Exception e){
				// platform section may be absent; it is optional
			}
			// Read after the optional platform section; a VCloudException here still discards the
			// whole VM record.
			vmDetail_xml.storageProfileName				= vm.getResource().getStorageProfile().getName();
			vmDetail_xml.storageProfileHref 			= vm.getResource().getStorageProfile().getHref();
		} catch (VCloudException e) {
			vLogger.debug("Exception - {}",e);
			vmDetail_xml = null;
		}
		return vmDetail_xml;
	}

	/**
	 * Maps the services in a network features section onto a _NetworkServices record. Each JAXB
	 * element is routed by the runtime type of its value through the else-if chain. Each branch
	 * has its own catch, so a failure in one service leaves only that service's field unset. A
	 * later service of the same type replaces the field set by an earlier one.
	 */
	private _NetworkServices getNetworkServiceDetails(NetworkFeaturesType nwFeatureType){
		_NetworkServices networkServices_xml=null;
		// The record is created only for a non-empty list. With an empty list the loop does not
		// run and null is returned.
		if(nwFeatureType.getNetworkService().size()!=0)
		networkServices_xml=new _NetworkServices();
		for ( JAXBElement<? extends NetworkServiceType> jaxbElement : nwFeatureType.getNetworkService() ) {
			/**
			 * Firewall Services
			 */
			if(jaxbElement.getValue() instanceof FirewallServiceType){
				try{
					// The firewall field is assigned only after every rule is built, so an
					// exception on any rule drops the whole firewall service.
					FirewallServiceType firewallService = (FirewallServiceType) jaxbElement.getValue();

					_VappFirewallService vAppFirewallService_xml = new _VappFirewallService();
					vAppFirewallService_xml.defaultAction = firewallService.getDefaultAction();
					vAppFirewallService_xml.isEnabled = String.valueOf(firewallService.isIsEnabled());
					vAppFirewallService_xml.isLogDefaultAction = String.valueOf(firewallService.isLogDefaultAction());

					for ( FirewallRuleType firewallRule : firewallService.getFirewallRule() ) {
						_FirewallRule firewallrule_xml=new _FirewallRule();
						firewallrule_xml.description = firewallRule.getDescription();
						firewallrule_xml.destinationIp = firewallRule.getDestinationIp();
						// Single ports go through String.valueOf, while the port range strings are
						// kept as given.
						firewallrule_xml.destinationPort = String.valueOf(firewallRule.getPort());
						firewallrule_xml.destinationPortRange = firewallRule.getDestinationPortRange();
						firewallrule_xml.direction = firewallRule.getDirection();
						firewallrule_xml.isEnableLogging = String.valueOf(firewallRule.isEnableLogging());
						firewallrule_xml.firewallID  = firewallRule.getId();
						firewallrule_xml.isEnabled = String.valueOf(firewallRule.isIsEnabled());
						firewallrule_xml.policy = firewallRule.getPolicy();
						firewallrule_xml.sourceIp = firewallRule.getSourceIp();
						firewallrule_xml.sourcePort = String.valueOf(firewallRule.getSourcePort());
						firewallrule_xml.sourcePortRange = firewallRule.getSourcePortRange();
						firewallrule_xml.icmpSubType = firewallRule.getIcmpSubType();
						// A rule without a protocols element throws here, and the catch below then
						// drops the whole firewall service.
						firewallrule_xml.protocolIsAny = String.valueOf(firewallRule.getProtocols().isAny());
						firewallrule_xml.protocolIsICMP = String.valueOf(firewallRule.getProtocols().isIcmp());
						firewallrule_xml.protocolIsTCP = String.valueOf(firewallRule.getProtocols().isTcp());
						firewallrule_xml.protocolIsUDP = String.valueOf(firewallRule.getProtocols().isUdp());

						// Destination VM fields are filled only when the rule targets a VM;
						// otherwise they stay unset.
						if(null!=firewallRule.getDestinationVm()){
							firewallrule_xml.destinationVmNicId = String.valueOf(firewallRule.getDestinationVm().getVmNicId());
							firewallrule_xml.destinationVmIpType = firewallRule.getDestinationVm().getIpType();
							firewallrule_xml.destinationVmVAppScopedVmId = firewallRule.getDestinationVm().getVAppScopedVmId();
						}
						vAppFirewallService_xml.addFirewallRule(firewallrule_xml);
					}
					networkServices_xml.FirewalServices =vAppFirewallService_xml;
				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * Nat Service
			 */
			else
			if ( jaxbElement.getValue() instanceof NatServiceType ){
				try{

					NatServiceType natService = (NatServiceType) jaxbElement.getValue();
					_VappNatService vAppNatService_xml 	= new _VappNatService();

					vAppNatService_xml.natType 			= natService.getNatType();
					vAppNatService_xml.policy 			= natService.getPolicy();
					vAppNatService_xml.isEnabled 		= String.valueOf(natService.isIsEnabled());
					vAppNatService_xml.externalIP 		= natService.getExternalIp();
					// The else-if chain stores at most one rule kind per NAT rule, checked in this
					// order: gateway, one-to-one basic, one-to-one VM, port forwarding, VM rule. A
					// rule with none of these is still added as an empty _NatRule.
					for ( NatRuleType natRule : natService.getNatRule() ) {
						_NatRule natRules_xml=new _NatRule();
						/**
						 * Gateway Nat Rule
						 */
						if( natRule.getGatewayNatRule()!=null) {
							GatewayNatRuleType gatewayNat = natRule.getGatewayNatRule();
							_GatewayNatRule gatewayNatRule_xml = new _GatewayNatRule();
							gatewayNatRule_xml.icmpSubType = gatewayNat.getIcmpSubType();
							gatewayNatRule_xml.protocol = gatewayNat.getProtocol();
							gatewayNatRule_xml.originalIp = gatewayNat.getOriginalIp();
							gatewayNatRule_xml.originalPort = gatewayNat.getOriginalPort();
							gatewayNatRule_xml.translatedIp = gatewayNat.getTranslatedIp();
							gatewayNatRule_xml.translatedPort = gatewayNat.getTranslatedPort();
							// Name and href are read from the gateway rule's interface. An
							// exception here abandons the whole NAT service, since the field is
							// set only after the loop.
							gatewayNatRule_xml.interfaceName = gatewayNat.getInterface().getName();
							gatewayNatRule_xml.interfaceHref = gatewayNat.getInterface().getHref();
							natRules_xml.gatewayNatRule = gatewayNatRule_xml;
						}
						else
						/**
						 * OneToOneBasicRule
						 */
						if(natRule.getOneToOneBasicRule()!=null) {
							NatOneToOneBasicRuleType natOneToOneBasic= natRule.getOneToOneBasicRule();
							_OneToOneBasicRule oneToOneBasicRule_xml= new _OneToOneBasicRule();
							oneToOneBasicRule_xml.externalIpAddress = natOneToOneBasic.getExternalIpAddress();
							oneToOneBasicRule_xml.internalIpAddress = natOneToOneBasic.getInternalIpAddress();
							oneToOneBasicRule_xml.mappingMode = natOneToOneBasic.getMappingMode();
							natRules_xml.oneToOneBasicRule=oneToOneBasicRule_xml;
						}
						else
						/**
						 * OneToOneVmRule
						 */
						if(natRule.getOneToOneVmRule()!=null) {
							NatOneToOneVmRuleType natOneToOneVm= natRule.getOneToOneVmRule();
							_NatOneToOneVmRule nat1to1vmRule_xml = new _NatOneToOneVmRule();
							nat1to1vmRule_xml.externalIpAddress = natOneToOneVm.getExternalIpAddress();
							nat1to1vmRule_xml.mappingMode = natOneToOneVm.getMappingMode();
							nat1to1vmRule_xml.vAppScopedVmId = natOneToOneVm.getVAppScopedVmId();
							nat1to1vmRule_xml.vmNicId = String.valueOf(natOneToOneVm.getVmNicId());
							natRules_xml.natOneToOneVmRule=nat1to1vmRule_xml;
						}
						else
						/**
						 * Port Forwarding Rule
						 */
						if(natRule.getPortForwardingRule()!=null) {
							NatPortForwardingRuleType natPortForwarding = natRule.getPortForwardingRule();
							_PortForwardingRule portForwardingRule_xml = new _PortForwardingRule();
							portForwardingRule_xml.externalIpAddress = natPortForwarding.getExternalIpAddress();
							portForwardingRule_xml.externalPort = String.valueOf(natPortForwarding.getExternalPort());
							portForwardingRule_xml.internalIpAddress = natPortForwarding.getInternalIpAddress();
							portForwardingRule_xml.internalPort = String.valueOf(natPortForwarding.getInternalPort());
							portForwardingRule_xml.protocol = natPortForwarding.getProtocol();
							natRules_xml.portForwardingRule=portForwardingRule_xml;
						}
						else
						/**
						 * Vm Rule
						 */
						if(natRule.getVmRule()!=null) {
							NatVmRuleType natVm = natRule.getVmRule();
							_NatVmRuleType natVmRuleType_xml = new _NatVmRuleType();
							natVmRuleType_xml.externalIpAddress = natVm.getExternalIpAddress();
							natVmRuleType_xml.externalPort = String.valueOf(natVm.getExternalPort());
							natVmRuleType_xml.internalPort = String.valueOf(natVm.getInternalPort());
							natVmRuleType_xml.protocol = natVm.getProtocol();
							natVmRuleType_xml.vAppScopedVmId = natVm.getVAppScopedVmId();
							natVmRuleType_xml.vmNicId = String.valueOf(natVm.getVmNicId());
							natRules_xml.natVmRuleType=natVmRuleType_xml;
						}
						vAppNatService_xml.addNatRule(natRules_xml);
					}
					networkServices_xml.NATservices = vAppNatService_xml;
				}catch(Exception e) {
					System.out.println(e.getMessage());
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * DHCP Service
			 */
			else
			if ( jaxbElement.getValue() instanceof DhcpServiceType ){

				try{
					DhcpServiceType dhcpservice = (DhcpServiceType) jaxbElement.getValue();
					_vAppDHCPservice dhcpService_xml = new _vAppDHCPservice() ;

					dhcpService_xml.isEnabled 		  = String.valueOf(dhcpservice.isIsEnabled());
					// Lease times are converted to text; both come from the same service element.
					dhcpService_xml.defaultLeaseTime  = String.valueOf(dhcpservice.getDefaultLeaseTime());
					dhcpService_xml.domainName 		  = dhcpservice.getDomainName();
					dhcpService_xml.maxLeaseTime 	  = String.valueOf(dhcpservice.getMaxLeaseTime());
					dhcpService_xml.primaryNameServer = dhcpservice.getPrimaryNameServer();
					dhcpService_xml.secondaryNameServer = dhcpservice.getSecondaryNameServer();
					dhcpService_xml.routerIp  		  = dhcpservice.getRouterIp();
					dhcpService_xml.subMask  		  = dhcpservice.getSubMask();

					// The range has its own try, so a failure while reading it still keeps the
					// rest of the DHCP settings.
					IpRangeType ipRangeType = dhcpservice.getIpRange();
					if( ipRangeType != null){
						try {
						_NwIpRange nwIpRange_xml = new _NwIpRange();

						nwIpRange_xml.startAddr   = ipRangeType.getStartAddress();
						nwIpRange_xml.endAddr     = ipRangeType.getEndAddress();

						dhcpService_xml.IpRange   = nwIpRange_xml;
						}
						catch(Exception e){
							vLogger.debug("Exception :",e);
						}
					}

					networkServices_xml.DHCPservice = dhcpService_xml;
				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * Static Routing Service
			 */
			else
			if(jaxbElement.getValue() instanceof StaticRoutingServiceType){
				try{
					StaticRoutingServiceType staticRoutingService = (StaticRoutingServiceType) jaxbElement.getValue();

					_vAppStaticRoutingService staticRoutingService_xml = new _vAppStaticRoutingService();
					staticRoutingService_xml.isEnabled = String.valueOf(staticRoutingService.isIsEnabled());

					List<StaticRouteType> staticRoutes = staticRoutingService.getStaticRoute();

					// Each route reads its gateway interface href and name; an exception on any
					// route drops the whole static routing service.
					for( StaticRouteType staticRouteType : staticRoutes){
						_StaticRoute staticRoute_xml = new _StaticRoute();
						staticRoute_xml.interfaceDetail   	   = staticRouteType.getInterface();
						staticRoute_xml.name             	   = staticRouteType.getName();
						staticRoute_xml.network          	   = staticRouteType.getNetwork();
						staticRoute_xml.nextHopIp          	   = staticRouteType.getNextHopIp();
						staticRoute_xml.gatewayInterfaceHref   = staticRouteType.getGatewayInterface().getHref();
						staticRoute_xml.gatewayInterfaceName   = staticRouteType.getGatewayInterface().getName();
						staticRoutingService_xml.addStaticRoute(staticRoute_xml);
					}
					networkServices_xml.StaticRoutingService=staticRoutingService_xml;
				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * Gateway DHCP Service
			 */
			else
			if(jaxbElement.getValue() instanceof GatewayDhcpServiceType){
				try{
					GatewayDhcpServiceType gatewayDhcpService = (GatewayDhcpServiceType) jaxbElement.getValue();

					_GatewayDhcpService gatewayDhcpService_xml = new _GatewayDhcpService();
					gatewayDhcpService_xml.isEnabled = String.valueOf(gatewayDhcpService.isIsEnabled());

					List<DhcpPoolServiceType> dhcpPoolServiceTypes = gatewayDhcpService.getPool();

					// One pool record per DHCP pool, including the name and href of the network
					// the pool serves. A failure on any pool drops the gateway DHCP service.
					for( DhcpPoolServiceType dhcpPoolServiceType : dhcpPoolServiceTypes){
						_DhcpPoolServiceType dhcpPoolServiceType_xml = new _DhcpPoolServiceType();
						dhcpPoolServiceType_xml.isEnabled       = String.valueOf(dhcpPoolServiceType.isIsEnabled());
						dhcpPoolServiceType_xml.defaultLeaseTime= String.valueOf(dhcpPoolServiceType.getDefaultLeaseTime());
						dhcpPoolServiceType_xml.maxLeaseTime    = String.valueOf(dhcpPoolServiceType.getMaxLeaseTime());
						dhcpPoolServiceType_xml.highIpAddress   = dhcpPoolServiceType.getHighIpAddress();
						dhcpPoolServiceType_xml.lowIpAddress    = dhcpPoolServiceType.getLowIpAddress();
						dhcpPoolServiceType_xml.networkName     = dhcpPoolServiceType.getNetwork().getName();
						dhcpPoolServiceType_xml.networkHref     = dhcpPoolServiceType.getNetwork().getHref();

						gatewayDhcpService_xml.addDhcpPoolService(dhcpPoolServiceType_xml);
					}
					networkServices_xml.GatewayDhcpService = gatewayDhcpService_xml;
				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * Gateway IPSEC VPN Service
			 */
			else
			if(jaxbElement.getValue() instanceof GatewayIpsecVpnServiceType){
				try{
					GatewayIpsecVpnServiceType gatewayIpsecVpnServiceType = (GatewayIpsecVpnServiceType)jaxbElement.getValue();

					gatewayIpsecVpnServiceType.isIsEnabled();

					List<GatewayIpsecVpnEndpointType> gatewayIpsecVpnEndpointTypes = gatewayIpsecVpnServiceType.getEndpoint();
					for(GatewayIpsecVpnEndpointType gatewayIpsecVpnEndpointType: gatewayIpsecVpnEndpointTypes){

						gatewayIpsecVpnEndpointType.getPublicIp();
						gatewayIpsecVpnEndpointType.getNetwork().getName();
						gatewayIpsecVpnEndpointType.getNetwork().getHref();
					}

					List<GatewayIpsecVpnTunnelType> gatewayIpsecVpnTunnelTypes = gatewayIpsecVpnServiceType.getTunnel();
					for(GatewayIpsecVpnTunnelType gatewayIpsecVpnTunnelType: gatewayIpsecVpnTunnelTypes){
						gatewayIpsecVpnTunnelType.isIsEnabled();
						gatewayIpsecVpnTunnelType.isIsOperational();
						gatewayIpsecVpnTunnelType.isSharedSecretEncrypted();
						gatewayIpsecVpnTunnelType.getName();
						gatewayIpsecVpnTunnelType.getDescription();
						gatewayIpsecVpnTunnelType.getErrorDetails();
						gatewayIpsecVpnTunnelType.getEncryptionProtocol();



						JAXBElement<? extends IpsecVpnPeerType> jaxb_ipsecVpnPeerType = gatewayIpsecVpnTunnelType.getIpsecVpnPeer();
						jaxb_ipsecVpnPeerType.isGlobalScope();
						jaxb_ipsecVpnPeerType.isNil();
						jaxb_ipsecVpnPeerType.isTypeSubstituted();
						jaxb_ipsecVpnPeerType.getName().getLocalPart();
						jaxb_ipsecVpnPeerType.getDeclaredType();

						if(jaxb_ipsecVpnPeerType.getValue() instanceof IpsecVpnManagedPeerType){
							IpsecVpnManagedPeerType ipsecVpnManagedPeerType = (IpsecVpnManagedPeerType)jaxb_ipsecVpnPeerType.getValue();
							ipsecVpnManagedPeerType.getId();
							ipsecVpnManagedPeerType.getName();
						}
						else if(jaxb_ipsecVpnPeerType.getValue() instanceof IpsecVpnUnmanagedPeerType){
							IpsecVpnUnmanagedPeerType ipsecVpnUnmanagedPeerType = (IpsecVpnUnmanagedPeerType)jaxb_ipsecVpnPeerType.getValue();
							ipsecVpnUnmanagedPeerType.getOtherAttributes();

						}

					}

				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * IPSEC VPN Service
			 */
			else
			if(jaxbElement.getValue() instanceof IpsecVpnServiceType){
				try{
					IpsecVpnServiceType ipsecVpnServiceType = (IpsecVpnServiceType)jaxbElement.getValue();
					ipsecVpnServiceType.isIsEnabled();
					ipsecVpnServiceType.getExternalIpAddress();
					ipsecVpnServiceType.getPublicIpAddress();

					List<IpsecVpnTunnelType> ipsecVpnTunnelTypes = ipsecVpnServiceType.getIpsecVpnTunnel();
					for(IpsecVpnTunnelType ipsecVpnTunnelType : ipsecVpnTunnelTypes){
						ipsecVpnTunnelType.isIsEnabled();
						ipsecVpnTunnelType.isIsOperational();
						ipsecVpnTunnelType.getDescription();
						ipsecVpnTunnelType.getEncryptionProtocol();
						ipsecVpnTunnelType.getErrorDetails();
						ipsecVpnTunnelType.getMtu();
						ipsecVpnTunnelType.getName();
						ipsecVpnTunnelType.getPeerIpAddress();
						ipsecVpnTunnelType.getPeerNetworkAddress();
						ipsecVpnTunnelType.getPeerNetworkMask();
						ipsecVpnTunnelType.getSharedSecret();
						ipsecVpnTunnelType.getIpsecVpnPeer();

					}


				}catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}
			}
			/**
			 * Load Balancer Service
			 */
			else
			if(jaxbElement.getValue() instanceof LoadBalancerServiceType){
				try{
					LoadBalancerServiceType loadBalancerServiceType =  (LoadBalancerServiceType)jaxbElement.getValue();
					loadBalancerServiceType.isIsEnabled();

					List<LoadBalancerPoolType> loadBalancerPoolTypes = loadBalancerServiceType.getPool();
					for(LoadBalancerPoolType loadBalancerPoolType : loadBalancerPoolTypes){
						loadBalancerPoolType.isOperational();
						loadBalancerPoolType.getDescription();
						loadBalancerPoolType.getErrorDetails();
						loadBalancerPoolType.getId();
						loadBalancerPoolType.getName();

						List<LBPoolMemberType> lBPoolMemberTypes = loadBalancerPoolType.getMember();
						for(LBPoolMemberType lBPoolMemberType : lBPoolMemberTypes){
							lBPoolMemberType.getIpAddress();
							lBPoolMemberType.getWeight();

							List<LBPoolServicePortType> lBPoolServicePortTypes = lBPoolMemberType.getServicePort();
							for(LBPoolServicePortType lBPoolServicePortType : lBPoolServicePortTypes){
								lBPoolServicePortType.isIsEnabled();
								lBPoolServicePortType.getAlgorithm();
							}

						}

						loadBalancerPoolType.getServicePort();
					}

					loadBalancerServiceType.getVirtualServer();
				}
				catch(Exception e){
					vLogger.debug("Exception - {}",e);
				}

			}
		}
		// Null when the features section listed no services. Otherwise, only the fields of the
		// services that were read without an exception are set.
		return networkServices_xml;
	}

	//write xml to file
	private void convertAndSaveAsXmlFile(_VappBackup vAppMetaData_xml, String xmlFileLocation){

		// Serializes the whole record, including any recorded error, and writes the text to
		// xmlFileLocation. Neither call returns a status here, so the boolean from
		// backupVappMetadata depends only on the recorded error.
		String xml = XmlUtils.ObjToXML(vAppMetaData_xml);
		CloudUtils.writeStringAsFile(xml, xmlFileLocation);
	}
}
