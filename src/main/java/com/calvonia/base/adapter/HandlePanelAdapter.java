/*
 * Binds handle-panel buttons, each row showing a title plus a number badge and an unread badge,
 * both chosen by the model's page key. Four counters held by the adapter drive the badges. The
 * channel and lecture counts swap in a manage icon and show a number. The comment and refund
 * counts show a capped unread label. Every counter starts at 0, which keeps its badge hidden, and
 * rows read the counters at bind time, so a new value appears only once the row is rebound.
 */
package com.calvonia.base.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.model.BaseHandleBtnModel;

public class HandlePanelAdapter extends WeikeQuickAdapter<BaseHandleBtnModel, BaseViewHolder> {
    /**
     * Each counter is only compared with 0 and 99, so a negative value hides its badge just as 0
     * does.
     */
    private int channelCount, lectureCount, commentUnread, refundUnread;

    protected HandlePanelAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder helper, BaseHandleBtnModel item) {
        bindModel(helper, item);
    }

    protected void bindModel(BaseViewHolder helper, BaseHandleBtnModel item) {
        helper.setText(R.id.handleTitle, item.getName());
        bindPageBadge(helper, item);
        bindUnreadBadge(helper, item);
    }

    /**
     * For the two add pages, a positive count replaces the model's icon with a manage icon and
     * shows the count in handleNumber. Any other page keeps the model's icon and hides the number.
     * setGone shows the view for true and removes it for false.
     */
    private void bindPageBadge(BaseViewHolder helper, BaseHandleBtnModel model) {
        // A null page key throws here, since a string switch calls hashCode on it.
        switch (model.getPage()) {
            case "liveroom_add_channel":
                helper.setImageResource(R.id.handleIcon, channelCount > 0 ? R.drawable.menu_icon_manage_channel : model.getResId());
                helper.setGone(R.id.handleNumber, channelCount > 0);
                helper.setText(R.id.handleNumber, String.valueOf(channelCount));
                break;

            case "liveroom_add_lecture":
                helper.setImageResource(R.id.handleIcon, lectureCount > 0 ? R.drawable.menu_icon_manage_lecture : model.getResId());
                helper.setGone(R.id.handleNumber, lectureCount > 0);
                helper.setText(R.id.handleNumber, String.valueOf(lectureCount));
                break;

            default:
                helper.setImageResource(R.id.handleIcon, model.getResId());
                helper.setGone(R.id.handleNumber, false);
                break;

        }
    }

    /**
     * Counts above 99 read "99+", so 150 gives "99+" and 42 gives "42". Pages other than comment
     * and refund always hide the unread label.
     */
    private void bindUnreadBadge(BaseViewHolder helper, BaseHandleBtnModel model) {
        switch (model.getPage()) {
            case "liveroom_comment":
                helper.setGone(R.id.handleUnreadMsg, commentUnread > 0);
                helper.setText(R.id.handleUnreadMsg, commentUnread > 99 ? "99+" : String.valueOf(commentUnread));
                break;

            case "liveroom_refund":
                helper.setGone(R.id.handleUnreadMsg, refundUnread > 0);
                helper.setText(R.id.handleUnreadMsg, refundUnread > 99 ? "99+" : String.valueOf(refundUnread));
                break;

            default:
                helper.setGone(R.id.handleUnreadMsg, false);
                break;
        }
    }
}
