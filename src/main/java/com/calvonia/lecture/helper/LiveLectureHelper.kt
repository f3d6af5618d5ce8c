/*
 * Drives the live lecture screen for LiveLectureActivity: it loads the classroom record, works out
 * the lecture's state, fetches a play URL and decides when the anchor may push a stream. The usual
 * path is setRoomParams, then loadClassroom, whose result stores classroomInfo and the stream
 * token and then fans out to refreshUi, the message history, recommendation ids and the background
 * player. updateStatus sets lectureStatus and calls requestSignAndEnter, which fetches a user sign
 * once and starts the push speed test. enterLiveRoom and RoomSignObserverSecond reuse that same
 * cached sign to enter the room. Many methods read classroomInfo with !!, so they assume
 * loadClassroom has already succeeded.
 */
package com.calvonia.lecture.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.view.View

import cn.sharesdk.onekeyshare.CustomerLogo

import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.model.BaseShareInfoModel
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.classroom.model.Option
import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.LiveLectureActivity
import com.calvonia.lecture.model.LiveRecommendModel
import com.calvonia.lecture.model.LiveVideoSetting
import com.calvonia.lecture.model.PlayUrlModel
import com.calvonia.lecture.popup.CommentPopup
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.share.ShareManager
import com.calvonia.share.activity.ShareCardActivity
import com.calvonia.share.model.ShareOptions
import com.calvonia.util.copyText
import com.calvonia.util.isLecturer
import com.calvonia.util.isManager
import com.calvonia.utils.livepush.LivePushManager
import com.calvonia.webview.BaseX5WebActivity
import com.calvonia.widget.dialog.VideoInteractDialog
import com.calvonia.widget.dialog.VideoSettingDialog
import com.util.display.DateUtil
import com.util.display.NetworkUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.tencent.rtmp.ui.TXCloudVideoView

import io.reactivex.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit
import io.reactivex.Observable

/**
 * Keeps a strong reference to the activity for its whole life, and every network observer created
 * here is bound to that activity.
 */
class LiveLectureHelper(val activity: LiveLectureActivity) {

    /**
     * Held as a string but parsed with toInt for the share card, play URL, message history and 403
     * redirect, so it must hold a numeric value.
     */
    private var lectureId: String? = null
    /**
     * Stays null until the first loadClassroom result that is not a reload.
     */
    var classroomInfo: ClassroomInfo? = null

    // 257: not started, 258: started, 259: ended
    private var lectureStatus: Int = 0
    /**
     * Holds the last live URL that was resolved. It is an empty string when the server returned
     * none of flv, rtmp or hls, and null before the first fetch.
     */
    var playUrl: String? = null

    private var sourceType: Int = 0
    private var roomId: String? = null
    /**
     * Cached from getUserSign. Once set, requestSignAndEnter and enterLiveRoom reuse it without
     * another request.
     */
    private var roomSign: String? = null
    /**
     * The stream token passed to getPlayUrl and getStreamInfo.
     */
    private var courseToken: String? = null
    /**
     * Both dialogs are built on first show and then reused, so they keep the classroomInfo
     * instance they were built with.
     */
    private var interactDialog: VideoInteractDialog? = null
    private var optionDialog: VideoSettingDialog? = null

    /**
     * False only after an interact-panel action opened another screen. With no dialog created
     * yet, it counts as dismissed.
     */
    val isInteractDialogDismissed: Boolean
        get() = interactDialog?.dismissFlag?.get() ?: true

    val isManager: Boolean
        get() = isManager(classroomInfo)

    val isAnchor: Boolean
        get() = isLecturer(classroomInfo)

    /**
     * Marks the interact dialog dismissed, then checks phone binding for the loaded classroom.
     */
    fun onResume() {
        // Resetting the flag lets the interact dialog count as dismissed again once the user comes
        // back from a screen it opened.
        interactDialog?.dismissFlag?.set(true)
        classroomInfo?.let { LectureActionHelper.checkBindPhone(activity, it) }
    }

