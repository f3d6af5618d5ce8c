/*
 * Draws a line of centred text with seven rounded bars mirrored on each side, and animates the bar
 * heights like a voice level meter. Styled attributes set colours, sizes and duration and also
 * create the animator. Each animator frame rewrites four shared height fields and posts a redraw,
 * and onDraw maps those four heights onto the fourteen bars. startWave and stopWave start and
 * cancel that animator, and detaching from the window cancels it too. The animator exists only
 * when attributes were applied, so for a view built without attributes the wave methods do
 * nothing.
 */
package com.calvonia.widget.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.calvonia.R
import com.util.display.ScreenUtil

class LineWaveVoiceView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (attrs != null) {
            applyAttributes(attrs, context)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
        attrs, defStyle) {
        applyAttributes(attrs, context)
    }

    /**
     * Stays null until applyAttributes runs; once set, it loops between startAmplitude and
     * endAmplitude.
     */
    private var animator: ValueAnimator? = null

    /**
     * Heights are in units of lineWidth, so a bar is height × lineWidth pixels tall. wave1 and
     * wave0 grow with the animated value while wave2 and wave3 shrink, so neighbouring bars move
     * in opposite directions.
     */
    private var wave1Height = 0f
    private var wave0Height = 0f
    private var wave2Height = 0f
    private var wave3Height = 0f
    private val hintText = "点击按钮开始录音"
    private val defaultLineWidth = 5f
    private val defaultDuration = 500L
    private var startAmplitude = 4.toFloat()
    private var endAmplitude = 12.toFloat()
    private var text = hintText
    /**
     * Length in ms of one sweep; with reverse repeat, a full 4→12→4 cycle takes twice this.
     */
    private var duration = defaultDuration
    private var lineColor = Color.GREEN
    private var textColor = Color.BLACK
    private var lineWidth = 15f
    /**
     * Default is 15dp converted to pixels; both the attribute path and setTextSize replace it.
     */
    private var textSize = ScreenUtil.dp2px(15f).toFloat()
    private val paint = Paint()

    /**
     * Attribute dimensions arrive already in pixels, so no dp conversion is applied here, unlike
     * the setters. Fallbacks are 5 px line width, 42 px text and 500 ms.
     */
    private fun applyAttributes(attrs: AttributeSet, context: Context) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.LineWaveVoiceView)
        lineColor = ta.getColor(R.styleable.LineWaveVoiceView_lwv_lineColor,
            ContextCompat.getColor(context, R.color.colorAccent))
        textColor = ta.getColor(R.styleable.LineWaveVoiceView_lwv_textColor,
            ContextCompat.getColor(context, R.color.colorAccent))
        lineWidth = ta.getDimension(R.styleable.LineWaveVoiceView_lwv_lineWidth, defaultLineWidth)
        textSize = ta.getDimension(R.styleable.LineWaveVoiceView_lwv_textSize, 42f)
        duration = ta.getInt(R.styleable.LineWaveVoiceView_lwv_duration, 500).toLong()
        // Recycled right after the reads, since a TypedArray must not be used once recycled.
        ta.recycle()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.isAntiAlias = true
        // Example: at value 4 the heights are wave1 3.6, wave0 2.6, wave2 10, wave3 12; at value
        // 12 they become 10.8, 7.8, 2 and 4.
        animator = ObjectAnimator.ofFloat(startAmplitude, endAmplitude).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                wave1Height = value * 0.9f
                wave0Height = value * 0.65f
                wave2Height = endAmplitude - value + 2
                wave3Height = endAmplitude - value + 4
                postInvalidate()
            }
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            // Qualified so it reads the view's duration field rather than the animator's own
            // property of the same name.
            duration = this@LineWaveVoiceView.duration
        }
    }

    /**
     * Seeds the heights so the frames before the first update aren't flat; calls made while the
     * animator is already running are ignored.
     */
    @Synchronized
    fun startWave() {
        if (animator != null && animator != null && !animator!!.isRunning) {
            wave1Height = startAmplitude
            wave2Height = endAmplitude - 2f
            wave0Height = startAmplitude
            wave3Height = endAmplitude
            animator?.start()
        }
    }

    /**
     * Zeroes the heights so the bars collapse; no invalidate is posted here, so the flat bars
     * appear at the next redraw.
     */
    @Synchronized
    fun stopWave() {
        if (animator != null && animator != null && animator!!.isRunning) {
            wave1Height = 0f
            wave2Height = 0f
            wave0Height = 0f
            wave3Height = 0f
            animator?.cancel()
        }
    }

    fun setText(text: String) {
        this.text = text
        postInvalidate()
    }

    fun setTextColor(@ColorInt textColor: Int) {
        this.textColor = textColor
        postInvalidate()
    }

    /**
     * Takes dp and converts it to pixels, as setLineWidth does too.
     */
    fun setTextSize(textSize: Float) {
        this.textSize = ScreenUtil.dp2px(textSize).toFloat()
        postInvalidate()
    }

    fun setLineColor(@ColorInt lineColor: Int) {
        this.lineColor = lineColor
        postInvalidate()
    }

    fun setLineWidth(lineWidth: Float) {
        this.lineWidth = ScreenUtil.dp2px(lineWidth).toFloat()
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let {
            val xCenter = width / 2
            val yCenter = height / 2
            // Hairline stroke for the text pass; the bar pass below switches to FILL.
            paint.strokeWidth = 0f
            paint.color = textColor
            paint.textSize = textSize
            val measureTextWidth = paint.measureText(text)
            // Subtracting half of ascent plus descent (ascent is negative) shifts the baseline so
            // the glyphs are vertically centred on yCenter.
            it.drawText(text, xCenter.toFloat() - measureTextWidth / 2f,
                yCenter.toFloat() - (paint.ascent() + paint.descent()) / 2, paint)
            paint.color = lineColor
            paint.style = Paint.Style.FILL
            // Index order gives heights wave0, wave2, wave1, wave3, wave1, wave2, wave0, a
            // symmetric pattern running outward from the text.
            repeat(7) { index ->
                val barHeight = when (index % 7) {
                    0 -> wave0Height
                    1 -> wave2Height
                    2 -> wave1Height
                    3 -> wave3Height
                    4 -> wave1Height
                    5 -> wave2Height
                    6 -> wave0Height
                    else -> wave3Height
                }
                val left = xCenter + measureTextWidth / 2f
                val right = xCenter - measureTextWidth / 2f
                // Each bar is one lineWidth wide with a pitch of three. With lineWidth 5, the
                // first right bar spans 5–10 px past the text's right edge and the second spans
                // 20–25 px; left bars mirror these past the left edge.
                rightBarRect.left = left + lineWidth * (1 + index * 3)
                // Top and bottom sit half the scaled height from yCenter, so bars grow evenly up
                // and down.
                rightBarRect.top = yCenter.toFloat() - barHeight * lineWidth / 2
                rightBarRect.right = left + lineWidth * (2 + index * 3)
                rightBarRect.bottom = yCenter.toFloat() + barHeight * lineWidth / 2
                leftBarRect.left = right - lineWidth * (2 + index * 3)
                leftBarRect.top = yCenter.toFloat() - barHeight * lineWidth / 2
                leftBarRect.right = right - lineWidth * (1 + index * 3)
                leftBarRect.bottom = yCenter.toFloat() + barHeight * lineWidth / 2
                val rx = 6f
                it.drawRoundRect(rightBarRect, rx, rx, paint)
                it.drawRoundRect(leftBarRect, rx, rx, paint)
            }
        }
    }

    /**
     * Reused by onDraw on every frame so drawing allocates no rects.
     */
    private val rightBarRect = RectF()
    private val leftBarRect = RectF()

    /**
     * Cancelling stops the update listener from posting redraws for a view that is no longer
     * attached.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

}
