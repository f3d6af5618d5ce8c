/*
 * Receives WeChat Pay results and turns them into EventBus events and toasts, then closes. Callers
 * set static fields through the setters before starting a payment: the product, whether a web page
 * started it, the H5 type, a custom id and an invoice id. onResp reads those fields when the
 * result arrives. Because they are static, every instance shares them, and they keep their last
 * values across payments until set again.
 */
package com.calvonia.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.webview.event.MessageEvent;
import com.calvonia.webview.model.PayResultModel;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.util.toast.ToastUtil;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private Context mContext;
    /**
     * These static fields survive the activity. A value left over from an earlier payment applies
     * to the next result unless a setter replaces it.
     */
    private static String h5Type = "";
    private static boolean isWebpageProvoke = false;
    /**
     * The payment type is matched by exact string in onResp. It must not be null, because a switch
     * on a null String throws.
     */
    private static String mPayProduct = "pay_lecture";
    private static int customId = -1 ;
    private static long invoiceId;

    public static void setPayProduct(String payProduct) {
        mPayProduct = payProduct;
    }

    public static void setIsWebpageProvoke(boolean isWebpage) {
        WXPayEntryActivity.isWebpageProvoke = isWebpage;
    }

    public static void setH5Type(String h5Type) {
        WXPayEntryActivity.h5Type = h5Type;
    }

    public static void setCustomId(int customId) {
        WXPayEntryActivity.customId = customId;
    }

    public static void setInvoiceId(long invoiceId) {
        WXPayEntryActivity.invoiceId = invoiceId;
    }

    public static long getInvoiceId() {return invoiceId;}

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        mContext = this;

        // handleIntent parses the launching intent and calls back onReq or onResp on this
        // activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent. A second delivery while
        // the activity is open is then handled the same way as the first.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any type other than pay are ignored, and the activity stays open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (!isWebpageProvoke) {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // On success only some products post an event, each tagged with its own
                        // fixed value and carrying customId. Every product, including "reward" and
                        // unlisted ones, still gets the success toast and finish.
                        switch (mPayProduct) {
                            case "pay_lecture":
                                EventBus.getDefault().post(new TaggedValueSlot(272, customId));
                                break;
                            case "pay_channel":
                                EventBus.getDefault().post(new TaggedValueSlot(273, customId));
                                break;
                            case "reward":
                                break;
                            case "redpack":
                                EventBus.getDefault().post(new TaggedValueSlot(275, customId));
                                break;
                            case "liveroom_creation":
                                EventBus.getDefault().post(new TaggedValueSlot(305, customId));
                                break;
                            case "liveroom_vip":
                                EventBus.getDefault().post(new TaggedValueSlot(274, customId));
                                break;
                        }
                        ToastUtil.showSuccess(mContext, getResources().getString(R.string.pay_success));
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        ToastUtil.showNormal(mContext, getResources().getString(R.string.pay_cancel));
                        finish();
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        // On a general error only three products post an event. Each carries a
                        // fixed second value of 1, 2 or 3 rather than customId.
                        switch (mPayProduct) {
                            case "pay_lecture":
                                EventBus.getDefault().post(new TaggedValueSlot(276, 1));
                                break;
                            case "pay_channel":
                                EventBus.getDefault().post(new TaggedValueSlot(277, 2));
                                break;
                            case "liveroom_vip":
                                EventBus.getDefault().post(new TaggedValueSlot(278, 3));
                                break;
                        }
                        ToastUtil.showError(mContext, getResources().getString(R.string.pay_failed));
                        finish();
                        break;
                    default:
                        // Any other code, for example -5, is formatted into the pay_error string
                        // through String.format.
                        ToastUtil.showError(mContext, String.format(getResources().getString(R.string.pay_error), resp.errCode));
                        finish();
                        break;
                }
            } else {
                // For web-page-started payments the raw errCode and h5Type are posted for every
                // outcome, with no toast. The page side interprets the result.
                PayResultModel payResultModel = new PayResultModel(resp.errCode, h5Type);
                EventBus.getDefault().post(new MessageEvent(277, payResultModel));
                finish();
            }
        }
    }
}
