/*
 * Carries one gateway NAT rule as string attributes, mapping an original IP and port on an
 * interface to a translated IP and port. Null fields are omitted.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("GatewayNat")
class _GatewayNatRule{
	@XStreamAsAttribute
	 protected String icmpSubType =null;
	@XStreamAsAttribute
	 protected String protocol =null;
	@XStreamAsAttribute
	 protected String originalIp =null;
	@XStreamAsAttribute
	 protected String originalPort =null;
	@XStreamAsAttribute
     protected String translatedIp =null;
	@XStreamAsAttribute
	 protected String  translatedPort=null;
	@XStreamAsAttribute
	 protected String interfaceName=null;
	/**
	 * The interface is stored by both name and href, and the two are never checked against each
	 * other.
	 */
	@XStreamAsAttribute
     protected String interfaceHref =null;
	public _GatewayNatRule(){
	}
}
