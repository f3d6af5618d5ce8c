/*
 * Starts playback of channel lectures from a list adapter and handles the buy dialog when an item
 * is not free. Lectures go to a fetch chosen by type: classroom info, lecture info, or a direct
 * detail-screen launch. A successful fetch fills BgPlayerHelper with the current lecture and
 * model. When the lecture belongs to a channel, a second fetch then loads the channel's lecture
 * list. Every network subscription is tracked in one lazily created CompositeDisposable, so
 * clearDisposables cancels any pending requests.
 */
package com.calvonia.channel.view

import android.content.Context
import android.text.TextUtils

import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.adapter.ChannelListAdapter
import com.calvonia.channel.model.ChannelLectureModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerModel
import com.util.string.SpanStringUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class ChannelLecturePlayer {

    /**
     * Stays null until the first subscription arrives. clear() disposes the tracked requests but
     * leaves the composite usable, so later requests can still be added.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * The type is the lecture's mode string. "default" fetches classroom info and "live_v" opens
     * the detail screen directly without a network call. Any other value, including "audio" or
     * "video", fetches full lecture info through loadLecture.
     */
    fun playByType(context: Context, lectureId: Int, type: String) {
        when (type) {
            "default" -> loadClassroom(context, lectureId)
            "live_v" -> LectureDetailActivity.start(context, lectureId)
            else -> loadLecture(context, lectureId)
        }
    }

    fun addDisposable(disposable: Disposable) {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }
        disposables!!.add(disposable)
    }

    fun clearDisposables() {
        if (disposables != null) {
            disposables!!.clear()
        }
    }

    /**
     * The observer is built with two false flags and plays the classroom once the info arrives.
     */
    private fun loadClassroom(context: Context, classroomId: Int) {
        ApiService.getInstance().getClassroomInfoDefault(classroomId)
                .subscribe(object : LoadingObserver<ClassroomInfo>(context, false, false) {

                    override fun onResult(info: ClassroomInfo) {
                        playClassroom(context, info)
                    }

                    override fun onFailure(ex: ApiException) {
                        // A 404 is handled entirely here with a deleted-course toast and skips the
                        // base failure handling. Other codes show a generic toast and then fall
                        // through to super.onFailure.
                        if (ex.code == 404) {
                            ToastUtil.showError(context, "课程被删除了~")
                        } else {
                            ToastUtil.showError(context, "该课程暂时无法播放~")
                            super.onFailure(ex)
                        }
                    }

                    // Registering the disposable lets clearDisposables cancel this request if the
                    // screen goes away.
                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        addDisposable(d)
                    }
                })
    }

    /**
     * Returns true for the pay_channel, password_lecture and pay_lecture types. It also returns
     * true for an open_lecture in audio or video mode that has no uploaded content. A null type or
     * mode, and any other type, count as free.
     */
    fun needsPurchase(model: ChannelLectureModel): Boolean {
        val lectureType = model.lecture_type ?: return false
        when (lectureType) {
            "open_lecture" -> {
                val mode = model.lecture_mode ?: return false
                if (mode == "audio" || mode == "video") {
                    return !model.isHas_uploaded_content
                }
                return false
            }
            "pay_channel", "password_lecture", "pay_lecture" -> return true
            else -> return false
        }
    }

    /**
     * There are three outcomes, checked in order: an audio/video item with no upload stops early
     * and shows a tip only if showTips is set; a paid item shows the buy dialog; otherwise the
     * item is played.
     */
    fun checkPlay(context: Context, adapter: ChannelListAdapter, position: Int, showTips: Boolean) {
        val model = adapter.getItem(position) ?: return
        val lecture_mode = model.getLecture_mode()
        if (lecture_mode == "audio" || lecture_mode == "video") {
            if (!adapter.getItem(position)?.isHas_uploaded_content!!) {
                if (showTips) {
                    ToastUtil.showNormal(context, context.getString(R.string.lecture_no_upload_tinps_student))
                }
                return
            }
        }
        val needBuy = needsPurchase(model)
        if (needBuy) {
            val title = context.getString(R.string.channel_need_buy)
            showBuyDialog(context, title)
        }
        if (!needBuy) {
            // Skips restarting playback when the background player already holds this lecture id.
            // The adapter's playing position is only moved when playback really starts.
            if (BgPlayerHelper.getInstance().getCurrentLectureId() != model.id) {
                adapter.setPlayingPosition(position)
                playByType(context, model.id, model.lecture_mode)
            }
        }
    }

    /**
     * Walks forward from position to the first item that does not need purchase. For example, if
     * item 2 is paid and item 3 is free, the recursive call on 3 reaches checkPlay. Recursive
     * calls use the default showTips of true, and reaching the last item while still paid shows
     * the buy dialog.
     */
    fun playAuditionFrom(context: Context, adapter: ChannelListAdapter, position: Int, showTips: Boolean = true) {
        val model = adapter.getItem(position)
        if (model == null) {
            showBuyDialog(context, "试听已结束")
            return
        }
        val needBuy = needsPurchase(model)
        if (!needBuy) {
            checkPlay(context, adapter, position, showTips)
        }
        if (needBuy) {
            if (position + 1 < adapter.itemCount) {
                playAuditionFrom(context, adapter, position + 1)
            } else {
                showBuyDialog(context, "试听已结束")
            }
        }
    }

    /**
     * Searches the other items circularly, starting after position and never checking position
     * itself. With size 5 and position 3 it checks 4, 0, 1, 2 and then stops at 3. If none of them
     * is free, the buy dialog is shown.
     */
    fun playFirstFreeItem(context: Context, adapter: ChannelListAdapter, position: Int, showTips: Boolean) {
        val data = adapter.data
        val size = data.size
        var index = position + 1
        while (index != position) {
            // wrap around to the start of the list
            if (index == size) {
                index = 0
            }
            val model = adapter.getItem(index)
            if (model == null) {
                showBuyDialog(context, "试听已结束")
                return
            }
            if (!needsPurchase(model)) {
                checkPlay(context, adapter, index, showTips)
                return
            }
            // Wraps to 0 so the loop can continue from the list start until it returns to
            // position.
            index = if (index + 1 == size) 0 else index + 1
        }
        showBuyDialog(context, "试听已结束")
    }

    /**
     * When true, showBuyDialog does nothing. Callers toggle it through setDialogSuppressed.
     */
    private var dialogSuppressed: Boolean = false

    /**
     * The dialog is shown only when it is not suppressed and the context is a BaseActivity that is
     * currently resumed. Any other context is silently ignored.
     */
    fun showBuyDialog(context: Context, title: String) {
        if (!dialogSuppressed) {
            if (context is BaseActivity) {
                if (!context.isResume) {
                    return
                }
                CustomDialog.Builder(context).setTitle(title)
                        .setContent(SpanStringUtil.highlight(context, "点击下方按钮即可学习所有课程", "下方按钮", R.color.channel_audition_color))
                        .setPositiveText("我要学习")
                        .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                        .setPositiveListener(CashierDialogListener(context))
                        .show()
            }
        }
    }

    /**
     * @param suppress if suppress dialog
     */
    fun setDialogSuppressed(suppress: Boolean) {
        this.dialogSuppressed = suppress
    }

    /**
     * Its positive button calls goCashier on the context, which is cast to ChannelDetailActivity.
     */
    private class CashierDialogListener(private val context: Context) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, buttonLabel: String?) {
            (context as ChannelDetailActivity).goCashier()
        }
    }

    /**
     * Both player models are built from the classroom info. The play mode, current lecture and
     * current model are set before playLecture starts.
     */
    private fun playClassroom(context: Context, info: ClassroomInfo) {
        val lectureModel = LectureActionHelper.buildBgPlayerModel(info)
        val current = LectureActionHelper.buildLectureAudioModel(info)
        // Play mode 7 is set only on this classroom path. playLectureInfo does not set a play
        // mode.
        BgPlayerHelper.getInstance().setPlayMode(7)
        BgPlayerHelper.getInstance().setCurrentLecture(current)
        BgPlayerHelper.getInstance().setCurrentModel(lectureModel)
        if (info.channel == null) {
            playSingle(lectureModel)
        } else {
            // The channel list fetch is asynchronous, so playLecture below starts before playList
            // fills the player's list.
            loadChannelLectures(context, info.channel!!.id)
        }
        BgPlayerHelper.getInstance().playLecture(context, lectureModel)
        (context as ChannelDetailActivity).refreshLectureList()
    }

    /**
     * Failure handling matches loadClassroom: a 404 gets its own toast, and other errors get a
     * toast plus the base handling.
     */
    private fun loadLecture(context: Context, lectureId: Int) {
        val params = HashMap<String, Any>()
        ApiService.getInstance().getLectureInfo(lectureId, params).subscribe(object : LoadingObserver<LectureInfoModel>(context, false) {
            override fun onResult(lectureInfoModel: LectureInfoModel) {
                playLectureInfo(context, lectureInfoModel)
            }

            override fun onFailure(ex: ApiException) {
                if (ex.code == 404) {
                    ToastUtil.showError(context, "课程被删除了~")
                } else {
                    ToastUtil.showError(context, "该课程暂时无法播放~")
                    super.onFailure(ex)
                }
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                addDisposable(d)
            }
        })
    }

    /**
     * Returns with an error toast unless the lecture is playable as either audio or video. After
     * that the player state is set the same way as for a classroom.
     */
    private fun playLectureInfo(context: Context, model: LectureInfoModel) {
        if (!isAudioPlayable(model) && !isVideoPlayable(model)) {
            ToastUtil.showError(context, "该课程暂时无法播放~")
            return
        }
        val lectureModel = LectureActionHelper.buildBgPlayerModelWithAudios(model)
        val current = LectureActionHelper.buildLectureAudioModelFromInfo(model)
        BgPlayerHelper.getInstance().setCurrentLecture(current)
        BgPlayerHelper.getInstance().setCurrentModel(lectureModel)
        if (model.channel == null) {
            playSingle(lectureModel)
        } else {
            loadChannelLectures(context, model.channel!!.id)
        }
        // Video lectures are not played by the background player. The audition button and list are
        // refreshed, and audio playback is paused or a pending download is fake-paused. Then
        // RecordLectureDetailActivity opens.
        if (model.lecture!!.lecture_mode == "video") {
            (context as ChannelDetailActivity).updateAuditionButton(true, "试听")
            context.refreshLectureList()
            if (BgPlayerHelper.getInstance().isPlaying) {
                BgPlayerHelper.getInstance().pausePlayback()
            } else {
                if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                    BgPlayerHelper.getInstance().fakePauseCurrentMessage()
                }
            }
            RecordLectureDetailActivity.start(context, model.lecture!!.id)
        } else {
            BgPlayerHelper.getInstance().playLecture(context, lectureModel)
            (context as ChannelDetailActivity).refreshLectureList()
        }
    }

    /**
     * A null model is ignored. Otherwise the model becomes the player's single current lecture
     * model.
     */
    private fun playSingle(model: BgPlayerModel?) {
        if (model == null) {
            return
        }
        BgPlayerHelper.getInstance().setCurrentLectureModel(model)
    }

    /**
     * An empty list is ignored, so the player keeps whatever list it already had.
     */
    private fun playList(list: List<BaseLectureModel>, currentId: Int) {
        if (list.isEmpty()) {
            return
        }
        BgPlayerHelper.getInstance().setLectureList(list, currentId)
    }

    /**
     * Only a success handler is overridden, so failures are left to LoadingObserver's default
     * handling.
     */
    private fun loadChannelLectures(context: Context, channelId: Int) {
        val params = HashMap<String, Any>()
        ApiService.getInstance().getChannelLectures(channelId, params).subscribe(object : LoadingObserver<ChannelLectureListModel>(context, false) {
            override fun onResult(model: ChannelLectureListModel) {
                playList(model.lectures, channelId)
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                addDisposable(d)
            }
        })
    }

    /**
     * Playable video needs video_info and lecture to be present, a lecture_mode of "video", a
     * non-empty qcloud_video_file_id and a status of "normal".
     */
    private fun isVideoPlayable(model: LectureInfoModel): Boolean {
        val videoInfoModel = model.video_info
        return (videoInfoModel != null && model.lecture != null && "video" == model.lecture!!.lecture_mode
                && !TextUtils.isEmpty(model.video_info!!.qcloud_video_file_id)
                && "normal" == model.video_info!!.status)
    }

    /**
     * This mirrors isVideoPlayable for audio. It needs audio_info and lecture, a lecture_mode of
     * "audio", a non-empty audio_url and an audio_status of "normal".
     */
    private fun isAudioPlayable(model: LectureInfoModel): Boolean {
        val audioUrlInfo = model.audio_info
        return (audioUrlInfo != null && model.lecture != null && "audio" == model.lecture!!.lecture_mode
                && !TextUtils.isEmpty(model.audio_info!!.audio_url)
                && "normal" == model.audio_info!!.audio_status)
    }
}
