/*
 * Shows a classroom's messages in a sheet for the teacher and keeps the rows in step with live
 * events. Each public update method takes an incoming message and hands a task to the RxJava io
 * scheduler. The task finds the row by id or timestamp, then posts a small Runnable to the Android
 * main thread, which changes the adapter. The posted Runnable reads its values back from the task
 * or from its own fields. Tapping a check-in card requests that check-in; the observer then opens
 * the ranking, caches the check-in and redraws the card. Adapter rows come after the header rows,
 * so any view lookup adds headerLayoutCount to a list index.
 */
package com.calvonia.lecture.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.network.ApiService
import io.reactivex.schedulers.Schedulers
import com.calvonia.R
import com.calvonia.classroom.fragment.CheckInFragment
import com.calvonia.classroom.helper.CheckInCache
import com.calvonia.classroom.model.CheckInfo
import com.calvonia.classroom.model.IMMessage
import com.calvonia.lecture.helper.LectureMessageHelper
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.widget.view.LikeButton
import com.util.toast.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.util.ArrayList

/**
 * 老师端查看消息列表
 */
class TeacherMsgListDialogFragment : BaseMsgListDialogFragment() {

    /**
     * Requests started by the sheet, dropped when the live screen releases it.
     */
    private val disposables by lazy(DisposableFactory)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on a check-in card opens its ranking.
        getClassroomAdapter().setOnItemClickListener { _, _, position ->
            val message = getMessages().getOrNull(position) ?: return@setOnItemClickListener
            if (message.type == "check_in") {
                // The request sends an empty map. doOnSubscribe puts its disposable into the
                // composite, so release can cancel a request that is still running. The observer
                // gets the same host context for both of its context arguments.
                ApiService.getInstance().checkIn(getLectureId(), message.meta.check_in_id, HashMap())
                        .doOnSubscribe { disposables.add(it) }
                        .subscribe(CheckInObserver(requireContext(), requireContext(), this, message, position))
            }
        }
    }

    /**
     * The rows are found by id or timestamp off the main thread; the tasks post the change of the
     * adapter back to it.
     */
    fun removeMessage(message: IMMessage?) {
        message ?: return
        // The row is found here by message id, while the other updates find it by timestamp.
        Schedulers.io().scheduleDirect(FindMessageIndexTask(getMessages(), message.id, this, -1))
    }

    fun updateMessage(message: IMMessage?) {
        message ?: return
        // The found message is read on the io thread and written into the adapter on the main
        // thread. When no row matches, a setter with a null message is posted, and it changes
        // nothing.
        Schedulers.io().scheduleDirect(MessagePositionTask(getMessages(), message.timestamp, this))
    }

    /**
     * An account liked or unliked the message.
     */
    fun updateMessageFlag(message: IMMessage?, accountId: Int, isLike: Boolean) {
        message ?: return
        // The account id becomes the task's count value and reaches updateLike as its last
        // argument.
        Schedulers.io().scheduleDirect(LikeStateTask(getMessages(), message.timestamp, this, isLike, accountId.toLong()))
    }

    /**
     * The message was marked important, or the mark was taken off.
     */
    fun updateMessageState(message: IMMessage?, isMark: Boolean) {
        message ?: return
        // The mark flag travels as the task's selected value into the adapter's setMarked.
        Schedulers.io().scheduleDirect(ItemSelectionTask(getMessages(), message.timestamp, this, isMark))
    }

    /**
     * An account answered the choice question with the given option.
     */
    fun updateMessageAction(message: IMMessage?, accountId: Int, optionId: Int) {
        message ?: return
        // The account id fills the task's oldPosition and the option id fills its swapPosition.
        // Both reach updateChoice unchanged, except that the account id is widened to Long.
        Schedulers.io().scheduleDirect(ItemChangeTask(getMessages(), message.timestamp, this, accountId, optionId))
    }

    override fun release() {
        super.release()
        // clear disposes each pending request but leaves the composite open, so requests started
        // after release are still tracked. Reading size here also builds the lazy composite if no
        // request has run yet.
        if (disposables.size() > 0) {
            disposables.clear()
        }
    }

    companion object {
        /**
         * A sheet for the messages of this classroom.
         */
        @JvmStatic
        fun create(classroomInfo: ClassroomInfo): TeacherMsgListDialogFragment {
            return TeacherMsgListDialogFragment().apply { setClassroomInfo(classroomInfo) }
        }
    }
}

