/*
 * Reports the view's current bottom edge to an optional listener after the base class draws. The
 * report happens on every draw, so the listener can receive the same value many times.
 */
package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class BottomTextView : AppCompatTextView {

    var changeListener: ChangeListener? = null

    /**
     * Starts at -1 and is overwritten with bottom on the first draw.
     */
    private var lastBottom: Int = -1

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

    }

    interface ChangeListener {
        fun onBottomChanged(bottom: Int)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val currentBottom = bottom

        if (lastBottom != currentBottom) {
            lastBottom = currentBottom
        }

        // Skipped when no listener is set; lastBottom equals bottom at this point.
        changeListener?.onBottomChanged(lastBottom)
    }
}
