/*
 * Shows a text view's text, read when the double tap arrives, in a new TextEnlargeDialogView that
 * is placed in the activity's content frame and passed to the adapter.
 */
package com.calvonia.lecture.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.channel.fragment.TextEnlargeDialogView

class TextViewDoubleTapEnlargerAlt constructor(private val textView: TextView, private val activity: Activity, private val adapter: MsgAndDiscussAdapter) : GestureDetector.OnDoubleTapListener {
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        // Each double tap creates and adds another view; none is removed here.
        val mTextEnlargeDialogView = TextEnlargeDialogView(activity)
        mTextEnlargeDialogView.content = textView.text.toString()
        (((activity.window.decorView.rootView.findViewById(android.R.id.content) as ViewGroup)
                .getChildAt(0) as ViewGroup )).addView(mTextEnlargeDialogView)
        mTextEnlargeDialogView.show()
        adapter.setTextEnlargeView(mTextEnlargeDialogView)
        return true
    }

    /**
     * Returns false so the follow-up events of the double tap are not consumed.
     */
    override fun onDoubleTapEvent(e: MotionEvent?): Boolean = false
}
