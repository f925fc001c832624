/*
 * Stores runtime and storage lease lengths as text, written as attributes of a Lease element.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Lease")
class _VappLeaseDetailsBackup {
	@XStreamAsAttribute
	protected String runtimeleaseInSec=null;
	@XStreamAsAttribute
	protected String storageleaseInSec=null;
	public _VappLeaseDetailsBackup(){
	}

}
