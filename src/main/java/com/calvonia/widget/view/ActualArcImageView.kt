/*
 * An ImageView that, after drawing its image, paints a light grey fill everywhere outside a huge
 * circle centred far above the view. This leaves a downward-curving bottom edge. The path is
 * rebuilt from the current width on each draw.
 */
package com.calvonia.widget.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.support.annotation.Keep
import android.util.AttributeSet
import android.widget.ImageView
import com.util.display.ScreenUtil

@Keep
class ActualArcImageView : ImageView {

    private val oval by lazy { RectF(0f, 0f, 0f, 0f) }
    private var mArcHeight: Int = ScreenUtil.dp2px(18f)
    private val mPaint by lazy {
        Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            isAntiAlias = true
            color = Color.parseColor("#F8F8F8")
            isFilterBitmap = true
            style = Paint.Style.FILL
        }
    }

    private val arcPath by lazy {
        Path().apply {
            // INVERSE_WINDING fills everything outside the added circle rather than inside it.
            fillType = Path.FillType.INVERSE_WINDING
        }
    }

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        oval.set(-200f, h - 200f, w - -200f, h.toFloat())
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // The image is drawn first, so the fill covers it.
        super.onDraw(canvas)
        arcPath.reset()
        // Centre (w/2, -2w) with radius 2.5w + 2.5dp: for w 1000px and 2.5dp = 7.5px, the arc
        // reaches y 507.5 mid-width and about 457 at the edges, and everything below it is grey.
        arcPath.addCircle(width.toFloat() / 2f, -2f * width.toFloat(), 2.5f * width.toFloat() + ScreenUtil.dp2px(2.5f), Path.Direction.CW)
        canvas.drawPath(arcPath, mPaint)
    }
}
