package com.calvonia.widget.view

import android.content.Context
import android.support.annotation.Keep
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

@Keep
class FixMultiTouchVP : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * A ViewPager whose intercept step catches IllegalArgumentException and then declines to
     * intercept.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        // Returning false hands the gesture on to the children.
        false
    }

}
