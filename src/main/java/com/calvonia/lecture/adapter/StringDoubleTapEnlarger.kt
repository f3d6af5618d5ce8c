/*
 * Opens an enlarged view of a fixed string on double tap: it builds a TextEnlargeDialogView, adds
 * it under the activity's content frame, shows it and hands it to the adapter. Single taps and
 * double-tap events are left unconsumed.
 */
package com.calvonia.lecture.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import com.calvonia.channel.fragment.TextEnlargeDialogView

class StringDoubleTapEnlarger constructor(private val activity: Activity, private val text: String, private val adapter: MsgAndDiscussAdapter) : GestureDetector.OnDoubleTapListener {

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        // Assumes the first child of the content frame is a ViewGroup; otherwise the cast throws.
        val mTextEnlargeDialogView = TextEnlargeDialogView(activity)
        mTextEnlargeDialogView.content = text
        ((((activity.window.decorView.rootView.findViewById(android.R.id.content)) as ViewGroup).getChildAt(0)) as ViewGroup).addView(mTextEnlargeDialogView)
        mTextEnlargeDialogView.show()
        adapter.setTextEnlargeView(mTextEnlargeDialogView)
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return false
    }
}
