package com.util.log;

/**
 * Static facade over LogWriter. Every level goes through the same ordered background queue.
 */
public class LogUtil {

    /**
     * logDir is the log directory, and an empty value gives logcat only. enabled false silences
     * logcat as well.
     */
    public static final void configure(String logDir, boolean enabled) {
        LogWriter.configure(logDir, enabled);
    }

    /**
     * 打印详细日志信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     */
    public static final void verbose(String tag, String msg) {
        LogWriter.verbose(tag, passThrough(msg));
    }

    /**
     * 打印调试信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     */
    public static final void debug(String tag, String msg) {
        LogWriter.debug(tag, passThrough(msg));
    }

    /**
     * 打印一般信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     */
    public static final void info(String tag, String msg) {
        LogWriter.info(tag, passThrough(msg));
    }

    /**
     * 打印警告信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     */
    public static final void warn(String tag, String msg) {
        LogWriter.warn(tag, passThrough(msg));
    }
    /**
     * 打印异常信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     */
    public static final void wtf(String tag, String msg) {
        // Logs at Log.ERROR priority, not Log.ASSERT.
        LogWriter.wtf(tag, passThrough(msg));
    }

    /**
     * 打印异常信息
     *
     * @param tag 模块名称
     * @param msg 日志内容
     * @param tr  异常
     */
    public static final void wtf(String tag, String msg, Throwable tr) {
        LogWriter.wtf(tag, passThrough(msg), tr);
    }

    /**
     * 打印界面信息
     *
     * @param msg 界面日志
     */
    public static final void uiLog(String msg) {
        LogWriter.info("ui", passThrough(msg));
    }

    public static final void audioLog(String msg) {
        LogWriter.info("AudioRecorder", passThrough(msg));
    }

    /**
     * Returns msg unchanged. Every method routes its message through here.
     */
    private static String passThrough(String msg) {
        return msg;
    }
}
