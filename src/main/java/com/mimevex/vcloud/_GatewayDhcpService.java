/*
 * Groups DHCP pool entries with an enabled flag for XStream. Each pool is written as a repeated
 * child element, with no wrapping list element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("StaticRoutingService")
	class _GatewayDhcpService {
		@XStreamAsAttribute
		protected String isEnabled=null;
		@XStreamImplicit(itemFieldName = "StaticRoute")
		protected List<_DhcpPoolServiceType> DhcpPoolService =null;
		
		public _GatewayDhcpService(){
			isEnabled=null;
		}
		
		/**
		 * Creates the list on the first call, so no pool elements appear in the XML until a pool
		 * is added; duplicates and nulls are appended as given.
		 */
		public void addDhcpPoolService(_DhcpPoolServiceType _dhcpPoolService) {
			if (DhcpPoolService == null) {
				DhcpPoolService = new ArrayList<_DhcpPoolServiceType>();
			}
			DhcpPoolService.add(_dhcpPoolService);
		}
	
		
}
