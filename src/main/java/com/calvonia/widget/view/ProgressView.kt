/*
 * Holds one fill fraction, percent, that onDraw turns into a rectangle from the left edge.
 * setHighLightPercent either sets it at once or runs an animator whose updates keep rewriting it
 * and redrawing.
 */
package com.calvonia.widget.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Background bar of a choice option: the left part, highlightPercent (0 to 1) of the width, is
 * filled with the highlight colour. With enableAnimation the fill grows from its last width to the
 * new one.
 */
class ProgressView : View {

    var enableAnimation = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFE9D6") }
    private var percent = 0f
    private var animator: ValueAnimator? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setHighLightColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setHighLightPercent(highLightPercent: Float) {
        // Clamps the input, so 1.3 becomes 1 and -0.2 becomes 0.
        val target = Math.min(Math.max(highLightPercent, 0f), 1f)
        // Cancels an earlier run first so it can't keep writing percent. The new run starts from
        // wherever that run left percent.
        animator?.cancel()
        if (enableAnimation) {
            // Runs a 500 ms decelerating animation from the current fraction to the target, e.g.
            // 0.2 to 0.6.
            animator = ValueAnimator.ofFloat(percent, target).apply {
                duration = 500
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    percent = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            percent = target
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (percent > 0) {
            // For a 300 px wide view with percent 0.4, this fills 0 to 120 px at full height.
            canvas.drawRect(0f, 0f, width * percent, height.toFloat(), paint)
        }
    }
}
