/*
 * Timer task whose every run asks the vCloud client to extend its current session.
 */
package com.mimevex.vcloud;

import com.vmware.vcloud.sdk.VcloudClient;

import java.util.TimerTask;

class VclientSession extends TimerTask
{

	private VcloudClient vClient =  null;

	public VclientSession(VcloudClient vClient) {
		this.vClient = vClient;
	}

	@SuppressWarnings("deprecation")
	public void run() {
		vClient.extendSession();
	}
}
