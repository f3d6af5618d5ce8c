/*
 * A SeekBar that paints a gradient rectangle from its left edge to the thumb center underneath the
 * standard drawing. The two colors come from styleable indexes 0 (start) and 1 (end). Only the
 * two-argument constructor reads them.
 */
package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.SeekBar
import com.calvonia.R

class GradientSeekBar : SeekBar {

    private var thumbCenterX: Int = 0

    private val paint: Paint by lazy { Paint() }

    var enableThumbEffect = true
    private var gradientEndColor: Int = 0
    private var gradientStartColor: Int = 0

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        context?.obtainStyledAttributes(attrs, R.styleable.GradientSeekBar)?.let {
            gradientEndColor = it.getColor(
                    1,
                    ContextCompat.getColor(context, R.color.weike_main_color_orange)
            )
            gradientStartColor = it.getColor(
                    0,
                    ContextCompat.getColor(context, R.color.transparent_30)
            )
            // A TypedArray has to be recycled once its values are read.
            it.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        // The thumb center is read on each draw, so the rectangle follows the current progress.
        thumbCenterX = thumb.bounds.exactCenterX().toInt()

        // The gradient runs from the thumb center (start color) back to x = 0 (end color). CLAMP
        // extends each end color beyond those points.
        paint.shader = LinearGradient(
                thumbCenterX.toFloat(),
                0F,
                0F,
                0F,
                gradientStartColor,
                gradientEndColor,
                Shader.TileMode.CLAMP
        )

        // Nothing is painted at progress 0 or 1, or when the effect is turned off.
        if (progress > 1 && enableThumbEffect) {
            canvas?.drawRect(
                    0F,
                    0F,
                    thumbCenterX.toFloat(),
                    height.toFloat(),
                    paint
            )
        }

        // Calling super last draws the track and thumb on top of the rectangle.
        super.onDraw(canvas)
    }
}
