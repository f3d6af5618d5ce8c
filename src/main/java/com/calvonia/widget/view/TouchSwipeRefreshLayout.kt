package com.calvonia.widget.view

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.MotionEvent

class TouchSwipeRefreshLayout : SwipeRefreshLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // TouchSwipeRefreshLayout is going to check whether we need to pass the touch
    // down to the inner components by this variable.
    var shouldPassTouch: () -> Boolean = { true }

    /**
     * super is evaluated first on every event, even when its result is dropped. With the default
     * shouldPassTouch this always returns false.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Intercept only when SwipeRefreshLayout would and the touch
        // should not be passed down to the inner components.
        return super.onInterceptTouchEvent(ev) && !shouldPassTouch()
    }
}
