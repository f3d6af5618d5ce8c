/*
 * A no-op PlayerListener that AudioPlayer falls back to when no listener is given, so its
 * callbacks need no null checks.
 */
package com.calvonia.record.utils;

public class EmptyPlayerListener implements PlayerListener {
    @Override
    public void onPlay() {

    }

    @Override
    public void onProgress(int position, int duration) {

    }

    @Override
    public void onPrepared(String url) {

    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public boolean onCompletionCheck(AudioPlayer player) {
        // Returning false makes AudioPlayer.onCompletion release the player and call onComplete
        // itself.
        return false;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean isLooping() {
        return false;
    }
}
