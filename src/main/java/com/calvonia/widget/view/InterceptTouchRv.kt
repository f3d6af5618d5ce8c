/*
 * A RecyclerView with overscroll effects turned off. When interceptTouch is true, it claims every
 * touch event from its nearest ViewPager ancestor. On each dispatch it walks up the parent chain
 * to that ViewPager and asks it not to intercept, so horizontal swipes stay with the list instead
 * of turning pages.
 */
package com.calvonia.widget.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup

class InterceptTouchRv : RecyclerView {

    var interceptTouch = true

    constructor(context: Context) : super(context) {
        this.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (interceptTouch) {
            var parentWidget: ViewGroup = this
            while (parentWidget !is ViewPager) {
                parentWidget = (parentWidget.parent as ViewGroup)
            }
            parentWidget.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

}