/**
 * Handles the check-in reply for one tapped card. It keeps the fragment, the message and the list
 * index, which it needs to open the ranking and redraw that card.
 */
private class CheckInObserver(
    var context: Context,
    activity: Context,
    var fragment: TeacherMsgListDialogFragment,
    var message: IMMessage,
    var position: Int
) :
    ToastDialogObserver<CheckInfo>(activity) {

    override fun onResult(data: CheckInfo) {
        // The ranking sheet gets the lecture id, the card's check-in id, and the rank and count
        // from the reply.
        val fragmenat = CheckInFragment.newInstance(fragment.getLectureId(), message.meta.check_in_id, data.rank, data.checkin.check_in_count)
        fragmenat.show(fragment.childFragmentManager, "CheckInFragment")
        // The cache write comes before the redraw below, so the card is rebound only after the
        // check-in is recorded.
        CheckInCache.saveCheckIn(fragment.getLectureId(), message.meta.check_in_id)
        // The list index is shifted past the header rows: with one header, message 3 is adapter
        // row 4.
        fragment.getClassroomAdapter().notifyItemChanged(position + fragment.getClassroomAdapter().headerLayoutCount)
    }

    override fun onFailure(ex: ApiException) {
        // Every failure shows the same fixed error text, not the exception's own message.
        ToastUtil.showError(context, "恭喜你发现了一个问题:)\n关注“示例学堂”公众号，回复“客服”，添加客服微信说\nAndroid签到卡片出问题了")
    }
}

/**
 * ItemChangeTask posts this to the main thread; it reads both option values back from that task.
 */
private class ItemUpdateNotifier(
    var position: Int,
    var task: ItemChangeTask
) : Runnable {
    override fun run() {
        task.fragment.getClassroomAdapter()
            .updateChoice(position, task.oldPosition.toLong(), task.swapPosition)
    }
}

private class ItemChangeTask(
    var messages: List<IMMessage>,
    var timestamp: Double,
    var fragment: TeacherMsgListDialogFragment,
    var oldPosition: Int,
    var swapPosition: Int
) : Runnable {
    override fun run() {
        // The lookup runs on the io thread over the same list the adapter shows.
        val index = LectureMessageHelper.findIndexByTimestamp(messages, timestamp)
        // When the timestamp is not found, the notifier is still posted, with -1 as its position.
        if (index == -1) {
            AndroidSchedulers.mainThread().scheduleDirect(
                ItemUpdateNotifier(-1, this)
            )
        } else {
            val finalMessage = messages[index]
            AndroidSchedulers.mainThread().scheduleDirect(
                ItemUpdateNotifier(index, this)
            )
        }
    }
}

/**
 * Removes one message row on the main thread and clears the state tied to it. A position of -1
 * means no row matched, and then nothing is done.
 */
class MessageDeleteRunnableAlt(
    var position: Int,
    var task: FindMessageIndexTask
) : Runnable {
    override fun run() {
        if (position != -1) {
            val messageId = task.messageId
            // If the background player is on this message, it is paused first, so playback does
            // not go on for a row that is gone.
            if (messageId == BgPlayerHelper.getInstance().getCurrentMessageId()) {
                task.fragment.pauseBgPlayer()
            }
            // The list view is told before the adapter drops the row.
            task.fragment.getMsgRecyclerView().prepareForRemove()
            task.fragment.getClassroomAdapter().remove(position)
            // The playing position is reset, because the rows after the removed one move up by
            // one.
            task.fragment.getClassroomAdapter().setPlayingPosition(-1)
            // Image messages are kept in their own list, so the message is looked up and dropped
            // there by id. A negative index means that list never held it.
            val imagePos = task.fragment.indexOfImageMessage(task.messageId)
            if (imagePos >= 0) {
                task.fragment.getImageMessages().removeAt(imagePos)
            }
            // Any audio file cached for the message is deleted; if there is no file, this step is
            // skipped.
            val cachePath = task.fragment.getAudioCachePath(task.messageId)
            val file = File(cachePath)
            if (file.exists()) {
                file.delete()
            }
        }
    }
}

