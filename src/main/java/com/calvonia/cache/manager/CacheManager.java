/*
 * start() binds a server socket from the download host and port and accepts connections in a loop,
 * handing each one to a pooled worker that runs serve(). serve() reads the request line and a
 * Range header, takes the request path as a local file path, skips the header bytes that
 * hasSecureHeader finds, and streams the requested slice with a type from contentType. The
 * serverSocket field is the only state shared by start() and stop(): stop() closes it, which makes
 * the blocked accept() throw and ends the loop.
 */
package com.calvonia.cache.manager;

import android.net.Uri;

import com.calvonia.AppCache;
import com.util.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the lectures that DownloadManager cached to the offline player over http, on the host and
 * port of the file download settings (AppCache.getFileDownloadHost/Port, this device by default).
 * A finished download is stored behind an 11-byte header (DownloadManager.encryptDownloadFile), so
 * the player cannot open it as it is: it asks for SCHEME_FILE_HEADER + the file's absolute path
 * and gets the bytes after the header (a file without the header as it is), with byte ranges so
 * it can seek. start() runs the accept loop on the calling thread until stop(); a second start()
 * while serving returns at once.
 */
public class CacheManager {

    /**
     * The player's url is this prefix followed by the absolute file path; serve() reads that path
     * back from the request line.
     */
    public static final String SCHEME_FILE_HEADER = "http://" + AppCache.getFileDownloadHost() + ":" + AppCache.getFileDownloadPort();

    /**
     * Compared byte for byte with the start of each file; its length, 11, is the offset skipped
     * when it matches.
     */
    private static final byte[] SECURE_HEADER = "zxcvbnmasdf".getBytes(StandardCharsets.US_ASCII);

    private static CacheManager instance;

    /**
     * Created lazily; the second null check under the class lock keeps two threads from each
     * making an instance.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each connection gets its own pooled thread, so a slow player read never holds up accept().
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    private CacheManager() {
    }

    public void start() {
        ServerSocket socket;
        // The check and the assignment share one lock, so two concurrent start() calls cannot both
        // bind the port.
        synchronized (this) {
            if (serverSocket != null) {
                return;
            }
            try {
                socket = new ServerSocket();
                // Allows rebinding the port right after stop(), while the old socket may still
                // linger.
                socket.setReuseAddress(true);
                socket.bind(new java.net.InetSocketAddress(InetAddress.getByName(AppCache.getFileDownloadHost()),
                        Integer.parseInt(AppCache.getFileDownloadPort())), 8);
            } catch (IOException e) {
                LogUtil.warn("cache", "本地播放服务启动失败：" + e.getMessage());
                return;
            }
            serverSocket = socket;
        }
        // Runs on the caller's thread; a failing accept(), as after stop() closes the socket, ends
        // the loop.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                break;
            }
        }
        // Clears the field only if it still holds this socket, so a newer start() after stop()
        // keeps its own.
        synchronized (this) {
            if (serverSocket == socket) {
                serverSocket = null;
            }
        }
    }

    /**
     * Closing the socket is what releases the accept() blocked in start().
     */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            long rangeStart = -1;
            long rangeEnd = -1;
            String line;
            // Headers are read up to the blank line and only Range is used: "bytes=100-199" gives
            // 100 and 199, "bytes=100-" or a list such as "100-199,300-" keeps rangeEnd at -1 (to
            // the end), and "bytes=-500" has its dash at 0 and is ignored.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String range = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = range.indexOf('-');
                    if (dash > 0) {
                        rangeStart = Long.parseLong(range.substring(0, dash).trim());
                        String end = range.substring(dash + 1).trim();
                        if (!end.isEmpty() && !end.contains(",")) {
                            rangeEnd = Long.parseLong(end);
                        }
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            boolean head = parts.length > 0 && parts[0].equals("HEAD");
            if (parts.length < 2 || !(parts[0].equals("GET") || head)) {
                writeStatus(out, "405 Method Not Allowed");
                return;
            }
            // Percent escapes are decoded and any query dropped, leaving the absolute file path.
            String path = Uri.decode(parts[1]);
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            File file = new File(path);
            if (!file.isFile()) {
                writeStatus(out, "404 Not Found");
                return;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // Offsets and lengths from here on count only the bytes after the header.
                long offset = hasSecureHeader(raf) ? SECURE_HEADER.length : 0;
                long length = raf.length() - offset;
                boolean partial = rangeStart >= 0;
                long start = partial ? rangeStart : 0;
                // Example: a 1011-byte file with the header has length 1000; a range 900-2000
                // clamps end to 999, so count is 100 and reading starts at file byte 911.
                long end = rangeEnd >= 0 && rangeEnd < length ? rangeEnd : length - 1;
                // An empty payload skips this check and is sent as an empty body.
                if (start > end && length > 0) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                }
                // Math.max holds count at 0 when end is -1 for an empty payload.
                long count = Math.max(0, end - start + 1);
                StringBuilder header = new StringBuilder();
                header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
                header.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
                header.append("Accept-Ranges: bytes\r\n");
                header.append("Content-Length: ").append(count).append("\r\n");
                if (partial) {
                    header.append("Content-Range: bytes ").append(start).append('-').append(end)
                            .append('/').append(length).append("\r\n");
                }
                header.append("Connection: close\r\n\r\n");
                out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
                // A HEAD request gets the same headers and no body.
                if (!head) {
                    raf.seek(offset + start);
                    byte[] buffer = new byte[8192];
                    long left = count;
                    while (left > 0) {
                        // Reads no more than what is left; an early end of file stops with a
                        // shorter body than announced.
                        int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
                out.flush();
            }
        } catch (IOException | NumberFormatException e) {
            LogUtil.info("cache", "本地播放请求结束：" + e.getMessage());
        }
    }

    /**
     * Moves the file pointer; serve() seeks again before it reads the body.
     */
    private static boolean hasSecureHeader(RandomAccessFile raf) throws IOException {
        if (raf.length() < SECURE_HEADER.length) {
            return false;
        }
        byte[] start = new byte[SECURE_HEADER.length];
        raf.seek(0);
        raf.readFully(start);
        return Arrays.equals(start, SECURE_HEADER);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        // The ".s" suffix is removed first, so "talk.mp3.s" is typed audio/mpeg.
        if (lower.endsWith(".s")) {
            lower = lower.substring(0, lower.length() - 2);
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".m4a") || lower.endsWith(".aac")) {
            return "audio/mp4";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        }
        return "application/octet-stream";
    }

    /**
     * Sends a status with an empty body, used for the 404 and 405 answers.
     */
    private static void writeStatus(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
