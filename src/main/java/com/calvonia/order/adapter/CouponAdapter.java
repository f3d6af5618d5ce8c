/*
 * Binds each coupon row: the claim state sets the selected states and the button label, and the
 * coupon's threshold, price, title, scope name and deadline fill the text views. convert only
 * forwards to bindCoupon, which is protected, so a subclass can replace the binding without
 * touching convert.
 */
package com.calvonia.order.adapter;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.order.model.Coupon;
import com.util.string.PriceFormatter;

import java.util.List;

public class CouponAdapter extends WeikeQuickAdapter<Coupon, BaseViewHolder> {

    public CouponAdapter(@Nullable List<Coupon> data) {
        super(R.layout.item_coupon, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Coupon item) {
        bindCoupon(helper, item);
    }

    protected void bindCoupon(BaseViewHolder helper, Coupon item) {
        FrameLayout view = helper.getView(R.id.root);
        TextView accept = helper.<TextView>getView(R.id.accept);
        // Only the exact status "active" counts as claimed (已领取): the root is selected and the
        // button unselected. Any other status shows the claim-now label with both states inverted.
        if (item.getCoupon_status().equals("active")){
            view.setSelected(true);
            accept.setSelected(false);
            accept.setText("已领取");
        }else {
            view.setSelected(false);
            accept.setSelected(true);
            accept.setText("立即领取");
        }
        // The threshold line appears only when the price is positive and the threshold is enabled.
        // The value is in cents, so 5000 prints as 满50.00可用.
        if (item.getCoupon().getThreshold_price()>0){
            if (item.getCoupon().isThreshold_enabled()){
                helper.setVisible(R.id.tv_threshold_money,true);
                helper.setText(R.id.tv_threshold_money,String.format("满%.2f可用" ,  item.getCoupon().getThreshold_price()/100.0));
            }else {
                helper.setVisible(R.id.tv_threshold_money,false);
            }
        }else {
            helper.setVisible(R.id.tv_threshold_money,false);
        }
        helper.setText(R.id.tv_price, PriceFormatter.formatPrice(true, item.getCoupon().getPrice()));
        helper.setText(R.id.scope_title, item.getCoupon().getTitle());
        helper.setText(R.id.tv_object_name,item.getCoupon().getScope_name());
        // Without a deadline, the row reads 长期有效 instead of a date.
        if (item.getCoupon().isDeadline_enabled()){
            helper.setText(R.id.deadline, item.getCoupon().getDeadline());
        }else {
            helper.setText(R.id.deadline, "长期有效");
        }

    }
}
