/*
 * Drives a lecture screen: it fetches lecture info through ApiService, caches it in lectureInfo,
 * and reports each result to the IView as an android.os.Message whose what code the view
 * dispatches on. parseIntent or loadLecture must run first. A successful load then triggers, in
 * order, the classroom fetch, the access-flag message, an optional audio upload, background-player
 * setup and coupon loading. Most later actions, such as buying, channel dialogs, coupons and the
 * like-discuss prompt, read the cached lectureInfo and return early while it is null.
 * BgPlayerHelper is a shared singleton written by both player-setup paths.
 */
package com.calvonia.lecture.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Message
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.cache.base.DownloadManager
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.model.AppAcceptCouponModel
import com.calvonia.channel.model.PushStateModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.PPT
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureAccessModel
import com.calvonia.lecture.model.LectureAudioModel
import com.calvonia.lecture.model.LectureDiscussModelV2
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.order.OrderPriceHelper
import com.calvonia.order.activity.CashierActivity
import com.calvonia.order.model.Coupon
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.player.model.BgPlayerModel
import com.calvonia.player.receiver.NetworkConnectChangedReceiver
import com.calvonia.settings.activity.GeneralSettingWebActivity
import com.calvonia.utils.LectureAccessRules
import com.calvonia.widget.dialog.PayChannelDialog2
import com.calvonia.util.addIfNotNull
import com.calvonia.util.downloadImage
import com.calvonia.util.hasChannel
import com.calvonia.util.getLectureId
import com.calvonia.util.isAuthor
import com.calvonia.util.isChannelAccessGranted
import com.calvonia.util.isChannelVip
import com.calvonia.util.isDefaultLecture
import com.calvonia.util.isDefaultLectureMode
import com.calvonia.util.isLectureAccessGranted
import com.calvonia.util.isLiveVideo
import com.calvonia.util.isLiveroomVip
import com.calvonia.util.isManager
import com.calvonia.util.isMediaReady
import com.calvonia.util.isMyChannel
import com.calvonia.util.isOpenChannel
import com.calvonia.util.isOpenChannelType
import com.calvonia.util.isOpenLecture
import com.calvonia.util.isPasswordLecture
import com.calvonia.util.isPayChannel
import com.calvonia.util.isRelay
import com.calvonia.util.toMessage
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Owns no lifecycle of its own: the screen must call registerReceivers and unregisterReceivers in
 * pairs and give it the view and context that results are posted to.
 */
class LecturePresenter {

    /**
     * Target of every updateView message and source of getMContext(), which the code also uses as
     * an Activity (intent, finish).
     */
    private lateinit var view: IView
    /**
     * Used for observers, receivers, dialogs and toasts, separately from the view's own context.
     */
    private lateinit var context: Context
    /**
     * Set by parseIntent before the first request and afterwards only by a successful loadLecture,
     * so reloadLecture repeats the last id that was set.
     */
    private var lectureId: Int = -1
    /**
     * When true, loadCoupons always takes the no-coupon branch.
     */
    private var isNewResell: Boolean = false
    /**
     * Invite parameters from the intent; the default argument for loadLecture and
     * uploadLectureAudio, and stays null if the intent had none.
     */
    private var params: HashMap<String, Any?>? = null
    /**
     * When true, openChannelDetail only finishes the screen instead of also launching the channel
     * page.
     */
    private var isFromChannel = false
    /**
     * Null until the first load that is not redirected; replaced only in fetchLectureInfo.
     */
    private var lectureInfo: LectureInfoModel? = null
    /**
     * Both like-discuss fields are reset on each successful load, so the prompt can appear at most
     * once per load.
     */
    private var likeDiscussCount = 0
    private var likeDiscussEnabled = true

    var isPlayerBound = false
    // 是否允许弹出频道购买弹窗
    var isChannelPanelEnabled = true

    /**
     * Lazily created once, so registerReceivers and unregisterReceivers act on the same receiver
     * instance.
     */
    private val networkReceiver by lazy { NetworkConnectChangedReceiver() }
    /**
     * Built on first use with this presenter; showChannelDialog's dismiss() also forces it to be
     * created.
     */
    private val payChannelDialog by lazy { PayChannelDialog2(context, this) }

    /**
     * Built once on first show; its positive button calls buyLecture(true), asking the cashier to
     * accept a coupon automatically.
     */
    private val notEnoughDialog by lazy {
        val sTitle = "还没听够吗？"
        val sOKButton = "我要学习"
        CustomDialog.Builder(view.getMContext())
                .setTitle(sTitle)
                .setContent(R.string.show_pay_channel)
                .setPositiveText(sOKButton)
                .setPositiveListener(CustomDialog.ButtonClickListener { _, _ -> buyLecture(true) })
                .create()
    }

