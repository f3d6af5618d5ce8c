// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): debug log switch, written from the app's callers.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

/**
 * The player's debug log. Off until enable() is called; then printfLog writes to logcat.
 */
public class Debuger {

    private static final String TAG = "GSYVideoPlayer";

    private static boolean sDebug = false;

    public static void enable() {
        sDebug = true;
    }

    public static void printfLog(String log) {
        if (sDebug && log != null) {
            Log.i(TAG, log);
        }
    }
}
