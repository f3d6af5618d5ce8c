/*
 * Renders discussion comments, each with avatar, nickname, time, content, a pinned marker and a
 * nested list of replies built as TextViews. bindDiscuss fills the row and rebuilds the reply
 * container from the item's replies. createReplyView colours each reply's name prefix and its
 * content differently, and forwards taps to the DiscussReplyListener given by setReplyListener.
 * The listener is read at tap time, so it may be set after rows are bound; without one, taps do
 * nothing.
 */
package com.calvonia.lecture.adapter;

import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.lecture.model.DiscussModel;
import com.util.display.DateUtil;
import com.util.display.ScreenUtil;

import java.util.List;

/**
 * 讨论区
 */

public class LectureDiscussAdapter extends WeikeQuickAdapter {

    public interface DiscussReplyListener {
        /**
         * 点击回复事件
         *
         * @param position       一级评论索引
         * @param replyPosition  二级评论索引
         * @param replyId        二级评论id
         * @param toAccountName  回复人的名称
         */
        void OnReplyDiscussItem(int position, int replyPosition, int replyId, String toAccountName);
    }

    private DiscussReplyListener replyListener;

    public LectureDiscussAdapter(@Nullable List data) {
        super(R.layout.item_lecture_discuss, data);
    }

    public void setReplyListener(DiscussReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    @Override
    protected void convert(BaseViewHolder holder, Object item) {
        bindDiscuss(holder, (DiscussModel) item);
    }

    protected void bindDiscuss(BaseViewHolder holder, DiscussModel discuss) {
        if (discuss == null)
            return;
        ImageView avatar = holder.getView(R.id.avatar);
        Glide.with(mContext).asBitmap().load(discuss.getAccount().getAvatar_url()).into(avatar);
        holder.setText(R.id.name, discuss.getAccount().getNickname());
        holder.setText(R.id.time, DateUtil.formatIso(discuss.getTimestamp()));
        holder.setText(R.id.content, discuss.getContent());
        // setGone shows the top marker only for pinned comments.
        holder.setGone(R.id.top, discuss.isIs_top());

        // Row views are recycled, so the reply container is emptied and refilled on every bind;
        // otherwise replies from an earlier comment would remain in this row.
        LinearLayout reply = holder.getView(R.id.reply);
        if (discuss.getReplies() == null || discuss.getReplies().isEmpty()) {
            if (reply.getChildCount() > 0) {
                reply.removeAllViews();
            }
            reply.setVisibility(View.GONE);
        } else {
            reply.setVisibility(View.VISIBLE);
            reply.removeAllViews();
            for (int i = 0, size = discuss.getReplies().size(); i < size; i++) {
                // i is passed as the reply's index within this comment and stays fixed for the
                // life of the created view.
                reply.addView(createReplyView(holder, i, discuss.getReplies().get(i)));
            }
        }
    }

    private View createReplyView(BaseViewHolder holder, int replyPosition, DiscussModel reply) {
        TextView textView = new TextView(mContext);
        textView.setTextSize(12);
        textView.setPadding(ScreenUtil.dp2px(5f), ScreenUtil.dp2px(5f), ScreenUtil.dp2px(5f), ScreenUtil.dp2px(5f));
        textView.setBackground(getDrawableById(R.drawable.weike_bg_list_item_second_selector));
        String replyText = getFormattedString(R.string.record_lecture_discuss_reply,
                reply.getAccount().getNickname(),
                reply.getContent());
        // The colour split falls just after the first ':' in the formatted text: for "Ann:hello"
        // index is 4, so "Ann:" gets the main colour and "hello" the second colour. With no ':',
        // indexOf gives -1, index becomes 0, and the whole text takes the second colour.
        int index = replyText.indexOf(":") + 1;
        SpannableStringBuilder style = new SpannableStringBuilder(replyText);
        style.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_main_color)),0, index , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_text_second)), index, replyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(style);
        // The position is read from the holder when the reply is tapped, so it follows items
        // inserted or removed above without a rebind. The header count is subtracted so the
        // listener gets the index into the data list, not the adapter position.
        textView.setOnClickListener(v -> {
            if (replyListener == null) return;
            // The reply id and nickname come from the reply captured when this view was built.
            replyListener.OnReplyDiscussItem(holder.getLayoutPosition() - getHeaderLayoutCount(), replyPosition, reply.getId(), reply.getAccount().getNickname());
        });
        return textView;
    }

}
