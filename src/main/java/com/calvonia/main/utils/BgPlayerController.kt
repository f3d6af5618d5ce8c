/*
 * Keeps a single controller between feed rows (FindSubjectModel items shown in BgPlayerViewHolder
 * rows) and the shared BgPlayerHelper player. Because it registers as the player's state listener
 * when created, player callbacks drive currentModel.playState and the matching row's widgets
 * through getActiveViewHolder. Row taps enter through play or playOrResume. These switch the
 * current item, then either act on the lecture the player already holds (pause, show loading,
 * reopen or replay) or pass the lecture id and mode to LectureOpener. The state shared by all
 * methods is currentModel, viewHolder and inviterId; stop always ends in reset, which clears the
 * item and the holder.
 */
package com.calvonia.main.utils

import android.content.Context
import com.calvonia.base.util.AudioUtil
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.config.preference.AccountPrefs
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.main.model.FindSubjectModel
import com.calvonia.network.exception.ApiException
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerModel

class BgPlayerController : BgPlayerHelper.OnPlayerStateListener {

    /**
     * -1 means no inviter id. Opening a video lecture then starts the detail screen without
     * inviter params.
     */
    var inviterId: Int = -1
        private set
    /**
     * Last row handed to bind or play; it is only touched through getActiveViewHolder, because the
     * holder may since have been rebound to another item.
     */
    private var viewHolder: BgPlayerViewHolder? = null
    private val lectureLoader: LectureOpener
    var currentModel: FindSubjectModel? = null
        private set
    /**
     * Compared against the saved audio-player channel id in reset to decide whether inviterId is
     * kept.
     */
    var channelId: Int = -1

    init {
        // Registering here means player callbacks reach this controller as soon as the instance
        // exists, before any row is bound.
        BgPlayerHelper.getInstance().addPlayerStateListener(this)
        lectureLoader = LectureOpener()
    }

    /**
     * When a different item binds while one is current, the old playState is copied onto the new
     * item and it becomes current; e.g. current at 101 makes the new item 101. With no current
     * item, only the row is updated, using the item's own state. An equal item changes nothing,
     * not even the row.
     */
    fun bind(itemModel: FindSubjectModel, viewHolder: BgPlayerViewHolder) {
        this.viewHolder = viewHolder
        if (currentModel != itemModel) {
            this.currentModel?.let {
                itemModel.playState = it.playState
                this.currentModel = itemModel
            }
            this.viewHolder?.setPlayState(itemModel.playState)
        }
    }

    fun play(
        context: Context,
        itemModel: FindSubjectModel,
        viewHolder: BgPlayerViewHolder,
        inviterId: Int
    ) {
        // Switching items pauses and clears the player, then stops the old row. This must come
        // before the assignments below, since stop's reset nulls currentModel and viewHolder and
        // may clear inviterId.
        if (this.currentModel != itemModel) {
            if (BgPlayerHelper.getInstance().isPlaying)
                BgPlayerHelper.getInstance().pausePlayback()
            BgPlayerHelper.getInstance().clearAll()
            stop()
        }
        this.currentModel = itemModel
        this.viewHolder = viewHolder

        this.inviterId = inviterId

        currentModel?.let {
            // A lecture with no mode can't be opened, so the row is stopped and currentModel
            // cleared again.
            if (it.listen_lecture_mode == null)
                return stop()
            playLecture(
                context,
                itemModel.listen_lecture_id,
                itemModel.listen_lecture_mode

            )
        }
    }

    /**
     * When the player already holds this lecture, a tap pauses if playing, shows loading if the
     * current message still has a download task, otherwise opens the detail screen for video or
     * replays the held model for audio. Any other id goes to LectureOpener.
     */
    private fun playLecture(context: Context, id: Int, mode: String) {
        if (BgPlayerHelper.getInstance().currentLectureId == id) {
            val messageId = BgPlayerHelper.getInstance().currentMessageId
            val isPlaying = BgPlayerHelper.getInstance().isPlaying
            if (isPlaying) {
                pause()
            } else if (BgPlayerHelper.getInstance().hasDownloadTask(messageId)) {
                showLoading()
            } else {
                val model = BgPlayerHelper.getInstance().currentModel
                if (model.lectureMode == "video") {
                    if (inviterId == -1)
                        RecordLectureDetailActivity.start(context, id)
                    else
                        RecordLectureDetailActivity.start(
                            context,
                            id,
                            InviteParamsUtil.buildInviterParams(inviterId)
                        )
                    // Leaving for the detail screen marks the row stopped and clears item and
                    // holder through the shared instance.
                    getInstance().stop()
                } else {
                    BgPlayerHelper.getInstance().playLecture(
                        context,
                        BgPlayerHelper.getInstance().currentModel
                    )
                }
            }
        } else {
            lectureLoader.open(context, id, mode)

        }
    }

    /**
     * Only the player is paused here; the row moves to 102 when the player reports onPause.
     */
    fun pauseIfCurrent(itemModel: FindSubjectModel) {
        if (this.currentModel == itemModel) {
            BgPlayerHelper.getInstance().pausePlayback()
        }
    }

