package com.calvonia.lecture.popup

import android.view.View
import com.calvonia.classroom.helper.ClassroomHeaderHelper

internal class LayoutChangeListener(private val layoutRoot: View, private val popup: CommentStudentPopup) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val position = intArrayOf(0, 0)
        layoutRoot.getLocationOnScreen(position)
        // A screen y of 0 is ignored.
        if (position[1] == 0) {
            return
        }
        // If the root's screen y is at or above the new top, the keyboard is hidden and
        // dismissAllowingStateLoss() is called.
        if (position[1] <= top) {
            ClassroomHeaderHelper.hideKeyboard(popup.editText)
            popup.dismissAllowingStateLoss()
        }
    }
}
