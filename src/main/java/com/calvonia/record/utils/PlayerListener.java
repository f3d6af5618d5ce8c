/*
 * Callbacks AudioPlayer invokes for playback events; a true onCompletionCheck means the listener
 * handled completion itself.
 */
package com.calvonia.record.utils;

public interface PlayerListener {
    void onPlay();

    void onPrepared(String url);

    void onError(Throwable t);

    void onProgress(int position, int duration);

    boolean onCompletionCheck(AudioPlayer player);

    void onComplete();

    void onPause();

    void onStop();

    boolean isLooping();
}
