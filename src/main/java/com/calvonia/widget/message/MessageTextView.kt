/*
 * Draws a speech-bubble background directly under a text view's text: a rounded rectangle
 * beginning at arrowWidth, and an optional triangle pointer in the left strip. Attribute values
 * for sizes and colors are read in the two-argument constructor, which also pads the text right by
 * arrowWidth when the pointer is shown. The shapes are painted before the text itself. Raw screen
 * coordinates of each dispatched touch event are kept and returned through LongPressPosition.
 */
package com.calvonia.widget.message

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.MotionEvent
import com.calvonia.R

class MessageTextView : AppCompatTextView, LongPressPosition {
    /**
     * Holds the last dispatched event's screen position, whatever the action, and falls back to 0
     * when the event was null.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    override fun getLongPressX(): Float {
        return lastTouchX
    }

    override fun getLongPressY(): Float {
        return lastTouchY
    }

    /**
     * 箭头宽度
     */
    private var arrowWidth = 6f
    /**
     * 箭头的高度
     */
    private var arrowOffsetY = 6f

    /**
     * 水平半径
     */
    private var cornerRadiusX = 8f
    /**
     * 垂直半径
     */
    private var cornerRadiusY = 8f

    private val trianglePaint by lazy { Paint().apply { strokeWidth = 1f; style = Paint.Style.FILL; isAntiAlias = true } }

    private val trianglePath = Path()

    /**
     * 用于绘制矩形背景的矩形
     */
    private val bubbleRect = RectF()
    /**
     * 背景画笔
     */
    private val bubblePaint = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.FILL
    }

    /**
     * 是否需要三角形
     */
    var needTriangle = true

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        context?.obtainStyledAttributes(attrs, R.styleable.MessageTextView)?.let {
            arrowWidth = it.getDimension(R.styleable.MessageTextView_arrowWidth, 6f)
            arrowOffsetY = it.getDimension(R.styleable.MessageTextView_arrowOffsetY, 6f)
            cornerRadiusX = it.getDimension(R.styleable.MessageTextView_cornerRadiusX, 8f)
            needTriangle = it.getBoolean(R.styleable.MessageTextView_needTriangle, true)
            // The vertical radius always equals the horizontal one; no attribute sets it
            // separately.
            cornerRadiusY = cornerRadiusX
            trianglePaint.color = it.getColor(R.styleable.MessageTextView_arrowColor, ContextCompat.getColor(context, R.color.white))
            bubblePaint.color = it.getColor(R.styleable.MessageTextView_bubbleColor, ContextCompat.getColor(context, R.color.white))
            // Pushes the text right by the arrow strip; for example, a left padding of 8 with
            // arrowWidth 6 becomes 14.
            if (!paddingApplied && needTriangle) {
                setPadding((paddingLeft + arrowWidth).toInt(), paddingTop, paddingRight, paddingBottom)
                paddingApplied = true
            }
            it.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        // The bubble is drawn before super.onDraw so the text paints on top of it; calling super
        // first would bury the text under the fill.
        if (needTriangle) {
            // 画三角尖
            trianglePath.apply {
                reset()
                moveTo(0f, 0f)
                // With the defaults 6, 6 and 8 the pointer's points are (0,0), (14,0) and (14,14).
                // Running past arrowWidth squares off the bubble's rounded top-left corner.
                lineTo(arrowWidth + cornerRadiusX, 0f)
                lineTo(arrowWidth + cornerRadiusX, arrowOffsetY + cornerRadiusY)
                lineTo(0f, 0f)
                close()
            }
            canvas?.drawPath(trianglePath, trianglePaint)
        }

        // 画矩形背景
        bubbleRect.set(arrowWidth, 0f, width.toFloat(), height.toFloat())
        // The bubble starts at arrowWidth, leaving the left strip for the pointer, and overlaps
        // the pointer's inner part.
        canvas?.drawRoundRect(bubbleRect, cornerRadiusX, cornerRadiusY, bubblePaint)

        super.onDraw(canvas)
    }

    private var paddingApplied = false

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The coordinates are stored before dispatch so listeners run for this event read its
        // position.
        lastTouchX = ev?.rawX ?: 0f
        lastTouchY = ev?.rawY ?: 0f
        return super.dispatchTouchEvent(ev)
    }
}
