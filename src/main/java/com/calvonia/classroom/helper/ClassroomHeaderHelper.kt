/*
 * Drives the classroom header through the lecture's timeline: showHeader works out the
 * milliseconds left before the lecture starts, and switchScene shows one of four Scenes that are
 * inflated once and then reused. RxJava timers call showHeader again when a countdown runs out, so
 * the header moves to the next scene without outside help. Clicks in those scenes pass through
 * onClick to dialogs, activities and network calls for check-in, lecture options and share cards.
 * The helper also spaces fetched discussion messages out as EventBus danmaku posts and listens for
 * download-result events. Because it registers with EventBus at construction, release must be
 * called to unregister it, drop the cached scenes and stop the timers.
 */
package com.calvonia.classroom.helper

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.transition.Scene
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.classroom.activity.MaterialActivity
import com.calvonia.classroom.adapter.SettingAdapter
import com.calvonia.classroom.fragment.TeacherInputFragment
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.DiscussMsgList
import com.calvonia.classroom.model.Option
import com.calvonia.classroom.model.OptionsModel
import com.calvonia.classroom.model.SettingModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.redpacket.activity.RedpacketActivity
import com.calvonia.share.activity.ShareCapturePicActivity
import com.calvonia.share.model.ShareCardInfo
import com.util.display.DateUtil
import com.util.log.LogUtil
import com.util.storage.StorageUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds header state for one lecture. setTeacher and setSyntheticEnabled must be called before the
 * scenes that read them are first built, because each scene reads those flags only when it is
 * inflated and is cached afterwards.
 */
@SuppressLint("InflateParams")
class ClassroomHeaderHelper(val activity: ClassroomActivity, val lectureId: Int) : View.OnClickListener {

    /**
     * Points to whichever countdown was started last, either the one-shot start timer or the
     * per-second text ticker.
     */
    private var timerDisposable: Disposable? = null
    private var isTeacher: Boolean = false
    private var hasSyntheticAudio: Boolean = false

    /**
     * showHeader saves these so the countdown callbacks can call it again with the same container,
     * divider line and lecture data. Those callbacks dereference them with !!, so showHeader must
     * have run before any countdown fires.
     */
    private var sceneContainer: ViewGroup? = null
    private var lineView: View? = null
    private var classroomInfo: ClassroomInfo? = null

    /**
     * Lecture options mirrored from the server. The settings dialog creates this on first use, and
     * it changes afterwards only from a successful postOptions response.
     */
    private var option: Option? = null
    /**
     * Each Scene is built at most once until release clears it. Building the before and less
     * scenes also starts their countdowns, so each countdown starts once per build rather than on
     * every showHeader call.
     */
    private var startScene: Scene? = null
    private var lessScene: Scene? = null
    private var startingScene: Scene? = null
    private var endScene: Scene? = null

    /**
     * Share card address cached after the first successful fetch, so later share calls skip the
     * request.
     */
    private var cardUrl: String? = null

    /**
     * The running danmaku schedule, kept so a new batch can cancel the old one and release can
     * stop it.
     */
    private var danmakuDisposable: Disposable? = null

    private val imageBrowser = ImagePreviewHelper(activity)

    /**
     * Reports whatever the image preview helper decides, so the activity can ask before it closes
     * the screen.
     */
    fun canExit(): Boolean {
        return imageBrowser.canExit()
    }

    init {
        // Pairs with the unregister in release; until release runs, this instance keeps receiving
        // onEvent calls.
        EventBus.getDefault().register(this)
    }

