// Stand-in for Tencent Bugly crash reporting (com.tencent.bugly.crashreport). Plain stand-in: reports are written to the log, since no report server can be had here.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Takes the app's crash reports and logs them. */
public class CrashReport {

    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w(TAG, "caught exception", throwable);
    }

    public static void postException(int category, String name, String message, String stack, Map<String, String> extras) {
        Log.w(TAG, name + ": " + message);
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void setAppVersion(Context context, String version) {
    }

    public static void setAppChannel(Context context, String channel) {
    }
}
