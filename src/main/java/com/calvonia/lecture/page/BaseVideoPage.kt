/*
 * Hosts a lecture video player and its channel lecture list inside a collapsing app bar, and keeps
 * speed, play-mode and sleep-timer controls in step with the shared player state. attach() must
 * run first: it registers a phone-call receiver and the EventBus subscriber, restores the saved
 * speed, looks up views and joins the TimerConfigure listeners, and detach() undoes each of these.
 * The presenter drives the page through updateView messages: lecture info rebuilds the
 * LectureVideoHelper, a channel list fills the horizontal adapter and the playlist dialog, and
 * other codes settle the password dialog, resume playback or finish a video. EventBus events,
 * dialog picks and list taps all end in presenter.loadLecture or applySpeed, so playbackSpeed,
 * lectureInfo and playerController are the state every path reads.
 */
package com.calvonia.lecture.page

import android.annotation.SuppressLint
import android.content.IntentFilter
import android.os.Build
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.transition.Scene
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.WeikeApplicationLike
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.classroom.helper.CallReceiver
import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.adapter.LectureListByVideoAdapter
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.helper.LectureVideoHelper
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.HttpResult
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.TimerConfigure
import com.calvonia.player.notification.MediaNotificationHelper
import com.calvonia.util.getLectureId
import com.calvonia.util.isAuthor
import com.calvonia.util.isChannelAccessGranted
import com.calvonia.util.isLiveroomVip
import com.calvonia.util.isOpenChannel
import com.calvonia.widget.dialog.RecordPagePlayListBottomSheetDialog
import com.calvonia.widget.dialog.VideoSpeedDialog
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Subclasses supply the presenter, the inflated content view and the transition scene root, and
 * this class reacts to app-bar offsets, clicks and sleep-timer callbacks.
 */
@Suppress("UNUSED_EXPRESSION", "UNUSED_VALUE")
abstract class BaseVideoPage(private val mContext: BaseActivity) : AppBarLayout.OnOffsetChangedListener, View.OnClickListener, LecturePageView, TimerConfigure.OnTimerListener {

    /**
     * Non-null only between registerCallReceiver and unregisterCallReceiver, and that null check
     * is what stops a second unregister.
     */
    private var callReceiver: CallReceiver? = null

    private var appBarLayout: AppBarLayout? = null
    private var lectureNameView: TextView? = null
    /**
     * Written only by message 1 in updateView; outside code can read it but not replace it.
     */
    var lectureInfo: LectureInfoModel? = null
        private set

    private var videoContent: FrameLayout? = null

    private var playSpeedView: TextView? = null
    private var playModeView: TextView? = null
    private var timerView: TextView? = null

    private var lecturesInfoLayout: LinearLayout? = null
    private var dividerView: View? = null
    private var channelInfoLayout: ConstraintLayout? = null
    private var watchAllLectureView: View? = null

    private var lectureRecyclerView: RecyclerView? = null
    private var backImageView: ImageView? = null

    private var channelLectureList: ChannelLectureListModel? = null

    /**
     * Replaced by a new helper for each loaded lecture in setupPlayer and null until the first
     * lecture arrives, so every use goes through ?.
     */
    private var playerController: LectureVideoHelper? = null
    /**
     * Only stored and returned through setPaused/isPaused; no other method here reads it.
     */
    private var isPaused: Boolean = false

    /**
     * App-bar states compared against currentState in onOffsetChanged so applyState runs once per
     * change.
     */
    private val STATE_EXPANDED = 0x101
    private val STATE_COLLAPSED = 0x102
    private val STATE_INTERMEDIATE = 0x103

    /**
     * Loaded from preferences in attach, changed by applySpeed and the speed dialog, and handed to
     * each new player in setupPlayer.
     */
    private var playbackSpeed: Float = 1f
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Starts expanded, so the first offset of 0 does not call applyState; message 1 also reads it
     * to decide whether to show the back button.
     */
    private var currentState = STATE_EXPANDED

    abstract val presenter: LecturePresenter?
    abstract val contentView: ViewGroup
    abstract val sceneRoot: ViewGroup

    override fun getMContext(): BaseActivity = mContext

