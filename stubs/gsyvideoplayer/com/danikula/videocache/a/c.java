// Stand-in for AndroidVideoCache as shipped with GSYVideoPlayer 6.x (com.danikula.videocache): cache file name generator under its obfuscated name a.c, written from the app's callers.
package com.danikula.videocache.a;

/**
 * Gives the cache file name for a url.
 */
public interface c {

    String a(String url);
}
