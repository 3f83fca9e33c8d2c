/*
 * Tests credential negotiation between the client and the server over the web service. One test
 * drives the client's public calls and one talks to the server's generated port directly. One sets
 * a zero session validity to show how trust in the server depends on the host in the endpoint, and
 * one swaps the remote side for an in-process stub to count fetches. TestRoots supplies the
 * endpoint, the credential names and writable copies of the data roots.
 */
package org.brivebex.accesscontrollayer;

import static org.brivebex.TestRoots.ALICE;
import static org.brivebex.TestRoots.MANAGER;
import static org.brivebex.TestRoots.READ;
import static org.brivebex.TestRoots.SERVER_ID;
import static org.brivebex.TestRoots.UPDATE;
import static org.brivebex.TestRoots.copyRoot;
import static org.brivebex.TestRoots.credential;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.ws.BindingProvider;

import org.brivebex.TestRoots;
import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;
import org.brivebex.wslayer.IAccessClientWS;
import org.brivebex.wslayer.stubs.IAccessServerWS;
import org.brivebex.wslayer.stubs.IAccessServerWSService;
import org.junit.Test;

/** The client in this JVM against the server program in its own, through the web service. */
public class NegotiationTest {

    /**
     * Every client is connected before it is returned, and a test that needs a clean client-side
     * session builds a new manager rather than reusing one.
     */
    private static IAccessClientWS client(IAccessManager manager, String endpoint) throws Exception {
        IAccessClientWS client = new IAccessClientWS(manager);
        client.connect(endpoint);
        return client;
    }

    @Test
    public void theClientObtainsWhatTheServerAsksForThroughItsPublicCalls() throws Exception {
        IAccessClientWS client = client(new IAccessManager("client"), TestRoots.server());
        // Asking for the server's credential under UPDATE returns exactly the server's ID
        // credential, so the round trip decodes it back to the same logical form.
        Credential serverId = client.getRemoteCredential(UPDATE, SERVER_ID);
        assertEquals(SERVER_ID, serverId.getCredential());
        // the Manager credential is released only after the server's credential is fetched and
        // verified; the server takes it for reading, but it was not asked for updating
        IAccessClientWS fresh = client(new IAccessManager("client"), TestRoots.server());
        // READ is granted to a client that has never fetched anything, so the authorization call
        // itself must fetch the server's ID before releasing Manager, as the next assertion shows.
        assertTrue(fresh.getAuthorization(READ, Arrays.asList(MANAGER)));
        assertTrue(fresh.getTSessionInfo().getStoredPresentedCredentials().contains(SERVER_ID));
        // Same client and same credential, but UPDATE is refused.
        assertFalse(fresh.getAuthorization(UPDATE, Arrays.asList(MANAGER)));
    }

    @Test
    public void closingTheSessionDropsWhatTheServerAskedFor() throws Exception {
        Credential manager = credential("client/data/certificates/alice_manager.cer");
        // The same two requests run twice, once without and once with closing the session in
        // between, so only the close differs between a grant and a denial.
        for (boolean close : new boolean[] {false, true}) {
            // The port is built from the WSDL at the test server, and its request address is then
            // pointed at that same endpoint.
            IAccessServerWS port = new IAccessServerWSService(new URL(TestRoots.server() + "?wsdl")).getIAccessServerWSPort();
            ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, TestRoots.server());
            // A first request with nothing presented makes the server name Manager as missing,
            // which the server keeps in the session as asked for.
            assertEquals(Arrays.asList(MANAGER), port.getAuthorizationWS(UPDATE, null, null, null).getMissingCredentials());
            if (close) {
                port.closeSessionWS();
            }
            // Presenting Manager now succeeds only if the server still remembers asking for it,
            // which the close erases.
            CredentialResponse response = port.getAuthorizationWS(UPDATE, null, Arrays.asList(manager), null);
            assertEquals(close ? "denied" : "granted", response.getResult());
        }
    }

    @Test
    public void anExpiredSessionTrustsTheServerOnlyForItsDomain() throws Exception {
        for (String host : new String[] {"localhost", "127.0.0.1"}) {
            IAccessManager manager = new IAccessManager("client");
            // With a validity of zero, and the sleeps letting the clock move on, every call finds
            // the session expired and has to check the server again.
            manager.setSessionTimeValidity(0);
            IAccessClientWS client = client(manager, TestRoots.server().replace("localhost", host));
            boolean trusted = host.equals("localhost");
            Thread.sleep(5);
            assertEquals(trusted, client.getAuthorization(READ));
            assertEquals(trusted, client.getTSessionInfo().getStoredPresentedCredentials().contains(SERVER_ID));
            Thread.sleep(5);
            // An untrusted server yields null here instead of a credential.
            assertEquals(trusted, client.getRemoteCredential(READ, SERVER_ID) != null);
        }
    }

    @Test
    public void aCredentialIsNotFetchedAgainWhileItsFetchIsUnderWay() throws Exception {
        // the server's ID and Admin credentials are both needed for the Manager credential; the
        // server asks back for the Manager credential and for Alice's ID, which needs its ID again
        Path root = copyRoot("client");
        // The policy file in the copied client root is overwritten so that releasing Manager needs
        // two server credentials and releasing the other credential needs the server's ID again.
        Files.writeString(root.resolve("data/policy/disclosure_policy.lp"),
                "release(\"Alice\",\"Manager\",\"Demo SOA\") :- cred(\"localhost\",\"Demo CA\"), cred(\"localhost\",\"Admin\",\"Demo SOA\").\n"
                + "release(\"Alice\",\"Demo CA\") :- cred(\"localhost\",\"Demo CA\").\n"
                + "ask(\"localhost\",\"Demo CA\"). ask(\"localhost\",\"Admin\",\"Demo SOA\").\n");
        List<String> asked = new ArrayList<String>();
        // connect is empty and the remote certificate is null, so nothing touches the network and
        // every remote request goes to the override below.
        IAccessClient client = new IAccessClient(new IAccessManager(root.toString())) {
            public void connect(String endpoint) {
            }

            protected X509Certificate obtainRemoteCertificate() {
                return null;
            }

            protected CredentialResponse getRemoteAuthorization(String service, String credential,
                    List<Credential> presented, List<String> denied) {
                // Each request is recorded as the credential name followed by the denied list, so
                // a first request for the server ID appears as SERVER_ID + "[]".
                asked.add(credential + denied);
                CredentialResponse response = new CredentialResponse();
                response.setResult("denied");
                // The stub always answers denied and asks back only when nothing was denied: the
                // server ID brings a demand for Manager and any other credential brings a demand
                // for Alice's.
                if (denied.isEmpty()) {
                    response.getMissingCredentials().add(credential.equals(SERVER_ID) ? MANAGER : ALICE);
                }
                return response;
            }
        };
        assertTrue(client.obtainMissingCredentials(UPDATE, Arrays.asList(MANAGER)).isEmpty());
        // Although Alice's credential needs the server ID again while that ID is still being
        // fetched, the plain request for it was sent only once.
        assertEquals(1, Collections.frequency(asked, SERVER_ID + "[]"));
    }
}
