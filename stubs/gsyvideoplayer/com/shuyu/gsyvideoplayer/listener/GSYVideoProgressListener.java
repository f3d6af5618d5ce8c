// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): progress listener, written from the app's callers.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Told on every progress tick while a player plays. Positions and duration are in milliseconds,
 * progress values in percent.
 */
public interface GSYVideoProgressListener {

    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
