/*
 * Customizes a GSY standard video player for offline playback: it supplies its own portrait and
 * landscape layouts, fullscreen button, cover image, play/pause icons and brightness/volume
 * dialogs, and stops drag-to-seek in the fullscreen move logic. Most playback and seek-bar
 * callbacks run the parent behavior first and then forward to an optional
 * BasicVideoStatusListener, so callers can observe state without subclassing. In fullscreen, init
 * finds a speed picker; setIfCurrentIsFullscreen fills its list from the current player's speed
 * and updates the small speed icon. A click on that icon opens the picker, and any other click
 * that reaches onClick closes it. The brightness and volume dialogs are placed exactly over this
 * view's on-screen bounds.
 */
package com.calvonia.offlineplayer

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.adapter.VideoActivitySpeedListAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import com.util.display.ScreenUtil

/**
 * 播放器实现
 */
class VideoPlayer : StandardGSYVideoPlayer {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Cover view assigned in init and returned by getThumbImageView; because it is lateinit,
     * reading it before init throws.
     */
    private lateinit var mCoverImage: ImageView

    override fun init(context: Context?) {
        super.init(context)
        // Speed views are looked up only when the fullscreen layout is inflated, and only if not
        // yet found; in the normal layout they stay null, and every speed helper returns early on
        // null. Registering this class as their click listener routes taps to onClick below.
        if (mIfCurrentIsFullscreen && speedRecyclerView == null && speedListLayout == null) {
            speedRecyclerView = findViewById(R.id.iRecyclerView)
            speedListLayout = findViewById(R.id.ll_speed_list)
            speedListLayout?.setOnClickListener(this)

            speedSmallImage = findViewById(R.id.iv_speed_small)
            speedSmallImage?.setOnClickListener(this)
        }
        mCoverImage = findViewById<View>(R.id.thumbImage) as ImageView
        mThumbImageViewLayout.visibility = View.VISIBLE
    }

    override fun backToNormal() {
        super.backToNormal()
    }

    override fun clearFullscreenLayout() {
        super.clearFullscreenLayout()
    }

    /**
     * The parent inflates whichever layout this returns, so the fullscreen flag decides between
     * the landscape and normal offline layouts.
     */
    override fun getLayoutId(): Int {
        return if (mIfCurrentIsFullscreen) {
            R.layout.video_player_land_offline_player
        } else {
            R.layout.video_player_normal_offline_player
        }
    }

    override fun getFullscreenButton(): ImageView {
        return findViewById<ImageView>(R.id.fullscreen_offline_player)
    }

    override fun setIfCurrentIsFullscreen(ifCurrentIsFullscreen: Boolean) {
        super.setIfCurrentIsFullscreen(ifCurrentIsFullscreen)
        // Runs after the flag is stored, rebuilding the speed list around the current player's
        // speed; both calls do nothing when the speed views were not found.
        showSpeedList(currentPlayer.speed) // 横竖屏切换显示判断
        refreshSpeedIcon()
    }

