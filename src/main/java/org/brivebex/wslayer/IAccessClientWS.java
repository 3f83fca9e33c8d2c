/*
 * Implements the client side of the web-service transport. connect builds the stub port from the
 * endpoint's WSDL, and the two IAccessClient hooks below use that port and endpoint, so connect
 * must run first: until then both fields are null. The remote certificate is taken from the local
 * certificate manager rather than from the wire. When domain enforcement is on, the certificate is
 * accepted only if it passes the domain check against the endpoint URL. Failures in either hook
 * are logged and returned as null instead of being thrown.
 */
package org.brivebex.wslayer;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.BindingProvider;

import org.brivebex.accesscontrollayer.IAccessClient;
import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.wslayer.stubs.IAccessServerWSService;

/**
 * An iAccess client that talks to the iAccess web service through the generated stubs.
 */
public class IAccessClientWS extends IAccessClient {

    private static Logger logger = Logger.getLogger(IAccessClientWS.class.getName());

    private org.brivebex.wslayer.stubs.IAccessServerWS port = null;
    private String endpoint = null;

    public IAccessClientWS(IAccessManager iAccessManager) throws Exception {
        super(iAccessManager);
    }

    @Override
    public void connect(String endpoint) throws Exception {
        IAccessServerWSService service = new IAccessServerWSService(new URL(endpoint + "?wsdl"));
        port = service.getIAccessServerWSPort();
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        this.endpoint = endpoint;
    }

    @Override
    protected X509Certificate obtainRemoteCertificate() {
        X509Certificate certificate = getIAccessManager().getCertificateManager().getServerPublicCertificate();
        if (getIAccessManager().isDomainEnforcementEnabled()) {
            try {
                if (!CertificateManager.verifyIdCertificateDomain(certificate, new URL(endpoint))) {
                    logger.warning("The server certificate was not issued for the domain of " + endpoint);
                    return null;
                }
            } catch (Exception e) {
                // A malformed endpoint or a failing check is treated the same as a domain
                // mismatch: there is no certificate.
                logger.warning("The server certificate's domain could not be checked: " + e.getMessage());
                return null;
            }
        }
        return certificate;
    }

    @Override
    protected CredentialResponse getRemoteAuthorization(String service, String credential,
            List<Credential> presentedCredentials, List<String> deniedCredentials) {
        try {
            return port.getAuthorizationWS(service, credential, presentedCredentials, deniedCredentials);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "The remote authorization request failed", e);
            return null;
        }
    }
}
