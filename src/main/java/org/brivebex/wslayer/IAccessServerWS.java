/*
 * Implements the server side of the web-service transport. Each call reads the requester's Subject
 * from the security context and the session id from the message context, then delegates to
 * IAccessServer. A request that asks for no credential, presents none and denies none goes to the
 * three-argument getAuthorization. Anything else goes to the full form. If the Subject cannot be
 * read, the failure is logged and null is passed on.
 */
package org.brivebex.wslayer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.security.auth.Subject;
import javax.xml.ws.WebServiceContext;

import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.accesscontrollayer.IAccessServer;

import com.sun.xml.wss.SubjectAccessor;

/**
 * The published iAccess web service. The session id is Metro's (WS-ReliableMessaging) and the
 * client is identified by the X.509 certificate of its signed request.
 */
@WebService(endpointInterface = "org.brivebex.wslayer.stubs.IAccessServerWS")
public class IAccessServerWS extends IAccessServer {

    private static Logger logger = Logger.getLogger(IAccessServerWS.class.getName());

    /** The instance last built, handed to Metro's callback handlers */
    private static IAccessServerWS instance = null;

    @Resource
    private WebServiceContext wsContext;

    public IAccessServerWS(IAccessManager iAccessManager) throws Exception {
        super(iAccessManager);
        // Each construction replaces the static instance, so getInstance returns the server built
        // most recently.
        instance = this;
    }

    public static IAccessServerWS getInstance() {
        return instance;
    }

    public CredentialResponse getAuthorizationWS(String requestedService, String requestedCredential,
            List<Credential> presentedCredentials, List<String> deniedCredentials) {
        Subject subject = null;
        try {
            subject = SubjectAccessor.getRequesterSubject(wsContext);
        } catch (Exception e) {
            logger.warning("The requester's Subject could not be read: " + e.getMessage());
        }
        // Null lists arriving from the wire become empty lists, so the emptiness checks below and
        // the full getAuthorization always receive lists.
        if (presentedCredentials == null) {
            presentedCredentials = new ArrayList<Credential>();
        }
        if (deniedCredentials == null) {
            deniedCredentials = new ArrayList<String>();
        }
        if (requestedCredential == null && presentedCredentials.isEmpty() && deniedCredentials.isEmpty()) {
            return getAuthorization(requestedService, getSessionId(), subject);
        }
        return getAuthorization(requestedService, requestedCredential, presentedCredentials, deniedCredentials,
                getSessionId(), subject);
    }

    public void closeSessionWS() {
        closeSession(getSessionId());
    }

    private String getSessionId() {
        // Reads the session id that Metro stores under this key; both service methods key their
        // session by it.
        return (String) wsContext.getMessageContext().get("com.sun.xml.ws.sessionid");
    }
}