    /**
     * inviterId survives a reset only while the saved channel id equals channelId.
     */
    fun reset() {
        currentModel = null
        viewHolder = null

        // With nothing saved both sides default to -1, so inviterId is kept. Saved 5 with
        // channelId 5 keeps it; saved 5 with channelId -1 clears it.
        val prefChannelId = AccountPrefs.getInt("key_audio_player_channel_id", -1)
        if (prefChannelId != channelId) {
            inviterId = -1
        }
    }

    /**
     * Null unless the stored holder still shows currentModel (by equality), so a recycled row
     * showing another item is never redrawn.
     */
    private fun getActiveViewHolder(): BgPlayerViewHolder? {
        return if (viewHolder?.playModel == currentModel) {
            viewHolder
        } else null
    }

    // play states: 101 playing, 102 paused, 103 stopped, 104 loading
    private fun showLoading() {
        currentModel?.playState = 104
        getActiveViewHolder()?.setPlayState(104)
    }

    private fun showPlaying() {
        currentModel?.playState = 101
        getActiveViewHolder()?.setPlayState(101)
    }

    /**
     * Marks the row paused; if the current message is still downloading, the player is also told
     * to fake-pause it.
     */
    fun pause() {
        this.currentModel?.playState = 102
        getActiveViewHolder()?.setPlayState(102)
        getActiveViewHolder()?.playModel?.let {
            if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().currentMessageId)) {
                BgPlayerHelper.getInstance().fakePauseCurrentMessage()
            }
        }
    }

    /**
     * The state is written before reset nulls currentModel; in the reverse order the item would
     * keep its old state.
     */
    fun stop() {
        this.currentModel?.playState = 103
        getActiveViewHolder()?.setPlayState(103)
        reset()
    }

    /**
     * Preparing the lecture the row holds keeps it; any other lecture, e.g. player on id 8 while
     * the row holds 5, stops and clears the row. With no current item the ids differ too, so reset
     * runs.
     */
    override fun onPrepare(isFirstCallBack: Boolean) {
        if (this.currentModel?.listen_lecture_id == BgPlayerHelper.getInstance().currentLectureId) {
            return
        }
        stop()
    }

    /**
     * Marks the current item playing without checking which lecture started.
     */
    override fun onStart(isFirstCallBack: Boolean, max: Long) {
        showPlaying()
    }

    override fun onPause(isFirstCallBack: Boolean, lastTime: Long) {
        pause()
    }

    override fun onStop(isFirstCallBack: Boolean, lastTime: Long) {
        stop()
    }

    override fun onWaiting(isFirstCallBack: Boolean, model: BgPlayerModel?, messageId: Int) {

    }

    override fun onContinue(isFirstCallBack: Boolean, model: BgPlayerModel?, messageId: Int) {

    }

    override fun onMsgCompletion(isFirstCallBack: Boolean, msgId: Int) {

    }

    /**
     * A finished lecture leaves the row stopped and the controller reset.
     */
    override fun onCompletion(isFirstCallBack: Boolean) {
        stop()
    }

    override fun onError(isFirstCallBack: Boolean, ex: ApiException?) {

    }

    override fun onFuckChangeSpeedUpdateUI(isFirstCallBack: Boolean, speedRate: Float, messageId: Int) {

    }

    override fun onProgress(isFirstCallBack: Boolean, progress: Long, max: Long) {

    }

    /**
     * Same item with its lecture (matched on itemModel.listen_lecture_id) still loaded: audio
     * resumes from saved progress with auto-advance off, and video opens the detail screen. Every
     * other case stops and starts over through play().
     */
    fun playOrResume(
        context: Context,
        itemModel: FindSubjectModel,
        viewHolder: BgPlayerViewHolder,
        inviterId: Int
    ) {
        if (this.currentModel != itemModel) {
            stop()
            play(context, itemModel, viewHolder, inviterId)
            return
        }
        // The held player model is checked for null before its lectureMode is read below.
        val currentLectureId = BgPlayerHelper.getInstance().currentLectureId
        if (BgPlayerHelper.getInstance().currentModel != null &&
            currentLectureId == itemModel.listen_lecture_id
        ) {
            val model = BgPlayerHelper.getInstance().currentModel
            if (model.lectureMode == "video") {
                // Unlike playLecture, this path opens the detail screen without inviter params.
                RecordLectureDetailActivity.start(context, currentLectureId)
                stop()
            } else {
                val progress =
                    AudioUtil.getMessageProgress(currentLectureId)
                // Only a positive saved progress is applied; otherwise playback starts from
                // wherever the player currently stands.
                if (progress > 0) {
                    BgPlayerHelper.getInstance().setProgress(progress)
                }
                BgPlayerHelper.getInstance().setAutoNextLecture(false)
                BgPlayerHelper.getInstance().playModel(BgPlayerHelper.getInstance().currentModel, currentLectureId)

            }
            return
        }
        stop()
        play(context, itemModel, viewHolder, inviterId)
    }

    companion object {

        /**
         * Created on the first getInstance call, since a nested object is initialised when first
         * accessed.
         */
        private object Holder {
            val INSTANCE = BgPlayerController()
        }

        @JvmStatic
        fun getInstance(): BgPlayerController {
            return Holder.INSTANCE
        }
    }
}
