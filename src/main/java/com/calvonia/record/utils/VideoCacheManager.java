/*
 * Lazily builds one shared proxy, configured with a file name generator, referer headers for every
 * request and a cache directory. It uses this proxy to rewrite http and https URLs for playback,
 * and other URLs pass through unchanged.
 */
package com.calvonia.record.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvonia.config.constant.Constants;
import com.util.string.StringEncoder;

public class VideoCacheManager {

    private com.danikula.videocache.g proxy;
    private static VideoCacheManager instance;

    public static synchronized VideoCacheManager getInstance() {
        if (instance == null) {
            instance = new VideoCacheManager();
        }
        return instance;
    }

    public com.danikula.videocache.g getProxy(Context context) {
        if (proxy == null) {
            // The application context is used so that the long-lived proxy holds no reference to
            // an activity.
            proxy = newProxy(context.getApplicationContext());
        }
        return proxy;
    }

    private com.danikula.videocache.g newProxy(Context context) {
        return new com.danikula.videocache.g.a(context)
                .a(new UrlFileNameGenerator())
                .a((com.danikula.videocache.b.b) url -> Constants.RequestHeaders.getRefererHeaders())
                .a(LizhiStorageUtils.getIndividualCacheDirectory(context))
                .a();
    }

    public String getProxyUrl(Context context, String url) {
        // The prefix check also admits https; local paths and empty strings are returned as given.
        if (context == null || TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        return getProxy(context).a(url);
    }

    private static class UrlFileNameGenerator implements com.danikula.videocache.a.c {
        @Override
        public String a(String url) {
            return "." + StringEncoder.encode(url);
        }
    }
}
