/*
 * Each report helper builds a property map from its argument and sends the event twice. The first
 * send passes the whole map to MTA.trackEventWithParams, and the second passes a single key and
 * value to trackEventWithParam. Only the music report adds a second property.
 */
package com.calvonia;

import java.util.HashMap;

public class AnalyticsTracker {
    public static void setTrackingDisabled(boolean disabled) {
    }

    private static boolean isTrackingDisabled() {
        return false;
    }

    public static void trackEvent(String event, HashMap<String, String> params) {
        if (isTrackingDisabled()) {
            return;
        }
    }

    public static void trackEventWithParam(String event, String key, Object param) {
        if (isTrackingDisabled()) {
            return;
        }
    }

    public static void reportShareSuccess(String shareType) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("share_type", shareType);
        MTA.trackEventWithParams("android_share_success", properties);
        trackEventWithParam("android_share_success", "share_type", shareType);
    }

    public static void reportMoreMusicRequest(String musicName) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("music_name", musicName);
        // AppCache.getAccount() may parse the stored account on its first call. user_id is added
        // only when an account exists, and the id is sent as a decimal string.
        if (AppCache.getAccount() != null) {
            properties.put("user_id", String.valueOf(AppCache.getAccount().getId()));
        }
        MTA.trackEventWithParams("android_more_music", properties);
        trackEventWithParam("android_more_music", "music_name", musicName);
    }
}
