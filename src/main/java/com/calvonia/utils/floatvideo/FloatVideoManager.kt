/*
 * Keeps one process-wide floating video window and the data needed to open it and to hand playback
 * back to an in-page player. setData stores the url, the lecture info and that player. showFloat
 * builds the window through FloatConfig around a reused FloatPlayerView and sets videoStarted;
 * showing, hiding and the hand-back in release act only while that flag is set. On API 23 and
 * above the overlay permission is checked first, and onActivityResult reopens the window after the
 * settings screen returns.
 */
package com.calvonia.utils.floatvideo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.floatview.FloatConfig
import com.calvonia.floatview.PermissionUtil
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.widget.view.LiveVideoViewStudent
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import java.util.concurrent.atomic.AtomicBoolean

object FloatVideoManager {

    private var playerView: FloatPlayerView? = null

    /**
     * True from setData until clear; onActivityResult reopens the window only while it is set.
     */
    private val dataSet = AtomicBoolean(false)

    /**
     * True from showFloat until release.
     */
    private val videoStarted = AtomicBoolean(false)

    private var currentUrl: String? = null

    private var studentVideo: LiveVideoViewStudent? = null

    private var classroomInfo: ClassroomInfo? = null

    public var lectureId: Int? = null
        private set

    @JvmStatic
    fun resumeIfPermitted(context: Context){
        // Below API 23 this does nothing. Without the permission it shows the dialog instead, and
        // with no stored url nothing opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(context)){
                showPermissionDialog(context)
                return
            }
            currentUrl?.let { showFloat(context,it) }
        }
    }

    @JvmStatic
    fun setData(info: ClassroomInfo?, url: String, video: LiveVideoViewStudent?) {
        currentUrl = url
        classroomInfo = info
        // A missing lecture gives -1 rather than null. clear does not reset this value.
        lectureId = info?.lecture?.id ?: -1
        studentVideo = video
        // When the flag is already true, compareAndSet leaves it true, so a repeat call only
        // replaces the stored values.
        dataSet.compareAndSet(false,true)
    }

    @JvmStatic
    fun clear() {
        currentUrl = null
        studentVideo = null
        classroomInfo = null
        dataSet.compareAndSet(true,false)
    }

    @JvmStatic
    fun isDataSet(): Boolean = dataSet.get()

    /** The floating window is up and playing. */
    @JvmStatic
    fun isShowing(): Boolean = videoStarted.get()

    @JvmStatic
    fun showFloat(context: Context, url: String) {
        // If a FloatConfig instance already exists, the call returns without building a second
        // window.
        if (FloatConfig.getInstance() != null) return
        // The view is created once with the application context and is reused until release clears
        // playerView.
        if (playerView == null){
            PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
            playerView = FloatPlayerView(context.applicationContext)
        }
        FloatConfig.builder(context.applicationContext)
                .setView(playerView!!)
                .setX(ScreenUtil.screenWidth, 0.001f)
                .setY(ScreenUtil.screenWidth, 0.001f)
                .setEdgeOffset(0, 0.7f)
                .setLayoutGravity(1, 0.5f)
                .setLayoutType(2)
                .setFilter(true, LectureDetailActivity::class.java,ChannelDetailActivity::class.java)
                .setAnimation(100, BounceInterpolator())
                .build()
        playerView?.playUrl(url)
        FloatConfig.getInstance().show()
        videoStarted.compareAndSet(false,true)
    }

    @JvmStatic
    fun moveFloatView(x: Int, y: Int) {
        // Call this only after showFloat has built the window, because getInstance() is used
        // without a check.
        FloatConfig.getInstance().moveTo(x,y)
    }

    @JvmStatic
    fun showFloatWindow() {
        if (videoStarted.get()) {
            FloatConfig.getInstance().show()
        }
    }

    @JvmStatic
    fun hideFloatWindow() {
        if (videoStarted.get()) {
            FloatConfig.getInstance().hide()
        }
    }

    // Hands playback back to the in-page player and removes the floating window.
    @JvmStatic
    fun release(isPlaying: Boolean) {
        if (isPlaying) GSYVideoManager.instance().releaseMediaPlayer()
        if (videoStarted.get()) {
            // Restarts the stored url in the page player. When a lecture is known, it also reloads
            // the cover into the thumbnail with the thumbnail height as a query value, e.g.
            // cover.jpg with a 300-pixel thumbnail becomes cover.jpg?t=300.
            studentVideo?.let {
                studentVideo?.setUp(currentUrl,false,"")
                studentVideo?.startPlayLogic()
                classroomInfo?.lecture?.let { lecture ->
                    it.thumbImageView.requestLayout()
                    it.thumbImageViewLayout.setVisibleOrInvisible(true)
                    Glide.with(it.thumbImageViewLayout.context)
                            .load("${lecture.cover_url}?t=${studentVideo?.thumbImageView?.height}")
                            .into(studentVideo?.thumbImageView as ImageView)
                }
            }
        }
        // Clearing playerView makes the next showFloat build a new view.
        playerView = null
        FloatConfig.dismiss()
        videoStarted.compareAndSet(true,false)
    }

    private fun showPermissionDialog(context: Context) {
        CustomDialog.Builder(context)
                .setTitle("为了提高观看直播体验，需要悬浮窗权限")
                .setNegativeText("以后再说")
                .setPositiveText("继续")
                .setPositiveListener(OverlayPermissionListener(context))
                .show()
    }

    private class OverlayPermissionListener(val context: Context) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, s: String?) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            (context as FragmentActivity).startActivityForResult(intent, 1) // 1 :overlay permission requestcode
        }
    }

    @JvmStatic
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestCode and resultCode are not read. The window reopens only when setData has
            // run and the permission is now held.
            if (isDataSet() && PermissionUtil.hasPermission(context)) {
                currentUrl?.let { showFloat(context,it) }
            }
        }
    }
}
