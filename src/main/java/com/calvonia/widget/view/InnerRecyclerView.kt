/*
 * A RecyclerView meant to sit inside another scrolling parent. An item touch listener watches each
 * gesture and, while the finger moves, asks the parent not to intercept, so the inner list keeps
 * the scroll. With releaseAtEdges set, a LinearLayoutManager list instead lifts that request when
 * its first or last item is fully visible in the direction of travel. One listener is registered
 * at a time, either customItemTouchListener or the built-in default, and maxHeight can cap the
 * measured height.
 */
package com.calvonia.widget.view

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class InnerRecyclerView : RecyclerView {

    constructor(context: Context) : super(context) {
        super.addOnItemTouchListener(customItemTouchListener ?: defaultItemTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        super.addOnItemTouchListener(customItemTouchListener ?: defaultItemTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        super.addOnItemTouchListener(customItemTouchListener ?: defaultItemTouchListener)
    }

    /**
     * Height cap in dp; -1 means no cap, and onMeasure compares against -1f exactly.
     */
    var maxHeight: Float = -1.0f

    var releaseAtEdges: Boolean = false

    var customItemTouchListener: RecyclerView.OnItemTouchListener? = null
        set(value) {
            // Removes the listener that is active now (the default while the field is null), so
            // swapping never leaves two registered.
            super.removeOnItemTouchListener(field ?: defaultItemTouchListener)
            field = value
            super.addOnItemTouchListener(value ?: defaultItemTouchListener)
        }

    private val defaultItemTouchListener = object : RecyclerView.OnItemTouchListener {

        private var draggedUp = true
        private var downY = 0f
        private var downX = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downY = e.y
                    downX = e.x
                }
                MotionEvent.ACTION_MOVE -> {
                    val y = e.y
                    // True once the finger is more than 10 px above the down point, e.g. down at
                    // y=300 and now at y=285.
                    draggedUp = downY - y > 10
                    if (releaseAtEdges) {
                        checkEdgeIntercept(draggedUp)
                    } else {
                        disallowParentIntercept(draggedUp)
                    }
                }
            }
            // Returning false leaves the touch stream with the list itself; this listener only
            // changes whether the parent may intercept.
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }
    }

    private fun disallowParentIntercept(down: Boolean) {
        parent.requestDisallowInterceptTouchEvent(true)
    }

    // Hands the gesture back to the parent once the list is at the edge in the swipe direction
    private fun checkEdgeIntercept(down: Boolean) {
        val layoutManager = layoutManager
        var isTop = false
        var isBottom = false
        if (layoutManager is LinearLayoutManager) {
            isTop = layoutManager.findFirstCompletelyVisibleItemPosition() == 0
        }
        if (layoutManager is LinearLayoutManager) {
            isBottom = layoutManager.findLastCompletelyVisibleItemPosition() == adapter!!.itemCount - 1
        }
        if (!down && isTop || down && isBottom) {
            parent.requestDisallowInterceptTouchEvent(false)
        } else {
            parent.requestDisallowInterceptTouchEvent(true)
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (maxHeight != -1f) {
            // AT_MOST lets the list be shorter than the cap, e.g. 200 dp at density 2.0 gives at
            // most 400 px.
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight.dpToPx(), View.MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    private fun Float.dpToPx(): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel, using the system display
        // density rather than the view's context.
        return (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

}
