/*
 * Gives page JavaScript a resize(height) call. The call logs the height, then posts to the
 * WebView's thread, converts the height with CountTextFormatter.toPixels and applies it to the
 * layout params.
 */
package com.calvonia.webview.bridge

import android.content.Context
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.calvonia.util.CountTextFormatter
import com.tencent.smtt.sdk.WebView
import com.util.log.LogUtil

class FixBlankScreenJsBridge constructor(private val context: Context, private val webView: WebView) {
    /**
     * 由页面的 JS 调用，传入页面高度，APP 据此换算并设置 WebView 的高度
     */
    @JavascriptInterface
    fun resize(height: Float) {
        LogUtil.info("FixBlankScreenJsBridge::resize", "height = $height")
        webView.post {
            webView.layoutParams.apply {
                this.height = CountTextFormatter.toPixels(height.toInt())
            }.let {
                // The params are assigned back rather than only mutated, because setLayoutParams
                // is what requests a new layout.
                webView.layoutParams = it
            }
        }
    }

    companion object
}
