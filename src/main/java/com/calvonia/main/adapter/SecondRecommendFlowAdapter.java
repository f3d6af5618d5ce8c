/*
 * Binds each category's image URL into a single cover view through Glide, showing a card
 * placeholder while loading and on failure, and can force every cover to one height.
 */
package com.calvonia.main.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.CategoryModel;

/**
 * Shows one cover image per category, with every cover forced to itemHeight once it is set.
 */
public class SecondRecommendFlowAdapter extends WeikeQuickAdapter<CategoryModel, BaseViewHolder> {
    /**
     * Height in pixels applied to each cover. While it is zero or less, the layout's own height is
     * left untouched.
     */
    private int itemHeight;

    protected SecondRecommendFlowAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, CategoryModel categoryModel) {
        bindCover(baseViewHolder, categoryModel);
    }

    protected void bindCover(BaseViewHolder holder, final CategoryModel item) {
        if (item == null) {
            return;
        }

        ImageView flowIcon = (ImageView) holder.getView(R.id.flowIcon);
        ViewGroup.LayoutParams flowLayoutParams = flowIcon.getLayoutParams();
        // The params are replaced only when the height differs, which avoids a layout request each
        // time an already-sized view is rebound.
        if (itemHeight > 0 && flowLayoutParams.height != itemHeight) {
            flowLayoutParams.height = itemHeight;
            flowIcon.setLayoutParams(flowLayoutParams);
        }

        Glide.with(mContext)
                .asBitmap()
                .load(item.img_url)
                .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(flowIcon);
    }
}
