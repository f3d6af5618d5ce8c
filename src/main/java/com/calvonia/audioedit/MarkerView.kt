/*
 * Draws a selection marker for a waveform: a bar filling the bottom indicatorHeight pixels of the
 * view, rounded on one side according to orientation, with a two-part crosshair at its vertical
 * centre and, when currentPos holds text, a label box near the top with a small triangle pointing
 * down from it. The first onDraw computes all the geometry from the measured size and clears
 * needsLayout. Until then the indicator getters return 0 and getHalfWidth falls back to
 * measuredWidth / 2. Touch, focus and D-pad events, plus the end of every draw, are passed to a
 * MarkerListener, which onTouchEvent needs set before the first touch because it uses listener!!.
 */
package com.calvonia.audioedit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.support.annotation.StringDef
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import com.calvonia.R

/**
 * Allows touch interaction with an image in the wave form display
 * 绘制波形图对应的起始位置和结束位置的Marker。
 */
class MarkerView : AppCompatImageView {
    companion object {
        /**
         * Limits the orientation attribute to the strings "right" and "left".
         */
        @Retention(AnnotationRetention.SOURCE)
        @StringDef(value = ["right", "left"])
        annotation class MarkerViewOrientation
    }

    /**
     * Text for the label box; it is drawn only when it is non-empty and contains no '-'.
     */
    var currentPos = ""
    /**
     * "right" or "left" picks which side of the bar is rounded; any other value, including null
     * when the attribute is absent, draws a plain rectangle.
     */
    @MarkerViewOrientation
    private var orientation: String? = null//用来确定marker的方位
    private var leftTopCorner = 0 //左marker左上角圆角的大小
    private var leftBottomCorner = 0 //左marker左下角圆角的大小
    private var rightTopCorner = 0 //右marker右上角圆角的大小
    private var rightBottomCorner = 0 //右marker右下角圆角的大小
    /**
     * Height of the bar measured up from the bottom edge; the 120 default is in pixels, because
     * getDimension returns its default unconverted.
     */
    private var indicatorHeight = 0
    private var floatTextHeight = 0
    //标记触摸状态，不可拖动为0
    private var touchState: Int = 0
    /**
     * Bottom of the label box and top of the triangle, set to 12.16% of the measured height.
     */
    private var triangleTopY = 0f
    /**
     * Vertical centre of the bar, where the crosshair is drawn.
     */
    private var indicatorY = 0 //矩形准心Y
    private var indicatorWidth = 0
    private var triangleHeight = 0 //矩形准心对应的三角形的高度
    private var triangleHalfWidth = 0 //矩形去心对应的三角形的一半宽度
    private var lineHalfWidth = 0//矩形准心竖线的一半宽度
    /**
     * onDraw overwrites this on its first pass, so a value given to setHalfWidth before the first
     * draw is lost.
     */
    private var halfWidth = 0//控件宽度一半
    private var indicatorTop = 0

    //标记是否在layout时重置
    private var needsLayout = true

    private var listener: MarkerListener? = null

    /**
     * Built only once, on the first draw, so a later change of halfWidth does not move the
     * triangle.
     */
    private val trianglePath by lazy { Path() }

    //改变触摸状态的监听器
    interface MarkerListener {

        /**
         * Called at the end of every onDraw, whether or not the label was drawn.
         */
        fun markerDraw()

        /**
         * 用户拖动View时调用
         *
         * @param marker 触点的标记
         * @param pos    X坐标
         */
        fun markerTouchMove(marker: MarkerView, pos: Float)

        /**
         * 用户开始拖动View时调用
         *
         * @param marker Marker to start touching
         */
        fun markerTouchStart(marker: MarkerView, pos: Float)

        /**
         * 用户停止拖动View时调用
         *
         * @param marker Marker to stop touching
         */
        fun markerTouchEnd(marker: MarkerView)

        /**
         * 方向键左移时调用，velocity 为移动的像素
         */
        fun markerLeft(marker: MarkerView, velocity: Int)

        /**
         * 方向键右移时调用，velocity 为移动的像素
         */
        fun markerRight(marker: MarkerView, velocity: Int)

        /**
         * 方向键抬起时调用
         */
        fun markerKeyUp()

        /**
         * View获得焦点时调用
         */
        fun markerFocus(marker: MarkerView)

        /**
         * 确认键按下时调用
         */
        fun markerEnter(marker: MarkerView)
    }

