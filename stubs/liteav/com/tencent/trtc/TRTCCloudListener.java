// Stand-in for the Tencent LiteAV SDK (com.tencent.trtc): the TRTC event listener the app extends.
package com.tencent.trtc;

import android.os.Bundle;

/** Events of a TRTC room; every method does nothing unless the app overrides it. */
public abstract class TRTCCloudListener {

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onExitRoom(int reason) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onSendFirstLocalVideoFrame(int streamType) {
    }

    public void onStatistics(TRTCStatistics statistics) {
    }

    public void onConnectionLost() {
    }

    public void onTryToReconnect() {
    }

    public void onConnectionRecovery() {
    }

    public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult currentResult, int finishedCount, int totalCount) {
    }
}
