/*
 * On click, scrolls the activity's message list to its last item if that list exists, clears the
 * activity's user-touching flag and calls showOrHideWithScale(false) on the target text view.
 */
package com.calvonia.lecture.activity

import android.view.View
import android.widget.TextView

import com.calvonia.util.scrollToLast
import com.calvonia.util.showOrHideWithScale

class HideListClickListener(
        private val targetView: TextView,
        private val activity: LiveLectureStudentActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.rvMsg?.scrollToLast()
        activity.isUserTouchingMsgList = false
        targetView.showOrHideWithScale(false)
    }
}
