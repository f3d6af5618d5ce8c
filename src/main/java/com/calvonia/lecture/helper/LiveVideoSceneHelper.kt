/*
 * Builds and caches the transition Scenes for a live lecture's push screen, one for each state:
 * not started, paused, playing, error and finished. Every button in those scenes leads either to
 * the shared onClick or to toggleBeauty, which pass the action to the activity or LivePushManager
 * and send tracking events. The activity is held through a weak reference, and every timer is
 * added to the activity's compositeSubscription, so its lifetime follows the activity's
 * subscriptions. Each create method inflates its layout only on its first call and returns the
 * cached Scene after that. The pause, play and error creators also refresh the beauty icon on
 * every call, so it shows the current beauty state. Timers compare lecture timestamps with
 * ServerTime, which is read in seconds and multiplied by 1000 to get milliseconds.
 */
package com.calvonia.lecture.helper

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.transition.Scene
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.calvonia.R
import com.calvonia.XuanwuTracker
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.lecture.activity.LiveLectureActivity
import com.calvonia.utils.livepush.LivePushManager
import com.calvonia.webview.BaseX5WebActivity
import com.calvonia.widget.touch.TouchAnimator
import com.util.display.DateUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Layouts are inflated with a null parent because a Scene attaches its content to the scene root
 * only when it is entered.
 */
@SuppressLint("InflateParams")
class LiveVideoSceneHelper(activity: LiveLectureActivity) : View.OnClickListener {
    /**
     * Each Scene field stays null until its create method first runs; after that the same instance
     * is returned.
     */
    private var noStartScene: Scene? = null
    private var pauseScene: Scene? = null
    private var finishScene: Scene? = null
    private var playScene: Scene? = null
    /**
     * playView, errorView and pauseView are kept so that bindBeautyButton can refresh the beauty
     * icon on later create calls.
     */
    private var playView: View? = null
    private var errorScene: Scene? = null
    private var errorView: View? = null
    /**
     * Every use calls get() again and skips its work when the activity has been collected, so the
     * helper never keeps the activity alive.
     */
    private val activityRef: WeakReference<LiveLectureActivity> = WeakReference(activity)
    /**
     * Makes scheduleTimers run its body at most once, even if it is called from several state
     * changes.
     */
    private val scheduled: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set by the first call to createNoStartScene, createPauseScene, createErrorScene or
     * createFinishScene; createPlayScene leaves it unchanged.
     */
    private var classroomInfo: ClassroomInfo? = null
    private var pauseView: View? = null

    /**
     * Evaluates to -1 while classroomInfo, its lecture or the id is null. The camera and landscape
     * tracking in onClick skip the event in that case.
     */
    private val lectureId: Int
        get() =classroomInfo?.lecture?.id?:-1

