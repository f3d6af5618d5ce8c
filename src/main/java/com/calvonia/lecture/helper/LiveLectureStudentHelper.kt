/*
 * Runs a student's live lecture screen: loadClassroom fetches the classroom info, then feeds it
 * into the status display, the play URL request, live messages, recommendations, the shuffled
 * account list and the chat socket. Nearly every other method reads classroomInfo, so they only do
 * useful work after that first load has succeeded. The lectureId property has to be set before
 * loading, because the message, play-URL, share-card and follow requests read it rather than the
 * loadClassroom argument. updateView computes lectureStatus before loadPlayUrl reads it.
 * Share-sheet building and the visitor, like and promotion notices posted over EventBus use the
 * same cached state.
 */
package com.calvonia.lecture.helper

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import cn.sharesdk.onekeyshare.CustomerLogo

import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.base.model.BaseShareInfoModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.classroom.model.Option
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.LiveLectureStudentActivity
import com.calvonia.lecture.model.LiveRecommendModel
import com.calvonia.lecture.popup.CommentStudentPopup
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
import com.util.display.NetworkUtil
import com.util.toast.ToastUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

class LiveLectureStudentHelper(val activity: LiveLectureStudentActivity) {

    /**
     * Written by PlayUrlObserver, which stores an empty string when the response has no stream
     * URL.
     */
    var playUrl: String? = null
    /**
     * Holds 0 until updateLectureStatus stores 257, 258 or 259; loadPlayUrl skips the stream
     * request while it is 259.
     */
    private var lectureStatus: Int = 0

    /**
     * Null until loadClassroom succeeds; shareClassroom, startPlayback and loadPlayUrl return
     * early while it is null.
     */
    var classroomInfo: ClassroomInfo? = null
    /**
     * Kept as a string and parsed with toInt at each use: the share card, messages, play URL and
     * the 403 redirect.
     */
    var lectureId: String? = null
    /**
     * Copied from the lecture remark on load and passed to getPlayUrl.
     */
    private var streamId: String? = null
    internal var liveMessage: LiveMessageModel? = null
    /**
     * Replaced on each loadAccountList call by the server list in shuffled order.
     */
    val accountList: ArrayList<BaseAccountModel> by lazy { ArrayList<BaseAccountModel>() }
    /**
     * Cleared and refilled with recommendation meta ids on each recommendation load; isRecommended
     * reads it.
     */
    val recommendIds: HashSet<Int> by lazy { HashSet<Int>() }

    val isLecturer: Boolean
        get() = isLecturer(classroomInfo)

    val isManager: Boolean
        get() = isManager(classroomInfo)

    private var commentPopup: CommentStudentPopup? = null

    fun shareClassroom() {
        if (classroomInfo == null) {
            return
        }
        if (classroomInfo!!.share_info == null) {
            return
        }
        // Uses the lecture subtitle unless it is empty, then the share description; either one
        // under 5 characters becomes the default share text.
        var shareDescription = if (TextUtils.isEmpty(classroomInfo!!.lecture.subtitle)) classroomInfo!!.share_info.share_description else classroomInfo!!.lecture.subtitle
        if (shareDescription.length < 5)
            shareDescription = activity.getString(R.string.share_default_text)
        // isOut is true when there is no resell or the computed amount is below 0.01, e.g. money
        // 100 and percent 50 give 0.5, so it is false and the custom title shows 0.5; money 1 and
        // percent 50 give 0.005, so it is true.
        val isOut =  if (classroomInfo!!.resell != null) {
            classroomInfo!!.resell.money * classroomInfo!!.resell.percent / 10000.0f < 0.01f } else true

        // The share sheet gets two extra entries in this order: the invite card, then copy link;
        // isOut picks the plain or the high invite-card icon.
        val standardLogo = createShareLogo(1, classroomInfo!!.share_info, isOut)
        val previewLogo = createShareLogo(2, classroomInfo!!.share_info, isOut)

        val options = ShareOptions.ShareBuilder()
                .setDiyShareTitle(if (isOut) null else
                    activity.getString(R.string.invite_resell, classroomInfo!!.resell.money * classroomInfo!!.resell.percent / 10000.0f))
                .setTitle(classroomInfo!!.lecture.name)
                .setTitleUrl(classroomInfo!!.share_info.share_url)
                .setText(shareDescription)
                .setSilent(false)
                .setSite(activity.getString(R.string.app_name))
                .setImageUrl(classroomInfo!!.share_info.share_icon)
                .setUrl(classroomInfo!!.share_info.share_url)
                .setSiteUrl(classroomInfo!!.share_info.share_url)
                .addCustomLogo(standardLogo)
                .addCustomLogo(previewLogo)
                .builder()
        ShareManager.getInstance().share(options)
    }

