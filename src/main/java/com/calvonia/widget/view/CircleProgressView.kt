/*
 * setProgress stores the clamped value and invalidates the view. onDraw then recomputes the bounds
 * from the current size and padding on every pass, draws the full background ring, and adds the
 * rounded progress arc only when progress is above 0.
 */
package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring that fills clockwise from the top by progress out of 100, over a pale full ring.
 */
class CircleProgressView : View {

    private var progress = 0
    /**
     * 4dp converted to pixels; for example, 12 px at density 3.
     */
    private val strokeWidth = 4 * resources.displayMetrics.density
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressView.strokeWidth
        color = Color.parseColor("#FFE9D6")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#FF8A00")
    }
    private val bounds = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Progress out of 100; values outside 0..100 are held at the ends.
     */
    fun setProgress(progress: Int) {
        this.progress = Math.min(Math.max(progress, 0), 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insets by half the stroke, because a stroke is centred on its path; this keeps the ring
        // inside the padding box.
        val half = strokeWidth / 2
        bounds.set(paddingLeft + half, paddingTop + half, width - paddingRight - half, height - paddingBottom - half)
        canvas.drawArc(bounds, 0f, 360f, false, backgroundPaint)
        if (progress > 0) {
            // Starts at -90 degrees, the top; for example, progress 25 sweeps 360 × 25 / 100 = 90
            // degrees to three o'clock.
            canvas.drawArc(bounds, -90f, 360f * progress / 100, false, progressPaint)
        }
    }
}
