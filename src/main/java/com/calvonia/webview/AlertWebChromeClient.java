/*
 * Shows JavaScript alert() calls from the X5 web view as a native dialog with one button that
 * confirms the alert. Progress and title callbacks only forward to the base class.
 */
package com.calvonia.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class AlertWebChromeClient extends WebChromeClient{

    private Context context;
    public AlertWebChromeClient(){
        this(null);
    }

    public AlertWebChromeClient(Context context){
        this.context=context;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        super.onProgressChanged(webView, newProgress);
    }

    @Override
    public boolean onJsAlert(com.tencent.smtt.sdk.WebView webView, String url, String message, JsResult result) {
        // Without a context no dialog can be built, so false leaves the alert to the web view
        // instead of claiming it here.
        if(context==null){
            return false;
        }
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context).setMessage(message).setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                result.confirm();
            }
        });
        // Not cancelable, so the button is the only way out, and result.confirm() always runs to
        // release the waiting page script.
        localBuilder.setCancelable(false);
        localBuilder.create();
        localBuilder.show();

        return true;
    }

    @Override
    public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
        super.onReceivedTitle(webView, title);
    }
}
