/*
 * Drives the video player on a lecture page. It binds the player and its overlay views from
 * rootView and configures the GSY player. From the lecture type and the viewer's role, it decides
 * whether to fetch the video file or show a status overlay. Construction runs bindViews and then
 * initLectureType. A viewer who passes the checks and has a file id goes through loadPlayInfo to
 * applyVideoFile, which sets playUrl and may start playback at once. Player callbacks feed
 * TimeHelper, the presenter and the server learn-time tracker, and a repeating Handler message
 * reports progress every minute while playing. Seek positions are stored in AccountPrefs under a
 * key encoded from playUrl, so they are restored the next time the same URL loads.
 */
package com.calvonia.lecture.helper

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.UIKit
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.XuanwuTracker
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.classroom.audio.ClassroomAudioLoader
import com.calvonia.classroom.helper.PlayQualityFilter
import com.calvonia.classroom.helper.TimeHelper
import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.config.constant.Constants
import com.calvonia.config.preference.AccountPrefs
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.lecture.page.BaseVideoPage
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.TimerConfigure
import com.calvonia.player.notification.MediaNotificationHelper
import com.calvonia.util.copyText
import com.calvonia.util.getLectureId
import com.calvonia.util.getLectureStatusCode
import com.calvonia.util.getVideoId
import com.calvonia.util.getVideoState
import com.calvonia.util.isAuthor
import com.calvonia.util.isChannelAccessGranted
import com.calvonia.util.isLectureAccessGranted
import com.calvonia.util.isLecturer
import com.calvonia.util.isListener
import com.calvonia.util.isManager
import com.calvonia.util.isOpenChannel
import com.calvonia.widget.view.CustomVideoView2
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.tencent.bugly.crashreport.CrashReport
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.util.string.GsonKit
import com.util.string.SpanStringUtil
import com.util.string.StringEncoder
import com.util.toast.ToastUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import me.shetj.qmui.layout.QMUIButton

import org.greenrobot.eventbus.EventBus

/**
 * Handles clicks for the buy, retry action, speed and quality-list views. mContext is cast to
 * Activity in setupPlayer and startPlaybackReport, so the helper must be built with an Activity
 * context.
 */
