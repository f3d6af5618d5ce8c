/*
 * Makes a group of views shrink to 95% together on press and return to full size on release or
 * cancel, whichever member is touched. Returning false leaves the event for the view's own click
 * handling.
 */
package com.calvonia.widget.touch

import android.view.MotionEvent
import android.view.View

class ScaleGroupTouchListener(private val familyViews: Array<out View>) : View.OnTouchListener {

  override fun onTouch(v: View?, event: MotionEvent?): Boolean {
    when (event?.action) {
      MotionEvent.ACTION_DOWN -> {
        v?.let {
          for (familyView in ViewListUtils.combine(v, familyViews)) {
            familyView.animate()?.scaleX(0.95f)?.scaleY(0.95f)?.setDuration(120)?.start()
          }
        }
      }
      MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
        v?.let {
          for (familyView in ViewListUtils.combine(v, familyViews)) {
            familyView.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(120)?.start()
          }
        }
      }
    }
    return false
  }
}
