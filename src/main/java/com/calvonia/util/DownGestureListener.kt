/*
 * Returns true from every down event, after logging it, so the detector keeps tracking the touch
 * into tap and double-tap gestures.
 */
package com.calvonia.util

import android.view.GestureDetector
import android.view.MotionEvent

import com.util.log.LogUtil

class DownGestureListener : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent?): Boolean {
        LogUtil.info("::onDown", "")
        return true
    }
}
