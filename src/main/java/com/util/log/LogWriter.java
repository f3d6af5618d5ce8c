/*
 * Writes log lines to logcat and, when a directory is configured, appends them to a file for the
 * current day. Every public level method ends in log(), which returns at once when logging is
 * disabled. Otherwise it captures the time and the calling thread id before queuing the work on a
 * single background thread. That thread prints to logcat, formats the entry and appends it to the
 * dated file, so entries keep their call order, and within this class the date formatters are used
 * only on that thread.
 */
package com.util.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LogWriter {

    /**
     * Logging starts enabled; with no directory set, output goes only to logcat until configure is
     * called.
     */
    private static boolean enabled = true;
    private static String logDir;
    private static final DateFormat timeFormat = new SimpleDateFormat(
            "MM-dd HH:mm:ss.SSS", Locale.getDefault());

    private static final DateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.getDefault());

    /**
     * One worker thread serializes logcat output and file appends, so concurrent callers never
     * interleave inside an entry.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * logDir is the log directory path. An empty or null value keeps output to logcat only, and
     * enabled false drops all output.
     */
    public static void configure(String logDir, boolean enabled) {
        // Applies to later calls; entries already queued read logDir only when they run.
        LogWriter.logDir = logDir;
        LogWriter.enabled = enabled;
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(final String tag, final String msg, final Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void verbose(final String tag, final String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(final String tag, final String msg, final Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        wtf(tag, msg, null);
    }

    public static void wtf(final String tag, final String msg, final Throwable tr) {
        // The wtf level is logged at ERROR priority.
        log(Log.ERROR, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(final String tag, final String msg, final Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(final String tag, final String msg, final Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void log(final int priority, final String tag, final String msg, final Throwable tr) {
        if (!enabled) {
            return;
        }
        // Time and thread id are read on the caller's thread, so the entry reflects when and where
        // log() was called rather than when the worker runs it.
        final long millis = System.currentTimeMillis();
        final long threadId = Thread.currentThread().getId();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // getStackTraceString returns an empty string for a null throwable, so a plain
                // message ends with a trailing newline.
                Log.println(priority, tag, threadId + "/" + msg + "\n" + Log.getStackTraceString(tr));
                String time = timeFormat.format(new Date(millis));
                writeEntry(tag, time, msg, tr);
            }
        });
    }

    /**
     * 写入Log日志到文件中
     * @param tag     TAG
     * @param time    写入Log日志时的时间
     * @param msg     Log内容
     * @param tr      异常信息
     */
    private static void writeEntry(String tag, String time, String msg, Throwable tr) {
        appendEntry("", tag, time, msg, tr);
    }

    private static void appendEntry(String src, String tag, String time, String msg, Throwable tr) {
        // An empty or null directory skips file output; the logcat line has already been printed.
        if (TextUtils.isEmpty(logDir)) {
            return;
        }
        String entry = formatEntry(tag, time, msg, tr);
        appendToFile(entry, filePath(src));
    }

    /**
     * Entry layout is the time, tag and message separated by ": ", followed by the stack trace on
     * the next lines when a throwable is present.
     */
    private static String formatEntry(String tag, String time, String msg, Throwable tr) {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(time)
                .append(": ").append(tag)
                .append(": ").append(msg)
                .append("\n"); // new line

        if (tr != null) {
            msgBuilder.append(Log.getStackTraceString(tr))
                    .append("\n"); // new line
        }
        return msgBuilder.toString();
    }

    private static boolean appendToFile(String msg, String path) {
        if (TextUtils.isEmpty(msg)) return false;
        if (TextUtils.isEmpty(path)) return false;
        boolean result = true;
        BufferedWriter bw = null;
        try {
            // FileWriter's second argument true opens the file in append mode and creates it if it
            // is missing.
            bw = new BufferedWriter(new FileWriter(path, true)); // open file for append

            bw.write(msg); // append message

            bw.flush();    // flush
            bw.close();    // close
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Closing again in finally covers a failed write; closing an already closed writer
            // does nothing.
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    static String fileName(String src) {
        StringBuilder nameBuilder = new StringBuilder();

        // append date
        Date date = new Date();
        // The name is the eight-digit date, an optional ".src" and then ".log"; writeEntry passes
        // an empty src, so all of a day's entries share one file.
        nameBuilder.append(dateFormat.format(date));

        // append src
        if (!TextUtils.isEmpty(src)) {
            nameBuilder.append(".").append(src);
        }

        // append suffix
        nameBuilder.append(".log");

        return nameBuilder.toString();
    }

    private static String filePath(String src) {
        String dirPath = logDir;
        File dir = new File(dirPath);     // path
        // Missing parent directories are created before the file path is returned.
        if (!dir.exists()) dir.mkdirs();  // ensure target path
        return dirPath + "/" + fileName(src); // return path
    }
}