/**
 * Finds the liked message by timestamp and posts the like change to the main thread.
 */
private class LikeStateTask(
    var messages: List<IMMessage>,
    var timestamp: Double,
    var fragment: TeacherMsgListDialogFragment,
    var liked: Boolean,
    var count: Long
) : Runnable {
    override fun run() {
        val position = LectureMessageHelper.findIndexByTimestamp(messages, timestamp)
        // No match posts LikeStateUpdater with -1; a match posts LikeStateUpdaterAlt with the
        // found index. The two run the same steps.
        if (position == -1) {
            AndroidSchedulers.mainThread().scheduleDirect(
                LikeStateUpdater(-1, this)
            )
        } else {
            val message = messages[position]
            AndroidSchedulers.mainThread().scheduleDirect(
                LikeStateUpdaterAlt(position, this)
            )
        }
    }
}

/**
 * Sets the mark on a row whose index is already known, with no lookup.
 */
private class ItemCheckStateTask(
    var position: Int,
    var fragment: TeacherMsgListDialogFragment,
    var selected: Boolean
) : Runnable {
    override fun run() {
        fragment.getClassroomAdapter()
            .setMarked(position, selected)
    }
}

private class ItemSelectionTask(
    var messages: List<IMMessage>,
    var timestamp: Double,
    var fragment: TeacherMsgListDialogFragment,
    var selected: Boolean
) : Runnable {
    override fun run() {
        val position = LectureMessageHelper.findIndexByTimestamp(messages, timestamp)
        // No match posts ItemSelectionNotifier with -1; a match posts ItemSelectionNotifierAlt
        // with the index. Both call setMarked with the task's selected flag.
        if (position == -1) {
            AndroidSchedulers.mainThread().scheduleDirect(
                ItemSelectionNotifier(-1, this)
            )
        } else {
            val message = messages[position]
            AndroidSchedulers.mainThread().scheduleDirect(
                ItemSelectionNotifierAlt(position, this)
            )
        }
    }
}

/**
 * Applies a choice update at an index that is already known, with no lookup; oldPosition is
 * widened to Long for updateChoice.
 */
private class ItemUpdateTask(
    var position: Int,
    var fragment: TeacherMsgListDialogFragment,
    var oldPosition: Int,
    var swapPosition: Int
) : Runnable {
    override fun run() {
        fragment.getClassroomAdapter()
            .updateChoice(position, oldPosition.toLong(), swapPosition)
    }
}

/**
 * Applies a like change at an index that is already known, using the values it holds itself.
 */
private class LikeButtonUpdateTask(
    var position: Int,
    var fragment: TeacherMsgListDialogFragment,
    var liked: Boolean,
    var count: Long
) : Runnable {
    override fun run() {
        // The holder sits at the index plus the header rows. It is null when that row is not laid
        // out, and then updateLike gets no button.
        val holder = fragment.getMsgRecyclerView().findViewHolderAt(position + fragment.getClassroomAdapter().headerLayoutCount)
        if (holder != null) {
            val likeButton = holder.itemView.findViewById<LikeButton>(R.id.msg_like)
            fragment.getClassroomAdapter()
                .updateLike(likeButton, position, liked, count)
        } else {
            fragment.getClassroomAdapter()
                .updateLike(null, position,  liked, count)
        }
    }
}

/**
 * An OkHttp Callback that ignores both the response and any failure.
 */
private class EmptyCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
    }

    override fun onResponse(call: Call, response: Response) {
    }
}

private class ItemSelectionNotifierAlt(
    var position: Int,
    var task: ItemSelectionTask
) : Runnable {
    override fun run() {
        task.fragment.getClassroomAdapter()
            .setMarked(position, task.selected)
    }
}

private class ItemSelectionNotifier(
    var position: Int,
    var task: ItemSelectionTask
) : Runnable {
    override fun run() {
        task.fragment.getClassroomAdapter()
            .setMarked(position, task.selected)
    }
}

