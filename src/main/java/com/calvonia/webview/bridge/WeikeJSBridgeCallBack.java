/*
 * Native side of the bridge. WeikeJSBridgeClass decodes each page request and calls the matching
 * method here with the request's handle ID, its parameter map and typed values read from that map.
 * Results and errors go back to the page through report2Html5.
 */
package com.calvonia.webview.bridge;

import java.util.HashMap;

public  interface  WeikeJSBridgeCallBack {
    /**
     * The shown caller passes errNo 0 with "ok" for a successful checkJsApi and -1 with an error
     * message for failures; callbackInfo can be null, as closeWindow passes.
     */
    void report2Html5(String handleID, String methodName, int errNo, String errMsg, HashMap<String,Object> callbackInfo);
    void hideNavigationBar(String handleID, HashMap<String, Object> params,boolean animation);
    void showNavigationBar(String handleID,HashMap<String,Object> params,boolean animation);
    void setNavigationBar(String handleID, HashMap<String, Object> params, String style, boolean hidesBackButton, String frontColor, String backgroundColor, double backgroundAlpha);
    void setNavigationBarRightButton(String handleID,HashMap<String,Object> params,String title,String imgUrl);
    void openWindow(String handleID,HashMap<String,Object> params,String url);
    void closeWindow(String handleID);
    void setPullDownRefresh(String handleID, HashMap<String, Object> params, boolean enable);
    void startPullDownRefresh(String handleID, HashMap<String, Object> params);
    void stopPullDownRefresh(String handleID, HashMap<String, Object> params);
    void shareWebPage(String handleID,HashMap<String,Object> params,String title,String imgUrl,String desc,String url);
    void requestPaymentByWeChat(String handleID,HashMap<String,Object> params,String appid,String partnerid,String prepayid,String packageValue,String noncestr,String timestamp,String sign);
}
