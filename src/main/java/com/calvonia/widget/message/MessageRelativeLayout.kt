/*
 * Paints a chat-bubble background for a RelativeLayout: a rounded rectangle offset right by
 * arrowWidth, plus an optional triangle pointer in the strip to its left. The two-argument
 * constructor loads sizes and colors from styled attributes and adds arrowWidth to the left
 * padding when the pointer is enabled. No width cap is applied here. Every dispatched touch event
 * records its raw screen position, which LongPressPosition exposes for placing UI at the last
 * touch.
 */
package com.calvonia.widget.message

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.calvonia.R

class MessageRelativeLayout : RelativeLayout, LongPressPosition {
    /**
     * Holds the screen coordinates of the last event seen by dispatchTouchEvent, whatever its
     * action; the value is 0 for a null event.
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
        context?.obtainStyledAttributes(attrs, R.styleable.MessageRelativeLayout)?.let {
            arrowWidth = it.getDimension(R.styleable.MessageRelativeLayout_arrowWidth, 6f)
            arrowOffsetY = it.getDimension(R.styleable.MessageRelativeLayout_arrowOffsetY, 6f)
            needTriangle = it.getBoolean(R.styleable.MessageRelativeLayout_needTriangle, true)
            cornerRadiusX = it.getDimension(R.styleable.MessageRelativeLayout_cornerRadiusX, 8f)
            // Only one radius is configurable; the vertical one is always copied from the
            // horizontal one.
            cornerRadiusY = cornerRadiusX
            trianglePaint.color = it.getColor(R.styleable.MessageRelativeLayout_arrowColor, ContextCompat.getColor(context, R.color.white))
            bubblePaint.color = it.getColor(R.styleable.MessageRelativeLayout_bubbleColor, ContextCompat.getColor(context, R.color.white))
            // Moves the children right by the arrow strip; for example, a left padding of 4 with
            // arrowWidth 6 becomes 10. Changing needTriangle later leaves this padding as set.
            if (!paddingApplied && needTriangle) {
                setPadding((paddingLeft + arrowWidth).toInt(), paddingTop, paddingRight, paddingBottom)
                paddingApplied = true
            }
            it.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The shapes are painted after super.onDraw, and the children are drawn after onDraw in the
     * dispatch pass, so the bubble stays underneath them.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (needTriangle) {
            // 画三角尖
            trianglePath.apply {
                reset()
                moveTo(0f, 0f)
                // The pointer spans (0,0), (arrowWidth + cornerRadiusX, 0) and (arrowWidth +
                // cornerRadiusX, arrowOffsetY + cornerRadiusY). Extending by the corner radius
                // fills the bubble's rounded top-left corner.
                lineTo(arrowWidth + cornerRadiusX, 0f)
                lineTo(arrowWidth + cornerRadiusX, arrowOffsetY + cornerRadiusY)
                lineTo(0f, 0f)
                close()
            }
            canvas?.drawPath(trianglePath, trianglePaint)
        }

        // 画矩形背景
        bubbleRect.set(arrowWidth, 0f, width.toFloat(), height.toFloat())
        // The bubble covers everything from arrowWidth to the right edge at full height, drawn
        // over the triangle's inner part.
        canvas?.drawRoundRect(bubbleRect, cornerRadiusX, cornerRadiusY, bubblePaint)
    }

    private var paddingApplied = false

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The event is recorded before dispatch continues, so handlers reached from this call see
        // the current position.
        lastTouchX = ev?.rawX ?: 0f
        lastTouchY = ev?.rawY ?: 0f
        return super.dispatchTouchEvent(ev)
    }
}
