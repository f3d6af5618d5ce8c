/*
 * Binds grid cards for a mixed list of recommended items and lectures. bindItem dispatches on the
 * item type to bindRecommend or bindLecture. Both first size the cover to a height derived from
 * the grid item width and load it through Glide. They then fill the name, popularity and price
 * views, toggling the time and audio length fields so each card type shows only its own. A
 * recommended item's price comes either from its lecture money or from formatPrice, chosen by the
 * flag given at construction.
 */
package com.calvonia.order.adapter;

import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.network.MultipleItem;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.util.display.DateUtil;

import java.util.List;

public class RecommendAdapter extends WeikeQuickAdapter<MultipleItem, BaseViewHolder> {

    /**
     * Fixed for the adapter's lifetime: true shows each recommend card's lecture money unconverted
     * in the rmb_string format, and false uses the tiered rules of formatPrice.
     */
    private boolean showLecturePrice;

    public RecommendAdapter(@Nullable List<MultipleItem> data, boolean showLecturePrice) {
        super(R.layout.item_recommand, data);
        this.showLecturePrice = showLecturePrice;
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        bindItem(helper, item);
    }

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
        // The cover height is 57% of the grid item width, rounded by adding 0.5 before truncating:
        // a 360 px item gives 205.2 + 0.5, which truncates to 205.
        int w = (int) ((getGridItemWidth() * 0.57f) + 0.5f);
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        // A view without params gets new RelativeLayout params spanning the full width. Existing
        // params are reassigned only when the height differs, so recycled rows that already match
        // do not request another layout.
        if (params == null) {
            coverView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w));
        } else if (params.height != w) {
            params.height = w;
            coverView.setLayoutParams(params);
        }
        Glide.with(mContext)
                .load(data.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover)
                )
                .into(coverView);
        helper.setText(R.id.name, data.getName());
        helper.setText(R.id.audio_length, formatAudioLength(data));
        helper.setGone(R.id.time, false);
        helper.setGone(R.id.audio_length, true);
        helper.setText(R.id.popular, buildPopularText(data.getPopular()));

        // Money is in cents and is shown only when positive: 990 is passed to the rmb_short format
        // as 9.9.
        helper.setVisible(R.id.money, data.getMoney() > 0);
        helper.setText(R.id.money, getFormattedString(R.string.rmb_short, data.getMoney() / 100.0));
    }

    private String formatAudioLength(LiveroomLectureModel data) {
        // Audio lengths above 5 show the length string; lengths of 5 or less fall back to the
        // start timestamp formatted as yyyy-MM-dd.
        return data.getAudio_length() > 5 ? getFormattedString(R.string.lecture_audio_length, data.getAudio_length()) :
                DateUtil.formatSecondsWith(data.getStart_timestamp(), "yyyy-MM-dd");
    }

    @SuppressWarnings("deprecation")
    private void bindRecommend(BaseViewHolder helper, RecommendModel data) {
        ImageView coverView = helper.getView(R.id.cover);
        int w = (int) ((getGridItemWidth() * 0.57f) + 0.5f);
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        if (params == null) {
            coverView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w));
        } else if (params.height != w) {
            params.height = w;
            coverView.setLayoutParams(params);
        }
        Glide.with(mContext)
                .load(data.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover)
                )
                .into(coverView);
        helper.setText(R.id.name, data.getName());
        helper.setText(R.id.time, getFormattedString(R.string.have_lecture_count, data.getLecture_count()));
        helper.setGone(R.id.time, true);
        helper.setGone(R.id.audio_length, false);
        helper.setText(R.id.popular, buildPopularText(data.getPopular()));
        helper.setVisible(R.id.money, true);
        helper.setText(R.id.money, showLecturePrice ? getFormattedString(R.string.rmb_string, data.getLecture_money()) : formatPrice(data));
    }

    /**
     * Returns 免费 when the item needs no money. Otherwise the nominal money decides: a positive
     * value is shown from cents, so 1990 becomes 19.9, and a negative value falls back to the
     * money field in cents. A nominal of 0 yields the limit_free string when the cost is fixed and
     * an empty string when it is not.
     */
    private String formatPrice(RecommendModel data) {
        String price = "";
        if (data.isNeed_money()) {
            if (data.isIs_cost_fix()) {
                if (data.getNominal_money() == 0) {
                    price = getStringRes(R.string.limit_free);
                } else {
                    if (data.getNominal_money() > 0) {
                        price = getFormattedString(R.string.rmb_short, data.getNominal_money() / 100.00);
                    } else {
                        price = getFormattedString(R.string.rmb_short, data.getMoney() / 100.00);
                    }
                }
            } else {
                if (data.getNominal_money() == 0) {
                    //不显示
                } else {
                    if (data.getNominal_money() > 0) {
                        price = getFormattedString(R.string.rmb_short, data.getNominal_money() / 100.00);
                    } else {
                        price = getFormattedString(R.string.rmb_short, data.getMoney() / 100.00);
                    }
                }
            }
        } else {
            price = "免费";
        }
        return price;
    }
}
