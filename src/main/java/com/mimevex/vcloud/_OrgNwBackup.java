/*
 * Captures one organization network's settings for backup as attributes of an orgNw element:
 * identity, fence mode, parent network, DNS, gateway and netmask. Callers set the fields directly,
 * then append IP ranges one at a time through addIpRange. Every value is a string, and any left
 * null is omitted from the XML.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("orgNw")
  class _OrgNwBackup {
    	@XStreamAsAttribute 
    	protected String name;
    	@XStreamAsAttribute 
    	protected String description;
    	@XStreamAsAttribute 
    	protected String isEnabled;
    	@XStreamAsAttribute
    	protected String href;
    	@XStreamAsAttribute 
    	protected String vclouddRef;
    	@XStreamAsAttribute 
    	protected String fenceMode;
    	@XStreamAsAttribute 
    	protected String parentNwName; 
    	@XStreamAsAttribute
    	protected String parentNwHref;
    	@XStreamAsAttribute 
    	protected String parentNwID;
    	@XStreamAsAttribute 
    	protected String DNS1; 
    	@XStreamAsAttribute 
    	protected String DNS2; 
    	@XStreamAsAttribute 
    	protected String DNSsuffix; 
    	@XStreamAsAttribute 
    	protected String gateway; 
    	@XStreamAsAttribute 
    	protected String Netmask;
    	@XStreamAsAttribute 
    	protected String backwardCompatibilityMode; 
    	
           /**
            * This list is not marked implicit, so when present it is written as an IpRanges
            * element wrapping one child per range. It stays null until the first range is added.
            */
           protected List<_NwIpRange> IpRanges = null;  
            public _OrgNwBackup(){
            	 name=null;
                 description=null;
                 href=null;
                 vclouddRef=null;
                 fenceMode=null;
                 DNS1=null; 
                 DNS2=null; 
                 DNSsuffix=null; 
                 gateway=null; 
                 isEnabled=null;
                 Netmask=null;
                 parentNwName=null;
                 parentNwHref=null;
                 parentNwID=null;
                 backwardCompatibilityMode=null;
                 
               	}
          
                                                    
/**
 * Appends ranges in call order and keeps duplicates; the list only exists after the first call.
 */
public void addIpRange ( _NwIpRange _ipRange ) {
			    	   if ( IpRanges  == null){
                           IpRanges = new ArrayList <_NwIpRange> ();}
			    	   
			    	   IpRanges.add (_ipRange);
			      } 
}
