/*
 * Describes one media item by name, type, id and link, written as attributes of a MEDIA element;
 * null values are left out.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

//Media
@XStreamAlias("MEDIA")
class _Media{
	@XStreamAsAttribute
	protected String name=null;
	@XStreamAsAttribute
	protected String type=null;
	@XStreamAsAttribute
	protected String id=null;
	@XStreamAsAttribute
	protected String link=null;
	public _Media(){
	}
}
