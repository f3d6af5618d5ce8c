/*
 * Customises a GSY standard video player for live lectures with its own layout, thumbnail view,
 * fullscreen and play/pause icons, and no volume change by swiping. Once the video size is known,
 * it asks a hosting LiveLectureActivity to switch orientation when it doesn't match the video's
 * shape. startPrepare replaces the library's prepare flow: it hands the shared video manager over
 * from any previous listener, requests audio focus once and keeps the screen on. showWifiDialog
 * asks for confirmation before playing when a network is available, and plays directly otherwise.
 */
package com.calvonia.widget.view

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.calvonia.R
import com.calvonia.lecture.activity.LiveLectureActivity
import com.calvonia.util.setVisibleOrInvisible
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.widget.dialog.CustomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.HashMap

class LiveVideoView : StandardGSYVideoPlayer {

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Running super first and then clearing the flag overrides whatever super decided, so vertical
     * drags in fullscreen never change the volume.
     */
    override fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY)
        //不给触摸调节音量
        mChangeVolume = false
    }

    override fun getThumbImageView(): View {
        return findViewById(R.id.live_bg) as View
    }

    override fun getEnlargeImageRes(): Int {
        return R.drawable.ic_media_fullscreen
    }

    override fun getShrinkImageRes(): Int {
        return R.drawable.ic_exit_media_fullscreen
    }

    /**
     * Shows the pause icon only while playing; the error state and all other states show the play
     * icon. A start button that isn't an ImageView is left unchanged.
     */
    override fun updateStartImage() {
        if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> {
                    imageView.setImageResource(R.drawable.ic_media_pause)
                }
                CURRENT_STATE_ERROR -> {
                    imageView.setImageResource(R.drawable.ic_media_play)
                }
                else ->
                    imageView.setImageResource(R.drawable.ic_media_play)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.video_custom_layout_live_video
    }

    override fun onVideoSizeChanged() {
        super.onVideoSizeChanged()
        val currentVideoWidth = gsyVideoManager.currentVideoWidth
        val currentVideoHeight = gsyVideoManager.currentVideoHeight
        // Square videos keep the current orientation.
        if (currentVideoWidth == currentVideoHeight) {
            return
        }
        // switchLandscape is called only on a mismatch: a taller-than-wide video while landscape
        // is requested, or a wider one such as 1280×720 while it isn't. Only a context that is
        // itself the LiveLectureActivity is handled.
        if (currentVideoHeight > currentVideoWidth) {
            if (context is LiveLectureActivity) {
                val activity = context as LiveLectureActivity
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.switchLandscape()
                }
            }
        } else {
            if (context is LiveLectureActivity) {
                val activity = context as LiveLectureActivity
                if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.switchLandscape()
                }
            }

        }
    }

    override fun startPrepare() {
        // Tells the manager's current listener, possibly another player, that it is complete
        // before this view takes over the shared manager.
        if (gsyVideoManager.listener() != null) {
            gsyVideoManager.listener().onCompletion()
        }
        if (mVideoAllCallBack != null) {
            Debuger.printfLog("onStartPrepared")
            mVideoAllCallBack.onStartPrepared(mOriginUrl, mTitle, this@LiveVideoView)
        }
        gsyVideoManager.setListener(this@LiveVideoView)
        gsyVideoManager.setPlayTag(mPlayTag)
        gsyVideoManager.setPlayPosition(mPlayPosition)
        // The flag is never cleared in this class, so focus is requested at most once per view
        // instance, as a transient gain on the music stream.
        if (!audioFocusRequested) {
            mAudioManager?.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            audioFocusRequested = true
        }

        (activityContext as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mBackUpPlayingBufferState = -1
        // A null header map is passed as an empty HashMap, and the state moves to preparing right
        // after the request is issued.
        gsyVideoManager
            .prepare(mUrl, mMapHeadData ?: HashMap(), mLooping, mSpeed, mCache, mCachePath,
                mOverrideExtension)
        setStateAndUi(CURRENT_STATE_PREPAREING)
    }

    /**
     * Guards the single audio-focus request in startPrepare.
     */
    private var audioFocusRequested = false

    fun hideController() {
        findViewById<View>(R.id.controller).setVisibleOrInvisible(false)
    }

    override fun onCompletion() {
        super.onCompletion()
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
    }

    override fun showWifiDialog() {
        // With no available network, the dialog is skipped and playback starts directly.
        if (!NetworkUtils.isAvailable(mContext)) {
            startPlayLogic()
            return
        }
        // Posted to the main thread so the dialog is built there whichever thread calls this.
        AndroidSchedulers.mainThread().scheduleDirect {
            CustomDialog.Builder(mContext)
                .setTitle("当前网络非WiFi环境,继续播放将使用流量")
                .setAutoDismiss(true)
                .setNegativeText("稍后再播")
                .setPositiveText("继续")
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    // Continue starts playback and then closes the dialog; the negative button
                    // uses DismissClickListener, which only closes it.
                    override fun onClick(dialog: CustomDialog, text: String) {
                        startPlayLogic()
                        dialog.dismiss()
                    }
                })
                .setNegativeListener(DismissClickListener)
                .show()
        }

    }
}
