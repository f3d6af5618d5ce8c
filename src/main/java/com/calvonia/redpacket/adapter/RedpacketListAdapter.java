/*
 * Fills one redpacket_record_item row per RedpacketModel with the sender avatar loaded through
 * Glide, the nickname, the amount and the creation time. convert passes every row to
 * convertRecord, which does all the binding.
 */
package com.calvonia.redpacket.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.redpacket.model.RedpacketModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.MoneyUtil;
import com.util.display.DateUtil;

import java.util.ArrayList;

public class RedpacketListAdapter extends WeikeQuickAdapter<RedpacketModel, BaseViewHolder> {
    public RedpacketListAdapter(@Nullable ArrayList<RedpacketModel> data) {
        super(R.layout.redpacket_record_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RedpacketModel item) {
        convertRecord(helper, item);
    }

    /**
     * Dereferences getAccount() for both the avatar and the nickname, so each record must carry an
     * account.
     */
    protected void convertRecord(BaseViewHolder helper, RedpacketModel item) {
        RoundedImageView imageView = helper.getView(R.id.avatar);
        // The same default avatar drawable is passed to both placeholder and error.
        Glide.with(mContext)
                .load(item.getAccount()
                        .getSmall_avatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(imageView);

        helper.setText(R.id.name, item.getAccount().getNickname());
        // fee is held in hundredths as an int and divided as a float, so 1250 becomes 12.5F before
        // MoneyUtil formats it and the yuan string is appended.
        String moneyStr = MoneyUtil.formatTwoDecimals(item.getFee() / 100.0F) + mContext.getString(R.string.yuan);
        helper.setText(R.id.money,moneyStr);
        helper.setText(R.id.timestamp,DateUtil.formatSeconds(item.getCreate_timestamp()));

    }


}
