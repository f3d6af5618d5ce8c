/*
 * Fills a live-style card for each live room with its cover, name and description, and reports
 * taps on the action button.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.Liveroom;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class LiveLiveroomCardAdapter extends WeikeQuickAdapter<Liveroom, BaseViewHolder> {

    public LiveLiveroomCardAdapter(@Nullable List<Liveroom> data) {
        super(R.layout.item_card_info_live, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Liveroom item) {
        bindLiveroom(helper, item);
    }

    protected void bindLiveroom(BaseViewHolder helper, Liveroom liveroom) {
        RoundedImageView cover = helper.getView(R.id.iv_cover);
        // Cover loads into iv_cover with the default cover as fallback.
        Glide.with(mContext)
                .load(liveroom.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(cover);

        // The title view id comes from another package's R class, while every other id here uses
        // this package's R.
        helper.setText(com.shifang.edu.R.id.tv_title, liveroom.getName());

        // The room description fills the view named tv_price.
        helper.setText(R.id.tv_price, liveroom.getDescription());

        helper.addOnClickListener(R.id.action);
    }
}
