/*
 * Plays a video full screen from what its Intent carries: a URL, a cover image, a start position,
 * a speed, and optional share data and a quality list. When the user leaves, it returns the final
 * position, completion flag, speed and playing state as the result. onCreate builds the views
 * before the player, because player setup reads the models and views parsed there; it then
 * registers network and phone-state receivers. One speed field is changed either by the in-page
 * speed list or by the player's own callback, and every change goes through applySpeed. Events
 * delivered to onEvent can pause playback, ask before using mobile data, or resume from the last
 * known position.
 */
package com.calvonia.player.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.transition.Fade
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.adapter.VideoActivitySpeedListAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseShareInfoModel
import com.calvonia.classroom.helper.CallReceiver
import com.calvonia.classroom.helper.PlayQualityFilter
import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.config.constant.Constants
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.network.GsonFactory
import com.calvonia.player.receiver.NetworkConnectChangedReceiver
import com.calvonia.share.ShareManager
import com.calvonia.share.model.ShareOptions
import com.calvonia.widget.view.CustomVideoView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.util.StatusBarUtil
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog

import org.parceler.Parcels

/**
 * The three views registered in initViews share this click listener, and onClick tells them apart
 * by view id.
 */
class VideoPlayerActivity : BaseActivity(), View.OnClickListener {

    private var videoView: CustomVideoView? = null

    private var liveBg: ImageView? = null

    private var root: View? = null

    private var videoFileModel: QCVideoFileModel? = null

    private var speedSmallView: ImageView? = null

    private var speedListLayout: LinearLayout? = null

    private var recyclerView: RecyclerView? = null

    private var videoListView: TextView? = null

    private val url = ""

    private var shareInfo: BaseShareInfoModel? = null

    private var callReceiver: CallReceiver? = null

    /**
     * Set when playback reaches the end and never reset here; onBackPressed reports it as
     * isCompletion.
     */
    private var completed = false

    /**
     * True only between onResume and onPause, so a video that ends while the page is paused leaves
     * the page open instead of finishing it.
     */
    private var canClose = true

    private var playListHelper: PlayQualityFilter? = null

    private var orientationUtils: OrientationUtils? = null

    /**
     * Created together with the activity and set to null once unregistered in onDestroy.
     */
    private var networkReceiver: NetworkConnectChangedReceiver? = NetworkConnectChangedReceiver()

    private var savedPosition: Int = 0