    /**
     * Schedules, once, the automatic end of the live at the class close time
     * and the finish tip 15 minutes before it.
     */
    fun scheduleTimers(classroomInfo: ClassroomInfo?) {
        // The flag is switched on by the first call even when classroomInfo is null; any later
        // call then does nothing.
        if (scheduled.compareAndSet(false, true) && classroomInfo != null) {
            // class_close_timestamp is in milliseconds and is compared with server seconds times
            // 1000. Timers are set only when the close is more than one second away. Example:
            // server time 1000 s (1,000,000 ms) and close at 1,003,000 ms give a 3000 ms gap, so
            // timers are scheduled.
            if((classroomInfo.lecture.remark.class_close_timestamp.toDouble() - 1000) > ServerTime.formatServerTime().toDouble() * 1000) {
                activityRef.get()
                            ?.let {activity ->
                                activity.compositeSubscription?.add(
                                        Flowable.timer((classroomInfo.lecture.remark.class_close_timestamp.toDouble() - ServerTime.formatServerTime().toDouble() * 1000 - 500).toLong(), TimeUnit.MILLISECONDS)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnNext(Consumer<Long> {
                                                    // Leaves the push room first, then exits the
                                                    // activity through realExit(0), then shows state 259
                                                    // with the same classroomInfo. This is the same exit
                                                    // pair the end-live dialog uses.
                                                    LivePushManager.exitRoom()
                                                    activityRef.get()?.realExit(0)
                                                    activityRef.get()?.showStateInfo(classroomInfo, 259)
                                                })
                                                .subscribe())
                            }
                // Fires 15 minutes (900,000 ms) before the close. Example: a close 20 minutes
                // (1,200,000 ms) away gives a delay of 300,000 ms. If the close is 15 minutes away
                // or less, the delay is not positive and no tip is scheduled.
                val finishTipDelay = (classroomInfo.lecture.remark.class_close_timestamp.toDouble() - ServerTime.formatServerTime().toDouble() * 1000 - 15 * 60 * 1000).toLong()
                if (finishTipDelay > 0) {
                    activityRef.get()
                                ?.let {activity ->
                                    activity.compositeSubscription?.add(
                                            Flowable.timer(finishTipDelay, TimeUnit.MILLISECONDS)
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .doOnNext(Consumer<Long> {
                                                        // The tip appears only if the push is still in the
                                                        // room and the activity is resumed at that moment;
                                                        // otherwise the timer fires without effect.
                                                        if (LivePushManager.isInRoom()) {
                                                            activityRef.get()
                                                                        ?.let { activity ->
                                                                            if (activity.isResume) {
                                                                                activityRef.get()?.showTipFinishDialog()
                                                                            }
                                                                        }
                                                        }
                                                    })
                                                    .subscribe())
                                }
                }
            }
        }
    }

