/*
 * Holds DHCP pool settings as string fields that XStream writes as attributes of one element,
 * whose name comes from the class alias, StaticRoute.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("StaticRoute")
class _DhcpPoolServiceType {

	@XStreamAsAttribute
	protected String isEnabled = null;
	@XStreamAsAttribute
	protected String defaultLeaseTime = null;
	@XStreamAsAttribute
	protected String highIpAddress = null;
	@XStreamAsAttribute
	protected String lowIpAddress = null;
	@XStreamAsAttribute
	protected String maxLeaseTime = null;
	@XStreamAsAttribute
	protected String networkName = null;
	@XStreamAsAttribute
	protected String networkHref = null;
}
