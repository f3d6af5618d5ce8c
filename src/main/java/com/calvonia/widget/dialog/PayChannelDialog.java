/*
 * Bottom sheet for paying for a channel. It takes the promo price, or the base price when no promo
 * is enabled, optionally subtracts a coupon and shows the final price. When any coupon's threshold
 * fits the order amount, the first coupon in the picker is applied up front; the user can change
 * it through a lazily built CouponDialog whose callbacks feed applyDiscount. The pay button sends
 * the merged order parameters to ApiService for WeChat pay info and passes the result to
 * WechatPayManager. The constructor registers on EventBus, so the owner must call unregister().
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvonia.AnalyticsTracker;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.model.BaseDiscountModel;
import com.calvonia.channel.model.AppAcceptCouponModel;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.activity.PayOrderSuccessActivity;
import com.calvonia.order.fragment.CouponDialog;
import com.calvonia.order.model.Coupon;
import com.calvonia.pay.WechatPayManager;
import com.calvonia.pay.model.WechatPayInfo;
import com.calvonia.wxapi.WXPayEntryActivity;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayChannelDialog implements View.OnClickListener {
    private ChannelInfoModel channelInfo;
    private BottomSheetDialog dialog;
    private CouponDialog couponDialog;
    private DiscountListener discountListener;
    private Context context;
    private ArrayList<Coupon> coupons;

    /**
     * Amount checked against each coupon's threshold price; also passed to the picker as its
     * limit.
     */
    private int orderAmount;
    /**
     * Price before discount; every display divides it by 100.
     */
    private int payAmount;
    private boolean hasCoupon;
    private HashMap<String, Object> extraParams;
    private String discountCode;
    /**
     * Zero means no coupon is applied; a negative value makes pay() refuse to create an order.
     */
    private int discountId;
    private int discountAmount;

    private TextView originalPriceView;
    private TextView finalPriceView;
    private TextView discountPriceView;

    public PayChannelDialog(Context context, ArrayList<Coupon> coupons, ChannelInfoModel channelInfo, int orderAmount, HashMap<String, Object> extraParams) {
        this.context = context;
        this.coupons = coupons;
        this.channelInfo = channelInfo;
        this.orderAmount = orderAmount;
        this.extraParams = extraParams;
        // createDialog reads channelInfo, coupons and orderAmount, so these fields must be
        // assigned before this call.
        dialog = createDialog(context);

        // Paired with unregister(); onEvent receives events posted on the main thread only while
        // registered.
        EventBus.getDefault().register(this);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View root = LayoutInflater.from(context).inflate(R.layout.channel_pay_info, null);
        dialog.setContentView(root);

        originalPriceView = root.findViewById(R.id.tv_ori_price);
        finalPriceView = root.findViewById(R.id.final_price);
        discountPriceView = root.findViewById(R.id.discount_price);
        discountPriceView.setOnClickListener(this);

        root.findViewById(R.id.bottomBtn).setOnClickListener(this);

        // hasCoupon is still its default false here, so bindPrices sets the no-coupons label;
        // applyDiscount replaces that text when a coupon gets applied.
        bindPrices(channelInfo);

        hasCoupon = hasUsableCoupon();
        if (hasCoupon) {
            applyBestCoupon();
        } else {
            refreshFinalPrice();
        }

        return dialog;
    }

    private void bindPrices(ChannelInfoModel channelInfo) {
        // The promo price wins only when the promo object exists and is enabled.
        if (channelInfo.getChannel().getPromoprice() != null && channelInfo.getChannel().getPromoprice().isEnabled()) {
            payAmount = channelInfo.getChannel().getPromoprice().getPrice();
        } else {
            payAmount = channelInfo.getChannel().getMoney();
        }
        // For example, a payAmount of 9900 is shown as 99.0 through the rmb_short format.
        originalPriceView.setText(context.getString(R.string.rmb_short, payAmount / 100.0));

        discountPriceView.setText(hasCoupon ? context.getString(R.string.has_coupons) : context.getString(R.string.has_no_coupons));
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.discount_price:
                openCouponPicker();
                break;
            case R.id.bottomBtn:
                // The sheet is dismissed right after the request starts; the network call and its
                // callbacks do not depend on the sheet staying open.
                pay();
                dismiss();
                break;
        }
    }

    private void openCouponPicker() {
        if (couponDialog == null) {
            initCouponDialog();
        }

        // Passes true when the label currently reads no_use_coupon, meaning the user last picked
        // no coupon.
        couponDialog.showDialog(discountPriceView.getText().equals(context.getString(R.string.no_use_coupon)));
    }

    private void applyBestCoupon() {
        if (couponDialog == null) {
            initCouponDialog();
        }

        // Applies whichever coupon sits first in the picker's list; nothing changes when the list
        // is null or empty.
        if (couponDialog.getCoupons() != null && !couponDialog.getCoupons().isEmpty()) {
            BaseDiscountModel discountModel = getFirstDiscount(couponDialog.getCoupons());
            if (discountModel != null) {
                applyDiscount(discountModel.getCode(), discountModel.getId(), discountModel.getPrice(), discountModel.getTitle());
            }
        }
    }

    private BaseDiscountModel getFirstDiscount(ArrayList<Coupon> coupons) {
        if (coupons == null) {
            return null;
        }
        // Called only after the non-empty check in applyBestCoupon, so index 0 exists there.
        return coupons.get(0).getCoupon();
    }

    public boolean hasUsableCoupon() {
        if (coupons == null || coupons.isEmpty()) {
            return false;
        }

        boolean hasUsableCoupon = false;
        for (Coupon coupon : coupons) {
            // A coupon whose threshold exceeds the order is skipped; with an order of 3000, a
            // threshold of 5000 is skipped and 3000 is accepted, ending the loop.
            if (coupon.getCoupon().getThreshold_price() > orderAmount) {
                continue;
            }
            hasUsableCoupon = true;
            break;
        }
        return hasUsableCoupon;
    }

    private void refreshFinalPrice() {
        // The discount is clamped so the price never goes below zero; a payAmount of 9900 with a
        // discount of 2000 shows 79.0, and a discount of 12000 shows 0.
        finalPriceView.setText(String.format("  %s", formatPrice(context.getString(R.string.rmb_short, payAmount - discountAmount <= 0 ? 0 : (payAmount - discountAmount) / 100.d))));
    }

    private void initCouponDialog() {
        couponDialog = new CouponDialog(context);
        couponDialog.setCoupons(coupons);
        // The picker gets the same order amount used by hasUsableCoupon for its threshold checks.
        couponDialog.setAmountLimit(orderAmount);
        couponDialog.setListener(new CouponDialog.CouponListener() {
            @Override
            public void onCouponClick(String code, int discountId, int price, String discountName) {
                applyDiscount(code, discountId, price, discountName);
            }

            @Override
            public void acceptCoupon(String scope, int objectId, String code, int couponId) {
                receiveCoupon(scope, objectId, code, couponId);
            }

            @Override
            public void onClickIllegalCoupon(Coupon coupon) {
                // Tells the user the minimum spend, with the threshold divided by 100 for display.
                ToastUtil.showError(context,
                        context.getResources().getString(R.string.threshold_money_tips,
                                coupon.getCoupon().getThreshold_price() / 100.d));
            }
        });
    }

    private void applyDiscount(String code, int discountId, int price, String discountName) {
        // Id -2 with price 0 is ignored: no state change, no label change and no listener call.
        if (discountId == -2 && price == 0) {
            return;
        }
        // Id -1 with price 0 clears the coupon, resetting id, amount and code to their no-coupon
        // values.
        if (discountId == -1 && price == 0) {
            discountPriceView.setText(context.getString(R.string.no_use_coupon));
            this.discountId = 0;
            this.discountAmount = 0;
            this.discountCode = "";
        } else {
            // For example, a name "A" with price 1500 shows "A ¥15.00".
            discountPriceView.setText(discountName + String.format(" ¥%.2f", price / 100.0d));
            this.discountCode = code;
            this.discountId = discountId;
            this.discountAmount = price;
        }
        refreshFinalPrice();
        if (discountListener != null) {
            // The listener gets the raw values passed in, including -1 for the cleared case.
            discountListener.onDiscountSelected(code, discountId, price);
        }
    }

    public void setDiscountListener(DiscountListener listener) {
        this.discountListener = listener;
    }

    public void pay() {
        // After applyDiscount, a negative id can remain only when the picker sent one with a
        // nonzero price.
        if (discountId < 0) {
            ToastUtil.showWarning(context, context.getString(R.string.coupon_error, discountId));
        } else {
            // The undiscounted amount is sent as the fee; the discount travels separately as code
            // and id.
            createOrder(payAmount, discountCode, discountId);
        }
    }

    public void createOrder(int fee, String discountCode, int discountId) {
        // A fresh map keeps the caller's extraParams unchanged; keys put below override the same
        // keys copied from it.
        HashMap<String, Object> extra = new HashMap<>();
        if (extraParams != null) {
            extra.putAll(extraParams);
        }
        extra.put("target", AppCache.getAccount().getId());
        extra.put("count", "");
        extra.put("description", "");
        extra.put("ts", ServerTime.formatServerTime());
        extra.put("fee", fee);
        // 3 for fixed-cost channels, otherwise 4; used only in the tracking calls below.
        int channelType = channelInfo.getChannel().isIs_cost_fix() ? 3 : 4;
        extra.put("channel_id", channelInfo.getChannel().getId());
        extra.put("product", "pay_channel");

        final int channelId = channelInfo.getChannel().getId();

        // The discount keys are added only for a non-empty code and a positive id, so orders
        // without a coupon carry neither.
        if (!TextUtils.isEmpty(discountCode)) {
            extra.put("discount_code", discountCode);
        }
        if (discountId > 0) {
            extra.put("discount_id", discountId);
        }
        extra.put("trade_type", "APP");

        ApiService.getInstance()
                .getWechatPayInfo(extra)
                .subscribe(new LoadingObserver<WechatPayInfo>(context, true, false) {
                    @Override
                    protected void onResult(WechatPayInfo wechatPayInfo) {
                        // The server's pay parameters and invoice id go to the WeChat pay flow;
                        // completion comes back later as event 273.
                        WechatPayManager.getInstance().payWithInvoice(wechatPayInfo.getParams(), "pay_channel", channelId, wechatPayInfo.getInvoice_id());
                        MTA.trackMyOrderClick(context, "pay_channel", channelType, channelId);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        // Error code -1 is handled as a completed purchase: a success toast,
                        // tracking, event 279 with the channel id, and the success screen with
                        // invoice id 0.
                        if (e.getCode() == -1) {
                            ToastUtil.showSuccess(context, context.getString(R.string.pay_success));
                            AnalyticsTracker.setTrackingDisabled(true);
                            MTA.trackMyOrderResult(context, true, 4132, channelType, channelId);
                            EventBus.getDefault().post(new TaggedValueSlot(279, channelId));
                            context.startActivity(PayOrderSuccessActivity.newIntent(context, "pay_channel", channelId, 0L));
                        } else {
                            // Any other code shows the server's message and turns tracking back
                            // on.
                            ToastUtil.showError(context, e.getMsg());
                            AnalyticsTracker.setTrackingDisabled(false);
                        }
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueSlot event) {
        // Only index 273 is handled; every other TaggedValueSlot is ignored here.
        switch (event.getIndex()) {
            case 273:
                AnalyticsTracker.setTrackingDisabled(true);
                // Opens the success screen with the invoice id saved by WXPayEntryActivity, then
                // resets it to 0 so a later payment does not reuse it.
                context.startActivity(PayOrderSuccessActivity.newIntent(context, "pay_channel", channelInfo.getChannel().getId(), WXPayEntryActivity.getInvoiceId()));
                WXPayEntryActivity.setInvoiceId(0L);
                break;
        }
    }

    /**
     * Shrinks the first character of src to 58% of the surrounding text size.
     */
    private SpannableStringBuilder formatPrice(String src) {
        SpannableStringBuilder builder = new SpannableStringBuilder(src);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.58f);
        builder.setSpan(sizeSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private void receiveCoupon(String scope, int objectId, String code, final int couponId) {
        Map<String, Object> params = new HashMap<>();
        params.put("scope", scope);
        params.put("code", code);
        params.put("object_id", objectId);

        ApiService.getInstance()
                .getAcceptCoupon(params)
                .subscribe(new ToastDialogObserver<AppAcceptCouponModel>(context, false) {
                    @Override
                    protected void onResult(AppAcceptCouponModel appAcceptCouponModel) {
                        // couponDialog is non-null here because this request starts only from one
                        // of its own callbacks.
                        couponDialog.markCouponActive(couponId);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // A failure shows only the message; the coupon stays inactive in the
                        // picker.
                        ToastUtil.showNormal(context, e.getMsg());
                    }
                });
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public interface DiscountListener {
        void onDiscountSelected(String code, int discountId, int price);
    }
}
