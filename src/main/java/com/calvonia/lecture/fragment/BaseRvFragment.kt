/*
 * Builds a list screen in code around a RecyclerView whose data comes from subclasses. Subclasses
 * supply the adapter and fetchData. fetchData runs once in onCreate, again on each load-more
 * request when load-more is on, and again when the empty view is tapped. onCreateView wires the
 * adapter, the load-more footer, the empty view, child-click forwarding, one spacing decoration
 * and a vertical LinearLayoutManager. Child clicks pass through ItemChildClickListener to the
 * replaceable onItemChildClick lambda.
 */
package com.calvonia.lecture.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.decoration.SimpleSpaceDecoration
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.assignViewId
import com.calvonia.util.setMarginsAndMatchParent
import com.calvonia.widget.view.LoadingMoreView

/**
 * 可以使用kotlinAndroidExtension 的扩展
 * 是一个通用的Recyclerview
 */
abstract class BaseRvFragment : Fragment() {

    protected var recyclerView: RecyclerView? = null

    /**
     * Read only in onCreateView, so a change made after the view is built has no effect until the
     * view is recreated.
     */
    open var loadMoreEnabled = true

    /**
     * Does nothing by default. Assign it to handle clicks on child views of rows; it receives the
     * adapter, the clicked view and the adapter position.
     */
    var onItemChildClick: (BaseQuickAdapter<*, *>?, View?, Int) -> Unit
            = { _, _, _ ->
    }

    open var pageIndex = 0

    abstract fun createAdapter(): BaseQuickAdapter<*, *>

    open fun createItemDecoration(): RecyclerView.ItemDecoration =
        SimpleSpaceDecoration(
            start = true,
            top = true, end = true, divide = CountTextFormatter.toPixels(20), endSpace = CountTextFormatter.toPixels(20)
        )

    abstract fun fetchData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before onCreateView, so fetchData implementations must not assume recyclerView
        // or the adapter exists yet.
        fetchData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        recyclerView = RecyclerView(requireContext()).apply {
            assignViewId(this)
            setMarginsAndMatchParent(this)

            val adapter = createAdapter()
            adapter.setEnableLoadMore(loadMoreEnabled)
            if (loadMoreEnabled) {
                adapter.setLoadMoreView(LoadingMoreView())
                // Each time the adapter asks for more items, fetchData is called again, so paging
                // state such as pageIndex must be advanced by the subclass.
                adapter.setOnLoadMoreListener(LoadMoreListener(this, this@BaseRvFragment), this)
            }
            adapter.setEmptyView(createEmptyView())
            adapter.setOnItemChildClickListener(ItemChildClickListener(this,this@BaseRvFragment))
            this.adapter = adapter
            // A newly built RecyclerView starts with no decorations, so this normally adds exactly
            // one.
            if (itemDecorationCount <= 0) {
                addItemDecoration(createItemDecoration())
            }
            this.layoutManager = LinearLayoutManager(this.context)
        }
        return recyclerView
    }

    open fun createEmptyView(): View {
        // Inflated with a null parent so the adapter decides its layout params. Tapping it re-runs
        // fetchData as a retry.
        return LayoutInflater.from(context).inflate(R.layout.empty_data_view_liveroom_banner, null).apply {

            this.setOnClickListener {
                this@BaseRvFragment.fetchData()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
