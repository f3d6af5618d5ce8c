/*
 * Scrolls a RecyclerView to its last or first item, either at once or smoothly. Nothing happens
 * for a null view. The scroll is posted to the view, so it runs later on its message queue and not
 * inside the caller.
 */
package com.calvonia.util

import android.support.v7.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter

object RecyclerScrollHelper {

    @JvmStatic
    fun scrollToLast(recyclerView: RecyclerView?, smooth: Boolean = false) {
        if (recyclerView == null) {
            return
        }
        // Only a BaseQuickAdapter is accepted, because the last index is taken from its data list.
        if (recyclerView.adapter == null || recyclerView.adapter !is BaseQuickAdapter<*, *>) {
            return
        }
        val adapter = recyclerView.adapter as BaseQuickAdapter<*, *>
        // The size is read now, before the post. Items added before the posted scroll runs are not
        // counted.
        val count = adapter.data.size
        recyclerView.post {
            if (smooth) {
                recyclerView.smoothScrollToPosition(count - 1)
            } else {
                recyclerView.scrollToPosition(count - 1)
            }
        }
    }

    @JvmStatic
    fun scrollToTop(recyclerView: RecyclerView?, smooth: Boolean = false) {
        if (recyclerView == null) {
            return
        }
        recyclerView.post {
            if (smooth) {
                recyclerView.smoothScrollToPosition(0)
            } else {
                recyclerView.scrollToPosition(0)
            }

        }
    }
}

/** RecyclerScrollHelper.scrollToLast called on the list. */
fun RecyclerView?.scrollToLast(smooth: Boolean = false) = RecyclerScrollHelper.scrollToLast(this, smooth)
