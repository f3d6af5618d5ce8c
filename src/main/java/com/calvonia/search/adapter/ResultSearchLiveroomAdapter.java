/*
 * Renders one live room cell in the search grid: a small avatar loaded through Glide with a
 * placeholder, the name, a verification badge, and a follower line built from fans_count. The
 * avatar comes from small_avatar_url rather than a cover URL.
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

public class ResultSearchLiveroomAdapter extends WeikeQuickAdapter<SearchDetailModel, BaseViewHolder> {

    public ResultSearchLiveroomAdapter(@Nullable List<SearchDetailModel> data) {
        super(R.layout.item_search_liveroom, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchDetailModel item) {
        bindLiveroom(helper, item);
    }

    /*
     **
     * 搜索结果中直播间item的渲染
     */
    protected void bindLiveroom(BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView imageView = helper.getView(R.id.cover);
        Glide.with(mContext)
                .asBitmap()
                .load(item.getSmall_avatar_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(imageView);

        helper.setText(R.id.name, item.getName());
        bindVerifyBadge(helper, item);
        helper.setText(R.id.popular, buildFollowersText(item.getFans_count()));
    }

    /**
     * 显示V标
     */
    private void bindVerifyBadge(BaseViewHolder helper, SearchDetailModel item) {
        // verify_type 1 shows the personal badge and 2 the organization badge. Any other value
        // hides the badge and clears its image with resource 0, so a recycled cell does not keep
        // an earlier icon.
        switch (item.getVerify_type()) {
            case 1:
                helper.setGone(R.id.V, true);
                helper.setImageResource(R.id.V, R.drawable.ic_vip_person);
                break;
            case 2:
                helper.setGone(R.id.V, true);
                helper.setImageResource(R.id.V, R.drawable.ic_vip_organization);
                break;
            default:
                helper.setGone(R.id.V, false);
                helper.setImageResource(R.id.V, 0);
                break;
        }
    }

}
