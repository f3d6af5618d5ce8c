// Stand-in for AndroidVideoCache as shipped with GSYVideoPlayer 6.x (com.danikula.videocache): request header injector under its obfuscated name b.b, written from the app's callers.
package com.danikula.videocache.b;

import java.util.Map;

/**
 * Gives the extra request headers for downloading a url.
 */
public interface b {

    Map<String, String> a(String url);
}
