/*
 * The scrollable flag gates both touch paths of the base pager. When it is false, a drag is
 * neither taken from child views nor turned into a page move.
 */
package com.calvonia.widget.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Pager whose swiping can be switched off; pages then change only through setCurrentItem.
 */
class ScrollableViewPager : BaseViewPager {

    private var scrollable = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    /**
     * Returning false in both methods while the flag is off leaves every touch to the children and
     * skips the pager's own drag handling.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = scrollable && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent?): Boolean = scrollable && super.onTouchEvent(ev)
}
