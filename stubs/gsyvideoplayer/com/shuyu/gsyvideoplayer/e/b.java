// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): default (non-live) engine under its obfuscated name e.b, written from the app's callers.
package com.shuyu.gsyvideoplayer.e;

import com.shuyu.gsyvideoplayer.player.BasePlayerManager;

/**
 * The engine the app uses for recorded video, and the factory's default. State only, like
 * every engine here (see BasePlayerManager). a(int) takes the decoder's log level, which is only
 * kept, since there is no decoder to log.
 */
public class b extends BasePlayerManager {

    private static int sLogLevel;

    public static void a(int logLevel) {
        sLogLevel = logLevel;
    }
}
