// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): playback callbacks interface, written from the app's callers.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Playback events a player reports to the page that shows it. Each gets the original url and,
 * as objects, the title and the player that fired it.
 */
public interface VideoAllCallBack {

    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onClickStartIcon(String url, Object... objects);

    void onClickStop(String url, Object... objects);

    void onClickStopFullscreen(String url, Object... objects);

    void onClickResume(String url, Object... objects);

    void onClickResumeFullscreen(String url, Object... objects);

    void onClickSeekbar(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
