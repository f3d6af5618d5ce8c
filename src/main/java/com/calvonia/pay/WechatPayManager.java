/*
 * Sends WeChat payment requests through one IWXAPI held by a single lazily created manager. The
 * constructor builds the API from the app context and registers it. All three public entry points
 * funnel into sendPayRequest. That method first records the payment context in static setters on
 * WXPayEntryActivity, then copies the fields of the ParamsBean into a PayReq and sends it.
 */
package com.calvonia.pay;

import android.text.TextUtils;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.pay.model.WechatPayInfo;
import com.calvonia.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.util.toast.ToastUtil;

public class WechatPayManager {

    private IWXAPI api;

    private WechatPayManager() {
        api = WXAPIFactory.createWXAPI(AppCache.getAppContext(), "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static WechatPayManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void pay(WechatPayInfo.ParamsBean payInfo, String payProduct, int customId) {
        // Plain purchase: not a webpage payment, empty H5 type, invoice id 0.
        sendPayRequest(payInfo, payProduct, false, "", customId, 0L);
    }

    public void payWithInvoice(WechatPayInfo.ParamsBean payInfo, String payProduct, int customId, long invoiceId) {
        sendPayRequest(payInfo, payProduct, false, "", customId, invoiceId);
    }

    public void payWebpage(WechatPayInfo.ParamsBean payInfo, boolean isWebpage, String h5Type) {
        // Webpage-started payments carry no product name, customId -1 and invoice id 0.
        sendPayRequest(payInfo, "", isWebpage, h5Type, -1, 0L);
    }

    public void sendPayRequest(WechatPayInfo.ParamsBean payInfo, String payProduct, boolean isWebpage, String h5Type, int customId, long invoiceId) {
        if (api == null) {
            ToastUtil.showWarning(AppCache.getAppContext(), AppCache.getAppContext().getString(R.string.wechat_pay_not_init));
            return;
        }
        // These values go into static state before sendReq hands control to WeChat, and each later
        // call overwrites them.
        WXPayEntryActivity.setIsWebpageProvoke(isWebpage);
        WXPayEntryActivity.setPayProduct(payProduct);
        // An empty or null h5Type leaves the previously stored H5 type in place, unlike the other
        // four values, which are overwritten on every call.
        if (!TextUtils.isEmpty(h5Type)) {
            WXPayEntryActivity.setH5Type(h5Type);
        }
        WXPayEntryActivity.setCustomId(customId);
        WXPayEntryActivity.setInvoiceId(invoiceId);
        PayReq request = new PayReq();
        request.appId = payInfo.getAppid();
        request.partnerId = payInfo.getPartnerid();
        request.prepayId = payInfo.getPrepayid();
        request.packageValue = payInfo.getPackageX();
        request.nonceStr = payInfo.getNoncestr();
        request.timeStamp = payInfo.getTimestamp();
        request.sign = payInfo.getSign();
        api.sendReq(request);
    }

    private static class SingletonHolder {
        /**
         * The JVM initializes this holder once, on the first getInstance call, so the API is
         * created and registered only then.
         */
        private static final WechatPayManager INSTANCE = new WechatPayManager();
    }
}
