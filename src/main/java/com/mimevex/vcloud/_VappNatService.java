/*
 * Describes a NAT service by its enabled flag, NAT type, policy and external IP, with rules added
 * through addNatRule.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

class _VappNatService {
	@XStreamAsAttribute
	protected String isEnabled=null;
	@XStreamAsAttribute
	protected String natType=null;
	@XStreamAsAttribute
	protected String policy=null;
	@XStreamAsAttribute
	protected String externalIP=null;
	
	/**
	 * This list is not implicit, so rules are written inside a NatRules wrapper element; it stays
	 * null until the first rule is added.
	 */
	protected List <_NatRule> NatRules =null;  
	

	public _VappNatService(){
		     isEnabled=null;
		 natType=null;
		  policy=null;
		externalIP=null;
	
	}
	
	public void addNatRule(_NatRule _natRule){
		if (NatRules == null ){
			NatRules = new ArrayList <_NatRule> ();
		}
		NatRules.add (_natRule);
	}
    
}
