/*
 * Shows discussion messages as danmaku rows: avatar, content, and an ask marker when the message's
 * meta JSON carries a true "is_ask". Asked messages get their first line indented. getItemCount is
 * capped, so at most the first maxCount data items are ever bound.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.DiscussMsg;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.ScreenUtil;
import com.util.string.GsonKit;

import java.util.List;
import java.util.Map;

public class DanmakuAdapter extends WeikeQuickAdapter<DiscussMsg, BaseViewHolder> {

    /**
     * Upper bound on rows reported by getItemCount.
     */
    private int maxCount = 5;

    public DanmakuAdapter(@Nullable List<DiscussMsg> data) {
        super(R.layout.item_danmaku, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DiscussMsg item) {
        bindDanmaku(helper, item);
    }

    protected void bindDanmaku(BaseViewHolder helper, DiscussMsg item) {
        RoundedImageView avatar = helper.getView(R.id.avatar);
        // A null item only clears the text; the avatar and ask marker keep what the recycled view
        // last showed.
        if(item == null) {
            helper.setText(R.id.content, "");
        } else {
            boolean isAsk = false;
            Map map;
            // meta is turned into a string and parsed as a JSON map; the flag is set only when
            // "is_ask" is present, and its value is cast to boolean.
            if(item.getMeta() != null && (map = GsonKit.jsonToMap(item.meta.toString())) != null && map.get("is_ask") != null){
                isAsk = (boolean) map.get("is_ask");
            }
            helper.setGone(R.id.iv_isAsk, isAsk);
            if(isAsk){
                SpannableString s = new SpannableString(item.getContent());
                // First line indented by 15dp, following lines by 0, applied across the whole
                // text.
                LeadingMarginSpan.Standard span = new LeadingMarginSpan.Standard(ScreenUtil.dp2px(15), 0);
                s.setSpan(span, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                helper.setText(R.id.content, s);
            } else {
                helper.setText(R.id.content, item.getContent());
            }

            Glide.with(mContext)
                    .load(item.getAccount().getSmall_avatar_url())
                    .apply(getRequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_default_avatar)
                            .error(R.drawable.placeholder_default_avatar))
                    .into(avatar);
        }

        // Taps on the content area go to the item child click listener whether or not the item was
        // null.
        helper.addOnClickListener(R.id.ll_content);
    }

    @Override
    public int getItemCount() {
        // Returns the smaller of the data size and maxCount: with 8 messages only 5 rows are
        // reported, with 3 all 3.
        return getData().size() >= maxCount ? maxCount : getData().size();
    }

}
