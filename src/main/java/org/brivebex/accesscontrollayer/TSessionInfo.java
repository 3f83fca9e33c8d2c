/*
 * Holds one client's access-control session state: a validity window in milliseconds, sets of
 * presented, denied and missing credential strings, a per-service cache of decision strings, and
 * the remote party's certificate. IAccessServer creates one per session ID with the manager's
 * validity length, stores the validated client certificate and its representation here, and checks
 * isValidAccordingtoCurrentTime on each load. All accessors except the session-ID pair synchronize
 * on the instance, so threads sharing a session see consistent state.
 */
package org.brivebex.accesscontrollayer;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.jce.PrincipalUtil;

public class TSessionInfo implements Serializable {

    private String sessionID = null;
    private long sessionStartTime;				//The time in milliseconds
    private long sessionValidityNotAfter; 		//The time in milliseconds
    private HashSet<String> storedPresentedCredentials = null;
    private HashSet<String> storedDeniedCredentials = null;
    private HashSet<String> storedMissingCredentials = null;
    /**
     * Hashtable rejects null keys and values, so caching a decision with a null service or
     * decision throws NullPointerException.
     */
    private Hashtable<String, String> cachedDecisions = null;
    private Certificate remotePartCertificate = null;

    /**
     * Starts the window now and ends it sessionTimeValidity milliseconds later; for example, a
     * validity of 60000 gives a window of one minute from construction.
     */
    public TSessionInfo(long sessionTimeValidity) {
        this.sessionStartTime = Calendar.getInstance().getTimeInMillis();
        this.sessionValidityNotAfter = sessionStartTime + sessionTimeValidity;
        this.storedPresentedCredentials = new HashSet<String>();
        this.storedDeniedCredentials = new HashSet<String>();
        this.storedMissingCredentials = new HashSet<String>();
        this.cachedDecisions = new Hashtable<String, String>();
    }

    /**
     * Takes absolute window bounds in milliseconds instead of deriving the end from the current
     * time.
     */
    public TSessionInfo(long sessionValidNotBefore, long sessionValidNotAfter) {
        this.sessionStartTime = sessionValidNotBefore;
        this.sessionValidityNotAfter = sessionValidNotAfter;
        this.storedPresentedCredentials = new HashSet<String>();
        this.storedDeniedCredentials = new HashSet<String>();
        this.storedMissingCredentials = new HashSet<String>();
        this.cachedDecisions = new Hashtable<String, String>();
    }

    public synchronized String getCachedAccessDecision(String service) {
        return cachedDecisions.get(service);
    }

    public synchronized void cacheAccessDecision(String service, String decision) {
        cachedDecisions.put(service, decision);
    }

    /**
     * Returns null when no certificate is stored or when extracting the subject fails, including a
     * non-X509 certificate failing the cast, so log callers never see an exception.
     */
    public synchronized String getRemoteEntityDN() {
        if (remotePartCertificate == null) {
            return null;
        }
        try {
            return PrincipalUtil.getSubjectX509Principal((X509Certificate) this.remotePartCertificate).getName();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized Certificate getRemotePartCertificate() {
        return this.remotePartCertificate;
    }

    public synchronized void setRemotePartCertificate(Certificate remotePartCertificate) {
        this.remotePartCertificate = remotePartCertificate;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Time constraint
     */
    public synchronized boolean isValidAccordingtoCurrentTime() {
        // Expiry has side effects: the three credential sets are emptied and the window slides
        // forward with its original length, while cached decisions and the certificate remain. For
        // example, start 1000 and end 61000 checked at 70000 keep a length of 60000, giving start
        // 70000, end 130000, and a result of false.
        if (System.currentTimeMillis() > this.sessionValidityNotAfter) {
            storedPresentedCredentials.clear();
            storedDeniedCredentials.clear();
            storedMissingCredentials.clear();

            long sessionTimeValidity = this.sessionValidityNotAfter - this.sessionStartTime;
            sessionStartTime = Calendar.getInstance().getTimeInMillis();
            sessionValidityNotAfter = sessionStartTime + sessionTimeValidity;
            return false;
        } else {
            return true;
        }
    }

    public synchronized void addPresentedCredential(String cred) {
        storedPresentedCredentials.add(cred);
    }

    public synchronized void addDeniedCredential(String cred) {
        storedDeniedCredentials.add(cred);
    }

    public synchronized void addMissingCredential(String cred) {
        storedMissingCredentials.add(cred);
    }

    public synchronized long getSessionStartTime() {
        return this.sessionStartTime;
    }

    public synchronized long getSessionValidityNotAfter() {
        return this.sessionValidityNotAfter;
    }

    /**
     * Copies are returned so callers can neither alter the sets nor iterate them outside the lock;
     * order follows the HashSet and duplicates have already collapsed.
     */
    public synchronized List<String> getStoredPresentedCredentials() {
        return new ArrayList<String>(storedPresentedCredentials);
    }

    public synchronized List<String> getStoredDeniedCredentials() {
        return new ArrayList<String>(storedDeniedCredentials);
    }

    public synchronized List<String> getStoredMissingCredentials() {
        return new ArrayList<String>(storedMissingCredentials);
    }
}
