/*
 * Shares one stateless touch listener that passes each touch to TouchAnimator.animateAlpha and
 * returns that result as whether the event is consumed.
 */
package com.calvonia.main.fragment

import android.view.MotionEvent
import android.view.View
import com.calvonia.widget.touch.TouchAnimator

internal class TouchFeedbackListener private constructor() : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return TouchAnimator.animateAlpha(view, event)
    }

    companion object {

        val instance = TouchFeedbackListener()
    }
}