class LectureVideoHelper(
        private val page: BaseVideoPage,
        private val mContext: Context,
        private val rootView: View,
        private val lectureInfoModel: LectureInfoModel,
        private val mPresenter: LecturePresenter
) : View.OnClickListener {

    private var liveTimeView: TextView? = null
    private var errorLayout: View? = null
    private var errorView: View? = null
    private var hintView: TextView? = null
    private var buyView: TextView? = null
    private var messageView: TextView? = null
    private var actionView: TextView? = null
    private var maskView: View? = null
    private var loadingBar: ProgressBar? = null
    private var speedView: ImageView? = null
    private var copyButton: QMUIButton? = null
    private var videoListView: TextView? = null
    private var thumbView: View? = null
    /**
     * Starts true and is set false the first time tryShowEndHint takes over the end of a video, so
     * the note prompt appears at most once for each helper instance.
     */
    private var hasEndedCheck = true
    /**
     * Holds the last model passed to applyVideoFile. refreshStatus reads its file_info status, and
     * getFileModel exposes it to callers.
     */
    private var fileModel: QCVideoFileModel? = null
    private var playUrl: String? = null
    private var orientationUtils: OrientationUtils? = null
    private var videoView: CustomVideoView2? = null
    private var liveBgView: ImageView? = null

    /**
     * Overlay codes passed to showStatus and showStatusHint. For stateNoStart, showStatus runs
     * only its shared steps: it hides liveTimeView, shows errorLayout and resets the controls.
     * showStatusHint gives stateNoStart its icon only when it is called directly.
     */
    private val stateNeedUpload = 1
    private val stateLoadFail = 2
    private val stateTranscodeFail = 4
    private val stateUrlError = 5
    private val statePassword = 6
    private val stateHint1 = 7
    private val stateNoStart = 8
    private val stateChecking = 9
    private val stateHint4 = 10

    /**
     * Is true until requestStart runs once, and releasePlayer sets it back to true, so the channel
     * panel is shown at most once for each playback session.
     */
    private var pendingStart = true
    /**
     * Holds whatever isAuthor returns for this lecture. Pay lectures and pay channels reach
     * loadPlayInfo only when it is true.
     */
    private val isFreeLecture = isAuthor(lectureInfoModel)
    private val lectureType = lectureInfoModel.lecture.lecture_type
    private val coverUrl = lectureInfoModel.lecture.cover_url
    /**
     * Set for managers and lecturers. These viewers skip the lecture-type access checks, see
     * upload and transcode states instead of the student hint, and are never shown the channel
     * dialog at the end of a video.
     */
    private var isCourseMode = isManager(lectureInfoModel) || isLecturer(lectureInfoModel)
    private var lessonHelper = PlayQualityFilter()
    private var lectureId = getLectureId(lectureInfoModel)
    private var fileId: String? = getVideoId(lectureInfoModel)
    /**
     * Drives which transcode or audit text showStatus picks in course mode. It is read once here
     * and not refreshed from the loaded file model.
     */
    private var videoStatus: String? = getVideoState(lectureInfoModel)
    private var lectureKind = getLectureStatusCode(lectureInfoModel)
    /**
     * Receives every progress position from the player. setupPlayer throttles this stream so that
     * the seek position is written to prefs at most once every 1.5 seconds.
     */
    private val seekSubject = PublishSubject.create<Int>()

    /**
     * What code of the repeating report message. startPlaybackReport posts it after 1000 ms, and
     * handleMessage posts it again every 60000 ms. Progress therefore goes out at about 1 s, 61 s,
     * 121 s and so on, until a pause, stop, end or release removes the message.
     */
    private val messageWhat = 1911
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs it, so
     * this helper has to be created on a looper thread, normally the main thread.
     */
    private val timerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == messageWhat) {
                reportPlayProgress(false)
                sendEmptyMessageDelayed(messageWhat, 60000)
            }
        }
    }

    /**
     * bindViews must run first. initLectureType always ends in showStatus or loadPlayInfo, and
     * both use the views that bindViews finds.
     */
    init {
        bindViews()
        initLectureType()
    }

    /**
     * Gives the player the channel's lectures, or null. When the user picks a lecture, the choice
     * comes back through onLectureSelected and goes to mPresenter.loadLecture.
     */
    fun setLectureList(model: ChannelLectureListModel?) {
        videoView?.setLectureList(model?.lectures)
    }


    /**
     * Reads the value that saveSeekPosition writes under the same encoded key, so the two methods
     * must build the key the same way. An empty URL or an empty key gives -1 before prefs are
     * read.
     */
    private fun getSavedSeekPosition(): Int {
        if (TextUtils.isEmpty(playUrl)) {
            return -1
        }
        val key = StringEncoder.encode(playUrl)
        if (TextUtils.isEmpty(key)) {
            return -1
        }
        //调用的是account prefs!
        return AccountPrefs.getInt(key, -1) // -1 means no saved position
    }

    /**
     * Finds every view in rootView and sizes the player container. It then wires the listeners and
     * the player, and ends with the error, hint, buy and mask overlays hidden, because
     * initLectureType decides which of them to show.
     */
    private fun bindViews() {
        videoView = rootView.findViewById<CustomVideoView2>(R.id.video_view)
        loadingBar = rootView.findViewById<ProgressBar>(R.id.loading)
        maskView = rootView.findViewById<View>(R.id.view_mask_video_play)
        errorView = rootView.findViewById<View>(R.id.errorView)
        hintView = rootView.findViewById<TextView>(R.id.hintView)
        buyView = rootView.findViewById<TextView>(R.id.buyView)
        errorLayout = rootView.findViewById<View>(R.id.error_layout)
        messageView = rootView.findViewById<TextView>(R.id.message)
        actionView = rootView.findViewById<TextView>(R.id.action)
        speedView = rootView.findViewById<ImageView>(R.id.iv_speed_small)
        videoListView = rootView.findViewById<TextView>(R.id.tv_video_list)
        liveBgView = rootView.findViewById<ImageView>(R.id.live_bg)
        thumbView = rootView.findViewById<View>(R.id.thumb)
        liveTimeView = rootView.findViewById<TextView>(R.id.live_time)
        copyButton = rootView.findViewById<QMUIButton>(com.shifang.edu.R.id.copy)

        // The container is resized only when the player is not fullscreen, so the height is set
        // for the inline layout.
        if (videoView == null || !videoView!!.isIfCurrentIsFullscreen()) {
            val screenWidth = ScreenUtil.screenWidth
            // 16:9 player height for the current screen width
            val screenHeight: Int = (screenWidth / 16 * 9 + 0.5F).toInt()
            // The container's layout params are replaced only when they are missing or their
            // height differs, which avoids a needless relayout when the height already matches.
            val parent = videoView!!.parent as ViewGroup
            val layoutParams = parent.layoutParams
            if (layoutParams == null) {
                parent.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight)
            } else if (layoutParams.height != screenHeight) {
                layoutParams.height = screenHeight
                parent.layoutParams = layoutParams
            }
        }
        // Password lectures prompt for the password. Every other type prompts for purchase, and
        // onClick sends the tap down the same two paths.
        buyView?.text =
                if (("password_lecture" == lectureType)
                ) "输入密码即可播放"
                else "购买后即可播放"

        // The cover is loaded before any status is decided, so it sits behind whichever overlay
        // comes next.
        loadCoverImage()

        bindListeners()
        setupPlayer()


        setErrorViewVisible(false)
        setHintVisible(false)
        setBuyVisible(false)
        setMaskVisible(false)


    }
    /**
     * buyView, actionView, speedView and videoListView are dereferenced with !!, so the layout
     * must contain all four. The copy button is optional.
     */
    private fun bindListeners() {
        buyView!!.setOnClickListener(this)
        actionView!!.setOnClickListener(this)
        speedView!!.setOnClickListener(this)
        videoListView!!.setOnClickListener(this)
        // Copies the same fixed address that showStatusHint turns into a link for the
        // stateNeedUpload hint.
        copyButton?.setOnClickListener {
            copyText(mContext, "https://admin.videocourse.example/lecture")
        }
    }


    /**
     * Hides the current player's message and lets orientationUtils rotate on demand. It then opens
     * the player as a window fullscreen. The fullscreen button and delayedStartPlay call it.
     */
    private fun enterFullscreenNow() {
        (videoView?.currentPlayer as CustomVideoView2).hideMessage()
        orientationUtils?.resolveByClick()

        videoView?.startWindowFullscreen(mContext, false, true)

    }

    /**
     * Pauses the background player and applies a global soundtouch option through GSYVideoManager,
     * so every player sharing that manager gets it. It then configures this player's behaviour,
     * callbacks and the throttled seek saving.
     */
    private fun setupPlayer() {
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
        val optionList = ArrayList<VideoOptionModel>()
        optionList.add(VideoOptionModel(4, "soundtouch", 1))
        GSYVideoManager.instance().setOptionModelList(optionList)
        com.shuyu.gsyvideoplayer.e.b.a(6)
        val context = mContext as Activity
        orientationUtils =
                OrientationUtils(context, videoView)
        // Orientation sensing stays off, so rotation happens only through resolveByClick in
        // enterFullscreenNow.
        orientationUtils?.setEnable(false)
        videoView?.setIsTouchWiget(true)
        videoView?.setRotateViewAuto(false)
        videoView?.setAutoFullWithSize(true)
        videoView?.setShowFullAnimation(false)
        videoView?.setAutoFullWithSize(true)
        videoView?.setFullHideActionBar(false)
        videoView?.setReleaseWhenLossAudio(true)
        videoView?.fullscreenButton?.isEnabled = true
        // Fullscreen goes ahead only once page.isPaused() returns true, which onPrepared sets
        // through setPaused(true). Before that, a toast asks the user to start playback first.
        videoView?.fullscreenButton?.setOnClickListener {
            // 判断是否播放器已准备好 / 正在播放
            if (!page.isPaused()) {
                Toast.makeText(
                    context,
                    "您还没有开始播放~请开始播放后切换全屏",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                MTA.trackFullscreen(false)
                enterFullscreenNow()
            }
        }
        // While the sleep timer runs, each update passes the remaining time to the page and the
        // player, for example 600000 - 150000 = 450000. Every position, timer or not, also goes to
        // seekSubject.
        videoView?.setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
            if (TimerConfigure.getInstance().isStarted()) {
                page.onTick(
                    (duration - currentPosition)
                            .toLong()
                )
                (videoView?.currentPlayer as CustomVideoView2).onTick(
                    (duration - currentPosition)
                        .toLong()
                )
            }
            seekSubject.onNext(currentPosition)
        }

        videoView?.setLectureInfo(lectureInfoModel)
        // Callbacks from the player's lecture controls. Next posts the timer event, a selected
        // lecture id goes to the presenter to load, a discussion request loads page 0, and speed
        // changes go to the page.
        videoView?.setLectureInterface(object : CustomVideoView2.LectureCallback {
            override fun onNextClick() {
                MTA.trackEvent("video_click_next")
                postTimerEvent()
            }

            override fun onLectureSelected(updateLectureId: Int, position: Int) {
                mPresenter.loadLecture(updateLectureId)
            }

            override fun onDiscussRequested() {
                mPresenter.loadDiscussion(0)
            }

            override fun onSpeedChanged(speed: Float) {
                page.applySpeed(false, speed      )
            }
        })
        // Player lifecycle callbacks. They keep TimeHelper's playing flag, the repeating report
        // message and the saved seek position in step with what the player does.
        videoView?.setListener(object : CustomVideoView2.PlayerListener {
            override fun onTitleClick() {
                mPresenter.showShareDialog(lectureInfoModel)
            }

            override fun onVideoPaused() {
                pausePlayback()
            }

            // Stops the repeating report and marks the lecture as not playing. lastPosition is
            // sent as given as the longest learn time.
            override fun onPlayStopped(lastPosition: Long) {
                timerHandler.removeMessages(messageWhat)
                TimeHelper.getInstance().setPlaying(
                    lectureId,
                    false
                )
                ApiService.getInstance().trackLongestLearnTime(lastPosition.toString(), lectureId.toString())
            }

            override fun onSpeedSelected(speed: Float) {
                setPlaybackSpeed(speed, false)
            }

            // Playing restarts reporting, including the XuanwuTracker play event. Not playing
            // records the current lecture, clears its playing flag and stops the repeating report.
            override fun onPlayStateChanged(isPlaying: Boolean) {
                if (isPlaying) startPlaybackReport(true)
                else {
                    TimeHelper.getInstance().setCurLectureId(lectureId)
                    TimeHelper.getInstance().setPlaying(
                        lectureId,
                        false
                    )
                    timerHandler.removeMessages(messageWhat)
                }
            }

            // Resets the player UI and returns true to claim the error. With a network connection
            // the codes go to CrashReport. Without one, a toast is shown and nothing is posted to
            // CrashReport.
            override fun onPlayError(what: Int, extra: Int): Boolean {
                LogUtil.info("videoView", what.toString() + "\n====>>>" + extra.toString())
                videoView?.changeUiToNormal()
                TimeHelper.getInstance().setPlaying(
                    lectureId,
                    false
                )
                if (NetworkUtil.isNetworkAvailable(mContext)) {
                    CrashReport.postException(
                        1,
                        "ERROR_TYPE_VIDEO_PAYER_ERROR",
                        what.toString() + "\n====>>>" + extra.toString(),
                        null,
                        null
                    )
                } else {
                    ToastUtil.showError(mContext, "网络断开了， 请检查网络！")
                }
                return true
            }

            // After a seek, the new position is saved and reported at once, so stored progress
            // follows the jump. The playing flag mirrors whether the player is playing or paused.
            override fun onSeekCompleted() {
                saveSeekPosition(videoView!!.getCurrentPosition())

                reportPlayProgress(false)
                TimeHelper.getInstance().setPlaying(
                    lectureId,
                    videoView!!.isPlayingOrPaused()
                )


            }

            // Stores 0 so the next load starts near the beginning, since applyVideoFile raises 0
            // to 1, and shows the cover. When playable is true, the end-of-video flow runs through
            // reportPlayProgress(true). Otherwise only the full duration in seconds is sent.
            override fun onPlayEnded(playable: Boolean) {
                saveSeekPosition(0)
                showCoverView()
                if (playable) {
                    reportPlayProgress(true)
                    timerHandler.removeMessages(messageWhat)
                } else {
                    ApiService.getInstance().trackLongestLearnTime(
                        (videoView!!.duration / 1000).toString(),
                        lectureId.toString()
                    )
                }
                TimeHelper.getInstance().setPlaying(
                    lectureId,
                    false
                )
            }
        })


        // Entering and leaving fullscreen are reported to the page, and leaving also reloads the
        // cover and returns to portrait. Every resume or start click restarts reporting, and both
        // stop clicks route to pauseVideo.
        videoView?.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                super.onQuitFullscreen(url, *objects)
                page.onChannelUiChanged(false)
                reloadCoverImage()
                orientationUtils?.backToProtVideo()
            }

            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                page.onChannelUiChanged(true)
                super.onEnterFullscreen(url, *objects)
            }

            override fun onPrepared(url: String?, vararg objects: Any?) {
                super.onPrepared(url, *objects)
                // Sets the flag that the fullscreen button checks, so fullscreen opens only after
                // the video is prepared.
                page.setPaused(true)
            }

            override fun onClickResume(url: String?, vararg objects: Any?) {
                super.onClickResume(url, *objects)
                startPlaybackReport(true)
            }

            override fun onClickResumeFullscreen(url: String?, vararg objects: Any?) {
                super.onClickResumeFullscreen(url, *objects)
                startPlaybackReport(true)
            }

            override fun onClickStartIcon(url: String?, vararg objects: Any?) {
                super.onClickStartIcon(url, *objects)
                startPlaybackReport(true)
            }

            override fun onClickStop(url: String?, vararg objects: Any?) {
                super.onClickStop(url, *objects)
                pauseVideo()
            }

            override fun onClickStopFullscreen(url: String?, vararg objects: Any?) {
                super.onClickStopFullscreen(url, *objects)
                pauseVideo()
            }
        })

        // throttleFirst lets one position through and then drops the rest for 1500 ms. A passed
        // position is saved only when it is above 0 and the player is playing or paused.
        seekSubject.throttleFirst(1500L, TimeUnit.MILLISECONDS)
            .doOnNext(Consumer<Int> { integer ->
                if (integer > 0) videoView?.let {
                    if (it.isPlayingOrPaused()) saveSeekPosition(
                        integer.toInt()
                    )
                }
            })
            .subscribe()
    }

    /**
     * Shows the channel panel only on the first call after construction or after releasePlayer.
     */
    private fun requestStart() {
        if (pendingStart) {
            pendingStart = false
            mPresenter.showChannelPanel()
        }
    }

    /**
     * Course-mode viewers load the file, or see stateNeedUpload when there is no file id. Other
     * viewers are gated by lecture type: password lectures need access, open lectures always pass,
     * and the two pay types need isFreeLecture. Any other type shows no overlay and loads nothing.
     */
    private fun initLectureType() {
        if (isCourseMode) {
            if (TextUtils.isEmpty(fileId)) {
                showStatus(stateNeedUpload)
            } else loadPlayInfo()
        } else when (lectureType) {
            "password_lecture" -> handleStartState(isLectureAccessGranted(lectureInfoModel))

            "open_lecture" -> handleStartState(true)

            "pay_lecture", "pay_channel" -> handleStartState(isFreeLecture)
        }
    }

    /**
     * Shows the spinner and fetches the file for the lecture's video id. A failure hides the
     * spinner and shows stateLoadFail, whose visible action view calls this method again through
     * onClick.
     */
    private fun loadPlayInfo() {
        loadingBar?.setVisibility(View.VISIBLE)
        videoView?.resetControlsLayout()
        ApiService.getInstance().getVideoFileWithFlag(getVideoId(lectureInfoModel), false)
            .subscribe(object : ToastDialogObserver<QCVideoFileModel>(mContext, false) {
                override fun onFailure(ex: ApiException) {
                    loadingBar?.setVisibility(View.GONE)
                    showStatus(stateLoadFail)
                }

                override fun onResult(model: QCVideoFileModel) {
                    applyVideoFile(model)
                }
            })
    }

    /**
     * Stores the model and its play URL and loads the model's cover into the player thumbnail. An
     * http(s) URL sets up quality options, referer headers, the title and the seek-on-start
     * position, and starts playback only on Wi-Fi. Any other URL goes to refreshStatus for an
     * overlay.
     */
    private fun applyVideoFile(model: QCVideoFileModel) {
        // play_list is sent through JSON and back to fill play_list2 with PlayListBean items,
        // which buildQualityOptions reads below.
        if (!TextUtils.isEmpty(model.play_list.toString())) model.play_list2 =
            (GsonKit.jsonToList(
                GsonKit.objectToJson(model.play_list),
                QCVideoFileModel.PlayListBean::class.java
            ))

        fileModel = (model)
        playUrl = (model.play_url)
        if (TextUtils.isEmpty(model.cover_url).not()) {
            Glide.with(mContext).asBitmap().load(model.cover_url)
                .into(videoView?.thumbImageView!! as ImageView)
            loadCoverImage()
        }
        // The model is posted on the event bus under key 1793 before the player is set up, so
        // subscribers see it even when playback does not start here.
        if (isHttpUrl(playUrl)) {
            EventBus.getDefault()
                .post(TaggedValueSlot(1793, model))

            videoView?.setSavePlayUrl(playUrl)
            val currentPlayer = videoView?.currentPlayer as CustomVideoView2
            val list = lessonHelper.buildQualityOptions(model.play_list2)
            currentPlayer.setupVideoList(
                list, Constants.RequestHeaders.getRefererHeaders(),
                lectureInfoModel.lecture.name, videoListView!!
            )
            // The saved position is -1 when nothing is stored, and that passes through unchanged.
            // A stored 0, which onPlayEnded writes, is raised to 1 before it is handed to
            // setSeekOnStart.
            var position = getSavedSeekPosition()
            if (position == 0) position = 1
            (videoView?.currentPlayer as CustomVideoView2).setSeekOnStart(position.toLong())
            // Starts automatically only on a connected Wi-Fi network. Elsewhere the user presses
            // start, which reaches startPlaybackReport through onClickStartIcon.
            if (NetworkUtil.isNetworkConnected(mContext) && NetworkUtil.isWifi(mContext)) {
                startPlaying()
                mPresenter.notifyClassroomReset()

            }
        } else {
            refreshStatus()
        }
    }

    /**
     * With access and no file id, a lectureKind of 257 shows stateNoStart and any other kind shows
     * stateHint1. Without access, statePassword shows the buy or password overlay.
     */
    private fun handleStartState(granted: Boolean) {
        if (granted) {
            if (TextUtils.isEmpty(fileId)) {
                if (lectureKind == 257) showStatus(stateNoStart)
                else showStatus(stateHint1)
            } else loadPlayInfo()
        } else showStatus(statePassword)
    }

    /**
     * Clears the playing flag, then picks an overlay. In course mode, file status "2" hides the
     * error layout, "3" and "4" show transcode failure, and any other status shows transcode
     * failure when playUrl is empty or a URL error otherwise. A null fileModel shows nothing.
     * Non-course viewers get stateHint4, and the spinner is hidden in every case.
     */
    private fun refreshStatus() {
        TimeHelper.getInstance().setPlaying(
            lectureId,
            false
        )
        if (isCourseMode) {
            val model = fileModel
            if (model != null) {
                when (model.data.file_info.status) {
                    "2" -> hideErrorLayout()
                    "3" -> showStatus(stateTranscodeFail)
                    "4" -> showStatus(stateTranscodeFail)
                    else -> {
                        if (TextUtils.isEmpty(playUrl)) showStatus(
                            stateTranscodeFail
                        )
                        else showStatus(stateUrlError)
                    }
                }
            }
        } else showStatus(stateHint4)
        loadingBar?.setVisibility(View.GONE)
    }

    /**
     * Checks the URL again because the end-of-video timer flow calls this directly. The order is:
     * silence other audio, start the player, show notification type 4, then possibly return to
     * fullscreen.
     */
    private fun startPlaying() {
        if (!isHttpUrl(playUrl)) {
            refreshStatus()
            return
        }
        stopBackgroundMusic()
        beginPlayback()
        MediaNotificationHelper
            .showNotificationType(UIKit.getContext(), 4)
        delayedStartPlay()
    }

    /**
     * Runs only when the presenter's isPlayerBound is set, which exitFullscreenIfNeeded does when
     * it leaves fullscreen. After 100 ms it clears the flag and re-enters fullscreen, so playback
     * that continues after leaving fullscreen returns there.
     */
    private fun delayedStartPlay() {
        if (mPresenter.isPlayerBound) {
            videoView?.postDelayed({
                videoView?.changeUiToPlayingShow()
                mPresenter.isPlayerBound = false
                MTA.trackFullscreen(true)
                enterFullscreenNow()
            }, 100L)
        }
    }

    /**
     * The cover and overlays are hidden before resumeOrStart so they do not cover the video.
     * TimerHelper.start receives requestStart as its callback, and event 1024 carries the lecture
     * id.
     */
    private fun beginPlayback() {
        liveBgView?.visibility = View.GONE
        resetViews()
        videoView?.resumeOrStart()
        TimerHelper.start {
            requestStart()
        }
        startPlaybackReport(false)
        postEvent(1024, getLectureId(lectureInfoModel))
    }

    private fun resetViews() {
        hideErrorLayout()
        hideLiveViews()
        setMaskVisible(false)
    }

    /**
     * The hasMessages check keeps only one repeating report message in the queue, so repeated
     * calls never stack reports. With no player, TimerHelper is set paused. startStatus true adds
     * the XuanwuTracker play event, and beginPlayback passes false.
     */
    private fun startPlaybackReport(startStatus: Boolean) {
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
        TimeHelper.getInstance().setCurLectureId(getLectureId(lectureInfoModel))

        TimeHelper.getInstance().setPlaying(getLectureId(lectureInfoModel), true)

        if (!timerHandler.hasMessages(messageWhat)) timerHandler.sendEmptyMessageDelayed(
            messageWhat,
            1000
        )
        TimerHelper.setPaused(!(videoView?.isPlayingOrPaused() ?: false))
        MTA.trackStartPlayLecture("video", lectureId)
        if (startStatus) {
            XuanwuTracker.trackLecturePlay(mContext as Activity, "video", lectureId)
        }
    }

    /**
     * Pauses the background player and stops the classroom audio loader if it is active, so only
     * this video is heard.
     */
    private fun stopBackgroundMusic() {
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
        if (ClassroomAudioLoader.getInstance().isActive()) ClassroomAudioLoader.getInstance()
            .stop()
    }

    /**
     * Shows the cover over the finished video and records a completed play. Only onPlayEnded calls
     * this.
     */
    private fun showCoverView() {
        liveBgView!!.setVisibility(View.VISIBLE)
        MTA.trackCompletePlayLecture("video", lectureId)
    }

    /**
     * Delegates to the player's pauseForCast. The stop-click callbacks and outside callers use it.
     */
    fun pauseVideo() {
        videoView?.pauseForCast()
    }

    /**
     * The position is saved and reported only when it is above 0, so pausing before any progress
     * leaves the stored position untouched.
     */
    private fun pausePlayback() {
        TimeHelper.getInstance().setPlaying(
            lectureId,
            false
        )
        videoView?.run {
            if (this.getCurrentPosition() > 0) {
                saveSeekPosition(this.getCurrentPosition())
                reportPlayProgress(false)
            }
        }
        timerHandler.removeMessages(messageWhat)
        TimerHelper.setPaused(if (videoView != null) !videoView!!.isPlayingOrPaused() else true)
    }

    /**
     * Sends progress in seconds by dividing by 1000, so 125400 becomes 125. When isEnd is true it
     * stops TimerHelper, sends the full duration, and then runs the end-of-video flow.
     */
    private fun reportPlayProgress(isEnd: Boolean) {
        val player = videoView ?: return
        if (isEnd) {
            TimerHelper.stop()
            ApiService.getInstance().trackLongestLearnTime(
                (player.duration / 1000).toString(), lectureId.toString()
            )
        } else ApiService.getInstance().trackLongestLearnTime(
            (player.getCurrentPositionWhenPlaying() / 1000).toString(), lectureId.toString()
        )
        // The end flow runs only if tryShowEndHint did not take over. With channel access or an
        // open channel, a running timer is fired, a finished timer replays the video, and
        // otherwise the player leaves fullscreen and posts the timer event. Without access,
        // viewers who are not in course mode and are not listeners see the channel dialog unless
        // the timer has finished. handleVideoEnd(false) then runs.
        if (isEnd && !tryShowEndHint()) {
            if (isChannelAccessGranted(lectureInfoModel)
                || isOpenChannel(lectureInfoModel)
            ) {
                if (TimerConfigure.getInstance().isStarted()) TimerConfigure.getInstance()
                    .setStatus(TimerConfigure.STATE_FIRED)
                else if (TimerConfigure.getInstance().isFinished()) startPlaying()
                else {
                    exitFullscreenOrStop()
                    postTimerEvent()
                }
            } else {
                if (!isCourseMode && !isListener(lectureInfoModel)
                    && !TimerConfigure.getInstance().isFinished()
                ) {
                    exitFullscreenOrStop()
                    mPresenter.showChannelDialog()
                }
                handleVideoEnd(false)
            }
        }
    }

    /**
     * Takes over at most once, only for listeners who are not managers and only while the
     * presenter's channel panel is enabled. It leaves fullscreen and opens the note input 150 ms
     * later, after the exit has started.
     */
    private fun tryShowEndHint(): Boolean {
        if (mPresenter.isChannelPanelEnabled && hasEndedCheck && !isManager(lectureInfoModel) && isListener(
                lectureInfoModel
            )
        ) {
            exitFullscreenOrStop()
            hasEndedCheck = false
            rootView.postDelayed({
                mPresenter.showNoteInput(from = "video_end")
            }, 150L)
            return true
        }
        return false
    }

    /**
     * Posts event 2049 with the lecture id. It is used by the next button, the channel end flow
     * and handleVideoEnd(true).
     */
    private fun postTimerEvent() {
        postEvent(2049, lectureId)
    }

    /**
     * Outside fullscreen, isPlayerBound is cleared, so the next startPlaying stays inline. In
     * fullscreen, exitFullscreenIfNeeded sets the flag, so the next start re-enters fullscreen.
     */
    fun exitFullscreenOrStop() {
        if (!exitFullscreenIfNeeded()) mPresenter.isPlayerBound = false
    }

    fun exitFullscreenIfNeeded(): Boolean {
        if (videoView != null && videoView!!.isIfCurrentIsFullscreen()) {
            mPresenter.isPlayerBound = true
            videoView?.onBackFullscreen()
            return true
        }
        return false
    }

    /**
     * A running timer is fired, and a finished timer restarts playback. Otherwise the timer event
     * is posted only when isFromProgressCompleted is true, so the call from reportPlayProgress
     * with false does nothing in that last case.
     */
    fun handleVideoEnd(isFromProgressCompleted: Boolean) {
        if (TimerConfigure.getInstance().isStarted()) TimerConfigure.getInstance()
            .setStatus(TimerConfigure.STATE_FIRED)
        else if (TimerConfigure.getInstance().isFinished()) startPlaying()
        else if (isFromProgressCompleted) postTimerEvent()
    }

    private fun hideLiveViews() {
        if (liveBgView != null && liveBgView!!.getVisibility() != View.GONE) liveBgView!!.setVisibility(
            View.GONE
        )
        if (liveTimeView != null && liveTimeView!!.getVisibility() != View.GONE) liveTimeView!!.setVisibility(
            View.GONE
        )
    }

    private fun hideErrorLayout() {
        if (errorLayout != null && errorLayout!!.getVisibility() != View.GONE) errorLayout!!.setVisibility(
            View.GONE
        )
    }

    private fun isHttpUrl(url: String?): Boolean {
        return !url.isNullOrEmpty() &&
                (url.startsWith("http://") || url.startsWith("https://"))
    }

    /**
     * Shared steps come first: hide liveTimeView, show errorLayout and reset the controls. Each
     * state then sets the error, hint, buy and mask views. For non-course viewers,
     * stateTranscodeFail and stateChecking call this method again with stateHint4.
     */
    fun showStatus(id: Int) {
        if (liveTimeView != null && liveTimeView!!.getVisibility() != View.GONE) liveTimeView!!.setVisibility(
            View.GONE
        )
        if (errorLayout != null && errorLayout!!.getVisibility() != View.VISIBLE) errorLayout!!.setVisibility(
            View.VISIBLE
        )
        videoView?.resetControlsLayout()
        when (id) {
            stateNeedUpload -> {
                setErrorViewVisible(false)
                setHintVisible(true)
                setBuyVisible(false)
                loadCoverImage() // 封面兜底
                setMaskVisible(true)
                val hint = mContext.getString(R.string.video_teacher_need_upload)
                showStatusHint(stateNeedUpload, hint)
            }

            stateLoadFail -> {
                setErrorViewVisible(true)
                setHintVisible(false)
                setBuyVisible(false)
                setMaskVisible(false)
                messageView!!.setText(mContext.getString(R.string.video_load_fail))
                actionView!!.setVisibility(View.VISIBLE)
            }

            stateTranscodeFail -> {
                setErrorViewVisible(false)
                setHintVisible(true)
                setBuyVisible(false)
                loadCoverImage() // 封面兜底

                setMaskVisible(true)
                // Course viewers get text based on videoStatus, with a generic text when the
                // status is unknown. Note that videoStatus comes from the lecture model, not from
                // fileModel.
                if (isCourseMode) {
                    val hint = when (videoStatus) {
                        "transcode_fail2" -> mContext.getString(R.string.video_make_transcode_failed)
                        "reject" -> mContext.getString(R.string.video_make_reject)
                        "transcode_fail" -> mContext.getString(R.string.video_make_transcode_failed)
                        "transcode" -> mContext.getString(R.string.video_make_transcode)
                        "checking" -> mContext.getString(R.string.video_make_checking)
                        "deleted" -> mContext.getString(R.string.video_make_deleted)
                        else -> mContext.getString(R.string.video_make)
                    }
                    showStatusHint(stateTranscodeFail, hint)
                } else showStatus(stateHint4)
            }

            stateChecking -> {
                setErrorViewVisible(false)
                setHintVisible(true)
                setBuyVisible(false)
                loadCoverImage() // 封面兜底

                setMaskVisible(true)
                if (isCourseMode) {
                    val hint = when (videoStatus) {
                        "transcode_fail2" -> mContext.getString(R.string.video_make_transcode_failed)
                        "reject" -> mContext.getString(R.string.video_make_reject)
                        "transcode_fail" -> mContext.getString(R.string.video_make_transcode_failed)
                        "transcode" -> mContext.getString(R.string.video_make_transcode)
                        "checking" -> mContext.getString(R.string.video_make_checking)
                        "deleted" -> mContext.getString(R.string.video_make_deleted)
                        else -> mContext.getString(R.string.video_check)
                    }
                    showStatusHint(stateChecking, hint)
                } else showStatus(stateHint4)
            }

            stateUrlError -> {
                setErrorViewVisible(true)
                setHintVisible(false)
                setBuyVisible(false)
                setMaskVisible(true)
                messageView!!.setText(mContext.getString(R.string.video_url_error))
                actionView!!.setVisibility(View.GONE)
            }

            // Shows the buy view together with a password or purchase hint. showStatusHint has no
            // branch for this code, so the hint keeps whatever compound drawable it had before.
            statePassword -> {
                setErrorViewVisible(false)
                setHintVisible(false)
                setBuyVisible(true)
                setMaskVisible(true)

                val hint = if ("password_lecture" == lectureType)
                    mContext.getString(R.string.video_student_password)
                else
                    mContext.getString(R.string.video_student_buy)
                showStatusHint(statePassword, hint)
            }

            stateHint1 -> {
                setErrorViewVisible(false)
                setHintVisible(true)
                setBuyVisible(false)
                setMaskVisible(true)
                val hint = mContext.getString(R.string.video_student_hint1)
                showStatusHint(stateHint1, hint)
            }

            stateHint4 -> {
                setErrorViewVisible(false)
                setHintVisible(true)
                setBuyVisible(false)
                setMaskVisible(true)
                val hint = mContext.getString(R.string.video_student_hint4)
                showStatusHint(stateHint4, hint)
            }
        }
    }

    /**
     * Icons change only for the seven exact speeds. Each value is exactly representable as a
     * float, so the equality tests hold, and a speed such as 1.3f leaves the previous icon in
     * place.
     */
    fun setPlaybackSpeed(speed: Float, save: Boolean) {
        videoView?.setSpeedWithToast(speed, save)
        if (speed == 0.5f)
            speedView?.setImageResource(R.drawable.video_player_0_5_speed)
        else if (speed == 0.75f)
            speedView?.setImageResource(R.drawable.video_player_0_75_speed)
        else if (speed == 1f)
            speedView?.setImageResource(R.drawable.video_player_1_0_speed)
        else if (speed == 1.25f)
            speedView?.setImageResource(R.drawable.video_player_1_25_speed)
        else if (speed == 1.5f)
            speedView?.setImageResource(R.drawable.video_player_1_5_speed)
        else if (speed == 1.75f)
            speedView?.setImageResource(R.drawable.video_player_1_75_speed)
        else if (speed == 2f)
            speedView?.setImageResource(R.drawable.video_player_2_0_speed)
    }

    /**
     * Sets the plain text first. stateNeedUpload replaces it with a link span, shows the copy
     * button and clears the drawables. The other listed states set a top drawable, whose bounds
     * must be set because setCompoundDrawables uses them as given.
     */
    private fun showStatusHint(id: Int, hint: String) {
        if (hintView == null) return
        hintView!!.setText(hint)
        copyButton?.visibility = if (id == stateNeedUpload) View.VISIBLE else View.GONE
        if (id == stateNeedUpload) {
            hintView!!.setCompoundDrawables(null, null, null, null)
            hintView!!.setText(
                SpanStringUtil.createLinkSpan(
                    mContext, hint,
                    "https://admin.videocourse.example/lecture",
                    R.color.weike_main_color_orange
                )
            )
        } else if (id == stateHint4 || id == stateChecking) {
            val drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_audit_ing)
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            hintView!!.setCompoundDrawables(null, drawable, null, null)
        } else if (id == stateTranscodeFail) {
            val drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_audit_no_pass)
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            hintView!!.setCompoundDrawables(null, drawable, null, null)
        } else if (id == stateNoStart || id == stateHint1) {
            val drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_course_no_start)
            drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            hintView!!.setCompoundDrawables(null, drawable, null, null)
        }
    }

    /**
     * 设置错误视图的可见性
     * @param visible true表示显示，false表示隐藏
     */
    private fun setErrorViewVisible(visible: Boolean) {
        // Writes visibility only when it would change.
        val view = errorView ?: return
        if (visible && view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        if (!visible && view.visibility != View.GONE) {
            view.visibility = View.GONE
        }

    }

    /**
     * 设置提示视图的可见性
     * @param visible true表示显示，false表示隐藏
     */
    private fun setHintVisible(visible: Boolean) {
        val view = hintView ?: return
        if (visible && view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        if (!visible && view.visibility != View.GONE) {
            view.visibility = View.GONE
        }
    }

    /**
     * 设置购买视图的可见性
     * @param visible true表示显示，false表示隐藏
     */
    private fun setBuyVisible(visible: Boolean) {
        val view = buyView ?: return
        if (visible && view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
        if (!visible && view.visibility != View.GONE) {
            view.visibility = View.GONE
        }
    }

    /**
     * Unlike the other visibility setters, this writes the value on every call.
     */
    private fun setMaskVisible(visible: Boolean) {
        maskView?.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Shows the cover and thumb views at once, then loads the cover 500 ms later on the main
     * thread with center crop. A null coverUrl leaves every view unchanged.
     */
    private fun loadCoverImage() {
        if (coverUrl == null) return
        liveBgView?.visibility = View.VISIBLE
        thumbView?.visibility = View.VISIBLE
        liveBgView?.requestLayout()

        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            Glide.with(mContext)
                .asBitmap()
                .apply(
                    RequestOptions().centerCrop()
                )
                .load(coverUrl)
                .into(liveBgView!!)
        }, 500, TimeUnit.MILLISECONDS)
    }

    /**
     * Does the same delayed load without touching visibility. onQuitFullscreen uses it to redraw
     * the cover after the layout changes.
     */
    private fun reloadCoverImage() {
        if (coverUrl == null) return
        liveBgView?.requestLayout() // 强制重新布局

        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            Glide.with(mContext)
                .asBitmap()
                .apply(RequestOptions().centerCrop())
                .load(coverUrl)
                .into(liveBgView!!)
        }, 500, TimeUnit.MILLISECONDS)
    }


    /**
     * The key is the encoded play URL, so a position belongs to one URL in the account prefs.
     * Nothing is stored when the URL or key is empty.
     */
    private fun saveSeekPosition(position: Int) {
        if (TextUtils.isEmpty(playUrl)) return
        val key = StringEncoder.encode(playUrl)
        if (TextUtils.isEmpty(key)) return
        //调用的是account prefs!
        AccountPrefs.putInt(key, position)
    }

    /**
     * The position is read and saved before release, only when it is above 0, so a player that
     * never started keeps the stored progress. Clearing pendingStart lets the next playback
     * show the channel panel again. Passing null to removeCallbacksAndMessages drops every pending
     * message and callback on the handler.
     */
    fun releasePlayer() {
        // Casting stops before the position is read, and the position is saved before the player
        // is released, so the saved value is the last one reached.
        videoView?.stopCast(false)
        videoView?.getCurrentPosition()?.let { if (it > 0) saveSeekPosition(it) }
        videoView?.getCurrentPlayer()?.release()
        TimerHelper.stop()
        pendingStart = true
        TimeHelper.getInstance().onLectureDestroyed(lectureId)
        timerHandler.removeCallbacksAndMessages(null)
        // Event 1025 carries -1 in place of a lecture id.
        postEvent(1025, -1)
    }

    /**
     * Turns off orientation sensing and pauses the background player.
     */
    fun disableOrientation() {
        orientationUtils?.setEnable(false)
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
    }

    /**
     * Returns true when backFromWindowFull reports that there was no fullscreen window to leave,
     * so the caller can handle the back press itself.
     */
    fun backToPortrait(): Boolean? {
        orientationUtils?.backToProtVideo()
        return !GSYVideoManager.backFromWindowFull(mContext)
    }

    /**
     * Releases the player and resets its UI. Unlike releasePlayer, it saves no position and leaves
     * the report message and TimeHelper alone.
     */
    fun releaseAndReset() {
        videoView?.getCurrentPlayer()?.release()
        videoView?.changeUiToNormal()
    }

    fun getFileModel(): QCVideoFileModel? {
        return fileModel
    }

    fun resumeVideo() {
        videoView?.onVideoResume()
    }

    /**
     * For password lectures, buy asks for the password; for all other types it starts a purchase.
     * Action retries loadPlayInfo, speed opens the speed dialog, and the list opens the quality
     * popup anchored on videoListView.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buyView -> {
                if ("password_lecture" == lectureType) {
                    page.askForPassword()
                } else mPresenter.buyLecture(false)
            }

            R.id.action -> loadPlayInfo()
            R.id.iv_speed_small -> page.showSpeedDialog()
            R.id.tv_video_list -> videoView!!.showQualityPopup(videoListView!!)
            else -> {}
        }
    }

    /**
     * Wraps the key and value in TaggedValueSlot and posts it on the default EventBus. This class
     * uses keys 1024 at playback start, 1025 on release, and 2049 for the timer event.
     */
    private fun postEvent(key: Int, value: Int) {
        EventBus.getDefault().post(TaggedValueSlot(key, value))
    }

}
