/*
 * Binds discussion messages with an ask marker, the author's avatar and nickname, content, and a
 * formatted time. Two constructor flags decide whether the reply button and the more-functions
 * button appear. The more button's visibility also depends on whether the author is the account
 * held in AppCache.
 */
package com.calvonia.classroom.adapter;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.DiscussMsg;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;
import com.util.string.GsonKit;

import java.util.LinkedList;
import java.util.Map;

public class DiscussAdapter extends WeikeQuickAdapter<DiscussMsg, BaseViewHolder> {

    /**
     * When false the reply button is shown; when true it is hidden and the more button is shown
     * for every message, unless moreHidden is set.
     */
    private boolean replyHidden;
    /**
     * When true the more button is made invisible on every row, overriding the other rules.
     */
    private boolean moreHidden;

    public DiscussAdapter(LinkedList<DiscussMsg> data, boolean replyHidden, boolean moreHidden) {
        super(R.layout.item_discuss, data);

        this.replyHidden = replyHidden;
        this.moreHidden = moreHidden;
    }

    @Override
    protected void convert(BaseViewHolder helper, DiscussMsg item) {
        bindDiscuss(helper, item);
    }

    protected void bindDiscuss(BaseViewHolder helper, DiscussMsg discuss) {
        boolean isAsk = false;
        Map map;

        Object meta = discuss.getMeta();

        // Same "is_ask" parse as in the danmaku rows: meta as a JSON string, and the value cast to
        // boolean when present.
        if(meta != null
                && (map = GsonKit.jsonToMap(discuss.meta.toString())) != null
                && map.get("is_ask") != null){

            isAsk = (boolean) map.get("is_ask");
        }
        helper.setGone(R.id.iv_isAsk, isAsk);

        RoundedImageView avatar = helper.getView(R.id.avatar);
        Glide.with(mContext)
                .load(discuss.getAccount().getSmall_avatar_url())
                .apply(getRequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(avatar);

        helper.setText(R.id.name, discuss.getAccount().getNickname());

        helper.setText(R.id.content, discuss.getContent())
                .setText(R.id.time, DateUtil.formatIso(discuss.timestamp));

        // All three child views share the adapter's item child click listener, so handlers tell
        // them apart by view id.
        helper.addOnClickListener(R.id.more_function, R.id.iv_share, R.id.reply);

        helper.setGone(R.id.reply, !replyHidden);

        // The published marker is shown only for published messages.
        helper.setGone(R.id.published, discuss.isPublished());

        // setVisible uses INVISIBLE, so the button keeps its space. With moreHidden off, it shows
        // when replies are hidden, or when the author's id equals the cached account's id.
        if (moreHidden) {
            helper.setVisible(R.id.more_function, false);
        } else {
            helper.setVisible(R.id.more_function, replyHidden || discuss.getAccount().getId() == AppCache.getAccount().getId());
        }
    }

}
