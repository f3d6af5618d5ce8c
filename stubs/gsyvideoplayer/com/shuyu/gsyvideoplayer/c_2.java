// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): GSYVideoManager under its obfuscated name c_2, written from the app's callers.
package com.shuyu.gsyvideoplayer;

/**
 * The obfuscated access to the shared video manager: a() is GSYVideoManager.instance().
 */
public class c_2 {

    public static GSYVideoManager a() {
        return GSYVideoManager.instance();
    }
}
