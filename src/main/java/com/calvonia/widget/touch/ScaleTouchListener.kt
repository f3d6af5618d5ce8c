/*
 * One shared listener that scales any touched view to 95% on press and back to full size on
 * release or cancel over 120 ms, never consuming the event.
 */
package com.calvonia.widget.touch

import android.view.MotionEvent
import android.view.View

object ScaleTouchListener : View.OnTouchListener {
  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    when (event?.action) {
      MotionEvent.ACTION_DOWN -> v?.animate()?.scaleX(0.95f)?.scaleY(0.95f)?.setDuration(120)?.start()
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> v?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(120)?.start()
    }
    return false
  }
}
