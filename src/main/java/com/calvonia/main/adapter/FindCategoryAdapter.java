/*
 * Binds each CategoryModel to a category row by loading its img_url into the rounded categoryImg
 * view through Glide. The base quick adapter calls convert for each row it binds, and convert only
 * hands off to bindCategory, so a subclass can override bindCategory to change the row.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.CategoryModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class FindCategoryAdapter extends WeikeQuickAdapter<CategoryModel, BaseViewHolder> {

    public FindCategoryAdapter(@Nullable List<CategoryModel> data) {
        super(R.layout.item_find_category_default, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CategoryModel item) {
        bindCategory(helper, item);
    }

    protected void bindCategory(BaseViewHolder helper, CategoryModel item) {
        RoundedImageView coverView = helper.getView(R.id.categoryImg);
        // Glide shows the placeholder cover while img_url loads and the same drawable if the load
        // fails, so a reused row shows the placeholder instead of the previous category's image.
        Glide.with(mContext)
                .asBitmap()
                .load(item.img_url)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(coverView);
    }
}