    override fun updateStartImage() {
        // Only an ImageView start button gets icons; any other view type is left untouched.
        if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView
            // The playing and error states both show the pause drawable; every other state value
            // shows the play drawable.
            when (mCurrentState) {
                // 播放中
                2 -> {
                    imageView.setImageResource(R.drawable.selector_btn_offline_player_pause)
                }
                // 出错
                7 -> {
                    imageView.setImageResource(R.drawable.selector_btn_offline_player_pause)
                }
                else -> {
                    imageView.setImageResource(R.drawable.selector_btn_offline_player_play)
                }
            }
        }
    }

    /**
     * Same pattern as the callbacks below: the parent handles the event first, then the listener
     * is told; with no listener set, only the parent behavior runs.
     */
    override fun onInfo(what: Int, extra: Int) {
        super.onInfo(what, extra)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onInfo(what, extra)
        }
    }

    override fun onSeekComplete() {
        super.onSeekComplete()
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onSeekComplete()
        }
    }

    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onError(what, extra)
        }
    }

    override fun onVideoPause() {
        super.onVideoPause()
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onVideoPause()
        }
    }

    override fun onVideoResume() {
        super.onVideoResume()
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onVideoResume()
        }
    }

    override fun onVideoResume(seek: Boolean) {
        super.onVideoResume(seek)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onVideoResumeWithSeek(seek)
        }
    }

    override fun getThumbImageView(): View {
        return mCoverImage
    }

    override fun touchSurfaceMoveFullLogic(absDeltaX: Float, absDeltaY: Float) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY)
        //不给触摸快进，如果需要，屏蔽下方代码即可
        mChangePosition = false
    }

    /**
     * When true and the player is not fullscreen, each intercept pass asks the parent view not to
     * intercept, so an enclosing scroller leaves the gesture to this player.
     */
    private var disallowParentIntercept: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (disallowParentIntercept && !isIfCurrentIsFullscreen) {
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // Tapping the small speed image opens the list; any other click reaching here, including
        // on the list's container, hides it. Both calls return early when the speed layout is
        // null.
        when (v?.id) {
            R.id.iv_speed_small -> {
                setSpeedListVisible(true)
            }
            else -> {
                setSpeedListVisible(false)
            }
        }
    }

    override fun resolveNormalVideoShow(oldF: View?, vp: ViewGroup, gsyVideoPlayer: GSYVideoPlayer?) {
        // Casts to VideoPlayer (throws for another player type, and the next line throws on null)
        // so the gesture dialogs of the player being left are dismissed before the parent restores
        // the normal view.
        gsyVideoPlayer as VideoPlayer?
        gsyVideoPlayer!!.dismissProgressDialog()
        gsyVideoPlayer.dismissVolumeDialog()
        gsyVideoPlayer.dismissBrightnessDialog()
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer)
    }

    override fun setSpeed(speed: Float) {
        // While playing, the speed goes through setSpeedPlaying so the running playback picks it
        // up; otherwise the parent setSpeed just stores it.
        if (isInPlayingState) {
            super.setSpeedPlaying(speed, false)
        } else {
            super.setSpeed(speed)
        }
    }

    override fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int) {
        // The listener receives the same four values right after the parent has updated the seek
        // bar and time text.
        super.setProgressAndTime(progress, secProgress, currentTime, totalTime)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onProgressUpdate(progress, secProgress, currentTime, totalTime)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showBrightnessDialog(percent: Float) {
        // The dialog is built once and reused; its window flags keep it from taking focus or
        // touches, so the ongoing swipe keeps reaching the player.
        if (mBrightnessDialog == null) {
            val localView = LayoutInflater.from(activityContext).inflate(brightnessLayoutId, null)
            // The text view is bound only when the view with brightnessTextId really is a
            // TextView; otherwise the dialog shows without a percentage.
            if (localView.findViewById<View>(brightnessTextId) is TextView) {
                mBrightnessDialogTv = localView.findViewById(brightnessTextId)
                if (mBrightnessDialogTv != null) {
                    mBrightnessDialogTv!!.visibility = View.VISIBLE
                }
            }
            mBrightnessDialog = Dialog(activityContext, R.style.video_style_dialog_progress)
            mBrightnessDialog!!.setContentView(localView)
            val localWindow = mBrightnessDialog!!.window
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            localWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setDialogParams(mBrightnessDialog!!)
        }
        if (!mBrightnessDialog!!.isShowing) {
            mBrightnessDialog!!.show()
        }
        if (mBrightnessDialogTv != null)
            // percent is a fraction and toInt truncates, e.g. 0.437 becomes 43 and the text reads
            // "43 %".
            mBrightnessDialogTv!!.text = "${(percent * 100).toInt()} %"
    }

    @SuppressLint("SetTextI18n")
    override fun showVolumeDialog(deltaY: Float, volumePercent: Int) {
        // Built once like the brightness dialog; dismissVolumeDialog clears it, so the next call
        // rebuilds it from volumeLayoutId.
        if (mVolumeDialog == null) {
            val localView = LayoutInflater.from(activityContext).inflate(volumeLayoutId, null)
            mVolumeDialog = Dialog(activityContext, R.style.video_style_dialog_progress)
            mVolumeDialog!!.setContentView(localView)
            val localWindow = mVolumeDialog!!.window
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            localWindow?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            localWindow?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setDialogParams(mVolumeDialog!!)
        }
        if (!mVolumeDialog!!.isShowing) {
            mVolumeDialog!!.show()
        }
        val volumeTv = mVolumeDialog!!.findViewById<TextView>(R.id.volume)
        val silenceTv = mVolumeDialog!!.findViewById<TextView>(R.id.silence)
        // Zero or a negative percent hides the number and shows the silence view; e.g. 35 hides
        // the silence view and shows "35 %". Both views are looked up again on every call and may
        // be null.
        if (volumePercent <= 0) {
            volumeTv?.visibility = View.GONE
            silenceTv?.visibility = View.VISIBLE
        } else {
            silenceTv?.visibility = View.GONE
            volumeTv?.let {
                it.visibility = View.VISIBLE
                it.text = "$volumePercent %"
            }
        }
    }

    override fun dismissVolumeDialog() {
        // Dropping the reference after dismiss forces a fresh dialog next time instead of
        // reshowing a stale one.
        if (mVolumeDialog != null) {
            mVolumeDialog!!.dismiss()
            mVolumeDialog = null
        }
    }

    override fun getBrightnessLayoutId(): Int {
        return R.layout.video_brightness_offline_player
    }

    override fun getEnlargeImageRes(): Int {
        return R.drawable.ic_media_fullscreen
    }

    override fun getVolumeLayoutId(): Int {
        return R.layout.video_volume_dialog_offline_video
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        super.onStartTrackingTouch(seekBar)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onStartTrackingTouch()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        super.onStopTrackingTouch(seekBar)
        if (basicVideoStatusListener != null) {
            basicVideoStatusListener!!.onStopTrackingTouch()
        }
    }

    /**
     * Aligns the dialog window with this view: LEFT|TOP gravity makes x and y offsets from the
     * top-left, the window takes the view's current size, and x and y come from its screen
     * position, e.g. a 1080×608 view at (0, 240) yields a 1080×608 window at (0, 240). Missing
     * window attributes leave the dialog unchanged.
     */
    private fun setDialogParams(dialog: Dialog) {
        val params = dialog.window?.attributes
        if (params != null) {
            params.gravity = (Gravity.LEFT or Gravity.TOP)
            params.width = width
            params.height = height
            val location: IntArray = intArrayOf(0,0)
            getLocationOnScreen(location)
            params.x = location[0]
            params.y = location[1]
            dialog.window?.attributes = params
        }
    }


    /**
     * Optional observer for the forwarded callbacks; null means events stop at the parent.
     */
    var basicVideoStatusListener: BasicVideoStatusListener? = null

    /**
     * Each method mirrors one overridden callback above and is called after the parent's own
     * handling of that event.
     */
    interface BasicVideoStatusListener {
        fun onInfo(what: Int, extra: Int)
        fun onVideoPause()
        fun onVideoResume()
        fun onVideoResumeWithSeek(seek: Boolean)
        fun onSeekComplete()
        fun onStartTrackingTouch()
        fun onStopTrackingTouch()
        fun onProgressUpdate(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int)
        fun onError(what: Int, extra: Int)
    }

    ////////////////////////// 播放速度相关 ///////////////////////////

    private var speedRecyclerView: RecyclerView? = null // 播放速度列表
    private var speedListLayout: LinearLayout? = null
    private var speedSmallImage: ImageView? = null

    /**
     * Builds a new adapter over seven fixed speeds each time and marks the given one; indexOf
     * needs an exact float match, e.g. 1.25f gives position 3 to scroll to, while any other value
     * gives -1.
     */
    private fun showSpeedList(speed: Float) {
        if (speedRecyclerView == null) {
            return
        }
        val speedArray = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
        val speedList = speedArray.toList()
        val speedAdapter = VideoActivitySpeedListAdapter(speedList)
        speedAdapter.setSpeed(speed)
        val position = speedList.indexOf(speed)
        SimpleItemDecoration.create(context, DecorationStyle().apply {
            startInset = 0
            space = ScreenUtil.dp2px(20f)
            dividerColor = R.color.transparent
        }).let { speedRecyclerView!!.addItemDecoration(it) } // 可以在这里设置分割线的颜色粗细，原来的资源是透明
        // The speed changes only when it differs from the current player's; the adapter is then
        // re-marked, redrawn and the icon updated. The list closes whether or not the speed
        // changed.
        speedAdapter.setOnItemClickListener { adapter, view, i ->
            val speed = adapter.getItem(i) as Float
            if (speed != currentPlayer.speed) {
                currentPlayer.speed = speed
                speedAdapter.setSpeed(currentPlayer.speed)
                speedAdapter.notifyDataSetChanged()
                refreshSpeedIcon()
            }
            setSpeedListVisible(false)
        }
        speedRecyclerView!!.setAdapter(speedAdapter)
        speedRecyclerView!!.scrollToPosition(position)
    }

    /**
     * Showing always sets VISIBLE and the slide-in animation; hiding animates only when the layout
     * is not already GONE, so the close call made on every other click does not replay the exit
     * animation.
     */
    private fun setSpeedListVisible(isVisible: Boolean) {
        if (speedListLayout == null) {
            return
        }
        if (isVisible) {
            speedListLayout!!.visibility = View.VISIBLE
            speedListLayout!!.animation = AnimationUtils.loadAnimation(context, R.anim.slide_right_in)
        } else {
            if (speedListLayout!!.visibility != View.GONE) {
                speedListLayout!!.visibility = View.GONE
                speedListLayout!!.animation = AnimationUtils.loadAnimation(context, R.anim.slide_right_exit)
            }
        }
    }

    /**
     * Matches the current speed exactly against the same seven values as the list; any other speed
     * leaves the previously set icon in place.
     */
    private fun refreshSpeedIcon() {
        if (speedSmallImage == null) {
            return
        }
        val speed = currentPlayer.speed
        if (speed == 0.5f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_0_5_speed)
        } else if (speed == 0.75f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_0_75_speed)
        } else if (speed == 1f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_1_0_speed)
        } else if (speed == 1.25f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_1_25_speed)
        } else if (speed == 1.5f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_1_5_speed)
        } else if (speed == 1.75f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_1_75_speed)
        } else if (speed == 2f) {
            speedSmallImage!!.setImageResource(R.drawable.video_player_2_0_speed)
        }
    }
}