    /**
     * Runs on the main thread because it shows toasts. Index 291 shows a success message naming
     * the camera directory label, 292 shows a download failure, and any other index is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(mainThreadEvent: TaggedValueSlot<*>) {
        when (mainThreadEvent.index) {
            291 -> ToastUtil.showSuccess(activity, activity.getString(R.string.download_success_check_path, StorageUtil.getCameraDirLabel()))
            292 -> ToastUtil.showError(activity, activity.getString(R.string.download_failed))
        }
    }

    fun setTeacher(teacher: Boolean) {
        isTeacher = teacher
    }

    fun setSyntheticEnabled(hasSyntheticAudio: Boolean) {
        this.hasSyntheticAudio = hasSyntheticAudio
    }

    /**
     * Inflates the before-start header, which is used when the start is 1 to 603 seconds away,
     * wires its check-in, red-dot and tips buttons, and starts the one-shot timer that will move
     * the header on. Later calls return the cached scene and start no new timer.
     */
    private fun buildBeforeScene(parent: ViewGroup, timestamp: Double): Scene {
        if (startScene == null) {
            val view = LayoutInflater.from(activity).inflate(R.layout.classroom_header_10_before, null)
            // The cast checks that the layout root is a ConstraintLayout and throws
            // ClassCastException if it is not.
            view as ConstraintLayout
            // 开始直播倒计时
            startCountdown(timestamp)

            view.findViewById<View>(R.id.tv_checkin).setOnClickListener(this)
            view.findViewById<View>(R.id.tv_red_dot).setOnClickListener(this)
            view.findViewById<View>(com.shifang.edu.R.id.tv_tips).setOnClickListener(this)
            startScene = Scene(parent, view as ViewGroup)
        }
        return startScene!!
    }

