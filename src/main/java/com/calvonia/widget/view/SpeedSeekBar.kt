package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * The audio page's progress bar: the thumb is a rounded label that shows the time text
 * ("current/total", from the OnSeekBarDraw given), at least thumbMaxWidth by thumbMaxHeight
 * pixels. Several change listeners can be added, and a ThumbChangeListener is told where the
 * thumb's centre is and which text it shows, so a popup can follow it.
 */
class SpeedSeekBar : AppCompatSeekBar {

    var thumbMaxHeight = 0f
    var thumbMaxWidth = 0f
    var drawTextSize = 0
        set(value) {
            field = value
            textPaint.textSize = value.toFloat()
            invalidate()
        }
    /**
     * The text the thumb shows now; "00:00/00:00" until a formatter is set.
     */
    var currentTimeStr = "00:00/00:00"
        private set

    private var seekBarDraw: OnSeekBarDraw? = null
    private var thumbChangeListener: ThumbChangeListener? = null
    private val changeListeners = ArrayList<SeekBar.OnSeekBarChangeListener>()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF8A00") }
    private val labelRect = RectF()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        drawTextSize = (10 * resources.displayMetrics.scaledDensity).toInt()
        super.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                for (listener in ArrayList(changeListeners)) listener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                for (listener in ArrayList(changeListeners)) listener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                for (listener in ArrayList(changeListeners)) listener.onStopTrackingTouch(seekBar)
            }
        })
    }

    /**
     * Adds a listener; every added listener hears every change.
     */
    fun addOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        if (!changeListeners.contains(listener)) changeListeners.add(listener)
    }

    /**
     * Replaces every added listener with this one.
     */
    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        changeListeners.clear()
        l?.let { changeListeners.add(it) }
    }

    fun setOnSeekBarDraw(draw: OnSeekBarDraw?) {
        seekBarDraw = draw
        invalidate()
    }

    fun setOnThumbChange(listener: ThumbChangeListener?) {
        thumbChangeListener = listener
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = seekBarDraw?.formatTime(progress, max) ?: currentTimeStr
        if (text != currentTimeStr) {
            currentTimeStr = text
            thumbChangeListener?.onTimeTextChanged(text)
        }
        val track = width - paddingLeft - paddingRight
        val fraction = if (max > 0) progress.toFloat() / max else 0f
        val centerX = paddingLeft + track * fraction
        val labelWidth = Math.max(thumbMaxWidth, textPaint.measureText(text) + drawTextSize)
        val labelHeight = Math.max(thumbMaxHeight, drawTextSize * 1.6f)
        val left = Math.min(Math.max(centerX - labelWidth / 2, 0f), Math.max(width - labelWidth, 0f))
        val top = (height - labelHeight) / 2
        labelRect.set(left, top, left + labelWidth, top + labelHeight)
        canvas.drawRoundRect(labelRect, labelHeight / 2, labelHeight / 2, labelPaint)
        val baseline = labelRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, labelRect.centerX(), baseline, textPaint)
        thumbChangeListener?.onThumbPositionChanged(labelRect.centerX().toInt(), progress)
    }

    /**
     * Makes the text shown for a progress and a max.
     */
    interface TimeFormatter {
        fun formatTime(current: Int, total: Int): String
    }

    /**
     * The formatter of the thumb's text.
     */
    interface OnSeekBarDraw : TimeFormatter

    interface ThumbChangeListener {
        /**
         * The thumb's centre in pixels from the bar's left edge, and the progress.
         */
        fun onThumbPositionChanged(position: Int, progress: Int)

        fun onTimeTextChanged(timeText: String?)
    }
}
