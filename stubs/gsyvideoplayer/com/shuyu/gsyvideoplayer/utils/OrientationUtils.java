// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): screen rotation helper, written from the app's callers.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

/**
 * Turns the activity between portrait and landscape for a player: on request (resolveByClick,
 * backToProtVideo) and, while enabled, following the device sensor unless the player's screen
 * lock is on. After a click the sensor is ignored until the device is held the way the click
 * chose, so it does not undo the click.
 */
public class OrientationUtils {

    private final Activity mActivity;
    private final GSYVideoPlayer mVideoPlayer;
    private final OrientationEventListener mOrientationEventListener;
    private boolean mEnable = true;
    private int mClickTarget = -1;

    public OrientationUtils(Activity activity, GSYVideoPlayer videoPlayer) {
        mActivity = activity;
        mVideoPlayer = videoPlayer;
        mOrientationEventListener = new OrientationEventListener(activity.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                resolveBySensor(rotation);
            }
        };
        mOrientationEventListener.enable();
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
        if (enable) {
            mOrientationEventListener.enable();
        } else {
            mOrientationEventListener.disable();
        }
    }

    public boolean isEnable() {
        return mEnable;
    }

    /**
     * Switches to landscape from any other orientation, and back to portrait from landscape.
     */
    public void resolveByClick() {
        if (isLandscape()) {
            mClickTarget = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            mClickTarget = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        mActivity.setRequestedOrientation(mClickTarget);
    }

    /**
     * Returns to portrait when landscape; otherwise nothing changes.
     */
    public void backToProtVideo() {
        if (isLandscape()) {
            mClickTarget = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mActivity.setRequestedOrientation(mClickTarget);
        }
    }

    /**
     * Stops following the sensor for good.
     */
    public void releaseListener() {
        mOrientationEventListener.disable();
    }

    private boolean isLandscape() {
        int requested = mActivity.getRequestedOrientation();
        return requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    private void resolveBySensor(int rotation) {
        if (!mEnable || rotation == OrientationEventListener.ORIENTATION_UNKNOWN || mVideoPlayer.isLockCurScreen()) {
            return;
        }
        int target;
        if (rotation <= 30 || rotation >= 330) {
            target = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rotation >= 230 && rotation <= 310) {
            target = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation >= 50 && rotation <= 130) {
            target = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            return;
        }
        if (mClickTarget != -1) {
            boolean clickLand = mClickTarget != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            boolean sensorLand = target != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (clickLand == sensorLand) {
                mClickTarget = -1;
            }
            return;
        }
        if (mActivity.getRequestedOrientation() != target) {
            mActivity.setRequestedOrientation(target);
        }
    }
}
