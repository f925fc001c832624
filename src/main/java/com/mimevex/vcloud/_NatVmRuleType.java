/*
 * Describes a port-level NAT rule aimed at a VM: external IP and port, internal port and protocol.
 * The target is given by vApp-scoped VM id and NIC id, all as string attributes.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("NatVmRuleType")
    class _NatVmRuleType {
    	@XStreamAsAttribute
    	protected String externalIpAddress=null;
    	@XStreamAsAttribute
    	protected String externalPort=null;
    	@XStreamAsAttribute
    	protected String  internalPort =null;
    	@XStreamAsAttribute
    	protected String protocol =null;
    	@XStreamAsAttribute
    	protected String vAppScopedVmId =null;
    	@XStreamAsAttribute
    	protected String vmNicId =null;
    	public _NatVmRuleType(){
    		
    	}
}
