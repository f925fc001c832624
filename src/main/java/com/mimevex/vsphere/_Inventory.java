/*
 * XStream data holder for one inventory entity, written as a VMEntity element whose fields all
 * become attributes under their aliased names, except type, which is left out of the XML.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("VMEntity")
class _Inventory{
	 @XStreamAsAttribute
	 @XStreamAlias("EntityType")
	 int entityType;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("EntityValue")
	 String objName;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("EntityName")
	 String objString;
	 
	 /**
	  * With no alias, the attribute takes the field name VmName exactly as spelled.
	  */
	 @XStreamAsAttribute
	 String VmName;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("biosUuid")
	 String objUuid;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("VmUuid")
	 String instanceUuid;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("VmMoref")
	 String VmMoref;
	 
	 @XStreamAsAttribute
	 @XStreamAlias("HierarchyLevel")
	 int hierarchicalLevel;
	 
	 /**
	  * Also unaliased, so it is written as vmGuestOsId.
	  */
	 @XStreamAsAttribute
	 String vmGuestOsId;
	 
	 @XStreamOmitField
	 String type;
	 
}
