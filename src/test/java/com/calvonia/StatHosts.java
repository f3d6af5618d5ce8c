/*
 * Makes HTTPS requests to a fixed list of statistics hosts land on a local backend port. routeTo
 * first has keytool make a key pair certified for all those host names. It uses that key for a TLS
 * server and also sets the same store as this JVM's trust store. It then listens on a loopback
 * port and installs a default ProxySelector that sends only those hosts there as an HTTP proxy.
 * serve reads each client's CONNECT head, answers 200, wraps the socket in server-side TLS and
 * pipes plain bytes both ways to the backend. The change is global and stays for the rest of the
 * JVM.
 */
package com.calvonia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The statistics hosts the app's beacons go to, fixed in its code (https, port 443): the JVM's proxy
 * choice sends requests for them to a tunnel here, which ends their TLS with a certificate of these
 * hosts (trusted in this JVM) and hands the plain requests to the backend stand-in, which records them.
 */
final class StatHosts {

    /**
     * The first name becomes the certificate's CN, and all of them go into its SAN list. The proxy
     * selector matches them exactly, so a host not listed here is neither proxied nor covered by
     * the certificate.
     */
    private static final List<String> HOSTS = List.of("stats.classroom.example", "stat.classroom.example",
            "stat.courses.example", "stat.example");
    /**
     * Used for both the key store and its key, and written again as the trust store password.
     */
    private static final char[] PASSWORD = "stathosts".toCharArray();

    private StatHosts() {
    }

    /** Routes the statistics hosts to the stand-in at {@code backendPort}, for the rest of this JVM. */
    static void routeTo(int backendPort) throws IOException {
        try {
            // createTempFile only provides a unique path; the private overload deletes the empty
            // file first.
            routeTo(backendPort, File.createTempFile("stathosts", ".p12"));
        } catch (GeneralSecurityException | InterruptedException e) {
            // Key and process failures are wrapped, so callers only handle IOException.
            throw new IOException(e);
        }
    }

    private static void routeTo(int backendPort, File store) throws IOException, GeneralSecurityException, InterruptedException {
        // Removes the empty file so that keytool creates a new PKCS12 store there instead of
        // trying to read an empty one.
        store.delete();
        // Uses the keytool of the running JDK. The SAN value lists every host as dns:name joined
        // by commas, for example SAN=dns:stats.classroom.example,dns:stat.classroom.example,…
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stat",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:"
                + String.join(",dns:", HOSTS), "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so that a full pipe cannot block keytool; errors are
        // merged into the same stream.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given: this context only acts as a server and only needs its own
        // key.
        tls.init(factory.getKeyManagers(), null, null);
        // Every TLS client in this JVM whose SSL context is built after this point trusts only
        // this store, and so accepts the generated certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Port 0 picks a free port; binding to loopback keeps the tunnel local.
        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Each accepted connection gets its own thread; an IOException from accept ends the
            // loop.
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> serve(client, tls, backendPort)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stat-hosts");
        // Daemon, so the accept loop does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();

        // The previous selector is kept so that other hosts are routed as before; if none was set,
        // they connect directly.
        ProxySelector system = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), tunnel.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return HOSTS.contains(uri.getHost()) ? Collections.singletonList(proxy)
                        : system != null ? system.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Answers the proxy's CONNECT, ends the TLS that follows and pipes the requests to the stand-in. */
    private static void serve(Socket client, SSLContext tls, int backendPort) {
        // Both sockets close when serve returns, which happens once the backend-to-client copy
        // ends.
        try (Socket raw = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            InputStream in = raw.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads byte by byte up to the blank line ending the CONNECT head. The host named in
            // it is never used, because every tunnel goes to the backend port. End of stream
            // before that means the client gave up.
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            // Only after this reply does the client start its TLS handshake over the same socket.
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            raw.getOutputStream().flush();
            // Puts server-side TLS over the already connected socket; autoClose true makes closing
            // secure also close raw.
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
            secure.setUseClientMode(false);
            // Client-to-backend copying runs on a daemon thread, and backend-to-client on this
            // one.
            Thread up = new Thread(() -> pipe(secure, backend));
            up.setDaemon(true);
            up.start();
            pipe(backend, secure);
        } catch (IOException e) {
            // the app gave the beacon up; nothing to keep
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at end of stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            // A half-close passes the end of stream on while the other direction stays open for
            // the reply.
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }
}
