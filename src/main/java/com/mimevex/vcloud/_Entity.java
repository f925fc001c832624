/*
 * One VM entry in the inventory XML, filled by GuiListing.vCloudListing; every field is written as
 * an attribute of an Entity element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Entity")
class _Entity {
	
	@XStreamAsAttribute
	protected String name = null;
	@XStreamAsAttribute
	protected String status = null;
	@XStreamAsAttribute
	protected String id = null;
	@XStreamAsAttribute
	protected String link = null;
	@XStreamAsAttribute
	protected String vmMoRef = null;
	@XStreamAsAttribute
	protected String vCenterName = null;
	
}
