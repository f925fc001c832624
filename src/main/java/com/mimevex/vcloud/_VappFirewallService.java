/*
 * Holds a firewall service's enabled flag, default action and default-action logging setting as
 * attributes. Its rules are written as repeated FirewallRule children.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

class _VappFirewallService {
     @XStreamAsAttribute
	protected String isEnabled=null;
     @XStreamAsAttribute
	protected String defaultAction=null;
	@XStreamAsAttribute
	protected String isLogDefaultAction=null;
	
	@XStreamImplicit(itemFieldName="FirewallRule")
	protected List <_FirewallRule> FirewallRules=null;  
	public _VappFirewallService(){
		
		 isEnabled=null;
	  defaultAction=null;
	isLogDefaultAction=null;	
	}
	 /**
	  * Creates the rule list on the first call and appends in call order, so the rules appear in
	  * the XML in the order they were added.
	  */
	 public void addFirewallRule ( _FirewallRule _fwall ) {
		   	   if ( FirewallRules  == null){
	               FirewallRules = new ArrayList <_FirewallRule> ();}
				   FirewallRules.add (_fwall);
       }                                            
}
