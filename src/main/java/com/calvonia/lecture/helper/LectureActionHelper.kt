/*
 * Groups the actions of the lecture screens in one singleton: starting audio or video downloads,
 * filling a channel card, following live rooms, the share panel and its item actions, discussion,
 * comment, favourite, consult and check-in requests, and the background player's audio models and
 * playback positions. Most requests go through ApiService and subscribe with LoadingObserver or
 * ToastDialogObserver. Results reach the caller only through the lambdas passed in. The favourite,
 * delete-discussion and live-status paths also post tagged events on the EventBus. The audio
 * helpers read the current lecture, list and message id from BgPlayerHelper at call time. The
 * object holds no mutable state of its own, but some callbacks change the models handed to them.
 */
package com.calvonia.lecture.helper

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.network.LectureEventReporter
import com.calvonia.R
import com.calvonia.account.fragment.BindPhoneDialogFragment
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.base.util.AudioUtil
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.cache.activity.MyDownloadActivity
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.model.DownloadInfo
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.activity.ComplainWebActivity
import com.calvonia.channel.model.ChannelModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.NoteListModel
import com.calvonia.classroom.model.PPTS
import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.lecture.model.DiscussModel
import com.calvonia.lecture.model.LectureAudioModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.media.activity.PictureViewPagerActivity
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.network.exception.ApiException
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.player.model.BgPlayerModel
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.room.helper.LiveroomHelper
import com.calvonia.settings.activity.GeneralSettingActivity
import com.calvonia.share.ShareHelper
import com.calvonia.share.activity.ShareCardActivity
import com.calvonia.share.adapter.SharePanelAdapter
import com.calvonia.share.model.BaseShareItemModel
import com.calvonia.share.model.ShareOptions
import com.calvonia.share.widget.SharePanelDialog
import com.calvonia.util.isAuthor
import com.calvonia.util.getLectureId
import com.calvonia.util.isResellDescNeeded
import com.calvonia.util.isLecturerNotManager
import com.calvonia.util.formatPopularText
import com.calvonia.util.loadBg
import com.calvonia.util.copyText
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.utils.NotificationPermissionHelper
import com.util.string.SpanStringUtil
import com.util.toast.ToastUtil
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.makeramen.roundedimageview.RoundedImageView
import com.widget.dialog.CustomDialog
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.util.Locale

object LectureActionHelper {
    val myTabLabel: String = "我的心得"
    val selectedTabLabel: String = "精选心得"
    val studyTabLabel: String = "学习心得"
    /**
     * Action values sent as the "action" field by changeDiscussState. Its success handler matches
     * on these same constants to update the discussion's flags locally, so a new action needs both
     * a value here and a branch there.
     */
    val topAction: String = "top"
    val cancelTopAction = "cancel_top"
    val cancelFilteredAction = "cancel_filtered"

    /**
     * 下载课程音频或视频
     */
    fun downloadLecture(context: BaseActivity, model: LectureInfoModel? = null, mediaModel: QCVideoFileModel? = null): Boolean {
        // Returns true only when the caller ends up on the download list, either because the
        // lecture is already cached or because a task was added while downloads are allowed on the
        // current network. A null model, or an activity whose canDownload() is false, returns
        // false with no message. A user for whom isAuthor() is false gets the error toast at the
        // end.
        if (model == null) return false
        if (!context.canDownload()) return false
        val authorized = model.isAuthor()
        // The downloader connection is requested before any branch, so it is made even when the
        // user lacks rights and the method then returns false.
        DownloadManager.getInstance().connectDownloader()
        if (authorized) {
            val alreadyCached = DownloadManager.getInstance().isLectureCached(model.getLectureId())

            // will just start MyDownloadActivity if already cached
            if (alreadyCached) {
                MyDownloadActivity.start(context)
                return true
            }
            // The mode string picks the media source. "video" needs both video_info on the model
            // and a non-empty play_url on mediaModel. "audio" needs a non-empty
            // audio_info.audio_url. Any other mode returns false without a toast.
            return when (model.lecture.lecture_mode) {
                "video" -> {
                    when {
                        // mediaModel is optional in the signature, but for video lectures a null
                        // mediaModel, or one without a play URL, yields the warning toast and
                        // false.
                        model.video_info == null || mediaModel?.play_url == null || TextUtils.isEmpty(mediaModel.play_url) ->
                            ToastUtil.showWarning(context, "暂时没有可下载的课件", Toast.LENGTH_SHORT).let { false }
                        alreadyCached.not() -> {
                            val videoDownload = DownloadManager.getInstance().createVideoDownload(context, model, false, mediaModel)
                            addDownloadTask(context, videoDownload)
                        }
                        else -> {
                            MyDownloadActivity.start(context)
                            true
                        }
                    }
                }
                "audio" -> {
                    when {
                        model.audio_info == null || model.audio_info.audio_url == null || TextUtils.isEmpty(model.audio_info.audio_url) ->
                            ToastUtil.showWarning(context, "暂时没有可下载的课件", Toast.LENGTH_SHORT).let { false }
                        alreadyCached.not() -> {
                            val audioDownload = DownloadManager.getInstance().createDownload(context, model, true)
                            addDownloadTask(context, audioDownload)
                        }
                        else -> {
                            MyDownloadActivity.start(context)
                            true
                        }
                    }
                }
                else -> false
            }
        }
        // Reached only when isAuthor() is false. This toast uses the application context rather
        // than the activity.
        ToastUtil.showError(context.applicationContext, "您没有权限下载该课程，请先购买~", Toast.LENGTH_SHORT)
        return false
    }

