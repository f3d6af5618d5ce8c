/*
 * Plays a list of downloaded lecture audio and video files from local storage, with its own play,
 * previous, next, speed and seek controls. onCreate reads the parcelable list, binds views, wires
 * listeners and calls togglePlay, which picks the current item, pauses other audio sources and
 * hands the item to playMedia. Player callbacks drive showLoading, showPlaying and showPaused,
 * which set the play button and start or stop a handler message that reports learning time once a
 * minute. Playback position is saved per media URL in OfflineProgressStore on stop and on track
 * changes, and restored as the seek start the next time that item plays. playPosition and
 * currentMedia are shared by togglePlay, playPrev, playNext and the subject that enables the
 * previous and next buttons.
 */
package com.calvonia.offlineplayer

import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.transition.Fade
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.github.anzewei.parallaxbacklayout.ParallaxBackLayout
import com.github.anzewei.parallaxbacklayout.b
import com.calvonia.R
import com.calvonia.WeikeApplicationLike
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValuePair
import com.calvonia.cache.manager.CacheManager
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.base.LectureAccessHelper
import com.calvonia.classroom.audio.ClassroomAudioLoader
import com.calvonia.classroom.helper.TimeHelper
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.notification.MediaNotificationHelper
import com.calvonia.widget.dialog.VideoSpeedNewColorDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import com.util.StatusBarUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

import io.reactivex.functions.Consumer
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.net.URI
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sets a top-edge swipe-back gesture with a cover layout; setupSwipeBack adjusts the gesture at
 * runtime.
 */
@ParallaxBack(edge = ParallaxBack.Edge.TOP, layout = ParallaxBack.Layout.COVER)
class OfflineVideoPlayerActivity : BaseActivity() {

    private var speedDialog: VideoSpeedNewColorDialog? = null
    /**
     * Index into mediaModelList. It starts at 0, togglePlay replaces it with the model's position
     * on first selection, and playPrev and playNext move it by one, staying within 0..size-1.
     */
    private var playPosition = 0 // 播放列表的位置
    private var isFullscreen = false
    /**
     * Null when the intent lacks the extra, in which case onCreate disables playback and returns
     * before any listener is attached.
     */
    private var playerModel: PlayerModel? = null // 整个的播放列表
    /** 当前播放的媒体  */
    private var currentMedia: PlayerModel.MediaModel? = null
    private var orientationUtils: OrientationUtils? = null
    private var tvTitle: TextView? = null
    private var tvCurrentTime: TextView? = null
    private var tvTotalTime: TextView? = null
    private lateinit var videoPlayer: VideoPlayer
    private lateinit var seekBar: SeekBar
    private lateinit var ivPlayOrPause: ImageView
    private lateinit var ivPlayNext: ImageView
    private lateinit var ivPlayPrev: ImageView
    private lateinit var ivPlaySpeed: ImageButton
    private lateinit var ivCollapse: ImageView
    private lateinit var rootView: ConstraintLayout
    /**
     * Each emission carries the whole list, so the subscriber can recompute the previous and next
     * button states from its size and playPosition.
     */
    private lateinit var publishSubject: PublishSubject<ArrayList<PlayerModel.MediaModel>>
    /**
     * True while the user drags the seek bar, so onProgressUpdate stops moving the bar under the
     * finger.
     */
    private val isSeeking = AtomicBoolean(false)
    private lateinit var headsetDetectReceiver: HeadsetDetectReceiver
    private var skipConfigChange = true

    /**
     * Created on first access through progressStore.
     */
    private val dbController: OfflineProgressStore by lazy {
        OfflineProgressStore()
    }

    /**
     * Message code for the periodic progress report. It is posted and removed only through the
     * activity's handler.
     */
    private val progressMessage = 1911

