// Stand-in for ShareSDK's WeChat utilities (cn.sharesdk.wechat.utils): the WeChat entry activity base, written from the app's callers. Plain stand-in: ShareSDK's WeChat link is not available in this build.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's WeChat entry activity. Plain stand-in: ShareSDK's WeChat link is not available
 * in this build, so no message is ever decoded from the starting intent and neither callback is
 * called; the activity just closes. Subclasses override the two callbacks.
 */
public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /**
     * A request from WeChat for content of this app.
     */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /**
     * A request from WeChat to show a message of this app.
     */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
