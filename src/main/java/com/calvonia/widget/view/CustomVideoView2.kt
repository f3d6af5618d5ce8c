package com.calvonia.widget.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.calvonia.base.adapter.VideoActivityVideoListAdapter
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.adapter.LectureListByFullVideoAdapter
import com.calvonia.lecture.adapter.VideoFullPlayModeListAdapter
import com.calvonia.lecture.adapter.VideoFullSpeedListAdapter
import com.calvonia.lecture.adapter.VideoFullTimeTypeListAdapter
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.lecture.popup.DiscussPopupWindow
import com.calvonia.player.TimerConfigure
import com.calvonia.player.model.TimeType
import com.calvonia.util.isChannelAccessGranted
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.widget.dialog.QualityOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The recorded lecture's video player. Besides the standard controls it keeps the lecture, the
 * channel's lecture list and the qualities of the video, shows short messages (speed changes, the
 * time left of the sleep timer), pauses for a cast or a discussion and resumes after. In
 * fullscreen a bar offers the sleep timer, the play mode, the speed, the lecture list (a side
 * panel each), a discussion popup and the next lecture. The lecture page hears the player through
 * a PlayerListener and the lecture choices through a LectureCallback; the fullscreen copy shares
 * both.
 */
class CustomVideoView2 : StandardGSYVideoPlayer {

