/*
 * Gives one IP address range by start and end address, as attributes of an IpRange element;
 * nothing checks the order or format of the addresses.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

 @XStreamAlias("IpRange")
 class _NwIpRange {
           @XStreamAsAttribute
           protected String startAddr=null;
           @XStreamAsAttribute
           protected String endAddr=null;
           public _NwIpRange(){
        	    
           }
       }
