/*
 * XStream holder for one IPv6 route, written as an Ipv6RouteTable element with four attributes;
 * unset fields keep null or zero.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Ipv6RouteTable")
class _Ipv6Route {
	@XStreamAsAttribute
	protected String  deviceName = null;
	
	@XStreamAsAttribute
	protected String gateway = null;
	
	@XStreamAsAttribute
	protected String network = null;
	
	@XStreamAsAttribute
	protected int prefixLength = 0;
	
	public _Ipv6Route(){
		
	}

}
