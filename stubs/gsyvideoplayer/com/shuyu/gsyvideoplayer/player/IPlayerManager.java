// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): media engine interface, written from the app's callers.
package com.shuyu.gsyvideoplayer.player;

import java.io.IOException;
import java.util.Map;

/**
 * The media engine GSYVideoManager drives. PlayerFactory makes one per prepared source from the
 * class the app chose.
 */
public interface IPlayerManager {

    /**
     * Opens the source; throws when it cannot be opened.
     */
    void initVideoPlayer(String url, Map<String, String> headers, boolean looping, float speed) throws IOException;

    void start();

    void pause();

    void seekTo(long position);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    void setSpeed(float speed, boolean soundTouch);

    int getVideoWidth();

    int getVideoHeight();

    void release();
}