    private val floatTextPaint = Paint()
    private val borderPaint = Paint()
    private val indicatorPaint = Paint()
    private val floatTextBackgroundPaint = Paint()
    /**
     * Reused on every draw so that onDraw allocates no rectangles.
     */
    private val indicatorRect = RectF()
    private val floatTextRect = RectF()
    private val tempRect = RectF()
    /**
     * These three points hold the triangle's left, right and tip vertices as x, y pairs.
     */
    private val trianglePointLeft = FloatArray(2)
    private val trianglePointRight = FloatArray(2)
    private val trianglePointTip = FloatArray(2)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.MarkerView).apply {
                leftTopCorner = getDimension(R.styleable.MarkerView_marker_view_left_top_corner,
                        8f).toInt()
                leftBottomCorner =
                        getDimension(R.styleable.MarkerView_marker_view_left_bottom_corner,
                                8f).toInt()
                rightTopCorner =
                        getDimension(R.styleable.MarkerView_marker_view_right_top_corner,
                                8f).toInt()
                rightBottomCorner =
                        getDimension(R.styleable.MarkerView_marker_view_right_bottom_corner,
                                8f).toInt()
                orientation = getString(R.styleable.MarkerView_marker_view_orientation)
                indicatorHeight =
                        getDimension(R.styleable.MarkerView_marker_view_indicator_height,
                                120f).toInt()
                floatTextHeight =
                        getDimension(R.styleable.MarkerView_marker_view_float_text_height,
                                18f).toInt()
                recycle()
            }
        }
        // Focusable so the view can receive the D-pad and enter keys handled in onKeyDown.
        isFocusable = true

        touchState = 0 //定义为不可拖动的

        listener = null

        borderPaint.isAntiAlias = false
        borderPaint.color = ContextCompat.getColor(context, R.color.selection_border)

        floatTextBackgroundPaint.color =
                ContextCompat.getColor(context, R.color.marker_view_float_text_bg_color)
        floatTextBackgroundPaint.style = Paint.Style.FILL

        floatTextPaint.color = ContextCompat.getColor(context, android.R.color.white)
        floatTextPaint.textSize = spToPx(12f).toFloat()
        floatTextPaint.textAlign = Paint.Align.CENTER
        floatTextPaint.isAntiAlias = true

        indicatorPaint.isAntiAlias = false
        indicatorPaint.strokeWidth = 0f
        indicatorPaint.color = ContextCompat.getColor(context, android.R.color.white)
    }


    fun setHalfWidth(halfWidth: Int) {
        this.halfWidth = halfWidth
    }

    fun getHalfWidth(): Int {
        // Before the first draw it uses measuredWidth / 2; after that it uses the stored value.
        return if (needsLayout) measuredWidth / 2 else halfWidth
    }

    val indicatorRight: Int get() {
        // For example, with halfWidth 20 and indicatorWidth 16 px (8 dp at density 2),
        // indicatorRight is 28 and indicatorLeft is 12.
        return if (needsLayout) 0 else getHalfWidth() + indicatorWidth / 2
    }

    val indicatorLeft: Int get() {
        return if (needsLayout) 0 else getHalfWidth() - indicatorWidth / 2
    }

    fun getIndicatorAbsoluteHalfWidth(): Int {
        return if (needsLayout) 0 else indicatorWidth / 2
    }

    fun setListener(listener: MarkerListener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> listener!!.markerTouchEnd(this)

            MotionEvent.ACTION_DOWN -> {
                // Taking focus triggers onFocusChanged, which reports markerFocus before
                // markerTouchStart.
                requestFocus()
                listener!!.markerTouchStart(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> listener!!.markerTouchMove(this, event.rawX)
        }
        return true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) {
            listener?.markerFocus(this)
        }
    }

    /**
     * The arrow keys step the marker, faster the longer the key is held (1 px, then up to 16 px per
     * repeat); the centre and enter keys confirm it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The first press gives repeatCount 0, so velocity 1; each repeat adds 1 until it is
        // capped at 16 from repeatCount 15 on.
        val velocity = Math.min(1 + event.repeatCount, 16)
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                listener?.markerLeft(this, velocity)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                listener?.markerRight(this, velocity)
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                listener?.markerEnter(this)
                return true
            }
        }
        // Keys not handled here go to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Fires for any key released, not only the arrow keys.
        listener?.markerKeyUp()
        return super.onKeyUp(keyCode, event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (needsLayout) {
            needsLayout = false
            indicatorWidth = dpToPx(8f)
            triangleHeight = dpToPx(4f)
            triangleHalfWidth = dpToPx(2f)
            lineHalfWidth = dpToPx(1f)
            // shr 1 halves the width, so a 41 px width gives 20.
            halfWidth = measuredWidth shr 1 //宽度一半
            indicatorTop = measuredHeight - indicatorHeight
            // For example, a measured height of 200 px gives a triangleTopY of 24.32.
            triangleTopY = (measuredHeight * 0.1216).toFloat()
            indicatorY = indicatorTop + indicatorHeight / 2
            trianglePointLeft[0] = (getHalfWidth() - triangleHalfWidth).toFloat()//起始点
            trianglePointLeft[1] = triangleTopY
            trianglePointRight[0] = (getHalfWidth() + triangleHalfWidth).toFloat()//终点
            trianglePointRight[1] = triangleTopY
            trianglePointTip[0] = getHalfWidth().toFloat()
            trianglePointTip[1] = triangleTopY + triangleHeight
            // The path runs left, then right, then tip; filled with a FILL paint, it is closed
            // back to the start.
            trianglePath.moveTo(trianglePointLeft[0], trianglePointLeft[1])
            trianglePath.lineTo(trianglePointRight[0], trianglePointRight[1])
            trianglePath.lineTo(trianglePointTip[0], trianglePointTip[1])
        }
        when (orientation) {
            "right" -> {
                // A square-cornered rect over the left three quarters plus a rounded rect over the
                // right three quarters leaves only the right corners round. With halfWidth 20 and
                // indicatorWidth 16, the square rect spans 12 to 24 and the rounded one 16 to 28.
                canvas.drawRect((getHalfWidth() - indicatorWidth / 2).toFloat(),
                        indicatorTop.toFloat(),
                        (getHalfWidth() + indicatorWidth / 4).toFloat(),
                        measuredHeight.toFloat(), borderPaint)
                indicatorRect.set((getHalfWidth() - indicatorWidth / 4).toFloat(),
                        indicatorTop.toFloat(),
                        (getHalfWidth() + indicatorWidth / 2).toFloat(),
                        measuredHeight.toFloat())
                // The corner radius is a fixed 16 px, not taken from the corner attributes.
                canvas.drawRoundRect(indicatorRect, 16f, 16f, borderPaint)
            }
            "left" -> {
                // This mirrors the "right" case, so only the left corners are rounded.
                canvas.drawRect((getHalfWidth() - indicatorWidth / 4).toFloat(),
                        indicatorTop.toFloat(),
                        (getHalfWidth() + indicatorWidth / 2).toFloat(),
                        measuredHeight.toFloat(), borderPaint)
                indicatorRect.set((getHalfWidth() - indicatorWidth / 2).toFloat(),
                        indicatorTop.toFloat(),
                        (getHalfWidth() + indicatorWidth / 4).toFloat(),
                        measuredHeight.toFloat())
                canvas.drawRoundRect(indicatorRect, 16f, 16f, borderPaint)
            }
            else -> canvas.drawRect((getHalfWidth() - indicatorWidth / 2).toFloat(),
                    indicatorTop.toFloat(),
                    (getHalfWidth() + indicatorWidth / 2).toFloat(),
                    measuredHeight.toFloat(), borderPaint)

        }

        //绘制准心
        canvas.drawRect((getHalfWidth() - triangleHalfWidth).toFloat(),
                (indicatorY - triangleHeight).toFloat(),
                (getHalfWidth() - lineHalfWidth).toFloat(),
                (indicatorY + triangleHeight).toFloat(), indicatorPaint)
        // With the rect above, this leaves a gap 2 * lineHalfWidth wide at the centre line; each
        // half reaches triangleHalfWidth out and spans 2 * triangleHeight around indicatorY.
        canvas.drawRect((getHalfWidth() + lineHalfWidth).toFloat(),
                (indicatorY - triangleHeight).toFloat(),
                (getHalfWidth() + triangleHalfWidth).toFloat(),
                (indicatorY + triangleHeight).toFloat(), indicatorPaint)


        if (currentPos.contains("-").not() && currentPos.isNotEmpty()) {
            // The box spans the full view width, twice halfWidth, from the top down to
            // triangleTopY.
            floatTextRect.set(0f, 0f,
                    (getHalfWidth() shl 1).toFloat(),
                    triangleTopY)
            canvas.drawRoundRect(floatTextRect, dpToPx(2f).toFloat(), dpToPx(2f).toFloat(),
                    floatTextBackgroundPaint)

            // This centres the text vertically in the box: the baseline is the box centre plus
            // half the font height, minus the descent. For example, with top -11 and bottom 3, the
            // baseline is centre + 7 - 3 = centre + 4.
            canvas.drawText(currentPos, getHalfWidth().toFloat(),
                    triangleTopY / 2 +
                            (floatTextPaint.fontMetrics.bottom - floatTextPaint.fontMetrics.top) / 2 -
                            floatTextPaint.fontMetrics.bottom,
                    floatTextPaint)

            // Fills the downward triangle under the box with the box colour.
            canvas.drawPath(trianglePath, floatTextBackgroundPaint)


            listener?.markerDraw()
        } else {
            listener?.markerDraw()

        }

    }

    /**
     * toInt truncates, so at density 1.5, 1 dp gives 1 px.
     */
    private fun dpToPx(dp: Float) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    resources.displayMetrics).toInt()


    private fun spToPx(sp: Float) =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    resources.displayMetrics).toInt()


}