    override fun getTransitionScene(): Scene {
        run {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, contentView)
            } else Scene(sceneRoot, contentView)
        }
    }

    /**
     * Dialogs open only while the host activity is resumed.
     */
    private val isResumed: Boolean
        get() = mContext.isResume

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    fun isPaused() : Boolean = isPaused

    /**
     * The speed is read before bindViews so the label shows it, and applySpeed runs after
     * bindViews so playSpeedView exists; the player is still null here, so the speed reaches it
     * later through setupPlayer.
     */
    fun attach() {
        registerCallReceiver()
        EventBus.getDefault().register(this)
        // Falls back to normal speed 1f when nothing has been saved yet.
        playbackSpeed = PreferenceHelper.getFloat("key_video_player_speed", 1f)
        bindViews()
        applySpeed(true, playbackSpeed)
        TimerConfigure.getInstance().addListener(this)
    }

    @SuppressLint("SetTextI18n")
    fun bindViews() {
        val container = contentView
        appBarLayout = container.findViewById(com.shifang.edu.R.id.app_bar)
        lectureNameView = container.findViewById(R.id.tv_lecture_name)
        videoContent = container.findViewById(R.id.video_content)
        playSpeedView = container.findViewById(R.id.tv_play_speed)
        playModeView = container.findViewById(R.id.tv_play_mode)
        timerView  = container.findViewById(R.id.tv_timer)

        lecturesInfoLayout = container.findViewById(R.id.lectures_info)
        dividerView = container.findViewById(R.id.view_divider)
        channelInfoLayout = container.findViewById(R.id.channel_info)
        lectureRecyclerView = container.findViewById(R.id.recyclerView_lecture)
        watchAllLectureView = container.findViewById(R.id.tv_watchAllLecture)

        backImageView = container.findViewById(R.id.iv_back)

        playSpeedView?.setOnClickListener(this)
        timerView?.setOnClickListener(this)
        playModeView?.setOnClickListener(this)
        watchAllLectureView?.setOnClickListener(this)
        channelInfoLayout?.setOnClickListener(this)
        backImageView?.setOnClickListener(this)

        // Labels mirror the timer state at bind time; later changes arrive through onStateChange
        // and onChangeModel.
        if (TimerConfigure.getInstance().isStopAfterCurrent()) {
            timerView?.text = "播放完当前课程"
        } else {
            timerView?.text = "定时关闭"
        }
        if (TimerConfigure.getInstance().isSingleLoop()) {
            playModeView?.text = "单课循环"
        } else {
            playModeView?.text = "顺序播放"
        }

        // Float.toString gives "1.0x" for 1f and "1.5x" for 1.5f.
        playSpeedView?.text = playbackSpeed.toString() + "x"
        lectureRecyclerView?.layoutManager = layoutManager
        lectureRecyclerView?.adapter = lecturesAdapter
        // With no item animator, selection changes redraw rows without animation.
        lectureRecyclerView?.itemAnimator = null

        appBarLayout?.addOnOffsetChangedListener(this)
    }

    override fun updateView(message: Message) {
        when (message.what) {
            1 -> {
                // Message 1 must carry a LectureInfoModel; any other object makes this cast throw.
                lectureInfo = message.obj as LectureInfoModel

                // The back button is shown only while the app bar is expanded, matching
                // applyState.
                if (currentState == STATE_EXPANDED) {
                    setBackVisible(true)
                }

                // The player is rebuilt before the title, purchase flag and channel card are
                // refreshed.
                setupPlayer()
                updateLectureUi()
                updateChannelVisibility()
            }
            12 -> {
                passwordDialog.dismiss()
            }
            13 -> {
                val msg = message.obj
                // An HttpResult keeps the dialog open with its message as a warning; any other
                // payload closes it.
                if (msg is HttpResult<*>)
                    passwordDialog.setWarning(msg.msg)
                else passwordDialog.dismiss()
            }
            31 -> {
                playerController?.resumeVideo()
            }
            6 -> {
                // The same list feeds the on-page strip, the playlist dialog and the player.
                channelLectureList = message.obj as ChannelLectureListModel
                updateLectureList()
                playerController?.setLectureList(channelLectureList)
            }
            32 -> {
                // The player is told whether the viewer may keep watching, based on channel access
                // or an open channel.
                val canWatch = isChannelAccessGranted(lectureInfo) || isOpenChannel(lectureInfo)
                playerController?.handleVideoEnd(canWatch)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>) {
        when (event.index) {
            320 ->
                onSpeedChanged(event.value as Float)
            2049 -> {
                // Loads the item after the selected one when it exists: with 5 items and position
                // 2 selected, position 3 (at most 4) loads; with position 4 selected, 5 is out of
                // range and nothing happens.
                val selectedPosition = lecturesAdapter.getSelectedPosition()
                val position = selectedPosition + 1
                if (position <= lecturesAdapter.itemCount - 1) {
                    val lecture = lecturesAdapter.getItem(position)
                    if (lecture != null) {
                        presenter?.loadLecture(lecture.id)
                    }
                }
            }
            3329 -> pausePlayer()
        }
    }

    /**
     * Passes byController = true, so the speed is not pushed back to BgPlayerHelper.
     */
    private fun onSpeedChanged(newSpeed: Float) {
       applySpeed(true, newSpeed)
    }

    private fun updateChannelVisibility() {
        if (lectureInfo == null)
            return
        val channel = lectureInfo!!.channel
        if (channel != null) {
            channelInfoLayout?.visibility = View.VISIBLE
            dividerView?.visibility = View.VISIBLE
            LectureActionHelper.bindChannelCard(channelInfoLayout, channel)
        } else {
            channelInfoLayout?.visibility = View.GONE
            dividerView?.visibility = View.GONE
        }
    }

    open fun onChannelUiChanged(hasChannel: Boolean) {}

    /**
     * The adapter is marked as purchased when any one of channel access, live-room VIP or an open
     * channel holds.
     */
    private fun updateLectureUi() {
        val info = lectureInfo ?: return
        lectureNameView?.text = info.lecture.name
        lecturesAdapter.setPurchased(isChannelAccessGranted(info) || isLiveroomVip(info) || isOpenChannel(info))
    }

    /**
     * Rows are set only while the adapter is empty, so later list messages keep the rows and
     * update only the selection; an empty list clears the strip and the dialog and hides the
     * section.
     */
    private fun updateLectureList() {
        val list = channelLectureList ?: return
        if (list.lectures.size > 0) {
            if (lecturesAdapter.data.isEmpty()) {
                lecturesAdapter.setNewData(list.lectures)
            }
            // Uses -1 as the lecture id when no lecture has loaded yet.
            lecturesAdapter.selectById(if (lectureInfo != null) lectureInfo!!.getLectureId() else -1)
            scrollToPosition(lecturesAdapter.getSelectedPosition())

            playListDialog.setCurrentLectureId(if (lectureInfo != null) lectureInfo!!.getLectureId() else -1)

            lecturesInfoLayout?.visibility = View.VISIBLE
            playListDialog.setLectures(list.lectures)
        } else {
            lecturesAdapter.setNewData(ArrayList<BaseLectureModel>())
            lecturesInfoLayout?.visibility = View.GONE
            playListDialog.setLectures(ArrayList<BaseLectureModel>())
        }
    }

    /**
     * With 5 items, positions 0 to 4 scroll; -1 and 5 are ignored.
     */
    fun scrollToPosition(position: Int) {
        if (lecturesAdapter.itemCount > position && position != -1) {
            lectureRecyclerView?.scrollToPosition(position)
        }
    }

    val currentVideoFile: QCVideoFileModel?
        get() = playerController?.getFileModel()

    /**
     * The old helper is released before a new one is made, and presenter must be non-null here
     * because of the !!.
     */
    private fun setupPlayer() {
        val info = lectureInfo ?: return
        playerController?.releaseAndReset()
        if (!isAuthor(info))
            playerController?.exitFullscreenIfNeeded()
        playerController = LectureVideoHelper(this, mContext, videoContent as View, info, presenter!!)
        playerController?.setPlaybackSpeed(playbackSpeed, true)
        // Records the lecture as the latest one for the background player.
        BgPlayerHelper.getInstance().saveLatestLectureId(info.getLectureId())
    }

    /**
     * Timer, speed and play-mode buttons do nothing unless lectureInfo is loaded and isAuthor
     * holds; the playlist, channel card and back button always respond.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_timer -> {
                if (lectureInfo == null || !isAuthor(lectureInfo!!))
                    return
                TimerConfigure.getInstance().showTimerDialog(mContext)
            }
            R.id.tv_play_speed -> {
                if (lectureInfo == null || !isAuthor(lectureInfo!!))
                    return
                showSpeedDialog()
            }
            R.id.tv_watchAllLecture ->
                showPlayListDialog()
            R.id.tv_play_mode -> {
                if (lectureInfo == null || !isAuthor(lectureInfo!!))
                    return
                TimerConfigure.getInstance().showPlayModeDialog(mContext)
            }
            R.id.channel_info ->
                openChannel()
            R.id.iv_back ->
                mContext.finish()
        }
    }

    /**
     * Listens for phone-state broadcasts and pauses the current player on an incoming call.
     */
    private fun registerCallReceiver() {
        val filter = IntentFilter()
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        callReceiver = CallReceiver()
        callReceiver?.setListener(object : CallReceiver.CallListener {
            override fun onIncomingCall() {
                if (playerController != null) {
                    playerController!!.pauseVideo()
                }
            }
        })
        mContext.registerReceiver(callReceiver, filter)
    }

    /**
     * True when the background player holds a non-empty lecture list.
     */
    private val isBgPlayerActive: Boolean
        get() {
            val list = BgPlayerHelper.getInstance().lectureList
            return list != null && list.size > 0
        }

    /**
     * The notification type depends on whether the background player still has lectures: 3 if it
     * does, 4 if not.
     */
    private fun unregisterCallReceiver() {
        if (callReceiver != null) {
            mContext.unregisterReceiver(callReceiver)
            callReceiver = null
            if (!isBgPlayerActive) {
                MediaNotificationHelper.showNotificationType(WeikeApplicationLike.getContext(), 4)
            } else
                MediaNotificationHelper.showNotificationType(WeikeApplicationLike.getContext(), 3)
        }
    }

    /**
     * Requires lectureInfo, since the channel card is clickable only after a lecture with a
     * channel has been shown.
     */
    private fun openChannel() {
        pausePlayer()
        presenter?.openChannelById(lectureInfo!!.channel.id)
    }

    /**
     * With auto-dismiss off, the dialog stays open after OK; an empty input only shows a warning,
     * and otherwise the presenter's reply (message 12 or 13) decides whether it closes.
     */
    private val passwordDialog: CustomDialog by lazy {
        CustomDialog.Builder(mContext)
                .setTitle(R.string.input_password_title)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener { dialog, _ ->
                    if (TextUtils.isEmpty(dialog.inputText)) {
                        dialog.setWarning(mContext.getString(R.string.input_password_empty))
                    } else {
                        presenter?.checkLecturePassword(dialog.inputText)
                    }
                }
                .setNegativeListener { dialog, _ -> dialog.dismiss() }
                .setAutoDismiss(false)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT).create()
    }

    fun openLiveroomDetail() {
        pausePlayer()
        if (presenter != null) {
            presenter!!.openLiveroomDetail(lectureInfo)
        }
    }

    override fun askForPassword() {
        if (isResumed) {
            passwordDialog.show()
        }
    }

    /**
     * A tapped row first leaves fullscreen or stops playback, then asks the presenter to load that
     * lecture.
     */
    private val lecturesAdapter: LectureListByVideoAdapter by lazy {
        val adapter = LectureListByVideoAdapter(ArrayList<BaseLectureModel>())
        adapter.setOnItemClickListener { _, _, position ->
            val lecture = adapter.getItem(position)
            if (lecture != null) {
                playerController?.exitFullscreenOrStop()
                presenter?.loadLecture(lecture.id)
            }
        }
        adapter
    }

    /**
     * Picking the current speed only closes the dialog; a new speed goes through applySpeed with
     * byController = false, so the background player gets it too.
     */
    private val speedListDialog: VideoSpeedDialog by lazy {
        val dialog = VideoSpeedDialog(contentView.context)
        dialog.setItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, _, position ->
            val selectSpeed = adapter.getItem(position) as Float
            if (selectSpeed != playbackSpeed) {
                playbackSpeed = selectSpeed
                applySpeed(false, playbackSpeed)
            }
            dialog.dismiss()
        })
        dialog
    }

    fun showSpeedDialog() {
        if (isResumed) {
            // Shown first, then set to the current speed so the list marks it.
            speedListDialog.show()
            speedListDialog.setSpeed(playbackSpeed)
        }
    }

    /**
     * Built on first use and reads lectureInfo!! then, so a lecture must have loaded before
     * updateLectureList or showPlayListDialog first touches it.
     */
    private val playListDialog : RecordPagePlayListBottomSheetDialog by lazy {
        val list = ArrayList<BaseLectureModel>()
        val dialog = RecordPagePlayListBottomSheetDialog(mContext, list, lectureInfo!!)
        dialog.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, _, position ->
            val lecture = adapter.getItem(position) as BaseLectureModel?
            if (lecture == null) {
                ToastUtil.showWarning(mContext, "数据出错")
                return@OnItemClickListener
            }

            // Tapping the lecture already playing only closes the sheet.
            val currentCourseId = dialog.getCurrentLectureId()
            if (currentCourseId == lecture.id) {
                dialog.dismissDialog()
                return@OnItemClickListener
            }
            // An empty lecture_mode shows a warning and leaves the sheet open.
            if (TextUtils.isEmpty(lecture.lecture_mode)) {
                ToastUtil.showWarning(mContext, "数据出错(lecture_mode为空)")
                return@OnItemClickListener
            }
            // Takes the lecture from lecturesAdapter at the same position, which works because
            // both lists are filled from the same channel list.
            val model = lecturesAdapter.getItem(position)
            if (model != null) {
                scrollToPosition(position)
                playerController?.exitFullscreenOrStop()
                presenter?.loadLecture(model.id)
            }
            dialog.dismissDialog()
        })
        dialog
    }

    fun showPlayListDialog() {
        if (isResumed) {
            playListDialog.showDialog()
        }
    }


    fun pausePlayer() {
        playerController?.pauseVideo()
    }

    @SuppressLint("SetTextI18n")
    fun applySpeed(byController: Boolean, speed: Float) {
        playbackSpeed = speed
        speedListDialog.setSpeed(speed)
        playSpeedView?.text = speed.toString() + "x"
        PreferenceHelper.putFloat("key_video_player_speed", speed)
        playerController?.setPlaybackSpeed(speed, byController)
        if (!byController)
            BgPlayerHelper.getInstance().setPlaySpeedRate(speed, false)
    }

    /**
     * 3,725,000 ms reaches the 3,600,000 hour limit and formats as 01:02:05, while 125,000 ms
     * formats as 02:05; UTC keeps the local offset out of the duration.
     */
    override fun onTick(time: Long) {
        val format = if (time >= 60 * 60 * 1000)
            "HH:mm:ss"
        else
            "mm:ss"
        val date = Date(time)
        val dateFormat = SimpleDateFormat(format, Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        timerView?.let {
            it.text = String.format("%s后关闭", dateFormat.format(date))
        }
    }

    override fun onStateChange(state: Int) {
        when (state) {
            TimerConfigure.STATE_OFF -> timerView?.text = "定时关闭"
            // When the timer fires, the label resets and playback pauses.
            TimerConfigure.STATE_FIRED -> {
                timerView?.text = "定时关闭"
                playerController?.pauseVideo()
            }
            TimerConfigure.STATE_AFTER_CURRENT -> timerView?.text = "播放完当前课程"
        }
    }

    override fun onChangeModel(model: Int) {
        // Any unknown mode shows the same label as sequential play.
        val modelStr = when (model) {
            TimerConfigure.MODE_SINGLE_LOOP -> "单课循环"
            TimerConfigure.MODE_SEQUENCE -> "顺序播放"
            else -> "顺序播放"
        }
        playModeView?.text = modelStr
    }

    override fun handleBackPress(): Boolean {
        // Returns the helper's answer, or true when no player exists.
        return playerController?.backToPortrait() ?: true
    }

    override fun disableOrientationOnHide() {

    }

    /**
     * Offset 0 means expanded. An absolute offset of at least the video height (or
     * totalScrollRange when there is no video view) means collapsed; anything between is
     * intermediate. applyState runs only on a change of state, so presenter.setToolbarHidden
     * is not called on every scroll frame.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // With a video height of 600, an offset of -300 is intermediate and -600 or beyond is
        // collapsed.
        val state = if (verticalOffset == 0) {
            if (currentState != STATE_EXPANDED) {
                applyState(STATE_EXPANDED)
            }
            STATE_EXPANDED
        } else if (Math.abs(verticalOffset) >= (videoContent?.height ?: appBarLayout.totalScrollRange)) {
            if (currentState != STATE_COLLAPSED) {
                applyState(STATE_COLLAPSED)
            }
            STATE_COLLAPSED
        } else {
            if (currentState != STATE_INTERMEDIATE) {
                applyState(STATE_INTERMEDIATE)
            }
            STATE_INTERMEDIATE
        }
        currentState = state
    }

    /**
     * The intermediate state changes nothing, so the back button keeps whatever visibility it had.
     */
    private fun applyState(i: Int) {
        when (i) {
            STATE_EXPANDED -> setBackVisible(true)
            STATE_COLLAPSED -> setBackVisible(false)
            STATE_INTERMEDIATE -> {
            }
        }
    }

    override fun onScreenStart() {
    }

    override fun onScreenPause() {
    }

    override fun onScreenResume() {
        playerController?.disableOrientation()
    }

    /**
     * Fullscreen is left and the call receiver removed before the player is released, and the
     * listeners are removed so no callbacks arrive afterwards.
     */
    override fun detach() {
        playerController?.exitFullscreenIfNeeded()
        unregisterCallReceiver()
        setBackVisible(false)
        playerController?.releasePlayer()
        appBarLayout?.removeOnOffsetChangedListener(this)
        EventBus.getDefault().unregister(this)
        TimerConfigure.getInstance().removeListener(this)
    }

    /**
     * The presenter's toolbar-hidden flag follows the back button: the toolbar is hidden while the
     * button shows.
     */
    private fun setBackVisible(visible: Boolean) {
        backImageView?.visibility = if (visible) View.VISIBLE else View.GONE
        presenter?.setToolbarHidden(visible)
    }
}
