// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): state-only media engine, written from the app's callers.
package com.shuyu.gsyvideoplayer.player;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

/**
 * Plain stand-in for the decoders: no media is decoded or played. It keeps the playing flag and
 * the position where the last seek put it; duration and video size stay 0 since nothing is read.
 * A local file that does not exist fails to open, as it would in a real decoder.
 */
public class BasePlayerManager implements IPlayerManager {

    private boolean playing;
    private long position;

    @Override
    public void initVideoPlayer(String url, Map<String, String> headers, boolean looping, float speed) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no url");
        }
        String path = null;
        if (url.startsWith("/")) {
            path = url;
        } else if (url.startsWith("file:")) {
            path = Uri.parse(url).getPath();
        }
        if (path != null && !new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        playing = false;
        position = 0;
    }

    @Override
    public void start() {
        playing = true;
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public void seekTo(long position) {
        this.position = Math.max(0, position);
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setSpeed(float speed, boolean soundTouch) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void release() {
        playing = false;
    }
}
