/*
 * Binds one comment-management row per LiveroomCommentModel: the commenter's avatar, name, time,
 * text and lecture title, plus up to four status badges driven by the model's flags. Taps on the
 * title and on the action view are registered as child clicks, so the screen that owns the adapter
 * receives them through its item-child-click listener rather than here.
 */
package com.calvonia.room.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.room.model.LiveroomCommentModel;
import com.util.display.DateUtil;

import java.util.List;

public class CommentManageAdapter extends WeikeQuickAdapter<LiveroomCommentModel, BaseViewHolder> {

    public CommentManageAdapter(@Nullable List<LiveroomCommentModel> data) {
        super(R.layout.item_comment_management, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LiveroomCommentModel item) {
        bindItem(helper, item);
    }

    /**
     * setGone(id, true) makes a badge visible and false removes it from layout; count tallies how
     * many of the reply, wall and top badges were shown, for the handpick rule below.
     */
    protected void bindItem(BaseViewHolder holder, final LiveroomCommentModel model) {
        ImageView avatar = holder.getView(R.id.avatar);
        Glide.with(mContext).load(model.account.getAvatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar)
                        .centerCrop())
                .into(avatar);
        holder.setText(R.id.name, model.account.getNickname());
        // timestamp is handed to DateUtil as seconds and rendered as month, day, hour and minute.
        holder.setText(R.id.time, DateUtil.formatSecondsWith(model.timestamp, "MM月dd日 HH:mm"));
        holder.setText(R.id.content, model.content);
        holder.setText(R.id.title, model.lecture.getName());
        holder.addOnClickListener(R.id.title);
        int count = 0;
        if (model.private_reply) {
            holder.setGone(R.id.hasReply, true);
            count++;
        } else {
            holder.setGone(R.id.hasReply, false);
        }
        if (model.published) {
            holder.setGone(R.id.hasToWall, true);
            count++;
        } else {
            holder.setGone(R.id.hasToWall, false);
        }
        if (model.is_top) {
            holder.setGone(R.id.hasToTop, true);
            count++;
        } else {
            holder.setGone(R.id.hasToTop, false);
        }
        // the handpick badge only fits when fewer than three other badges are shown
        if (count >= 3 || (!model.is_top && !model.is_filtered)) {
            // Example: a top comment that is also replied to and published gives count 3, so
            // handpick is hidden; a filtered comment with no other flag gives count 0 and
            // is_filtered true, so handpick is shown.
            holder.setGone(R.id.hasHandpick, false);
        } else {
            holder.setGone(R.id.hasHandpick, true);
        }
        holder.addOnClickListener(R.id.action);
    }
}
