/*
 * Binds recommendation items in one of two looks, chosen once per adapter. The isQualityZone flag
 * given to the constructor makes every item use either the quality-zone card layout (type 0) or
 * the free-zone list layout (type 1). bindItem reads the holder's view type back and hands the
 * item to bindCardZone or bindListItem. Both methods load the cover through Glide and fill in the
 * name and popularity text.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.order.model.RecommendModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;

import java.util.List;

public class HomeRecommendAdapter extends WeikeQuickAdapter<RecommendModel, BaseViewHolder> {
    public HomeRecommendAdapter(@Nullable List<RecommendModel> data, final boolean isQualityZone) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<RecommendModel>() {
            @Override
            protected int getItemType(RecommendModel entity) {
                return resolveItemType(entity);
            }

            // The entity is not consulted; the final constructor flag alone decides the type for
            // every item.
            protected int resolveItemType(RecommendModel entity) {
                if (isQualityZone) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_index_quality_zone)
                .registerItemType(1, R.layout.item_index_free_zone);
    }

    @Override
    protected void convert(BaseViewHolder helper, RecommendModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, RecommendModel item) {
        if (helper.getItemViewType() == 0) {
            bindCardZone(helper, item);
        } else {
            bindListItem(helper, item);
        }
    }

    private void bindCardZone(BaseViewHolder helper, RecommendModel item) {
        final ImageView iv = helper.getView(R.id.cover);
        float ratio = 0.57F;
        // The cover height is 0.57 times the grid item width, rounded to the nearest pixel by
        // adding 0.5 before truncating. For example, a width of 300 gives 171.0 + 0.5 = 171.5,
        // which truncates to 171.
        int h = (int) ((getGridItemWidth() * ratio) + 0.5F);
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            iv.setLayoutParams(lp);
        } else {
            // The layout params are replaced only when the height changed, because setLayoutParams
            // requests a new layout pass.
            if (lp.height != h) {
                lp.height = h;
                iv.setLayoutParams(lp);
            }
        }
        Glide.with(mContext)
                .load(item.getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover))
                .into(iv);
        helper.setText(R.id.name, item.getName());
        // The card shows the lecture count through channel_lecture_update_num, in place of the
        // price or time that the list layout shows.
        helper.setText(R.id.lectureCount, getFormattedString(R.string.channel_lecture_update_num, item.getLecture_count()));
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));
    }

    private void bindListItem(BaseViewHolder helper, RecommendModel item) {
        RoundedImageView iv = helper.getView(R.id.cover);
        Glide.with(mContext).asBitmap()
                .load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(iv);
        helper.setText(R.id.name, item.getName());

        // Channels show their status text. Other items show the audio length when it is above 5
        // and otherwise their start timestamp in DateUtil.SHORT_FORMAT, so a length of exactly 5
        // still shows the time.
        if ("channel".equals(item.getType())) {
            helper.setText(R.id.time, item.getCurrent_status_display());
        } else {
            helper.setText(R.id.time, (item.getAudio_length() > 5 ? getFormattedString(R.string.lecture_audio_length, item.getAudio_length()) :
                    DateUtil.formatTimestamp(item.getStart_timestamp(), DateUtil.SHORT_FORMAT)));
        }

        helper.setText(R.id.popular, buildPopularText(item.getPopular()));
    }

}
