// Stand-in for the Tencent LiteAV SDK (com.tencent.trtc): the TRTC cloud. Plain stand-in: the served SDK fails bytecode verification under Robolectric, and it needs a camera, a microphone and Tencent's servers.
package com.tencent.trtc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * The anchor's side of a TRTC room as the app drives it: preview, enter the room, publish, leave.
 * Nothing is captured or sent here, so the listener is told what a device without a camera and
 * without the TRTC servers would report: the preview fails to open the camera and entering the
 * room fails. The first video frame is never sent, so the app never sees its live start.
 * Callbacks come on the main thread, after the call that caused them.
 */
public class TRTCCloud {

    /** The SDK's codes for a camera that can't be opened and a room that can't be entered. */
    private static final int ERR_CAMERA_START_FAIL = -1301;
    private static final int ERR_ROOM_ENTER_FAIL = -3301;

    private static TRTCCloud instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams params;

    private final TXBeautyManager beautyManager = new TXBeautyManager() {
        @Override
        public void setBeautyStyle(int style) {
        }

        @Override
        public void setBeautyLevel(float level) {
        }

        @Override
        public void setWhitenessLevel(float level) {
        }
    };

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /** No TRTC server can be reached: the listener gets the enter-room error. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        this.params = params;
        report(ERR_ROOM_ENTER_FAIL, "enter room failed: no TRTC server here");
    }

    /** Only a room that was entered can be left; none ever is here. */
    public void exitRoom() {
        if (params != null) {
            params = null;
            main.post(() -> {
                if (listener != null) {
                    listener.onExitRoom(0);
                }
            });
        }
    }

    public void startPublishing(String streamId, int streamType) {
    }

    /** No camera: the listener gets the camera error and the view stays empty. */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        report(ERR_CAMERA_START_FAIL, "camera start failed: no camera here");
    }

    public void stopLocalPreview() {
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
    }

    public void setGSensorMode(int mode) {
    }

    public void startLocalAudio() {
    }

    public void stopLocalAudio() {
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    /** No server to test against: no result comes. */
    public void startSpeedTest(int sdkAppId, String userId, String userSig) {
    }

    public void stopSpeedTest() {
    }

    public void showDebugView(int level) {
    }

    public void setLocalViewFillMode(int mode) {
    }

    public void setLocalViewMirror(int mirrorType) {
    }

    public void switchCamera() {
    }

    private void report(int code, String message) {
        main.post(() -> {
            if (listener != null) {
                listener.onError(code, message, new Bundle());
            }
        });
    }
}
