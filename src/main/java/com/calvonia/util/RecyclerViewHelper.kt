/*
 * Scrolls a list with a linear layout back by one item from a given position and reports whether
 * it did.
 */
package com.calvonia.util

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

object RecyclerViewHelper {
    @JvmStatic
    fun scrollToPreviousItem(view: RecyclerView?, position: Int): Boolean {
        if (view == null || view.adapter == null || view.layoutManager !is LinearLayoutManager) {
            return false
        }
        // Positions 0 and 1, and any position at or past itemCount, return false. For example,
        // position 5 in 10 items scrolls to 4.
        if (position in 2 until (view.adapter?.itemCount ?: 0)) {
            view.scrollToPosition(position - 1)
            return true
        }
        return false
    }
}
