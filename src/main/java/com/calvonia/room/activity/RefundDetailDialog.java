/*
 * Dialog that presents one refund request with agree, refuse and cancel buttons. It shows the
 * buyer's nickname and phone, a product label and title, the fee and the reason. Views are looked
 * up in onCreate and then filled by bindData. Agree and refuse pass the current refund to the
 * optional listener, and every button dismisses the dialog.
 */
package com.calvonia.room.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.room.model.RefundModel;

public class RefundDetailDialog extends Dialog implements View.OnClickListener {
    private RefundModel refund;
    private RefundActionListener listener;
    private TextView overview, name, type, title, money,
            reason, tel;

    public RefundDetailDialog(@NonNull Context context, RefundModel refund) {
        super(context, R.style.dialog_default_style);
        this.refund = refund;
    }

    /**
     * Rebinds at once, so it must be called only after onCreate has run; before that the TextViews
     * are still null.
     */
    public void setRefund(RefundModel refund) {
        this.refund = refund;
        bindData();
    }

    public void setListener(RefundActionListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_refund_detail);
        overview = findViewById(R.id.overview);
        name = findViewById(R.id.name);
        type = findViewById(R.id.type);
        title = findViewById(R.id.title);
        money = findViewById(R.id.money);
        reason = findViewById(R.id.reason);
        tel = findViewById(R.id.tel);

        findViewById(R.id.agree).setOnClickListener(this);
        findViewById(R.id.refuse).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        bindData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refuse:
                // The listener is optional; the dialog is dismissed whether or not one is set.
                if (listener != null)
                    listener.onRefuse(refund);
                dismiss();
                break;
            case R.id.agree:
                if (listener != null)
                    listener.onAgree(refund);
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    private void bindData() {
        overview.setText(getContext().getString(R.string.refund_agree_overview, refund.getAccount_info()
                .getNickname()));
        name.setText(refund.getAccount_info().getNickname());
        type.setText(getProductTypeLabel(refund.getProduct_type()));
        // liveroom_vip products show a fixed VIP label instead of product_info's name.
        title.setText(refund.getProduct_type().equals("liveroom_vip") ? "VIP会员" : refund
                .getProduct_info().getName());
        // The fee is divided by 100f before formatting; for example, 1250 becomes 12.5.
        money.setText(getContext().getString(R.string.rmb_short, refund.getFee() / 100f));
        reason.setText(refund.getRefund_reason());
        tel.setText(refund.getAccount_info().getTelephone());
    }

    /**
     * Paid and gift variants share one label: lecture types get the lecture-title label, channel
     * types the channel-title label, and any other type the generic title.
     */
    private String getProductTypeLabel(String productType) {
        switch (productType) {
            case "pay_lecture":
            case "gift_lecture":
                return "课程标题";
            case "pay_channel":
            case "gift_channel":
                return "专栏标题";
            default:
                return "标　　题";
        }
    }

    public interface RefundActionListener {
        void onAgree(RefundModel refund);

        void onRefuse(RefundModel refund);
    }
}