    /**
     * Each delivery reports the current position and re-posts itself 60 s later, so one chain
     * repeats every minute until showPaused, onAutoComplete or onDestroy removes it.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what == progressMessage) {
            reportProgress(false)
            handler.sendEmptyMessageDelayed(progressMessage, 60 * 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.enterTransition = Fade()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.play_activity_offline_video)
        setupSwipeBack()

        StatusBarUtil.setTranslucentStatus(this)
        registerHeadsetReceiver()

        // Paired with stopCacheThread in onDestroy.
        DownloadManager.getInstance().startCacheThread()

        // 绑定控件
        bindViews()

        // Same key that start and startShareView use when they put the model.
        playerModel = intent?.getParcelableExtra<PlayerModel>("playermodel")
        if (playerModel == null) { // 防崩溃
            // bindViews has already run, so the lateinit buttons that disablePlayback touches are
            // set; reversing the order would throw UninitializedPropertyAccessException.
            disablePlayback()
            return
        }

        bindListeners()

        // 先设置背景，绑定数据，播放
        togglePlay()
    }

    /**
     * 注册耳机插拔广播
     */
    private fun registerHeadsetReceiver() {
        // Stored in a field so that onDestroy can unregister the same instance.
        headsetDetectReceiver = HeadsetDetectReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        registerReceiver(headsetDetectReceiver, filter)
    }

