/*
 * Identifies a vApp template by name, id and link, written as attributes of a vAppTemplate
 * element; null values are omitted.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

 @XStreamAlias("vAppTemplate")
 class _VappTemplate{
	 @XStreamAsAttribute
	 protected String  name = null;
	 @XStreamAsAttribute
	 protected String id = null;
	 @XStreamAsAttribute 
	 protected String  link = null;
	 
	 public _VappTemplate(){
	 }
	 
}