    /**
     * Evaluates to a Boolean for downloadLecture. It is false with an error toast when
     * DownloadManager returned no DownloadInfo. It is false after showing the Wi-Fi dialog when
     * the device is not on Wi-Fi and the "key_allow_mobile_data_download" preference is off (read
     * with default false). Otherwise it is true, after a success toast and opening
     * MyDownloadActivity.
     */
    private fun addDownloadTask(activity: Context, downloadInfo: DownloadInfo?) =
            when {
                downloadInfo == null -> ToastUtil.showError(activity, "添加下载失败！", Toast.LENGTH_SHORT).let { false }
                else -> {
                    // The download icon on the recording screen is switched as soon as a
                    // DownloadInfo exists, before the network check, so it changes even when the
                    // Wi-Fi dialog is shown next.
                    if (activity is RecordLectureV2Activity) {
                        activity.downloadItem?.setIcon(R.drawable.icon_channel_down_ok)
                    }
                    if (NetworkUtil.isWifi(activity) || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false)) {
                        ToastUtil.showSuccess(activity, "添加下载成功！", Toast.LENGTH_SHORT)
                        MyDownloadActivity.start(activity)
                        true
                    } else {
                        showWifiDialog(activity)
                        false
                    }
                }
            }

    private fun showWifiDialog(activity: Context) {
        // Shown when addDownloadTask refuses to proceed off Wi-Fi; the positive button opens
        // GeneralSettingActivity.
        CustomDialog.Builder(activity)
                .setTitle("下载提示")
                .setContent(R.string.string_go_wifi_setting)
                .setNegativeText("取消")
                .setPositiveText("去设置")
                .setPositiveListener(CustomDialog.ButtonClickListener { _, _ -> GeneralSettingActivity.start(activity) })
                .show()
    }

    fun bindChannelCard(parent: ViewGroup?, channel: ChannelModel) {
        // Fills a channel card layout in place. parent must contain views with the four ids looked
        // up below; a null parent makes this a no-op.
        parent ?: return
        val ivChannelCover = parent.findViewById<RoundedImageView>(R.id.iv_channel_cover)
        val tvChannelInfoPopular = parent.findViewById<TextView>(R.id.tv_channel_info_popular)
        val tvChannelInfoTitle = parent.findViewById<TextView>(R.id.tv_channel_info_title)
        val tvChannelInfoUpdateCount = parent.findViewById<TextView>(R.id.tv_channel_info_update_count)
        tvChannelInfoPopular.text = channel.popular.formatPopularText(parent.context, 6)
        tvChannelInfoTitle.text = channel.name
        tvChannelInfoUpdateCount.text = channel.channel_lecture_count.formatPopularText(parent.context, 7)
        ivChannelCover.loadBg(channel.cover_url)
    }

    fun unfollowLiveroom(context: Context, liveroomId: Int, onSuccess: () -> Unit) {
        LiveroomHelper.unfollowLiveroom(context, liveroomId, onSuccess)
    }

    fun followLiveroom(context: Context, liveroomId: Int, onSuccess: () -> Unit) {
        // Wraps the caller's callback so that the notification permission dialog is offered right
        // after a successful follow. unfollowLiveroom above passes its callback through unchanged.
        LiveroomHelper.followLiveroom(context, liveroomId, onSuccess = {
            onSuccess()
            NotificationPermissionHelper.showDialog(context)
        })
    }

    //region 显示分享Dialog
    fun showShareDialog(mContext: BaseActivity, lectureInfo: LectureInfoModel) {
        // The resell flag depends on the "is_new_resell" extra of the launching intent, read with
        // a false default. The same flag later decides whether shares carry the resell title.
        val showResell = lectureInfo.isResellDescNeeded(mContext.intent.getBooleanExtra("is_new_resell", false))
        val isUcSelf = lectureInfo.isLecturerNotManager()
        val isCSB = lectureInfo.role?.isIs_relayer == true
        val fshareList: List<BaseShareItemModel>?
        if (!isUcSelf && !isCSB)
            fshareList = when (lectureInfo.channel) {
                null -> ShareHelper.buildFavoriteList(lectureInfo.role?.isIs_favorited
                        ?: false)
                else -> {
                    if (lectureInfo.channel.id == 0)
                        ShareHelper.buildFavoriteList(lectureInfo.role?.isIs_favorited
                                ?: false)
                    else
                        ShareHelper.buildShareList(true, true, true, lectureInfo.role?.isIs_favorited
                                ?: false, true, true)
                }
            }
        else
            fshareList = null
        // The dialog exists before its listener is attached and is shown only afterwards, so the
        // favourite branches below can call updateFavouriteState on it.
        val shareDialog = SharePanelDialog(mContext, isUcSelf, showResell, ShareHelper.buildShareItemList(showResell), fshareList)
        shareDialog.listener = object : SharePanelDialog.SharePanelListener {
            override fun getDescription(): SpannableStringBuilder? {
                // The discount is money * percent / 10000, printed with two decimals. For example,
                // money 9900 and percent 20 give 19.8 and the text "19.80". The same product is
                // the argument to the invite_resell format, and SpanStringUtil.highlight colours
                // the showDiscount part of the result.
                val showDiscount = String.format(Locale.getDefault(), "%.2f", lectureInfo.resell.money * lectureInfo.resell.percent / 10000f)
                return SpannableStringBuilder(SpanStringUtil.highlight(mContext, mContext.getString(R.string.invite_resell, lectureInfo.resell.money * lectureInfo.resell.percent / 10000f), showDiscount, R.color.share_panel_discount_money_color))
            }

            override fun onItemClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Clicks are handled only for a SharePanelAdapter with a non-empty list. The item
                // at position is cast to BaseShareItemModel, and its platform string picks the
                // action. Any string not matched below is passed to shareLecture as the share
                // platform.
                if (adapter is SharePanelAdapter && adapter.data != null && adapter.data.size > 0) {
                    val item = adapter.data[position] as BaseShareItemModel
                    when (item.platform) {
                        "Liveroom" -> openLiveroomDetail(mContext, lectureInfo)
                        "Channel" -> openChannelDetail(mContext, lectureInfo.channel.id)
                        "favourites" -> {
                            // The current state is read from the lecture's role. Both the model
                            // flag and the panel icon are flipped only inside the success
                            // callback, so a failed request leaves both unchanged.
                            if (lectureInfo.role?.isIs_favorited == true) {
                                unfavoriteLecture(mContext, lectureInfo.getLectureId()) {
                                    lectureInfo.role.isIs_favorited = false
                                    shareDialog.updateFavouriteState(false)
                                }
                            } else {
                                favoriteLecture(mContext, lectureInfo.getLectureId()) {
                                    lectureInfo.role.isIs_favorited = true
                                    shareDialog.updateFavouriteState(true)
                                }
                            }
                        }
                        "consult" -> showConsultDialog(mContext, lectureInfo)
                        "CopyLink" -> copyShareUrl(mContext, lectureInfo.share_info.share_url)
                        "complain" -> openComplainPage(mContext, lectureInfo.getLectureId())
                        "SHARE_CARD" -> {
                            mContext.startActivity(ShareCardActivity.newIntent(mContext, "lecture", lectureInfo.getLectureId()))
                        }
                        "WXMiniPath" -> {
                            shareWechatMiniProgram(mContext, lectureInfo, showResell)
                        }
                        else -> shareLecture(mContext, lectureInfo, showResell, item.platform)
                    }
                }
            }
        }
        shareDialog.showPanel(true)
    }

    private fun shareLecture(activity: BaseActivity, model: LectureInfoModel, showResell: Boolean, platform: String?) {
        // The share text is the subtitle, or the share description when the subtitle is empty.
        // Either one is replaced by share_default_text when it has fewer than 5 characters; for
        // example, a subtitle "abc" falls back to the default text.
        val description = when {
            TextUtils.isEmpty(model.lecture.subtitle) -> model.share_info.share_description
            else -> model.lecture.subtitle
        }.let { if (it.length < 5) activity.getString(R.string.share_default_text) else it }
        // The custom share title carries the resell discount only when showResell is set and the
        // lecture has a resell object; otherwise it stays null. With money 9900 and percent 20,
        // the format argument is 19.8.
        val discount = if (showResell && model.resell != null) activity.getString(R.string.invite_resell, model.resell.money * model.resell.percent / 10000f) else null
        ShareHelper.getInstance().shareTo(
                ShareOptions.ShareBuilder()
                        .setPlatform(platform)
                        .setDiyShareTitle(discount)
                        .setTitle(model.lecture.name)
                        .setTitleUrl(model.share_info.share_url)
                        .setText(description)
                        .setSilent(false)
                        .setSite(activity.getString(R.string.app_name))
                        .setImageUrl(model.share_info.share_icon)
                        .setUrl(model.share_info.share_url)
                        .setSiteUrl(model.share_info.share_url)
                        .builder())
    }

    fun shareWechatMiniProgram(mContext: BaseActivity, lectureInfo: LectureInfoModel, showResell: Boolean) {
        // Shares through the "csb" platform with a mini-program path derived from the share URL,
        // so share_url must have a path accepted by toMiniProgramPath. Unlike shareLecture, no
        // description text is set.
        ShareHelper.getInstance().shareTo(
                ShareOptions.ShareBuilder()
                        .setDiyShareTitle(if (showResell) mContext.getString(R.string.invite_resell, lectureInfo.resell.money * lectureInfo.resell.percent / 10000f) else null)
                        .setTitle(lectureInfo.lecture.name)
                        .setTitleUrl(lectureInfo.share_info.share_url)
                        .setSilent(false)
                        .setSite(mContext.getString(R.string.app_name))
                        .setImageUrl(lectureInfo.share_info.share_icon)
                        .setUrl(lectureInfo.share_info.share_url)
                        .setWXMiniPath(toMiniProgramPath(lectureInfo.share_info.share_url))
                        .setWXMiniType(0)
                        .setPlatform("csb")
                        .builder())
    }

    fun toMiniProgramPath(h5url: String): String {
        val uri = Uri.parse(h5url)
        // 取链接路径的最后一段作为 channelId
        val paths = uri.path!!.split("\\/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // For a path "/lecture/detail/123/", the split gives "", "lecture", "detail", "123", "".
        // dropLastWhile removes the trailing empty entry, and the result is
        // "pages/channel/channel?channelId=123". A URL with no path makes the !! throw. A path
        // with no non-empty segment leaves the array empty, so the index throws.
        return "pages/channel/channel?channelId=" + paths[paths.size - 1]
    }

    fun openComplainPage(mContext: BaseActivity, lectureId: Int) {
        val url = mContext.getString(R.string.url_complain_web, ApiConfig.H5_BASE_URL, "lecture", lectureId)
        ComplainWebActivity.start(mContext, url)
    }

    fun copyShareUrl(mContext: BaseActivity, shareUrl: String) {
        copyText(mContext, shareUrl)
    }

    fun openLiveroomDetail(mContext: BaseActivity, model: LectureInfoModel?) {
        model ?: return
        // The source live room, when present, takes priority over the lecture's own live room;
        // with neither set, nothing is opened. Invite parameters from the current intent are
        // forwarded, read with getMapExtraOrNull here but with getMapExtra in openChannelDetail.
        var liveroom = model.src_liveroom
        if (liveroom == null) {
            liveroom = model.liveroom
        }
        liveroom ?: return
        LiveroomDetailActivity.start(mContext, liveroom.id, InviteParamsUtil.getMapExtraOrNull(mContext.intent))
    }

    fun openChannelDetail(mContext: BaseActivity, channelId: Int) {
        ChannelDetailActivity.start(mContext, channelId, InviteParamsUtil.getMapExtra(mContext.intent))
    }
    //endregion
    //region  请求

    fun deleteDiscuss(mContext: Context, lectureId: Int, item: DiscussModel, onSuccess: () -> Unit) {
        // Runs its handler only after the request succeeds. The discussion id is first posted on
        // the EventBus under tag 2818, then onSuccess is called, so bus subscribers see the
        // deletion before the caller's callback.
        ApiService.getInstance().postActionSimple(lectureId, item.id)
                .subscribe(object : LoadingObserver<Any>(mContext, false, true) {
                    override fun onResult(result: Any) {
                        EventBus.getDefault().post(TaggedValueSlot(2818, item.id))
                        onSuccess()
                    }
                })
    }

    fun postComment(mContext: Context, lectureId: Int, comment: String, onSuccess: (isSuccess: Boolean) -> Unit) {
        // An empty comment shows a warning and returns without calling onSuccess, so a caller
        // waiting for a result gets no callback in that case.
        if (TextUtils.isEmpty(comment)) {
            ToastUtil.showWarning(mContext, mContext.getString(R.string.comment_cannot_be_empty))
            return
        }
        val updateMap = HashMap<String, Any>()
        updateMap["content"] = comment
        updateMap["is_ask"] = false
        // Posted with "is_ask" false. onSuccess receives true only when HttpResult reports
        // success. A failed result reports false, and so does a failure exception, after the
        // observer's own handling in super.
        ApiService.getInstance().postSignedForm(lectureId, updateMap)
                .subscribe(object : LoadingObserver<HttpResult<Any>>(mContext) {
                    override fun onResult(result: HttpResult<Any>) {
                        if (result.isSuccess) {
                            onSuccess(true)
                        } else {
                            onSuccess(false)
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        super.onFailure(e)
                        onSuccess(false)
                    }
                })
    }

    fun replyDiscuss(mContext: Context, lectureId: Int, comment: String, isAnswer: Boolean, item: DiscussModel, onSuccess: (model: DiscussModel) -> Unit) {
        val updateMap = HashMap<String, Any>()
        updateMap["content"] = comment
        // The quoted discussion id is added only for answers, as a string; a plain reply sends the
        // content alone.
        if (isAnswer) {
            updateMap["quote_discuss_id"] = item.id.toString()
        }
        ApiService.getInstance().sendDiscuss(lectureId, updateMap)
                .subscribe(object : ToastDialogObserver<Map<String, DiscussModel>>(mContext) {
                    override fun onResult(result: Map<String, DiscussModel>) {
                        // onSuccess and the toast happen only when the response map contains a
                        // "discuss" entry. The empty onFailure override means nothing is called
                        // back on error.
                        val model = result["discuss"]
                        if (model != null) {
                            onSuccess(model)
                            ToastUtil.showSuccess(mContext, "回复成功")
                        }
                    }

                    override fun onFailure(ex: ApiException) {}
                })
    }

    fun changeDiscussState(mContext: Context, action: String, lectureId: Int, discussId: Int, item: DiscussModel, onSuccess: () -> Unit) {
        val updateMap = HashMap<String, Any>()
        updateMap["action"] = action
        ApiService.getInstance().postAction(discussId, lectureId, updateMap)
                .subscribe(object : ToastDialogObserver<Any>(mContext, true) {
                    override fun onResult(result: Any) {
                        // Local flags mirror the server action. Top also marks the item filtered,
                        // cancel-filtered clears both filtered and top, and cancel-top clears only
                        // top. An action outside these constants changes no flags but still
                        // reaches onSuccess.
                        when (action) {
                            cancelFilteredAction -> {
                                item.setIs_filtered(false)
                                item.setIs_top(false)
                                ToastUtil.showSuccess(mContext, "取消精选成功", Toast.LENGTH_SHORT)
                            }
                            topAction -> {
                                item.setIs_filtered(true)
                                item.setIs_top(true)
                                ToastUtil.showSuccess(mContext, "顶置心得成功", Toast.LENGTH_SHORT)
                            }
                            cancelTopAction -> {
                                item.setIs_top(false)
                                ToastUtil.showSuccess(mContext, "取消顶置成功", Toast.LENGTH_SHORT)
                            }
                        }
                        onSuccess()
                    }

                    override fun onFailure(ex: ApiException) {}
                })
    }

    fun loadLiveMessages(context: Context, lectureId: Int, onSuccess: (messageModel: LiveMessageModel) -> Unit) {
        // Fetches the live messages in one request capped at 2500 entries and hands the model to
        // onSuccess. No callback is given for a failed request.
        val updateMap = HashMap<String, Any>()
        updateMap["is_reverse"] = 0
        updateMap["limit"] = 2500
        ApiService.getInstance().getLiveMessages(lectureId, updateMap)
                .subscribe(object : LoadingObserver<LiveMessageModel>(context, false) {
                    override fun onResult(model: LiveMessageModel) {
                        onSuccess(model)
                    }
                })
    }

    fun loadPpts(context: Context, lectureId: Int, onSuccess: (ppts: PPTS) -> Unit) {
        // Sent with an empty parameter map. onSuccess receives the PPTS, and the empty onFailure
        // leaves errors without a callback.
        val updateMap = HashMap<String, Any>()
        ApiService.getInstance().getPpts(lectureId, updateMap)
                .subscribe(object : ToastDialogObserver<PPTS>(context) {
                    override fun onResult(ppts: PPTS) {
                        onSuccess(ppts)
                    }

                    override fun onFailure(ex: ApiException) {}
                })
    }

    fun loadNotes(context: Context, lectureId: Int, pageIndex: Int = 0, onSuccess: (model: NoteListModel) -> Unit) {
        // pageIndex defaults to 0 and is passed unchanged to getNoteList. The addDisposable
        // override only delegates to super.
        ApiService.getInstance().getNoteList(lectureId, pageIndex)
                .subscribe(object : ToastDialogObserver<NoteListModel>(context) {
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                    }

                    override fun onResult(model: NoteListModel) {
                        onSuccess(model)
                    }

                    override fun onFailure(e: ApiException?) {}
                })
    }
    //endregion

    //region 音频播放
    fun computeAudioPosition(position: Long, itemPlayerDuration: Long): Long {
        // Returns the playback position within the whole audio list, in the same unit as
        // getTotalAudioDuration; while live audio plays it is always 0. Otherwise it adds length *
        // 1000 for each voice before the current message, plus the current one's played share.
        // With lengths 10, 20 and 30 and the second playing at position 5000 of itemPlayerDuration
        // 20000, the result is 10000 + 0.25 * 1000 * 20 = 15000. If the current message id is not
        // in the list, every length is summed.
        if (BgPlayerHelper.getInstance().isLiveAudioPlaying) {
            return 0
        }
        var result: Long = 0
        val mediaList = BgPlayerHelper.getInstance().getAudioList()
        var notCount = true
        if (mediaList != null && mediaList.size > 0) {
            val msgId = BgPlayerHelper.getInstance().getCurrentMessageId()
            for (voice in mediaList) {
                if (notCount) {
                    if (msgId == voice.msgId) { //当前播放语音或者是播放完成的语音

                        notCount = false
                        // The ratio is computed as a Double. With itemPlayerDuration 0 it becomes
                        // infinite or NaN, which toLong turns into Long.MAX_VALUE or 0.
                        result += (position.toDouble() / itemPlayerDuration * 1000 * voice.length).toLong()
                    } else {
                        result += voice.length.toLong() * 1000
                    }
                } else { //第一个播放或完成语音的后面语音
                    // The flag flips at the current message, so the loop stops at the first
                    // element after it.
                    break
                }
            }
        }
        return result
    }

    fun getTotalAudioDuration(): Long {
        if (BgPlayerHelper.getInstance().isLiveAudioPlaying) {
            // While live audio plays, the player's maximum position is returned instead of a sum.
            // Otherwise each entry adds length * 1000; for example, lengths 10, 20 and 30 give
            // 60000, the total against which computeAudioPosition's 15000 is measured.
            return BgPlayerHelper.getInstance().getMaxPosition()
        }
        var result: Long = 0
        val mediaList = BgPlayerHelper.getInstance().getAudioList()
        if (mediaList != null && mediaList.size > 0) {
            for (model in mediaList) {
                result += (model.length * 1000).toLong()
            }
        }
        return result
    }

    fun addLectureAudioToPlaylist(mContext: Context, isButtonValid: Boolean, onStart: () -> Unit, onDisable: (() -> Unit)?) {
        val currentModel = BgPlayerHelper.getInstance().currentLecture
        val audios = currentModel.audios
        when {
            // Playback needs a non-empty list whose first entry has a URL; only the first entry's
            // URL is checked. onStart runs even when isButtonValid is false, so the caller's UI
            // changes without playback starting.
            AudioUtil.hasAudios(audios) && AudioUtil.hasUrl(audios[0]) -> {
                onStart()
                if (isButtonValid)
                    BgPlayerHelper.getInstance().playLiveAudios(audios)
            }
            else -> {
                onDisable?.invoke()
                ToastUtil.showNormal(mContext, "当前课程暂无音频")
            }
        }
    }

    fun playLectureAudio(mContext: Context, isButtonValid: Boolean, chapterPosition: Int, onStart: () -> Unit, onDisable: (() -> Unit)?) {
        val currentModel = BgPlayerHelper.getInstance().currentLecture
        val audios = currentModel?.audios
        // Only the presence of audios is checked here, not their URLs. chapterPosition must be a
        // valid index into the list, and the message id at that index is passed to playAudioList
        // along with the whole list.
        when {
            !AudioUtil.hasAudios(audios) -> {
                ToastUtil.showNormal(mContext, "当前课程暂无音频")
                onDisable?.invoke()
            }
            else -> {
                onStart()
                if (isButtonValid)
                    BgPlayerHelper.getInstance().playAudioList(audios, audios!![chapterPosition].msgId)
            }
        }
    }

    fun buildBgPlayerModel(classroomInfo: ClassroomInfo): BgPlayerModel? {
        // Returns null when the classroom has no lecture. The single audio and the list are
        // cleared, the timestamp is the current wall-clock time, and liveAudio is set only for
        // image mode "audio".
        if (classroomInfo.lecture == null) return null
        val bgPlayerModel = BgPlayerModel()
        bgPlayerModel.lectureName = classroomInfo.lecture.name
        bgPlayerModel.lectureId = classroomInfo.lecture.id
        bgPlayerModel.cover = classroomInfo.lecture.cover_url
        bgPlayerModel.ts = System.currentTimeMillis()
        bgPlayerModel.lectureType = classroomInfo.lecture.lecture_type
        bgPlayerModel.lectureMode = classroomInfo.lecture.lecture_mode
        bgPlayerModel.imageMode = classroomInfo.lecture.image_mode
        bgPlayerModel.audio = null
        bgPlayerModel.audioList = null
        bgPlayerModel.liveAudio = buildLiveAudio(classroomInfo)
        return bgPlayerModel
    }

    fun buildLectureAudioModel(classroomInfo: ClassroomInfo): LectureAudioModel? {
        // Always returns a new model whose lecture, access, role, share and resell fields are
        // assigned from the classroom, so the nullable return type never carries null here.
        val lectureAudioModel = LectureAudioModel()
        lectureAudioModel.lecture = classroomInfo.lecture
        lectureAudioModel.channel_access = classroomInfo.channel_access
        lectureAudioModel.lecture_access = classroomInfo.lecture_access
        lectureAudioModel.role = classroomInfo.role
        lectureAudioModel.share_info = classroomInfo.share_info
        lectureAudioModel.resell = classroomInfo.resell
        return lectureAudioModel
    }

    fun previewPptPictures(mContext: Context, urls: ArrayList<String>, defImageId: Int, hasOperation: Boolean = true) {
        PictureViewPagerActivity.startFromPPt(mContext, urls, defImageId, hasOperation)
    }

    fun buildBgPlayerModelWithAudios(lectureInfo: LectureInfoModel, list: List<BgPlayerAudio>? = null): BgPlayerModel? {
        // Same fields as buildBgPlayerModel but read from a LectureInfoModel, and audioList takes
        // the given list; the default null leaves it null.
        if (lectureInfo.lecture == null) return null
        val bgPlayerModel = BgPlayerModel()
        bgPlayerModel.lectureName = lectureInfo.lecture.name
        bgPlayerModel.lectureId = lectureInfo.lecture.id
        bgPlayerModel.cover = lectureInfo.lecture.cover_url
        bgPlayerModel.ts = System.currentTimeMillis()
        bgPlayerModel.lectureType = lectureInfo.lecture.lecture_type
        bgPlayerModel.lectureMode = lectureInfo.lecture.lecture_mode
        bgPlayerModel.imageMode = lectureInfo.lecture.image_mode
        bgPlayerModel.audio = null
        bgPlayerModel.audioList = list
        bgPlayerModel.liveAudio = buildLiveAudioFromInfo(lectureInfo)
        return bgPlayerModel
    }

    fun buildLectureAudioModelFromInfo(lectureInfo: LectureInfoModel): LectureAudioModel? {
        val lectureAudioModel = LectureAudioModel()
        lectureAudioModel.lecture = lectureInfo.lecture
        lectureAudioModel.channel_access = lectureInfo.channel_access
        lectureAudioModel.lecture_access = lectureInfo.lecture_access
        lectureAudioModel.role = lectureInfo.role
        lectureAudioModel.share_info = lectureInfo.share_info
        lectureAudioModel.resell = lectureInfo.resell
        return lectureAudioModel
    }

    private fun buildLiveAudio(info: ClassroomInfo): BgPlayerAudio? {
        // Only lectures whose image_mode is "audio" get a live audio entry, built with message id
        // -1000 from the lecture's play URL and length. Other modes return null.
        return if ("audio" == info.lecture.image_mode)
            BgPlayerAudio(-1000, info.lecture.audio_play_url, info.lecture.audio_length)
        else
            null
    }

    private fun buildLiveAudioFromInfo(info: LectureInfoModel): BgPlayerAudio? {
        // Same rule as buildLiveAudio, read from a LectureInfoModel.
        return if ("audio" == info.lecture.image_mode)
            BgPlayerAudio(-1000, info.lecture.audio_play_url, info.lecture.audio_length)
        else
            null
    }

    fun toBgPlayerAudios(audios: ArrayList<IMMessage>?): List<BgPlayerAudio> {
        // Keeps only messages of type "voice", in list order. Each entry uses the string form of
        // the message content as the URL, and the meta length truncated to Int, or 0 when meta is
        // null. For example, messages of types voice, text and voice yield two entries. A null or
        // empty input returns an empty list, never null.
        val result = ArrayList<BgPlayerAudio>()
        if (audios == null || audios.size == 0) return result
        for (j in 0 until audios.size) {
            val message = audios[j]
            if ("voice" == message.type)
                result.add(BgPlayerAudio(message.id, message.content.toString(), if (message.meta == null) 0 else message.meta.length.toInt()))
        }
        return result
    }


    //endregion

    private fun postFavoriteEvent(lectureId: Int, isFavorite: Boolean) {
        //update favorite stat
        val favoriteBundle = Bundle()
        favoriteBundle.putInt("lecture_id", lectureId)
        favoriteBundle.putBoolean("selected", isFavorite)
        // Subscribers receive a Bundle holding "lecture_id" and "selected" under tag 36.
        // favoriteLecture and unfavoriteLecture post it before running their callbacks.
        EventBus.getDefault().post(TaggedValueBox(36, favoriteBundle))
    }

    fun setLiveStatus(context: Context, liveroomId: Int, lectureId: Int, status: String, anchorId: Int) {
        // The anchor's account id is sent as a string.
        ApiService.getInstance().postLiveStatus(liveroomId, lectureId, status, anchorId.toString())
                .subscribe(object : ToastDialogObserver<Any>(context, false) {
                    override fun onResult(t: Any) {
                        // Only "attend" counts as starting the live session. Every other status is
                        // treated as closing and posts the lecture id as a string on the bus.
                        if (status == "attend") {
                            ToastUtil.showSuccess(context, "开始直播成功")
                            // The success handler casts context to Activity for the reporter in
                            // both branches, so callers must pass an Activity.
                            LectureEventReporter.report(context as Activity, "lv_start_ok", lectureId)
                        } else {
                            EventBus.getDefault().post(TaggedValueBox(49, lectureId.toString()))
                            LectureEventReporter.report(context as Activity, "lv_close_ok", lectureId)
                        }
                    }

                    override fun onFailure(e: ApiException?) {}
                })
    }

    //region 绑定手机
    fun checkBindPhone(baseActivity: BaseActivity, info: ClassroomInfo?) {
        // The account check runs only for a manager whose live room has isIs_pass false; a null
        // info does nothing.
        if (info != null)
            if (info.role.isIs_manager && !info.liveroom.isIs_pass) {
                ApiService.getInstance().getAccountInfo()
                        .subscribe(object : ToastDialogObserver<BaseAccountModel>(baseActivity, false) {
                            override fun onResult(baseAccountModel: BaseAccountModel) {
                                val fragmentManager = baseActivity.supportFragmentManager
                                // The dialog is looked up by its tag so that repeated checks do
                                // not stack copies. An unvalidated phone shows it once, and a
                                // validated one dismisses any copy already showing.
                                val bindPhoneDialog = fragmentManager.findFragmentByTag("BindPhoneDialogFragment") as BindPhoneDialogFragment?
                                if (!baseAccountModel.telephone_validate) {
                                    if (bindPhoneDialog == null)
                                        BindPhoneDialogFragment().show(fragmentManager, "BindPhoneDialogFragment")
                                } else {
                                    bindPhoneDialog?.dismiss()
                                }
                            }

                            override fun onFailure(ex: ApiException) {}
                        })
            }
    }
    //endregion

    fun signIn(context: Context, item: IMMessage, lectureId: Int): Boolean {
        // Returns true as soon as the request is subscribed, before the server answers. Success
        // only reports the "signIn" event, and failures produce no callback.
        val updateMap = HashMap<String, Any>()
        // The request carries the timestamp from ServerTime.formatServerTime().
        updateMap["ts"] = ServerTime.formatServerTime()
        ApiService.getInstance().createCheckin(lectureId, updateMap)
                .subscribe(object : ToastDialogObserver<Any>(context) {
                    override fun onResult(t: Any) {
                        LectureEventReporter.reportMessageSent(lectureId, "signIn", "live_v")
                    }

                    override fun onFailure(ex: ApiException) {}
                })
        return true
    }

    fun favoriteLecture(mContext: BaseActivity, lectureId: Int, onSuccess: () -> Unit) {
        val updateMap = HashMap<String, Any>()
        updateMap["type"] = "lecture"
        updateMap["lecture_id"] = lectureId
        ApiService.getInstance().saveFavourite(updateMap)
                .subscribe(object : ToastDialogObserver<Any>(mContext) {
                    override fun onResult(t: Any) {
                        // The favourite event goes out before onSuccess, so bus subscribers and
                        // the caller both see the new state before the toast appears.
                        postFavoriteEvent(lectureId, true)
                        onSuccess()
                        ToastUtil.showSuccess(mContext, "收藏成功")
                    }

                    override fun onFailure(ex: ApiException) {}
                })
    }

    fun unfavoriteLecture(mContext: BaseActivity, lectureId: Int, onSuccess: () -> Unit) {
        val updateMap = HashMap<String, Any>()
        updateMap["type"] = "lecture"
        updateMap["lecture_id"] = lectureId
        ApiService.getInstance().removeFavourite(updateMap)
                .subscribe(object : ToastDialogObserver<Any>(mContext) {
                    override fun onResult(t: Any) {
                        // Mirrors favoriteLecture, posting the event with false before onSuccess
                        // and the toast.
                        postFavoriteEvent(lectureId, false)
                        onSuccess()
                        ToastUtil.showSuccess(mContext, "取消收藏")
                    }

                    override fun onFailure(ex: ApiException) {}
                })
    }

    private fun showConsultDialog(mContext: BaseActivity, model: LectureInfoModel) {
        val title = mContext.getString(R.string.lecture_consult)
        val content = mContext.getString(R.string.lecture_consult_tips)
        // Auto-dismiss is off, so the positive button keeps the dialog open with a warning on
        // empty input. Closing it after a submit is left to submitConsultInput, while the negative
        // button dismisses it directly.
        CustomDialog.Builder(mContext)
                .setTitle(title)
                .setContent(content)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setInputHeight(ScreenUtil.dp2px(80f))
                .setNegativeListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveListener(CustomDialog.ButtonClickListener { dialog, _ ->
                    when {
                        TextUtils.isEmpty(dialog.inputText) -> dialog.setWarning(mContext.getString(R.string.text_cannot_be_empty))
                        else -> submitConsultInput(mContext, dialog, dialog.inputText!!, model)
                    }
                })
                .setAutoDismiss(false)
                .setTitleMaxLines(1)
                .show()
    }

    private fun submitConsultInput(activity: BaseActivity, dialog: CustomDialog, content: String, model: LectureInfoModel?) {
        // A missing lecture, or lecture id -1, returns without a request and leaves the dialog
        // open.
        model?.lecture ?: return
        if (model.lecture.id == -1) return
        val updateMap = HashMap<String, Any>()
        updateMap["type"] = "lecture"
        updateMap["content"] = content
        ApiService.getInstance().sendConsult(model.lecture.id, updateMap)
                .subscribe(object : LoadingObserver<HttpResult<Any>>(activity, false, true) {
                    override fun onResult(result: HttpResult<Any>) {
                        // A result without success keeps the dialog open and shows its message as
                        // a warning. Success closes it with a toast, and a failure exception
                        // closes it without a message.
                        if (result.isSuccess) {
                            dialog.dismiss()
                            ToastUtil.showSuccess(activity, activity.getString(R.string.submit_success))
                        } else {
                            dialog.setWarning(result.msg)
                        }
                    }

                    override fun onFailure(ex: ApiException) {
                        dialog.dismiss()
                    }
                })
    }

}
