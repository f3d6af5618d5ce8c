// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): standard video player view, written from the app's callers.
package com.shuyu.gsyvideoplayer.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.utils.NetworkUtils;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

/**
 * The player the app's video views extend (plain stand-in: the media itself is not decoded, see
 * GSYVideoView). It adds the look: the start button's play and pause images, the brightness and
 * volume dialogs of the drag gestures, and the question before playing online video on a network
 * other than Wi-Fi. Without a layout of its own (getLayoutId() 0) its controls are built in code.
 */
public class StandardGSYVideoPlayer extends GSYVideoPlayer {

    protected Dialog mBrightnessDialog;
    protected TextView mBrightnessDialogTv;
    protected Dialog mVolumeDialog;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected void updateStartImage() {
        if (mStartButton instanceof ImageView) {
            ((ImageView) mStartButton).setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    /**
     * Asks before playing on a network other than Wi-Fi; with no network at all it plays.
     */
    @Override
    protected void showWifiDialog() {
        if (!NetworkUtils.isAvailable(mContext)) {
            startPlayLogic();
            return;
        }
        new AlertDialog.Builder(getActivityContext())
                .setMessage("当前非WiFi网络，继续播放将使用流量")
                .setPositiveButton("继续", (dialog, which) -> {
                    dialog.dismiss();
                    startPlayLogic();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Layout of the brightness dialog; 0 shows a text built in code.
     */
    public int getBrightnessLayoutId() {
        return 0;
    }

    /**
     * Layout of the volume dialog; 0 shows a text built in code.
     */
    public int getVolumeLayoutId() {
        return 0;
    }

    /**
     * Id of the text in the brightness layout: the view named app_video_brightness.
     */
    public int getBrightnessTextId() {
        return getResources().getIdentifier("app_video_brightness", "id", getContext().getPackageName());
    }

    /**
     * Shows the brightness as a percent, for example 0.42 as "42%".
     */
    @Override
    protected void showBrightnessDialog(float percent) {
        if (mBrightnessDialog == null) {
            View content;
            if (getBrightnessLayoutId() != 0) {
                content = LayoutInflater.from(getActivityContext()).inflate(getBrightnessLayoutId(), null);
                View text = content.findViewById(getBrightnessTextId());
                mBrightnessDialogTv = text instanceof TextView ? (TextView) text : null;
            } else {
                mBrightnessDialogTv = dialogText();
                content = mBrightnessDialogTv;
            }
            mBrightnessDialog = overlayDialog(content);
        }
        if (!mBrightnessDialog.isShowing()) {
            mBrightnessDialog.show();
        }
        if (mBrightnessDialogTv != null) {
            mBrightnessDialogTv.setText((int) (percent * 100) + "%");
        }
    }

    /**
     * Shows the volume as a percent, 0 to 100.
     */
    @Override
    protected void showVolumeDialog(float deltaY, int volumePercent) {
        if (mVolumeDialog == null) {
            View content = getVolumeLayoutId() != 0
                    ? LayoutInflater.from(getActivityContext()).inflate(getVolumeLayoutId(), null) : dialogText();
            mVolumeDialog = overlayDialog(content);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }
        View content = mVolumeDialog.findViewById(android.R.id.text1);
        if (content instanceof TextView) {
            ((TextView) content).setText(volumePercent + "%");
        }
    }

    @Override
    protected void dismissBrightnessDialog() {
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    @Override
    protected void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    /**
     * Nothing to dismiss: a drag that seeks shows the target time in the time text, not in a
     * dialog.
     */
    protected void dismissProgressDialog() {
    }

    private TextView dialogText() {
        TextView text = new TextView(getActivityContext());
        text.setId(android.R.id.text1);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setBackgroundColor(0x99000000);
        return text;
    }

    /**
     * A dialog over the player that takes no focus and no touches, so the drag goes on reaching
     * the player.
     */
    private Dialog overlayDialog(View content) {
        Dialog dialog = new Dialog(getActivityContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
        }
        return dialog;
    }
}
