/*
 * Fills the recommendation cards shown after a successful payment from a mixed item list. convert
 * hands each item to bindItem, which switches on the item type, casts the item to a recommend
 * model or a lecture model, and calls the matching binder; other types set nothing. Both binders
 * load the cover through Glide with the same placeholder and error drawable, then set the name and
 * a popularity text built by formatPopular.
 */
package com.calvonia.order.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.network.MultipleItem;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.room.model.LiveroomLectureModel;

import java.util.List;

public class PayOrderRecommendAdapter extends WeikeQuickAdapter<MultipleItem, BaseViewHolder> {

    public PayOrderRecommendAdapter(@Nullable List<MultipleItem> data) {
        super(R.layout.item_recommand_pay_order_success, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        bindItem(helper, item);
    }

    /**
     * Each cast assumes the type code matches the item's class; a mismatched item throws
     * ClassCastException here.
     */
    protected void bindItem(BaseViewHolder helper, MultipleItem item) {
        // 16: recommended item, 18: lecture
        switch (item.getMultipleItemType()) {
            case 16:
                bindRecommend(helper, (RecommendModel) item);
                break;
            case 18:
                bindLecture(helper, (LiveroomLectureModel) item);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void bindLecture(BaseViewHolder helper, LiveroomLectureModel data) {
        ImageView coverView = helper.getView(R.id.cover);
        Glide.with(mContext)
                .load(data.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover)
                )
                .into(coverView);
        // Lecture cards pass false to setGone for tv_time, whereas recommend cards pass true and
        // fill it with the episode count.
        helper.setText(R.id.name, data.getName())
                .setText(R.id.popular, formatPopular(data.getPopular()))
                .setGone(R.id.tv_time,false);
    }

    @SuppressWarnings("deprecation")
    private void bindRecommend(BaseViewHolder helper, RecommendModel data) {
        ImageView coverView = helper.getView(R.id.cover);
        Glide.with(mContext)
                .load(data.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover)
                )
                .into(coverView);
        helper.setText(R.id.name, data.getName())
                .setGone(R.id.tv_time,true)
                .setText(R.id.tv_time,data.getLecture_count()+" 期")
                .setText(R.id.popular, formatPopular(data.getPopular()));
    }

    /**
     * At 10000 or more, the count is divided by 10000 as a float, so 25000 goes to the
     * ten-thousand string as 2.5. Smaller counts go in unchanged.
     */
    private CharSequence formatPopular(int popular) {
        return popular >= 10000 ? getFormattedString(R.string.lecture_popular_pay_order_ten_thousand,
                popular / 10000.0f) : getFormattedString(R.string.lecture_popular_pay_order, popular);
    }
}
