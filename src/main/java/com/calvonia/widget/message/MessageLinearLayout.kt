/*
 * Draws a chat-bubble background behind a LinearLayout. The background is a rounded rectangle that
 * starts arrowWidth from the left edge, plus an optional filled triangle in that left strip that
 * acts as the bubble's pointer. The two-argument constructor reads sizes and colors from styled
 * attributes and widens the left padding so children clear the arrow strip. onMeasure caps the
 * width offered by the parent at maxWidth. Each touch event that reaches the view stores its raw
 * screen coordinates, and these are exposed through LongPressPosition.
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
import android.view.View
import android.widget.LinearLayout
import com.calvonia.R
import kotlin.math.min

class MessageLinearLayout : LinearLayout, LongPressPosition {
    /**
     * Holds the raw screen coordinates of the most recent dispatched event of any kind, not only a
     * long press, and 0 when that event was null.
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

    /**
     * The arrow is filled and anti-aliased; its color is assigned in the styled constructor and
     * defaults to white there.
     */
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
        set(value) {
            // Redraws only on an actual change; the left padding is adjusted in the constructor
            // only, never here.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var maxWidth = 0f

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        context?.obtainStyledAttributes(attrs, R.styleable.MessageLinearLayout)?.let {
            arrowWidth = it.getDimension(R.styleable.MessageLinearLayout_arrowWidth, 6f)
            arrowOffsetY = it.getDimension(R.styleable.MessageLinearLayout_arrowOffsetY, 6f)
            needTriangle = it.getBoolean(R.styleable.MessageLinearLayout_needTriangle, true)
            cornerRadiusX = it.getDimension(R.styleable.MessageLinearLayout_cornerRadiusX, 8f)
            maxWidth = it.getDimension(R.styleable.MessageLinearLayout_max_width, 150f)
            // The vertical radius always mirrors cornerRadiusX, because no attribute sets it
            // separately.
            cornerRadiusY = cornerRadiusX
            trianglePaint.color = it.getColor(R.styleable.MessageLinearLayout_arrowColor, ContextCompat.getColor(context, R.color.white))
            bubblePaint.color = it.getColor(R.styleable.MessageLinearLayout_bubbleColor, ContextCompat.getColor(context, R.color.white))
            // Shifts the content right by the arrow strip so children don't sit over the pointer;
            // for example, padding 10 with arrowWidth 6 becomes 16.
            if (!paddingApplied && needTriangle) {
                setPadding((paddingLeft + arrowWidth).toInt(), paddingTop, paddingRight, paddingBottom)
                paddingApplied = true
            }
            // Returns the TypedArray to its pool, so it must not be read after this line.
            it.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keeps the parent's mode but caps its size; for example, an offer of 400 with maxWidth
        // 150 becomes 150 under the same mode.
        val newWidthSpec = View.MeasureSpec.makeMeasureSpec(min(View.MeasureSpec.getSize(widthMeasureSpec), maxWidth.toInt()), View.MeasureSpec.getMode(widthMeasureSpec))
        super.onMeasure(newWidthSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (needTriangle) {
            // 画三角尖
            trianglePath.apply {
                reset()
                // The path runs from the origin along the top edge to arrowWidth + cornerRadiusX,
                // then down to arrowOffsetY + cornerRadiusY, then back. With the defaults 6, 6 and
                // 8 its points are (0,0), (14,0) and (14,14). Reaching past arrowWidth covers the
                // bubble's rounded top-left corner, so the arrow joins the bubble squarely.
                moveTo(0f, 0f)
                lineTo(arrowWidth + cornerRadiusX, 0f)
                lineTo(arrowWidth + cornerRadiusX, arrowOffsetY + cornerRadiusY)
                lineTo(0f, 0f)
                close()
            }
            canvas?.drawPath(trianglePath, trianglePaint)
        }

        // 画矩形背景
        bubbleRect.set(arrowWidth, 0f, width.toFloat(), height.toFloat())
        // The bubble starts at arrowWidth and is drawn after the triangle, so it covers their
        // overlap from x = arrowWidth to arrowWidth + cornerRadiusX.
        canvas?.drawRoundRect(bubbleRect, cornerRadiusX, cornerRadiusY, bubblePaint)
    }

    private var paddingApplied = false

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Stores the coordinates before passing the event on, so listeners that run while this
        // event is handled read its position.
        lastTouchX = ev?.rawX ?: 0f
        lastTouchY = ev?.rawY ?: 0f
        return super.dispatchTouchEvent(ev)
    }

}
