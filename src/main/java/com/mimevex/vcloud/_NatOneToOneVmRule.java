/*
 * Holds a one-to-one NAT mapping from an external IP address to a VM interface, given by
 * vApp-scoped VM id and NIC id, as XML attributes.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("NatOneToOneVm")
class _NatOneToOneVmRule {
	@XStreamAsAttribute
	protected String externalIpAddress=null;
	@XStreamAsAttribute
	protected String mappingMode=null;
	@XStreamAsAttribute
	protected String vAppScopedVmId=null;
	@XStreamAsAttribute
	protected String vmNicId=null;
	public _NatOneToOneVmRule(){
	}

}