    /**
     * Inflates the pre-start layout with camera, beauty, sharpness and landscape controls plus the
     * start button. It also sets a start message that a timer updates once the start time has
     * passed.
     */
    fun createNoStartScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (noStartScene == null) {
            this.classroomInfo = classroomInfo
            val contentView = LayoutInflater.from(activityRef.get()).inflate(R.layout.live_video_no_start_scene, null)
            val beautyView = contentView.findViewById<ImageView>(R.id.iv_beauty)
            // The icon matches the shared LivePushManager beauty flag at inflation time.
            beautyView?.setImageResource(if (LivePushManager.beautyEnabled.get()) R.drawable.icon_live_video_beauty else R.drawable.icon_live_vidoe_beaty_close)
            contentView.findViewById<View>(R.id.ll_switch_camera)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                view.setOnClickListener(this)
            }
            contentView.findViewById<View>(R.id.ll_switch_beauty)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                // beautyView is passed in so toggleBeauty can swap this icon when the state
                // changes.
                view.setOnClickListener { toggleBeauty(beautyView) }
            }
            contentView.findViewById<View>(R.id.ll_change_sharpness)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                view.setOnClickListener(this)
            }
            contentView.findViewById<View>(R.id.ll_change_landscape)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                view.setOnClickListener(this)
            }
            // The start button gets no touch animation, unlike the other controls; its click
            // reaches onClick's bt_start branch.
            contentView.findViewById<View>(R.id.bt_start)?.let { view ->
                view.setOnClickListener(this)
            }
            classroomInfo?.let {
                // start_timestamp is in seconds, so it is multiplied by 1000 before being compared
                // with server milliseconds. A future start shows its MM/dd HH:mm time, on the same
                // line in landscape and on a new line otherwise. A past start shows the
                // starting-now text.
                contentView.findViewById<TextView>(R.id.tv_msg).text = 
                        if (it.lecture.start_timestamp * 1000.toDouble() > ServerTime.formatServerTime().toDouble() * 1000) {
                            if(activityRef.get()?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                "直播开始时间   ${DateUtil.formatMillis((it.lecture.start_timestamp * 1000).toLong(), "MM/dd  HH:mm")}"
                            } else {
                                "直播开始时间\n${DateUtil.formatMillis((it.lecture.start_timestamp * 1000).toLong(), "MM/dd  HH:mm")}"
                            }
                        } else {
                            "直播时间到了, 马上直播"
                        }
                activityRef.get()
                            ?.let { activity->
                                activity.compositeSubscription
                                        ?.add(
                                                Flowable.timer((it.lecture.start_timestamp * 1000.toDouble() - ServerTime.formatServerTime().toDouble() * 1000 + 500).toLong(), TimeUnit.MILLISECONDS)
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .doOnNext(Consumer<Long> {
                                                            // The text changes only while
                                                            // LivePushManager.roomExited is set and the activity
                                                            // has not been destroyed.
                                                            if (LivePushManager.roomExited.get()) {
                                                                activityRef.get()?.let { activity->
                                                                    if (!activity.isDestroyed) {
                                                                        contentView.findViewById<TextView>(R.id.tv_msg).text = "直播时间到了, 马上直播"
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .subscribe())
                            }
            }
            // The Scene(ViewGroup, View) constructor needs API 21. Older versions use the
            // ViewGroup overload, which requires the layout root to be a ViewGroup.
            noStartScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, contentView)
            } else {
                Scene(sceneRoot, contentView as ViewGroup)
            }
        }
        // Not null here, because the field was either assigned above or in an earlier call.
        return noStartScene!!
    }

    private fun toggleBeauty(beautyView: ImageView?) {
        // LivePushManager reports the new state to the callback, which updates the given icon and
        // sends lv_beauty_ck with that state and lectureId.
        LivePushManager.toggleBeauty { enabled ->
            beautyView?.setImageResource(
                    if (enabled) R.drawable.icon_live_video_beauty else R.drawable.icon_live_vidoe_beaty_close)
            activityRef.get()
                       ?.let { activity->
                           XuanwuTracker.instance.trackActivity(activity, "lv_beauty_ck", HashMap<String, String>().apply {
                               put("isOpen", "$enabled")
                               put("lec_id", "$lectureId")
                           })
                       }
        }
    }

    /**
     * The pause layout wires close, continue, camera switch and sharpness to onClick.
     */
    fun createPauseScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (pauseScene == null) {
            this.classroomInfo = classroomInfo
            pauseView = LayoutInflater.from(activityRef.get())
                                      .inflate(R.layout.live_video_pause_scene, null)
            pauseView?.findViewById<View>(R.id.bt_close) ?.setOnClickListener(this)
            pauseView?.findViewById<View>(R.id.bt_continue) ?.setOnClickListener(this)
            pauseView?.findViewById<View>(R.id.iv_switch)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                view.setOnClickListener(this)
            }
            pauseView?.findViewById<View>(R.id.iv_sharpness)?.let { view ->
                TouchAnimator.helper.attachTouchAnimation(view)
                view.setOnClickListener(this)
            }
            pauseScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, pauseView)
            } else {
                Scene(sceneRoot, pauseView as ViewGroup)
            }
        }
        // Runs on every call, even when the cached scene is reused, so the beauty icon follows
        // toggles made while another scene was shown.
        bindBeautyButton(pauseView)
        return pauseScene!!
    }

    /**
     * Unlike the other creators, this one takes no ClassroomInfo, so lectureId keeps whatever an
     * earlier creator stored.
     */
    fun createPlayScene(sceneRoot: ViewGroup): Scene {
        if (playScene == null) {
            playView = LayoutInflater.from(activityRef.get())
                                     .inflate(R.layout.live_video_play_scene, null)
            playView?.findViewById<View>(R.id.iv_switch)
                    ?.let { view ->
                        TouchAnimator.helper.attachTouchAnimation(view)
                        view.setOnClickListener(this)
                    }
            playView?.findViewById<View>(R.id.iv_sharpness)
                    ?.let { view ->
                        TouchAnimator.helper.attachTouchAnimation(view)
                        view.setOnClickListener(this)
                    }
            playScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, playView)
            } else {
                Scene(sceneRoot, playView as ViewGroup)
            }
        }
        bindBeautyButton(playView)
        return playScene!!
    }

    /**
     * The error layout's relink button leads to the activity's relink() through onClick.
     */
    fun createErrorScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {        
        if (errorScene == null) {
            this.classroomInfo = classroomInfo
            errorView = LayoutInflater.from(activityRef.get())
                                      .inflate(R.layout.live_video_error_scene, null)
            errorView?.findViewById<View>(R.id.bt_relink)?.setOnClickListener(this)
            errorView?.findViewById<View>(R.id.iv_switch)
                    ?.let { view ->
                        TouchAnimator.helper.attachTouchAnimation(view)
                        view.setOnClickListener(this)
                    }
            errorView?.findViewById<View>(R.id.iv_sharpness)
                    ?.let { view ->
                        TouchAnimator.helper.attachTouchAnimation(view)
                        view.setOnClickListener(this)
                    }
            errorScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, errorView)
            } else {
                Scene(sceneRoot, errorView as ViewGroup)
            }
        }
        bindBeautyButton(errorView)
        return errorScene!!
    }
    
    /**
     * Does nothing if the view or its iv_beauty child is missing. Each call sets the icon from the
     * beauty flag and installs a new click listener, which replaces the previous one.
     */
    private fun bindBeautyButton(view: View?) {
        if (view != null) {
            val iv = view.findViewById<ImageView>(R.id.iv_beauty)
            if (iv != null) {
                iv.setImageResource(if (LivePushManager.beautyEnabled.get()) R.drawable.icon_live_video_beauty else R.drawable.icon_live_vidoe_beaty_close)
                TouchAnimator.helper.attachTouchAnimation(iv)
                iv.setOnClickListener { toggleBeauty(iv) }
            }
        }
    }

    /**
     * The finish message and the second button depend on attend_status, as the when expression
     * below shows.
     */
    fun createFinishScene(sceneRoot: ViewGroup, classroomInfo: ClassroomInfo?): Scene {
        if (finishScene == null) {
            this.classroomInfo = classroomInfo
            val contentView: View = LayoutInflater.from(activityRef.get()).inflate(R.layout.live_video_finsh_scene, null)
            // "01" means the replay is being generated and "02" means the live was dissolved; both
            // show a contact-support button that opens the service page. Any other value,
            // including null, offers to create a new live instead.
            val attendStatus = classroomInfo?.lecture?.remark?.attend_status
            contentView.findViewById<TextView>(R.id.tv_msg).text =
                   when(attendStatus) {
                       "01" -> {
                           contentView.findViewById<TextView>(R.id.bt_customer_link)?.let { tv ->
                               tv.text = "联系客服"
                               tv.setOnClickListener {
                                   BaseX5WebActivity.start(activityRef.get(), "https://m.lecture-app.example/activity/servicepage/")
                               }
                           }
                           "直播已结束, 回放生成中\n预计需要30-120分钟"
                       }
                       "02" -> {
                           contentView.findViewById<TextView>(R.id.bt_customer_link)?.let { tv ->
                               tv.text = "联系客服"
                               tv.setOnClickListener {
                                   BaseX5WebActivity.start(activityRef.get(), "https://m.lecture-app.example/activity/servicepage/")
                               }
                           }
                           "该直播已被解散，无法生成回放"
                       }
                       else -> {
                           contentView.findViewById<TextView>(R.id.bt_customer_link)?.let { tv ->
                               tv.text = "我要直播"
                               tv.setOnClickListener {
                                   activityRef.get()?.let { activity ->
                                       CreateLectureActivity.start(activity, classroomInfo?.liveroom?.id?:-1, classroomInfo?.channel?.id?:-1)
                                       activity.finish()
                                   }
                               }
                           }
                           "该课程没有及时直播已结束\n可以重新创建直播"
                       }
                    }
            finishScene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Scene(sceneRoot, contentView)
            } else {
                Scene(sceneRoot, contentView as ViewGroup)
            }
        }
        return finishScene!!
    }

    /**
     * Does nothing when classroomInfo, the activity or the view is null. Otherwise it loads
     * cover_url as a bitmap, applies CenterCrop and then b(25, 8) in that order, and puts the
     * result into the view.
     */
    fun loadBlurredCover(classroomInfo: ClassroomInfo?, coverView: ImageView?) {
        if(classroomInfo != null) {
            activityRef.get()
                        ?.let {activity->
                            coverView?.let{iv ->
                                Glide.with(activity)
                                        .asBitmap()
                                        .load(classroomInfo.lecture.cover_url)
                                        .apply(RequestOptions.bitmapTransform(MultiTransformation<Bitmap>(
                                                com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                                jp.wasabeef.glide.transformations.b(25, 8))))
                                        .into(iv)
                            }
                        }
        }
    }
    
    /**
     * The no-start layout and the pause, play and error layouts use different ids for the same
     * camera and sharpness actions, so each pair shares a branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_switch_camera , R.id.iv_switch -> {
                LivePushManager.switchCamera { isFrontCamera ->
                    val activity = activityRef.get()
                    // The camera event is sent only once a positive lectureId is known, and it
                    // uses the front/back value that the switch reports.
                    if (activity != null && lectureId > 0) {
                        XuanwuTracker.instance.trackActivity(activity, "lv_camera_ck", HashMap<String, String>().apply {
                            put("isFront", "$isFrontCamera")
                            put("lec_id", "$lectureId")
                        })
                    }
                }
            }
            R.id.ll_change_sharpness, R.id.iv_sharpness -> {
                activityRef.get()?.run {
                    selectResolution()
                    // The sharpness event is sent with lectureId as it is, even -1, after the
                    // resolution picker is opened.
                    XuanwuTracker.trackLectureEvent(this@run, "lv_sharp_ck", lectureId)
                }
            }
            R.id.ll_change_landscape -> {
                activityRef.get()
                          ?.let { activity->
                              activity.switchLandscape()
                              if(lectureId > 0) {
                                  XuanwuTracker.instance.trackActivity(activity, "lv_lands_ck", HashMap<String, String>().apply {
                                      // isLandscape() is read after switchLandscape() has been
                                      // called.
                                      put("isLands", "${LivePushManager.isLandscape()}")
                                      put("lec_id", "$lectureId")
                                  })
                              }
                          }
            }
            R.id.bt_start -> {
                // The start button calls startLive(true) and continue calls startLive(false);
                // tracking is sent only for continue.
                activityRef.get()?.startLive(true)
            }
            R.id.bt_continue -> {
                activityRef.get()
                           ?.let {activity->
                               activity.startLive(false)
                               XuanwuTracker.trackLectureEvent(activity, "lv_conti_ck", lectureId)
                           }
            }
            R.id.bt_close -> {
                // The close event is tracked as soon as the dialog is shown, whether or not the
                // user then confirms.
                showEndLiveDialog()
                activityRef.get()?.let {
                    XuanwuTracker.trackLectureEvent(it, "lv_close_ck", lectureId)
                }
            }
            R.id.bt_relink -> {
                activityRef.get()?.relink()
            }
        }
    }

    // The live is only ended when the user types the confirmation word into the dialog.
    private fun showEndLiveDialog() {
        // With auto-dismiss off, a wrong entry keeps the dialog open with a warning toast. Only a
        // trimmed match with "结束" exits the room, runs realExit(0) and closes the dialog. Input is
        // limited to 10 characters.
        CustomDialog.Builder(activityRef.get())
                    .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                    .setTitle("下播提示")
                    .setContent("结束直播后，本课程无法再进行直播，请谨慎操作")
                    .setInputMaxLength(10)
                    .setInputHint("请输入\"结束\"")
                    .setAutoDismiss(false)
                    .setShowKeyboard(false)
                    .setShowChoiceInput(true)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.clear_cache_ok)
                    .setPositiveListener(CustomDialog.ButtonClickListener { dialog, _ ->
                        if (dialog.inputView!!.text.toString().trim() == "结束") {
                            LivePushManager.exitRoom()
                            activityRef.get()?.realExit(0)
                            dialog.dismiss()
                        } else {
                            activityRef.get()?.let {
                                ToastUtil.showWarning(it, "输入内容错误,无法结束直播！")
                            }
                        }
                    })
                    .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .show()
    }
}
