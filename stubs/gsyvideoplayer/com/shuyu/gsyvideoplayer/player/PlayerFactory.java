// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): engine factory, written from the app's callers.
package com.shuyu.gsyvideoplayer.player;

import com.shuyu.gsyvideoplayer.e.b;

/**
 * Holds the engine class every later prepare uses, app-wide, until it is set again. The default
 * is the one the app sets back on leaving its live screens.
 */
public class PlayerFactory {

    private static Class<? extends IPlayerManager> sPlayManager;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayManager = playManager;
    }

    public static IPlayerManager getPlayManager() {
        Class<? extends IPlayerManager> type = sPlayManager == null ? b.class : sPlayManager;
        try {
            return type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
