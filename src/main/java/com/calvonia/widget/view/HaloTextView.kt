package com.calvonia.widget.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * Text with a soft round halo behind it that pulses while the view is shown, so a floating
 * control (the classroom's recording hint) catches the eye.
 */
class HaloTextView : TextView {

    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8A00") }
    private var haloFraction = 0f
    /**
     * Made on first show; TextView's constructor may report a visibility before any property of
     * this class is set.
     */
    private var pulse: ValueAnimator? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updatePulse()
    }

    override fun onDetachedFromWindow() {
        pulse?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updatePulse()
    }

    private fun updatePulse() {
        if (isAttachedToWindow && visibility == View.VISIBLE) {
            val animator = pulse ?: ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1200
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener {
                    haloFraction = it.animatedValue as Float
                    invalidate()
                }
            }
            pulse = animator
            if (!animator.isStarted) animator.start()
        } else {
            pulse?.cancel()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val radius = Math.min(width, height) / 2f
        if (radius > 0) {
            haloPaint.alpha = (40 + 60 * haloFraction).toInt()
            canvas.drawCircle(width / 2f, height / 2f, radius * (0.8f + 0.2f * haloFraction), haloPaint)
        }
        super.onDraw(canvas)
    }
}
