// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): player events listener, written from the app's callers.
package com.shuyu.gsyvideoplayer.listener;

/**
 * The player view that currently owns the shared GSYVideoManager. The manager reports the
 * media events to it, and hands it over with onCompletion when another view takes the manager.
 */
public interface GSYMediaPlayerListener {

    void onPrepared();

    void onAutoCompletion();

    void onCompletion();

    void onSeekComplete();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onVideoSizeChanged();

    void onBackFullscreen();

    void onVideoPause();

    void onVideoResume();

    void onVideoResume(boolean seek);
}
