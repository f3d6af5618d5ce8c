package com.calvonia.lecture.popup

import android.widget.EditText
import com.calvonia.classroom.model.ClassroomInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What [SendClickListener] and [LayoutChangeListener] read from the comment popup they serve, so
 * one listener class works for both the teacher's [CommentPopup] and the [CommentStudentPopup].
 */
internal interface CommentHost {
    /** Set while a send is pending, so a second tap only warns. */
    val sending: AtomicBoolean

    val editText: EditText?

    /** The classroom of the live lecture the comment goes to, null until it has loaded. */
    val classroomInfo: ClassroomInfo?

    fun dismissAllowingStateLoss()
}