    /**
     * Initialises the push SDK with an app id chosen by build environment. The camera preview
     * starts here only if all permissions are already held; otherwise no preview starts in this
     * call.
     */
    fun initPusher(context: Context, videoView: TXCloudVideoView?) {
        val sdkAppId = if (EnvironmentUtil.isDebugEnvironment()) {
            1400308784
        } else {
            1400308874
        }
        LivePushManager.init(context, sdkAppId)

        if (checkAndRequestPermissions(activity)) {
            LivePushManager.startPreview(videoView)
        }
    }

    /**
     * streamId is kept as courseToken. loadClassroom later overwrites it with the lecture's
     * own stream_id.
     */
    fun setRoomParams(roomId: String?, lectureId: String?, streamId: String?, sourceType: Int) {
        this.roomId = roomId
        this.lectureId = lectureId
        this.courseToken = streamId
        this.sourceType = sourceType
    }

    /**
     * Below API 23 this always returns true. On newer versions, only missing permissions are
     * requested and false is returned; the result comes back to the activity under
     * REQ_PERMISSION_CODE.
     */
    fun checkAndRequestPermissions(context: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = ArrayList<String>()

            val writePermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (writePermission != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            val cameraPermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.CAMERA)
            if (cameraPermission != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA)
            }

