/*
 * Runs the listener-side audio player screen for one lecture: it inflates its own layout, wires
 * the controls to the shared BgPlayerHelper singleton and mirrors that player's state back into
 * the views. LecturePresenter sends data in through updateView messages (lecture info, channel
 * list, live messages, PPTs, note count), and further data arrives as EventBus TaggedValueSlot
 * events, while player, download and timer updates come in through the BgPlayerHelper and
 * TimerConfigure listener interfaces. Most of those callbacks first compare the player's current
 * lecture id with lectureId and ignore events for any other lecture. The flags isReady, isIdle and
 * isPlaying, which the show*State methods and callbacks keep up to date, decide what
 * togglePlayPause does next. The constructor registers every listener, and detach must be called
 * to remove them again.
 */
package com.calvonia.lecture.page

import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.transition.Scene
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.liulishuo.filedownloader.BaseDownloadTask
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.XuanwuTracker
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.base.util.AudioUtil
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.PPTS
import com.calvonia.lecture.helper.ClassroomPicHelper
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LectureActionBar
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.HttpResult
import com.calvonia.network.exception.ApiException
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.TimerConfigure
import com.calvonia.player.model.BgPlayerModel
import com.calvonia.record.utils.MediaUtils
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.TimeFormatter
import com.calvonia.util.getAudioPath
import com.calvonia.util.hasChannel
import com.calvonia.util.isAuthor
import com.calvonia.util.isBackgroundPlayable
import com.calvonia.util.isLectureAccessGranted
import com.calvonia.util.isListener
import com.calvonia.util.isLecturer
import com.calvonia.util.isPublicChannelLecture
import com.calvonia.util.isPurchased
import com.calvonia.util.loadCover
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.toBgPlayerModel
import com.calvonia.widget.dialog.RecordAudioPagePlayListBottomSheetDialog
import com.calvonia.widget.dialog.VideoSpeedNewColorDialog
import com.calvonia.widget.view.SpeedSeekBar
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * mPresenter is nullable, so every presenter call below goes through ?. and does nothing when no
 * presenter was given.
 */