    inner class HeadsetDetectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                if (intent.hasExtra("state")) {
                    // A state of 0 means the headset was unplugged; the -1 default cannot apply
                    // here because hasExtra has already been checked.
                    if (intent.getIntExtra("state", -1) == 0) {
                        // 拔出耳机时暂停
                        videoPlayer.onVideoPause()
                    }

                }
            }
        }
    }

    /**
     * 开启下拉返回手势
     */
    private fun setupSwipeBack() {
        b.a(this, true).apply {
            setEnableGesture(true)
            setEdgeMode(ParallaxBackLayout.EDGE_MODE_FULL)
            setShadowDrawable(null)
        }
    }

    /**
     * 显示默认封面并禁用控件
     */
    private fun disablePlayback() {
        // Shows the audio cover in place of the video view, then disables all four controls.
        setCoverImage("", true)
        setControlsEnabled(false)
    }



    /**
     * 设置封面图片
     */
    private fun setCoverImage(coverUrl: String, isAudio: Boolean) {
        // Exactly one of the two views is visible, and the cover is loaded into whichever one is
        // showing.
        if (isAudio) {
            findViewById<RoundedImageView>(R.id.iv_audio_cover).visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the player keeps its place in the ConstraintLayout.
            videoPlayer.visibility = View.INVISIBLE
            // 加载图片
            Glide.with(this)
                    .load(coverUrl)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder_detail_default_cover)
                            .error(R.drawable.placeholder_detail_default_cover))
                    .into(findViewById<RoundedImageView>(R.id.iv_audio_cover))
        } else {
            findViewById<RoundedImageView>(R.id.iv_audio_cover).visibility = View.INVISIBLE
            videoPlayer.visibility = View.VISIBLE
            Glide.with(this)
                    .load(coverUrl)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.placeholder_detail_default_cover)
                            .error(R.drawable.placeholder_detail_default_cover))
                    .into(videoPlayer.thumbImageView as ImageView)
        }
    }

    /**
     * 绑定控件，并根据播放列表更新上一节、下一节按钮状态
     */
    private fun bindViews() {
        seekBar = findViewById(R.id.sb_progress_offline_player)

        ivPlayNext = findViewById(R.id.iv_next_offline_player)
        ivPlayPrev = findViewById(R.id.iv_prev_offline_player)
        ivCollapse = findViewById(R.id.iv_collapse_offline_player)
        ivPlaySpeed = findViewById(R.id.iv_speed_offline_player)
        ivPlayOrPause = findViewById(R.id.iv_play_offline_player)
        tvCurrentTime = findViewById(R.id.tv_current_time_offline_player)
        tvTotalTime = findViewById(R.id.tv_total_time_offline_player)
        tvTitle = findViewById(R.id.tv_title_offline_player)
        videoPlayer = findViewById(R.id.vp_offline_player)
        rootView = findViewById(R.id.cl_root_view_player)

        // All controls start enabled; the subject below then narrows the previous and next buttons
        // to the current list position.
        setControlsEnabled(true)

        publishSubject = PublishSubject.create()
        // Observed on the main thread because the consumer changes views; togglePlay, playPrev and
        // playNext call onNext.
        publishSubject.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(object : Consumer<ArrayList<PlayerModel.MediaModel>> {
                    override fun accept(t: ArrayList<PlayerModel.MediaModel>) {
                        // Example with 3 items: at position 2, next is off and prev is on; at 0,
                        // prev is off; at 1, both are on. With 0 or 1 items, both are off.
                        when (t.size) {
                            0 -> {
                                ivPlayNext.isEnabled = false
                                ivPlayPrev.isEnabled = false
                                // Always false here, since this branch runs only for an empty
                                // list.
                                ivPlayOrPause.isEnabled = t.size != 0 // 0 为 false， >0 为 true
                            }

                            1 -> {
                                ivPlayNext.isEnabled = false
                                ivPlayPrev.isEnabled = false
                                // Always true here, since the list holds one item.
                                ivPlayOrPause.isEnabled = t.size != 0
                            }
                            else -> {
                                if (playPosition == t.size - 1) {
                                    ivPlayNext.isEnabled = false
                                    ivPlayPrev.isEnabled = true
                                } else if (playPosition == 0) {
                                    ivPlayPrev.isEnabled = false
                                    ivPlayNext.isEnabled = true
                                } else {
                                    ivPlayPrev.isEnabled = true
                                    ivPlayNext.isEnabled = true
                                }
                            }
                        }
                    }
                }).subscribe()
    }

    /**
     * 加载背景图片
     */
    private fun loadBlurredBackground(coverUrl: String) {
        // Loaded as a bitmap so the transformations apply: a center-crop first, then the second
        // transformation, before the result is set on the background view.
        Glide.with(this)
                .asBitmap()
                .load(coverUrl)
                .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_detail_default_cover)
                        .error(R.drawable.placeholder_detail_default_cover))
                .apply(RequestOptions.bitmapTransform(MultiTransformation<Bitmap>(
                        com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                        jp.wasabeef.glide.transformations.b(15, 2)
                )))
                .into(findViewById<ImageView>(R.id.iv_background_offline_player))
    }

    /**
     * 设置控件的点击事件
     */
    private fun bindListeners() {
        // The seek bar's change events go to the player itself, which performs the seek.
        seekBar.setOnSeekBarChangeListener(videoPlayer)
        ivPlayOrPause.setOnClickListener { _ -> togglePlay() }
        ivPlayPrev.setOnClickListener { _ -> playPrev() }
        ivPlayNext.setOnClickListener { _ -> playNext() }
        ivPlaySpeed.setOnClickListener { _ -> showSpeedDialog() }
        // Treated as back, so a fullscreen window is closed before the activity finishes.
        ivCollapse.setOnClickListener { _ -> onBackPressed() }

        // init player
        initPlayer()
    }

    private fun initPlayer() {
        com.shuyu.gsyvideoplayer.e.b.a(8)

        // seek accurate
        GSYVideoManager.instance().setOptionModelList(mutableListOf(
                VideoOptionModel(4, "enable-accurate-seek", 1),
                VideoOptionModel(4, "soundtouch", 1)
        ))

        // landscape portrait config
        orientationUtils = OrientationUtils(this, videoPlayer)
        // set option of landscape portrait config
        orientationUtils?.isEnable = false


        // Touch gestures on, auto-rotate on, landscape locked in fullscreen, and a lock button
        // whose toggle turns orientation handling off while locked.
        val gsyVideoOptionBuilder = GSYVideoOptionBuilder()
        gsyVideoOptionBuilder.setIsTouchWiget(true).setRotateViewAuto(true)
                .setLockLand(true).setAutoFullWithSize(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setLockClickListener { _, lock ->
                    if (orientationUtils != null) {
                        orientationUtils?.isEnable = !lock
                    }
                }.build(videoPlayer)

        videoPlayer.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                super.onEnterFullscreen(url, *objects)
                b.a(this@OfflineVideoPlayerActivity)
            }

            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                // Re-applies the player's current speed so the speed icon matches after
                // fullscreen, then brings the play button in line with the real player state.
                b.b(this@OfflineVideoPlayerActivity)
                setPlaybackSpeed(videoPlayer.speed)

                if (videoPlayer.currentState != GSYVideoView.CURRENT_STATE_PLAYING) {
                    showPaused()
                } else {
                    showPlaying()
                }
                super.onQuitFullscreen(url, *objects)
            }

            override fun onClickResume(url: String?, vararg objects: Any?) {
                showPlaying()
            }

            override fun onStartPrepared(url: String?, vararg objects: Any?) {
                showLoading()
            }

            override fun onPrepared(url: String?, vararg objects: Any?) {
                showPlaying()
            }

            // Reports the full duration, stops the per-minute chain, fills the bar, marks the
            // lecture at 100 and stores -1 as the position for this URL.
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                reportProgress(true)

                handler.removeMessages(progressMessage)

                seekBar.progress = seekBar.max
                currentMedia?.let { media ->
                    DownloadManager.getInstance().updateProgress(media.lectureId, 100)
                    progressStore.savePosition(media.mediaUrl, -1)
                }
                // Finds the item by equality in the list. Any index below the last one, including
                // -1 when the item is not found, leads to playNext, which itself moves by
                // playPosition.
                val curIndex = playerModel!!.mediaModelList.indexOf(currentMedia)
                if (curIndex < playerModel!!.mediaModelList.size - 1) {
                    playNext()
                } else {
                    // 其它结束，暂停视频
                    videoPlayer.startPlayLogic()

                    videoPlayer.postDelayed({
                        videoPlayer.onVideoPause()
                        showPaused()
                        ToastUtil.showWarning(this@OfflineVideoPlayerActivity, "已经是最后一节课啦")
                    }, 350)
                }
            }

            override fun onClickStartIcon(url: String?, vararg objects: Any?) {
                showPlaying()
            }

            override fun onClickStop(url: String?, vararg objects: Any?) {
                showPaused()
            }

            // For http or https URLs it shows a generic error; for other URLs it checks whether
            // the file exists to choose the message. Either way the button ends up paused.
            override fun onPlayError(url: String?, vararg objects: Any?) {
                if (url != null) {
                    if (url.startsWith("http") || url.startsWith("https")) {
                        ToastUtil.showError(this@OfflineVideoPlayerActivity, "播放错误", Toast.LENGTH_SHORT)
                    } else {
                        val localUrl = File(url).exists()
                        if (!localUrl) {
                            ToastUtil.showError(this@OfflineVideoPlayerActivity, "文件不存在，请重新下载", Toast.LENGTH_LONG)
                        } else {
                            ToastUtil.showError(this@OfflineVideoPlayerActivity, "播放错误", Toast.LENGTH_SHORT)
                        }
                    }
                }

                showPaused()
            }

            override fun onClickSeekbar(url: String?, vararg objects: Any?) {
                // 点击进度条
            }
        })

        videoPlayer.basicVideoStatusListener = object : VideoPlayer.BasicVideoStatusListener {
            override fun onVideoPause() {
                showPaused()
            }

            override fun onVideoResume() {
                showPlaying()
            }

            override fun onStartTrackingTouch() {
                // Holds off seek bar updates until onStopTrackingTouch clears the flag.
                isSeeking.set(true) // 锁住底部栏更新
            }

            override fun onStopTrackingTouch() {
                isSeeking.set(false) // 恢复底部栏
            }

            override fun onProgressUpdate(secondaryProgress: Int, currentProgress: Int, currentPosition: Int, duration: Int) {
                // While dragging, only the bar is left alone; the two time labels still update
                // below.
                if (!isSeeking.get()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 on, the bar animates to the new value.
                        seekBar.setProgress(currentProgress, true)
                    } else {
                        seekBar.progress = currentProgress
                    }
                }
                tvCurrentTime?.text = CommonUtil.stringForTime(currentPosition)
                tvTotalTime?.text = CommonUtil.stringForTime(duration)
            }

            override fun onError(what: Int, extra: Int) {
            }

            override fun onInfo(what: Int, extra: Int) {
            }

            override fun onSeekComplete() {
                // Waits 500 ms so that the position read by reportProgress is the one after the
                // seek. Flowable.timer emits on RxJava's computation scheduler, not the main
                // thread.
                Flowable.timer(500L, TimeUnit.MILLISECONDS)
                        .doOnNext(object : Consumer<Long> {
                            override fun accept(t: Long) {
                                reportProgress(false)
                            }
                        }).subscribe()
            }

            override fun onVideoResumeWithSeek(isSeek: Boolean) {
                showPlaying()
            }
        }


        //设置全屏按键功能
        videoPlayer.fullscreenButton.setOnClickListener {
            // Leaves orientation to orientationUtils, then opens the player in a fullscreen
            // window.
            orientationUtils?.resolveByClick()
            videoPlayer.startWindowFullscreen(this, false, true)
        }
    }

    /**
     * Disables the button and spins it around its center, one turn every 2500 ms, repeating until
     * showPlaying or showPaused clears the animation.
     */
    private fun showLoading() {
        ivPlayOrPause.isEnabled = false
        ivPlayOrPause.setImageResource(R.drawable.ic_offline_player_loading)
        val loadingAnim = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        loadingAnim.duration = 2500
        loadingAnim.repeatCount = Animation.INFINITE
        loadingAnim.repeatMode = Animation.RESTART
        loadingAnim.interpolator = LinearInterpolator()
        ivPlayOrPause.startAnimation(loadingAnim)
    }

    /**
     * Marks the lecture as playing for TimeHelper and starts the report chain 1 s later. The
     * hasMessages check keeps a second chain from starting, which would double the reports.
     */
    private fun showPlaying() {
        ivPlayOrPause.isEnabled = true
        ivPlayOrPause.clearAnimation()
        ivPlayOrPause.setImageResource(R.drawable.selector_btn_offline_player_pause)

        if (currentMedia != null) {
            TimeHelper.getInstance().setPlaying(currentMedia!!.lectureId, true) // 更新记时状态
            if (!handler.hasMessages(progressMessage)) {
                handler.sendEmptyMessageDelayed(progressMessage, 1000 * 1L)
            }
        }
    }

    /**
     * 切换至暂停状态
     */
    private fun showPaused() {
        // Reports the position once right away, then stops the chain; nothing happens when there
        // is no current media.
        ivPlayOrPause.isEnabled = true
        ivPlayOrPause.clearAnimation()
        ivPlayOrPause.setImageResource(R.drawable.selector_btn_offline_player_play)

        if (currentMedia != null) {
            TimeHelper.getInstance().setPlaying(currentMedia!!.lectureId, false)
            reportProgress(false)
            handler.removeMessages(progressMessage)
        }
    }


    /**
     * A fullscreen window is closed first and consumes the press; otherwise TimeHelper is reset
     * and the activity finishes.
     */
    override fun onBackPressed() {
        orientationUtils?.backToProtVideo()
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }

        // 计时归零
        TimeHelper.getInstance().reset()

        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Saves the position whenever the activity leaves the foreground, not only on track
        // changes.
        saveProgress()
    }

    override fun onDestroy() {
        // Also removes every pending handler message, so no progress report fires after the player
        // has been released.
        super.onDestroy()
        unregisterReceiver(headsetDetectReceiver)
        MediaNotificationHelper.showMediaNotification(WeikeApplicationLike.getContext())
        DownloadManager.getInstance().stopCacheThread()
        videoPlayer.release()
        orientationUtils?.releaseListener()
        handler.removeCallbacksAndMessages(null)
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * Passes the change to the player only when both flags allow it.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        //如果旋转了就全屏
        if (isFullscreen && !skipConfigChange) {
            videoPlayer.onConfigurationChanged(this, newConfig, orientationUtils, false, true)
        }
    }


    /** 播放或暂停当前媒体  */
    private fun togglePlay() {
        // 先暂停其他播放
        pauseBackgroundPlayers()

        // On first call, model.position picks the item. Example: position 2 in a 5-item list sets
        // playPosition to 2 and plays item 2. Position 5 is out of range, so item 0 plays and
        // playPosition stays 0. Later calls keep the existing currentMedia.
        playerModel?.let { model ->
            if (currentMedia == null) {
                val isSeek = model.position < model.mediaModelList.size
                if (isSeek) {
                    if (playPosition == 0) { // 防止首次状态不对应
                        playPosition = model.position
                    }
                    currentMedia = model.mediaModelList[playPosition]
                } else {
                    currentMedia = model.mediaModelList.first()
                }
            }

            // Refreshes the previous and next buttons for the chosen item.
            publishSubject.onNext(model.mediaModelList)

            currentMedia?.let { media ->
                loadBlurredBackground(media.coverUrl)
                // Only "audio" and "video" are played; any other type shows the default cover and
                // disables the controls.
                when (media.mediaType) {
                    "audio", "video" -> {
                        // Playing leads to pause, paused leads to resume, and any other state,
                        // such as error or not yet started, leads to playMedia, which sets the
                        // item up again from the start.
                        if (videoPlayer.currentState == GSYVideoView.CURRENT_STATE_PLAYING) {
                            videoPlayer.onVideoPause() // Paused，
                        } else {
                            // 暂停状态则继续播放，否则重新开始播放
                            if (videoPlayer.currentState > 0 &&
                                    videoPlayer.currentState != GSYVideoView.CURRENT_STATE_ERROR &&
                                    videoPlayer.currentState == GSYVideoView.CURRENT_STATE_PAUSE) {
                                videoPlayer.onVideoResume() // Resumed
                            } else {
                                playMedia(media)
                            }
                        }
                    }

                    else -> {
                        disablePlayback()
                    }
                }
            }
        }
    }

    /**
     * The background player is paused for real if it is playing. Otherwise it is paused through
     * fakePauseCurrentMessage, but only when it has a download task for its current message.
     * Classroom audio is paused if active, and the notification helper is then told a type code.
     */
    private fun pauseBackgroundPlayers() {
        if (BgPlayerHelper.getInstance().isPlaying) {
            BgPlayerHelper.getInstance().pausePlayback()
        } else {
            if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().currentMessageId)) {
                BgPlayerHelper.getInstance().fakePauseCurrentMessage()
            }
        }

        if (ClassroomAudioLoader.getInstance().isActive) {
            ClassroomAudioLoader.getInstance().pause()
        }
        MediaNotificationHelper.notifyNotificationType(this, 4, null)
    }

    /**
     * Resets the time labels, sets the title, restores the saved start position, picks the cover
     * view, builds a local URI and sets up the player. It then starts playback, after an access
     * check when online or directly when offline.
     */
    private fun playMedia(media: PlayerModel.MediaModel) {
        resetTimeText()
        tvTitle?.text = media.title
        // 恢复进度条
        currentMedia?.let {
            // Callers assign currentMedia before calling, so this is the saved position of the
            // same item as media.
            val startPosition = progressStore.getSavedPosition(it.mediaUrl)
            videoPlayer.setSeekOnStart(startPosition)
        }
        when (media.mediaType) {
            "video" -> {
                setCoverImage(media.coverUrl, false)
            }

            else -> {
                setCoverImage(media.coverUrl, true)
                // 先退出全屏，再重新启动
                if (videoPlayer.isIfCurrentIsFullscreen) {
                    videoPlayer.clearFullscreenLayout()
                    ivPlayOrPause.postDelayed({
                        ivPlayOrPause.performClick()
                    }, 300L)
                }
            }
        }

        // URI.path takes only the path part of the stored URL, and File.path normalises it before
        // CacheManager's header is prefixed. A malformed URL makes the URI constructor throw
        // URISyntaxException.
        val path = File(URI(media.mediaUrl).path).path
        val uri = Uri.parse(CacheManager.SCHEME_FILE_HEADER + path)
        videoPlayer.setUp(uri.toString(), false, null, media.title)

        // 请求是否有权播放音频
        if (NetworkUtils.isAvailable(this)) {
            ApiService.getInstance()
                    .getLectureInfo(media.lectureId, hashMapOf())
                    .subscribe(object : ToastDialogObserver<LectureInfoModel>(this) {
                        override fun onResult(result: LectureInfoModel) {
                            val role = result.role
                            val lecture = result.lecture
                            // A VIP visitor is a live-room VIP whose lecture is not a relay.
                            val isVipVisitor = role.isIs_liveroom_vip && !lecture.isIs_relay
                            val canAccessLecture = LectureAccessHelper.canAccessLecture(
                                role,
                                lecture,
                                isVipVisitor,
                                LectureAccessHelper.hasLectureAccess(result),
                                LectureAccessHelper.hasChannelAccess(result)
                            )
                            if (canAccessLecture) {
                                // Starts 300 ms later, switches TimeHelper to this lecture and
                                // starts the report chain unless one is already queued.
                                videoPlayer.postDelayed({
                                    videoPlayer.startPlayLogic()
                                    TimeHelper.getInstance().setCurLectureId(media.lectureId) // 更新记时状态
                                    if (!handler.hasMessages(progressMessage)) {
                                        handler.sendEmptyMessageDelayed(progressMessage, 1000 * 1L)
                                    }
                                }, 300)
                            } else {
                                showNoPermissionDialog(media.lectureId)
                            }
                        }

                        // On failure, nothing here starts playback, so the item stays set up but
                        // idle.
                        override fun onFailure(ex: ApiException) {}
                    })
        } else {
            videoPlayer.postDelayed({
                videoPlayer.startPlayLogic()
                TimeHelper.getInstance().setCurLectureId(media.lectureId) // 更新记时状态
                if (!handler.hasMessages(progressMessage)) {
                    handler.sendEmptyMessageDelayed(progressMessage, 1000 * 1L)
                }
            }, 300)
        }
    }


    /**
     * 显示无权播放dialog
     */
    private fun showNoPermissionDialog(lectureId: Int) {
        // The dialog cannot be cancelled. Confirming deletes the lecture's download records, posts
        // a tagged event carrying the lecture id, and finishes the activity.
        CustomDialog.Builder(this)
                .setTitle("播放失败")
                .setCancelableAndOutside(false)
                .setContent("您已经没有该课程权限！")
                .setPositiveText("确定")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, which: String?) {
                        DownloadManager.getInstance().deleteInfosByLectureId(lectureId.toString())
                        EventBus.getDefault().post(TaggedValuePair(1797, lectureId))
                        finish()
                    }
                })
                .show()
    }


    /**
     * 播放上一节音频
     */
    private fun playPrev() {
        // Saves before currentMedia changes, so the old item's position is stored under its own
        // URL.
        saveProgress()
        playerModel?.let { model ->
            if (playPosition > 0) {
                // Stays above 0, so the index is never negative.
                playPosition--
                currentMedia = model.mediaModelList[playPosition]
                currentMedia?.let { playMedia(it) }
                publishSubject.onNext(model.mediaModelList)
            } else {
                ToastUtil.showWarning(this, "已经是第一节课啦")
            }
        }
    }

    /**
     * 保存截至目前的进度
     */
    private fun saveProgress() {
        currentMedia?.let { media ->

            if (videoPlayer.duration > 0) {
                // Percent by integer division. Example: 45000 ms of 180000 ms gives 25. The
                // duration check avoids division by zero.
                DownloadManager.getInstance().updateProgress(media.lectureId, videoPlayer.currentPositionWhenPlaying * 100 / videoPlayer.duration)
            }
            // The position is stored even when the duration is still 0.
            progressStore.savePosition(media.mediaUrl, videoPlayer.currentPositionWhenPlaying.toLong())
        }
    }

    /**
     * 播放下一节音频
     */
    private fun playNext() {
        saveProgress()
        playerModel?.let { model ->
            if (playPosition < model.mediaModelList.size - 1) {
                // Checked against size - 1, so the index never goes past the last item.
                playPosition++
                currentMedia = model.mediaModelList[playPosition]
                currentMedia?.let { playMedia(it) }
                publishSubject.onNext(model.mediaModelList)
            } else {
                ToastUtil.showWarning(this, "已经是最后一节课啦")
                // On the last item, the player is left as it is and only the button is shown as
                // paused.
                showPaused()
            }
        }
    }

    /** 切换时将进度和变成 --:--  */
    private fun resetTimeText() {
        // Shown between tracks until the next progress update fills in real times.
        tvCurrentTime?.text = "--:--"
        tvTotalTime?.text = "--:--"
    }

    private fun showSpeedDialog() {
        // The dialog is built once. Its listener and starting speed are set only at creation, and
        // setPlaybackSpeed keeps its selection in sync afterwards.
        if (speedDialog == null) {
            speedDialog = VideoSpeedNewColorDialog(this)
            speedDialog!!.setItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                    // The adapter's items are Float speeds.
                    val speed = adapter.getItem(position) as Float
                    if (speed != videoPlayer.speed) {
                        setPlaybackSpeed(speed)
                    }
                    speedDialog!!.dismiss()
                }
            })
            speedDialog!!.setSpeed(videoPlayer.speed)
        }
        speedDialog!!.show()
    }

    private fun setPlaybackSpeed(speed: Float) {
        // The first matching range picks the icon. Example: 1.26 lies in both 1.1..1.26 and
        // 1.26..1.55 and takes the first, showing the 1.25 icon; 1.0 matches no range and shows
        // the 1.0 icon.
        when (speed.toDouble()) {
            in -1.0..0.55 -> {
                videoPlayer.speed = 0.5f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_0_5_speed)
            }
            in 0.56..0.76 -> {
                videoPlayer.speed = 0.75f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_0_7_5_speed)
            }
            in 1.1..1.26 -> {
                videoPlayer.speed = 1.25f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_1_2_5_speed)
            }
            in 1.26..1.55 -> {
                videoPlayer.speed = 1.5f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_1_5_speed)
            }
            in 1.6..1.76 -> {
                videoPlayer.speed = 1.75f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_1_7_5_speed)
            }
            in 1.76..2.0 -> {
                videoPlayer.speed = 2.0f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_2_0_speed)
            }
            else -> {
                videoPlayer.speed = 1.0f
                ivPlaySpeed.setImageResource(R.drawable.ic_offline_player_1_0_speed)
            }
        }

        // The player ends with the exact speed passed in; the ranges above only choose the icon.
        videoPlayer.speed = speed
        // Keeps the dialog's selection in line with the applied speed.
        speedDialog?.setSpeed(speed)
    }

    /**
     * Covers every control except collapse and the seek bar.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        ivPlayOrPause.isEnabled = enabled
        ivPlaySpeed.isEnabled = enabled
        ivPlayPrev.isEnabled = enabled
        ivPlayNext.isEnabled = enabled
    }

    /**
     * Sends seconds by integer division: the full duration when completed, otherwise the current
     * position. Example: 125400 ms is sent as "125". Does nothing without a current media.
     */
    private fun reportProgress(isCompleted: Boolean) {
        if (currentMedia != null) {
            if (isCompleted) {
                ApiService.getInstance()
                        .trackLongestLearnTime((videoPlayer.duration / 1000).toString(), currentMedia!!.lectureId.toString())
            } else {
                ApiService.getInstance()
                        .trackLongestLearnTime((videoPlayer.currentPositionWhenPlaying / 1000).toString(), currentMedia!!.lectureId.toString())
            }
        }
    }

    /**
     * Getter over the lazy dbController, so the store is created on first use.
     */
    private val progressStore: OfflineProgressStore
        get() {
            return dbController
        }

    companion object {
        @JvmStatic
        fun start(context: Context, playerModel: PlayerModel) {
            // context is cast to Activity for the scene transition, so a non-Activity context
            // throws ClassCastException on API 21+.
            val intent = Intent(context, OfflineVideoPlayerActivity::class.java)
            intent.putExtra("playermodel", playerModel)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context as Activity).toBundle())
            } else {
                context.startActivity(intent)
            }
        }

        @JvmStatic
        fun startShareView(context: Context, playerModel: PlayerModel, view: View) {
            // Shares the given view as the "cover" transition element; the Activity cast applies
            // here on every API level.
            val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(context as Activity, view, "cover")
            val intent = Intent(context, OfflineVideoPlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            intent.putExtra("playermodel", playerModel)
            ActivityCompat.startActivity(context, intent, options.toBundle())
        }
    }

}
