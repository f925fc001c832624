package com.mimevex.vcloud;

import com.google.common.base.Charsets;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.io.Files;
import com.vmware.vcloud.api.rest.schema.ReferenceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class CloudUtils {
	
	private CloudUtils() {
		
	}
	
	/**
	 * Suffixes stripped from an href before it becomes an id. Each is checked once, in this order,
	 * so only a single trailing "/reset" or "/action" is removed per entry.
	 */
	private static String[] eliminationArray = {"/reset","/action"}; 
	
	public static String GetUUID()
	{
		return UUID.randomUUID().toString();
	}
	
	public static ReferenceType getHref(String href) {
		ReferenceType ref = new ReferenceType();
		ref.setHref(href);
		return ref;
	}
	
	/**
	 * Returns the text of every Version element, comma-joined in document order (e.g. "5.5,5.6").
	 * Returns null if the request fails, the body does not parse, or no Version element exists.
	 */
	public static String getSupportedVersions(String url) {
		String versions = null;
		try {
			String responseStr = httpGetRequest(url);
			if(responseStr == null) {
				return null;
			}
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			//the response comes from a remote server, so no DOCTYPE (and no external entities) is accepted
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document xmldoc = dBuilder.parse(new InputSource(new StringReader(responseStr)));
			// Merges adjacent text nodes so getTextContent returns each version as one piece.
			xmldoc.getDocumentElement().normalize();
			NodeList nList = xmldoc.getElementsByTagName("Version");
			for (int loop = 0; loop < nList.getLength(); loop++) {
				Node nNode = nList.item(loop);
            	if (versions == null) {
            		versions = nNode.getTextContent();
            	} else {
            		versions += "," + nNode.getTextContent();	
            	}
			}
		} catch (ParserConfigurationException | SAXException | IOException e){
			e.printStackTrace();
		}
		return versions;
	}
	
	/**
	 * Returns the whole body, or null on any exception. readLine drops line terminators and lines
	 * are appended without a separator, so multi-line bodies come back joined on one line.
	 */
	public static String httpGetRequest(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			request.addHeader("User-Agent", "Mozilla/5.0");
			HttpResponse response = client.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder result = new StringBuilder();
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			client.getConnectionManager().shutdown();
			return result.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Changes the given object's network lists in place and returns that same object. Networks
	 * named "none" are never counted as used, and case 1 never removes them.
	 */
	public static _VappBackup filteroutUnwantedNetworks(_VappBackup vAppMetaData_xml) {
		/*
		 * This whole activity is to exclude the unwanted networks from getting backup. Following are checks -
		 * 	1. if any vm don't have any nw then exclude all vapp_nw and org_nw.
		 * 	2. if the nw is not used on vms then exclude it.  
		 * 		2.1 if any of vapp_nw is used on vms then include its parent org_nw too.
		 */
		List<String> vmNwNames_inList = new ArrayList<String>(); //stores all network names found on vms
		for(_VmBackupDetails vmDetail : vAppMetaData_xml.vmDetails) { //Shortlisting all network names.
			// A VM with null Networks counts as having none.
			for(_VmNetworkBackup vmNetwork : vmDetail.Networks == null ? Collections.<_VmNetworkBackup>emptyList() : vmDetail.Networks) {
				// "none" is a placeholder name, not a real network.
				if(!vmNetwork.nwname.equals("none")) {
					vmNwNames_inList.add(vmNetwork.nwname);
				}
			}
		}
		//----------------------------------------------------- Checking case 1 ------------------------------------
		if(vmNwNames_inList.size() == 0) { 
			//----if all vms are having no NWs, delete all VA AND ORG Nws and return.
			Iterator<_VappNwBackup> iter_vAppNw = vAppMetaData_xml.congfiguration.vappNws == null ? Collections.<_VappNwBackup>emptyIterator() : vAppMetaData_xml.congfiguration.vappNws.iterator();
			while (iter_vAppNw.hasNext()) {
				_VappNwBackup vappNw = iter_vAppNw.next();
				if(!vappNw.name.equals("none")){
					iter_vAppNw.remove();
				}
			}
			Iterator<_OrgNwBackup> iter_orgNw = vAppMetaData_xml.congfiguration.orgNws == null ? Collections.<_OrgNwBackup>emptyIterator() : vAppMetaData_xml.congfiguration.orgNws.iterator();
			while (iter_orgNw.hasNext()) {
				_OrgNwBackup orgNw = iter_orgNw.next();
				if(!orgNw.name.equals("none")){
					iter_orgNw.remove();
				}
			}
			return vAppMetaData_xml;
		}
		//----------------------------------------------------------------------------- Checking case 2-----------------
		
		//Keep all networks in table/grid form: their details, their objects and a boolean flag that marks which one is needed and which one is not.
		Table<String, String, String[]> allFoundNw_tab = HashBasedTable.create(); //table to store the details.
		Table<String, String, Boolean> onlyNeededNw_tab = HashBasedTable.create(); //table to store the boolean flags.
		Table<String, String,Object> allFoundNwObjects_tab = HashBasedTable.create(); //table to store object of all nws.
		
		if(vAppMetaData_xml.congfiguration.vappNws != null)
		for(_VappNwBackup vappNw : vAppMetaData_xml.congfiguration.vappNws) {
			// The row key keeps vApp and org networks apart, so one name may exist in both.
			// details holds {id or href, parent name, parent href}; details[1] is used below.
			allFoundNw_tab.put("vAppNw", vappNw.name, new String[] {vappNw.vcloudId, vappNw.parentNwName, vappNw.parentNwHref});
			onlyNeededNw_tab.put("vAppNw", vappNw.name, false);
			allFoundNwObjects_tab.put("vAppNw", vappNw.name, vappNw);
		}
		
		if(vAppMetaData_xml.congfiguration.orgNws != null)
		for(_OrgNwBackup orgNw : vAppMetaData_xml.congfiguration.orgNws) {
			allFoundNw_tab.put("orgNw", orgNw.name, new String[] {orgNw.href, orgNw.parentNwName, orgNw.parentNwHref});
			onlyNeededNw_tab.put("orgNw", orgNw.name, false);
			allFoundNwObjects_tab.put("orgNw", orgNw.name, orgNw);
		}
		
		//Mark all the networks found on vms to their respective boolean flags.
		for (String vmNwName : vmNwNames_inList) {
			if(allFoundNw_tab.contains("vAppNw", vmNwName)) { //if nwname is of vapp_nw
				String[] details = allFoundNw_tab.get("vAppNw", vmNwName);
				onlyNeededNw_tab.put("vAppNw", vmNwName, true);
				//Including parent-nw requirement take cares for its subsequent parent checking as while searching it is already marked as TRUE, so it will be noticed also.
				if(onlyNeededNw_tab.contains("orgNw", details[1])) { //check if parent nw is among the list then include it
					onlyNeededNw_tab.put("orgNw", details[1], true);
				}
			} else if(allFoundNw_tab.contains("orgNw", vmNwName)) { //if the nw found on vm is an org_level nw then mark it.
				onlyNeededNw_tab.put("orgNw", vmNwName, true);
			}
		}
		
		//Now we know what all nws are not needed, so just remove them from final xml. 
		for(Table.Cell<String, String, Boolean> cell : onlyNeededNw_tab.cellSet()) {
			if (cell.getValue()) { //needed nws are kept
				continue;
			}
			switch (cell.getRowKey()) {
			case "vAppNw":
				_VappNwBackup vappNw = (_VappNwBackup) allFoundNwObjects_tab.get("vAppNw", cell.getColumnKey());
				vAppMetaData_xml.congfiguration.vappNws.remove(vappNw);
				break;
			case "orgNw":
				_OrgNwBackup orgNw = (_OrgNwBackup) allFoundNwObjects_tab.get("orgNw", cell.getColumnKey());
				vAppMetaData_xml.congfiguration.orgNws.remove(orgNw);
				break;
			}
		}
		return vAppMetaData_xml;
	}
	
	public static String getVcenterName(String vCenterURL) {
		vCenterURL =  vCenterURL.replace(":443/sdk", "");
		vCenterURL =  vCenterURL.replace(":443", "");
		vCenterURL =  vCenterURL.replace("https://", "");
		vCenterURL =  vCenterURL.replace("http://", "");
		return vCenterURL;
	}
	
	/**
	 * Uses 1024-based units. Below 1024 the raw double is printed, e.g. 512 gives "512.0 bytes".
	 * Otherwise two decimals in the default locale, e.g. 1536 gives "1.50" plus " KB".
	 */
	public static String convertFileSize(double size)
	{
		String strSize = "";
		long kb = 1024;
		long mb = (kb * 1024);
		long gb = (mb * 1024);
		
		Locale currentLocale = Locale.getDefault();
		NumberFormat formatter = NumberFormat.getNumberInstance(currentLocale);
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		
		if (size < kb)
		{
			strSize = size + " bytes";
		}
		else if (size < mb)
		{
			strSize = formatter.format(size / kb) + " KB";
		}
		else if (size < gb)
		{
			strSize = formatter.format(size / mb) + " MB";
		}
		else
		{
			strSize = formatter.format(size / gb) + " GB";
		}
		return strSize;
	}
	 
	 /**
	  * Rewrites the given reference in place and returns it; only the first "api/admin/vdc" is
	  * replaced. Returns null for a null reference or href, or an href without that segment.
	  */
	 public static ReferenceType convertAdminvdcToVdcRef(ReferenceType adminVdcRef) {
		 String adminVdcHref = adminVdcRef == null ? null : adminVdcRef.getHref();
		 if(adminVdcRef == null || adminVdcHref == null || !adminVdcHref.contains("api/admin/vdc")) {
			 return null;
		 }
			 adminVdcHref = adminVdcHref.replaceFirst("api/admin/vdc", "api/vdc");
			 adminVdcRef.setHref(adminVdcHref);
		return adminVdcRef;
	 }
	 
	 /**
	  * Same in-place rewrite in the other direction; only the first "api/vdc" is replaced.
	  */
	 public static ReferenceType convertVdcToAdminVdcRef(ReferenceType vdcRef) {
		 String vdcHref = vdcRef == null ? null : vdcRef.getHref();
		 if(vdcRef == null || vdcHref == null || !vdcHref.contains("api/vdc")) {
			 return null;
		 }
		 vdcHref = vdcHref.replaceFirst("api/vdc", "api/admin/vdc");
		 vdcRef.setHref(vdcHref);
		return vdcRef;
	 }
	 
	 /**
	  * Builds "urn:vcloud:<type>:<uuid>" from the last path segment. A segment like
	  * "vm-aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee" has 5 hyphens and gives
	  * "urn:vcloud:vm:aaaaaaaa-...". A bare UUID has 4 hyphens and takes its type from the segment
	  * before it, e.g. ".../org/<uuid>" gives "urn:vcloud:org:<uuid>". Any other count returns
	  * null.
	  */
	 public static String hrefToId(String href) {
		 if(href == null)
		 {
			 return null;
		 }
		StringBuilder ID = new StringBuilder("urn:vcloud:"); //Initializing Builder
		//Checking and eliminate occurrence for hrefs
		for(int i=0; i<eliminationArray.length; i++) { 
			//Eliminating unwanted Occurrence
			if (href.endsWith(eliminationArray[i])) { //Checking occurrence
				href = href.substring(0, href.lastIndexOf(eliminationArray[i])); //if any; then exclude.
			}
		}
		//Checking occurrence of slash /.
		if(href.charAt(href.length() - 1) == '/') {
			href = href.substring(0,href.length() - 1);
		}
		int occurenceCount = countMatches(href.substring(href.lastIndexOf('/')), "-");  //counting total occurrence of "-" in the href's last part.
		int lastSlashIndex = href.lastIndexOf('/');
		if(occurenceCount == 5) {
			href = href.substring(lastSlashIndex + 1,href.length());
			int index = href.indexOf('-');
			// Only the prefix is lowercased; the UUID part is copied as is.
			ID.append(href.substring(0,index).toLowerCase());
			ID.append(':');
			ID.append(href.substring(index + 1,href.length()));
		} else if (occurenceCount == 4) {
			// The type is the path segment just before the last slash.
			ID.append( href.substring(href.lastIndexOf('/',lastSlashIndex - 1) + 1, lastSlashIndex).toLowerCase());
			ID.append(':');
			ID.append(href.substring(lastSlashIndex + 1,href.length()));	
		} else {
			return null;
		}
		return ID.toString();
	}
	 /**
	     * <p>Counts how many times the substring appears in the larger string.</p>
	     *
	     * <pre>
	     * CloudUtils.countMatches(null, *)       = 0
	     * CloudUtils.countMatches("", *)         = 0
	     * CloudUtils.countMatches("abba", null)  = 0
	     * CloudUtils.countMatches("abba", "")    = 0
	     * CloudUtils.countMatches("abba", "a")   = 2
	     * CloudUtils.countMatches("abba", "ab")  = 1
	     * CloudUtils.countMatches("abba", "xxx") = 0
	     * </pre>
	     *
	     * @param str  the String to check, may be null
	     * @param sub  the substring to count, may be null
	     * @return the number of occurrences, 0 if either String is <code>null</code>
	     */
	    public static int countMatches(String str, String sub) {
	        if (isEmpty(str) || isEmpty(sub)) {
	            return 0;
	        }
	        int count = 0;
	        int idx = 0;
	        // Matches do not overlap: countMatches("aaa", "aa") is 1.
	        while ((idx = str.indexOf(sub, idx)) != -1) {
	            count++;
	            idx += sub.length();
	        }
	        return count;
	    }

	    /**
	     * <p>Checks if the String is empty ("") or null.</p>
	     *
	     * <pre>
	     * CloudUtils.isEmpty(null)      = true
	     * CloudUtils.isEmpty("")        = true
	     * CloudUtils.isEmpty(" ")       = false
	     * CloudUtils.isEmpty("bob")     = false
	     * CloudUtils.isEmpty("  bob  ") = false
	     * </pre>
	     *
	     * @param str  the String to check, may be null
	     * @return <code>true</code> if the String is empty or null
	     */
	    public static boolean isEmpty(String str) {
	        return str == null || str.length() == 0;
	    }
	    
		public static String substringBetween(String str, String open, String close) {
	        if (str == null || open == null || close == null) {
	            return null;
	        }
	        int start = str.indexOf(open);
	        if (start != -1) {
	            // close is searched only after the first open, e.g. ("a[b]c", "[", "]") gives "b".
	            int end = str.indexOf(close, start + open.length());
	            if (end != -1) {
	                return str.substring(start + open.length(), end);
	            }
	        }
	        return null;
	    }
		/**
		 * Overwrites any existing file as UTF-8. Returns false on IOException.
		 */
		public static Boolean writeStringAsFile(String outputString, String fileName) {
			try {
				Files.write(outputString, new File(fileName), Charsets.UTF_8);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		@SuppressWarnings("deprecation")
		public static String readFileAsString(String fileName) {
			String fileContents = null;
			try {
				fileContents = Files.toString(new File(fileName),Charsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fileContents;
		}
}
