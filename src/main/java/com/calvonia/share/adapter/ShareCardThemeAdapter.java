/*
 * Binds each ShareCardThemeModel to a row of item_share_card_theme: its avatar is loaded into a
 * rounded image and a cover image is shown over the selected item only.
 */
package com.calvonia.share.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.share.model.ShareCardThemeModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * 分享图片模板
 */

public class ShareCardThemeAdapter extends WeikeQuickAdapter<ShareCardThemeModel, BaseViewHolder> {

    public ShareCardThemeAdapter(@Nullable ArrayList<ShareCardThemeModel> data) {
        super(R.layout.item_share_card_theme, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ShareCardThemeModel shareCardThemeModel) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // The default avatar stands in both while loading and when the load fails.
        Glide.with(mContext)
                .load(shareCardThemeModel.getAvatar())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(avatar);

        ImageView cover = helper.getView(R.id.cover);
        cover.setSelected(shareCardThemeModel.isSelected());
        // INVISIBLE rather than GONE keeps the cover's space, so a row has the same layout whether
        // selected or not; the selected flag is also mirrored onto the view itself.
        cover.setVisibility(shareCardThemeModel.isSelected() ? View.VISIBLE : View.INVISIBLE);
    }
}
