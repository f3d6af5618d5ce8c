/*
 * Draws a filled rounded rectangle with a small triangular pointer on its top or bottom edge, both
 * in one paint so they read as one shape. On the first draw the view reads its measured size once
 * and reserves a 3dp strip on the pointer's side for the triangle. The triangle path is built
 * once, on the first draw where indicatorCenterX is non-zero. So indicatorGravity must be set
 * before the first draw, and indicatorCenterX before the path is built; later changes to either
 * are not picked up.
 */
package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.calvonia.R
import com.util.display.ScreenUtil

class TriangleIndicatorView : FrameLayout {

    // 中心位置x
    var indicatorCenterX = 0

    /**
     * Vertical extent of the pointer strip, set on the first draw; the gap from start to end is
     * always 3dp.
     */
    var indicatorYStart = 0f
    var indicatorYEnd = 0f

    // 三角指示器朝向：Gravity.TOP 或 Gravity.BOTTOM
    var indicatorGravity = Gravity.BOTTOM

    private var cornerRadius: Int = 0
    private var indicatorMargin: Int = 0
    private var shadowOffset: Int = 0
    private var strokeWidth: Int = 0

    /**
     * Before the first draw this reads half the live measured width; afterwards it returns the
     * value fixed then, so later resizes do not change the rectangle's width.
     */
    var halfWidth: Int = 0
        get() = if (firstDraw) {
            measuredWidth / 2
        } else {
            field
        }
    private var halfHeight: Int = 0
    private var pathBuilt = false
    private var rectTop = 0f
    private var rectBottom = 0f

    private val trianglePath: Path by lazy {
        Path()
    }

    private var firstDraw = true
    private val rect = RectF()

    private val paint: Paint =
            Paint().apply {
                color = ContextCompat.getColor(context, R.color.item_touch_bg)
                style = Paint.Style.FILL
                isAntiAlias = true
            }
    private val leftPoint: FloatArray = FloatArray(2)
    private val rightPoint: FloatArray = FloatArray(2)
    private val apexPoint: FloatArray = FloatArray(2)

    constructor(context: Context) : super(context) {
        isFocusable = true
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isFocusable = true
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        isFocusable = true
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (firstDraw) {
            firstDraw = false
            cornerRadius = ScreenUtil.dp2px(8f)
            indicatorMargin = ScreenUtil.dp2px(4f)
            shadowOffset = ScreenUtil.dp2px(2f)
            strokeWidth = ScreenUtil.dp2px(1f)
            halfWidth = measuredWidth shr 1
            halfHeight = measuredHeight shr 1
            // Example with a 40px-high view where 3dp is 3px: for TOP the rectangle spans y 3 to
            // 40 and the pointer 0 to 3; otherwise the rectangle spans 0 to 37 and the pointer 37
            // to 40.
            if (indicatorGravity == Gravity.TOP) {
                rectTop = ScreenUtil.dp2px(3f).toFloat()
                rectBottom = measuredHeight.toFloat()
                indicatorYStart = 0f
                indicatorYEnd = ScreenUtil.dp2px(3f).toFloat()
            } else {
                rectTop = 0f
                rectBottom = (measuredHeight - ScreenUtil.dp2px(3f)).toFloat()
                indicatorYStart = (measuredHeight - ScreenUtil.dp2px(3f)).toFloat()
                indicatorYEnd = measuredHeight.toFloat()
            }
        }
        // Zero means not yet set, so a pointer at x = 0 is never drawn; once built the path is
        // never rebuilt.
        if (indicatorCenterX != 0 && !pathBuilt) {
            pathBuilt = true
            leftPoint[0] = (indicatorCenterX - ScreenUtil.dp2px(3f)).toFloat()
            // The base sits on the edge touching the rectangle and the apex on the outer edge, so
            // the triangle points away from the box.
            leftPoint[1] = if (indicatorGravity == Gravity.TOP) indicatorYEnd else indicatorYStart
            rightPoint[0] = (indicatorCenterX + ScreenUtil.dp2px(3f).toFloat())
            rightPoint[1] = if (indicatorGravity == Gravity.TOP) indicatorYEnd else indicatorYStart
            apexPoint[0] = indicatorCenterX.toFloat()
            apexPoint[1] = if (indicatorGravity == Gravity.TOP) indicatorYStart else indicatorYEnd

            // The path is left open; drawing it with the FILL style closes it implicitly.
            trianglePath.moveTo(leftPoint[0], leftPoint[1])
            trianglePath.lineTo(rightPoint[0], rightPoint[1])
            trianglePath.lineTo(apexPoint[0], apexPoint[1])
        }
        // Width is halfWidth doubled, so an odd measured width loses a pixel: 101 gives 100.
        rect.set(0f, rectTop, (halfWidth shl 1).toFloat(), rectBottom)

        canvas.drawRoundRect(rect, ScreenUtil.dp2px(8f).toFloat(), ScreenUtil.dp2px(8f).toFloat(), paint)

        // Until the path is built this draws an empty path, so only the rectangle shows.
        canvas.drawPath(trianglePath, paint)
    }
}
