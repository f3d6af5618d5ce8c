// Stand-in for ShareSDK's WeChat utilities (cn.sharesdk.wechat.utils): the WeChat entry activity base, written from the app's callers. The requests WeChat opens it with are read through the served WeChat SDK.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Base of the app's WeChat entry activity. It reads the request WeChat starts it with through the
 * served WeChat SDK, hands it to one of the two callbacks and closes: a request to show a message
 * of this app comes with that message (an app message keeps its extInfo), a request for content
 * with an empty message. An intent that is not from WeChat calls neither. Answers to the app's own
 * shares belong to ShareSDK's share flow, which is not available in this build, so they are not
 * read. Subclasses override the two callbacks.
 */
public class WechatHandlerActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof GetMessageFromWX.Req) {
            onGetMessageFromWXReq(new WXMediaMessage());
        } else if (req instanceof ShowMessageFromWX.Req) {
            onShowMessageFromWXReq(toMessage(((ShowMessageFromWX.Req) req).message));
        }
    }

    @Override
    public void onResp(BaseResp resp) {
    }

    /**
     * The message as the callbacks take it; of WeChat's media objects only an app message's
     * extInfo is carried over.
     */
    private static WXMediaMessage toMessage(com.tencent.mm.opensdk.modelmsg.WXMediaMessage message) {
        WXMediaMessage result = new WXMediaMessage();
        if (message != null && message.mediaObject instanceof com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) {
            WXAppExtendObject object = new WXAppExtendObject();
            object.extInfo = ((com.tencent.mm.opensdk.modelmsg.WXAppExtendObject) message.mediaObject).extInfo;
            result.mediaObject = object;
        }
        return result;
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
