/*
 * Single JavaScript entry point that decodes a JSON request into an InputModel and dispatches by
 * reflection to the method of this class named by the request, taking (String, HashMap). Each
 * handler reads typed values from the parameter map and forwards them to the
 * WeikeJSBridgeCallBack, which must be set before any call. When built for a fragment, closeWindow
 * is reported as unsupported both by checkJsApi and when invoked.
 */
package com.calvonia.webview.bridge;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.calvonia.webview.model.InputModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class WeikeJSBridgeClass {
    private WeikeJSBridgeCallBack callBack;
    /**
     * Fixed at construction; unSupportApiList is only created when this is true and stays null
     * otherwise, so it must only be read behind this flag.
     */
    private boolean isForFragment;
    private ArrayList<String> unSupportApiList;
    public WeikeJSBridgeClass(boolean isForFragment){
        this.isForFragment=isForFragment;
        if(isForFragment){
            unSupportApiList=new ArrayList<>();
            unSupportApiList.add("closeWindow");
        }
    }
    public void setWeikeJSBridgeCallBack(WeikeJSBridgeCallBack callBack){
        this.callBack=callBack;
    }

    @JavascriptInterface
    public void nativeInvoke(String data){
        // Parsing happens before the callback check, so malformed JSON throws here before anything
        // is reported to the page.
        InputModel inputModel=new Gson().fromJson(data,InputModel.class);
        // A missing callback is a setup error on the native side, so it throws instead of
        // reporting to the page.
        if(callBack==null){
            throw new RuntimeException("WeikeJSBridgeCallBack can not be null");
        }
        String className=WeikeJSBridgeClass.class.getName();
        // This default stays for InvocationTargetException, which is how an exception thrown
        // inside a handler arrives, e.g. a NullPointerException from unboxing an absent boolean
        // parameter.
        String message="nativeInvoke-InvocationTargetException";
        try {

            Class<?> objClass = Class.forName(className);
            // Any method of this class with the (String, HashMap) signature can be named,
            // including checkJsApi; setAccessible is needed because the handlers are private.
            Method method = objClass.getDeclaredMethod(inputModel.name, String.class, HashMap.class);
            method.setAccessible(true);
            // The handler gets safeParams; on success the method returns before the error report
            // at the end.
            method.invoke(this,inputModel.handleID,inputModel.safeParams);
            return;

        }catch (java.lang.ClassNotFoundException e){
            message="nativeInvoke-ClassNotFoundException";
        }catch (java.lang.NoSuchMethodException e){
            message="nativeInvoke-NoSuchMethodException";
        }catch (java.lang.IllegalAccessException e){
            message="nativeInvoke-IllegalAccessException";
        }catch (java.lang.reflect.InvocationTargetException e){
            // message already names this case
        }catch (Throwable e){
            // Any other failure is reported with its class name and then rethrown to the caller.
            callBack.report2Html5(inputModel.handleID,inputModel.name,-1,"nativeInvoke-"+e.getClass().getSimpleName(),inputModel.safeParams);
            throw e;
        }
        // Each reflective failure above only sets the message, and this single report with errNo
        // -1 sends it.
        callBack.report2Html5(inputModel.handleID,inputModel.name,-1,message,inputModel.safeParams);
    }
    /**
     * Builds a name-to-boolean map for jsApiList: true when a (String, HashMap) method of that
     * name exists here, false otherwise. E.g. ["openWindow","foo"] yields {openWindow:true,
     * foo:false}, reported with errNo 0 and "ok".
     */
    private void checkJsApi(String handleID,HashMap<String, Object> params){
        ArrayList<String> apiList= (ArrayList<String>) params.get("jsApiList");
        String className=WeikeJSBridgeClass.class.getName();
        String jsApiStr="";
        HashMap<String, Object> safeParams = new HashMap<String, Object>();
        try {

            Class<?> objClass = Class.forName(className);
            for(int i=0,size=apiList.size();i<size;i++){
                jsApiStr=apiList.get(i);
                // The fragment check comes first, so closeWindow is reported false even though its
                // method exists.
                if(isForFragment){
                    if (unSupportApiList.contains(jsApiStr)){
                        //fragment不支持的方法
                        safeParams.put(jsApiStr,false);
                        continue;
                    }
                }

                try {
                    // Only existence is tested; the method is not called.
                    objClass.getDeclaredMethod(jsApiStr, String.class, HashMap.class);
                    safeParams.put(jsApiStr,true);
                }catch (java.lang.NoSuchMethodException e){
                    //没有找到方法
                    safeParams.put(jsApiStr,false);
                }
            }

        }catch (java.lang.ClassNotFoundException e){
            callBack.report2Html5(handleID,"checkJsApi",-1,"checkJsApi-ClassNotFoundException",params);
            return;
        }
        callBack.report2Html5(handleID,"checkJsApi",0,"ok",safeParams);
    }
    private void hideNavigationBar(String handleID,HashMap<String, Object> params){
        // Unboxing cast: an absent animation key throws NullPointerException, which reaches
        // nativeInvoke wrapped as InvocationTargetException.
        boolean animation= (boolean) params.get("animation");
        callBack.hideNavigationBar(handleID,params,animation);

        return;
    }
    private void showNavigationBar(String handleID,HashMap<String, Object> params){
        boolean animation= (boolean) params.get("animation");
        callBack.showNavigationBar(handleID,params,animation);

        return;
    }
    private void setNavigationBar(String handleID,HashMap<String, Object> params){
        String style= (String) params.get("style");
        boolean hidesBackButton= (boolean) params.get("hidesBackButton");
        String frontColor= (String) params.get("frontColor");
        String backgroundColor= (String) params.get("backgroundColor");
        // Casting an Object to double requires the stored value to be a Double; any other type
        // throws ClassCastException.
        double backgroundAlpha= (double) params.get("backgroundAlpha");
        callBack.setNavigationBar(handleID,params,style,hidesBackButton,frontColor,backgroundColor,backgroundAlpha);

        return;
    }
    private void setNavigationBarRightButton(String handleID,HashMap<String, Object> params){
        String title= (String) params.get("title");
        String imgUrl= (String) params.get("imgUrl");
        callBack.setNavigationBarRightButton(handleID,params,title,imgUrl);

        return;
    }

    private void openWindow(String handleID,HashMap<String, Object> params){
        String url= (String) params.get("url");
        callBack.openWindow(handleID,params,url);

        return;
    }
    private void closeWindow(String handleID,HashMap<String, Object> params){
        // Needed even with the checkJsApi entry, because nativeInvoke can still dispatch here in
        // fragment mode; the report passes null as callbackInfo.
        if(isForFragment){
            callBack.report2Html5(handleID,"closeWindow",-1,"closeWindow no support on fragment",null);
            return;
        }
        callBack.closeWindow(handleID);

        return;
    }

    private void setPullDownRefresh(String handleID,HashMap<String, Object> params){
        boolean enable= (boolean) params.get("enable");
        callBack.setPullDownRefresh(handleID,params,enable);

        return;
    }
    private void startPullDownRefresh(String handleID,HashMap<String, Object> params){

        callBack.startPullDownRefresh(handleID,params);

        return;
    }
    private void stopPullDownRefresh(String handleID,HashMap<String, Object> params){

        callBack.stopPullDownRefresh(handleID,params);

        return;
    }

    private void shareWebPage(String handleID,HashMap<String, Object> params){
        String title= (String) params.get("title");
        String imgUrl= (String) params.get("imgUrl");
        String desc= (String) params.get("desc");
        String url= (String) params.get("url");
        callBack.shareWebPage(handleID,params,title,imgUrl,desc,url);

        return;
    }
    private void requestPaymentByWeChat(String handleID,HashMap<String, Object> params){
        String appid= (String) params.get("appid");
        String partnerid= (String) params.get("partnerid");
        String prepayid= (String) params.get("prepayid");
        // The package value is read from the key "package" and passed on unchanged with the other
        // six fields.
        String packageValue= (String) params.get("package");
        String noncestr= (String) params.get("noncestr");
        String timestamp= (String) params.get("timestamp");
        String sign= (String) params.get("sign");
        callBack.requestPaymentByWeChat(handleID,params,appid,partnerid,prepayid,packageValue,noncestr,timestamp,sign);

        return;
    }
}
