package org.brivebex;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.gui.MainFrameServer;
import org.brivebex.wslayer.Credential;

/** Shared test data: the demo credentials, copies of the root folders and a server in a child JVM. */
public final class TestRoots {

    public static final String ALICE = "\"Alice\",\"Demo CA\"";
    public static final String MANAGER = "\"Alice\",\"Manager\",\"Demo SOA\"";
    public static final String SERVER_ID = "\"localhost\",\"Demo CA\"";
    public static final String READ = "\"readEntity\",\"invoke\"";
    public static final String UPDATE = "\"updateEntity\",\"invoke\"";
    public static final String DELETE = "\"deleteEntity\",\"invoke\"";

    /** Copies a root folder to a new temporary folder and returns its path. */
    public static Path copyRoot(String from) throws IOException {
        Path source = Paths.get(from);
        Path root = Files.createTempDirectory("iaccess");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, root.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return root;
    }

    public static X509Certificate certificate(String path) {
        return (X509Certificate) CertificateManager.getCertificateFromArrayOfBytes(
                CertificateManager.loadCertificateFromFile(path).getBytes());
    }

    /** The Subject Metro hands the service for a client signing with Alice's key. */
    public static Subject aliceSubject() {
        Subject subject = new Subject();
        subject.getPublicCredentials().add(certificate("client/data/certificates/alice.cer"));
        return subject;
    }

    public static Credential credential(String path) {
        Credential credential = new Credential();
        credential.setCredentialToken(CertificateManager.loadCertificateFromFile(path));
        return credential;
    }

    /** The address of the server program started by {@link #server()} */
    public static final String ENDPOINT = "http://localhost:9393/iAccessLiteServer/IAccessServerWSService";
    private static Process server = null;

    /**
     * Starts the server program's service in a child JVM once, as each program runs in its own
     * JVM, and waits for its WSDL.
     */
    public static synchronized String server() throws Exception {
        if (server != null) {
            return ENDPOINT;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TestRoots.class.getName(), "server", ENDPOINT)
                .redirectErrorStream(true).redirectOutput(new File("target/server-process.log")).start();
        for (int i = 0; i < 240; i++) {
            try {
                new URL(ENDPOINT + "?wsdl").openStream().close();
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                return ENDPOINT;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        server.destroy();
        throw new IllegalStateException("The server did not start, see target/server-process.log");
    }

    /** The child JVM: the server window for a root folder, publishing at an address. */
    public static void main(String[] args) throws Exception {
        new MainFrameServer(new IAccessManager(args[0])).publish(args[1]);
    }
}
