/*
 * Lists channels as single-line titles and highlights the chosen one, picked either by list
 * position or by channel id. setSelectedPosition and setCheckedChannelId each clear the other
 * criterion and refresh the row that lost its highlight. convertItem colors each row, and when a
 * row matches the checked id it copies that row's position into selectedPosition, so both criteria
 * then point to the same row.
 */
package com.calvonia.record.adapter

import android.os.Build
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.channel.model.ChannelBasicListModel

/**
 * 批量导课程列表
 */

class BatchCreateChannelListAdapter(data: List<ChannelBasicListModel.ChannelsBean>?) : WeikeQuickAdapter<ChannelBasicListModel.ChannelsBean, BaseViewHolder>(R.layout.item_simple_tv_with_divider, data) {
    private var selectedPosition: Int = -1
    private var checkedChannelId = -1        //最后选中的课程ID

    override fun convert(holder: BaseViewHolder, item: ChannelBasicListModel.ChannelsBean?) {
        convertItem(holder, item)
    }

    protected fun convertItem(baseViewHolder: BaseViewHolder, bean: ChannelBasicListModel.ChannelsBean?) {
        val tvTitle = baseViewHolder.getView<TextView>(R.id.tv_item_simple)
        if (bean == null) {
            return
        }
        tvTitle.text = bean.title

        // On a match, the row stores its data index, which is the adapter position minus the
        // header count, so a later setSelectedPosition can refresh it. For example, with one
        // header, adapter position 3 stores 2.
        if (bean.id == checkedChannelId || data.indexOf(bean) == selectedPosition) {
            selectedPosition = baseViewHolder.adapterPosition - headerLayoutCount
            setSelectedTextColor(tvTitle)
        } else {
            setThirdTextColor(tvTitle)
        }
    }

    private fun setSelectedTextColor(view: TextView) {
        // API 23 and later resolve the color against the view's theme; older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextColor(view.resources.getColor(R.color.weike_base_single_btn2_text_normal, view.context.theme))
        } else {
            view.setTextColor(ContextCompat.getColor(mContext, R.color.weike_base_single_btn2_text_normal))
        }
    }

    private fun setThirdTextColor(view: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextColor(view.resources.getColor(R.color.weike_text_third, view.context.theme))
        } else {
            view.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_third))
        }
    }

    fun setSelectedPosition(position: Int) {
        // Ignores -1 and the current value. Otherwise it refreshes the old and new rows and resets
        // checkedChannelId, so only the position decides.
        if (position != -1 && position != selectedPosition) {
            val originPosition: Int = selectedPosition
            selectedPosition = position
            if (originPosition != -1) {
                this.notifyItemChanged(originPosition)
            }
            this.notifyItemChanged(position)
            checkedChannelId = -1
        }
    }

    fun setCheckedChannelId(channelId: Int) {
        // Clears the position-based highlight and refreshes that row. The row carrying the new id
        // is highlighted the next time it is bound.
        if (channelId != checkedChannelId) {
            checkedChannelId = channelId
            if (selectedPosition != -1) {
                val originPosition: Int = selectedPosition
                selectedPosition = -1
                this.notifyItemChanged(originPosition)
            }
        }
    }
}
