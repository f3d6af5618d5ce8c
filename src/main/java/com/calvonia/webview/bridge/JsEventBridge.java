/*
 * Exposes methods to page JavaScript that turn share, media, navigation, edit-result and payment
 * requests into MessageEvents on the default EventBus. Each request gets its own integer type and
 * carries a Bundle, a plain string or an empty string as payload, so subscribers must match on
 * both the type and the bundle keys used here. Only onBack acts directly on the activity.
 */
package com.calvonia.webview.bridge;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.webview.event.MessageEvent;

import java.lang.ref.WeakReference;

public class JsEventBridge {
    /**
     * Weak so that a bridge still attached to the web view does not keep the activity alive; get()
     * can return null once it is gone.
     */
    private WeakReference<BaseX5WebActivity> activityRef;
    public JsEventBridge(BaseX5WebActivity baseX5WebActivity){
        this.activityRef=new WeakReference<>(baseX5WebActivity);
    }
    @JavascriptInterface
    public void shareUrl(String title,String desc,String url,String iconUrl){

        Bundle bundle=new Bundle();
        bundle.putString("title",title);
        bundle.putString("desc",desc);
        bundle.putString("url",url);
        bundle.putString("icon_url",iconUrl);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(257, bundle));
    }

    @JavascriptInterface
    public void shareMusic(String title,String desc,String url,String iconUrl,String musicUrl){
        Bundle bundle=new Bundle();
        bundle.putString("title",title);
        bundle.putString("desc",desc);
        bundle.putString("url",url);
        bundle.putString("icon_url",iconUrl);
        bundle.putString("music_url",musicUrl);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(258, bundle));
    }

    @JavascriptInterface
    public void shareImage(String iconUrl){
        // Posts the bare string rather than a Bundle, so subscribers of type 259 must treat the
        // payload as a String.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(259, iconUrl));
    }

    @JavascriptInterface
    public void showMediaControl(String data){
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(278, data));
    }
    @JavascriptInterface
    public void goBackPrePage(){
        // The empty string payload carries nothing; only the type 265 matters to subscribers.
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(265, ""));
    }
    @JavascriptInterface
    public void toShareCardPage(String type,int id){
        Bundle bundle=new Bundle();
        bundle.putString("type",type);
        bundle.putInt("id",id);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(272, bundle));
    }

    @JavascriptInterface
    public void deleteSuccess(String data){
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(273, data));
    }
    @JavascriptInterface
    public void addSuccess(String type,int id){
        Bundle bundle=new Bundle();
        bundle.putString("type",type);
        bundle.putInt("id",id);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(274, bundle));
    }
    @JavascriptInterface
    public void updateSuccess(String data){
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(275, data));
    }
    @JavascriptInterface
    public void payByWechat(String appId, String noncestr, String packageValue, String partnerid, String prepayid, String sign, String timestamp,String h5Type){
        Bundle bundle=new Bundle();
        bundle.putString("appid",appId);
        bundle.putString("noncestr",noncestr);
        bundle.putString("package",packageValue);
        bundle.putString("partnerid",partnerid);
        bundle.putString("prepayid",prepayid);
        bundle.putString("sign",sign);
        bundle.putString("timestamp",timestamp);
        bundle.putString("h5_type",h5Type);
        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent<>(276, bundle));
    }
    @JavascriptInterface
    public void onBack(){
        final BaseX5WebActivity activity=activityRef.get();
        // If the activity has already been collected, the call does nothing.
        if(activity!=null){
            // Bridge calls come on the bridge's own thread; the web view is only used on the UI thread.
            activity.runOnUiThread(() -> {
                if(activity.x5web!=null){
                    // Steps back in web history when possible; otherwise, or when there is no web
                    // view, the activity is closed.
                    if(activity.x5web.canGoBack()){
                        activity.x5web.goBack();
                    }else{
                        activity.finish();
                    }
                }else{
                    activity.finish();
                }
            });
        }
    }
}
