/*
 * A GSY-based video player view for a live lecture screen that adds a speed picker, a non-WiFi
 * prompt, toast-style messages, an error layout and orientation switching based on video size. It
 * also forwards playback to a LeboCastController. Cast events arrive through onCastEvent and
 * update the shared seekPosition, which getCurrentPositionWhenPlaying reports while the cast panel
 * is visible. Playback milestones (prepared, pause, seek, error, completion) are passed on to the
 * optional PlayStateListener. init must run before the speed, message and cast features work,
 * because it looks up their views and creates the controller.
 */
package com.calvonia.widget.view

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.text.SpannableString
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.config.preference.AccountPrefs
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.activity.LiveLectureStudentActivity
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.utils.lebo.DlnaEventListener
import com.calvonia.utils.lebo.DlnaEventPayload
import com.calvonia.utils.lebo.LeboCastController
import com.calvonia.widget.dialog.VideoSpeedDialog
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import com.util.log.LogUtil
import com.util.string.SpanStringUtil
import com.util.string.StringEncoder
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import moe.codeest.enviews.ENDownloadView

/**
 * Every constructor just delegates to the GSY player; views and the cast controller are wired in
 * init, which the base player calls during construction.
 */
class LiveVideoViewStudent : StandardGSYVideoPlayer, DlnaEventListener {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)

    override fun showWifiDialog() {
        // With no network at all, playback resumes without any prompt.
        if (!NetworkUtils.isAvailable(mContext)) {
            resumePlayback()
            return
        }
        // needShowWifiTip is cleared only when the user confirms, so later calls skip the dialog.
        // The negative button has no listener here, so choosing it leaves playback stopped.
        if (needShowWifiTip) {
            CustomDialog.Builder(mContext)
                    .setTitle("当前网络非WiFi环境,继续播放将使用流量")
                    .setNegativeText("稍后再播")
                    .setPositiveText("继续")
                    .setPositiveListener(object : CustomDialog.ButtonClickListener {
                        override fun onClick(dialog: CustomDialog, s: String) {
                            needShowWifiTip = false
                            resumePlayback()
                        }
                    })
                    .show()
        } else {
            resumePlayback()
        }
    }

    override fun resolveNormalVideoShow(oldF: View?, vp: ViewGroup?, gsyVideoPlayer: GSYVideoPlayer?) {
        // Refreshes the speed icon after returning from fullscreen to the normal view, so it
        // matches the speed of the current player.
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer)
        updateSpeedIcon()
    }

    override fun getThumbImageView(): View {
        return findViewById(R.id.live_bg)
    }

    override fun changeUiToError() {
        Debuger.printfLog("changeUiToError")
        // The error layout hides both control bars and the loading and bottom progress bars,
        // leaving only the start button. The lock button shows only when fullscreen locking is
        // enabled.
        setViewShowState(mTopContainer, View.INVISIBLE)
        setViewShowState(mBottomContainer, View.INVISIBLE)
        setViewShowState(mStartButton, View.VISIBLE)
        setViewShowState(mLoadingProgressBar, View.INVISIBLE)
        setViewShowState(mBottomProgressBar, View.INVISIBLE)
        setViewShowState(mLockScreen, if (mIfCurrentIsFullscreen && mNeedLockFull) View.VISIBLE else View.GONE)
        if (mLoadingProgressBar is ENDownloadView) {
            (mLoadingProgressBar as ENDownloadView).b()
        }
        updateStartImage()
    }

    override fun onClickUiToggle() {
        val context = context
        // The host lecture activity toggles its own layout first, then the base class toggles the
        // player controls.
        if (context is LiveLectureStudentActivity) {
            context.toggleOtherRootLayout()
        }
        super.onClickUiToggle()
    }

    override fun touchDoubleUp() {
        // Double-tap pause and play is ignored for live streams.
        if (isLive) {
            return
        }
        super.touchDoubleUp()
    }

    fun setListener(listener: CustomVideoView2.PlayStateListener) {
        this.listener = listener
    }

    override fun updateStartImage() {
        if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView
            // Picks one of three icons: pause while playing, a fullscreen play icon on error, and
            // the default play icon for every other state.
            when (mCurrentState) {
                GSYVideoView.CURRENT_STATE_PLAYING -> {
                    imageView.setImageResource(R.drawable.icon_full_pause)
                }
                GSYVideoView.CURRENT_STATE_ERROR -> {
                    imageView.setImageResource(R.drawable.icon_full_play)
                }
                else -> {
                    imageView.setImageResource(R.drawable.exo_icon_play)
                }
            }
        }
    }

    override fun init(context: Context?) {
        super.init(context)
        // These lookups may return null if the layout lacks the id, so later uses go through
        // nullable fields.
        speedIcon = findViewById<ImageView>(R.id.iv_speed_small)
        messageView = findViewById<TextView>(R.id.tv_video_msg)
        dlnaContainer = findViewById(R.id.fl_dlna)
        exitDlnaView = findViewById(R.id.exit_dlna)

        if (exitDlnaView != null) {
            exitDlnaView!!.setOnClickListener { hideDlnaPanel() }
        }
        // The controller exists only with a non-null context. Registering this view as its
        // listener routes all cast callbacks into onCastEvent.
        dlnaController = if (context != null) LeboCastController(context) else null
        if (dlnaController != null) {
            dlnaController!!.listener = this
        }

        findViewById<View>(R.id.iv_speed_small)?.setOnClickListener {
            showSpeedDialog()
        }
    }

    private fun showSpeedDialog() {
        // The dialog is created lazily once and reused. The current speed is pushed after show so
        // the list highlights it each time.
        if (speedDialog == null) {
            speedDialog = createSpeedDialog()
        }
        speedDialog?.show()
        speedDialog?.setSpeed(mSpeed)
    }

    fun castCurrentVideo() {
        val url = getCurrentUrl()
        // Casting needs a non-empty source URL and a context. Local playback is paused first, and
        // pausePlayback also reports onPause(true) to the listener.
        if (url == null || url.isEmpty()) {
            return
        }
        if (mContext == null) {
            return
        }
        pausePlayback()
        dlnaController?.startCast()
    }

    fun hideController() {
        setVisibleOrInvisible(findViewById(R.id.controller), false)
    }

    fun showController() {
        setVisibleOrInvisible(findViewById(R.id.controller), true)
    }

    // Event codes are dispatched by LeboCastController
    override fun onCastEvent(event: Int, payload: DlnaEventPayload?) {
        // Several codes only forward seekPosition, the last cast progress, to the listener as a
        // seek. Code 10 hands the current URL to the controller, and code 22 closes the cast panel
        // and reports a stop.
        when (event) {
            10 -> {
                dlnaController?.startCastWithUrl(getCurrentUrl())
            }
            20 -> {
                showDlnaPanel()
            }
            21 -> {
                listener?.onSeekTo(seekPosition)
            }
            22 -> {
                hideDlnaPanel()
                listener?.onStop()
            }
            23 -> {
                listener?.onSeekTo(seekPosition)
            }
            24 -> {
                listener?.onSeekTo(seekPosition)
                ToastUtil.showSuccess(mContext, "拖动完成！")
            }
            25 -> {
                if (payload != null) {
                    // The payload must hold a LongArray of total length and then progress. For
                    // example, [600000, 120000] makes 120000 the seek position, the start seek and
                    // mCurrentPosition.
                    val values = payload.data as LongArray
                    val total = values[0]
                    val progress = values[1]
                    LogUtil.debug("lebo", "ToastUtil 总长度：$total 当前进度:$progress")

                    seekPosition = progress
                    setSeekOnStart(seekPosition)
                    mCurrentPosition = seekPosition
                    listener?.onResume(false)
                }
            }
            27 -> {
                listener?.onResume(false)
            }
        }
    }

    private fun showDlnaPanel() {
        // scheduleDirect on the main-thread scheduler keeps the view changes on the UI thread
        // whichever thread raised the event. The visibility check makes repeated calls do nothing.
        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            if (dlnaContainer?.visibility == GONE) {
                hideAllWidget()
                dlnaContainer?.visibility = VISIBLE
            }
        })
    }

    private fun hideDlnaPanel() {
        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            if (dlnaContainer?.visibility == VISIBLE) {
                // The toggle restores the controls and also calls toggleOtherRootLayout on the lecture
                // activity.
                onClickUiToggle()
                dlnaContainer?.visibility = GONE
            }
        })
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        super.onStopTrackingTouch(seekBar)
        // When the bar is dragged to 0, the current-time label is set to the zero time string
        // explicitly.
        if (seekBar?.progress == 0) {
            mCurrentTimeTextView.text = CommonUtil.stringForTime(0)
        }

    }

    override fun setIfCurrentIsFullscreen(ifCurrentIsFullscreen: Boolean) {
        super.setIfCurrentIsFullscreen(ifCurrentIsFullscreen)
        updateSpeedIcon()
    }

    fun updateSpeedIcon() {
        // Only exact float matches for the seven listed speeds change the icon; any other speed
        // leaves the previous icon in place.
        val speed = getCurrentPlayer().speed
        when (speed) {
            0.5f -> {
                speedIcon?.setImageResource(R.drawable.video_player_0_5_speed)
            }
            0.75f -> {
                speedIcon?.setImageResource(R.drawable.video_player_0_75_speed)
            }
            1f -> {
                speedIcon?.setImageResource(R.drawable.video_player_1_0_speed)
            }
            1.25f -> {
                speedIcon?.setImageResource(R.drawable.video_player_1_25_speed)
            }
            1.5f -> {
                speedIcon?.setImageResource(R.drawable.video_player_1_5_speed)
            }
            1.75f -> {
                speedIcon?.setImageResource(R.drawable.video_player_1_75_speed)
            }
            2f -> {
                speedIcon?.setImageResource(R.drawable.video_player_2_0_speed)
            }
        }
    }

    override fun setSpeed(speed: Float) {
        try {
            // A playing video changes speed through setSpeedPlaying; otherwise the speed is only
            // stored for the next start. An IllegalStateException from the player is caught and
            // printed.
            if (isInPlayingState()) {
                super.setSpeedPlaying(speed, false)
            } else {
                super.setSpeed(speed)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun hideAllWidget() {
        super.hideAllWidget()
    }

    override fun getCurrentPositionWhenPlaying(): Int {
        // While the cast panel is visible, the position comes from the last cast progress, not the
        // local player.
        if (dlnaContainer?.visibility == View.VISIBLE) {
            return seekPosition.toInt()
        }
        var position = 0
        // The player is queried only while playing, paused or starting to buffer. In any other
        // state, or if the query throws, the result is 0.
        if (mCurrentState == GSYVideoView.CURRENT_STATE_PLAYING || mCurrentState == GSYVideoView.CURRENT_STATE_PAUSE
                || getCurrentPlayer().getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING_BUFFERING_START) {
            try {
                position = getGSYVideoManager().currentPosition.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return position
        }
        return position
    }

    fun getCurrentPosition(): Int {
        return getCurrentPositionWhenPlaying()
    }

    override fun onSeekComplete() {
        super.onSeekComplete()
        // Reports mCurrentPosition as the seek target once the local seek finishes.
        listener?.onSeekTo(mCurrentPosition)
    }


    fun showStyledMessage(result: SpannableString, delayMs: Long) {
        messageView!!.visibility = View.VISIBLE
        messageView!!.text = result
        // A delay of 0 or less falls back to 700 ms here, while showMessage falls back only for
        // negative delays.
        messageView!!.postDelayed({ messageView!!.visibility = View.GONE }, if (delayMs > 0) delayMs else 700L)
    }

    fun showMessage(msg: String, delayMs: Long) {
        messageView!!.visibility = View.VISIBLE
        messageView!!.text = msg
        messageView!!.postDelayed({ messageView!!.visibility = View.GONE }, if (delayMs >= 0) delayMs else 700L)
    }

    fun hideMessage() {
        messageView!!.visibility = View.GONE
    }

    override fun onError(what: Int, extra: Int) {
        // The base error handling and its UI run only when a network is available. The listener is
        // told about every error.
        if (NetworkUtils.isAvailable(context)) {
            super.onError(what, extra)
        }
        listener?.onError(what, extra)
    }

    override fun onPrepared() {
        super.onPrepared()
        // A fresh preparation reports a resume and clears any message left on screen.
        listener?.onResume(false)
        hideMessage()// 重置播放提示信息
    }

    private fun getVideoLastTime(): Int {
        if (TextUtils.isEmpty(videoKey)) return -1
        // The stored time is read under the encoded form of videoKey, and -1 means no stored time
        // or no key.
        val key = StringEncoder.encode(videoKey)
        return if (!TextUtils.isEmpty(key)) {
            AccountPrefs.getInt(key, -1)
        } else -1
    }

    /** 判断是否正在播放 */
    fun isActivePlayback(): Boolean {
        // Buffering at start counts as playing; a paused player does not.
        return getCurrentPlayer().getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING || getCurrentPlayer().getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING_BUFFERING_START
    }

    /** 继续播放 */
    fun resumePlayback() {
        // A paused player resumes in place. Otherwise playback starts over from the stored time: 0
        // becomes 1, and any other value, including -1, is passed unchanged to setSeekOnStart.
        if (mCurrentState == GSYVideoView.CURRENT_STATE_PAUSE) {
            getCurrentPlayer().onVideoResume()
        } else {
            val time = getVideoLastTime()
            setSeekOnStart(if (time != 0) time.toLong() else 1)
            getCurrentPlayer().startPlayLogic()
        }
    }

    override fun onVideoResume(seek: Boolean) {
        // Only a paused player is restarted, and only when mCurrentPosition is non-negative. Audio
        // focus is requested only when the player does not release on focus loss.
        mPauseBeforePrepared = false
        if (mCurrentState == GSYVideoView.CURRENT_STATE_PAUSE) {
            try {
                if (mCurrentPosition >= 0 && getGSYVideoManager() != null) {
                    if (seek) {
                        getGSYVideoManager().seekTo(mCurrentPosition)
                    }
                    getGSYVideoManager().start()
                    setStateAndUi(GSYVideoView.CURRENT_STATE_PLAYING)
                    if (mAudioManager != null) {
                        if (!mReleaseWhenLossAudio) {
                            mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        }
                    }
                    // The saved position is cleared after a resume, so a later resume without an
                    // intervening pause will not seek back to it.
                    mCurrentPosition = 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /** 暂停播放 */
    fun pausePlayback() {
        getCurrentPlayer().onVideoPause()
        listener?.onPause(true)
    }

    fun applyPlaybackSpeed(speed: Float, silent: Boolean) {
        try {
            // Same speed switch as setSpeed. Unless silent, it then shows a 700 ms notice,
            // highlighted when SpanStringUtil returns a styled string and plain text when it
            // returns null.
            if (isInPlayingState()) {
                this@LiveVideoViewStudent.setSpeedPlaying(speed, false)
            } else {
                this@LiveVideoViewStudent.setSpeed(speed)
            }
            if (!silent) {
                val result = SpanStringUtil.highlight(mContext
                        , "已切换到 ${speed} 倍速播放", speed.toString())
                if (result == null) {
                    this@LiveVideoViewStudent.showMessage("已切换到 ${speed} 倍速播放", 700L)
                } else {
                    this@LiveVideoViewStudent.showStyledMessage(result, 700L)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        listener?.onComplete()
    }

    private fun getCurrentUrl(): String? {
        return mOriginUrl
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The listener is detached before release, so the controller holds no reference to this
        // view once it leaves the window.
        dlnaController?.listener = null
        dlnaController?.release()
    }


    /**
     * Read only by getVideoLastTime to build the preference key for the resume position.
     */
    private var videoKey: String? = null
    private var listener: CustomVideoView2.PlayStateListener? = null

    private var isLive = false

    private var speedIcon: ImageView? = null
    private var speedDialog: VideoSpeedDialog? = null

    private var messageView: TextView? = null
    private var dlnaContainer: View? = null
    private var exitDlnaView: View? = null
    private var dlnaController: LeboCastController? = null

    /**
     * Last progress reported by the cast controller, in the same units it sends; 0 until an event
     * sets it.
     */
    private var seekPosition = 0L
    private var needShowWifiTip = true

    override fun getLayoutId(): Int {
        return R.layout.video_custom_layout_full_live_video_student
    }

    fun setIsLive(live: Boolean) {
        isLive = live
    }

    private var autoChange = false

    override fun onVideoSizeChanged() {
        super.onVideoSizeChanged()
        val mVideoWidth = getGSYVideoManager().currentVideoWidth
        val mVideoHeight = getGSYVideoManager().currentVideoHeight
        // For a live stream with autoChange off, landscape or square frames leave the orientation
        // unchanged; portrait frames still go through adjustOrientation.
        if (isLive && !autoChange && mVideoHeight <= mVideoWidth) {
            return
        }
        LogUtil.info("live", "onVideoSizeChanged = mVideoWidth = $mVideoWidth /mVideoHeight = $mVideoHeight")
        adjustOrientation(mVideoWidth, mVideoHeight)
    }

    fun adjustOrientation(mVideoWidth: Int, mVideoHeight: Int): Boolean {
        // Square video never changes orientation. Portrait video calls switchLandscape only when
        // the activity is set to landscape, and wider video calls it only when it is not. Only in
        // those two cases does it return true, for example 1280x720 on a portrait activity.
        if (mVideoWidth == mVideoHeight) {
            return false
        }
        val context = getContext()
        if (mVideoHeight > mVideoWidth) {
            if (context is LiveLectureStudentActivity) {
                if (context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    context.switchLandscape()
                    return true
                }
            }
        } else {
            if (context is LiveLectureStudentActivity) {
                if (context.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    context.switchLandscape()
                    return true
                }
            }
        }
        return false
    }

    private fun createSpeedDialog(): VideoSpeedDialog {
        val dialog = VideoSpeedDialog(mContext)
        dialog.setItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Items are cast to Float. Choosing the current speed only closes the dialog.
                // Otherwise the speed is applied with a notice, saved under the preference key and
                // shown on the icon.
                val speed = adapter.getItem(position) as Float
                if (speed != mSpeed) {
                    applyPlaybackSpeed(speed, false)
                    PreferenceHelper.putFloat("key_video_player_speed", speed)
                    updateSpeedIcon()
                }
                dialog.dismiss()
            }
        })
        return dialog
    }

    fun setAutoChange(autoChange: Boolean) {
        this.autoChange = autoChange
    }
}
