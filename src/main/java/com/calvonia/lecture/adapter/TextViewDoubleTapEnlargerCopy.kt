/*
 * On double tap, copies the text view's current text into a new TextEnlargeDialogView, adds it to
 * the first child of the content frame, shows it and passes it to the adapter.
 */
package com.calvonia.lecture.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.channel.fragment.TextEnlargeDialogView

class TextViewDoubleTapEnlargerCopy constructor(private val textView: TextView, private val activity: Activity, private val adapter: MsgAndDiscussAdapter) : GestureDetector.OnDoubleTapListener {

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val mTextEnlargeDialogView = TextEnlargeDialogView(activity)
        // The cast below throws if that first child is not a ViewGroup.
        mTextEnlargeDialogView.content = textView.text.toString()
        ((((activity.window.decorView.rootView.findViewById(android.R.id.content)) as ViewGroup)
                .getChildAt(0)) as ViewGroup).addView(mTextEnlargeDialogView)
        mTextEnlargeDialogView.show()
        adapter.setTextEnlargeView(mTextEnlargeDialogView)
        return true
    }

    /**
     * Returning false leaves double-tap events unconsumed.
     */
    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return false
    }
}
