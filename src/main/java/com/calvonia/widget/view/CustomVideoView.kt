package com.calvonia.widget.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.widget.dialog.QualityOption

/**
 * The single-video player of VideoPlayerActivity: the standard controls, a list of qualities
 * (switchToNextQuality goes on to the next one at the same position), a speed shown with a short
 * tip, and in fullscreen a bar with a speed button (cycling through the speeds) and a share
 * button. One PlayerListener hears errors, seeks, positions, speed changes made in the player,
 * control visibility, completion and the share button. The fullscreen copy shares the listener
 * and the qualities.
 */
class CustomVideoView : StandardGSYVideoPlayer {

    private var listener: PlayerListener? = null
    private var qualities: List<QualityOption> = emptyList()
    private var qualityIndex = 0
    private var headers: Map<String, String>? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag)

    override fun init(context: Context) {
        super.init(context)
        val density = resources.displayMetrics.density
        val bar = LinearLayout(context).apply {
            tag = TAG_BAR
            gravity = Gravity.CENTER_VERTICAL
            visibility = if (mIfCurrentIsFullscreen) View.VISIBLE else View.GONE
        }
        bar.addView(barButton(context, TAG_SPEED, "倍速") { cycleSpeed() })
        bar.addView(barButton(context, TAG_SHARE, "分享") { getListenerOf(this)?.onShareClick() })
        addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = (8 * density).toInt()
            rightMargin = (8 * density).toInt()
        })
        val tip = TextView(context).apply {
            tag = TAG_TIP
            visibility = View.GONE
            setTextColor(Color.WHITE)
            setBackgroundColor(0x99000000.toInt())
            val padding = (8 * density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        addView(tip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = (56 * density).toInt()
        })
    }

    private fun barButton(context: Context, tag: String, text: String, click: () -> Unit): TextView =
            TextView(context).apply {
                this.tag = tag
                this.text = text
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                val padding = (8 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener { click() }
            }

    // The listener of the normal player, which the fullscreen copy reports to.
    private fun getListenerOf(player: CustomVideoView): PlayerListener? = player.listener

    fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    /**
     * Hides the fullscreen-only bar (speed and share).
     */
    fun hideSideWidgets() {
        findViewWithTag<View>(TAG_BAR)?.visibility = View.GONE
    }

    /**
     * Hides the speed tip at once.
     */
    fun hideTip() {
        findViewWithTag<View>(TAG_TIP)?.visibility = View.GONE
    }

    private fun showTip(text: String) {
        val tip = findViewWithTag<TextView>(TAG_TIP) ?: return
        tip.text = text
        tip.visibility = View.VISIBLE
        tip.removeCallbacks(hideTipTask)
        tip.postDelayed(hideTipTask, 1500)
    }

    private val hideTipTask = Runnable { hideTip() }

    /**
     * Plays the quality whose url is url (the first one when none matches) with the given
     * headers, and shows its name on qualityView.
     */
    fun setUpUrlListWithUrl(url: String?, list: List<QualityOption>, headers: Map<String, String>?,
                            title: String?, qualityView: TextView) {
        qualities = list
        this.headers = headers
        qualityIndex = Math.max(0, list.indexOfFirst { it.formatCode == url })
        val playUrl = if (list.isEmpty()) url else list[qualityIndex].formatCode
        setUp(playUrl, false, null, headers, title)
        qualityView.text = if (list.isEmpty()) "" else list[qualityIndex].displayName
    }

    /**
     * Goes on to the next quality at the current position and shows its name on qualityView.
     */
    fun switchToNextQuality(qualityView: TextView) {
        if (qualities.size < 2) {
            return
        }
        val player = currentPlayer
        val position = player.currentPositionWhenPlaying
        qualityIndex = (qualityIndex + 1) % qualities.size
        val option = qualities[qualityIndex]
        player.setUp(option.formatCode, false, null, headers, mTitle)
        player.setSeekOnStart(position.toLong())
        player.startPlayLogic()
        qualityView.text = option.displayName
        showTip("已切换到 ${option.displayName}")
    }

    /**
     * Plays at speed; after the first call a tip names the new speed.
     */
    fun applySpeed(speed: Float, init: Boolean) {
        currentPlayer.setSpeed(speed)
        if (!init) {
            (currentPlayer as? CustomVideoView)?.showTip("已切换到 $speed 倍速播放")
        }
        ((currentPlayer as? CustomVideoView) ?: this).updateSpeedText(speed)
    }

    private fun updateSpeedText(speed: Float) {
        findViewWithTag<TextView>(TAG_SPEED)?.text = "${speed}x"
    }

    private fun cycleSpeed() {
        val index = SPEEDS.indexOf(mSpeed)
        val speed = SPEEDS[(index + 1) % SPEEDS.size]
        setSpeed(speed)
        updateSpeedText(speed)
        showTip("已切换到 $speed 倍速播放")
        getListenerOf(this)?.onSpeedChanged(speed)
    }

    /**
     * Resumes a paused video, else starts it.
     */
    fun resumePlayback() {
        val player = currentPlayer
        if (player.currentState == CURRENT_STATE_PAUSE) {
            player.onVideoResume(false)
        } else if (!player.isInPlayingState) {
            player.startPlayLogic()
        }
    }

    fun pauseVideo() {
        val player = currentPlayer
        if (player.currentState == CURRENT_STATE_PLAYING || player.currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            player.onVideoPause()
        }
    }

    fun isPlayingState(): Boolean {
        val state = currentPlayer.currentState
        return state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PLAYING_BUFFERING_START
    }

    /**
     * Position in milliseconds.
     */
    fun getCurrentPosition(): Int = currentPlayer.currentPositionWhenPlaying

    override fun startWindowFullscreen(context: Context?, actionBar: Boolean, statusBar: Boolean): GSYVideoPlayer? {
        val full = super.startWindowFullscreen(context, actionBar, statusBar)
        (full as? CustomVideoView)?.let {
            it.listener = listener
            it.qualities = qualities
            it.qualityIndex = qualityIndex
            it.headers = headers
            it.updateSpeedText(mSpeed)
        }
        return full
    }

    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        listener?.onError(what, extra)
    }

    override fun onSeekComplete() {
        super.onSeekComplete()
        listener?.onSeekComplete()
    }

    override fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int) {
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime)
        listener?.onPositionSync(currentTime.toLong())
    }

    override fun onClickUiToggle() {
        super.onClickUiToggle()
        listener?.onUiVisibilityChanged(mBottomContainer != null && mBottomContainer.visibility == View.VISIBLE)
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        listener?.onCompletion(mIfCurrentIsFullscreen)
    }

    /**
     * What the player tells its page.
     */
    interface PlayerListener {
        /**
         * A playback error; true when handled.
         */
        fun onError(what: Int, extra: Int): Boolean

        fun onSeekComplete()

        /**
         * The position in milliseconds, on every progress tick.
         */
        fun onPositionSync(newPosition: Long)

        /**
         * The share button of the fullscreen bar.
         */
        fun onShareClick()

        /**
         * A speed chosen in the player's own bar.
         */
        fun onSpeedChanged(speed: Float)

        fun onUiVisibilityChanged(visible: Boolean)

        fun onCompletion(isFullscreen: Boolean)
    }

    companion object {
        private const val TAG_BAR = "custom_video_bar"
        private const val TAG_SPEED = "custom_video_speed"
        private const val TAG_SHARE = "custom_video_share"
        private const val TAG_TIP = "custom_video_tip"
        private val SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    }
}
