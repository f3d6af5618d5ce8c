/*
 * Forwards BaseQuickAdapter child-view clicks to the owning BaseRvFragment's onItemChildClick
 * lambda, passing the adapter, view and position unchanged.
 */
package com.calvonia.lecture.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter

internal class ItemChildClickListener(
    private val view: RecyclerView,
    private val fragment: BaseRvFragment
) : BaseQuickAdapter.OnItemChildClickListener {

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        fragment.onItemChildClick(adapter, view, position)
    }
}
