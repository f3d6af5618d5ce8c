/*
 * Banner-list helpers. Public extensions forward to private ones. These turn on drag reordering
 * for a RecyclerView backed by a BaseItemDraggableAdapter, swap two data items and report the
 * move, remove a banner by position, and tell whether the banner list differs from an earlier one.
 */
package com.calvonia.main.activity

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.calvonia.main.adapter.LiveroomBannerSettingAdapter
import com.calvonia.room.model.LiveroomBannerListModel
import com.util.log.LogUtil
import java.util.Collections

/**
 * 开启拖动支持
 */
fun RecyclerView.enableDrag(listener: OnItemDragListener?) {
    this.enableDragSupport(listener)
}

/**
 * 针对数据源和adapter 移动object
 */
fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.swapItems(oldPosition: Int, newPosition: Int) {
    this.swapItemsInAdapter(oldPosition, newPosition)
}

/**
 * 删除数据
 */
fun LiveroomBannerSettingAdapter.removeBanner(position: Int) {
    this.removeBannerItem(position)
}

/**
 * True when the two lists differ in size or in the id at any index; other banner fields are not
 * compared.
 */
fun MutableList<LiveroomBannerListModel.Banner>?.isBannerListChanged(
        oldBannerList: List<LiveroomBannerListModel.Banner>?
): Boolean {
    return checkBannerListChanged(oldBannerList)
}

/**
 * 数据判断：检查当前页面是否修改到banner数据
 */
private fun MutableList<LiveroomBannerListModel.Banner>?.checkBannerListChanged(
        oldBannerList: List<LiveroomBannerListModel.Banner>?
): Boolean {
    // Two null lists count as equal sizes, but a null list against an empty one counts as changed.
    if (this?.size != oldBannerList?.size) {
        return true
    }
    return this?.withIndex()?.any {
        // The elvis binds before !=, so a missing old id compares as -1. Example: ids [3,5]
        // against [5,3] differ at index 0 and return true.
        it.value.id != oldBannerList?.get(it.index)?.id ?: -1
    } ?: false
}

/**
 * 删除数据
 */
private fun LiveroomBannerSettingAdapter.removeBannerItem(position: Int) {
    this.remove(position)
}

/**
 * 针对数据源和adapter 移动object
 */
private fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.swapItemsInAdapter(oldPosition: Int,
                                                                              newPosition: Int) {
    // Collections.swap exchanges just these two elements, which matches a move when a drag steps
    // between neighbouring rows.
    Collections.swap(data, oldPosition, newPosition)
    // Adapter positions include header views, so data indices are shifted by headerLayoutCount.
    // With one header, data 0→1 is notified as 1→2.
    notifyItemMoved(oldPosition + headerLayoutCount, newPosition + headerLayoutCount)
}

/**
 * The adapter is read at call time, so call this after setting it. Any other adapter type only
 * logs and leaves drag off.
 */
private fun RecyclerView.enableDragSupport(listener: OnItemDragListener?) {
    (adapter as? BaseItemDraggableAdapter<*, *>)?.let {
        //拖动
        (ItemDragAndSwipeCallback(it).let {
            ItemTouchHelper(it)
        })?.apply {
            attachToRecyclerView(this@enableDragSupport)

            // 开启拖动
            it.enableDragItem(this)
        }
        //监听拖动
        it.setOnItemDragListener(listener)
    } ?: LogUtil.wtf(
            "LiveroomBannerSettingActivity::RecyclerView.enableDrag",
            "The adapter of recyclerview is not BaseItemDraggableAdapter")
}
