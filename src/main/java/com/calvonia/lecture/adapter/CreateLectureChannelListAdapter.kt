/*
 * Shows channel titles as a single-choice list and highlights one row with the selected text
 * color. The selection is kept either as a data index or as a channel id. Each setter clears the
 * other key, and binding treats a row as selected when either key matches. When a row matches by
 * id during binding, its index is written back as the position, so a later position change can
 * redraw that old row. Both setters redraw only the rows whose color changes.
 */
package com.calvonia.lecture.adapter

import android.os.Build
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.channel.model.ChannelBasicListModel

class CreateLectureChannelListAdapter : WeikeQuickAdapter<ChannelBasicListModel.ChannelsBean, BaseViewHolder> {
    /**
     * Data index of the highlighted row; -1 means none.
     */
    private var selectedPosition = -1
    /**
     * Channel id used as the selection key; -1 means select by position only.
     */
    private var selectedChannelId = -1
    constructor(data: List<ChannelBasicListModel.ChannelsBean>?): super(R.layout.item_simple_tv_with_divider, data)

    override fun convert(helper: BaseViewHolder, item: ChannelBasicListModel.ChannelsBean?) {
        bindChannel(helper, item)
    }

    protected fun bindChannel(baseViewHolder: BaseViewHolder, channelsBean: ChannelBasicListModel.ChannelsBean?) {
        val itemSimpleTextView = baseViewHolder.getView<TextView>(R.id.tv_item_simple)
        if (channelsBean == null) {
            return
        }
        itemSimpleTextView.text = channelsBean.title
        // Worked example: channel id 7 at data index 2, with one header, binds at adapter position
        // 3, so the position becomes 3 - 1 = 2.
        if (channelsBean.id == selectedChannelId || data.indexOf(channelsBean) == selectedPosition) {
            selectedPosition = baseViewHolder.adapterPosition - headerLayoutCount
            applySelectedTextColor(itemSimpleTextView)
        } else {
            applyDefaultTextColor(itemSimpleTextView)
        }
    }

    private fun applyDefaultTextColor(itemSimpleTextView: TextView) {
        // On API 23 and up the color is resolved against the view's theme; older versions use
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemSimpleTextView.setTextColor(itemSimpleTextView.resources.getColor(R.color.weike_text_third, itemSimpleTextView.context.theme))
        } else {
            itemSimpleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_third))
        }
    }

    private fun applySelectedTextColor(itemSimpleTextView: TextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            itemSimpleTextView.setTextColor(itemSimpleTextView.resources.getColor(R.color.weike_base_single_btn2_text_normal, itemSimpleTextView.context.theme))
        } else {
            itemSimpleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.weike_base_single_btn2_text_normal))
        }
    }


    /**
     * A value of -1, or the same position again, is ignored. Otherwise the old and new rows are
     * redrawn and the id key is dropped, so rows rebind by position alone.
     */
    fun setSelectedPosition(position: Int) {
        if (position == -1 || position == selectedPosition) {
            return
        }
        val oldPosition = this.selectedPosition
        this.selectedPosition = position
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition)
        }
        notifyItemChanged(position)
        selectedChannelId = -1
    }

    fun setSelectedChannelId(channelId: Int) {
        if (channelId != this@CreateLectureChannelListAdapter.selectedChannelId) {
            this.selectedChannelId = channelId
            // The previously selected row and the row with the new id are both refreshed; the
            // position is cleared so that the id becomes the selection key.
            val oldPosition = this.selectedPosition
            this.selectedPosition = -1
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition)
            }
            // The result is -1 when no channel has this id, and then only the old row is redrawn.
            val newIndex = data.indexOfFirst { it?.id == channelId }
            if (newIndex != -1) {
                // Adds the header count to turn the data index into an adapter position.
                notifyItemChanged(newIndex + headerLayoutCount)
            }
        }
    }
}
