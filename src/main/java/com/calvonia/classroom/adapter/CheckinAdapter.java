/*
 * Shows each check-in record as a member row, with the account's small avatar and nickname taken
 * from the record's account.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.CheckinModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class CheckinAdapter extends WeikeQuickAdapter<CheckinModel, BaseViewHolder> {

    public CheckinAdapter(@Nullable ArrayList<CheckinModel> data) {
        super(R.layout.item_check_in_member, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CheckinModel item) {
        bindCheckin(helper, item);
    }

    protected void bindCheckin(BaseViewHolder helper, CheckinModel model) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // Avatar loads through Glide with the default avatar as placeholder and error image; the
        // record's account is read without a null check.
        Glide.with(mContext)
                .load(model.getAccount().getSmall_avatar_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(avatar);

        // Nickname comes from the same account object as the avatar.
        helper.setText(R.id.name, model.getAccount().getNickname());
    }
}
