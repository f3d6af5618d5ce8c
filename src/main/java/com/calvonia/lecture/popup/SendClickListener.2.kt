package com.calvonia.lecture.popup

import android.view.View
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.network.LectureEventReporter
import com.util.toast.ToastUtil

/**
 * Allows one post at a time. The flag is cleared on both success and failure, so a failed send can
 * be retried.
 */
internal class SendClickListener(private val sendView: View, private val popup: CommentStudentPopup) : View.OnClickListener {
    override fun onClick(v: View) {
        if (popup.sending.get()) {
            ToastUtil.showWarning(sendView.context, "正在发送，请稍等！")
            return
        }

        popup.sending.set(true)

        // A missing lecture id is posted as -1.
        LectureActionHelper.postComment(sendView.context, popup.lectureHelper?.classroomInfo?.lecture?.id ?: -1, popup.editText?.text.toString()) { success ->
            popup.sending.set(false)

            // Only a successful post clears the field and hides the keyboard; a failure keeps the
            // text.
            if (success) {
                popup.lectureHelper?.classroomInfo?.lecture?.let {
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
