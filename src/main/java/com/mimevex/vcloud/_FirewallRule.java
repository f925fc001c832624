/*
 * Holds one firewall rule as flat string attributes of a FirewallRule element for XStream, so
 * flags, ports and protocol choices are all kept as text. Fields left null are left out of the
 * XML. Other code in the package fills the fields one by one and passes the rule to a firewall
 * service's addFirewallRule.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

//Firewall rules

@XStreamAlias("FirewallRule")
class _FirewallRule {
	@XStreamAsAttribute
	protected String firewallID=null;
	@XStreamAsAttribute
	protected String description =null;
	@XStreamAsAttribute
	protected String destinationIp =null;
	@XStreamAsAttribute
	protected String destinationPortRange=null;
	@XStreamAsAttribute
	protected String direction =null;
	@XStreamAsAttribute
	protected String icmpSubType =null;
	@XStreamAsAttribute
	protected String destinationPort =null;
	@XStreamAsAttribute
	protected String sourcePort =null;
	@XStreamAsAttribute
	protected String isEnableLogging =null;
	@XStreamAsAttribute
	protected String isEnabled =null;
	@XStreamAsAttribute
	protected String policy =null;
	@XStreamAsAttribute
	protected String sourceIp =null;
	@XStreamAsAttribute
	protected String sourcePortRange=null;
	/**
	 * Protocol is split across four separate flag strings, and nothing here keeps them exclusive,
	 * so whoever fills the rule decides which are set.
	 */
	@XStreamAsAttribute
	protected String protocolIsAny=null;
	@XStreamAsAttribute
	protected String protocolIsICMP=null;
	@XStreamAsAttribute
	protected String protocolIsTCP=null;
	@XStreamAsAttribute
	protected String protocolIsUDP=null;
	@XStreamAsAttribute
	protected String destinationVmIpType=null;
	@XStreamAsAttribute
	protected String destinationVmNicId=null;
	@XStreamAsAttribute
	protected String destinationVmVAppScopedVmId=null;
	
	public _FirewallRule(){
		icmpSubType =null;
		destinationPort=null;
		sourcePort=null;
	    destinationVmIpType =null;
	    destinationVmNicId =null;
	    destinationVmVAppScopedVmId =null;
	   
	}
}
