/*
 * Finds a message's index by id on the calling thread, then posts a MessageDeleteRunnableAlt with
 * that index, or with -1 when the id is absent, to the Android main thread.
 */
package com.calvonia.lecture.fragment

import com.calvonia.classroom.model.IMMessage
import com.calvonia.lecture.helper.LectureMessageHelper
import io.reactivex.android.schedulers.AndroidSchedulers

class FindMessageIndexTask(
        val list: List<IMMessage>,
        val messageId: Int,
        val fragment: TeacherMsgListDialogFragment,
        val position: Int
) : Runnable {
    override fun run() {
        val index = LectureMessageHelper.findIndexById(list, messageId);
        if (index == -1) {
            AndroidSchedulers.mainThread().scheduleDirect(MessageDeleteRunnableAlt(-1, this))
        } else {
            val message = list[index]
            AndroidSchedulers.mainThread().scheduleDirect(MessageDeleteRunnableAlt(index, this))
        }
    }
}
