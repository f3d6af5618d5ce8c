/*
 * After each page finishes loading, runs the script from
 * HtmlUtils.buildResizeScript("wkGetHeightApp") in the WebView and ignores its result.
 */
package com.calvonia.webview

import com.calvonia.utils.HtmlUtils
import com.tencent.smtt.sdk.WebView

class HeightReportWebViewClient : BaseWebViewClient() {
    override fun onPageFinished(webView: WebView, url: String) {
        super.onPageFinished(webView, url)
        val script = HtmlUtils.buildResizeScript("wkGetHeightApp")
        webView.evaluateJavascript("javascript:$script", null)
    }
}
