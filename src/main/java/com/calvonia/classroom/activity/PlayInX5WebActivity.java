/*
 * Opens a web page in the X5 web view and lets the page's video go full screen. newIntent puts the
 * url and the calling page's name into the intent. setupChromeClient wraps the client the base
 * screen set up, so title, progress, file chooser and alerts still reach it, while the custom view
 * calls go to showFullscreen and hideFullscreen. Those two share customView, customViewCallback
 * and fullscreenContainer, setting them together on show and clearing them together on hide.
 * onBackPressed checks customView to leave full screen before leaving the page.
 */
package com.calvonia.classroom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvonia.base.activity.BaseActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * The web page of a web video (iframe) message or material. It is the normal web screen, whose
 * chrome client also lets the page's video go full screen: the player view then covers the window
 * in landscape, and back returns to the page.
 */
public class PlayInX5WebActivity extends BaseX5WebActivity {

    private View customView;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout fullscreenContainer;

    public static Intent newIntent(Context context, String url) {
        Intent intent = new Intent(context, PlayInX5WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // A BaseActivity reports its own page name; any other context falls back to its simple
        // class name, so the extra is set in both cases.
        if (context instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) context).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        return intent;
    }

    /**
     * Keeps the web screen's own chrome client and hands it every call, adding only the full
     * screen video.
     */
    @Override
    protected void setupChromeClient(WebView webView) {
        super.setupChromeClient(webView);
        // Read after super.setupChromeClient, so whatever client that call installed is the one
        // the wrapper forwards to.
        final WebChromeClient pageClient = webView.getWebChromeClient();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                pageClient.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                pageClient.onProgressChanged(view, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return pageClient.onShowFileChooser(view, callback, params);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, com.tencent.smtt.export.external.interfaces.JsResult result) {
                return pageClient.onJsAlert(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                showFullscreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideFullscreen();
            }
        });
    }

    private void showFullscreen(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // A second full-screen request while one is showing is refused at once by telling its
        // callback the view is hidden, so only one player view ever covers the window.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // A black frame holds the player view at full size and is added to the window's decor
        // view, above the page's content, so the video covers the whole window.
        fullscreenContainer = new FrameLayout(this);
        fullscreenContainer.setBackgroundColor(Color.BLACK);
        fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ViewGroup) getWindow().getDecorView()).addView(fullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void hideFullscreen() {
        // Nothing is shown, so a repeated onHideCustomView does nothing.
        if (customView == null) {
            return;
        }
        ((ViewGroup) getWindow().getDecorView()).removeView(fullscreenContainer);
        // Emptying the container frees the player view from it, and clearing the fields lets the
        // next showFullscreen be accepted.
        fullscreenContainer.removeAllViews();
        fullscreenContainer = null;
        customView = null;
        if (customViewCallback != null) {
            // The web view hears that the view is gone only after it left the window, and the
            // callback is dropped so it is not called twice.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        // Leaving full screen always requests portrait, whatever orientation the page had before.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // While the video is full screen, back only leaves full screen and keeps the page open.
        if (customView != null) {
            hideFullscreen();
            return;
        }
        super.onBackPressed();
    }
}
