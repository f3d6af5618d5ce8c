package com.util.disk;

import android.os.Handler;
import android.os.Looper;

import com.util.string.StringEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Small text values kept on disk across launches (search history and the like), one file per key
 * under the cache folder, in a subfolder per account. Reads and writes run in order on one
 * background thread; getAsync hands the value back on the main thread. The folder is cleared when
 * the cache version changes, and the oldest files go when it grows past its maximum size.
 */
public class DiskCache {

    /**
     * Receives a value read by getAsync: null when the key has none.
     */
    public interface Callback {
        void onResult(String value);
    }

    private static final String VERSION_FILE = ".version";

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static File rootDir;
    private static File dir;
    private static long maxSize;

    /**
     * Sets the cache folder. A folder written by another cache version is emptied first.
     */
    public static void init(String cacheDir, int version, long maxCacheSize) {
        rootDir = new File(cacheDir);
        dir = rootDir;
        maxSize = maxCacheSize;
        executor.execute(() -> {
            String stored = read(new File(rootDir, VERSION_FILE));
            if (!String.valueOf(version).equals(stored)) {
                deleteContents(rootDir);
                write(new File(rootDir, VERSION_FILE), String.valueOf(version));
            }
        });
    }

    /**
     * Keeps the values of this account apart from other accounts' (-1 without an account).
     */
    public static void init(int accountId) {
        if (rootDir != null) {
            dir = new File(rootDir, String.valueOf(accountId));
        }
    }

    public static void getAsync(String key, Callback callback) {
        final File file = file(key);
        executor.execute(() -> {
            String value = file == null ? null : read(file);
            mainHandler.post(() -> callback.onResult(value));
        });
    }

    public static void put(String key, String value) {
        final File file = file(key);
        if (file == null) {
            return;
        }
        executor.execute(() -> {
            write(file, value);
            trimCache(maxSize);
        });
    }

    public static void remove(String key) {
        final File file = file(key);
        if (file != null) {
            executor.execute(file::delete);
        }
    }

    /**
     * Deletes the oldest values until the cache holds at most maxBytes; a negative size deletes
     * every value of every account.
     */
    public static void trimCache(long maxBytes) {
        if (rootDir == null) {
            return;
        }
        executor.execute(() -> {
            if (maxBytes < 0) {
                for (File f : listValues(rootDir)) {
                    if (f.isDirectory()) {
                        deleteContents(f);
                    } else if (!VERSION_FILE.equals(f.getName())) {
                        f.delete();
                    }
                }
                return;
            }
            File[] files = listValues(dir);
            long total = 0;
            for (File f : files) {
                total += f.length();
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length && total > maxBytes; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        });
    }

    private static File file(String key) {
        return dir == null ? null : new File(dir, StringEncoder.encode(key));
    }

    private static File[] listValues(File folder) {
        File[] files = folder.listFiles(f -> !VERSION_FILE.equals(f.getName()));
        return files == null ? new File[0] : files;
    }

    private static String read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return new String(bytes, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void write(File file, String value) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
