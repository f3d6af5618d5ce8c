/*
 * A ConstraintLayout that lets one chosen child be dragged vertically between 0 and 255 px, with
 * an optional top view kept just above it. While no child is set, touches go through normal
 * dispatch. Once one is set, every event is handled here and consumed. Down records the start and
 * fires onStart. Each move shifts the child by the latest delta and reports progress through
 * onChange, and through onEdge past 220. Up picks onRefresh or onRestore, and cancel always picks
 * onRestore. The layout never moves the child back itself; that is left to the callbacks.
 */
package com.calvonia.widget.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.util.log.LogUtil

class DraggableConstraintLayout : ConstraintLayout {

    private var draggableChildView: View? = null
    var draggableChild: View?
        set(value) {
            draggableChildView = value
        }
        get() = draggableChildView

    private var draggableTopViewRef: View? = null
    var draggableTopView: View?
        set(value) {
            draggableTopViewRef = value
        }
        get() = draggableTopViewRef

    private var downX = 0F
    private var startY = 0F

    private val maxValue = 255F
    private val reloadThreshold = 220F

    private var onStart: () -> Unit = {}
    private var onChange: (Float) -> Unit = {}
    private var onEdge: () -> Unit = {}
    private var onRefresh: () -> Unit = {}
    private var onRestore: () -> Unit = {}

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returning true for every event with a child set means children never see touches and super
     * is skipped.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean = if (draggableChild == null) super.dispatchTouchEvent(event) else {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                // startY is reset after every move, so each move works on the delta since the
                // previous event, not since the down event.
                startY = event.y
                LogUtil.info("HomeFragment::onTouch", "down = $startY")
                onStart.invoke()
            }
            MotionEvent.ACTION_MOVE -> {
                // Downward movement is damped by how far the child already is: at y=127.5 a 10px finger
                // move shifts it 5px, and at 255 it stops. Upward movement is not damped.
                val rawDy = event.y - startY
                val dy = if (rawDy > 0F) rawDy * (1F - (draggableChild!!.y / maxValue)) else rawDy
                // With the child at 200 and a 20 px drag down, dy = 20 × (1 − 200/255) ≈ 4.3, so
                // curY ≈ 204.3.
                val curY = draggableChild!!.y + dy
                curY.coerceAtLeast(0F).coerceAtMost(maxValue).apply {
                    // The position as a fraction of 255, so 204.3 gives about 0.80.
                    val percent = this.minus(0) / (maxValue - 0)
                    LogUtil.info("HomeFragment::onTouch", "event.y = ${event.y}, startY = $startY, childView.y = ${draggableChild!!.y}, dy = $dy, curY = $this")
                    draggableChild!!.y = this
                    // The top view's bottom edge sits at the child's top: with height 100 and the
                    // child at 50, it goes to y = −50.
                    draggableTopView?.y = this.toInt() - (draggableTopView?.height ?: 0).toFloat()
                    startY = event.y
                    onChange.invoke(percent)
                    // onEdge fires on every move event while the position is at or above 220, not
                    // just once.
                    if (this >= reloadThreshold) {
                        onEdge.invoke()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // Up repeats the move calculation with its own final delta, so the last bit of
                // travel still counts toward the threshold.
                val rawDy = event.y - startY
                val dy = if (rawDy > 0F) rawDy * (1F - (draggableChild!!.y / maxValue)) else rawDy
                val curY = draggableChild!!.y + dy
                curY.coerceAtLeast(0F).coerceAtMost(maxValue).apply {
                    // A final position of 230 triggers onRefresh, and 219 triggers onRestore.
                    if (this >= reloadThreshold) {
                        onRefresh.invoke()
                        LogUtil.info("HomeFragment::onTouch", "reload with $this")
                    } else {
                        onRestore.invoke()
                        LogUtil.info("HomeFragment::onTouch", "nope with $this")
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                onRestore.invoke()
                LogUtil.info("HomeFragment::onTouch", "cancel")
            }
            else -> {
            }
        }
        true
    }

}
