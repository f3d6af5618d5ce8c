/*
 * Lists time types for the full-screen player and tracks one selected data position, drawn orange
 * bold while the others stay white at normal weight. setSelectedPosition refreshes only the rows
 * whose state changes, and renderItem finds each row's data index by removing the header rows from
 * its adapter position.
 */
package com.calvonia.lecture.adapter

import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.player.model.TimeType

/**
 * 全屏播放界面时间类型列表适配器
 */
class VideoFullTimeTypeListAdapter(data: MutableList<TimeType>?) : WeikeQuickAdapter<TimeType, BaseViewHolder>(R.layout.item_full_time_type_list, data) {

    /**
     * -1 means nothing is selected.
     */
    private var selectedPosition = -1

    override fun convert(holder: BaseViewHolder?, item: TimeType?) = renderItem(holder, item)

    /**
     * Example with one header: moving from 2 to 4 refreshes adapter rows 3 and 5, while passing
     * the current value does nothing.
     */
    fun setSelectedPosition(position: Int) {
        if (selectedPosition != position) {
            val previousPosition = selectedPosition
            selectedPosition = position
            if (previousPosition != -1) notifyItemChanged(previousPosition + headerLayoutCount)
            if (selectedPosition != -1) notifyItemChanged(selectedPosition + headerLayoutCount)
        }
    }

    override fun renderItem(holder: BaseViewHolder?, item: TimeType?) {
        item ?: return
        holder?.setText(R.id.name, item.name)
        holder?.setTextColor(R.id.name, getColorById(if (selectedPosition == holder.adapterPosition - headerLayoutCount) R.color.orange else R.color.white) )
        holder?.getView<TextView>(R.id.name)?.let {
            it.typeface = if (selectedPosition == holder.adapterPosition - headerLayoutCount) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL)
        }
    }
}
