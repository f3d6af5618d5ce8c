// Stand-in for AndroidVideoCache as shipped with GSYVideoPlayer 6.x (com.danikula.videocache): caching url source under its obfuscated name g (with its builder g.a), written from the app's callers.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves media urls from a cache folder. a(url) gives the cached file's path once the url is
 * fully downloaded; until then it returns the url itself unchanged (there is no local proxy
 * server here) and downloads the url into the cache in the background, with the injected headers,
 * so a later call plays from the file. A download is written to a temporary file and only
 * renamed to the cache name when complete; a failed one leaves nothing behind.
 */
public class g {

    private final File cacheDir;
    private final com.danikula.videocache.a.c fileNameGenerator;
    private final com.danikula.videocache.b.b headerInjector;
    private final Set<String> downloading = new HashSet<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "video-cache");
        thread.setDaemon(true);
        return thread;
    });

    private g(File cacheDir, com.danikula.videocache.a.c fileNameGenerator, com.danikula.videocache.b.b headerInjector) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
        this.headerInjector = headerInjector;
    }

    /**
     * The cached file's path when the url is cached, else the url, which starts caching.
     */
    public String a(String url) {
        File file = new File(cacheDir, fileNameGenerator.a(url));
        if (file.isFile() && file.length() > 0) {
            return file.getAbsolutePath();
        }
        synchronized (downloading) {
            if (downloading.add(url)) {
                executor.execute(() -> download(url, file));
            }
        }
        return url;
    }

    private void download(String url, File file) {
        File temp = new File(file.getPath() + ".download");
        HttpURLConnection connection = null;
        try {
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Map<String, String> headers = headerInjector.a(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                return;
            }
            long expected = connection.getContentLength();
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                }
            }
            if ((expected < 0 || written == expected) && written > 0) {
                temp.renameTo(file);
            }
        } catch (IOException e) {
            // Not cached this time: the next request for the url tries again.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
            synchronized (downloading) {
                downloading.remove(url);
            }
        }
    }

    /**
     * Builds the cache: by default in the app's cache folder under video-cache, files named by
     * the url's MD5, no extra headers.
     */
    public static class a {

        private File cacheDir;
        private com.danikula.videocache.a.c fileNameGenerator = a::md5;
        private com.danikula.videocache.b.b headerInjector = url -> null;

        public a(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public a a(com.danikula.videocache.a.c fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public a a(com.danikula.videocache.b.b headerInjector) {
            this.headerInjector = headerInjector;
            return this;
        }

        public a a(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public g a() {
            return new g(cacheDir, fileNameGenerator, headerInjector);
        }

        private static String md5(String url) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
                StringBuilder name = new StringBuilder();
                for (byte b : digest) {
                    name.append(String.format("%02x", b));
                }
                return name.toString();
            } catch (NoSuchAlgorithmException | IOException e) {
                return String.valueOf(url.hashCode());
            }
        }
    }
}
