/*
 * Makes a double tap on a TextView open an enlarged-text view. A gesture detector is fed by a
 * touch listener on the text view. On a double tap, a TextEnlargeDialogView holding the current
 * text is added to the activity's content layout, shown, and then passed to onShow.
 */
package com.calvonia.util

import android.app.Activity
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.channel.fragment.TextEnlargeDialogView

object TextEnlargeHelper {

    @JvmStatic
    fun bindDoubleTapEnlarge(textView: TextView?, context: Activity, onShow: (TextEnlargeDialogView) -> Unit) {
        if (textView == null) {
            return
        }
        val decorView = context.window.decorView
        // Binding is skipped if the activity has no content view. The view is looked up again when
        // the tap happens.
        decorView.rootView.findViewById<View>(android.R.id.content) ?: return
        val text = textView.text
        // If the text is blank at bind time, no listener is attached. The text is read again on
        // each tap, so later changes are shown.
        if (text == null || text.isBlank()) {
            return
        }
        val compat = GestureDetectorCompat(textView.context, DownGestureListener())
        compat.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onDoubleTapEvent(e: MotionEvent?) = false

            override fun onSingleTapConfirmed(e: MotionEvent?) = false

            override fun onDoubleTap(e: MotionEvent?): Boolean {
                val textEnlargeView = TextEnlargeDialogView(context)
                textEnlargeView.content = textView.text.toString()
                val decorView = context.window.decorView
                val findViewById = decorView.rootView.findViewById<View>(android.R.id.content)
                // The enlarged view is added to the first child of the content frame, which is
                // cast to ViewGroup.
                val childAt = (findViewById as ViewGroup).getChildAt(0)
                (childAt as ViewGroup).addView(textEnlargeView)
                textEnlargeView.show()
                onShow(textEnlargeView)
                return true
            }
        })
        textView.setOnTouchListener(GestureTouchListener(compat))
    }
}
