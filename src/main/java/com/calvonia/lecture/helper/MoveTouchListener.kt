/*
 * Consumes move events so the attached view never handles drags, passing other actions through.
 */
package com.calvonia.lecture.helper

import android.view.MotionEvent
import android.view.View

/**
 * 拦截webView内部的touch事件
 */
object MoveTouchListener : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_MOVE
    }

}
