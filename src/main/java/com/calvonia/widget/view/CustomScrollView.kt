/*
 * A ScrollView that passes each scroll-position change to an optional lambda after the platform
 * has handled it.
 */
package com.calvonia.widget.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class CustomScrollView : ScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)


    /**
     * Arguments arrive in the order new left, new top, old left, old top, the same order as
     * onScrollChanged.
     */
    var scrollChangeListener: ((Int, Int, Int, Int) -> Unit)? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // When no listener is set, the safe call makes scrolling behave like a plain ScrollView.
        scrollChangeListener?.invoke(l, t, oldl, oldt)
    }
}
