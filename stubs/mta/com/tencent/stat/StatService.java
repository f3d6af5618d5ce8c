// Stand-in for Tencent MTA analytics (com.tencent.stat): event reporting, written from the app's callers.
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Plain stand-in: there is no analytics service to report to, so the page visits and account are
 * accepted and dropped, and the custom events are kept in memory (as "event {key=value}") instead
 * of being sent, so what the app reports can be read back; the app's tracking code runs as it would.
 */
public class StatService {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        events.add(event + " " + properties);
    }

    /** The custom events reported so far in this process, oldest first. */
    public static List<String> reportedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void reportAccount(Context context, StatAccount account) {
    }
}