    private fun startCountdown(timestamp: Double) {
        // Fires once after the remaining milliseconds and then reruns showHeader with type 257.
        // For example, 300000 ms left waits five minutes; by then the recomputed time is at or
        // below 1000, so switchScene shows the starting scene.
        timerDisposable = Flowable.timer(timestamp.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { showHeader(sceneContainer!!, lineView!!, 257, classroomInfo!!) }
                .doOnError(CheckTimeErrorLogger)
                .subscribe()
    }

    /**
     * Only logs the message, so a timer error leaves the header on its current scene.
     */
    private object CheckTimeErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            LogUtil.info("checkTime", "doOnError =" + throwable!!.message)
        }
    }

    private fun startCountdownText(timestamp: Double, tvTimeGo: TextView?) {
        // Seconds left until the ten-minute mark. Example: 1,200,000 ms gives 600, so 600 ticks (0
        // to 599) update the text once a second, and on completion showHeader runs again with
        // about 600,000 ms left, which selects the before scene.
        val time = ((timestamp - (10 * 60 * 1000)) / 1000).toInt()
        if (time > 0) {
            // 倒计时时间显示
            timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .take(time.toLong())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CountdownTextUpdater(tvTimeGo, (timestamp / 1000).toInt()))
                    .doOnComplete(Action { showHeader(sceneContainer!!, lineView!!, 257, classroomInfo!!) })
                    .doOnError(TimekeepingErrorLogger)
                    .subscribe()
        } else {
            // With no whole second left before the ten-minute mark there is nothing to count, so
            // the header is re-evaluated at once.
            showHeader(sceneContainer!!, lineView!!, 257, classroomInfo!!)
        }
    }

    private object TimekeepingErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            LogUtil.info("startTimekeeping", "doOnError =" + throwable!!.message)
        }
    }

    /**
     * Shows the seconds left until the start. The interval emits 0, 1, 2…, so with duration 1200
     * the text receives 1200, 1199, … down to 601 over 600 ticks.
     */
    private class CountdownTextUpdater(private val tvTimeGo: TextView?, private val duration: Int) : Consumer<Long> {
        override fun accept(aLong: Long?) {
            tvTimeGo?.text = DateUtil.formatDuration(duration - aLong!!.toInt())
        }
    }

    /**
     * The live header has no clickable views, so only the scene is cached.
     */
    private fun buildStartingScene(parent: ViewGroup): Scene {
        if (startingScene == null) {
            val view = LayoutInflater.from(activity).inflate(R.layout.classroom_header_start_ing, null)
            view as ConstraintLayout
            startingScene = Scene(parent, view as ViewGroup)
        }
        return startingScene!!
    }

    private fun buildEndScene(parent: ViewGroup): Scene {
        if (endScene == null) {
            // The layout is chosen from hasSyntheticAudio at first build only. Changing the flag
            // later has no effect until release clears endScene.
            val layoutId = if (hasSyntheticAudio) R.layout.classroom_header_end else R.layout.classroom_header_end_without_synthetic
            val view = LayoutInflater.from(activity).inflate(layoutId, null)
            view as RelativeLayout
            // Safe call because tv_compound may be absent from the layout used when synthetic
            // audio is off. tv_push_lecture is looked up without it and must exist in both
            // layouts.
            view.findViewById<View>(R.id.tv_compound)?.setOnClickListener(this)
            view.findViewById<View>(R.id.tv_push_lecture).setOnClickListener(this)
            endScene = Scene(parent, view as ViewGroup)
        }
        return endScene!!
    }

    /**
     * Inflates the header used when more than 603 seconds remain and starts the per-second
     * countdown text. Teachers see the tips button, while others see push-lecture and invite
     * instead; the material button is shown to everyone.
     */
    private fun buildLessScene(parent: ViewGroup, timestamp: Double): Scene {
        if (lessScene == null) {
            val view = LayoutInflater.from(activity).inflate(R.layout.classroom_header_10_less, null)
            view as RelativeLayout
            // 开始直播倒计时
            val tvTimeGo = view.findViewById<TextView>(R.id.tv_time_go)
            startCountdownText(timestamp, tvTimeGo)
            view.findViewById<View>(com.shifang.edu.R.id.tv_tips).apply {
                visibility = if (isTeacher) View.VISIBLE else View.GONE
                setOnClickListener(this@ClassroomHeaderHelper)
            }
            view.findViewById<View>(R.id.tv_material).setOnClickListener(this)
            view.findViewById<View>(R.id.tv_push_lecture).apply {
                visibility = if (isTeacher) View.GONE else View.VISIBLE
                setOnClickListener(this@ClassroomHeaderHelper)
            }
            view.findViewById<View>(R.id.tv_invite).apply {
                visibility = if (!isTeacher) View.VISIBLE else View.GONE
                setOnClickListener(this@ClassroomHeaderHelper)
            }
            lessScene = Scene(parent, view as ViewGroup)
        }
        return lessScene!!
    }

    /**
     * 保存头部所需视图，并按类型和距开课的剩余时间切换头部场景
     */
    fun showHeader(sceneContainer: ViewGroup?, line: View, type: Int, classroomInfo: ClassroomInfo) {
        // Stored even when sceneContainer is null, so later countdown callbacks and onClick can
        // still use them.
        this@ClassroomHeaderHelper.sceneContainer = sceneContainer
        this@ClassroomHeaderHelper.lineView = line
        this@ClassroomHeaderHelper.classroomInfo = classroomInfo

        val currentTime = System.currentTimeMillis()

        val lecture = classroomInfo.lecture
        // start_timestamp is treated as seconds. For example, 1700000000 becomes 1,700,000,000,000
        // ms, and subtracting the current time gives the signed milliseconds left, which is
        // negative once the start has passed.
        val startTime = lecture.start_timestamp * 1000.toLong()
        val timestamp = (startTime - currentTime).toDouble()
        // With no container the fields are saved but no scene changes.
        if (sceneContainer != null) {
            switchScene(type, sceneContainer, line, timestamp)
        }
    }

    /**
     * Failures are ignored silently; a successful list is passed on for paced posting.
     */
    fun loadDiscusses(firstNoteId: Int, lastNoteId: Int) {
        ApiService.getInstance().getDiscusses(firstNoteId, lastNoteId)
                .subscribe(object : ToastDialogObserver<DiscussMsgList>(activity) {
                    override fun onResult(t: DiscussMsgList) {
                        scheduleDanmakus(t.discusses)
                    }

                    override fun onFailure(rce: ApiException?) {
                        // ignore
                    }
                })
    }

    private fun scheduleDanmakus(discusses: ArrayList<DiscussMsg>) {
        // Cancels a schedule still in progress so two batches never interleave.
        danmakuDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        val discussFlow = Flowable.fromIterable(discusses)
        val tickFlow = Flowable.interval(800, TimeUnit.MILLISECONDS)
        // zip pairs each message with a tick every 800 ms and ends when the messages run out. Five
        // messages are posted at about 0.8, 1.6, 2.4, 3.2 and 4.0 seconds. The ticks run on
        // RxJava's computation scheduler, so postDanmaku is called from that thread.
        danmakuDisposable = Flowable.zip(discussFlow, tickFlow, DiscussMsgPicker)
                .subscribe { discuss -> postDanmaku(discuss) }
    }

    /**
     * Drops the tick count and keeps only the message; the ticks serve only for pacing.
     */
    private object DiscussMsgPicker : BiFunction<DiscussMsg, Long, DiscussMsg> {
        override fun apply(t1: DiscussMsg, t2: Long): DiscussMsg {
            return t1
        }
    }

    private fun postDanmaku(danmaku: DiscussMsg) {
        // The receiver gets the lecture id and the message serialized as JSON in a Bundle, posted
        // under tag 275.
        val params = Bundle()
        params.putInt("lecture_id", lectureId)
        params.putString("danmaku", GsonKit.objectToJson(danmaku))
        EventBus.getDefault().post(TaggedValueBox<Bundle?>(275, params))
    }

    /**
     * timestamp is milliseconds until start. For type 257, more than 603,000 ms gives the less
     * scene, more than 1000 up to 603,000 gives the before scene, and anything at or below 1000,
     * including a start already past, gives the starting scene. Example: 1,200,000 ms selects the
     * less scene.
     */
    private fun switchScene(type: Int, sceneContainer: ViewGroup, lineView: View, timestamp: Double) {
        when (type) {
            257 -> {
                when {
                    timestamp > 600 * 1000 + 3 * 1000 -> TransitionManager.go(buildLessScene(sceneContainer, timestamp))
                    timestamp > 1000 && timestamp <= 600 * 1000 + 3 * 1000 -> TransitionManager.go(buildBeforeScene(sceneContainer, timestamp))
                    else -> {
                        TransitionManager.go(buildStartingScene(sceneContainer))
                    }
                }
            }
            258 -> TransitionManager.go(buildStartingScene(sceneContainer))
            // Type 259 keeps teachers on the starting scene; everyone else sees the end scene.
            259 -> {
                if (isTeacher) {
                    TransitionManager.go(buildStartingScene(sceneContainer))
                } else {
                    TransitionManager.go(buildEndScene(sceneContainer))
                }
            }
        }
        // The divider line is hidden only for type 258 and shown again for every other type.
        lineView.visibility = if (type == 258) View.GONE else View.VISIBLE
    }

    /**
     * Shared by buttons in all scenes and in the tips dialog. IDs with no branch are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_push_lecture -> activity.onPushLectureClick()
            // Dereferences classroomInfo, so it relies on showHeader having run and release not
            // having cleared it.
            R.id.tv_material -> MaterialActivity.startForResult(activity, lectureId, classroomInfo!!.liveroom.id, classroomInfo!!.lecture.name, 1003)
            R.id.tv_checkin -> showCheckinConfirm()
            R.id.tv_red_dot -> RedpacketActivity.start(activity, lectureId)
            R.id.tv_compound -> activity.onSyntheticAudioClick()
            com.shifang.edu.R.id.tv_tips -> showTeacherTips()
            // Copies a fixed address string, not text taken from the view.
            R.id.tv_copy -> copyToClipboard("https://admin.classroom.example")
            R.id.tv_invite -> activity.goInvite()
        }
    }

    /**
     * Replaces the clipboard's primary clip with plain text and confirms with a success toast.
     */
    fun copyToClipboard(info: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Label", info))
        ToastUtil.showSuccess(activity, activity.getString(R.string.copy_2_pasteboard))
    }

    /**
     * tv_copy inside the dialog's custom view is routed back to onClick; the OK button only
     * dismisses the dialog.
     */
    private fun showTeacherTips() {
        CustomDialog.Builder(activity)
                .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                .setTitle(R.string.give_a_lecture_tips)
                .setCustomView(R.layout.classroom_teacher_need_know, object : CustomDialog.CustomViewCallback {
                    override fun onCustomView(dialog: CustomDialog, dialogView: View) {
                        dialogView.findViewById<View>(R.id.tv_copy).setOnClickListener(this@ClassroomHeaderHelper)
                    }
                })
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener(DismissOnClickListener)
                .show()
    }

    /**
     * A shared stateless listener that closes whichever dialog invoked it.
     */
    private object DismissOnClickListener : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog, content: String) {
            dialog.dismiss()
        }
    }

    /**
     * The check-in request is sent only when the user confirms; cancelling sends nothing.
     */
    private fun showCheckinConfirm() {
        CustomDialog.Builder(activity)
                .setTitle(R.string.checkin_tips)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, content: String) {
                        MessageFactory.createCheckInMessage()
                        postSignIn()
                    }
                })
                .show()
    }

    /**
     * The returned true does not depend on the request's outcome, which arrives later. On success
     * the sign-in is reported and a refresh event is posted; failures are ignored.
     */
    private fun postSignIn(): Boolean {
        val params = HashMap<String, Any>()
        // The request carries the server-adjusted time rather than the device clock.
        val ts = ServerTime.formatServerTime()
        params["ts"] = ts
        ApiService.getInstance().signIn(lectureId, params)
                .subscribe(object : ToastDialogObserver<Any>(activity) {
                    override fun onResult(t: Any) {
                        LectureEventReporter.reportLecture(lectureId, "signIn")
                        refresh()
                    }

                    override fun onFailure(rce: ApiException) {
                        // ignore
                    }
                })
        return true
    }

    fun showSettingsDialog(canDiscuss: Boolean, canReward: Boolean, teacherInputFragment: TeacherInputFragment) {
        // canDiscuss and canReward are used only on the first call. Later calls show the cached
        // option, which reflects the last successful postOptions.
        if (option == null) {
            option = Option().apply {
                isCan_discuss = canDiscuss
                isCan_reward = canReward
            }
        }
        // Toggles change only these local copies, so the cached option stays as it is unless OK is
        // pressed and the server accepts the new values.
        var can_discuss = option!!.isCan_discuss
        var can_reward = option!!.isCan_reward
        val adapter = SettingAdapter(arrayListOf<SettingModel>().apply {
            add(SettingModel(R.string.classroom_setting_title_comment, option!!.isCan_discuss))
            add(SettingModel(R.string.classroom_setting_title_reward, option!!.isCan_reward))
        })
        adapter.setListener(object : SettingAdapter.OnSettingChangedListener {
            override fun onSettingChanged(view: CompoundButton, isChecked: Boolean, setting: SettingModel) {
                // option is never set back to null by the shown code, so this guard and the one in
                // the OK handler only show a warning if it is missing.
                if (option == null) {
                    ToastUtil.showWarning(activity, "数据出错，请返回上一页再试试")
                    return
                }
                when (setting.nameId) {
                    R.string.classroom_setting_title_comment -> can_discuss = isChecked
                    R.string.classroom_setting_title_reward -> can_reward = isChecked
                    else -> {
                    }
                }
            }
        })
        CustomDialog.Builder(activity)
                .setTitle(R.string.classroom_title_setting)
                .setAdapter(adapter, null)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, content: String) {
                        if (option == null) {
                            ToastUtil.showWarning(activity, "数据出错，请返回上一页再试试")
                            return
                        }
                        // Only the OK button sends the options; dismissing the dialog any other
                        // way discards the toggles.
                        postOptions(can_discuss, can_reward)
                    }
                })
                .setType(CustomDialog.Builder.DIALOG_TYPE_LIST)
                .show()
                .setOnDismissListener({ teacherInputFragment.hidePanel() })
    }

    /**
     * The returned true does not depend on the request's outcome. On success the cached option
     * takes the values the server returns, which may differ from what was sent.
     */
    private fun postOptions(can_discuss: Boolean, can_reward: Boolean): Boolean {
        val options = JSONObject()
        try {
            options.put("can_discuss", can_discuss)
            options.put("can_reward", can_reward)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val params = HashMap<String, Any>()
        // The options are sent as a JSON string inside the parameter map, not as a nested object.
        params["options"] = options.toString()
        ApiService.getInstance().updateOptions(lectureId, params)
                .subscribe(object : ToastDialogObserver<OptionsModel>(activity) {
                    override fun onResult(t: OptionsModel) {
                        option?.isCan_discuss = t.options.isCan_discuss
                        option?.isCan_reward = t.options.isCan_reward
                    }

                    override fun onFailure(rce: ApiException) {
                        // ignore
                    }
                })
        return true
    }

    fun share() {
        // The first call fetches the card with a loading indicator and caches its address, and
        // later calls open the share screen directly.
        if (cardUrl == null) {
            val params = HashMap<String, Any>()
            params["type"] = "lecture"
            ApiService.getInstance().getShareCard(lectureId, params)
                    .subscribe(object : LoadingObserver<ShareCardInfo>(activity, true) {
                        override fun onResult(t: ShareCardInfo) {
                            cardUrl = t.sharecard.card_url
                            activity.startActivity(ShareCapturePicActivity.newIntent(activity, t.sharecard.card_url, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        }
                    })
        } else {
            activity.startActivity(ShareCapturePicActivity.newIntent(activity, cardUrl!!, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }

    /**
     * Clearing the scenes makes the next showHeader inflate them again. Only the disposables
     * currently held in timerDisposable and danmakuDisposable are disposed here.
     */
    fun release() {
        // Balances the registration in init so EventBus stops delivering onEvent to this instance.
        EventBus.getDefault().unregister(this)
        startScene = null
        lessScene = null
        startingScene = null
        endScene = null
        sceneContainer = null
        classroomInfo = null
        timerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        danmakuDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Delegates to the image preview helper; canExit reports its state.
     */
    fun showImages(view: ImageView?, urls: ArrayList<String>, index: Int) {
        imageBrowser.showImages(view, urls, index)
    }

    companion object {
        @JvmStatic
        fun refresh() {
            // Posts tag 273 with value 1 for any subscriber to act on; the helper itself does
            // nothing more.
            EventBus.getDefault().post(TaggedValueBox<Int>(273, 1))
        }

        @JvmStatic
        fun excerptMessage(context: Context, lectureId: Int, messageId: Int, callback: ((succeed: Boolean) -> Unit)?) {
            val params = HashMap<String, Any>()
            params["type"] = "message"
            params["lecture_id"] = lectureId
            ApiService.getInstance().excerptMessage(messageId, GsonKit.objectToJson(params))
                    .subscribe(ExcerptObserver(context, callback, context, true))
        }

        /**
         * ctx keeps the context for the success toast; the same context also goes to the base
         * observer along with showError.
         */
        private class ExcerptObserver(private val ctx: Context, private val callback: ((succeed: Boolean) -> Unit)?, context: Context, showError: Boolean)
            : ToastDialogObserver<Any>(context, showError) {
            override fun onResult(t: Any) {
                ToastUtil.showSuccess(ctx, "摘抄成功！")
                callback?.invoke(true)
            }

            override fun onFailure(rce: ApiException?) {
                callback?.invoke(false)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun shareCard(context: Context, lectureId: Int, messageId: Int = -1, barrageId: Int = -1, discussId: Int = -1, noteId: Int = -1) {
            val params = HashMap<String, Any>()
            params["type"] = "lecture"
            if (messageId != -1) {
                params["message_id"] = messageId
            }
            if (barrageId != -1) {
                params["barrage_id"] = barrageId
            }
            if (discussId != -1) {
                params["discuss_id"] = discussId
            }
            // note_id is always sent as text: the id itself, or the string null when noteId is -1.
            params["note_id"] = (if (noteId != -1) noteId else null).toString()
            ApiService.getInstance().getShareCard(lectureId, params)
                    .subscribe(ShareCardObserver(context, context, true))
        }

        /**
         * Opens the share screen with the returned card address. Unlike share, nothing is cached.
         */
        private class ShareCardObserver(private val ctx: Context, context: Context, showError: Boolean)
            : LoadingObserver<ShareCardInfo>(context, showError) {
            override fun onResult(t: ShareCardInfo) {
                ctx.startActivity(ShareCapturePicActivity.newIntent(ctx, t.sharecard.card_url, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
        }

        @JvmStatic
        fun hideKeyboard(editText: EditText?) {
            editText?.let { text ->
                val imm = text.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(text.applicationWindowToken, 0)
                text.clearFocus()
            }
        }

        @JvmStatic
        fun showKeyboard(editText: EditText) {
            // Makes the field editable and focused before asking for the keyboard, because
            // showSoftInput acts on the focused view.
            editText.isEnabled = true
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            val mInputMethodManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Puts the cursor after the last character so typing continues from the end.
            editText.setSelection(editText.text.length)
            mInputMethodManager.showSoftInput(editText, 0)
        }
    }
}
