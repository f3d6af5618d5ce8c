package com.calvonia.base.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Blank space around the items of a vertical list: a left and right inset for every item, a space
 * above the first item, a gap between items and a space below the last one. Callers describe it
 * in one of three ways (named arguments pick the constructor):
 * - edge flags: start/top/end/bottom give that side of the list [endSpace], [divide] goes between
 *   items, [sideSpace] is added left and right of every item and [lastSpace] below the last one;
 * - needTop/needFooter: [top] above the first item, [bottom] below the last one;
 * - itemSpaceVertical between items, and also below the last one with includeBottom.
 * Written in Kotlin because the callers pass these as named arguments.
 */
class SimpleSpaceDecoration private constructor(
    private val left: Int,
    private val right: Int,
    private val firstTop: Int,
    private val gap: Int,
    private val lastBottom: Int
) : RecyclerView.ItemDecoration() {

    constructor(
        start: Boolean = false, top: Boolean = false, end: Boolean = false, bottom: Boolean = false,
        sideSpace: Int = 0, divide: Int = 0, endSpace: Int = 0, lastSpace: Int = 0
    ) : this(
        (if (start) endSpace else 0) + sideSpace,
        (if (end) endSpace else 0) + sideSpace,
        if (top) endSpace else 0,
        divide,
        (if (bottom) endSpace else 0) + lastSpace
    )

    constructor(needFooter: Boolean = false, needTop: Boolean = false, top: Int = 0, bottom: Int = 0) :
            this(0, 0, if (needTop) top else 0, 0, if (needFooter) bottom else 0)

    constructor(includeBottom: Boolean = false, itemSpaceVertical: Int = 0) :
            this(0, 0, 0, itemSpaceVertical, if (includeBottom) itemSpaceVertical else 0)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val count = parent.adapter?.itemCount ?: 0
        outRect.left = left
        outRect.right = right
        outRect.top = if (position == 0) firstTop else 0
        outRect.bottom = if (position == count - 1) lastBottom else gap
    }
}
