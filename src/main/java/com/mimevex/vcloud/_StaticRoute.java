/*
 * Describes one static route: a name, interface detail, destination network and next-hop IP. The
 * gateway interface is given separately by name and href, all as string attributes.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

//Static route table

@XStreamAlias("StaticRoute")
class _StaticRoute {
	@XStreamAsAttribute
	protected String name=null;
	@XStreamAsAttribute
	protected String interfaceDetail=null;
	@XStreamAsAttribute
	protected String network =null;
	@XStreamAsAttribute
	protected String nextHopIp=null;
	@XStreamAsAttribute
	protected String gatewayInterfaceName=null;
	@XStreamAsAttribute
	protected String gatewayInterfaceHref=null;
	public _StaticRoute(){
		
	}
}
