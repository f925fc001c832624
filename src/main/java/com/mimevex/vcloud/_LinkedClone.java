/*
 * Records the VM template and vApp template a linked clone came from, each by name and reference,
 * as attributes of a LinkedClone element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("LinkedClone")
 class _LinkedClone {
	@XStreamAsAttribute
	 protected String  vmTemplateName=null;
	@XStreamAsAttribute
	 protected String  vmTemplateRef=null;
	@XStreamAsAttribute
	 protected String vAppTemplateName=null;
	@XStreamAsAttribute
	 protected String vAppTemplateRef;
	public _LinkedClone(){
		vAppTemplateName=null;
	}
}
