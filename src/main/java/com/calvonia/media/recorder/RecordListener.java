/*
 * Callbacks through which the recorder reports start, countdown, finished segments, errors and
 * discards.
 */
package com.calvonia.media.recorder;

import java.io.File;

public interface RecordListener {

    void onStarted();

    void onProgress(long remainingMills);

    void onFinished(File file, long durationSeconds, boolean isNewFile);

    void onError(String msg);

    void onDiscarded();
}
