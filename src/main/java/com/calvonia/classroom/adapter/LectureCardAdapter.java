/*
 * Fills a card row for each lecture with its cover, name and start time, and reports taps on the
 * action button.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.Lecture;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;

import java.util.ArrayList;

public class LectureCardAdapter extends WeikeQuickAdapter<Lecture, BaseViewHolder> {

    public LectureCardAdapter(@Nullable ArrayList<Lecture> data) {
        super(R.layout.item_card_info, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Lecture item) {
        bindLecture(helper, item);
    }

    protected void bindLecture(BaseViewHolder helper, Lecture lecture) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // Cover loads through Glide with the default cover as placeholder and error image.
        Glide.with(mContext)
                .load(lecture.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(avatar);

        helper.setText(R.id.name, lecture.getName());

        // The start timestamp is formatted with DateUtil's short format and shown in the card's
        // time slot.
        helper.setText(R.id.time, DateUtil.formatEpoch(lecture.getStart_timestamp(), DateUtil.SHORT_FORMAT));

        // Registered so the action tap reaches the item child click listener.
        helper.addOnClickListener(R.id.action);
    }
}
