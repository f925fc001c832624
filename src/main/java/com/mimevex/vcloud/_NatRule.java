/*
 * Holds up to five alternative NAT rule shapes as nested child elements. Each one left null is
 * omitted, and nothing here limits how many are set.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("NatRule")
class _NatRule{
	
	protected _NatOneToOneVmRule  natOneToOneVmRule=null;
	protected _GatewayNatRule gatewayNatRule=null;
	protected _OneToOneBasicRule oneToOneBasicRule=null;	
	protected _PortForwardingRule portForwardingRule=null;
	protected _NatVmRuleType natVmRuleType=null;
	public _NatRule(){
	}

}
