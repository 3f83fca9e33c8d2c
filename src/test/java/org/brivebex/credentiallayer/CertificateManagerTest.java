/*
 * Tests CertificateManager's static helpers on certificates from the client and server data roots
 * and from test resources. Covered are the round trip through a PEM file, parsing bytes given
 * either as PEM text or as bare Base64, the logical form of attribute certificates, the JKS to
 * PKCS12 conversion, and the check of an ID certificate's domain against a URL. A second test
 * reads names whose common name shares its relative name part with an email address.
 */
package org.brivebex.credentiallayer;

import static org.brivebex.TestRoots.MANAGER;
import static org.brivebex.TestRoots.certificate;
import static org.brivebex.credentiallayer.CertificateManager.createX509AttrObject;
import static org.brivebex.credentiallayer.CertificateManager.decodeCertificate;
import static org.brivebex.credentiallayer.CertificateManager.getCertificateFromArrayOfBytes;
import static org.brivebex.credentiallayer.CertificateManager.loadCertificateFromFile;
import static org.brivebex.credentiallayer.CertificateManager.verifyIdCertificateDomain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

/** CertificateManager's public static helpers. */
public class CertificateManagerTest {

    @Test
    public void staticHelpersDoWhatTheySay() throws Exception {
        X509Certificate alice = certificate("client/data/certificates/alice.cer");
        // The certificate is stored to a fresh temporary file, so the loaded text comes only from
        // storeUserCertificate.
        Path file = Files.createTempFile("alice", ".cer");
        CertificateManager.storeUserCertificate(alice, file.toString());
        String text = loadCertificateFromFile(file.toString());
        assertTrue(text.startsWith("-----BEGIN CERTIFICATE-----\n"));
        // Both PEM text and bare Base64 of the DER encoding parse to an equal certificate.
        assertEquals(alice, getCertificateFromArrayOfBytes(text.getBytes()));
        assertEquals(alice, getCertificateFromArrayOfBytes(Base64.encode(alice.getEncoded())));
        // Unparsable bytes and a missing file both give null instead of throwing.
        assertNull(getCertificateFromArrayOfBytes("no certificate".getBytes()));
        assertNull(loadCertificateFromFile("no/such/file.cer"));

        String attribute = loadCertificateFromFile("client/data/certificates/alice_manager.cer");
        // The PEM text of an attribute certificate is decoded to bytes, turned into an attribute
        // object, and rendered as the holder, role and issuer of the Manager constant.
        assertEquals(MANAGER, new CertificateLogical(createX509AttrObject(decodeCertificate(attribute))).getRepresentation());
        assertNull(createX509AttrObject("no certificate".getBytes()));

        KeyStore jks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("client/data/ssl/demo_client.jks")) {
            jks.load(in, "CHANGE_ME".toCharArray());
        }
        // The conversion keeps both the private key under the client alias and the CA certificate,
        // checked against the original JKS entries under the same password.
        KeyStore p12 = CertificateManager.keyStoreToPKCS12(jks, "CHANGE_ME");
        assertEquals("PKCS12", p12.getType());
        assertEquals(jks.getKey("demo_client", "CHANGE_ME".toCharArray()), p12.getKey("demo_client", "CHANGE_ME".toCharArray()));
        assertEquals(jks.getCertificate("democa"), p12.getCertificate("democa"));

        X509Certificate server = certificate("server/data/certificates/localhost.cer");
        URL local = new URL("http://localhost:9090/x");
        assertTrue(verifyIdCertificateDomain(server, local));
        assertFalse(verifyIdCertificateDomain(server, new URL("http://127.0.0.1:9090/x")));
        // A missing certificate passes only when there is also no URL.
        assertTrue(verifyIdCertificateDomain((X509Certificate) null, null));
        assertFalse(verifyIdCertificateDomain((X509Certificate) null, local));
        URL org = new URL("http://example.org/");
        // The quoted domain may go on with a path after the host, but "example.orgx" and
        // "example.org.net" fail, so starting with the host name alone is not enough.
        assertTrue(verifyIdCertificateDomain(new CertificateLogical("\"example.org/x\"", "\"CA\"", null), org));
        assertFalse(verifyIdCertificateDomain(new CertificateLogical("\"example.orgx\"", "\"CA\"", null), org));
        assertFalse(verifyIdCertificateDomain(new CertificateLogical("\"example.org.net\"", "\"CA\"", null), org));
    }

    @Test
    public void aCommonNameSharingItsPartWithAnEmailAddressIsRead() throws Exception {
        // subject CN=Bob+E=bob@example.org,O=Demo, issuer CN=Demo Root+E=root@example.org
        assertEquals("\"Bob <bob@example.org>\",\"Demo Root <root@example.org>\"",
                new CertificateLogical(certificate("src/test/resources/bob.cer")).getRepresentation());
        // An attribute certificate shows the same joining of name and email in angle brackets, for
        // both the holder and the issuer.
        String attribute = loadCertificateFromFile("src/test/resources/bob_manager.cer");
        assertEquals("\"Bob <bob@example.org>\",\"Manager\",\"Demo SOA <soa@example.org>\"",
                new CertificateLogical(createX509AttrObject(decodeCertificate(attribute))).getRepresentation());
    }
}