    companion object {}

    constructor(view: IView, context: Context) {
        this.view = view
        this.context = context
    }

    /**
     * 注册广播监听网络变化
     */
    fun registerReceivers() {
        // Paired with resumeIfNetworkAllowed in unregisterReceivers; downloads are paused before
        // the connectivity receiver starts listening.
        DownloadManager.getInstance().pauseAllForNetwork()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(networkReceiver, filter)
    }

    /**
     * 取消注册广播
     */
    fun unregisterReceivers() {
        // Must follow registerReceivers, because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        view.getMContext().unregisterReceiver(networkReceiver)
        DownloadManager.getInstance().resumeIfNetworkAllowed()
    }

    /**
     * 重新加载当前课程
     */
    fun reloadLecture() {
        // Uses the default params argument, so the invite params from parseIntent are sent again.
        loadLecture(lectureId)
    }

    /**
     * Reads the lecture extras, stores them in fields and starts the first load. Example: an
     * intent with lecture_id 42 and no invite map gives lectureId 42 and an empty HashMap for this
     * request, while this.params stays null.
     */
    fun parseIntent(intent: Intent?) {
        val map = InviteParamsUtil.getMapExtra(intent)
        val is_new_resell = intent?.getBooleanExtra("is_new_resell", false) ?: false
        this.params = map
        this.isNewResell = is_new_resell
        // A missing extra gives 0; only a null intent gives -1.
        this.lectureId = intent?.getIntExtra("lecture_id", 0) ?: -1
        this.isFromChannel = intent?.getBooleanExtra("isFromChannel", false) ?: false
        // For new-resell entries, the resell keys are added to the invite map, which is then
        // written back to the intent under "map" so later readers of the intent see them. If the
        // map is null, every put is skipped.
        if (is_new_resell) {
            map?.put("is_new_resell", is_new_resell)
            map?.put("sid", intent?.getStringExtra("sid") ?: "")
            map?.put("lfr", intent?.getIntExtra("lfr", 0))
            intent?.putExtra("map", map)
        }
        val mp3Url = intent?.getStringExtra("mp3Url")
        // A non-null mp3Url makes loadLecture upload that recording once the lecture info arrives.
        loadLecture(this.lectureId, params = map ?: HashMap(), mp3Url = mp3Url)
    }

    /**
     * 加载课程信息
     */
    fun loadLecture(lectureId: Int, params: HashMap<String, Any?> = this.params ?: HashMap(), mp3Url: String? = null) {
        // Runs before every request, even one that later fails.
        TimerHelper.stop()

        // On success the steps run in a fixed order. lectureId is stored first, because
        // fetchClassroomInfo reads the field rather than the argument.
        fetchLectureInfo(lectureId, params, onSuccess = { lectureInfoModel ->
            this.lectureId = lectureId
            // 更新UI
            val msg = Message()
            msg.what = 1
            msg.obj = lectureInfoModel
            view.updateView(msg)
            // 获取课程房间信息
            fetchClassroomIfNeeded(lectureInfoModel)
            notifyFlagChanged(lectureInfoModel)
            // 上传录音
            if (mp3Url != null) {
                // report is false here, so no upload event is reported; when the upload succeeds,
                // uploadLectureAudio reloads the lecture and starts the 60-second status check.
                uploadLectureAudio(lectureInfoModel, params, mp3Url, false)
            }
            // 获取播放列表或者播放项
            if (!isDefaultLecture(lectureInfoModel)) {
                // A non-default lecture gets a single-audio player entry. A default lecture
                // instead loads its live messages and builds the player list from their audios.
                startBackgroundPlay(lectureInfoModel)
            } else {
                // 加载直播消息并据此更新后台播放列表
                LectureActionHelper.loadLiveMessages(view.getMContext(), lectureId) { liveMessage ->
                    val audios = LectureActionHelper.toBgPlayerAudios(liveMessage.messages)
                    updateBgPlayer(lectureInfoModel, lectureId, audios)
                    // arg1 carries the id the messages were loaded for, because the callback may
                    // run after another lecture has started loading.
                    view.updateView(liveMessage.toMessage(36).apply { arg1 = lectureId })
                }
            }
            loadCoupons(lectureInfoModel)
        }, onError = { e ->
            var handled = false
            if (e.code == 404) {
                // A 404 returns true, which suppresses the observer's default failure handling.
                // Other errors return false, so the default handling runs as well.
                handled = true
                // After 300 ms on the main thread, shows the error toast and finishes the screen
                // when the context is an Activity.
                Flowable
                        .timer(300, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            ToastUtil.showError(context, "课程不存在")
                            if (context is Activity) {
                                (context as Activity).finish()
                            }
                        }
            } else {
                // Message 22 is posted only when the failed id equals the intent's lecture_id.
                // Example: with intent id 42, a failed load of 57 posts nothing and relies on the
                // default handling.
                val intentLectureId = view.getMContext().intent?.getIntExtra("lecture_id", 0) ?: -1
                if (lectureId == intentLectureId) {
                    view.updateView(e.toMessage(22))
                }
            }
            handled
        })
    }

