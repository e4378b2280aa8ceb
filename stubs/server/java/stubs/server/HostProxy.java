package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the network's way to one outside host (the login tunnel's, the child server's): it
 * listens on 127.0.0.1 as the phone's HTTPS proxy and serves that host alone (a CONNECT to any
 * other is refused): TLS with a certificate it makes for the host, the decrypted connection handed
 * on ({@link #forwarding}: to a plain HTTP stand-in on 127.0.0.1). {@link #install()} sets the
 * proxy and trusts the certificate as a phone's settings would; {@link #close()} undoes that. The
 * JDK reads the proxy at each connection, but an HTTP client takes the trusted certificates when it
 * is made: a client the app makes at its start needs the proxy installed before the app starts.
 */
public final class HostProxy implements AutoCloseable {

    /** What serves one decrypted connection to the host. */
    public interface Handler {
        void serve(SSLSocket socket) throws Exception;
    }

    private final String host;
    private final Handler handler;
    private ServerSocket server;
    private KeyManager[] keyManagers;
    private File trustStore;
    private final Map<String, String> previousProps = new ConcurrentHashMap<>();

    public HostProxy(String host, Handler handler) {
        this.host = host;
        this.handler = handler;
    }

    /** The host (as https://host) served by the plain HTTP server at 127.0.0.1:port, e.g. the school stand-in. */
    public static HostProxy forwarding(String host, int port) {
        return new HostProxy(host, tls -> {
            try (Socket plain = new Socket("127.0.0.1", port)) {
                Thread back = new Thread(() -> pump(plain, tls), "proxy-" + host);
                back.setDaemon(true);
                back.start();
                pump(tls, plain);
                back.join();
            }
        });
    }

    private static void pump(Socket from, Socket to) {
        try (to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // one side went away: so does the other
        }
    }

    /** Starts listening and routes the host to this proxy, trusting its certificate. */
    public synchronized HostProxy install() throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + host);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 3_600_000L), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        char[] password = "proxy".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("proxy", pair.getPrivate(), password, new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        keyManagers = kmf.getKeyManagers();

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("proxy", cert);
        trustStore = File.createTempFile("proxy-trust", ".p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        for (String[] p : new String[][]{{"javax.net.ssl.trustStore", trustStore.getPath()}, {"javax.net.ssl.trustStorePassword", "proxy"},
                {"javax.net.ssl.trustStoreType", "PKCS12"}, {"https.proxyHost", "127.0.0.1"}, {"https.proxyPort", String.valueOf(server.getLocalPort())}}) {
            String old = System.getProperty(p[0]);
            previousProps.put(p[0], old == null ? "" : old);
            System.setProperty(p[0], p[1]);
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket), "proxy-" + host);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "proxy-accept-" + host);
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    @Override
    public synchronized void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        previousProps.forEach((k, v) -> {
            if (v.isEmpty()) System.clearProperty(k);
            else System.setProperty(k, v);
        });
        if (trustStore != null) trustStore.delete();
    }

    private void serve(Socket raw) {
        try (Socket plain = raw) {
            if (!readHead(plain.getInputStream()).getOrDefault("", "").startsWith("CONNECT " + host + ":")) return;
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.getOutputStream().flush();
            SSLContext tls = SSLContext.getInstance("TLS"); // made here, as the JVM's security providers stand when the app connects
            tls.init(keyManagers, null, null);
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), false)) {
                socket.setUseClientMode(false);
                handler.serve(socket);
            }
        } catch (Exception e) {
            // The phone went away or sent something that isn't for this host: the connection ends.
        }
    }

    /** The request line (under "") and the headers (lower-case names) of an HTTP head. */
    static Map<String, String> readHead(InputStream in) throws IOException {
        Map<String, String> head = new ConcurrentHashMap<>();
        StringBuilder line = new StringBuilder();
        boolean first = true;
        for (int c; (c = in.read()) >= 0; ) {
            if (c == '\r') continue;
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0) break;
            if (first) {
                head.put("", line.toString());
                first = false;
            } else {
                int colon = line.indexOf(":");
                if (colon > 0) head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            line.setLength(0);
        }
        return head;
    }
}
