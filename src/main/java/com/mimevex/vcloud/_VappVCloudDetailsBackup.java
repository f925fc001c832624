/*
 * Records the organization, orgVdc and vApp a backup came from, each by name and ID, as XML
 * attributes. The class has no alias, so its element takes the name of the field that refers to
 * it.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

class _VappVCloudDetailsBackup { 	
	    @XStreamAsAttribute
        protected String orgName;
	    @XStreamAsAttribute
	    protected String orgID=null;
	    @XStreamAsAttribute
	    protected String orgVdcName; 
	    @XStreamAsAttribute
	    protected String orgVdcID;
	    @XStreamAsAttribute
	    protected String vAppName;
	    @XStreamAsAttribute
	    protected String vAppID; 
        
        public _VappVCloudDetailsBackup(){
        	  orgName=null;
              orgVdcName=null; 
              orgVdcID=null;
              vAppName=null;
              vAppID=null;            	
        }
}
