/*
 * Gathers a vApp's configuration for backup: cloud details, lease details, and lists of VM startup
 * entries, vApp networks and organization networks. Each list stays null until its add method is
 * first called. None carry XStream annotations, so each appears as a wrapped child list named
 * after its field.
 */
package com.mimevex.vcloud;

import java.util.ArrayList;
import java.util.List;

class _VappConfigBackup {
	protected _VappVCloudDetailsBackup vcloud=null;
	protected _VappLeaseDetailsBackup lease=null;	
	protected List <_VmStartupInfoBackup> VmStartupInfo=null;           
	protected List <_VappNwBackup> vappNws=null;  
	protected List <_OrgNwBackup> orgNws;
	
	public void addStartupItem( _VmStartupInfoBackup startupItem ) {	   
        	   if ( VmStartupInfo == null ){
        		   VmStartupInfo = new ArrayList <_VmStartupInfoBackup> ();}
        	   VmStartupInfo.add(startupItem);
    	} 
			public void addVappNw( _VappNwBackup vappnw ) {	   
        	   if ( vappNws == null ){
        		   vappNws = new ArrayList <_VappNwBackup> ();}
        	   vappNws.add(vappnw);
    	} 
	
			public void addOrgNw(_OrgNwBackup orgnw) {
				if ( orgNws == null ){
	        		   orgNws = new ArrayList <_OrgNwBackup> ();}
	        	   orgNws.add(orgnw);
			}
}