    // category 1: invite card, 2: copy link
    private fun createShareLogo(category: Int, shareInfo: BaseShareInfoModel, isOut: Boolean): CustomerLogo {
        // A category other than 1 or 2 returns a logo with no label, icon or listener.
        val customerLogo = CustomerLogo()
        when (category) {
            1 -> {
                customerLogo.label = activity.getString(R.string.invite_card)
                customerLogo.logo = BitmapFactory.decodeResource(activity.resources, if (isOut) R.drawable.ic_invite_card else R.drawable.ic_invite_card_high)
                customerLogo.listener = View.OnClickListener {
                    // lectureId is parsed only when the entry is tapped, not when the sheet is
                    // built.
                    activity.startActivity(ShareCardActivity.newIntent(activity, "lecture", lectureId!!.toInt()))
                }
            }

            2 -> {
                customerLogo.label = activity.getString(R.string.copy_link)
                customerLogo.logo = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_copy_link)
                customerLogo.listener = View.OnClickListener { copyText(activity, shareInfo.share_url) }
            }
            else -> {
            }
        }
        return customerLogo
    }

    fun checkMobileData() {
        // Warns only when a network is available and it is not WiFi.
        if (!NetworkUtil.isNetworkAvailable(activity) || NetworkUtil.isWifi(activity)) {
            return
        }
        ToastUtil.showWarning(activity, "温馨提示:当前为非WiFi环境，请注意流量使用")
    }


    /**
     * The visitor, like and promotion notices all post tag 512 with the cached account's id,
     * nickname and avatar, and the room "v1_" plus lectureId.
     */
    private fun sendVisitorMessage() {
        val account = AppCache.getAccount()
        val visitor = MsgPromotionModel(
                "visitor",
                MsgPromotionModel.Body("${account.nickname}进入直播课"),
                MsgPromotionModel.User(account.id, account.nickname, account.avatar_url),
                "PROMOTION_NOTICE_MESSAGE",
                "v1_$lectureId")
        EventBus.getDefault().post(TaggedValueBox(512, visitor))
    }

    fun sendLikeMessage(count: Int) {
        val account = AppCache.getAccount()
        val visitor = MsgPromotionModel(
                "like",
                MsgPromotionModel.Body("❤️❤️ x $count", null, null, 0, 0, null, count),
                MsgPromotionModel.User(account.id, account.nickname, account.avatar_url),
                "PROMOTION_NOTICE_MESSAGE",
                "v1_$lectureId")
        EventBus.getDefault().post(TaggedValueBox(512, visitor))
    }

    fun sendPromotionMessage() {
        val account = AppCache.getAccount()
        val visitor = MsgPromotionModel(
                "open_promotion_list",
                MsgPromotionModel.Body("${account.nickname}正在购买"),
                MsgPromotionModel.User(account.id, account.nickname, account.avatar_url),
                "PROMOTION_NOTICE_MESSAGE",
                "v1_$lectureId")
        EventBus.getDefault().post(TaggedValueBox(512, visitor))
    }

    public fun loadClassroom(lectureId: Int) {
        ApiService.getInstance().getClassroomInfo(lectureId)
                .subscribe(object : LoadingObserver<ClassroomInfo>(activity, false, false) {
                    override fun onResult(info: ClassroomInfo) {
                        classroomInfo = info
                        streamId = info.lecture.remark.stream_id
                        // The offset is in seconds, the server's ts minus device time; e.g. ts
                        // 1000 against a device time of 990 gives 10.
                        ServerTime.serverTimeOffset = info.ts - System.currentTimeMillis() / 1000
                        updateView()
                        // updateView can finish the activity for training-camp lectures, so the
                        // later loads are skipped in that case.
                        if (activity.isFinishing) return
                        loadMessages(info)
                        loadRecommendations(info.lecture.id)
                        loadAccountList()
                        startPlayback(info.lecture.id)
                    }

                    override fun onFailure(ex: ApiException) {
                        when (ex.code) {
                            403 -> {
                                // On 403 the screen closes and the lecture detail page opens for
                                // the stored lectureId.
                                activity.finish()
                                LectureDetailActivity.start(activity, this@LiveLectureStudentHelper.lectureId!!.toInt())
                            }
                            404 -> {
                                // On 404 the toast and finish run on the main thread after a 300
                                // ms delay.
                                Observable.timer(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext(object : Consumer<Long> {
                                            override fun accept(aLong: Long?) {
                                                ToastUtil.showError(activity, "课程被删除了~")
                                                activity.finish()
                                            }
                                        })
                                        .subscribe()
                            }
                            else -> {
                                // Any other code gets the default failure handling and then the
                                // activity's error view.
                                super.onFailure(ex)
                                activity.showError()
                            }
                        }
                    }
                })
    }

    private fun loadAccountList() {
        ApiService.getInstance().baseAccountList
                .subscribe(object : Consumer<MutableList<BaseAccountModel>> {
                    override fun accept(list: MutableList<BaseAccountModel>) {
                        accountList.clear()
                        // The received list is shuffled before it is copied in; errors go to an
                        // empty consumer, so the previous list stays.
                        Collections.shuffle(list)
                        accountList.addAll(list)
                    }
                }, Consumer<Throwable> { })
    }

    private fun updateView() {
        activity.showUserInfo(classroomInfo)
        updateLectureStatus()
        // updateLectureStatus may have finished the activity, which skips the play URL request.
        if (activity.isFinishing) return
        loadPlayUrl()
    }

    fun updateLectureStatus() {
        // A training-camp lecture shows an error and closes without setting a status.
        if (classroomInfo!!.lecture.from == "training_camp") {
            ToastUtil.showError(activity, "当前版本不支持训练营的课程，请留意APP最新版本")
            activity.finish()
            return
        }
        // 257: not started yet, 258: in progress, 259: closed or not available
        var state = 259
        when (classroomInfo!!.lecture.status) {
            "closed", "approved" -> if (!(classroomInfo!!.lecture.remark.class_close_timestamp < ServerTime.formatServerTime().toDouble() * 1000.0)) {
                state = if (classroomInfo!!.lecture.start_timestamp * 1000.0 > ServerTime.formatServerTime().toDouble() * 1000.0) 257 else 258
            }
            "draft", "deleted" -> state = 259
        }

        lectureStatus = state
        activity.showStateInfo(classroomInfo, lectureStatus)
    }

    private fun loadMessages(info: ClassroomInfo) {
        ApiService.getInstance()
                .getLiveMessages(lectureId!!.toInt())
                .subscribe(LiveMessageObserver(activity, activity, false, this, info))
    }

    private fun loadRecommendations(lectureId: Int) {
        ApiService.getInstance().getLiveRecommend(lectureId, 0)
                .subscribe(object : ToastDialogObserver<LiveRecommendModel>(activity) {
                    override fun onResult(model: LiveRecommendModel) {
                        // Applied on the main thread after 150 ms; clearing first keeps ids from
                        // an earlier load out of the set.
                        AndroidSchedulers.mainThread().scheduleDirect({
                            recommendIds.clear()
                            for (recommendObj in model.recommend_objs) {
                                val meta = recommendObj.meta
                                if (meta != null) {
                                    recommendIds.add(meta.id)
                                }
                            }
                            // Passes -1, the total, and a flag that is true when the total is zero
                            // or less.
                            activity.updateRecommendIcon(-1, model.total, model.total <= 0)
                        }, 150, TimeUnit.MILLISECONDS)
                    }

                    override fun onFailure(e: ApiException?) {}
                })
    }

    fun isRecommended(lectureId: Int): Boolean {
        return recommendIds.contains(lectureId)
    }

    /**
     * Builds both player models from the info, gives each the same audio list, sets play mode 6,
     * registers the models with the player and reapplies the player's current speed.
     */
    internal fun playAudioList(info: ClassroomInfo, bgPlayerAudios: List<BgPlayerAudio>) {
        val model = LectureActionHelper.buildBgPlayerModel(info)
        model?.audioList = bgPlayerAudios
        val audioModel = LectureActionHelper.buildLectureAudioModel(info)
        audioModel?.audios = bgPlayerAudios
        val bgPlayerHelper = BgPlayerHelper.getInstance()
        bgPlayerHelper.setPlayMode(6)

        BgPlayerHelper.getInstance().setCurrentLecture(audioModel)
        BgPlayerHelper.getInstance().setCurrentModel(model)
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().playSpeed, false)
        BgPlayerHelper.getInstance().setCurrentLectureModel(model)
    }

    private fun startPlayback(lectureId: Int) {
        if (classroomInfo == null)
            return
        // With no lecture object the room falls back to "v1_" plus the id; otherwise the lecture's
        // chatroom is used.
        val room = if (classroomInfo!!.lecture == null) "v1_" + lectureId else classroomInfo!!.lecture.chatroom
        BgPlayerHelper.getInstance().startSocketService(lectureId, room)
        // The visitor notice is posted only after the socket service has been started.
        sendVisitorMessage()
    }

    private fun loadPlayUrl() {
        if (classroomInfo == null)
            return
        // Without a video file id the live stream URL is requested, unless the status is 259; with
        // an id the video file is fetched whatever the status.
        if (classroomInfo!!.lecture.qcloud_video_file_id == null) {
            if (lectureStatus != 259) {
                ApiService.getInstance()
                        .getPlayUrl(lectureId!!.toInt(), streamId!!, "1.0")
                        .subscribe(PlayUrlObserver(activity, activity, false, this))
            }
        } else {
            ApiService.getInstance()
                    .getVideoFile(classroomInfo!!.lecture.qcloud_video_file_id!!, true)
                    .subscribe(VideoFileObserver(activity, activity, false, this))
        }
    }

    fun showCommentPopup() {
        // Created once and reused for later calls, with this helper attached.
        if (commentPopup == null) {
            commentPopup = CommentStudentPopup.newInstance().apply {
                setLectureHelper(this@LiveLectureStudentHelper)
            }
        }
        commentPopup?.show(activity.supportFragmentManager)
    }

    fun followLiveroom() {
        val fetchParams = HashMap<String, Any>()
        fetchParams["fr"] = "room"
        // The lectureId string goes in as chatid, and the follow targets the liveroom id.
        fetchParams["chatid"] = lectureId!!

        ApiService.getInstance().postFollowLiveroom(classroomInfo!!.liveroom.id, fetchParams)
                .subscribe(object : LoadingObserver<Any>(activity) {
                    override fun onResult(o: Any) {
                        ToastUtil.showSuccess(activity, activity.getString(R.string.followed_liveroom_tips))
                        // On success marks the user as a fan locally, refreshes the subscribe
                        // view, then posts the lecture id in a bundle with tag 3.
                        classroomInfo?.role?.setIs_fans(true)
                        activity.updateSubscribeStatus()
                        sendLectureIdEvent()
                    }
                })
    }

    private fun sendLectureIdEvent() {
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId!!.toInt())
        EventBus.getDefault().post(TaggedValueBox(3, bundle))
    }

    fun updateOptions(option: Option) {
        // Only the discuss and reward flags are copied; the options stay unchanged when
        // classroomInfo or its options are null.
        classroomInfo?.options?.setCan_discuss(option.isCan_discuss)
        classroomInfo?.options?.setCan_reward(option.isCan_reward)
    }
}
