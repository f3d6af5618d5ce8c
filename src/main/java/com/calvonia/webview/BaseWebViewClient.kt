package com.calvonia.webview

import com.tencent.smtt.sdk.WebViewClient

/**
 * WebViewClient 基类
 */
open class BaseWebViewClient : WebViewClient()
