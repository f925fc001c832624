/*
 * XStream holder that groups routes under one RouteTableInfo element, writing IPv4 and IPv6
 * entries as direct children through implicit lists.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("RouteTableInfo")
class _RouteTableInfo {
	@XStreamImplicit
	protected ArrayList<_Ipv4Route> ipv4route =  null;
	
	@XStreamImplicit
	protected ArrayList<_Ipv6Route> ipv6route = null;
	
	public _RouteTableInfo(){
		
	}

}
