/*
 * Bundles the firewall, DHCP, NAT, static routing and gateway DHCP services of one network. It has
 * no annotations, so each set service becomes a child element named after its field.
 */
package com.mimevex.vcloud;

class _NetworkServices {
	
		protected _VappFirewallService FirewalServices=null;
	    protected _vAppDHCPservice  DHCPservice=null;
	    protected _VappNatService NATservices=null;
	    protected _vAppStaticRoutingService StaticRoutingService=null;
	    protected _GatewayDhcpService GatewayDhcpService=null;
	    
	    public _NetworkServices(){
	    	
	    }

}
