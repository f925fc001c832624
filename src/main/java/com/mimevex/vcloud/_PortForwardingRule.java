/*
 * Forwards an external IP address and port to an internal address and port for one protocol. All
 * values are stored as string attributes of a PortForwarding element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("PortForwarding")
class _PortForwardingRule {
	@XStreamAsAttribute
	protected String externalIpAddress=null;
    @XStreamAsAttribute
    protected String externalPort=null;
    @XStreamAsAttribute
    protected String internalIpAddress=null;
    @XStreamAsAttribute
    protected String internalPort=null;
    @XStreamAsAttribute
    protected String protocol=null;
	public _PortForwardingRule(){
	}

}