    /**
     * Current playback rate; it starts at 1.0 and is then replaced by the "speed" extra in
     * initPlayer.
     */
    private var speed = 1.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content transitions have to be requested before setContentView; the fade goes with the
        // scene transition that start() launches with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            window.enterTransition = Fade()
        }
        setContentView(R.layout.activity_video_player)
        StatusBarUtil.setTranslucentStatus(this)
        // This order matters: initPlayer reads videoFileModel, shareInfo, videoListView and
        // liveBg, all of which initViews sets.
        initViews()
        initPlayer()
        registerReceivers()
    }

    private fun initViews() {
        playListHelper = PlayQualityFilter()
        root = findViewById(R.id.root)
        liveBg = findViewById(R.id.live_bg)
        val cover = intent.getStringExtra("cover_url")
        Glide.with(this).asBitmap().load(cover)
                .into(liveBg!!)
        speedListLayout = findViewById(R.id.ll_speed_list)
        speedListLayout?.setOnClickListener(this)
        recyclerView = findViewById(R.id.iRecyclerView)
        // start() adds this extra only when it is given a share model.
        shareInfo = Parcels.unwrap<BaseShareInfoModel>(intent.getParcelableExtra("shareInfo"))
        val qcVideoFileModelStr = intent.getStringExtra("QCVideoFileModel")
        // With no JSON model the player gets the single URL; with one it gets a quality list, and
        // initPlayer branches on this field.
        if (!qcVideoFileModelStr.isNullOrEmpty()) {
            videoFileModel = GsonFactory.createGson().fromJson(qcVideoFileModelStr, QCVideoFileModel::class.java)
        }
        speedSmallView = findViewById(R.id.iv_speed_small)
        speedSmallView?.setOnClickListener(this)
        videoListView = findViewById(R.id.tv_video_list)
        videoListView?.setOnClickListener(this)

        // Back goes through onBackPressed so the caller still receives the result extras.
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
    }

    private fun initPlayer() {
        // Kept on for the whole page and cleared again in releasePlayer.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        videoView = findViewById(R.id.video_view)
        videoView?.hideSideWidgets()
        val url = intent.getStringExtra("url")
        // start() never sets this extra, so pages opened through it begin at 1.0.
        val startSpeed = intent.getFloatExtra("speed", 1.0f)
        speed = startSpeed
        // The position the inline video reached, where this player starts (and the Wi-Fi resume
        // of event 513 seeks).
        savedPosition = intent.getIntExtra("currentPos", 0)
        orientationUtils = OrientationUtils(this, videoView)
        // Sensor rotation is off, so orientation changes only through resolveByClick on the
        // fullscreen button and backToProtVideo.
        orientationUtils!!.setEnable(false)
        videoView?.setIsTouchWiget(true)
        //关闭自动旋转
        videoView?.setRotateViewAuto(false)
        videoView?.setAutoFullWithSize(false)
        videoView?.setShowFullAnimation(false)
        videoView?.setReleaseWhenLossAudio(true)
        videoView?.getFullscreenButton()?.setEnabled(true)
        // Hides the tip on the player currently showing, rotates by click, then enters window
        // fullscreen with action bar and status bar flags set.
        videoView?.getFullscreenButton()?.setOnClickListener {
            (videoView?.getCurrentPlayer() as CustomVideoView).hideTip()
            orientationUtils!!.resolveByClick()
            videoView?.startWindowFullscreen(this@VideoPlayerActivity, true, true)
        }
        // The speed is set before the list and icon are built so that both match it;
        // applySpeed(true) marks this first call as initial.
        videoView?.setSpeed(speed)
        setupSpeedList()
        applySpeed(true)
        // With no quality model the quality button is hidden; otherwise it is shown, and tapping
        // it calls switchToNextQuality.
        if (videoFileModel == null) {
            videoView?.setUp(url, false, null, Constants.RequestHeaders.getRefererHeaders(), if (shareInfo == null) "" else shareInfo!!.share_title)
            videoListView!!.visibility = View.GONE
        } else {
            videoListView!!.visibility = View.VISIBLE
            videoView?.setUpUrlListWithUrl(url, playListHelper!!.buildQualityOptions(videoFileModel!!.play_list2), Constants.RequestHeaders.getRefererHeaders(),
                    if (shareInfo == null) "" else shareInfo!!.share_title, videoListView!!)
        }
        videoView?.setListener(object : CustomVideoView.PlayerListener {
            override fun onError(what: Int, extra: Int): Boolean {
                return false
            }

            override fun onSeekComplete() {

            }

            override fun onPositionSync(newPosition: Long) {

            }

            override fun onShareClick() {
                shareVideo()
            }

            // Speed picked in the player's own controls is stored and applied the same way as a
            // pick from the side list.
            override fun onSpeedChanged(speed: Float) {
                this@VideoPlayerActivity.speed = speed
                applySpeed(false)
            }

            // The cover stays visible only until the controls first change visibility.
            override fun onUiVisibilityChanged(visible: Boolean) {
                liveBg!!.visibility = View.GONE
            }

            // Shows the cover again and records completion, then closes the page only if it is in
            // the foreground.
            override fun onCompletion(isFullscreen: Boolean) {
                liveBg!!.visibility = View.VISIBLE
                completed = true
                if (canClose) {
                    finish()
                }
            }
        })
        videoView?.setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onEnterFullscreen(url: String?, vararg objects: Any?) {
                super.onEnterFullscreen(url, *objects)
            }

            // Leaving fullscreen turns the screen back to portrait.
            override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
                super.onQuitFullscreen(url, *objects)
                orientationUtils!!.backToProtVideo()
            }
        })
        // Playback resumes at the position passed in; the default of 0 starts from the beginning.
        videoView?.setSeekOnStart(savedPosition.toLong())
        videoView?.resumePlayback()
    }

    /**
     * Called from onDestroy; it also clears the root touch listener and the keep-screen-on flag.
     */
    private fun releasePlayer() {
        videoView!!.release()
        root!!.setOnTouchListener(null)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_speed_small -> toggleSpeedList(true)
            R.id.ll_speed_list -> toggleSpeedList(false)
            R.id.tv_video_list -> videoView?.switchToNextQuality(videoListView!!)
        }
    }

    /**
     * The visibility check stops repeated taps from replaying the slide animation on a list that
     * is already shown or hidden.
     */
    private fun toggleSpeedList(show: Boolean) {
        if (show) {
            if (speedListLayout!!.visibility != View.VISIBLE) {
                speedListLayout!!.visibility = View.VISIBLE
                speedListLayout!!.animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in)
            }
        } else {
            if (speedListLayout!!.visibility != View.GONE) {
                speedListLayout!!.visibility = View.GONE
                speedListLayout!!.animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_exit)
            }
        }
    }

    /**
     * Every call, including the initial one, writes the rate to preferences. The icon changes only
     * for the seven listed rates; any other value leaves it as it was.
     */
    private fun applySpeed(init: Boolean) {
        videoView!!.applySpeed(speed, init)
        PreferenceHelper.putFloat("key_video_player_speed", speed)
        when (speed) {
            0.5f -> speedSmallView?.setImageResource(R.drawable.video_player_0_5_speed)
            0.75f -> speedSmallView?.setImageResource(R.drawable.video_player_0_75_speed)
            1.0f -> speedSmallView?.setImageResource(R.drawable.video_player_1_0_speed)
            1.25f -> speedSmallView?.setImageResource(R.drawable.video_player_1_25_speed)
            1.5f -> speedSmallView?.setImageResource(R.drawable.video_player_1_5_speed)
            1.75f -> speedSmallView?.setImageResource(R.drawable.video_player_1_75_speed)
            2.0f -> speedSmallView?.setImageResource(R.drawable.video_player_2_0_speed)
        }
    }

    /**
     * Network changes arrive through the connectivity broadcast; an incoming call pauses playback.
     * onDestroy unregisters both receivers.
     */
    private fun registerReceivers() {
        val networkFilter = IntentFilter()
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, networkFilter)
        val callFilter = IntentFilter()
        callFilter.addAction("android.intent.action.PHONE_STATE")
        callReceiver = CallReceiver()
        callReceiver!!.setListener(object : CallReceiver.CallListener {
            override fun onIncomingCall() {
                videoView!!.pauseVideo()
            }
        })
        registerReceiver(callReceiver, callFilter)
    }

    /**
     * canClose stays false until onResume, which blocks the auto-finish in onCompletion while the
     * page is not in front.
     */
    override fun onPause() {
        super.onPause()
        canClose = false
    }

    /**
     * Nothing happens while canExitPage reports that this press only left fullscreen. The "url"
     * extra is echoed back unchanged so the caller can match the result.
     */
    override fun onBackPressed() {
        if (canExitPage()) {
            val intent = Intent()
            intent.putExtra("currentPosition", videoView!!.getCurrentPosition())
            intent.putExtra("isCompletion", completed)
            intent.putExtra("speed", speed)
            intent.putExtra("isPlay", videoView!!.isPlayingState())
            intent.putExtra("url", this.intent.getStringExtra("url"))
            setResult(Activity.RESULT_OK, intent)
            super.onBackPressed()
        }
    }

    /**
     * Returns false when backFromWindowFull handled a fullscreen window. A first back press then
     * only leaves fullscreen, and a second one leaves the page.
     */
    private fun canExitPage(): Boolean {
        return if (orientationUtils != null) {
            orientationUtils!!.backToProtVideo()
            !GSYVideoManager.backFromWindowFull(this)
        } else true
    }

    override fun onEvent(mainThreadEvent: TaggedValueSlot<*>) {
        super.onEvent(mainThreadEvent)
        when (mainThreadEvent.index) {
            // Pauses playback unconditionally.
            3329 -> videoView?.pauseVideo()

            512 -> {
                // The mobile-data prompt appears only when a network is available, it is not
                // Wi-Fi, and the video is playing.
                if (!NetworkUtil.isWifi(this) && NetworkUtil.isNetworkAvailable(this)) {
                    if (videoView!!.isPlayingState()) {
                        showMobileNetworkDialog()
                    }
                }
            }

            513 -> {
                // Does nothing while playing; otherwise it resumes, restarts from savedPosition,
                // or shows the cover.
                if (videoView!!.isPlayingState()) return
                if (videoView!!.getCurrentPosition() > 0) {
                    videoView!!.resumePlayback()
                    liveBg!!.visibility = View.GONE
                } else if (savedPosition > 0) {
                    val url = intent.getStringExtra("url")
                    videoView!!.setUp(url, false, null, Constants.RequestHeaders.getRefererHeaders(), if (shareInfo == null) "" else shareInfo!!.share_title)
                    videoView!!.seekTo(savedPosition.toLong())
                    videoView!!.resumePlayback()
                    liveBg!!.visibility = View.GONE
                } else {
                    liveBg!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The player is released first; releasePlayer also calls finish, which has no effect here
     * because the activity is already being destroyed.
     */
    override fun onDestroy() {
        releasePlayer()
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver)
            networkReceiver = null
        }
        if (callReceiver != null) {
            unregisterReceiver(callReceiver)
        }
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun shareVideo() {
        val model = shareInfo
        if (model == null) return
        // Falls back to the title when the description is empty. Text that is null or shorter than
        // 5 characters is replaced; for example, an empty description and the title "Math" give
        // the default share text.
        var shareText: String? = if (TextUtils.isEmpty(model.share_description)) {
            model.share_title
        } else {
            model.share_description
        }
        if (shareText == null || shareText.length < 5) {
            shareText = getString(R.string.share_default_text)
        }
        //share
        val options = ShareOptions.ShareBuilder()
                .setTitle(model.share_title)
                .setTitleUrl(model.share_url)
                .setText(shareText)
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(model.share_icon)
                .setUrl(model.share_url)
                .setSiteUrl(model.share_url).builder()
        ShareManager.getInstance().share(options)
    }

    private fun showMobileNetworkDialog() {
        // Playback is paused before the dialog shows. The negative button resumes it, and the
        // positive button leaves through onBackPressed so the result is still set.
        videoView!!.pauseVideo()
        CustomDialog.Builder(this)
                .setTitle("当前网络非WiFi环境,继续播放将使用流量")
                .setNegativeText("土豪无所谓")
                .setPositiveText("稍后再看")
                .setNegativeListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {
                        videoView!!.resumePlayback()
                    }
                })
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {
                        onBackPressed()
                    }
                })
                .show()
    }

    override fun onResume() {
        super.onResume()
        canClose = true
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * Offers seven fixed rates; for example, a speed of 1.25 gives position 3, which is the row
     * scrolled to below.
     */
    private fun setupSpeedList() {
        val list = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        val adapter = VideoActivitySpeedListAdapter(list)
        adapter.setSpeed(speed)
        val position = list.indexOf(speed)
        val style = DecorationStyle()
        style.startInset = 0
        style.space = ScreenUtil.dp2px(20f)
        style.dividerColor = R.color.transparent
        recyclerView!!.addItemDecoration(SimpleItemDecoration.create(this, style))
        // Tapping the rate already in use only closes the list; a new rate updates the highlight
        // and goes through applySpeed.
        adapter.setOnItemClickListener { baseQuickAdapter, _, pos ->
            val speed = baseQuickAdapter.getItem(pos) as Float
            if (speed != this@VideoPlayerActivity.speed) {
                this@VideoPlayerActivity.speed = speed
                adapter.setSpeed(this@VideoPlayerActivity.speed)
                adapter.notifyDataSetChanged()
                applySpeed(false)
            }
            toggleSpeedList(false)
        }
        recyclerView!!.adapter = adapter
        // moves the list to the current speed
        recyclerView!!.scrollToPosition(position)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, url: String?, coverUrl: String?, currentPos: Int = 0, shareInfo: BaseShareInfoModel? = null, view: View) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("cover_url", coverUrl)
            intent.putExtra("currentPos", currentPos)
            if (shareInfo != null) {
                intent.putExtra("shareInfo", Parcels.wrap(shareInfo))
            }
            val shareOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, view, "shareVideoView")
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            ActivityCompat.startActivity(context, intent, shareOptions.toBundle())
        }
    }
}
