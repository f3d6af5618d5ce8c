/*
 * Binds each live-room lecture into the single item_my_recent_teach layout, which is passed to the
 * base adapter together with the data. The cover loads through Glide with the shared request
 * options, and the name and popularity are filled in.
 */
package com.calvonia.main.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.room.model.LiveroomLectureModel;

import java.util.List;

public class RecentTeachAdapter extends WeikeQuickAdapter<LiveroomLectureModel, BaseViewHolder> {
    public RecentTeachAdapter(@Nullable List<LiveroomLectureModel> data) {
        super(R.layout.item_my_recent_teach, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LiveroomLectureModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, LiveroomLectureModel item) {
        ImageView cover = helper.getView(R.id.cover);
        Glide.with(mContext).load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(cover);
        helper.setText(R.id.title, item.getName());
        // Popularity goes through the base adapter's formatPopularCount rather than the
        // buildPopularText used by the other adapters.
        helper.setText(R.id.popular, formatPopularCount(item.getPopular()));
    }
}
