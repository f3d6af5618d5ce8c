package com.calvonia.base.decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A divider line between the items of a linear list: the gap after each item is the divider's
 * size (its width in a horizontal list, its height in a vertical one), filled with
 * [backgroundColor] and the [divider] drawn over it. The line is shortened across the list by the
 * builder's paddings (a negative padding lengthens it). With [drawEdge] the last item gets a line
 * too. Written in Kotlin because the callers pass named arguments.
 */
class SimpleLineItemDecoration(
    @ColorInt private val backgroundColor: Int,
    private val divider: Drawable?,
    private val drawEdge: Boolean = false,
    private val builder: Builder = Builder()
) : RecyclerView.ItemDecoration() {

    /** Paddings of the line across the list: start is top (or left), end is bottom (or right). */
    class Builder(val paddingStart: Int = 0, val paddingEnd: Int = 0)

    private val paint = Paint().apply { color = backgroundColor }

    private fun isHorizontal(parent: RecyclerView) =
        (parent.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.HORIZONTAL

    private fun hasLine(position: Int, parent: RecyclerView) =
        position != RecyclerView.NO_POSITION && (drawEdge || position < (parent.adapter?.itemCount ?: 0) - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        if (!hasLine(parent.getChildAdapterPosition(view), parent)) return
        if (isHorizontal(parent)) outRect.right = d.intrinsicWidth else outRect.bottom = d.intrinsicHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        val horizontal = isHorizontal(parent)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasLine(parent.getChildAdapterPosition(child), parent)) continue
            val bounds = if (horizontal) {
                Rect(child.right, child.top + builder.paddingStart, child.right + d.intrinsicWidth, child.bottom - builder.paddingEnd)
            } else {
                Rect(child.left + builder.paddingStart, child.bottom, child.right - builder.paddingEnd, child.bottom + d.intrinsicHeight)
            }
            c.drawRect(if (horizontal) Rect(bounds.left, child.top, bounds.right, child.bottom) else Rect(child.left, bounds.top, child.right, bounds.bottom), paint)
            d.bounds = bounds
            d.draw(c)
        }
    }
}
