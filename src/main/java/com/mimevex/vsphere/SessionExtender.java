/*
 * Timer task that queries the server clock on each run and ignores any failure, so the session
 * sees periodic traffic.
 */
package com.mimevex.vsphere;

import com.vmware.vim25.mo.ServiceInstance;

import java.util.TimerTask;

class SessionExtender extends TimerTask {
    private ServiceInstance si = null;

    public SessionExtender(ServiceInstance si) {
        this.si = si;
    }

    @Override
    public void run() {
        try {
            si.getServerClock();
        } catch (Exception e) {
        }
    }
}
