package com.mimevex.vcloud;

import ch.qos.logback.classic.Logger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.vmware.vcloud.api.rest.schema.QueryResultVirtualCenterRecordType;
import com.vmware.vcloud.sdk.RecordResult;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.constants.query.QueryRecordType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class contains the useful helper methods for most of the classes
 *
 * @see GuiListing
 */
public class CloudHelpers
{
   /**
    * Set once by the constructor. The client is shared with the caller, and its session state
    * comes from there.
    */
   private VcloudClient vClient = null;
   private Logger vLogger = null;

   /*
    * vCenter Name is not unique across vCloud
    * <vSphereVctrName, <vCloudVctrName, vcHREF> >
    */
   private Table<String, String, String>vSphereVcn_VcloudVcn_vcHref_tab = null;

   public CloudHelpers(VcloudClient vClient, Logger vLogger)
   {
	   this.vClient = vClient;
	   this.vLogger = vLogger;
   }

   /**
    * Refesh the vCenter data from the vCloud API
    *
    */
   public synchronized void refreshvCenterDetails_inTab()
   {
       vLogger.debug("Refresh vCenter Details");
       // The table is created on the first refresh and cleared, not replaced, on later ones. Sets
       // returned earlier by the getters therefore stay live views of this same table.
       if(vSphereVcn_VcloudVcn_vcHref_tab == null)
    	   vSphereVcn_VcloudVcn_vcHref_tab = HashBasedTable.<String, String, String>create();
       else
    	   vSphereVcn_VcloudVcn_vcHref_tab.clear();
      // If the query fails, the table stays empty after the clear above, so the next getter call
      // tries the refresh again.
      try
      {
         // vCenter record
         RecordResult<QueryResultVirtualCenterRecordType> vcResult = vClient.getQueryService().queryRecords(QueryRecordType.VIRTUALCENTER);
         for (QueryResultVirtualCenterRecordType vcRecord : vcResult.getRecords())
         {
	    	   // Row is the vSphere vCenter name taken from the record URL, column is the vCloud
	    	   // vCenter name, and the value is its href. A repeated row and column pair keeps the
	    	   // last href.
	    	   vSphereVcn_VcloudVcn_vcHref_tab.put(CloudUtils.getVcenterName(vcRecord.getUrl()), vcRecord.getName(), vcRecord.getHref());
         }
      } catch (VCloudException e)
      { vLogger.debug("Exception :", e); }
   }

   /**
    * getter
    *
    * @return - set of all the unique vCloud vCenter's
    */
   public Set<String> getVcloudVcenterNames_inSet()
   {
	   // An empty table triggers a refresh, so when vCloud reports no vCenters every call queries
	   // again.
	   if (vSphereVcn_VcloudVcn_vcHref_tab == null || vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)
	      refreshvCenterDetails_inTab();
	   // Live view of the table's column keys, not a copy; a later refresh changes or empties it.
	   return vSphereVcn_VcloudVcn_vcHref_tab.columnKeySet();
   }

   /**
    * getter
    *
    * @return - set of all the unique vSphere vCenter's
    */
   public Set<String> getVsphereVcenterNames_inSet()
   {
	   if (vSphereVcn_VcloudVcn_vcHref_tab == null || vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)
	      refreshvCenterDetails_inTab();
	   return vSphereVcn_VcloudVcn_vcHref_tab.rowKeySet();
   }

   /**
    * getter
    *
    * @return - Map of all the unique vCloud VcName to vSphere VcName associated with it
    */
   public Map<String, String> getVcloudVcenterName_To_VsphereVcenterName_inMap()
   {
	   Map<String, String> vCenterMap = new HashMap<String, String>();
	   if (vSphereVcn_VcloudVcn_vcHref_tab == null || vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)
	      refreshvCenterDetails_inTab();
	   // A vCloud name found under two vSphere names keeps whichever cell the iteration reaches
	   // last.
	   for(Table.Cell<String, String, String> cell : vSphereVcn_VcloudVcn_vcHref_tab.cellSet())
		   vCenterMap.put(cell.getColumnKey(), cell.getRowKey());
	   return vCenterMap;
   }

   /**
    * getter
    *
    * @return - Map of all the unique vSphere VcName to vCloud VcName associated with it
    */
   public Map<String, String> getVsphereVcenterName_To_VcloudVcenterName_inMap()
   {
	   Map<String, String> vCenterMap = new HashMap<String, String>();
	   if (vSphereVcn_VcloudVcn_vcHref_tab == null || vSphereVcn_VcloudVcn_vcHref_tab.size() == 0)
	      refreshvCenterDetails_inTab();
	   // A vSphere name with several vCloud names keeps only one of them, the last in cell
	   // iteration order.
	   for(Table.Cell<String, String, String> cell : vSphereVcn_VcloudVcn_vcHref_tab.cellSet())
		   vCenterMap.put(cell.getRowKey(), cell.getColumnKey());
	   return vCenterMap;
   }
}
