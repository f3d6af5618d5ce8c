/*
 * Renders one channel row in a search result section. It loads the cover through Glide with a
 * placeholder, shows the name (relay-formatted when relayed), popularity, a lecture count tag and
 * a price label. The lecture type and time views of the shared layout are hidden.
 */
package com.calvonia.search.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.search.model.SearchDetailModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class ResultSearchChannelAdapter extends WeikeQuickAdapter<SearchDetailModel, BaseViewHolder> {

    public ResultSearchChannelAdapter(@Nullable List<SearchDetailModel> data) {
        super(R.layout.item_quality_linear_adapter, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchDetailModel item) {
        bindChannel(helper, item);
    }

    /*
     **
     * 搜索结果中专辑item的渲染
     */
    protected void bindChannel(BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView imageView = helper.getView(R.id.cover);
        Glide.with(mContext)
                .asBitmap()
                .load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(imageView);

        // Relayed channels wrap the name in the zhuan_name format; others show the raw name.
        helper.setText(R.id.name, item.isIs_relay() ? getFormattedString(R.string.zhuan_name, item.getName()) : item.getName());
        helper.setGone(R.id.lecture_type, false);
        helper.setGone(R.id.time, false);
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));
        helper.setGone(R.id.tag, true);
        // The tag is forced visible first, since the layout is shared, and then filled with the
        // have_lecture_count text.
        helper.setText(R.id.tag, getFormattedString(R.string.have_lecture_count, item.getLecture_count()));

        String price = getPriceText(item);
        helper.setText(R.id.money, price);
    }

    /**
     * Builds the price label from amounts in cents. Channels that need no money get the fixed free
     * text. For paid channels a positive nominal_money wins, so 1990 becomes 19.9 through
     * rmb_short, and a negative one falls back to money. A zero nominal_money shows limit_free
     * when the cost is fixed, but an empty label when it is not.
     */
    private String getPriceText(SearchDetailModel item) {
        String price = "";
        if (item.isNeed_money()) {
            /*需要单独定价*/
            if (item.isIs_cost_fix()) {
                if (item.getNominal_money() == 0) {
                    price = getStringRes(R.string.limit_free);
                } else if (item.getNominal_money() > 0) {
                    price = getFormattedString(R.string.rmb_short, item.getNominal_money() / 100.0);
                } else {
                    price = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0);
                }
            } else {
                if (item.getNominal_money() == 0) {
                    price = "";
                } else if (item.getNominal_money() > 0) {
                    price = getFormattedString(R.string.rmb_short, item.getNominal_money() / 100.0);
                } else {
                    price = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0);
                }
            }
        } else {
            price = "免费";
        }
        return price;
    }

}
