/*
 * Binds refund rows: the buyer's avatar and name, a label for the product type, the product name,
 * the reason and the fee. cardType picks the row's mode. With 1 the row carries a refundAction
 * button, hidden for sub-managers, whose taps reach the owning screen as child clicks; with any
 * other value it shows a result icon instead.
 */
package com.calvonia.room.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.room.model.RefundModel;

import java.util.List;

public class RefundAdapter extends WeikeQuickAdapter<RefundModel, BaseViewHolder> {
    private boolean subManager;
    private int cardType;

    /**
     * subManager is copied here; a role loaded later is passed in through setSubManager.
     */
    public RefundAdapter(int cardType, boolean subManager, @Nullable List<RefundModel> data) {
        super(R.layout.item_refund, data);
        this.cardType = cardType;
        this.subManager = subManager;
    }

    /**
     * Stores a role that arrived after construction and redraws all rows, so refundAction
     * visibility follows it.
     */
    public void setSubManager(boolean subManager) {
        this.subManager = subManager;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, RefundModel item) {
        convertRefund(helper, item);
    }

    protected void convertRefund(BaseViewHolder holder, RefundModel model) {
        ImageView avatar = holder.getView(R.id.avatar);
        Glide.with(mContext).load(model.getAccount_info().getAvatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar)
                        .centerCrop())
                .into(avatar);
        holder.setText(R.id.name, model.getAccount_info().getNickname());
        holder.setText(R.id.title, getProductTitle(model.getProduct_type()));
        // liveroom_vip rows show a fixed VIP label instead of the product name.
        holder.setText(R.id.refundTitle, model.getProduct_type().equals("liveroom_vip") ? "VIP会员" : model.getProduct_info().getName());
        holder.setText(R.id.refundReason, model.getRefund_reason());
        // fee is in hundredths: 1250 becomes 12.5 before rmb_short formats it.
        holder.setText(R.id.refundMoney, getFormattedString(R.string.rmb_short, model.getFee() / 100f));
        holder.setGone(R.id.refundAction, cardType == 1 && !subManager);
        holder.addOnClickListener(R.id.refundAction);
        holder.setGone(R.id.refundResult, cardType != 1);
        // Any refund_status other than success gets the deny icon; the icon is set even in mode 1,
        // where the view is hidden.
        holder.setImageDrawable(R.id.refundResult, getDrawableById(
                model.getRefund_status().equals("success")
                        ? R.drawable.ic_refund_result_success
                        : R.drawable.ic_refund_result_deny
        ));
    }

    private String getProductTitle(String productType) {
        String title;
        switch (productType) {
            case "pay_lecture":
            case "gift_lecture":
                title = "课程标题";
                break;
            case "pay_channel":
            case "gift_channel":
                title = "专栏标题";
                break;
            default:
                // Unmatched types get a two-character label padded with two ideographic spaces,
                // giving it the width of the four-character labels above.
                title = "标\u3000\u3000题";
                break;
        }
        return title;
    }
}
