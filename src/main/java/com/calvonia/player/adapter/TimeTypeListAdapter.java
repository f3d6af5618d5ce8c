/*
 * Lists time options with one selected row whose name is drawn in a highlight color.
 * setSelectedPosition refreshes only the old and new rows, and bindItem compares each row's data
 * position with the selection.
 */
package com.calvonia.player.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.player.model.TimeType;

import java.util.List;

public class TimeTypeListAdapter extends WeikeQuickAdapter<TimeType, BaseViewHolder> {

    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    @Override
    protected void convert(BaseViewHolder helper, TimeType item) {
        bindItem(helper, item);
    }

    public TimeTypeListAdapter(@Nullable List<TimeType> data) {
        super(R.layout.item_time_type_list, data);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Positions are data indexes, and adding getHeaderLayoutCount turns them into adapter
        // positions. Example: with one header, moving from 2 to 4 refreshes adapter rows 3 and 5,
        // while setting the same value refreshes nothing.
        if (this.selectedPosition != selectedPosition) {
            int lastSelected = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            if (lastSelected != -1) {
                notifyItemChanged(lastSelected + getHeaderLayoutCount());
            }
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition + getHeaderLayoutCount());
            }
        }
    }

    protected void bindItem(BaseViewHolder helper, TimeType item) {
        if (item == null) {
            return;
        }
        helper.setText(R.id.name, item.getName());
        helper.setTextColor(R.id.name, getColorById(selectedPosition == helper.getAdapterPosition() - getHeaderLayoutCount() ? R.color.channel_audition_color : R.color.weike_text_main));
    }
}