    private var lectureInfo: LectureInfoModel? = null
    private var lectures: List<BaseLectureModel> = emptyList()
    private var lectureCallback: LectureCallback? = null
    private var listener: PlayerListener? = null
    private var savePlayUrl: String? = null
    private var qualities: List<QualityOption> = emptyList()
    private var qualityIndex = 0
    private var headers: Map<String, String>? = null
    private var qualityView: TextView? = null
    private var pausedForCast = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag)

    override fun init(context: Context) {
        super.init(context)
        val density = resources.displayMetrics.density
        val bar = LinearLayout(context).apply {
            tag = TAG_BAR
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x66000000)
            visibility = if (mIfCurrentIsFullscreen) View.VISIBLE else View.GONE
        }
        bar.addView(barButton(context, TAG_TITLE, "") { listener?.onTitleClick() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(barButton(context, TAG_TIMER, "定时") { showTimerPanel() })
        bar.addView(barButton(context, TAG_MODE, "顺序播放") { showPlayModePanel() })
        bar.addView(barButton(context, TAG_SPEED, "倍速") { showSpeedPanel() })
        bar.addView(barButton(context, TAG_LECTURES, "选集") { showLecturePanel() })
        bar.addView(barButton(context, TAG_DISCUSS, "讨论") { showDiscuss() })
        bar.addView(barButton(context, TAG_NEXT, "下一节") { lectureCallback?.onNextClick() })
        addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        val panel = RecyclerView(context).apply {
            tag = TAG_PANEL
            visibility = View.GONE
            layoutManager = LinearLayoutManager(context)
            setBackgroundColor(0xCC000000.toInt())
        }
        addView(panel, FrameLayout.LayoutParams((220 * density).toInt(),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))

        val message = TextView(context).apply {
            tag = TAG_MESSAGE
            visibility = View.GONE
            setTextColor(Color.WHITE)
            setBackgroundColor(0x99000000.toInt())
            val padding = (8 * density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        addView(message, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = (12 * density).toInt()
            bottomMargin = (56 * density).toInt()
        })
    }

    private fun barButton(context: Context, tag: String, text: String, click: () -> Unit): TextView =
            TextView(context).apply {
                this.tag = tag
                this.text = text
                setSingleLine(true)
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                val padding = (10 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener { click() }
            }

    /**
     * The lecture being played; its name titles the fullscreen bar.
     */
    fun setLectureInfo(lectureInfo: LectureInfoModel?) {
        this.lectureInfo = lectureInfo
        findViewWithTag<TextView>(TAG_TITLE)?.text = lectureInfo?.lecture?.name ?: ""
    }

    /**
     * The channel's lectures, listed in the fullscreen lecture panel.
     */
    fun setLectureList(lectures: List<BaseLectureModel>?) {
        this.lectures = lectures ?: emptyList()
    }

    fun setLectureInterface(callback: LectureCallback?) {
        lectureCallback = callback
    }

    fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    /**
     * The url the lecture's video was last played from; setupVideoList starts on its quality.
     */
    fun setSavePlayUrl(url: String?) {
        savePlayUrl = url
    }

    /**
     * Takes the qualities of the video and sets up the one last played (the first when none
     * matches), with the headers and title; qualityView shows its name and opens the choice.
     */
    fun setupVideoList(list: List<QualityOption>, headers: Map<String, String>?, title: String?, qualityView: TextView) {
        qualities = list
        this.headers = headers
        this.qualityView = qualityView
        qualityIndex = Math.max(0, list.indexOfFirst { it.formatCode == savePlayUrl })
        val url = if (list.isEmpty()) savePlayUrl else list[qualityIndex].formatCode
        setUp(url, false, null, headers, title)
        qualityView.text = if (list.isEmpty()) "" else list[qualityIndex].displayName
    }

    /**
     * Opens the list of qualities below anchor; a choice plays that quality from the current
     * position.
     */
    fun showQualityPopup(anchor: TextView) {
        if (qualities.size < 2) {
            return
        }
        val recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundColor(0xCC000000.toInt())
        }
        val popup = PopupWindow(recyclerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val adapter = VideoActivityVideoListAdapter(qualities)
        adapter.setSelectedKey(qualities[qualityIndex].formatCode)
        adapter.setOnItemClickListener { _, _, position ->
            switchQuality(position)
            popup.dismiss()
        }
        recyclerView.adapter = adapter
        popup.showAsDropDown(anchor)
    }

    private fun switchQuality(index: Int) {
        if (index == qualityIndex || index !in qualities.indices) {
            return
        }
        val player = currentPlayer
        val position = player.currentPositionWhenPlaying
        val wasPlaying = isPlayingOrPaused()
        qualityIndex = index
        val option = qualities[index]
        player.setUp(option.formatCode, false, null, headers, mTitle)
        player.setSeekOnStart(position.toLong())
        if (wasPlaying) {
            player.startPlayLogic()
        }
        qualityView?.text = option.displayName
        (player as? CustomVideoView2)?.showMessage("已切换到 ${option.displayName}")
    }

    private fun showMessage(text: String) {
        val message = findViewWithTag<TextView>(TAG_MESSAGE) ?: return
        message.text = text
        message.visibility = View.VISIBLE
        message.removeCallbacks(hideMessageTask)
        message.postDelayed(hideMessageTask, 1500)
    }

    private val hideMessageTask = Runnable { hideMessage() }

    fun hideMessage() {
        findViewWithTag<View>(TAG_MESSAGE)?.visibility = View.GONE
    }

    /**
     * Shows the time left of the sleep timer (milliseconds) on the fullscreen timer button.
     */
    fun onTick(time: Long) {
        val format = SimpleDateFormat(if (time >= 60 * 60 * 1000) "HH:mm:ss" else "mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        findViewWithTag<TextView>(TAG_TIMER)?.text = String.format("%s后关闭", format.format(Date(time)))
    }

    /**
     * True while the video plays, buffers or is paused.
     */
    fun isPlayingOrPaused(): Boolean {
        val state = currentPlayer.currentState
        return state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PLAYING_BUFFERING_START || state == CURRENT_STATE_PAUSE
    }

    /**
     * Pauses a playing video while something else (a cast, a discussion) takes over;
     * stopCast(true) resumes it.
     */
    fun pauseForCast() {
        val player = currentPlayer
        if (player.currentState == CURRENT_STATE_PLAYING || player.currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            player.onVideoPause()
            pausedForCast = true
        }
    }

    /**
     * Ends what pauseForCast began; with resume the video paused for it plays on.
     */
    fun stopCast(resume: Boolean) {
        if (pausedForCast && resume && currentPlayer.currentState == CURRENT_STATE_PAUSE) {
            currentPlayer.onVideoResume(false)
        }
        pausedForCast = false
    }

    /**
     * Resumes a paused video, else starts it.
     */
    fun resumeOrStart() {
        val player = currentPlayer
        if (player.currentState == CURRENT_STATE_PAUSE) {
            player.onVideoResume(false)
        } else {
            player.startPlayLogic()
        }
    }

    /**
     * Closes the panel and the message and shows the controls of a player that has not started.
     */
    fun resetControlsLayout() {
        findViewWithTag<View>(TAG_PANEL)?.visibility = View.GONE
        hideMessage()
        mProgressBar?.progress = 0
        mBottomProgressBar?.progress = 0
    }

    /**
     * Plays at speed and says so; with save the speed is kept for the next video.
     */
    fun setSpeedWithToast(speed: Float, save: Boolean) {
        currentPlayer.setSpeed(speed)
        if (save) {
            PreferenceHelper.putFloat("key_video_player_speed", speed)
        }
        (currentPlayer as? CustomVideoView2 ?: this).showMessage("已切换到 $speed 倍速播放")
    }

    public override fun changeUiToNormal() {
        super.changeUiToNormal()
    }

    public override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
    }

    /**
     * Position in milliseconds; callers read it as currentPosition or getCurrentPosition().
     */
    val currentPosition: Int
        @JvmName("currentPositionMs") get() = currentPlayer.currentPositionWhenPlaying

    fun getCurrentPosition(): Int = currentPosition

    private fun showPanel(adapter: RecyclerView.Adapter<*>, position: Int) {
        val panel = findViewWithTag<RecyclerView>(TAG_PANEL) ?: return
        panel.adapter = adapter
        if (position >= 0) {
            panel.scrollToPosition(position)
        }
        panel.visibility = View.VISIBLE
        hideAllWidget()
    }

    private fun hidePanel() {
        findViewWithTag<View>(TAG_PANEL)?.visibility = View.GONE
    }

    private fun showSpeedPanel() {
        val speeds = mutableListOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        val adapter = VideoFullSpeedListAdapter(speeds)
        adapter.setCurrentSpeed(mSpeed)
        adapter.setOnItemClickListener { _, _, position ->
            val speed = speeds[position]
            hidePanel()
            val callback = lectureCallback
            if (callback != null) callback.onSpeedChanged(speed) else listener?.onSpeedSelected(speed)
        }
        showPanel(adapter, speeds.indexOf(mSpeed))
    }

    private fun showTimerPanel() {
        val types = TimeType.getTimeTypeList()
        val adapter = VideoFullTimeTypeListAdapter(types)
        adapter.setOnItemClickListener { _, _, position ->
            adapter.setSelectedPosition(position)
            TimerConfigure.getInstance().apply(types[position])
            if (types[position].minutes == 0) {
                findViewWithTag<TextView>(TAG_TIMER)?.text = "定时"
            } else if (types[position].minutes < 0) {
                findViewWithTag<TextView>(TAG_TIMER)?.text = types[position].name
            }
            hidePanel()
        }
        showPanel(adapter, -1)
    }

    private fun showPlayModePanel() {
        val modes = mutableListOf("单课循环", "顺序播放")
        val adapter = VideoFullPlayModeListAdapter(modes)
        adapter.setCurrentPlayMode(modes[TimerConfigure.getInstance().playMode - 1])
        adapter.setOnItemClickListener { _, _, position ->
            TimerConfigure.getInstance().setPlayMode(position + 1)
            findViewWithTag<TextView>(TAG_MODE)?.text = modes[position]
            hidePanel()
        }
        showPanel(adapter, -1)
    }

    private fun showLecturePanel() {
        val adapter = LectureListByFullVideoAdapter(lectures)
        adapter.setPurchased(isChannelAccessGranted(lectureInfo))
        lectureInfo?.lecture?.id?.let { adapter.selectById(it) }
        adapter.setOnItemClickListener { _, _, position ->
            val lecture = lectures.getOrNull(position) ?: return@setOnItemClickListener
            hidePanel()
            if (lecture.id != lectureInfo?.lecture?.id) {
                lectureCallback?.onLectureSelected(lecture.id, position)
            }
        }
        showPanel(adapter, adapter.getSelectedPosition())
    }

    private fun showDiscuss() {
        val info = lectureInfo ?: return
        lectureCallback?.onDiscussRequested()
        DiscussPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, height / 2, lectureCallback).show(info, this)
    }

    override fun onClickUiToggle() {
        val panel = findViewWithTag<View>(TAG_PANEL)
        if (panel != null && panel.visibility == View.VISIBLE) {
            panel.visibility = View.GONE
            return
        }
        super.onClickUiToggle()
    }

    override fun startWindowFullscreen(context: Context?, actionBar: Boolean, statusBar: Boolean): GSYVideoPlayer? {
        val full = super.startWindowFullscreen(context, actionBar, statusBar)
        (full as? CustomVideoView2)?.let {
            it.listener = listener
            it.lectureCallback = lectureCallback
            it.lectures = lectures
            it.qualities = qualities
            it.qualityIndex = qualityIndex
            it.headers = headers
            it.qualityView = qualityView
            it.savePlayUrl = savePlayUrl
            it.setLectureInfo(lectureInfo)
            it.findViewWithTag<TextView>(TAG_MODE)?.text =
                    if (TimerConfigure.getInstance().isSingleLoop()) "单课循环" else "顺序播放"
        }
        return full
    }

    override fun onPrepared() {
        super.onPrepared()
        listener?.onPlayStateChanged(true)
    }

    override fun onVideoPause() {
        super.onVideoPause()
        listener?.onVideoPaused()
    }

    override fun onVideoResume(seek: Boolean) {
        super.onVideoResume(seek)
        listener?.onPlayStateChanged(true)
    }

    override fun onCompletion() {
        // Another player took the shared manager over: this one stops where it was.
        val position = currentPositionWhenPlaying
        super.onCompletion()
        if (position > 0) {
            listener?.onPlayStopped(position.toLong())
        }
    }

    override fun onSeekComplete() {
        super.onSeekComplete()
        listener?.onSeekCompleted()
    }

    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        listener?.onPlayError(what, extra)
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        listener?.onPlayEnded(true)
    }

    /**
     * The lecture choices made in the player.
     */
    interface LectureCallback {
        fun onNextClick()

        fun onLectureSelected(updateLectureId: Int, position: Int)

        fun onDiscussRequested()

        fun onSpeedChanged(speed: Float)

        /**
         * The discussion popup closed after a post.
         */
        fun onDismissed() {
        }
    }

    /**
     * What the lecture page hears from the player.
     */
    interface PlayerListener {
        /**
         * The title of the fullscreen bar was tapped.
         */
        fun onTitleClick()

        /**
         * The video paused.
         */
        fun onVideoPaused()

        /**
         * Another player took over; the position this one stopped at, in milliseconds.
         */
        fun onPlayStopped(lastPosition: Long)

        /**
         * A speed chosen in the fullscreen panel while no LectureCallback is set.
         */
        fun onSpeedSelected(speed: Float)

        /**
         * Playback began (after preparing or resuming).
         */
        fun onPlayStateChanged(isPlaying: Boolean)

        /**
         * A playback error; true when handled.
         */
        fun onPlayError(what: Int, extra: Int): Boolean

        /**
         * A seek finished.
         */
        fun onSeekCompleted()

        /**
         * The video played to its end; playable is false when it could not be played through.
         */
        fun onPlayEnded(playable: Boolean)
    }

    /**
     * What a live page hears from its player about starting, pausing, seeking and ending.
     */
    interface PlayStateListener {
        fun onStart()

        fun onSpeedChanged(speed: Float)

        fun onStop()

        fun onSeekTo(position: Long)

        /**
         * Playback went on; isActivePause is true when the user had paused it.
         */
        fun onResume(isActivePause: Boolean)

        fun onError(what: Int, extra: Int): Boolean

        fun onComplete()

        /**
         * Playback paused; isActivePause is true when the user paused it.
         */
        fun onPause(isActivePause: Boolean)
    }

    companion object {
        private const val TAG_BAR = "custom_video2_bar"
        private const val TAG_TITLE = "custom_video2_title"
        private const val TAG_TIMER = "custom_video2_timer"
        private const val TAG_MODE = "custom_video2_mode"
        private const val TAG_SPEED = "custom_video2_speed"
        private const val TAG_LECTURES = "custom_video2_lectures"
        private const val TAG_DISCUSS = "custom_video2_discuss"
        private const val TAG_NEXT = "custom_video2_next"
        private const val TAG_PANEL = "custom_video2_panel"
        private const val TAG_MESSAGE = "custom_video2_message"
    }
}
