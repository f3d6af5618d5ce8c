package com.calvonia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media host the app downloads lecture files from (a CDN on a device): serves the bytes a test
 * puts under a path, 404 for any other path, and counts the requests of each path.
 */
final class Cdn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private Cdn(HttpServer server) {
        this.server = server;
    }

    static Cdn start() throws IOException {
        Cdn cdn = new Cdn(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        cdn.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            cdn.hits.merge(path, 1, Integer::sum);
            byte[] body = cdn.files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        cdn.server.start();
        return cdn;
    }

    /** Serves {@code size} bytes under the path and returns its URL. */
    String file(String path, int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) i;
        }
        files.put(path, body);
        return url(path);
    }

    byte[] bytes(String path) {
        return files.get(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
