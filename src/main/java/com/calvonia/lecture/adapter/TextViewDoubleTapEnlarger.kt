/*
 * Handles double taps on a text view by showing its current text in a new TextEnlargeDialogView,
 * attached under the activity's content frame and then registered with the adapter.
 */
package com.calvonia.lecture.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.channel.fragment.TextEnlargeDialogView

/**
 * 对 [TextView] 双击放大的手势处理
 *
 */
class TextViewDoubleTapEnlarger constructor(private val textView: TextView, private val activity: Activity, private val adapter: MsgAndDiscussAdapter) : GestureDetector.OnDoubleTapListener {

    /**
     * Returning false leaves single taps for other handlers.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val mTextEnlargeDialogView = TextEnlargeDialogView(activity)
        // The text is read at tap time, so later edits to the view show up.
        mTextEnlargeDialogView.content = textView.text.toString()
        ((((activity.window.decorView.rootView.findViewById(android.R.id.content)) as ViewGroup)
                .getChildAt(0)) as ViewGroup).addView(mTextEnlargeDialogView)
        mTextEnlargeDialogView.show()
        adapter.setTextEnlargeView(mTextEnlargeDialogView)
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return false
    }
}