class LecturePlayerPage(
    private val mContext: (BaseActivity),
    private val mViewRoot: (ViewGroup),
    val mPresenter: (LecturePresenter?)
) : View.OnClickListener, SeekBar.OnSeekBarChangeListener, LecturePageView, BgPlayerHelper.OnDownloadListener, BgPlayerHelper.OnLectureSwitchListener, BgPlayerHelper.OnPlayerStateListener, BgPlayerHelper.OnTypeChangeListener, TimerConfigure.OnTimerListener {
    /**
     * Property initializers run in declaration order, so mRootView must stay above
     * actionBar, which receives it.
     */
    private val mRootView: ConstraintLayout = LayoutInflater.from(mContext).inflate(R.layout.page_live_lecture_listener, null) as ConstraintLayout
    private val actionBar: LectureActionBar = LectureActionBar(mContext, this, mRootView, mPresenter)
    /**
     * isPlaying and isIdle record the last state the page showed; the show*State methods and
     * onError set them, and togglePlayPause branches on them when isReady is false.
     */
    private var isPlaying = false
    private var isLoading = false
    private var isIdle: Boolean = true
    /**
     * While isReady is true, togglePlayPause starts the lecture audio afresh through
     * LectureActionHelper instead of resuming. It is set true again for each new lecture info and
     * cleared by showLoadedState and onPrepare.
     */
    private var isReady: Boolean = true
    private var isChannelLecture = false
    private var isSpeedRateSupported = false
    /**
     * -1 marks the total duration as not yet known. updateProgressBar fills it lazily from
     * LectureActionHelper.getTotalAudioDuration and uses it in place of the player's duration as
     * the seek bar max; a new lecture, a live message, event 312 and onPrepare reset it to -1.
     */
    private var durProgress = -1L
    /**
     * Although lazy, this is built during construction, because initView ends with onSpeedChanged,
     * which calls speedDialog.setSpeed.
     */
    private val speedDialog: VideoSpeedNewColorDialog by lazy {
        VideoSpeedNewColorDialog(mContext).apply {
            setItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                    val settingSpeedRate = adapter.getItem(position) as Float
                    val currentSpeedRate = BgPlayerHelper.getInstance().getPlaySpeed()
                    // Picking the rate already in use skips both the switch and the toast and only
                    // closes the dialog.
                    if (settingSpeedRate != currentSpeedRate) {
                        BgPlayerHelper.getInstance().setPlaySpeedRate(settingSpeedRate, true)
                        ToastUtil.showSuccess(mContext, "已切换到" + settingSpeedRate + "倍速播放", Toast.LENGTH_SHORT)
                    }
                    // The dialog is set from the speed the player reports back, not from the
                    // picked value, so it always shows what the player actually holds.
                    setSpeed(BgPlayerHelper.getInstance().getPlaySpeed())
                    dismiss()
                }
            })
        }
    }
    var lectureInfo: LectureInfoModel? = null
        private set
    private var lectureList: ChannelLectureListModel? = null
    /**
     * The first access reads lectureInfo!!, so it throws NullPointerException if no lecture info
     * has arrived yet; initPlaylist returns early in that case before touching it.
     */
    private val playlistDialog: RecordAudioPagePlayListBottomSheetDialog by lazy {
        RecordAudioPagePlayListBottomSheetDialog(mContext, ArrayList<BaseLectureModel>(), lectureInfo!!).apply {
            setItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    val lectureModel = adapter.getItem(position) as BaseLectureModel?
                    if (lectureModel == null) {
                        ToastUtil.showWarning(mContext, "数据出错")
                        return
                    }
                    // Picking the entry whose id matches getCurrentLectureId() only closes the
                    // dialog and loads nothing.
                    if (getCurrentLectureId() == lectureModel.id) {
                        dismiss()
                        return
                    }
                    // An entry without lecture_mode is refused before anything is paused, so
                    // playback continues untouched.
                    if (TextUtils.isEmpty(lectureModel.lecture_mode)) {
                        ToastUtil.showWarning(mContext, "数据出错(lecture_mode为空)")
                        return
                    }
                    // The current audio is paused before the presenter loads the picked lecture,
                    // so the old audio does not keep running while the new one loads.
                    pausePlaybackIfNeeded()
                    mPresenter?.loadLecture(lectureModel.id)
                    dismiss()
                }
            })
        }
    }

    private val isLecturer: Boolean
        get() = isLecturer(lectureInfo)

    private val isAccessGranted: Boolean
        get() = isLectureAccessGranted(lectureInfo)

    private val lectureType: String?
        get() = lectureInfo?.lecture?.lecture_type

    /**
     * Falls back to -1 while lectureInfo or its lecture is null; the lecture-id checks in the
     * player callbacks compare against this value.
     */
    private val lectureId: Int
        get() = lectureInfo?.lecture?.id ?: -1

    private val isAuthor: Boolean
        get() = lectureInfo?.isAuthor == true

    private val isResume: Boolean
        get() = mContext.isResume

    /**
     * Read from the player on every access; togglePlayPause and onStopTrackingTouch act only for
     * particular index values.
     */
    private val playIndex: Int
        get() = BgPlayerHelper.getInstance().getLatestAudioIndex()

    private var isCoverLoaded = false
    /**
     * Set when the password dialog is requested while the activity is not resumed; onScreenResume
     * reads it.
     */
    private var isDialogPendingShow = false
    private var passwordDialog: CustomDialog? = null
    private var seeks = 0
    /**
     * While true, updateProgressBar leaves the seek bar alone, so player progress updates do not
     * move the thumb during a drag or a seekBy step.
     */
    private var isSeeking = false
    private var isPendingSwitch = false
    private var pendingSwitchTime = 0L
    /**
     * Holds the position the user dragged to; onStopTrackingTouch passes it to seekTo.
     */
    private var progressCache = 0

    private var ivCover: ImageView? = null
    private var tvTipsPopular: TextView? = null
    private var tvChannelInfoPopular: TextView? = null
    private var tvChannelInfoTitle: TextView? = null
    private var tvChannelInfoUpdateCount: TextView? = null
    private var ivChannelCover: ImageView? = null
    private var channelInfoView: View? = null
    private var tvLecturesList: TextView? = null
    private var tvSpeedRate: TextView? = null
    private var ivRewind: ImageView? = null
    private var ivFastForward: ImageView? = null
    private var ivAudioPlayOrPause: ImageView? = null
    private var ivAudioPrev: ImageView? = null
    private var ivAudioNext: ImageView? = null
    private var seekBar: SpeedSeekBar? = null
    private var durationView: TextView? = null
    private var tvTimer: TextView? = null
    private var tvHint: TextView? = null
    private var tvAudioTitle: TextView? = null
    private var tvAudioTeacher: TextView? = null
    private var tvAudioStatusTips: TextView? = null
    private var tvPlayMode: TextView? = null
    private var flCover: ViewGroup? = null
    private var picHelper: ClassroomPicHelper? = null

    init {
        // initView must run first: setControlEnabled and ClassroomPicHelper use the views it looks
        // up, and flCover is assigned only there.
        initView()
        // Controls start disabled and are enabled once a lecture info message arrives in
        // updateView.
        setControlEnabled(false)
        initPlayerListener()
        picHelper = ClassroomPicHelper(mContext, flCover, mPresenter)
        actionBar.bindViews()
        // EventBus throws if the same subscriber registers twice, so this must stay paired with
        // the unregister in detach.
        EventBus.getDefault().register(this)
        // Keeps the timer label and the play-mode label in step with TimerConfigure through
        // onTick, onStateChange and onChangeModel.
        TimerConfigure.getInstance().addOnTimerListener(this)
    }

    override fun getMContext(): BaseActivity = mContext

    override fun onScreenStart() {
    }

    override fun onScreenPause() {
    }

    /**
     * Pairs the container this page is shown in with its own inflated layout.
     */
    override fun getTransitionScene(): Scene {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Scene(mViewRoot, mRootView)
        } else Scene(mViewRoot, mRootView)
    }

    override fun showHint() {}

    override fun onPageShow() {}

    override fun onPageHide() {}

    override fun onScreenResume() {
        // Shows a password dialog that showPasswordDialog deferred because the activity was not
        // resumed at the time.
        if (isDialogPendingShow) {
            showPasswordDialog()
        }
    }

    /**
     * Undoes everything init registered: the picture helper, the timer listener, the EventBus
     * subscription and the player listeners.
     */
    override fun detach() {
        picHelper?.release()
        actionBar.release()
        TimerConfigure.getInstance().removeOnTimerListener(this)
        EventBus.getDefault().unregister(this)
        // Besides removing the listeners, this switches the player's auto-next back on, which
        // initPlayerListener turned off.
        deInitPlayerListener()
    }

    /**
     * Asks the presenter to reload this page's lecture; togglePlayPause uses this when the player
     * holds a different lecture.
     */
    private fun openLecture() {
        mPresenter?.loadLecture(lectureId)
    }

    // 初始化view
    private fun initView() {
        // During construction lectureInfo is still null, so the texts and covers set in this
        // method come from null values; initData fills them again once lecture info arrives.
        ivCover = mRootView.findViewById(R.id.iv_cover)
        if (ivCover != null) {
            ivCover!!.setOnClickListener(this)
            ivCover!!.loadCover(lectureInfo?.lecture?.cover_url)
        }
        tvTipsPopular = mRootView.findViewById(R.id.tv_tips_popular)
        if (tvTipsPopular != null) {
            tvTipsPopular!!.text = CountTextFormatter.formatPopularText(lectureInfo?.stats?.popular, mContext, 6)
        }
        tvChannelInfoPopular = mRootView.findViewById(R.id.tv_channel_info_popular)
        if (tvChannelInfoPopular != null) {
            tvChannelInfoPopular!!.text = CountTextFormatter.formatPopularText(lectureInfo?.channel?.popular, mContext, 6)
        }
        tvChannelInfoTitle = mRootView.findViewById(R.id.tv_channel_info_title)
        if (tvChannelInfoTitle != null) {
            tvChannelInfoTitle!!.text = lectureInfo?.channel?.title
        }
        tvChannelInfoUpdateCount = mRootView.findViewById(R.id.tv_channel_info_update_count)
        if (tvChannelInfoUpdateCount != null) {
            tvChannelInfoUpdateCount!!.text = CountTextFormatter.formatPopularText(lectureInfo?.channel?.channel_lecture_count, mContext, 7)
        }
        ivChannelCover = mRootView.findViewById(R.id.iv_channel_cover)
        if (ivChannelCover != null) {
            ivChannelCover!!.loadCover(lectureInfo?.channel?.cover_url)
        }
        channelInfoView = mRootView.findViewById(R.id.channel_info)
        if (channelInfoView != null) {
            channelInfoView!!.setOnClickListener { openChannel() }
        }
        tvLecturesList = mRootView.findViewById(R.id.tv_lectures_list)
        if (tvLecturesList != null) {
            // The list button starts disabled; updateView enables it when a channel list with at
            // least one lecture arrives.
            tvLecturesList!!.setEnabled(false)
            tvLecturesList!!.setOnClickListener(this)
        }
        tvSpeedRate = mRootView.findViewById(R.id.tv_speed_rate)
        if (tvSpeedRate != null) {
            tvSpeedRate!!.setOnClickListener(this)
        }
        ivRewind = mRootView.findViewById(R.id.iv_rewind)
        if (ivRewind != null) {
            ivRewind!!.setOnClickListener(this)
        }
        ivFastForward = mRootView.findViewById(R.id.iv_fast_forward)
        if (ivFastForward != null) {
            ivFastForward!!.setOnClickListener(this)
        }
        ivAudioPlayOrPause = mRootView.findViewById(R.id.iv_audio_play_or_pause)
        if (ivAudioPlayOrPause != null) {
            ivAudioPlayOrPause!!.setOnClickListener(this)
        }
        ivAudioPrev = mRootView.findViewById(R.id.iv_audio_prev)
        if (ivAudioPrev != null) {
            ivAudioPrev!!.setOnClickListener(this)
        }
        ivAudioNext = mRootView.findViewById(R.id.iv_audio_next)
        if (ivAudioNext != null) {
            ivAudioNext!!.setOnClickListener(this)
        }
        seekBar = mRootView.findViewById(R.id.sb_custom_seek_bar)
        if (seekBar != null) {
            seekBar!!.setOnClickListener(this)
            seekBar!!.addOnSeekBarChangeListener(this)
            // The seek bar label reads as elapsed over total, with both parts passed through
            // TimeFormatter.formatDuration.
            seekBar!!.setOnSeekBarDraw(object : SpeedSeekBar.OnSeekBarDraw {
                override fun formatTime(progress: Int, max: Int): String {
                    return TimeFormatter.formatDuration(progress.toLong()) + "/" + TimeFormatter.formatDuration(max.toLong())
                }
            })
            // Starts the bar at 0 against the total duration of the audio list that
            // LectureActionHelper reports.
            updateProgressBar(0, LectureActionHelper.getTotalAudioDuration())
        }
        tvTimer = mRootView.findViewById(R.id.tv_timer)
        // tvTimer is dereferenced with !!, so the layout must contain tv_timer; the label reflects
        // whether a timer is already running from before this page opened.
        tvTimer!!.setText(if (TimerConfigure.getInstance().isRunning()) "播放完当前课程" else "开启定时")
        tvTimer!!.setOnClickListener(this)
        tvHint = mRootView.findViewById(R.id.tv_hint)
        if (tvHint != null) {
            tvHint!!.setOnClickListener(this)
        }
        tvAudioStatusTips = mRootView.findViewById(R.id.tv_audio_status_tips)
        if (tvAudioStatusTips != null) {
            tvAudioStatusTips!!.setOnClickListener(this)
        }
        tvAudioTitle = mRootView.findViewById(R.id.tv_audio_title)
        if (tvAudioTitle != null) {
            tvAudioTitle!!.text = lectureInfo?.lecture?.title
        }
        tvAudioTeacher = mRootView.findViewById(R.id.tv_audio_teacher)
        if (tvAudioTeacher != null) {
            tvAudioTeacher!!.text = lectureInfo?.src_liveroom?.name ?: lectureInfo?.liveroom?.name
        }
        tvPlayMode = mRootView.findViewById(R.id.tv_play_mode)
        if (tvPlayMode != null) {
            // Starts with the same label that onChangeModel shows for MODE_SEQUENCE.
            tvPlayMode!!.text = "顺序播放"
            tvPlayMode!!.setOnClickListener(this)
        }
        flCover = mRootView.findViewById(R.id.fl_cover_container)
        // Syncs the speed icon and the speed dialog with the player's current rate; this is also
        // the call that builds speedDialog.
        onSpeedChanged(BgPlayerHelper.getInstance().getPlaySpeed())
    }

    override fun updateView(msg: Message) {
        // Each branch casts msg.obj to the type it expects, so senders must match these types;
        // codes 36 to 38 also compare arg1 with lectureId and drop data meant for another lecture.
        when (msg.what) {
            1 -> {
                if (msg.obj as? LectureInfoModel != null) {
                    lectureInfo = msg.obj as LectureInfoModel
                    XuanwuTracker.trackLectureEvent(mContext, "cr_page_v", lectureId)
                    actionBar.setLectureInfo(lectureInfo)
                    if (lectureInfo?.lecture?.image_mode == "ppt") {
                        mPresenter?.loadPptList()
                    }
                    // Marks the new lecture as ready, so the next play press starts its audio from
                    // the beginning rather than resuming.
                    isReady = true
                    mPresenter?.loadNoteList()
                    picHelper?.bindLecture(lectureInfo)
                    // Forces the total duration to be recomputed from the new lecture's audio list
                    // on the next progress update.
                    durProgress = -1L
                    isChannelLecture = lectureInfo?.let { isPurchased(it) } ?: false
                    initData()
                    // Controls are enabled only once lectureInfo is set, because setControlEnabled
                    // reads it for the cover, play-mode and speed-rate rules.
                    setControlEnabled(true)
                    joinChatroom()
                    tvLecturesList?.let { setVisibleOrGone(it, lectureInfo?.channel != null) }
                }
            }
            6 -> {
                val list = msg.obj as? ChannelLectureListModel
                if (list != null) {
                    lectureList = list
                    // initData enables prev and next for any channel lecture; here they are
                    // narrowed to whether a neighbour exists around lectureId in this list.
                    initPlaylist(list)
                    ivAudioPrev?.isEnabled = hasPrevLecture(list)
                    ivAudioNext?.isEnabled = hasNextLecture(list)
                    tvLecturesList?.isEnabled = (list.lectures?.size ?: 0) > 0
                }
            }
            17 -> actionBar.onMessage(msg)
            28 -> actionBar.showDiscussDialog()
            // Only starts playback; if audio is already playing, togglePlayPause would pause it
            // instead, so that case is skipped.
            31 -> if (!isPlaying) togglePlayPause()
            // An HttpResult object puts its msg on the password dialog as a warning and leaves it
            // open; any other object closes the dialog.
            13 -> if (msg.obj is HttpResult<*>) {
                passwordDialog?.setWarning((msg.obj as HttpResult<*>).msg)
            } else {
                passwordDialog?.dismiss()
            }
            12 -> passwordDialog?.dismiss()
            35 -> actionBar.onPause()
            36 -> if (msg.arg1 == lectureId) {
                durProgress = -1L
                // The cached total is dropped before sync so progress is measured against the
                // refreshed audio list.
                sync()
                picHelper?.onLiveMessages(msg.obj as LiveMessageModel)
            }
            37 -> if (msg.arg1 == lectureId) {
                picHelper?.addPpts(msg.obj as PPTS)
            }
            38 -> if (msg.arg1 == lectureId) {
                actionBar.setTakeNoteCount(msg.obj as Int)
            }
        }
    }

    private fun hasPrevLecture(lectureList: ChannelLectureListModel?): Boolean {
        // Example: with list ids [10, 11, 12], lectureId 11 is found at index 1, so the result is
        // true; if lectureId is not in the list, the result is false.
        val lectures = lectureList?.lectures ?: return false
        for ((index, mode) in lectures.withIndex()) {
            if (mode.id == lectureId) {
                return index > 0
            }
        }
        return false
    }

    private fun hasNextLecture(lectureList: ChannelLectureListModel?): Boolean {
        // Example: with list ids [10, 11, 12], lectureId 12 is at index 2, which is not below 3
        // minus 1, so the result is false.
        val lectures = lectureList?.lectures ?: return false
        for ((index, mode) in lectures.withIndex()) {
            if (mode.id == lectureId) {
                return index < (lectureList.lectures?.size ?: 0) - 1
            }
        }
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_audio_play_or_pause -> togglePlayPause()
            R.id.iv_audio_next -> next()
            R.id.iv_audio_prev -> prev()
            R.id.iv_rewind -> seekBy(forward = false)
            R.id.iv_fast_forward -> seekBy(forward = true)
            R.id.tv_timer -> showTimerDialog()
            R.id.tv_speed_rate -> showSpeedDialog()
            R.id.tv_lectures_list -> playlistDialog.show()
            R.id.tv_play_mode -> TimerConfigure.getInstance().showPlayModeDialog(mContext)
            R.id.tv_hint -> onHintClick()
            R.id.iv_cover -> {
                mPresenter?.showShareDialog(lectureInfo)
            }
            else -> {
            }
        }
    }

    /**
     * 根据指定进度进行seek操作
     *
     * @param forward
     */
    private fun seekBy(forward: Boolean) {
        isSeeking = true
        var progress: Int
        if (forward) {
            progress = if (seekBar != null) seekBar!!.progress else 0
            progress += 15000
        } else {
            progress = if (seekBar != null) seekBar!!.progress else 0
            progress -= 15000
        }
        if (progress == -1) {
            isSeeking = false
            return
        }
        seeks++
        isIdle = false
        // Fast-forward is enabled again because showCompletedState disables it.
        ivFastForward?.isEnabled = true
        if (seekBar != null) {
            if (progress < seekBar!!.max) {
                seekBar!!.progress = progress
            } else {
                seekBar!!.progress = seekBar!!.max
            }
        }
        // If the player is not playing, only the bar moves; a later play press resumes from the
        // bar through playFromProgress.
        if (BgPlayerHelper.getInstance().isPlaying()) {
            seekTo(progress)
        }
        isSeeking = false
    }

    /**
     * Runs on the main thread through EventBus ThreadMode.MAIN, because every branch touches
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>) {
        when (event.getIndex()) {
            // Resets the bar to 0 over the total audio duration and caches that total.
            309 -> {
                durProgress = LectureActionHelper.getTotalAudioDuration()
                updateProgressBar(0L, durProgress)
            }
            312 -> {
                durProgress = -1L
                setControlEnabled(true)
                // Starts playback unless audio is already playing or the current message is still
                // downloading, since togglePlayPause would otherwise pause or interrupt it.
                if (!BgPlayerHelper.getInstance().isPlaying() && !BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                    togglePlayPause()
                }
            }
            320 -> onSpeedChanged(event.getValue() as Float)
            321 -> applyBundleData(event.getValue() as Bundle)
        }
    }

    /**
     * Lecturers and users who already have access go straight to the loaded state; others are
     * checked per lecture type, and any type not listed does nothing. Example: a "pay_lecture"
     * that is not purchased gets the "buy" hint.
     */
    private fun startPlaybackByType() {
        if (!isLecturer && !isAccessGranted) {
            when (lectureType) {
                "password_lecture" -> handleLectureAccess(isAuthor)
                "open_lecture" -> handleLectureAccess(true)
                "pay_lecture", "pay_channel" -> handleLectureAccess(lectureInfo?.let { isPurchased(it) } ?: false)
            }
        } else showLoadedState()
    }

    /**
     * For password lectures the allowed flag is isAuthor; when access is refused, password
     * lectures get the "pwd" hint and every other type gets the "buy" hint.
     */
    private fun handleLectureAccess(allowed: Boolean) {
        if (allowed) {
            showLoadedState()
        } else if ("password_lecture" == lectureType) {
            showHint(mContext.getString(R.string.media_student_password), "pwd")
        } else {
            showHint(mContext.getString(R.string.media_student_buy), "buy")
        }
    }

    /**
     * Ignores bundles for another lecture id. tvSpeedRate is dereferenced with !!, so the layout
     * must contain tv_speed_rate.
     */
    private fun applyBundleData(data: Bundle?) {
        if (data == null) return
        val id = data.getInt("lecture_id", -1)
        if (lectureId != id) return
        isSpeedRateSupported = data.getBoolean("support_speed_rate")
        setVisibleOrGone(tvSpeedRate!!, isSpeedRateSupported)
    }

    private fun onSpeedChanged(settingSpeedRate: Float) {
        // The icon comes from the player's getSpeedIcon; the rate argument only updates the
        // dialog.
        tvSpeedRate?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, BgPlayerHelper.getInstance().getSpeedIcon(false), 0, 0)
        speedDialog.setSpeed(settingSpeedRate)
    }

    /**
     * Called with true once lecture info arrives and with false when updateProgressBar sees 0 over
     * 0 or a LectureActionHelper start callback resets isReady.
     */
    private fun setControlEnabled(enabled: Boolean) {
        ivRewind?.isEnabled = enabled
        ivFastForward?.isEnabled = enabled
        setSeekEnabled(enabled)
        durationView?.let { setVisibleOrGone(it, isLecturer(lectureInfo)) }
        tvTimer?.isEnabled = enabled
        // The cover is clickable only for listeners and only while controls are enabled; play mode
        // is clickable only for lectures that are not purchased.
        ivCover?.isEnabled = (lectureInfo?.let { isListener(it) } ?: false) && enabled
        tvPlayMode?.isEnabled = !(lectureInfo?.let { isPurchased(it) } ?: false) && enabled
        tvSpeedRate?.isEnabled = enabled
        // Builds its own bundle, so the speed button's visibility follows isBackgroundPlayable
        // every time controls are toggled.
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId)
        bundle.putBoolean("support_speed_rate", isBackgroundPlayable(lectureInfo))
        applyBundleData(bundle)
        // seekProgress passes a max of 100, never 0 over 0, so the updateProgressBar branch that
        // calls back into setControlEnabled is not re-entered from here.
        seekProgress()
    }

    private fun initData() {
        if (ivCover != null) {
            ivCover!!.loadCover(lectureInfo?.lecture?.cover_url)
        }
        if (tvTipsPopular != null) {
            tvTipsPopular!!.text = CountTextFormatter.formatPopularText(lectureInfo?.stats?.popular, mContext, 6)
        }
        if (tvAudioTitle != null) {
            tvAudioTitle!!.text = lectureInfo?.lecture?.name
        }
        if (tvAudioTeacher != null) {
            tvAudioTeacher!!.text = lectureInfo?.liveroom?.name
        }
        setVisibleOrGone(channelInfoView, hasChannel(lectureInfo))
        if (tvChannelInfoPopular != null) {
            tvChannelInfoPopular!!.text = CountTextFormatter.formatPopularText(lectureInfo?.channel?.popular, mContext, 6)
        }
        if (tvChannelInfoTitle != null) {
            tvChannelInfoTitle!!.text = lectureInfo?.channel?.name
        }
        if (tvChannelInfoUpdateCount != null) {
            tvChannelInfoUpdateCount!!.text = CountTextFormatter.formatPopularText(lectureInfo?.channel?.channel_lecture_count, mContext, 7)
        }
        if (ivChannelCover != null) {
            ivChannelCover!!.loadCover(lectureInfo?.channel?.cover_url)
        }
        isCoverLoaded = false
        // Prev and next are enabled for any channel lecture until the channel list message narrows
        // them to actual neighbours.
        ivAudioPrev?.isEnabled = lectureInfo?.channel != null
        ivAudioNext?.isEnabled = lectureInfo?.channel != null
    }

    private fun openChannel() {
        // Does nothing when the lecture has no channel or the channel has no id.
        val id = lectureInfo?.channel?.id ?: return
        mPresenter?.openChannelById(id)
    }

    private fun sync() {
        val audioLid = BgPlayerHelper.getInstance().getCurrentLectureId()
        val audioMid = BgPlayerHelper.getInstance().getCurrentMessageId()
        // If the player holds another lecture, its audio is paused before anything else.
        if (lectureId != audioLid) {
            pausePlaybackIfNeeded()
        }
        when (lectureId) {
            audioLid -> {
                when {
                    // Same lecture: playing shows the pause icon, a pending download of the
                    // current message shows the spinner, and otherwise togglePlayPause decides.
                    BgPlayerHelper.getInstance().isPlaying() -> showLoadedState()
                    BgPlayerHelper.getInstance().hasDownloadTask(audioMid) -> showPlayingState()
                    else -> togglePlayPause()
                }
            }
            else -> {
                pausePlaybackIfNeeded()
                // Different lecture: this page's lecture is converted to a player model and
                // played; a null model leaves the player paused.
                val mode = lectureInfo.toBgPlayerModel()
                if (mode != null) playModel(mode)
            }
        }
    }

    fun togglePlayPause() {
        // Decision order: a player on another lecture triggers openLecture; isReady starts the
        // audio afresh; otherwise idle stops through stopPlayback, playing pauses and paused
        // resumes from the bar position.
        val currentLecture = BgPlayerHelper.getInstance().getCurrentLectureId() == lectureId
        if (!currentLecture) {
            openLecture()
            return
        }
        when (isReady) {
            true -> {
                stopOrPausePlayer()
                // When playIndex is 5 and live audio is playing, the lecture audio is added to the
                // playlist instead of being started directly.
                when (playIndex) {
                    5 -> {
                        if (BgPlayerHelper.getInstance().isLiveAudioPlaying()) {
                            // The first lambda clears isReady; the second sets it back and
                            // disables the controls.
                            LectureActionHelper.addLectureAudioToPlaylist(mContext, true, { isReady = false }, {
                                isReady = true
                                setControlEnabled(false)
                            })
                            return
                        }
                    }
                    else -> {
                    }
                }
                LectureActionHelper.playLectureAudio(mContext, true, -1, { isReady = false }, {
                    isReady = true
                    setControlEnabled(false)
                })
            }
            false -> when (isIdle) {
                true -> {
                    stopOrPausePlayer()
                    stopPlayback()
                }
                false -> {
                    when (isPlaying) {
                        true -> pausePlaybackIfNeeded()
                        false -> {
                            stopOrPausePlayer()
                            playFromProgress(seekBar?.progress ?: 0)
                        }
                    }
                }
            }
        }
    }

    private fun joinChatroom() {
        // Falls back to "v1_" followed by the id when the lecture has no chatroom; for example,
        // lectureId 42 gives "v1_42".
        val chatroom = lectureInfo?.lecture?.chatroom ?: "v1_$lectureId"
        BgPlayerHelper.getInstance().startSocketService(lectureId, chatroom)
    }

    private fun setSeekEnabled(enable: Boolean) {
        if (seekBar != null) {
            seekBar!!.isEnabled = enable
        }
    }

    private fun initPlayerListener() {
        val helper = BgPlayerHelper.getInstance()
        helper.addPlayerStateListener(this)
        helper.addDownloadListener(this)
        helper.addLectureSwitchListener(this)
        helper.addTypeChangeListener(this)
        // Auto-next is turned off while this page is attached; deInitPlayerListener turns it back
        // on.
        helper.setAutoNextLecture(false)
    }

    fun deInitPlayerListener() {
        val helper = BgPlayerHelper.getInstance()
        helper.removePlayerStateListener(this)
        helper.removeDownloadListener(this)
        helper.removeLectureSwitchListener(this)
        helper.removeTypeChangeListener(this)
        helper.setAutoNextLecture(true)
    }

    private fun showTimerDialog() {
        TimerConfigure.getInstance().showTimerDialog(mContext)
    }

    private fun showSpeedDialog() {
        speedDialog.show()
    }

    private fun stopPlayback() {
        // Seeking to -1 in a non-live playlist selects the first audio with progress -1 and
        // setResetOnPrepare(true), because -1 minus any length is at most 0; in live audio that is
        // not playing, it stores -1 and sets message id -1000.
        seekTo(-1)
        MTA.trackStartPlayLecture("default", lectureId)
    }

    private fun playFromProgress(progress: Int) {
        MTA.trackStartPlayLecture("default", lectureId)

        // togglePlayPause passes the bar's own progress, so both branches resolve to the same
        // value on that path.
        if (seekBar != null && seekBar!!.progress == 0) {
            seekTo(progress)
        } else {
            seekTo(if (seekBar != null) seekBar!!.progress else 0)
        }
    }

    private fun updateProgress(progress: Int, duration: Int) {
        // A negative argument leaves that field unchanged; onStart passes -1 so only the max is
        // set.
        if (progress >= 0) seekBar?.progress = progress
        if (duration >= 0) seekBar?.max = duration
    }

    private fun seekTo(position: Int) {
        seekInPlaylist(position)
    }

    private fun seekInPlaylist(position: Int) {
        // Live audio either seeks directly or, when not playing, stores the progress and sets
        // message id -1000, which stopOrPausePlayer then treats as nothing to pause.
        when (BgPlayerHelper.getInstance().isLiveAudioPlaying()) {
            true -> when (BgPlayerHelper.getInstance().isPlaying()) {
                true -> {
                    BgPlayerHelper.getInstance().seekTo(position)
                }
                else -> {
                    BgPlayerHelper.getInstance().setProgress(position)
                    BgPlayerHelper.getInstance().setCurrentMessageId(-1000)
                }
            }
            false -> {
                // A null or empty playlist makes this a no-op.
                val playlist = BgPlayerHelper.getInstance().getAudioList() ?: return
                val size = playlist.size
                if (size > 0) {
                    val messageCount = playlist.size
                    // position left over after the audios before the current one
                    var restDuration = position
                    var messageIndex = 0
                    // Walks the audios subtracting each length times 1000. Example with lengths
                    // 30, 20, 10 and position 45000: the first leaves 15000, the second gives
                    // -5000, so progress 15000 is set on the second audio. Position exactly 30000
                    // ends on the first audio at 30000.
                    while (messageIndex < messageCount) {
                        val audio = playlist[messageIndex]
                        val nextRestDuration = restDuration - audio.length * 1000
                        // Overshooting past the last audio lands near its end. Example with
                        // lengths 30, 20, 10 and position 70000: 10000 is still left after the
                        // last audio, so progress becomes that file's measured duration minus 1.
                        if (nextRestDuration > 0 && messageIndex == size - 1) {
                            BgPlayerHelper.getInstance().pausePlayback()
                            // The downloaded local file is measured when present, otherwise the
                            // remote URL; restDuration is the default if measuring fails.
                            val filePath = getAudioPath(lectureId, audio.msgId)
                            val file = File(filePath)
                            val duration = when (file.exists()) {
                                true -> MediaUtils.getDurationOrDefault(file.absolutePath, restDuration)
                                false -> MediaUtils.getDurationOrDefault(audio.url, restDuration)
                            }
                            BgPlayerHelper.getInstance().setProgress(duration - 1)
                            BgPlayerHelper.getInstance().setResetOnPrepare(duration <= 0)
                            BgPlayerHelper.getInstance().setCurrentMessageId(audio.msgId)
                            break
                        }
                        if (nextRestDuration <= 0) {
                            BgPlayerHelper.getInstance().pausePlayback()
                            BgPlayerHelper.getInstance().setProgress(restDuration)
                            BgPlayerHelper.getInstance().setResetOnPrepare(restDuration <= 0)
                            BgPlayerHelper.getInstance().setCurrentMessageId(audio.msgId)
                            break
                        }
                        messageIndex++
                        restDuration = nextRestDuration
                    }
                }
            }
        }
    }

    private fun prev() {
        // Playback pauses even when there is no previous lecture, because the pause comes before
        // the check.
        pausePlaybackIfNeeded()
        if (!hasPrevLecture(lectureList)) {
            ToastUtil.showNormal(mContext, "没有上一首")
            return
        }
        var index: Int = -1
        lectureList?.lectures?.forEachIndexed { i, lectureModel ->
            if (lectureModel.id == lectureId) {
                // Each match overwrites index, so the last entry with this id wins if ids repeat.
                index = i - 1
            }
        }
        if (index >= 0 && index < (lectureList?.lectures?.size ?: 0)) {
            val lectureModel = lectureList?.lectures?.get(index)
            if (lectureModel != null) {
                mPresenter?.loadLecture(lectureModel.id)
                seekProgress()
                isPendingSwitch = false
                pendingSwitchTime = 0L
            }
            return
        }
        ToastUtil.showNormal(mContext, "没有上一首")
    }

    private fun next(): Boolean {
        // Returns true only when a load of the next lecture was requested.
        pausePlaybackIfNeeded()
        if (!hasNextLecture(lectureList)) {
            ToastUtil.showNormal(mContext, "没有下一首")
            return false
        }
        var index: Int = -1
        lectureList?.lectures?.forEachIndexed { i, lectureModel ->
            if (lectureModel.id == lectureId) {
                index = i + 1
            }
        }
        // index is at least 1 whenever a match was found, since it is i plus 1, so the lower bound
        // only rejects the no-match case.
        if (index > 0 && index < (lectureList?.lectures?.size ?: 0)) {
            val lectureModel = lectureList?.lectures?.get(index)
            if (lectureModel != null) {
                mPresenter?.loadLecture(lectureModel.id)
                seekProgress()
                isPendingSwitch = false
                pendingSwitchTime = 0L
                return true
            }
            return false
        }
        ToastUtil.showNormal(mContext, "没有下一首")
        return false
    }

    private fun playModel(model: BgPlayerModel) {
        // Player state is cleared and the bar reset before the new model starts, so stale progress
        // from the previous lecture is not shown.
        BgPlayerHelper.getInstance().clearPlayState()
        seekProgress()
        isPendingSwitch = false
        pendingSwitchTime = 0L
        BgPlayerHelper.getInstance().playLecture(mContext, model)
        MTA.trackStartPlayLecture("audio", lectureId)
    }

    private fun pausePlaybackIfNeeded() {
        // A playing player gets a real pause; a still-downloading current message gets a fake
        // pause; with neither, nothing happens.
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback()
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            BgPlayerHelper.getInstance().fakePauseCurrentMessage()
        }
    }

    private fun stopOrPausePlayer() {
        val messageId = BgPlayerHelper.getInstance().getCurrentMessageId()
        // Message id -1000 is the value seekInPlaylist sets for live audio that is not playing; in
        // that case nothing is paused.
        when (messageId) {
            -1000 -> return
        }
        when (BgPlayerHelper.getInstance().isPlaying()) {
            true -> BgPlayerHelper.getInstance().pausePlayback()
            false -> {
                when (BgPlayerHelper.getInstance().hasDownloadTask(messageId)) {
                    true -> BgPlayerHelper.getInstance().fakePauseCurrentMessage()
                    else -> {}
                }
            }
        }
    }

    /**
     * Runs without the lecture-id check, so any audio change shows the spinner on this page.
     */
    override fun onNextAudio(isFirstCallBack: Boolean, model: BgPlayerModel?, nextMessageId: Int, nextIndex: Int) {
        showPlayingState()
    }

    override fun onNextLecture(isFirstCallBack: Boolean, model: BgPlayerModel?, nextIndex: Int) {
        // Only the first callback acts, and public channel lectures are left to the player; model
        // must be non-null here because of the !! dereferences.
        if (!isFirstCallBack) return
        if (isPublicChannelLecture(lectureInfo)) return
        mPresenter?.loadLecture(model!!.lectureId)
        playModel(model!!)
    }

    override fun onPlayAssignLecture(isFirstCallBack: Boolean, model: BgPlayerModel?, playType: Int) {
        showPlayingState()
    }

    override fun pending(isFirstCallBack: Boolean, task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) {
            return
        }
        val messageId = BgPlayerHelper.getInstance().getCurrentMessageId()
        // Download tasks must carry their message id as an Int tag; only a task for the current
        // message shows the spinner.
        val downloadMid = task!!.tag as Int
        if (messageId == downloadMid) {
            showPlayingState()
        }
    }

    override fun progress(isFirstCallBack: Boolean, task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        // Only the first callback shows the spinner, so repeated progress events do not restart
        // its animation.
        if (isFirstCallBack) showPlayingState()
    }

    override fun completed(isFirstCallBack: Boolean, task: BaseDownloadTask?) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId())
            return
    }

    override fun paused(isFirstCallBack: Boolean, task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showPausedState()
        // The bar is reset to 0 of 100 after a paused download.
        seekProgress()
    }

    override fun error(isFirstCallBack: Boolean, task: BaseDownloadTask?, ex: Throwable?) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        val messageId = BgPlayerHelper.getInstance().getCurrentMessageId()
        // Only a failed download of the current message resets the page to paused; failures of
        // other messages are ignored.
        val downloadMid = task!!.tag as Int

        if (messageId == downloadMid) {
            showPausedState()
            seekProgress()
        }
    }

    override fun warn(isFirstCallBack: Boolean, task: BaseDownloadTask?) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
    }

    override fun fakePause(isFirstCallBack: Boolean, pauseMessageId: Int) {
        // Shows the play icon after the player fakes a pause on a downloading message.
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showPausedState()
    }

    override fun onPrepare(isFirstCallBack: Boolean) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return

        // Clearing isReady means the next play press resumes or pauses instead of restarting the
        // lecture audio.
        durProgress = -1L
        showPlayingState()
        isReady = false
    }

    override fun onStart(isFirstCallBack: Boolean, max: Long) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return

        // Lets the picture helper follow the message that just started.
        picHelper?.onMessageSelected(BgPlayerHelper.getInstance().getCurrentMessageId())
        showLoadedState()
        // Sets the bar max to the total of the whole audio list rather than the player's per-audio
        // max.
        updateProgress(-1, LectureActionHelper.getTotalAudioDuration().toInt())
    }

    override fun onPause(isFirstCallBack: Boolean, lastTime: Long) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showPausedState()
    }

    override fun onStop(isFirstCallBack: Boolean, lastTime: Long) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showStoppedState()
    }

    override fun onCompletion(isFirstCallBack: Boolean) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showCompletedState()
        // Only the first callback fills the bar, saves the progress marker and sends the
        // completion event, so these happen once per completion.
        if (isFirstCallBack) {
            // Passing durProgress as both values fills the bar; the bar ends at its max.
            updateProgressBar(durProgress, durProgress)
            AudioUtil.saveProgressFromPlayer(-1L, true)
            MTA.trackCompletePlayLecture("default", lectureId)
        }
    }

    override fun onProgress(isFirstCallBack: Boolean, progress: Long, max: Long) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) {
            return
        }
        updateProgressBar(progress, max)
    }

    override fun onError(isFirstCallBack: Boolean, ex: ApiException?) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) {
            return
        }
        showPausedState()
        seekProgress()
        // These must follow showPausedState, which sets isIdle to false; with isIdle true, the
        // next toggle goes through stopPlayback.
        isPlaying = false
        isIdle = true
    }

    override fun onContinue(isFirstCallBack: Boolean, model: BgPlayerModel?, messageId: Int) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        if (isFirstCallBack) {
            // On the first callback, reset-on-prepare is cleared so the given message plays from
            // the stored position.
            BgPlayerHelper.getInstance().setResetOnPrepare(false)
            BgPlayerHelper.getInstance().playModel(model, messageId)
        }
    }

    override fun onWaiting(isFirstCallBack: Boolean, model: BgPlayerModel?, messageId: Int) {
        if (lectureId != BgPlayerHelper.getInstance().getCurrentLectureId()) return
        showPausedState()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags are cached, so progress updates from the player do not overwrite the
        // chosen position.
        if (fromUser) {
            progressCache = progress
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Seeds the cache with the current position, so a tap without movement seeks to where the
        // thumb already is.
        progressCache = seekBar?.progress ?: 0
        isSeeking = true

        // Dims the timer and play-mode labels during a drag; onStopTrackingTouch restores full
        // opacity.
        for (v in listOf(durationView, tvTimer, tvPlayMode)) {
            v?.animate()?.alpha(0.4f)?.setDuration(150)?.start()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Only playIndex values 5, 6 and 7 seek; for any other value, releasing the thumb moves
        // the bar but not the player.
        when (playIndex) {
            5, 6, 7 -> {
                seekTo(progressCache)
            }
        }
        for (v in listOf(durationView, tvTimer, tvPlayMode)) {
            v?.animate()?.alpha(1.0f)?.setDuration(150)?.start()
        }
        isSeeking = false
    }

    /**
     * The defaults reset the bar to 0 of 100.
     */
    private fun seekProgress(progress: Long = 0L, max: Long = 100L) {
        updateProgressBar(progress, max)
    }

    override fun onTypeChanged(playIndex: Int) {
        // startPlaybackByType may show a hint, which showStoppedState would hide; the visibility
        // is read first and restored after.
        startPlaybackByType()
        val hintShown = tvHint?.visibility == View.VISIBLE
        showStoppedState()
        setHintVisible(hintShown)
        when (playIndex) {
        }
    }

    private fun onHintClick() {
        // The tag is the key that showHint stored, either "buy" or "pwd"; any other tag does
        // nothing.
        val mode = tvHint?.tag
        when (mode) {
            "buy" -> openBuyPage()
            "pwd" -> askForPassword()
        }
    }

    private fun openBuyPage() {
        mPresenter?.buyLecture()
    }

    private fun showPasswordDialog() {
        // Does nothing until askForPassword has built the dialog.
        if (passwordDialog == null) {
            return
        }
        // While the activity is not resumed the dialog is deferred. onScreenResume shows it later
        // when the flag is set.
        if (isResume) {
            isDialogPendingShow = false
            passwordDialog?.show()
        } else {
            isDialogPendingShow = true
        }
    }

    private fun initPlaylist(lectureList: ChannelLectureListModel) {
        if (lectureInfo == null) return
        // Marks lectureId as the current entry in the dialog's list.
        playlistDialog.showLectures(lectureId, lectureList.lectures)
    }

    /**
     * Builds the password dialog and shows it now or after the next resume.
     * It is reached from the "pwd" hint.
     */
    override fun askForPassword() {
        // A new dialog replaces any earlier one on each call. Empty input shows a warning and
        // keeps the dialog open; any other input goes to the presenter, and updateView codes 13
        // and 12 are what warn on or close this dialog.
        passwordDialog = CustomDialog.Builder(mContext)
                .setTitle(R.string.input_password_title)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setNegativeListener(CustomDialog.ButtonClickListener { widget, id -> passwordDialog?.dismiss() })
                .setPositiveListener(CustomDialog.ButtonClickListener button@{ widget, id ->
                    if (TextUtils.isEmpty(widget.inputText)) {
                        widget.setWarning(mContext.getString(R.string.input_password_empty))
                        return@button
                    }
                    mPresenter?.checkLecturePassword(widget.inputText)
                })
                .setCanceledOnTouchOutside(false)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                .create()
        showPasswordDialog()
    }

    private fun showHint(text: String, key: String) {
        // The hint replaces the status tips; the key stored in the tag decides what onHintClick
        // opens.
        setHintVisible(true)
        setTipsVisible(false)
        if (tvHint != null) {
            tvHint!!.text = text
            tvHint!!.tag = key
        }
    }

    /**
     * Shows the loading spinner, which also disables the play button, until a loaded, paused,
     * stopped or completed state clears it.
     */
    private fun showPlayingState() {
        isPlaying = true
        isIdle = false
        isLoading = false
        ivFastForward?.isEnabled = true
        ivRewind?.isEnabled = true
        setHintVisible(false)
        setTipsVisible(false)
        setSeekEnabled(true)
        setLoadingState(true)
    }

    /**
     * Clears isReady too, so the next play press pauses instead of restarting the lecture audio.
     */
    private fun showLoadedState() {
        isPlaying = true
        isIdle = false
        isReady = false
        isLoading = false
        ivFastForward?.isEnabled = true
        ivRewind?.isEnabled = true
        setLoadingState(false)
        setHintVisible(false)
        setTipsVisible(false)
        setSeekEnabled(true)
        ivAudioPlayOrPause?.setImageResource(R.drawable.selector_btn_global_player_pause)
    }

    /**
     * Leaves the hint as it is, unlike the other states, which hide it.
     */
    private fun showPausedState() {
        isPlaying = false
        isIdle = false

        ivFastForward?.isEnabled = true
        ivRewind?.isEnabled = true
        setLoadingState(false)
        setTipsVisible(false)
        setSeekEnabled(true)
        ivAudioPlayOrPause?.setImageResource(R.drawable.selector_btn_global_player_play)
    }

    /**
     * Also resets the bar to 0 of 100.
     */
    private fun showStoppedState() {
        isPlaying = false
        isIdle = true
        setLoadingState(false)
        setHintVisible(false)
        setTipsVisible(false)
        setSeekEnabled(true)
        seekProgress()
        ivAudioPlayOrPause?.setImageResource(R.drawable.selector_btn_global_player_play)
    }

    private fun showCompletedState() {
        isPlaying = false
        isIdle = true
        // Fast-forward is disabled at the end of the audio; seekBy re-enables it when rewinding.
        ivFastForward?.isEnabled = false
        ivRewind?.isEnabled = true
        setLoadingState(false)
        setHintVisible(false)
        setTipsVisible(false)
        setSeekEnabled(true)
        ivAudioPlayOrPause?.setImageResource(R.drawable.selector_btn_global_player_play)
    }

    fun updateProgressBar(progress: Long, duration: Long) {
        // Live audio bypasses the playlist mapping and shows the raw values.
        if (BgPlayerHelper.getInstance().isLiveAudioPlaying()) {
            updateProgress(progress.toInt(), duration.toInt())
            return
        }
        var interval = progress
        // Updates where progress exceeds duration are ignored entirely.
        if (interval <= duration) {
            val restProgress = LectureActionHelper.computeAudioPosition(progress, duration)
            val total: Long
            // A positive mapped position is clamped to the cached total. Example: mapped 70000
            // against durProgress 60000 shows 60000 of 60000.
            if (restProgress > 0L) {
                if (durProgress <= 0L) {
                    durProgress = LectureActionHelper.getTotalAudioDuration()
                }
                interval = if (restProgress > durProgress) durProgress else restProgress
                total = durProgress
            } else {
                // 0 over 0 means no audio is known, so controls are disabled and the bar is
                // emptied.
                if (progress == 0L && duration == 0L) {
                    setControlEnabled(false)
                    updateProgress(0, 0)
                    return
                }
                total = duration
            }
            // The bar max uses the cached total whenever it is known and the player's duration
            // otherwise; during a seek the bar is not moved.
            if (!isSeeking) updateProgress(interval.toInt(), (if (durProgress.toInt() != -1) durProgress else duration).toInt())
            // With a timer running, the timer label shows the time left in the lecture. Example:
            // total 60000 and position 45000 give onTick(15000).
            if (TimerConfigure.getInstance().isRunning()) {
                onTick(total - interval)
            }
        }
    }

    private fun setHintVisible(show: Boolean) {
        if (tvHint != null) {
            setVisibleOrGone(tvHint!!, show)
        }
    }

    private fun setTipsVisible(show: Boolean) {
        if (tvAudioStatusTips != null) {
            setVisibleOrGone(tvAudioStatusTips!!, show)
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        if (isLoading) {
            ivAudioPlayOrPause?.isEnabled = false
            ivAudioPlayOrPause?.setImageResource(R.drawable.ic_btn_loading_global_player)
            // A one-second linear rotation around the icon's centre, repeating until
            // clearAnimation stops it.
            val rotate = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = 1000
            rotate.interpolator = LinearInterpolator()
            rotate.repeatCount = Animation.INFINITE
            rotate.repeatMode = Animation.RESTART
            ivAudioPlayOrPause?.startAnimation(rotate)
        } else {
            ivAudioPlayOrPause?.isEnabled = true
            ivAudioPlayOrPause?.clearAnimation()
        }
    }

    override fun onTick(progress: Long) {
        var pattern = "mm:ss"
        // Example: 3725000 is at least 3600000, so it formats as 01:02:05; 90000 formats as 01:30.
        if (progress >= 3600000) {
            pattern = "HH:mm:ss"
        }
        val date = Date(progress)
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        // Formatting in UTC keeps the local time-zone offset out of a value that is a duration,
        // not a clock time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"))
        if (tvTimer != null) {
            tvTimer!!.text = String.format("%s后关闭", format.format(date))
        }
    }

    override fun onStateChange(state: Int) {
        when (state) {
            TimerConfigure.STATE_OFF -> showTimerFinished()
            TimerConfigure.STATE_FIRED -> {
                // A fired timer also marks the page idle, so the next toggle stops instead of
                // pausing.
                isIdle = true
                showTimerFinished()
            }
            TimerConfigure.STATE_AFTER_CURRENT -> {
                // While audio is playing, the label is left alone, since updateProgressBar keeps
                // rewriting it through onTick.
                if (BgPlayerHelper.getInstance().isPlaying()) {
                    return
                }
                if (tvTimer != null) {
                    tvTimer!!.setText("播放完当前课程")
                }
            }
        }
    }

    override fun onChangeModel(repeatMode: Int) {
        val tips: String
        // Any mode other than single loop gets the sequence label.
        when (repeatMode) {
            TimerConfigure.MODE_SINGLE_LOOP -> tips = "单课循环"
            TimerConfigure.MODE_SEQUENCE -> tips = "顺序播放"
            else -> tips = "顺序播放"
        }
        if (tvPlayMode != null) {
            tvPlayMode!!.setText(tips)
        }
    }

    private fun showTimerFinished() {
        if (tvTimer != null) {
            tvTimer!!.setText("定时关闭")
        }
    }

    override fun handleBackPress(): Boolean {
        // The action bar decides whether the back press is consumed.
        return actionBar.handleBackPress()
    }

    override fun onFuckChangeSpeedUpdateUI(isFirstCallBack: Boolean, speedRate: Float, messageId: Int) {}

    override fun onMsgCompletion(isFirstCallBack: Boolean, msgId: Int) {}
}
