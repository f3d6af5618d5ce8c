/*
 * Builds and caches the transition scenes that a live-lecture student screen switches between: not
 * started, paused, playing, error and finished. Each create method inflates its layout once,
 * stores the scene and returns that same instance on later calls, so the caller can call them
 * repeatedly. The not-started scene also starts a timer that changes its message at the lecture's
 * start time. This helper also handles clicks from the scenes' buttons and forwards them to the
 * activity it holds.
 */
package com.calvonia.lecture.helper

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.os.Build
import android.transition.Scene
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.LiveLectureStudentActivity
import com.calvonia.util.visibleOrInvisible
import com.calvonia.utils.lecture.monitor.LecturePlayMonitor
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.util.display.DateUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import io.reactivex.functions.Consumer

/**
 * Layouts are inflated with a null parent, because a Scene attaches the view to its scene root
 * later.
 */
@SuppressLint("InflateParams")
class LiveLectureSceneHelper(activity: LiveLectureStudentActivity) : View.OnClickListener {

    /**
     * A weak reference, so the helper does not keep a finished activity alive. The create methods
     * use !! on it, so they must be called while the activity still exists.
     */
    private var activityRef = WeakReference<LiveLectureStudentActivity>(activity)

    private var noStartScene: Scene? = null
    private var pauseScene: Scene? = null
    private var finishScene: Scene? = null
    private var errorScene: Scene? = null
    private var playScene: Scene? = null

    private var pauseView: View? = null
    private var playView: View? = null
    private var errorView: View? = null

    /**
     * Only the first call of each create method stores this value. Later calls return the cached
     * scene and ignore a new argument.
     */
    private var classroomInfo: ClassroomInfo? = null

    fun createNoStartScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (noStartScene == null) {
            this.classroomInfo = classroomInfo
            val noStartView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.live_video_no_start_scene_student, null)
            //设置开始时间 listener
            classroomInfo?.also {
                val tvMsg = noStartView.findViewById<TextView>(R.id.tv_msg)
                // Both sides are seconds scaled to milliseconds. If start is 100 s and server time
                // is 90 s, the start time is shown. Otherwise the "starting now" text is shown.
                tvMsg.text = if (it.lecture.start_timestamp * 1000 > ServerTime.formatServerTime().toDouble() * 1000) {
                    if (activityRef.get()?.requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE) {
                        "直播开始时间   " + DateUtil.formatMillis((it.lecture.start_timestamp * 1000).toLong(), "MM/dd  HH:mm")
                    } else {
                        "直播开始时间\n" + DateUtil.formatMillis((it.lecture.start_timestamp * 1000).toLong(), "MM/dd  HH:mm")
                    }
                } else "直播时间到了, 马上直播"
                activityRef.get()?.also { activity ->
                    activity.compositeSubscription?.add(
                            Flowable.timer((it.lecture.start_timestamp * 1000 - ServerTime.formatServerTime().toDouble() * 1000 + 500).toLong(), TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(Consumer<Long> {
                                        // The text changes only while the network monitor reports
                                        // a connection and the activity has not been destroyed.
                                        // Otherwise the tick is ignored.
                                        if (LecturePlayMonitor.networkAvailable.get()) {
                                            if (activityRef.get()?.isDestroyed == false) {
                                                val tvMsg = noStartView.findViewById<TextView>(R.id.tv_msg)
                                                tvMsg.text = "直播时间到了, 马上直播"
                                            }
                                        }
                                    })
                                    .subscribe()
                    )
                }
            }
            // On Lollipop and later, the Scene constructor accepts any View. On older versions,
            // the inflated root is cast to ViewGroup for the older constructor.
            noStartScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(sceneRoot, noStartView) else Scene(sceneRoot, noStartView as ViewGroup)
        }
        return noStartScene!!
    }

    fun createPauseScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (pauseScene == null) {
            this.classroomInfo = classroomInfo
            pauseView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.live_video_pause_scene_student, null)
            pauseScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(sceneRoot, pauseView) else Scene(sceneRoot, pauseView as ViewGroup)
        }
        return pauseScene!!
    }

    fun createPlayScene(sceneRoot: ViewGroup, isSpringBoard: Boolean): Scene {
        if (playScene == null) {
            playView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.live_video_play_scene_student, null)
            playScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(sceneRoot, playView) else Scene(sceneRoot, playView as ViewGroup)
        }
        //视频尺寸
        playView?.apply {
            findViewById<View>(R.id.iv_full)?.apply {
                val videoWidth = GSYVideoManager.instance().currentVideoWidth
                val videoHeight = GSYVideoManager.instance().currentVideoHeight
                // The button is visible only when isSpringBoard is false and the video is wider
                // than tall. For example, 1280x720 shows it, while 720x1280 or a springboard hides
                // it.
                visibleOrInvisible(if (isSpringBoard) false else videoWidth > videoHeight)
                setOnClickListener(this@LiveLectureSceneHelper)
            }
        }

        return playScene!!
    }

    fun createErrorScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (errorScene == null) {
            this.classroomInfo = classroomInfo
            errorView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.live_video_error_scene_student, null)
            // The relink button is wired to this helper, and onClick forwards it to the activity's
            // reload.
            errorView?.findViewById<View>(R.id.bt_relink)?.setOnClickListener(this)
            errorScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(sceneRoot, errorView) else Scene(sceneRoot, errorView as ViewGroup)
        }
        return errorScene!!
    }

    fun createFinishScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (finishScene == null) {
            this.classroomInfo = classroomInfo
            val finishView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.live_video_finsh_scene_student, null)
            finishView.findViewById<TextView>(R.id.tv_msg).text =
                    classroomInfo?.lecture?.remark?.attend_status?.let {
                        when (it) {
                            "01" -> "直播已经结束\n直播回放生成中"
                            "02" -> "该直播已被解散"
                            else -> "该课程没有及时直播已结束"
                        }
                    } ?: "该课程没有及时直播已结束"
            finishScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(sceneRoot, finishView) else Scene(sceneRoot, finishView as ViewGroup)
        }
        return finishScene!!
    }

    /**
     * Dispatches on view id, so one listener instance can serve buttons from several scenes.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_change_landscape -> {
                activityRef.get()?.also {

                }
            }

            R.id.bt_relink -> {
                activityRef.get()?.reload()
            }

            R.id.iv_full -> {
                activityRef.get()?.also {
                    // Turns on the activity's automatic change. The button is then hidden (not
                    // removed), until the next createPlayScene call recomputes its visibility.
                    it.setAutoChange(true)
                    v.visibleOrInvisible(false)
                }
            }
        }
    }


}
