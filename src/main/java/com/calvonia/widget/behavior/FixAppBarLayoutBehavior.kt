/*
 * Extends the app bar's coordinator behavior so that a fling-driven (non-touch) nested scroll is
 * stopped once the bar can move no further in that direction. Both nested-scroll callbacks first
 * let the base behavior move the bar. They then pass the vertical delta to one check that reads
 * the bar's resulting offset.
 */
package com.calvonia.widget.behavior

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.view.View

class FixAppBarLayoutBehavior constructor(context: Context?, attrs: AttributeSet?) : AppBarLayout.Behavior(context, attrs) {

  override fun onNestedScroll(coordinatorLayout: CoordinatorLayout,
                              child: AppBarLayout, target: View,
                              dxConsumed: Int, dyConsumed: Int,
                              dxUnconsumed: Int, dyUnconsumed: Int,
                              type: Int) {

    super.onNestedScroll(coordinatorLayout, child, target,
        dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)

    fixFocusOnScroll(dyUnconsumed, child, target, type)
  }

  override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout,
                                 child: AppBarLayout, target: View,
                                 dx: Int, dy: Int,
                                 consumed: IntArray,
                                 type: Int) {


    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

    fixFocusOnScroll(dy, child, target, type)
  }

  private fun fixFocusOnScroll(dy: Int, child: AppBarLayout,
                               target: View, type: Int) {
    // Only non-touch (fling) scrolls are stopped; finger drags pass through unchanged.
    if (type == ViewCompat.TYPE_NON_TOUCH) {
      val offset = topAndBottomOffset
      // the bar has reached its fully expanded or fully collapsed offset
      if (dy < 0 && offset == 0 || dy > 0 && offset == -child.totalScrollRange) {
        ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH)
      }
    }
  }

}
