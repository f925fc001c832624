/*
 * Captures one vApp network for backup as a vAppNw element. Its string attributes cover identity,
 * fence mode, DNS, gateway and netmask, deployment and inheritance flags, the parent network and
 * the router external IP. IP ranges are appended through addIpRange, and the network services
 * bundle is attached as a nested object, so firewall, DHCP, NAT and routing details sit under this
 * network in the XML. Null fields are omitted, so a network using only some settings writes only
 * those.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("vAppNw")  
class _VappNwBackup {
	@XStreamAsAttribute 
	protected String name;
	@XStreamAsAttribute
	protected String description;
	@XStreamAsAttribute
	protected String href;
	@XStreamAsAttribute 
	protected String vcloudId;
	@XStreamAsAttribute 
	protected String fenceMode;
	@XStreamAsAttribute 
	protected String DNS1; 
	@XStreamAsAttribute 
	protected String DNS2; 
	@XStreamAsAttribute 
	protected String  DNSsuffix; 
	@XStreamAsAttribute 
	protected String gateway; 
	@XStreamAsAttribute 
	protected String Netmask;
	@XStreamAsAttribute 
	protected String isEnabled; 
	@XStreamAsAttribute 
	protected String isDeployed; 
	@XStreamAsAttribute 
	protected String isInherited;
	@XStreamAsAttribute 
	protected String parentNwName; 
	@XStreamAsAttribute 
	protected String parentNwHref;
	@XStreamAsAttribute 
	protected String parentNwID;
	@XStreamAsAttribute
	protected String isBackwardCompatibilityMode;
	@XStreamAsAttribute
	protected String routerExternalIP;
	@XStreamAsAttribute
	protected String isRetainNetInfoAcrossDeployments;

            /**
             * This list is not implicit, so ranges are written under an IpRanges wrapper; it stays
             * null, and absent from the output, until addIpRange runs.
             */
            protected List<_NwIpRange> IpRanges = null;                                    
            /**
             * Has no annotation, so when set it becomes a child element named after the field and
             * holds the per-service settings.
             */
            protected _NetworkServices networkServices=null;
            public _VappNwBackup(){
            	name=null;
                description=null;
                href=null;
                vcloudId=null;
                fenceMode=null;
                DNS1=null; 
                DNS2=null; 
                DNSsuffix=null; 
                gateway=null; 
              isEnabled=null;
            isInherited=null;
                Netmask=null;
                parentNwName=null;
                parentNwHref=null; 
                parentNwID=null;
                isDeployed=null;
                isBackwardCompatibilityMode=null;
                routerExternalIP=null;
                isRetainNetInfoAcrossDeployments=null;
            }	
            
			  /**
			   * Appends in call order and keeps duplicates.
			   */
			  public void addIpRange ( _NwIpRange _ip) {	   
		          	   if ( IpRanges  == null ){
		          		   IpRanges  = new ArrayList < _NwIpRange > ();}
	          	   IpRanges.add( _ip );
	          	   
          	} 

}
