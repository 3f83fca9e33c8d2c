/*
 * Tests authorization decisions without the network. Servers are built directly on root folders,
 * mostly fresh copies made by copyRoot so that policy and config edits stay local.
 * getAuthorization is then called with a session id and a Subject carrying the client's
 * certificate. Answers are granted, denied, or denied together with the credentials still missing.
 * One test drives the client-side AccessControlManager in the same way. Each scenario uses its own
 * session string, because the tests expect presented credentials and cached decisions to carry
 * over within a session.
 */
package org.brivebex.accesscontrollayer;

import static org.brivebex.TestRoots.ALICE;
import static org.brivebex.TestRoots.DELETE;
import static org.brivebex.TestRoots.MANAGER;
import static org.brivebex.TestRoots.READ;
import static org.brivebex.TestRoots.SERVER_ID;
import static org.brivebex.TestRoots.UPDATE;
import static org.brivebex.TestRoots.aliceSubject;
import static org.brivebex.TestRoots.copyRoot;
import static org.brivebex.TestRoots.credential;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.logiclayer.BasicAccessControlAlgorithm;
import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;
import org.brivebex.wslayer.IAccessServerWS;
import org.junit.Test;

/** Decisions of both sides, computed by the logic layer from the policies of the root folders. */
public class DecisionTest {

    /**
     * Shared empty lists for calls that present or deny nothing; no test adds to them.
     */
    private static final List<Credential> NONE = new ArrayList<Credential>();
    private static final List<String> NO_NAMES = new ArrayList<String>();

    /**
     * Presents one certificate read from a file in the given session, with no credential requested
     * and nothing denied.
     */
    private static CredentialResponse present(IAccessServerWS server, String service, String session, String file) {
        return server.getAuthorization(service, null, Arrays.asList(credential(file)), NO_NAMES, session, aliceSubject());
    }

    @Test
    public void serviceRequestsAreGrantedDeniedOrAnsweredWithMissingCredentials() throws Exception {
        IAccessServerWS server = new IAccessServerWS(new IAccessManager("server"));
        // READ is granted on the X.509 identity alone. DELETE is denied with an empty missing
        // list, meaning no credentials can make it hold. UPDATE is denied with the manager
        // credential as the only thing missing.
        assertEquals("granted", server.getAuthorization(READ, "s1", aliceSubject()).getResult());
        CredentialResponse delete = server.getAuthorization(DELETE, "s1", aliceSubject());
        assertEquals("denied", delete.getResult());
        assertTrue(delete.getMissingCredentials().isEmpty());
        CredentialResponse update = server.getAuthorization(UPDATE, "s1", aliceSubject());
        assertEquals("denied", update.getResult());
        assertEquals(Arrays.asList(MANAGER), update.getMissingCredentials());
        // without the client's X.509 identity nothing is granted
        assertEquals("denied", server.getAuthorization(READ, "s2", null).getResult());
    }

    @Test
    public void onlyTheMinimalMissingCredentialsAskableNowAreAskedFor() throws Exception {
        Path root = copyRoot("server");
        // The two rules need either Manager plus Admin, or A, B and C. The minimize directive
        // picks the two-credential set. Of those two, only Manager's ask atom holds before
        // anything more is presented, because Admin is askable only once Manager is held. So
        // Manager alone is asked for.
        Files.writeString(root.resolve("data/policy/access_policy.lp"),
                "grant(\"s\",\"x\") :- cred(H,\"Demo CA\"), cred(H,\"Manager\",\"Demo SOA\"), cred(H,\"Admin\",\"Demo SOA\").\n"
                + "grant(\"s\",\"x\") :- cred(H,\"Demo CA\"), cred(H,\"A\",\"Demo SOA\"), cred(H,\"B\",\"Demo SOA\"), cred(H,\"C\",\"Demo SOA\").\n");
        Files.writeString(root.resolve("data/policy/disclosure_policy.lp"),
                "ask(H,\"Manager\",\"Demo SOA\") :- cred(H,\"Demo CA\").\n"
                + "ask(H,\"Admin\",\"Demo SOA\") :- cred(H,\"Manager\",\"Demo SOA\").\n"
                + "ask(H,R,\"Demo SOA\") :- cred(H,\"Demo CA\"), R = (\"A\";\"B\";\"C\").\n");
        IAccessServerWS server = new IAccessServerWS(new IAccessManager(root.toString()));
        CredentialResponse response = server.getAuthorization("\"s\",\"x\"", "s1", aliceSubject());
        assertEquals(Arrays.asList(MANAGER), response.getMissingCredentials());
    }

