package org.brivebex.accesscontrollayer;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.brivebex.credentiallayer.CertificateLogical;
import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;

/**
 * Base class that wires an IAccessManager to an AccessControlManager and keeps one TSessionInfo
 * per session ID. Session storage goes through the overridable closeSession, loadTSessionInfo and
 * saveTSessionInfo, which by default use an in-memory map.
 */
public abstract class IAccessServer {

    private Logger logger = Logger.getLogger(IAccessServer.class.getName());
    private IAccessManager iAccessManager = null;
    private AccessControlManager accessControlManager = null;
    private HashMap<String, TSessionInfo> clientSessionObjects = new HashMap<>();

    /**
     * To create an IAccessServer it is necessary an instance of intialized
     * IAccessManager
     *
     * @param iAccessManager
     * @throws Exception
     */
    public IAccessServer(IAccessManager iAccessManager) throws Exception {
        // The manager is initialised before the AccessControlManager is built from it, so that
        // object always receives an initialised manager.
        if (!iAccessManager.isInitiated()) {
            iAccessManager.init();
        }
        this.iAccessManager = iAccessManager;
        accessControlManager = new AccessControlManager(iAccessManager);
    }

    public IAccessManager getIAccessManager() {
        return this.iAccessManager;
    }

    public CredentialResponse getAuthorization(String requestedService,
            String sessionId, Subject subject) {
        TSessionInfo sessionInfo = getTSessionInfo(sessionId, subject);
        // A null requested credential and empty presented and denied lists mean the caller brings
        // no credentials of its own; only what the session already holds can count.
        CredentialResponse credResp = accessControlManager.lookForLocalCredentialOnServer(requestedService, null, new ArrayList<Credential>(), new ArrayList<String>(), sessionInfo);
        // The session is saved after the lookup so that any change made to it while deciding is
        // kept. A null session, which happens when there is no session ID, is never stored.
        if (sessionInfo != null) {
            saveTSessionInfo(sessionInfo);
        }
        // The DN is null when there is no session or no validated client certificate, and the log
        // then shows "null".
        String remoteEntityDN = sessionInfo != null ? sessionInfo.getRemoteEntityDN() : null;
        // Any result other than "granted", compared without regard to case, is logged as not
        // authorized.
        if (credResp.getResult().equalsIgnoreCase("granted")) {
            logger.info(remoteEntityDN + ": Request <" + requestedService + "> is authorized.");
        } else {
            logger.info(remoteEntityDN + ": Request <" + requestedService + "> has NOT been authorized.");
        }
        return credResp;
    }

    public CredentialResponse getAuthorization(String requestedService,
            String requestedCredential, List<Credential> presentedCredentials,
            List<String> deniedCredentials, String sessionId, Subject subject) {
        TSessionInfo sessionInfo = getTSessionInfo(sessionId, subject);
        CredentialResponse credResp = accessControlManager.lookForLocalCredentialOnServer(requestedService, requestedCredential, presentedCredentials, deniedCredentials, sessionInfo);
        if (sessionInfo != null) {
            saveTSessionInfo(sessionInfo);
        }
        return credResp;
    }

    /**
     * Returns null when sessionId is null. The client identity is read from the Subject only for a
     * new session or one that has just expired; otherwise the stored session is reused as it is.
     */
    private TSessionInfo getTSessionInfo(String sessionId, Subject subject) {
        logger.info("--------------------- getTSessionInfo() ---------------------");
        TSessionInfo sessionInfo = null;
        if (sessionId != null) {
            sessionInfo = loadTSessionInfo(sessionId);
            if (sessionInfo == null) {
                logger.info("Access control session info was not stored. Creating a new one.");
                sessionInfo = new TSessionInfo(iAccessManager.getSessionTimeValidity());
                sessionInfo.setSessionID(sessionId);
                obtainAndValidateClientIdentity(sessionInfo, subject);
            } else if (!sessionInfo.isValidAccordingtoCurrentTime()) {
                logger.warning("SessionInfo expired. Information was reset: " + sessionInfo.getSessionID());
                // The stale entry is removed from the store, and a new session under the same ID
                // takes its place; the caller saves it.
                closeSession(sessionInfo.getSessionID());
                sessionInfo = new TSessionInfo(iAccessManager.getSessionTimeValidity());
                sessionInfo.setSessionID(sessionId);
                obtainAndValidateClientIdentity(sessionInfo, subject);
            } else {
                logger.info("IAccess session info loaded successfully");
            }
        } else {
            logger.severe("TSessionInfo can not be recovered without Metro SessionID");
        }
        logger.info("-------------------------------------------------------------");
        return sessionInfo;
    }

    /**
     * Uses the first X509Certificate found among the Subject's public credentials, in that set's
     * iteration order. If there is no Subject, no certificate or no valid certificate, the session
     * keeps no presented credential and no remote certificate.
     */
    private void obtainAndValidateClientIdentity(TSessionInfo sessionInfo, Subject subject) {
        X509Certificate certificate = null;
        if (subject == null) {
            logger.warning("The client has not presented any X509Certificate");
        } else {
            for (Object pc : subject.getPublicCredentials()) {
                if (pc instanceof X509Certificate) {
                    certificate = (X509Certificate) pc;
                    break;
                }
            }
            if (certificate == null) {
                logger.warning("The client has not presented any X509Certificate");
            } else {
                CertificateManager certificateManager = iAccessManager.getCertificateManager();
                // The certificate is checked against the session's end time. A null result means
                // it was rejected.
                CertificateLogical tempCertLog = certificateManager.verifyAndValidateCredential(certificate, sessionInfo.getSessionValidityNotAfter());
                if (tempCertLog == null) {
                    logger.warning("The client's X509Certificate is not valid");
                } else {
                    String newcert = tempCertLog.getRepresentation();
                    // The stored credential is the representation string, for example "John
                    // Doe","CA".
                    sessionInfo.addPresentedCredential(newcert);
                    sessionInfo.setRemotePartCertificate(certificate);
                    logger.info("Stored client's X509Certificate: " + newcert);
                }
            }
        }
    }

    /**
     * This method closes the session for a given session id. This is and
     * example and it has to be implemented by the host application according to
     * the application requirements.
     *
     * @param sessionId
     */
    protected void closeSession(String sessionId) {
        clientSessionObjects.remove(sessionId);
    }

    /**
     * This method loads the session information. This is an example and it has
     * to be implemented by the host application according to the application
     * requirements. In this example the sessions objects are in memory.
     *
     * @param sessionId
     * @return
     */
    protected TSessionInfo loadTSessionInfo(String sessionId) {
        return clientSessionObjects.get(sessionId);
    }

    /**
     * This method saves the session information. This is an example and it has
     * to be implemented by the host application according to the application
     * requirements. In this example the sessions objects are in memory.
     *
     * @param sessionInfo
     */
    protected void saveTSessionInfo(TSessionInfo sessionInfo) {
        // A session without an ID cannot be keyed, so it is logged and dropped.
        if (sessionInfo == null || sessionInfo.getSessionID() == null) {
            logger.warning("TSessionInfo object was not saved");
        } else {
            clientSessionObjects.put(sessionInfo.getSessionID(), sessionInfo);
        }
    }
}
