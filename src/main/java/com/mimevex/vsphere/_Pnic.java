/*
 * XStream holder for one physical NIC, written as a PNIC element whose scalar fields become
 * attributes.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("PNIC")
class _Pnic {
	@XStreamAsAttribute
	protected String device = null;
	
	@XStreamAsAttribute
	protected String driver =  null;
	
	@XStreamAsAttribute
	protected String key = null;
	
	@XStreamAsAttribute
	protected String macAddress = null;
	
	@XStreamAsAttribute
	protected String pci =  null;
	
	@XStreamAsAttribute
	protected boolean linkDuplex = false;
	
	@XStreamAsAttribute
	protected int SpeedMB =  0;
	
	/**
	 * Implicit, so each link entry is written as a direct PhysicalNicLinkInfo child of PNIC with
	 * no wrapping list element; while null, none is written.
	 */
	@XStreamImplicit
	ArrayList<_PhysicalNicLinkInfo> pnicLinkInfo = null;
	
	public _Pnic(){
		
	}
	
	
	

}
