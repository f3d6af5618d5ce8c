/*
 * Lists categories in the item_find_category_top layout, showing only each category's name in the
 * topCategory text view.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.CategoryModel;

import java.util.List;

public class TopCategoryAdapter extends WeikeQuickAdapter<CategoryModel, BaseViewHolder> {

    public TopCategoryAdapter(@Nullable List<CategoryModel> data) {
        super(R.layout.item_find_category_top, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, CategoryModel categoryModel) {
        bindName(baseViewHolder, categoryModel);
    }

    /**
     * Unlike the other bind methods, there is no null check here, so every item in the list must
     * be non-null.
     */
    protected void bindName(BaseViewHolder holder, CategoryModel item) {
        holder.setText(R.id.topCategory, item.name);
    }
}