    /**
     * 设置后台播放信息
     */
    private fun startBackgroundPlay(lectureInfoModel: LectureInfoModel) {
        val channel = lectureInfoModel.channel
        if (channel != null) {
            // The channel list is requested before the media check, so it loads even when no
            // player entry is built.
            loadChannelLectures(channel.id)
        }

        if (!lectureInfoModel.isMediaReady()) {
            // Returns early and leaves BgPlayerHelper's current lecture and model as they were.
            return
        }

        val bgPlayerModel = BgPlayerModel()
        val audio = lectureInfoModel.lecture
        bgPlayerModel.lectureName = audio.name
        bgPlayerModel.lectureId = audio.id
        bgPlayerModel.cover = audio.cover_url
        bgPlayerModel.ts = System.currentTimeMillis()
        bgPlayerModel.lectureType = audio.lecture_type
        bgPlayerModel.lectureMode = audio.lecture_mode
        bgPlayerModel.imageMode = audio.image_mode

        val id = audio.id
        // Without audio_info, model.audio gets an empty URL and duration 0, while audioList stays
        // empty because audioBg is created only when audio_info exists.
        val recordUrl = lectureInfoModel.audio_info?.audio_url ?: ""
        val duration = lectureInfoModel.audio_info?.audio_length ?: 0
        bgPlayerModel.audio = BgPlayerAudio(id, recordUrl, duration)
        val audioList = ArrayList<BgPlayerAudio>()
        var audioBg: BgPlayerAudio? = null
        if (lectureInfoModel.audio_info != null) {
            audioBg = BgPlayerAudio(id, recordUrl, duration)
        }
        bgPlayerModel.audioList = null
        bgPlayerModel.liveAudio = null

        val lectureAudioModel = LectureAudioModel()
        lectureAudioModel.lecture = audio
        lectureAudioModel.channel_access = lectureInfoModel.channel_access
        lectureAudioModel.lecture_access = lectureInfoModel.lecture_access
        lectureAudioModel.role = lectureInfoModel.role
        lectureAudioModel.share_info = lectureInfoModel.share_info
        lectureAudioModel.resell = lectureInfoModel.resell
        audioList.addIfNotNull(audioBg)
        lectureAudioModel.audios = audioList
        BgPlayerHelper.getInstance().currentLecture = lectureAudioModel
        BgPlayerHelper.getInstance().currentModel = bgPlayerModel

        if (lectureInfoModel.channel == null) {
            // Only a lecture without a channel becomes the player's current model here; a channel
            // lecture gets its list through loadChannelLectures and updateChannelLectures.
            BgPlayerHelper.getInstance().setCurrentLectureModel(bgPlayerModel)
        }
    }

    /**
     * 更新后台播放信息
     *
     * @param lectureInfoModel
     * @param lectureId
     * @param audios
     */
    private fun updateBgPlayer(lectureInfoModel: LectureInfoModel, lectureId: Int, audios: List<BgPlayerAudio>) {
        // Rebuilds both player models from the live-message audios instead of from the single
        // recording.
        val bgPlayerModel = LectureActionHelper.buildBgPlayerModelWithAudios(lectureInfoModel, audios)
        val lectureAudioModel = LectureActionHelper.buildLectureAudioModelFromInfo(lectureInfoModel)
        lectureAudioModel?.audios = audios

        // Switches the player to mode 7 before installing the models, then reapplies the stored
        // speed with false as the second argument.
        BgPlayerHelper.getInstance().setPlayMode(7)
        BgPlayerHelper.getInstance().currentLecture = lectureAudioModel
        BgPlayerHelper.getInstance().currentModel = bgPlayerModel
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().playSpeed, false)