    @Test
    public void decisionsAreCachedOnlyWhenCachingIsOn() throws Exception {
        Path root = copyRoot("server");
        IAccessManager manager = new IAccessManager(root.toString());
        IAccessServerWS server = new IAccessServerWS(manager);
        assertEquals("granted", server.getAuthorization(READ, "s1", aliceSubject()).getResult());
        // from now on the solver cannot start, so only a cached decision can grant
        Path config = root.resolve("data/config_dlv.xml");
        // Points the solver command at a program that does not exist, so every fresh solve fails
        // from here on.
        Files.writeString(config, Files.readString(config).replace(">clingo<", ">no-such-solver<"));
        // The solver command lives in a static field set by loadConfiguration, so the changed file
        // takes effect only after this reload.
        BasicAccessControlAlgorithm.loadConfiguration(manager);
        assertEquals("granted", server.getAuthorization(READ, "s1", aliceSubject()).getResult());
        manager.setCacheAccessDecisionEnabled(false);
        // With caching off, the decision must be recomputed; the solver cannot start, and the
        // failure is expected to surface as denied.
        assertEquals("denied", server.getAuthorization(READ, "s1", aliceSubject()).getResult());
    }

    @Test
    public void anExpiredSessionKeepsNeitherCredentialsNorDecisions() throws Exception {
        IAccessManager manager = new IAccessManager("server");
        // Sessions last 2000 ms here (the value is in milliseconds, as 30 seconds in config.xml
        // become 30000). The 2100 ms sleep outlasts that, so the manager credential presented in
        // s1 is forgotten and listed as missing again.
        manager.setSessionTimeValidity(2000);
        IAccessServerWS server = new IAccessServerWS(manager);
        // The plain request comes first so that the manager credential has been asked for in s1
        // before it is presented.
        server.getAuthorization(UPDATE, "s1", aliceSubject());
        assertEquals("granted", present(server, UPDATE, "s1", "client/data/certificates/alice_manager.cer").getResult());
        Thread.sleep(2100);
        assertEquals(Arrays.asList(MANAGER), server.getAuthorization(UPDATE, "s1", aliceSubject()).getMissingCredentials());
    }

    @Test
    public void requestsThatCannotBeDecidedAreDenied() throws Exception {
        Path root = copyRoot("server");
        IAccessServerWS server = new IAccessServerWS(new IAccessManager(root.toString()));
        // The inner quote in the service string fails the REPRESENTATION check in SetUp. The
        // rewritten access policy lacks its closing period, so solving fails. Both cases are
        // expected to end as denied.
        assertEquals("denied", server.getAuthorization("\"read\"Entity\",\"invoke\"", "s1", aliceSubject()).getResult());
        Files.writeString(root.resolve("data/policy/access_policy.lp"), "grant(\"readEntity\",\"invoke\") :- cred(H,\"Demo CA\")\n");
        assertEquals("denied", server.getAuthorization(READ, "s2", aliceSubject()).getResult());
    }

    @Test
    public void credentialRequestsFollowTheNegotiationMode() throws Exception {
        Path root = copyRoot("server");
        IAccessManager manager = new IAccessManager(root.toString());
        IAccessServerWS server = new IAccessServerWS(manager);
        // With the copied root's settings, a request for the server's own ID credential is
        // granted, and the server's certificate text comes back in the response.
        CredentialResponse cautious = server.getAuthorization(UPDATE, SERVER_ID, NONE, NO_NAMES, "s1", aliceSubject());
        assertEquals("granted", cautious.getResult());
        assertEquals(CertificateManager.loadCertificateFromFile("server/data/certificates/localhost.cer"),
                cautious.getPresentedCredential().getCredentialToken());
        // once the release policy releases nothing, only BRAVE hands it over
        Files.writeString(root.resolve("data/policy/disclosure_policy.lp"), "");
        assertEquals("denied", server.getAuthorization(UPDATE, SERVER_ID, NONE, NO_NAMES, "s1", aliceSubject()).getResult());
        manager.setCredentialNegotiationModeBrave();
        assertEquals("granted", server.getAuthorization(UPDATE, SERVER_ID, NONE, NO_NAMES, "s1", aliceSubject()).getResult());
        // Brave mode does not release everything: a request for the client's ID credential is
        // still denied.
        assertEquals("denied", server.getAuthorization(UPDATE, ALICE, NONE, NO_NAMES, "s1", aliceSubject()).getResult());
    }

