/*
 * Keeps three on/off logging switches (network, file downloader, LogUtil) as booleans in
 * PreferenceHelper, each defaulting to false. Each setter writes its flag, then synchronously
 * reports success to the callback with a message saying the setting succeeded and takes effect
 * after a restart.
 */
package com.calvonia.base.util;

import android.support.annotation.NonNull;

import com.calvonia.config.preference.PreferenceHelper;

/**
 * 日志打印开关
 *
 */
public class LogSwitchUtil {

    private static final String LOG_KEY_NETWORK = "LOG_KEY_NETWORK";

    private static final String LOG_KEY_FILE_DOWNLOADER = "LOG_KEY_FILE_DOWNLOADER";

    private static final String LOG_KEY_LOG_UTIL = "LOG_KEY_LOG_UTIL";


    public static boolean isNetworkLogEnabled() {
        return PreferenceHelper.getBoolean(LOG_KEY_NETWORK, false);
    }


    public static void setNetworkLogEnabled(boolean enabled, @NonNull Callback callback) {
        PreferenceHelper.putBoolean(LOG_KEY_NETWORK, enabled);
        callback.onResult(true, "设置成功，重启即可生效");
    }

    public static boolean isFileDownloaderLogEnabled() {
        return PreferenceHelper.getBoolean(LOG_KEY_FILE_DOWNLOADER, false);
    }


    public static void setFileDownloaderLogEnabled(boolean enabled, @NonNull Callback callback) {
        PreferenceHelper.putBoolean(LOG_KEY_FILE_DOWNLOADER, enabled);
        callback.onResult(true, "设置成功，重启即可生效");
    }


    public static boolean isLogUtilEnabled() {
        return PreferenceHelper.getBoolean(LOG_KEY_LOG_UTIL, false);
    }


    public static void setLogUtilEnabled(boolean enabled, @NonNull Callback callback) {
        PreferenceHelper.putBoolean(LOG_KEY_LOG_UTIL, enabled);
        callback.onResult(true, "设置成功，重启即可生效");
    }


    /**
     * Receives the setter's result on the caller's thread; the setters here never pass false.
     */
    public interface Callback {
        void onResult(boolean success, String message);
    }

}