        // Same split as startBackgroundPlay, except that here the channel list is requested only
        // for a lecture with a channel.
        if (lectureInfoModel.channel == null) {
            BgPlayerHelper.getInstance().setCurrentLectureModel(bgPlayerModel)
        } else {
            val channel = lectureInfoModel.channel
            loadChannelLectures(channel.id)
        }
    }

    /**
     * 加载频道课程列表
     */
    fun loadChannelLectures(channelId: Int) {
        // Always posts the list as message 6. It is passed to the player only if the cached
        // lectureInfo, read when the response arrives rather than when the request was made, is a
        // default lecture or has media ready.
        ApiService.getInstance().getChannelLectures(channelId, HashMap())
                .subscribe(object : LoadingObserver<ChannelLectureListModel>(context, false) {
                    override fun onResult(lectureListModel: ChannelLectureListModel) {
                        // 更新UI
                        val msg = Message()
                        msg.what = 6
                        msg.obj = lectureListModel
                        view.updateView(msg)
                        if (lectureInfo?.let { isDefaultLecture(it) } == true) {
                            updateChannelLectures(lectureListModel)
                        } else if (lectureInfo.isMediaReady()) {
                            updateChannelLectures(lectureListModel)
                        }
                    }
                })
    }

    /**
     * 更新后台播放的课程列表
     *
     * @param model
     */
    fun updateChannelLectures(model: ChannelLectureListModel) {
        val channel = lectureInfo?.channel
        // Needs a non-empty list and a loaded channel whose id is not -1; otherwise the player's
        // list is left as it was.
        if (model.lectures.size > 0 && channel != null && channel.id != -1) {
            BgPlayerHelper.getInstance().setLectureList(model.lectures, channel.id)
        }
    }

    /**
     * 上传音频
     */
    fun uploadLectureAudio(lectureInfo: LectureInfoModel, params: Map<String, Any?> = this.params ?: HashMap(), mp3Url: String, report: Boolean) {
        // The upload ids come from the given lectureInfo, not from this.lectureId.
        val uploadParams = ApiService.UploadParams().apply {
            lectureId = lectureInfo.liveroom.id
            roomId = lectureInfo.channel.id
            userId = lectureInfo.lecture.id
            audioUrl = mp3Url
        }
        ApiService.getInstance().uploadRecording(uploadParams)
                .subscribe(object : ToastDialogObserver<Any>(context, false) {
                    override fun onResult(any: Any) {
                        // loadLecture passes false, so the event is reported only when a caller
                        // asks for it.
                        if (report) {
                            LectureEventReporter.reportAudioUpload(lectureId, "local")
                        }
                        // The reload runs asynchronously; startAudioStatusTimer then checks 60
                        // seconds later whether processing finished.
                        reloadLecture()
                        startAudioStatusTimer()
                    }

                    // Failures are swallowed: no toast, no reload and no timer.
                    override fun onFailure(e: ApiException) {
                    }
                })
    }

    /**
     * Posts message 3 with the Boolean from hasEntryAccess, the same check that gates
     * fetchClassroomIfNeeded.
     */
    private fun notifyFlagChanged(lectureInfo: LectureInfoModel) {
        val showFlag = LectureAccessRules.hasEntryAccess(lectureInfo)
        val msg = Message()
        msg.what = 3
        msg.obj = showFlag
        view.updateView(msg)
    }

    /**
     * 获取classroom
     */
    private fun fetchClassroomIfNeeded(lectureInfoModel: LectureInfoModel) {
        if (!LectureAccessRules.hasEntryAccess(lectureInfoModel)) {
            return
        }
        fetchClassroomInfo()
    }

    private fun fetchClassroomInfo() {
        // The request is sent for its side effect; the result and any error are ignored.
        ApiService.getInstance().getClassroomInfoWithoutBody(lectureId)
                .subscribe(object : ToastDialogObserver<ClassroomInfo>(context, false) {
                    override fun onResult(classroomInfo: ClassroomInfo) {
                        // do nothing
                    }

                    override fun onFailure(e: ApiException) {
                        // do nothing
                    }
                })
    }

    /**
     * 请求课程信息
     */
    private fun fetchLectureInfo(lectureId: Int, params: Map<String, Any?>, onSuccess: (LectureInfoModel) -> Unit, onError: (ApiException) -> Boolean) {
        ApiService.getInstance().getLectureInfo(lectureId, params)
                .subscribe(object : LoadingObserver<LectureInfoModel>(context, false) {
                    override fun onResult(lectureInfoModel: LectureInfoModel) {
                        // A redirect stops here: onSuccess is never called and lectureInfo keeps
                        // its previous value.
                        if (redirectIfPurchased(lectureInfoModel)) {
                            return
                        }
                        likeDiscussCount = 0
                        likeDiscussEnabled = true
                        lectureInfo = lectureInfoModel
                        onSuccess(lectureInfoModel)
                    }

                    override fun onFailure(e: ApiException) {
                        // onError returning true means the caller has handled the error, so the
                        // observer's default handling is skipped.
                        if (!onError(e)) {
                            super.onFailure(e)
                        }
                    }
                })
    }

    /**
     * 需要时跳转课程详情页
     */
    private fun redirectIfPurchased(lectureInfoModel: LectureInfoModel): Boolean {
        // The detail page is where these lectures are shown, so it never redirects to itself.
        if (view is LectureDetailActivity) return false
        // Default lecture: redirect unless the user is the author. Non-default lecture: redirect
        // only for live video, pausing the background player first. Example: a default lecture
        // opened by a non-author posts message 26 with 1, opens LectureDetailActivity and returns
        // true.
        return if (isDefaultLecture(lectureInfoModel)) {
            if (!isAuthor(lectureInfoModel)) {
                view.updateView(1.toMessage(26))
                LectureDetailActivity.start(
                        view.getMContext(),
                        getLectureId(lectureInfoModel), null)
                return true
            }
            return false
        } else {
            if (isLiveVideo(lectureInfoModel)) {
                view.updateView(1.toMessage(26))
                BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
                LectureDetailActivity.start(
                        view.getMContext(),
                        getLectureId(lectureInfoModel), null)
                return true
            }
            return false
        }
    }

    /**
     * 请求手机是否验证
     */
    fun fetchPhoneValidation() {
        // Runs only for a manager whose live room has not passed; errors are silent.
        if (!LectureAccessRules.isManager(lectureInfo)) {
            return
        }
        if (LectureAccessRules.isLiveroomPassed(lectureInfo)) {
            return
        }
        ApiService.getInstance().baseAccount
                .subscribe(object : ToastDialogObserver<BaseAccountModel>(context) {
                    override fun onResult(baseAccount: BaseAccountModel) {
                        val msg = Message()
                        // Message 4 carries the account's telephone_validate value.
                        msg.what = 4
                        msg.obj = baseAccount.telephone_validate
                        view.updateView(msg)
                    }

                    override fun onFailure(e: ApiException) {
                        // do nothing
                    }
                })
    }

    /**
     * 校验课程密码
     */
    fun checkLecturePassword(password: String?) {
        val params = HashMap<String, Any?>()
        // A null password is sent as an empty string.
        params["password"] = password ?: ""
        ApiService.getInstance().getLectureAccess(lectureId, params)
                .subscribe(object : ToastDialogObserver<HttpResult<LectureAccessModel>>(context) {
                    override fun onResult(result: HttpResult<LectureAccessModel>) {
                        val msg = Message()
                        val what: Int
                        // A successful check reloads the lecture and posts 12. A failed result
                        // posts 13 with the result, and a request failure posts 13 with the
                        // exception. The reload is asynchronous, so 12 arrives before the new
                        // info.
                        if (result.isSuccess) {
                            loadLecture(lectureId)
                            what = 12
                        } else {
                            what = 13
                        }
                        msg.what = what
                        msg.obj = result
                        view.updateView(msg)
                    }

                    override fun onFailure(e: ApiException) {
                        val msg = Message()
                        msg.what = 13
                        msg.obj = e
                        view.updateView(msg)
                    }
                })
    }

    /**
     * 已经拥有该课程访问权限
     */
    fun isLectureManager() = lectureInfo != null && isManager(lectureInfo)

    fun setToolbarHidden(hidden: Boolean) {
        // Message 21 carries the Boolean.
        view.updateView(hidden.toMessage(21))
    }

    /**
     * 购买课程
     */
    fun buyLecture(autoAcceptCoupon: Boolean = false) {
        // Posts 26 and tracks the click, then opens the cashier with the cached lectureInfo, which
        // is null before the first load, and the invite map from the view's intent.
        view.updateView(1.toMessage(26))
        MTA.trackIntentEvent(view.getMContext().intent, "rld_pay_ck")
        view.getMContext().startActivity(CashierActivity.BuyFromLecture(view.getMContext(), lectureInfo, InviteParamsUtil.getMapExtra(view.getMContext().intent), autoAcceptCoupon))
    }

    /**
     * 打开现场页面
     */
    fun openLiveroomDetail(lectureInfoModel: LectureInfoModel?) {
        LectureActionHelper.openLiveroomDetail(view.getMContext(), lectureInfoModel)
    }

    /**
     * 发送带课程信息的消息
     */
    fun sendMessageWhat(what: Int) {
        // Sends any code with the cached lectureInfo as obj, which is null before the first load.
        val msg = Message()
        msg.what = what
        msg.obj = lectureInfo
        view.updateView(msg)
    }

    fun toggleTrialMode() {
        view.updateView(1.toMessage(23))
    }

    /**
     * state is both the offset sent to the server and the arg1 echoed in message 17, so the view
     * can tell which page a response belongs to.
     */
    fun loadDiscussion(state: Int = 0) {
        val params = InviteParamsUtil.getMapExtra(view.getMContext().intent)
        params["filtered"] = "1"
        params["offset"] = state.toString()
        // Uses the id from the cached info, not this.lectureId, and does nothing before the first
        // load.
        val lectureId = lectureInfo?.let { getLectureId(it) } ?: -1
        if (lectureId == -1) {
            return
        }
        ApiService.getInstance().getLectureDiscussV2(lectureId, params)
                .subscribe(object : ToastDialogObserver<LectureDiscussModelV2>(view.getMContext(), false) {
                    override fun onResult(lectureDiscussModel: LectureDiscussModelV2) {
                        val message = lectureDiscussModel.toMessage(17).apply { arg1 = state }
                        view.updateView(message)
                    }

                    override fun onFailure(e: ApiException) {
                    }
                })
    }

    fun loadPptList() {
        // Uses this.lectureId at call time and echoes it in arg1 of message 37.
        LectureActionHelper.loadPpts(view.getMContext(), lectureId) {
            view.updateView(it.toMessage(37).apply { this.arg1 = lectureId })
        }
    }

    fun loadNoteList() {
        LectureActionHelper.loadNotes(view.getMContext(), lectureId) {
            // Only the note total is posted, as message 38.
            view.updateView(it.total.toMessage(38).apply { this.arg1 = lectureId })
        }
    }

    fun openChannelById(channelId: Int) {
        LectureActionHelper.openChannelDetail(view.getMContext(), channelId)
    }

    fun openGeneralSetting() {
        GeneralSettingWebActivity.goWhichSetting(view.getMContext(), GeneralSettingWebActivity.TYPE_PURCHASE_NOTES)
    }

    /**
     * 加载当前课程所属专栏的课程列表 (nothing for a lecture outside a channel or before one has loaded)
     */
    fun loadChannelLectures() {
        lectureInfo?.channel?.let { loadChannelLectures(it.id) }
    }

    /**
     * 密码课：请页面弹出输入密码框 (message 42, which the screen hands on to its page)
     */
    fun requestPassword() {
        // Only posts the message; checking the password is left to checkLecturePassword.
        view.updateView(1.toMessage(42))
    }

    fun notifyViewUpdate() {
        view.updateView(1.toMessage(20))
    }

    /**
     * 获取优惠券
     * @param lectureInfoModel
     */
    private fun loadCoupons(lectureInfoModel: LectureInfoModel) {
        // If any condition holds, posts message 25 with a null obj and sends no coupon request.
        if (
                isChannelAccessGranted(lectureInfoModel)
                || isPasswordLecture(lectureInfoModel)
                || (isLectureAccessGranted(lectureInfoModel) && !isOpenLecture(lectureInfoModel))
                || !hasChannel(lectureInfoModel)
                || isLiveroomVip(lectureInfoModel)
                || isNewResell
                || isRelay(lectureInfoModel)
                || isDefaultLectureMode(lectureInfoModel)
                || isOpenChannelType(lectureInfoModel)
        ) {
            val msg = Message()
            msg.what = 25
            msg.obj = null//此条件下置空，屏蔽优惠券显示
            view.updateView(msg)
            return
        }
        val params = HashMap<String, Any?>()
        val obj_type = "channel"
        // The request runs on the io scheduler, and the result is delivered on the main thread.
        // The first filter rechecks access against lectureInfo as it is when the response arrives.
        ApiService.getInstance().getCoupons(obj_type, lectureInfoModel.channel.id, params)
                .subscribeOn(Schedulers.io())
                .filter { !isChannelAccessGranted(lectureInfo) && !isManager(lectureInfo) }
                .filter { it.coupons?.isNotEmpty() ?: false }
                .flatMap { Observable.fromIterable(it.coupons) }//发射每一张优惠券

                .filter {//过滤价格对应的优惠券：用优惠券满减规则对比频道价格。
                    // Coupons without a threshold always pass. Example: a threshold of 100 with a
                    // channel price of 80 is dropped, while with a price of 120 it is kept.
                    when (it.coupon?.isThreshold_enabled != true) {
                        true -> true//不启用满减，直接pass
                        //启用了满减：通过价格对比过滤
                        false -> (it.coupon?.threshold_price ?: 0) <= OrderPriceHelper.channelPrice(lectureInfo?.channel!!)
                    }
                }
                .toList()
                .toObservable()
                .filter { it.isNotEmpty() }//过滤为空的优惠券列表
                .map {
                    //优惠券排序：按照 微课优先，面值降序排列
                    it.sortedWith(compareBy(
                            { it.coupon?.scope != "weike" },
                            { -(it.coupon?.price ?: 0) }
                    ))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastDialogObserver<List<Coupon>>(context) {
                    // Stays null if any filter empties the stream, because onResult is then never
                    // called and onComplete posts 25 with null.
                    private var selectedCoupon: Coupon? = null
                    override fun onResult(t: List<Coupon>) {
                        selectedCoupon = t[0]
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // An "available" coupon is accepted first and posted only if that
                        // succeeds; any other status is posted directly.
                        if ("available" == selectedCoupon?.coupon_status) {
                            //领取优惠券
                            acceptCoupon(selectedCoupon)
                        } else {
                            //显示优惠券
                            val msg = Message()
                            msg.what = 25
                            msg.obj = selectedCoupon?.coupon
                            view.updateView(msg)
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        // Errors are only printed; the view gets no message 25.
                        e?.printStackTrace()
                    }
                })

    }

    /**
     * 领取优惠券
     * @param t：coupon
     */
    private fun acceptCoupon(coupon: Coupon?) {
        // Needs the coupon and a loaded channel, and sends the channel id as object_id.
        coupon ?: return
        lectureInfo?.channel ?: return
        val map: MutableMap<String, Any> = HashMap()
        map["scope"] = ("channel")
        map["code"] = (coupon.coupon.code)
        map["object_id"] = (lectureInfo?.channel?.id ?: -1)
        ApiService.getInstance().getAcceptCoupon(map).subscribe(object : ToastDialogObserver<AppAcceptCouponModel>(context, false) {
            override fun onResult(model: AppAcceptCouponModel) {
                // 显示优惠券
                val msg = Message()
                msg.what = 25
                msg.obj = coupon.coupon
                view.updateView(msg)
            }

            override fun onFailure(e: ApiException) {
                // Code -1 is ignored silently; other errors are printed.
                if (e.code == -1) return
                e.printStackTrace()
            }
        })
    }

    fun showShareDialog(lecture: LectureInfoModel?) {
        // A null lecture does nothing.
        lecture?.let {
            LectureActionHelper.showShareDialog(view.getMContext(), it)
        }
    }


    fun requestDownload() {
        view.updateView(1.toMessage(24))
    }

    /**
     * 显示频道支付弹窗
     */
    fun showChannelPanel() {
        // The pay dialog appears only when the flag allows it, a lecture with a channel is loaded,
        // and the user is not a manager, owner or channel VIP, and the channel is not open.
        if (!isChannelPanelEnabled) return//屏蔽弹窗
        val lectureInfo = lectureInfo ?: return
        lectureInfo.channel ?: return

        if (!isManager(lectureInfo) && !isMyChannel(lectureInfo)
                && !isChannelVip(lectureInfo) && !isOpenChannel(lectureInfo)) {
            payChannelDialog.show()
        }
    }

    /**
     * 去购买频道
     */
    fun showChannelDialog() {
        // Uses the same gate as showChannelPanel, but replaces the pay dialog with
        // notEnoughDialog.
        if (!isChannelPanelEnabled) return//屏蔽弹窗
        val lectureInfo = lectureInfo ?: return
        lectureInfo.channel ?: return
        if (!isManager(lectureInfo) && !isMyChannel(lectureInfo)
                && !isChannelVip(lectureInfo) && !isOpenChannel(lectureInfo)) {
            payChannelDialog.dismiss()
            notEnoughDialog.show()
        }
    }

    /**
     * 打开频道详情
     */
    fun openChannelDetail() {
        val lectureInfo = lectureInfo ?: return
        val channel = lectureInfo.channel ?: return
        // Returns without action if access is already granted, the channel is not paid, or the
        // user is a manager or the author.
        if (
        isChannelAccessGranted(lectureInfo) ||
        !isPayChannel(lectureInfo) ||
        isManager(lectureInfo) ||
        isAuthor(lectureInfo)
        ) {
            return
        }

        // When the screen was opened from a channel it only finishes; otherwise it starts the
        // channel page and then finishes.
        if (!isFromChannel) {
            ChannelDetailActivity.start(view.getMContext(), channel.id)
        }

        view.getMContext().finish()
    }

    /**
     * 获取推送状态并弹窗
     */
    fun showPushDialog() {
        val params = HashMap<String, Any?>()
        ApiService.getInstance().getPushState(lectureId, params)
                .subscribe(object : LoadingObserver<PushStateModel>(context) {
                    override fun onResult(pushModel: PushStateModel) {
                        // A lecture that can be pushed gets a confirm dialog showing push_time,
                        // whose positive button calls pushLecture. Otherwise an information dialog
                        // shows the server message.
                        if (pushModel.isCan_push) {
                            CustomDialog.Builder(context)
                                    .setTitle(context.getString(R.string.lecture_push_state, pushModel.push_time))
                                    .setContent(pushModel.msg)
                                    .setNegativeText(R.string.cancel)
                                    .setPositiveText(R.string.push)
                                    .setPositiveListener(object : CustomDialog.ButtonClickListener {
                                        override fun onClick(dialog: CustomDialog?, key: String?) {
                                            pushLecture()
                                        }
                                    })
                                    .show()
                        } else {
                            CustomDialog.Builder(context)
                                    .setTitle(pushModel.msg)
                                    .setPositiveText(R.string.close)
                                    .show()
                        }
                    }
                })
    }

    /**
     * 推送课程
     */
    private fun pushLecture() {
        val params = HashMap<String, Any?>()
        // Success shows a toast; failures use LoadingObserver's default handling.
        ApiService.getInstance().updatePushState(lectureId, params)
                .subscribe(object : LoadingObserver<Any>(context) {
                    override fun onResult(any: Any) {
                        ToastUtil.showSuccess(context, context.getString(R.string.push_success))
                    }
                })
    }

    /**
     * 60 秒后音频状态仍不是 normal 则刷新课程
     */
    fun startAudioStatusTimer() {
        // Reads the cached lectureInfo when it fires, so a reload that finished in the meantime is
        // what gets checked. A missing audio_info also counts as not "normal".
        Flowable
                .timer(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val audioStatus =
                            lectureInfo?.audio_info?.audio_status
                    if (audioStatus != "normal") {
                        LogUtil.info("TODO", "自动在刷新")
                        // reloadLecture passes no mp3Url, so it starts no new upload and no new
                        // timer; each upload leads to a single check.
                        reloadLecture()
                    }
                }
                .also { disposable ->
                    (context as? BaseActivity)?.compositeSubscription?.add(disposable)
                }
    }

    /**
     * 显示图片或文本内容
     */
    fun showNoteInput(title: String = "", defContent: String = "", from: String) {
        // The title "图片" treats defContent as an image URL: the image is downloaded and its local
        // path posted as message 29. Any other title posts defContent as message 27. Both
        // callbacks move to the main thread, and from goes into the data Bundle.
        if (title == "图片") {
            downloadImage(defContent, completeCallback = { path ->
                AndroidSchedulers.mainThread().scheduleDirect {
                    view.updateView(path.toMessage(29).apply {
                        arg1 = lectureId
                        data = Bundle().apply {
                            putString("from", from)
                        }
                    })
                }
            }, errorCallback = {
                AndroidSchedulers.mainThread().scheduleDirect {
                    ToastUtil.showError(view.getMContext(), "获取图片失败")
                }
            })
        } else {
            view.updateView(
                defContent.toMessage(27).apply {
                    arg1 = lectureId
                    data = Bundle().apply {
                        putString("from", from)
                    }
                }
            )
        }
    }

    fun notifyMessageAndPpt(imMessage: IMMessage? = null, ppt: PPT? = null) {
        // Either argument may be null; when both are given, the message is posted before the PPT.
        imMessage?.let {
            view.updateView(it.toMessage(40).apply {
                arg1 = lectureId
            })
        }
        ppt?.let {
            view.updateView(it.toMessage(39).apply {
                arg1 = lectureId
            })
        }
    }

    fun notifyClassroomReset() {
        // Message 41 carries 0 and the current lecture id.
        view.updateView(0.toMessage(41).apply { arg1 = lectureId })
    }

    fun onLikeDiscuss() {
        // Counts only for the author who is not a manager and while the prompt is still enabled.
        if (!isLectureManager() && likeDiscussEnabled && lectureInfo?.let { isAuthor(it) } == true) {
            likeDiscussCount++

            promptLikeDiscuss()
        }
    }

    private fun promptLikeDiscuss() {
        // Example: the fifth qualifying call raises the count to 5, disables the prompt and posts
        // message 27 with empty content and from "like_discuss"; the sixth call is ignored until
        // the next load resets both fields.
        if (likeDiscussCount >= 5 && likeDiscussEnabled && lectureInfo?.let { isAuthor(it) } == true) {
            likeDiscussEnabled = false

            showNoteInput(from = "like_discuss")
        }
    }
}
