/*
 * Receives the result of the comment request started by SendClickListener and reaches the popup
 * through listener.popup. Both outcomes reset the sending flag, so the user can tap send again. A
 * failure only shows a warning, while a success reports the message, clears the input and closes
 * the popup.
 */
package com.calvonia.lecture.popup

import android.content.Context
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.SendMessageModel
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.util.toast.ToastUtil

/**
 * Handles the result of the comment send request. Clears state on the
 * outer [CommentPopup] via the [listener] back-reference.
 */
internal class SendCommentCallback(
    private val context: Context,
    observerContext: Context?,
    showDialog: Boolean,
    private val listener: SendClickListener,
) : ToastDialogObserver<SendMessageModel>(observerContext, showDialog) {

    override fun onFailure(ex: ApiException) {
        listener.popup.sending.set(false)
        ToastUtil.showWarning(context, "发送失败！")
    }

    override fun onResult(ret: SendMessageModel) {
        listener.popup.sending.set(false)
        listener.popup.classroomInfo?.lecture?.let {
            LectureEventReporter.reportMessageSent(
                it.id,
                "text",
                "live_v"
            )
        }
        // Cleared before dismissing, so a reopened popup on the same instance starts empty.
        listener.popup.editText?.text = null
        ClassroomHeaderHelper.hideKeyboard(listener.popup.editText)
        listener.popup.dismissAllowingStateLoss()
    }
}
