/*
 * Passes each touch on a view into a shared GestureDetectorCompat so gestures are detected while
 * the view still handles its own touches.
 */
package com.calvonia.util

import android.support.v4.view.GestureDetectorCompat
import android.view.MotionEvent
import android.view.View

/**
 * 将触摸事件交给手势检测器处理，自身不消费事件
 */
class GestureTouchListener(
        private val gestureDetector: GestureDetectorCompat
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        gestureDetector.onTouchEvent(event)
        return false
    }
}
