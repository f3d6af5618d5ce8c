// Stand-in for the Tencent live helper module (com.tencent.live): live push events listener, written from the app's callers.
package com.tencent.live;

/**
 * Told by the app's live push manager what happens to the anchor's live room. The connection
 * events mirror the TRTC SDK's listener of the same names.
 */
public interface TRTCListener {

    /**
     * The first local video frame was sent: the live has started.
     */
    void onStartLive();

    void onPauseLive(boolean paused);

    /**
     * Round-trip time in milliseconds; -1 when no statistics came.
     */
    void onStatisticsRtt(int rtt);

    /**
     * The room was left, with the SDK's reason: 0 left on purpose, 1 kicked out, 2 room closed.
     */
    void exit(int type);

    void onConnectionLost();

    void onConnectionRecovery();

    void onTryToReconnect();
}
