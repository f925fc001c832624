/*
 * Keeps a vCloud login alive: a Timer runs a VclientSession every DELAY minutes, starting one
 * interval after construction, until closeSession cancels both.
 */
package com.mimevex.vcloud;

import com.vmware.vcloud.sdk.VcloudClient;

import java.util.Timer;

public class SessionManager {
	Timer cloudTimer = null;
	VclientSession vSession = null;
	final static int DELAY = 10; // session extension interval in minutes
	
	public SessionManager(VcloudClient vClient) {
		cloudTimer = new Timer();
		vSession = new VclientSession(vClient);
		// Both arguments are 10 * 60000 = 600000 ms.
		cloudTimer.scheduleAtFixedRate(vSession, DELAY * 60000, DELAY * 60000);
	}
	
	public void closeSession()
	{
		if (vSession != null) {			
			vSession.cancel();
			cloudTimer.cancel();
		}
	}
}
