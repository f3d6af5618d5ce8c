/*
 * Shows a dialog list, binding each item's nameId to the name text view of the
 * weike_item_dialog_list layout.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.base.model.BaseListItemModel;

import java.util.List;

public class WeikeListAdapter extends WeikeQuickAdapter<BaseListItemModel, BaseViewHolder> {

    public WeikeListAdapter(@Nullable List<BaseListItemModel> data) {
        super(R.layout.weike_item_dialog_list, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, BaseListItemModel baseListItemModel) {
        bindName(baseViewHolder, baseListItemModel);
    }

    protected void bindName(BaseViewHolder holder, BaseListItemModel item) {
        // A null item leaves the row untouched, so a recycled row keeps the text of whatever item
        // it showed before.
        if (item == null) {
            return;
        }

        holder.setText(R.id.name, item.nameId);
    }
}
