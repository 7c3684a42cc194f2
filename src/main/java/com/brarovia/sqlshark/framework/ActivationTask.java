/*
 * Runs on its own thread to send an activation code to a remote HTTPS endpoint as the actkey
 * parameter of a GET request. It writes the reply body straight into the owning LicenseManager's
 * activationKey field. A reply containing "Invalid", or any exception, sets the owner's
 * activationFailed flag instead. LicenseManager.activate waits on this thread and then reads those
 * two fields.
 */
package com.brarovia.sqlshark.framework;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.http.Method;
import org.jdesktop.http.Request;
import org.jdesktop.http.Response;
import org.jdesktop.http.Session;

/**
 * Submits an activation token to a remote server
 */
final class ActivationTask implements Runnable {
    private LicenseManager owner;
    private String activationKey;
    
    ActivationTask(LicenseManager owner, String activationKey) {
        this.owner = owner;
        this.activationKey = activationKey;
    }
    
    public final void run() {
        Session s = new Session();
        s.setSslSecurityLevel(Session.SecurityLevel.High);
        try {
            Request r = new Request("https://activation.example/_SSActVerify.php");
            r.setMethod(Method.GET);
            r.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; .NET CLR 3.0.04506; MS-RTC LM 8)");
            r.setParameter("actkey", activationKey);
            Response res = s.execute(r);
            // The body is stored even when it reports a failure, so activationKey is non-null
            // after any reply and callers must check activationFailed as well.
            owner.activationKey = res.getBody();
            if (owner.activationKey.indexOf("Invalid") != -1) owner.activationFailed = true;
            return;
        } catch (Exception e) {
            owner.activationFailed = true;
            Logger.getLogger("com.brarovia.sqlshark").log(Level.SEVERE, "activateProduct_Auto activation thread", e);
            return;
        }
    }            
}