private class LikeStateUpdaterAlt(
    var position: Int,
    var task: LikeStateTask
) : Runnable {
    override fun run() {
        // The view holder is looked up at the list index plus the header rows. When it exists, its
        // like button is passed to updateLike; otherwise only the index and values are passed.
        val holder = task.fragment.getMsgRecyclerView()
            .findViewHolderAt(position + task.fragment.getClassroomAdapter().headerLayoutCount)
        if (holder != null) {
            val likeButton = holder.itemView.findViewById<LikeButton>(R.id.msg_like)
            task.fragment.getClassroomAdapter()
                .updateLike(likeButton, position, task.liked, task.count)
        } else {
            task.fragment.getClassroomAdapter()
                .updateLike(null, position, task.liked, task.count)
        }
    }
}

private class LikeStateUpdater(
    var position: Int,
    var task: LikeStateTask
) : Runnable {
    override fun run() {
        val holder = task.fragment.getMsgRecyclerView()
            .findViewHolderAt(position +  task.fragment.getClassroomAdapter().headerLayoutCount)
        if (holder != null) {
            val likeButton = holder.itemView.findViewById<LikeButton>(R.id.msg_like)
            task.fragment.getClassroomAdapter()
                .updateLike(likeButton, position, task.liked, task.count)
        } else {
            task.fragment.getClassroomAdapter()
                .updateLike(null, position, task.liked, task.count)
        }
    }
}

/**
 * Writes a message into the adapter at a given index; a null message leaves the row as it was.
 */
private class FragmentMessageDataSetter(
    var position: Int,
    var currentMessage: IMMessage?,
    var fragment: TeacherMsgListDialogFragment
) :
    Runnable {
    override fun run() {
        val message = currentMessage
        if (message != null) {
            fragment.getClassroomAdapter()
                .setData(position, message)
        }
    }
}

private class MessageDataSetter(
    var position: Int,
    var message: IMMessage?,
    var task: MessagePositionTask
) : Runnable {
    /**
     * A null message, posted when the timestamp was not found, makes this a no-op.
     */
    override fun run() {
        val currentMessage = message
        if (currentMessage != null) {
            task.fragment.getClassroomAdapter()
                .setData(position, currentMessage)
        }
    }
}

/**
 * Posted with the found index and message, which are written into that adapter row.
 */
private class PositionedMessageSetter(
    var position: Int,
    var messageData: IMMessage?,
    var task: MessagePositionTask
) :
    Runnable {
    override fun run() {
        val message = messageData
        if (message != null) {
            task.fragment.getClassroomAdapter()
                .setData(position, message)
        }
    }
}

private class MessagePositionTask(
    var messages: List<IMMessage>,
    var timestamp: Double,
    var fragment: TeacherMsgListDialogFragment
) : Runnable {
    override fun run() {
        val index = LectureMessageHelper.findIndexByTimestamp(messages, timestamp)
        // When no row has the timestamp, the posted setter carries no message and so changes
        // nothing.
        if (index == -1) {
            AndroidSchedulers.mainThread().scheduleDirect(MessageDataSetter(-1, null, this))
        } else {
            val messageData = messages[index]
            AndroidSchedulers.mainThread().scheduleDirect(
                PositionedMessageSetter(index, messageData, this)
            )
        }
    }
}

/**
 * Serves as the initializer for the fragment's lazy field, so one CompositeDisposable is built the
 * first time the field is used.
 */
private object DisposableFactory : () -> CompositeDisposable {
    override fun invoke(): CompositeDisposable {
        return CompositeDisposable()
    }
}

/**
 * Builds a new empty message list each time it is invoked.
 */
private object ImageMessageListFactory : () -> ArrayList<IMMessage> {
    override fun invoke(): ArrayList<IMMessage> {
        return ArrayList()
    }
}

/**
 * Builds a new empty StringBuilder each time it is invoked.
 */
private object StringBuilderFactory : () -> StringBuilder {
    override fun invoke(): StringBuilder {
        return StringBuilder()
    }
}
