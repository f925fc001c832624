/*
 * Lists a vApp by name, id and link as attributes, with its _Entity objects written as repeated VM
 * child elements.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

 @XStreamAlias("vApp")
 class _Vapp{
	 @XStreamAsAttribute
	 protected String  name = null;
	 @XStreamAsAttribute
	 protected String id = null;
	 @XStreamAsAttribute
	 protected String  link = null;
	 @XStreamImplicit(itemFieldName="VM")
	    protected List <_Entity> entity = null; 
	 //tag = vApp, values: name, id, link
	 
	 public _Vapp(){
	 }
	 
	 /**
	  * Creates the VM list on the first call, so a vApp with no VMs added emits no VM elements.
	  */
	 public void addVM(_Entity _entity) {
		 if (entity == null) {
			 entity = new ArrayList<_Entity>();
			 }
		 entity.add(_entity);
		 }
	 
}
