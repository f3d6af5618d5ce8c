/*
 * Binds each purchasable channel row from a ChannelLectureModel, showing its name and its price as
 * an RMB string. convert casts every item to ChannelLectureModel, so the data list must hold only
 * that type.
 */
package com.calvonia.lecture.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.channel.model.ChannelLectureModel;
import com.util.MoneyUtil;

import java.util.List;

/**
 * 购买专栏
 */
public class BuyFixedPayChannelInLectureAdapter extends WeikeQuickAdapter {


    public BuyFixedPayChannelInLectureAdapter(@Nullable List data) {
        super(R.layout.buy_channel_item, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Object item) {
        bindChannelLecture(holder,(ChannelLectureModel) item);
    }

    protected void bindChannelLecture(BaseViewHolder holder, ChannelLectureModel channelModel) {
        holder.setText(R.id.name, channelModel.getName());
        // setGone keeps the fee view visible only when money is nonzero, so free channels show no
        // price.
        holder.setGone(R.id.fee, channelModel.getMoney() != 0);
        // The amount is divided by 100 before formatting, so 1990 becomes 19.9.
        holder.setText(R.id.fee, getFormattedString(R.string.rmb_string, MoneyUtil.formatTwoDecimals(channelModel.getMoney() / 100f)));
    }
}
