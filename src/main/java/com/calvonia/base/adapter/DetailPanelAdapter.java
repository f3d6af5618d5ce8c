/*
 * Binds each button model into an item_detail_more_button row: its name as the title, its resource
 * id as the icon, and its extra text as a red-dot badge. Apart from the list handed to the base
 * class, the adapter keeps no state.
 */
package com.calvonia.base.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.model.BaseHandleBtnModel;

import java.util.List;

public class DetailPanelAdapter extends WeikeQuickAdapter<BaseHandleBtnModel, BaseViewHolder> {
    public DetailPanelAdapter(@Nullable List<BaseHandleBtnModel> data) {
        super(R.layout.item_detail_more_button, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BaseHandleBtnModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, BaseHandleBtnModel item) {
        // The badge shows only when the extra text is non-empty. setVisible hides it as INVISIBLE,
        // so its space stays in the row, and the text is set either way, even when it is null or
        // empty.
        helper.setText(R.id.handleTitle, item.getName())
                .setImageResource(R.id.handleIcon, item.getResId())
                .setVisible(R.id.tv_red_dot, !TextUtils.isEmpty(item.getExtra()))
                .setText(R.id.tv_red_dot, item.getExtra());
    }
}
