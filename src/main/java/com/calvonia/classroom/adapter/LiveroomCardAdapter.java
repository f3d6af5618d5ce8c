/*
 * Fills the shared card layout for each live room: cover in the avatar slot, name, and the
 * description in the time slot.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.Liveroom;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class LiveroomCardAdapter extends WeikeQuickAdapter<Liveroom, BaseViewHolder> {

    public LiveroomCardAdapter(@Nullable ArrayList<Liveroom> data) {
        super(R.layout.item_card_info, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Liveroom item) {
        bindLiveroom(helper, item);
    }

    protected void bindLiveroom(BaseViewHolder helper, Liveroom liveroom) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // Cover loads through Glide with the default cover as placeholder and error image.
        Glide.with(mContext)
                .load(liveroom.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(avatar);

        helper.setText(R.id.name, liveroom.getName());

        // The time view holds the description, since the card layout is shared with lecture and
        // channel rows.
        helper.setText(R.id.time, liveroom.getDescription());

        // Registered so the action tap reaches the item child click listener.
        helper.addOnClickListener(R.id.action);
    }
}
