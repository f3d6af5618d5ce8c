// Stand-in for Tencent MTA analytics (com.tencent.stat): event reporting, written from the app's callers.
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

/**
 * Plain stand-in: there is no analytics service to report to, so the page visits, custom events
 * and account are accepted and dropped, and the app's tracking code runs as it would.
 */
public class StatService {

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void reportAccount(Context context, StatAccount account) {
    }
}
