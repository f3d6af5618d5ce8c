/*
 * Sends the comment along one of two paths, fixed by which constructor was used: CommentPopup
 * builds a multipart request through ApiService, and CommentStudentPopup delegates to
 * LectureActionHelper.postComment. Both paths share the host's sending flag to block a second tap
 * while a request is in flight. The non-student path validates the text first and hands the result
 * to SendCommentCallback, passing itself so the callback can reach the popup.
 */
package com.calvonia.lecture.popup

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.calvonia.R
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.helper.MessageFactory
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.util.toast.ToastUtil
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Sends the typed comment to the live lecture when the send button is
 * tapped. The message is timestamped with [ServerTime] and posted as
 * multipart form fields; [SendCommentCallback] handles the result.
 * The student popup posts through [LectureActionHelper.postComment] instead.
 */
internal class SendClickListener private constructor(
    private val view: View,
    val popup: CommentHost,
    private val fromStudent: Boolean,
) : View.OnClickListener {

    /**
     * fromStudent is false, so clicks take the validated multipart path below.
     */
    constructor(view: View, popup: CommentPopup) : this(view, popup, false)

    /**
     * fromStudent is true, so clicks go to onStudentClick.
     */
    constructor(sendView: View, popup: CommentStudentPopup) : this(sendView, popup, true)

    override fun onClick(v: View?) {
        if (fromStudent) {
            onStudentClick()
            return
        }
        // A second tap while a request is in flight only shows a warning; the flag is cleared by
        // SendCommentCallback.
        if (popup.sending.get()) {
            ToastUtil.showWarning(view.context, "正在发送，请稍等！")
            return
        }
        // The flag is set before validation, so each early return below must reset it or sending
        // stays blocked.
        popup.sending.set(true)

        val context: Context = view.context
        // Falls back to -1 when there is no classroom or lecture, and the request is still sent
        // with that id.
        val lectureId = popup.classroomInfo?.lecture?.id ?: -1
        val content = popup.editText?.text.toString()
        if (TextUtils.isEmpty(content)) {
            popup.sending.set(false)
            ToastUtil.showWarning(context, context.getString(R.string.text_cannot_be_empty))
            return
        } else if (content.length > 1000) {
            popup.sending.set(false)
            ToastUtil.showWarning(context, context.getString(R.string.comment_should_be_less_than_1000))
            return
        } else {
            val messageModel = MessageFactory.createTextMessage(content)
            messageModel.lecture_id = lectureId
            // The same server-time string is parsed into the message timestamp and sent verbatim
            // as the "ts" field.
            val ts: String = ServerTime.formatServerTime()
            messageModel.timestamp = ts.toDouble()

            // Every value is sent as a multipart/form-data text part, keyed by field name.
            val params = HashMap<String, RequestBody>()
            params["id"] = RequestBody.create(
                MediaType.parse("multipart/form-data"), lectureId.toString()
            )
            params["type"] = RequestBody.create(
                MediaType.parse("multipart/form-data"), "text"
            )
            params["content"] = RequestBody.create(
                MediaType.parse("multipart/form-data"), messageModel.content.toString()
            )
            params["status"] = RequestBody.create(
                MediaType.parse("multipart/form-data"), "send"
            )
            params["ts"] = RequestBody.create(
                MediaType.parse("multipart/form-data"), ts
            )

            // The view's context serves both for toasts and as the observer context, with
            // showDialog set to true.
            ApiService.getInstance().sendMessage(lectureId, params)
                .subscribe(SendCommentCallback(context, context, true, this))
            return
        }
    }

    /**
     * This path runs no local empty or length check; the raw text goes straight to postComment.
     */
    private fun onStudentClick() {
        val sendView = view
        if (popup.sending.get()) {
            ToastUtil.showWarning(sendView.context, "正在发送，请稍等！")
            return
        }

        popup.sending.set(true)

        // The result lambda clears sending first whatever the outcome; only on success does it
        // report the event, clear the text, hide the keyboard and dismiss.
        LectureActionHelper.postComment(sendView.context, popup.classroomInfo?.lecture?.id ?: -1, popup.editText?.text.toString()) { success ->
            popup.sending.set(false)

            if (success) {
                popup.classroomInfo?.lecture?.let {
                    LectureEventReporter.reportMessageSent(it.id, "text", "live_v")
                }
                popup.editText?.setText(null)
                ClassroomHeaderHelper.hideKeyboard(popup.editText)
                popup.dismissAllowingStateLoss()
            } else {
                ToastUtil.showWarning(sendView.context, "发送失败！")
            }
        }
    }
}