    @Test
    public void presentedCredentialsCountOnlyWhenAskedForAndTrusted() throws Exception {
        Path root = copyRoot("server");
        Path disclosure = root.resolve("data/policy/disclosure_policy.lp");
        // An extra ask fact lets the server request the client's ID credential from a client that
        // signed without an X.509 identity.
        Files.writeString(disclosure, Files.readString(disclosure) + "ask(\"Alice\",\"Demo CA\").\n");
        IAccessServerWS server = new IAccessServerWS(new IAccessManager(root.toString()));
        // an attribute certificate that was asked for
        server.getAuthorization(UPDATE, "s1", aliceSubject());
        assertEquals("granted", present(server, UPDATE, "s1", "client/data/certificates/alice_manager.cer").getResult());
        // an ID certificate that was asked for, from a client without an X.509 identity
        assertEquals(Arrays.asList(ALICE), server.getAuthorization(READ, "s2", null).getMissingCredentials());
        List<Credential> id = Arrays.asList(credential("client/data/certificates/alice.cer"));
        assertEquals("granted", server.getAuthorization(READ, null, id, NO_NAMES, "s2", null).getResult());
        // one not asked for: rejected, and nothing more is asked
        CredentialResponse unasked = present(server, UPDATE, "s3", "client/data/certificates/alice_manager.cer");
        assertEquals("denied", unasked.getResult());
        assertTrue(unasked.getMissingCredentials().isEmpty());
        // an untrusted one
        server.getAuthorization(UPDATE, "s4", aliceSubject());
        // Session s4 asked for the manager credential first, so this denial comes from the
        // certificate itself.
        CredentialResponse untrusted = present(server, UPDATE, "s4", "src/test/resources/mallory.cer");
        assertEquals("denied", untrusted.getResult());
        assertTrue(untrusted.getMissingCredentials().isEmpty());
    }

    @Test
    public void theClientReleasesItsManagerCredentialByItsPolicy() throws Exception {
        IAccessManager manager = new IAccessManager("client");
        manager.init();
        AccessControlManager accessControlManager = new AccessControlManager(manager);
        TSessionInfo session = new TSessionInfo(40000);
        // The server asks the client for its manager credential. The client's policy first wants
        // the server's ID credential, so it denies and lists that credential as missing.
        CredentialResponse first = accessControlManager.lookForLocalCredentialOnClient(UPDATE, MANAGER, NONE, NO_NAMES, session);
        assertEquals("denied", first.getResult());
        assertEquals(Arrays.asList(SERVER_ID), first.getMissingCredentials());
        // the server's credential was denied: nothing is left to ask
        TSessionInfo denied = new TSessionInfo(40000);
        // In a fresh session where the server's ID credential is denied, the not-denied condition
        // in the missing-credentials program rules it out, so nothing is left to ask for.
        CredentialResponse none = accessControlManager.lookForLocalCredentialOnClient(UPDATE, MANAGER, NONE,
                Collections.singletonList(SERVER_ID), denied);
        assertTrue(none.getMissingCredentials().isEmpty());
        // Once the server's ID credential counts as presented, the manager credential is released
        // along with its certificate text.
        session.addPresentedCredential(SERVER_ID);
        CredentialResponse granted = accessControlManager.lookForLocalCredentialOnClient(UPDATE, MANAGER, NONE, NO_NAMES, session);
        assertEquals("granted", granted.getResult());
        assertEquals(CertificateManager.loadCertificateFromFile("client/data/certificates/alice_manager.cer"),
                granted.getPresentedCredential().getCredentialToken());
    }
}
