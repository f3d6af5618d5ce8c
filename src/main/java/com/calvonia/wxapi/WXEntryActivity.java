/*
 * Handles messages that WeChat hands to the app through the ShareSDK handler activity. A message
 * WeChat asks the app for, or an app-extend message with extInfo "launch" or "wechat", opens the
 * app's own launch activity. Any other extInfo text is shown as a toast.
 */
package com.calvonia.wxapi;

import android.content.Intent;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.util.toast.ToastUtil;

public class WXEntryActivity extends WechatHandlerActivity {
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage wxMsg) {
        if (wxMsg != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(intent);
        }
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage wxMsg) {
        // Only app-extend media objects are handled. Other message kinds pass through with no
        // action.
        if (wxMsg != null && wxMsg.mediaObject != null && (wxMsg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject extendObject = (WXAppExtendObject) wxMsg.mediaObject;
            // A switch on a null String throws NullPointerException, so null extInfo has to leave
            // before the switch.
            if (extendObject.extInfo == null) {
                return;
            }
            switch (extendObject.extInfo){
                case "launch":
                case "wechat":
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(intent);
                    break;
                default:
                    ToastUtil.showNormal(this, extendObject.extInfo);
                    break;
            }
        }
    }

}
