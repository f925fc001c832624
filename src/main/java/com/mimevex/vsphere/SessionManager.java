package com.mimevex.vsphere;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Timer;

public class SessionManager {
    ServiceInstance si;
    Timer sessionTimer = null;
    SessionExtender sessionExtd = null;
    /**
     * Minutes. Example: 10 * 60 * 1000 gives 600000 ms for both the first delay and the period.
     */
    static final int DELAY = 10;

    // Logins into the ESX/ vCenter server
    public ServiceInstance connect(String urlStr, String username, String password)
            throws RemoteException, MalformedURLException {
        // Logs out any previous session and cancels its keep-alive before logging in again.
        endSession();
        // creates a new si object
        si = new ServiceInstance(new URL(urlStr), username, password, true);

        System.out.println(this.getClass().getSimpleName() + " :: connect, ApiType --> "
                + si.getAboutInfo().apiType + ", AboutInfo --> " + si.getAboutInfo().apiVersion);
        openSession();
        // returns the current service instance
        return si;
    }

    // Starts a timer task that periodically calls the ESX/ vCenter server
    // to keep the session alive.
    private void openSession() {

        if (sessionExtd != null) {
            closeSession();
        }
        // Each open creates a new non-daemon Timer, whose thread keeps the JVM alive until it is
        // cancelled.
        sessionTimer = new Timer();
        sessionExtd = new SessionExtender(si);
        sessionTimer.scheduleAtFixedRate(sessionExtd, (DELAY * 60 * 1000), (DELAY * 60 * 1000));
    }

    // Cancels the keep-alive timer task.
    private void closeSession() {
        if (sessionExtd != null) {
            try {
                sessionExtd.cancel();
                // Cancelling the Timer also ends its thread.
                sessionTimer.cancel();
            } catch (Exception e) {
            }
        }
    }

    // Ends the session with the ESX/ vCenter sever.
    protected void endSession() {

        if (si != null) {
            closeSession();
            // Stops the keep-alive before logging out, so no ping runs on a closed session.
            si.getServerConnection().logout();
        }
        si = null;
    }
}
