/*
 * Maps an external IP address to an internal one with a mapping mode, written as attributes of a
 * OneToOneBasic element; null fields are skipped.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("OneToOneBasic")
class _OneToOneBasicRule {
	@XStreamAsAttribute
	protected String externalIpAddress=null;
	@XStreamAsAttribute
	protected String internalIpAddress=null;
	@XStreamAsAttribute
	protected String mappingMode=null;
	public _OneToOneBasicRule(){
		
	}
}
