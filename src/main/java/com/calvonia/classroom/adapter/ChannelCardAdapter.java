/*
 * Fills a card row for each channel with a cover image, the channel name and a label saying
 * whether the channel is paid or open, and reports taps on the action button through the adapter's
 * child click listener.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.Channel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ChannelCardAdapter extends WeikeQuickAdapter<Channel, BaseViewHolder> {

    public ChannelCardAdapter(@Nullable ArrayList<Channel> data) {
        super(R.layout.item_card_info, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Channel item) {
        bindChannel(helper, item);
    }

    protected void bindChannel(BaseViewHolder helper, Channel channel) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // Cover loads through Glide with the shared request options, falling back to the default
        // cover on load or error.
        Glide.with(mContext)
                .load(channel.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(avatar);

        helper.setText(R.id.name, channel.getName());

        // The label is a string resource chosen by need_money; this layout's time slot shows it.
        helper.setText(R.id.time, channel.isNeed_money() ? R.string.pay_channel : R.string.open_channel);

        // Registered so the action tap reaches the item child click listener.
        helper.addOnClickListener(R.id.action);
    }
}