            val recordAudioPermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO)
            if (recordAudioPermission != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }

            val readPermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            if (readPermission != PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            // For example, if only CAMERA and RECORD_AUDIO are missing, a two-entry request is
            // made.
            if (permissions.isNotEmpty()) {
                val permissionsArray = permissions.toTypedArray()
                ActivityCompat.requestPermissions(context, permissionsArray, LiveLectureActivity.REQ_PERMISSION_CODE)
                return false
            }
        }
        return true
    }

    fun showInteractPanel() {
        // Nothing is shown once the activity is destroyed.
        if(activity.isDestroyed) return
        if(interactDialog == null){
            // Before classroomInfo loads, no dialog is created, and the next call tries again.
            interactDialog = if(classroomInfo!=null) VideoInteractDialog(activity, classroomInfo!!) else null
        }
        interactDialog?.show()
    }

    /**
     * Works like showInteractPanel: the dialog is built lazily, only once classroomInfo is
     * present.
     */
    fun showMorePanel(){
        if(activity.isDestroyed) return
        if(optionDialog == null){
            optionDialog = if(classroomInfo!=null)
                               VideoSettingDialog(activity, classroomInfo!!)
                           else
                               null
        }
        optionDialog?.show()
    }

    /**
     * The pulled live stream is ready to play; playing it costs traffic, so a viewer on mobile
     * data is warned as on entering.
     */
    fun onLivePlayPrepared() {
        warnIfMobileNetwork()
    }

    /**
     * The pulled live stream ended and the anchor is back on the camera preview (the activity
     * stopped the speed test when the stream started), so the speed test runs again.
     */
    fun onLivePlayCompleted() {
        requestSignAndEnter()
    }

    /**
     * Forwards results so the interact dialog can finish the flows it started in other screens.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        interactDialog?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies only the discussion and reward switches into the cached options, then has the
     * settings dialog redraw its switches from them.
     */
    fun onOptionChanged(option: Option) {
        classroomInfo?.options?.isCan_discuss = option.isCan_discuss
        classroomInfo?.options?.isCan_reward = option.isCan_reward
        optionDialog?.syncSwitches()
    }

    /**
     * Builds a share sheet with two extra entries, an invite card and a copy-link action. It does
     * nothing until classroom share info exists.
     */
    fun share() {
        val info = this.classroomInfo
        if (info?.share_info == null) return
        val lecture = info.lecture

        // The lecture subtitle is preferred over the share description. A result shorter than 5
        // characters is replaced by the default share text.
        var shareDescription = if (android.text.TextUtils.isEmpty(lecture.subtitle)) info.share_info.share_description else lecture.subtitle
        if (shareDescription.length < 5) shareDescription = activity.getString(R.string.share_default_text)

        // The resell amount is money * percent / 10000. For example, money 500 and percent 20 give
        // 1.0, which is not too low. Amounts below 0.01, or no resell at all, count as too low.
        val isResell2Low = if (info.resell != null) info.resell.money * info.resell.percent / 10000f < 0.01f else true

        val shareInfo = info.share_info

        val customerLogos = arrayOf<CustomerLogo>(
                createShareLogo(1, shareInfo, isResell2Low),
                createShareLogo(2, shareInfo, isResell2Low))

        // A custom title carrying the resell amount is set only when that amount is not too low;
        // otherwise null is passed.
        ShareManager.getInstance().share(ShareOptions.ShareBuilder()
                .setDiyShareTitle(if (isResell2Low) null else activity.getString(R.string.invite_resell, info.resell.money * info.resell.percent / 10000f))
                .setTitle(lecture.name)
                .setTitleUrl(info.share_info.share_url)
                .setText(shareDescription)
                .setSilent(false)
                .setSite(activity.getString(R.string.app_name))
                .setImageUrl(info.share_info.share_icon)
                .setUrl(info.share_info.share_url)
                .setSiteUrl(info.share_info.share_url)
                .addCustomLogo(customerLogos[0])
                .addCustomLogo(customerLogos[1])
                .builder())
    }

    /**
     * Type 1 makes the invite-card entry, whose icon depends on isResell2Low. Type 2 makes the
     * copy-link entry. Any other type returns a logo with nothing set.
     */
    private fun createShareLogo(type: Int, shareInfo: BaseShareInfoModel, isResell2Low: Boolean): CustomerLogo {
        val customLogo = CustomerLogo()
        when (type) {
            1 -> {
                customLogo.setLabel(activity.getString(R.string.invite_card))
                customLogo.setLogo(BitmapFactory.decodeResource(activity.resources,
                        if (isResell2Low) R.drawable.ic_invite_card else R.drawable.ic_invite_card_high))
                // lectureId is parsed when the entry is clicked, not when the sheet is built.
                customLogo.setListener(View.OnClickListener { activity.startActivity(ShareCardActivity.newIntent(activity, "lecture", lectureId!!.toInt())) })
            }
            2 -> {
                customLogo.setLabel(activity.getString(R.string.copy_link))
                customLogo.setLogo(BitmapFactory.decodeResource(activity.resources, R.drawable.ic_copy_link))
                customLogo.setListener(View.OnClickListener { copyText(activity, shareInfo.share_url) })
            }
        }
        return customLogo
    }

    /**
     * Skips the speed test for an ended lecture (259). The sign is fetched only when none is
     * cached. A failed fetch is ignored, so roomSign stays empty and the next call tries again.
     */
    fun requestSignAndEnter() {
        if (lectureStatus == 259) {
            return
        }
        if (roomSign.isNullOrEmpty()) {
            ApiService.getInstance().getUserSign(AppCache.getAccount().id.toString(),
                    LivePushManager.getSdkAppId().toString(),
                    "1.0").subscribe(object: ToastDialogObserver<HashMap<String, Any?>>(activity, false) {
                override fun onResult(result: HashMap<String, Any?>) {
                    roomSign = result["sign"] as? String
                    LivePushManager.startSpeedTest(roomId, roomSign)
                }

                override fun onFailure(intecept: ApiException?) {

                }
            })
        } else {
            LivePushManager.startSpeedTest(roomId, roomSign)
        }
    }

    /**
     * Stores the live room's verify_type as the app's tab index. It is skipped when the classroom
     * has no live room.
     */
    private fun applyVerifyType(info: ClassroomInfo) {
        if (info.liveroom != null) {
            AppCache.setTabIndex(info.liveroom.verify_type)
        }
    }

    /**
     * Builds two models from the same classroom, gives both the same audio list and registers them
     * with the shared background player.
     */
    private fun setupBgPlayer(info: ClassroomInfo, audios: List<BgPlayerAudio>) {
        val lectureModel = LectureActionHelper.buildBgPlayerModel(info)
        lectureModel?.setAudioList(audios)

        val lecture = LectureActionHelper.buildLectureAudioModel(info)
        lecture?.setAudios(audios)

        // live playback mode
        BgPlayerHelper.getInstance().setPlayMode(6)

        BgPlayerHelper.getInstance().setCurrentLecture(lecture)
        BgPlayerHelper.getInstance().setCurrentModel(lectureModel)
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().getPlaySpeed(), false)
        BgPlayerHelper.getInstance().setCurrentLectureModel(lectureModel)
    }

    /**
     * The chat room falls back to "v1_<id>" when the classroom has no lecture. For example, id 42
     * gives "v1_42". The visitor-entry notice is posted right after the socket service starts.
     */
    private fun startBgPlayer(id: Int) {
        val info = classroomInfo ?: return
        val chatRoom = if (info.lecture == null) "v1_$id" else info.lecture.chatroom
        BgPlayerHelper.getInstance().startSocketService(id, chatRoom)
        postEnterNotice()
    }

    /**
     * updateStatus can finish the activity for training-camp lectures, so the play URL is fetched
     * only if the activity is still open.
     */
    private fun refreshUi() {
        activity.showUserInfo(classroomInfo)
        updateStatus()
        if (activity.isFinishing) return
        refreshPlayUrl()
    }

    /**
     * Without a recorded video file id, a live URL is fetched unless the lecture has ended. With
     * one, the recorded file's play_url is used instead, with false passed as the second argument.
     * Errors in either request are ignored.
     */
    fun refreshPlayUrl() {
        val info = classroomInfo ?: return
        if (info.lecture.qcloud_video_file_id == null) {
            if (lectureStatus != 259) {
                ApiService.getInstance().getPlayUrl(lectureId!!.toInt(), courseToken!!, "1.0").subscribe(object : ToastDialogObserver<PlayUrlModel>(activity, false) {
                    override fun onResult(modal: PlayUrlModel) {
                        // Prefers flv, then rtmp, then hls. For example, a response with only hls
                        // uses hls.
                        var url: String? = modal.flv
                        if (url == null) {
                            url = modal.rtmp
                        }
                        if (url == null) {
                            url = modal.hls
                        }
                        playUrl = url ?: ""
                        activity.setPlayUrl(playUrl!!)
                    }

                    override fun onFailure(intecept: ApiException?) {

                    }
                })
            }
        } else {
            ApiService.getInstance().getVideoFileWithFlag(info.lecture.qcloud_video_file_id, true).subscribe(object : ToastDialogObserver<QCVideoFileModel>(activity, false) {
                override fun onResult(qcVideoFileModel: QCVideoFileModel) {
                    activity.setPlayUrl(qcVideoFileModel.play_url, false)
                }

                override fun onFailure(ex: ApiException) {

                }
            })
        }
    }

    /**
     * Holds the last message-history response.
     */
    private var liveMessage: LiveMessageModel? = null

    /**
     * After the history arrives, the message list goes to the activity, and its messages are also
     * turned into the background player's audio list. setupBgPlayer reads the current
     * classroomInfo field, not the info argument.
     */
    private fun loadLiveMessages(info: ClassroomInfo) {
        ApiService.getInstance().getLiveMessagesSimple(Integer.parseInt(lectureId!!)).subscribe(object : ToastDialogObserver<LiveMessageModel>(activity, false) {
            override fun onResult(modal: LiveMessageModel) {
                liveMessage = modal
                activity.updateMsgRv(info, modal)
                setupBgPlayer(classroomInfo!!, LectureActionHelper.toBgPlayerAudios(modal.messages))
            }

            override fun onFailure(ex: ApiException?) {

            }
        })
    }

    /**
     * The popup is created once, linked back to this helper and then reused.
     */
    fun showInputDialog(view: View?) {
        if (commentPopup == null) {
            commentPopup = CommentPopup.create()
            (commentPopup as CommentPopup).setLiveLectureHelper(this)
        }
        commentPopup?.show(activity.supportFragmentManager)
    }

    private var commentPopup: CommentPopup? = null

    /**
     * Ids of lectures recommended in this live session. loadRecommendIcons fills it and
     * isRecommended reads it.
     */
    val recommendIds: HashSet<Int> by lazy {
        HashSet<Int>()
    }

    private fun loadRecommendIcons(lectureId: Int) {
        ApiService.getInstance().getLiveRecommend(lectureId, 0).subscribe(object :ToastDialogObserver<LiveRecommendModel>(activity){
            override fun onResult(model: LiveRecommendModel) {
                // The result is applied 150 ms later on the main thread. The set is cleared first,
                // so it reflects only the latest response, and entries without meta are skipped.
                AndroidSchedulers.mainThread().scheduleDirect(Runnable { recommendIds.clear()
                    model.recommend_objs.forEach {
                        it.meta?.let { meta ->
                            recommendIds.add(meta.id)
                        }
                    }
                    // The third argument is true when total is zero or negative.
                    activity.updateRecommendIcon(-1, model.total, model.total <= 0)
                }, 150, TimeUnit.MILLISECONDS)
            }

            override fun onFailure(intecept: ApiException?) {

            }
        })
    }

    fun isRecommended(lectureId: Int): Boolean {
        return recommendIds.contains(lectureId)
    }

    /**
     * With reLoad true, only the verify type is refreshed, and classroomInfo and the rest of the
     * state stay as they were.
     */
    fun loadClassroom(lectureId: Int, reLoad: Boolean) {
        ApiService.getInstance().getClassroomInfoDefault(lectureId)
                .subscribe(object : LoadingObserver<ClassroomInfo>(activity, false, false) {
                    override fun onResult(info: ClassroomInfo) {
                        if (reLoad) {
                            applyVerifyType(info)
                            return
                        }
                        // Order matters: classroomInfo and courseToken must be set before
                        // refreshUi, because updateStatus and refreshPlayUrl dereference them with
                        // !!.
                        classroomInfo = info
                        courseToken = info.lecture.remark.stream_id
                        LectureActionHelper.checkBindPhone(activity, info)
                        applyVerifyType(info)
                        // Offset in seconds between server and device clock, e.g. ts 1000 with a
                        // local clock of 995000 ms gives 5. Server-adjusted time is read later
                        // through ServerTime.formatServerTime().
                        ServerTime.serverTimeOffset = info.ts - System.currentTimeMillis() / 1000
                        refreshUi()
                        // refreshUi may have finished the activity, and the follow-up loads are
                        // skipped in that case.
                        if (activity.isFinishing) return
                        loadLiveMessages(info)
                        loadRecommendIcons(info.lecture.id)
                        startBgPlayer(info.lecture.id)
                    }

                    // A 403 closes this screen and opens the lecture detail page. A 404 shows a
                    // deletion toast after 300 ms and then finishes. Any other code gets the
                    // observer's default handling plus the activity's error state.
                    override fun onFailure(ex: ApiException) {
                        when (ex.code) {
                            403 -> {
                                activity.finish()
                                LectureDetailActivity.start(activity, this@LiveLectureHelper.lectureId!!.toInt())
                            }
                            404 -> {
                                Observable.timer(300, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext {
                                            ToastUtil.showError(activity, "课程被删除了~")
                                            activity.finish()
                                        }
                                        .subscribe()
                            }
                            else -> {
                                super.onFailure(ex)
                                activity.showError()
                            }
                        }
                    }
                })
    }

    /**
     * Announces the current user's entry as a promotion notice for chat room "v1_<lectureId>",
     * sent over EventBus inside a TaggedValueBox with tag 512. This room name is built from
     * lectureId, whereas startBgPlayer may use the lecture's own chatroom field.
     */
    private fun postEnterNotice() {
        val userInfo = AppCache.getAccount()
        val message = MsgPromotionModel("visitor",
                MsgPromotionModel.Body("${userInfo.nickname}进入直播课"),
                MsgPromotionModel.User(userInfo.id, userInfo.nickname, userInfo.avatar_url),
                "PROMOTION_NOTICE_MESSAGE",
                "v1_$lectureId")

        EventBus.getDefault().post(TaggedValueBox(512, message))
    }

    /**
     * Confirming finishes the activity, while cancelling only closes the dialog.
     */
    fun showExitDialog() {
        CustomDialog.Builder(activity)
                .setTitle("温馨提示")
                .setContent("退出页面直播将中断，是否确定退出?")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.clear_cache_ok)
                .setPositiveListener { _, _ -> activity.finish() }
                .show()
    }

    /**
     * Warns only when a network is available and it is not Wi-Fi. With no network, no toast is
     * shown.
     */
    fun warnIfMobileNetwork() {
        if (NetworkUtil.isNetworkAvailable(activity) && !NetworkUtil.isWifi(activity)) {
            ToastUtil.showWarning(activity, "温馨提示:当前为非WiFi环境，请注意流量使用")
        }
    }

    /**
     * Does nothing before the classroom loads, and otherwise reports the status with the live
     * room, lecture and account ids.
     */
    fun reportAttendStatus(status: String) {
        classroomInfo?.let {
            LectureActionHelper.setLiveStatus(activity,
                    it.liveroom.id, it.lecture.id, status, AppCache.getAccount().id)
        }
    }

    /**
     * Checks the stream before the anchor enters. Any state other than "inactive" means someone is
     * already pushing. In that case the user sees whether it is their own account on another
     * device or another teacher, and the screen falls back to playing the stream. Otherwise the
     * room is entered with the cached sign, or with a freshly fetched one.
     */
    fun enterLiveRoom() {
        ApiService.getInstance().getStreamInfo(courseToken!!, "1.0").subscribe(object : ToastDialogObserver<HashMap<String, Any?>>(activity, false) {
            override fun onResult(map: HashMap<String, Any?>) {
                // A missing stream_state also differs from "inactive", so it is handled as an
                // active stream.
                if (map["stream_state"] != "inactive") {
                    if (map["last_anchor"].toString() == AppCache.getAccount().id.toString()) {
                        ToastUtil.showSuccess(activity, "只支持单个设备直播")
                    } else {
                        ToastUtil.showSuccess(activity, "其他老师正在直播")
                    }
                    updateStatus()
                    activity.setPlayUrl(playUrl ?: "")
                    return
                }
                map["last_anchor"].toString()
                if (roomSign == null) {
                    ApiService.getInstance().getUserSign(AppCache.getAccount().id.toString(),
                            LivePushManager.getSdkAppId().toString(),
                            "1.0").subscribe(RoomSignObserverSecond(activity, this@LiveLectureHelper))
                } else if (classroomInfo != null) {
                    // Enters with the lecture's stream_id, not courseToken.
                    activity.enterRoom(roomSign!!, classroomInfo!!.lecture.remark.stream_id)
                }
            }

            override fun onFailure(intecept: ApiException?) {

            }
        })
    }

    /**
     * Opens the lecture's data page in the built-in web view.
     */
    fun showLiveData() {
        BaseX5WebActivity.start(activity, "https://m.lecture-app.example/classroom3/" + lectureId + "/data")
    }

    /**
     * Training-camp lectures are not supported: a toast is shown and the activity finishes. For
     * approved or closed lectures, both sides are compared in milliseconds, since server time is
     * scaled by 1000. For example, server time 1000, start_timestamp 1200 and
     * class_close_timestamp 2000000 give 1000000, which is not past the close time, while the
     * start at 1200000 lies ahead, so the status is 257. Every other status gives 259.
     */
    fun updateStatus() {
        if(classroomInfo!!.lecture.from == "training_camp") {
            ToastUtil.showError(activity, "当前版本不支持训练营的课程，请留意APP最新版本")
            activity.finish()
            return
        }
        lectureStatus = when (classroomInfo!!.lecture.status) {
            "approved", "closed" -> {
                if (classroomInfo!!.lecture.remark.class_close_timestamp < ServerTime.formatServerTime().toDouble() * 1000) {
                    259
                } else if (classroomInfo!!.lecture.start_timestamp * 1000.0 > ServerTime.formatServerTime().toDouble() * 1000) {
                    257
                } else {
                    258
                }
            }
            "draft" -> 259
            "deleted" -> 259
            else -> 259
        }
        // Each status update re-runs requestSignAndEnter, which returns at once for 259.
        requestSignAndEnter()
        activity.showStateInfo(classroomInfo, lectureStatus)
    }

    /**
     * Decides whether the anchor may start pushing now, using the server's live-video settings.
     */
    fun startLive(autoEnter: Boolean) {
        warnIfMobileNetwork()
        if (classroomInfo == null) {
            activity.showError(true)
            return
        }
        val lid = classroomInfo!!.liveroom.id
        ApiService.getInstance().getLiveVideoSetting().subscribe(object : ToastDialogObserver<LiveVideoSetting>(activity, false) {
            override fun onResult(set: LiveVideoSetting) {
                // The hour comes from server-adjusted time, read in the device's default time
                // zone.
                val timestamp = (ServerTime.formatServerTime().toDouble() * 1000).toLong()
                val calendar = Calendar.getInstance()
                calendar.time = Date(timestamp)
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                // A whitelisted account or live room enters at any hour.
                if (set.white_account_ids != null && set.white_account_ids.contains(AppCache.getAccount().id)) {
                    activity.timerDelayEnter(autoEnter)
                    return
                }
                if (set.white_liveroom_ids != null && set.white_liveroom_ids.contains(lid)) {
                    activity.timerDelayEnter(autoEnter)
                    return
                }
                if (DateUtil.isWeekend(Date(timestamp))) {
                    // The window is start_time <= hour < end_time. For example, with 8 and 22,
                    // hour 21 is allowed and hour 22 is not. Outside the window, a toast and tip
                    // appear only if the settings give text for them.
                    val enterEnable = set.weekend.start_time <= hour && hour < set.weekend.end_time
                    val toast = set.weekend.toast
                    if (enterEnable) {
                        activity.timerDelayEnter(autoEnter)
                    } else {
                        if (toast != null) {
                            ToastUtil.showWarning(activity, toast)
                            activity.showTip(toast)
                        }
                    }
                } else if (DateUtil.isWeekday(Date(timestamp))) {
                    val enterEnable = set.workday.start_time <= hour && hour < set.workday.end_time
                    val toast = set.workday.toast
                    if (enterEnable) {
                        activity.timerDelayEnter(autoEnter)
                    } else {
                        if (toast != null) {
                            ToastUtil.showWarning(activity, toast)
                            activity.showTip(toast)
                        }
                    }
                }
            }

            // Shows the server's message, if there is one, both as a toast and as a tip.
            override fun onFailure(ex: ApiException?) {
                val msg : String? = ex?.msg
                if (msg != null) {
                    ToastUtil.showWarning(activity, msg)
                    activity.showTip(msg)
                }
            }
        })
    }

    /**
     * Caches the fetched sign in the helper, and enters the room only when both the sign and the
     * classroom are present. A failure is ignored, so roomSign stays null and the next
     * enterLiveRoom fetches it again.
     */
    private class RoomSignObserverSecond(context: Context, private val helper: LiveLectureHelper) : ToastDialogObserver<HashMap<String, Any?>>(context, false) {
        override fun onResult(result: HashMap<String, Any?>) {
            helper.roomSign = result["sign"] as? String
            if (helper.roomSign != null && helper.classroomInfo != null) {
                helper.activity.enterRoom(helper.roomSign!!, helper.classroomInfo!!.lecture.remark.stream_id)
            }
        }

        override fun onFailure(intecept: ApiException?) {

        }
    }
}
