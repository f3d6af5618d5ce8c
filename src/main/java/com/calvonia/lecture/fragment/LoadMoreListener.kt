/*
 * Each load-more request from the adapter calls the owning fragment's fetchData, the same loader
 * used for the first load.
 */
package com.calvonia.lecture.fragment

import android.support.v7.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter

internal class LoadMoreListener(
    private val view: RecyclerView,
    private val fragment: BaseRvFragment
) : BaseQuickAdapter.RequestLoadMoreListener {
    override fun onLoadMoreRequested() {
        fragment.fetchData()
    }
}
