/*
 * Keeps a process-wide map from anchor keys to page names, plus a string attachment map per page,
 * and turns deep-link keys into page openings. register fills both maps. jumpAndRemove passes a
 * key's page and attachment to a caller callback. checkAndOpen tries DeepLinkUtils first, then
 * UrlRouter.
 */
package com.calvonia.base.util

import android.app.Activity
import com.calvonia.webview.bridge.UrlRouter
import java.util.HashMap

object PageRouter {
    private val anchorToPage: HashMap<String, String> by lazy { HashMap<String, String>() }
    private val pageAttachments: HashMap<String, HashMap<String, String>> by lazy {
        HashMap<String, HashMap<String, String>>()
    }

    @JvmStatic
    @JvmOverloads
    fun register(
        anchorKey: String,
        targetPage: String,
        attachment: HashMap<String, String>
    ) {
        anchorToPage[anchorKey] = targetPage
        // Attachments are keyed by page, not by anchor, so two anchors registered to the same page
        // share the attachment that was registered last.
        pageAttachments[targetPage] = attachment
    }

    @JvmStatic
    fun jumpAndRemove(key: String?, jump: (page: String, map: HashMap<String, String>?) -> Boolean) {
        if (anchorToPage.isEmpty()) return
        val page = anchorToPage[key]
        if (page != null && jump(page, pageAttachments[page])) {
            // Only the anchor entry is removed, and only when the callback returns true; the
            // page's attachment stays for any other anchor that points at it.
            anchorToPage.remove(key)
        }
    }

    @JvmStatic
    fun checkAndOpen(context: Activity, key: String?, afterCheck: (result: Boolean) -> Unit) {
        var deepLinkKey = key
        // A null key returns without invoking afterCheck, so the caller gets no result in that
        // case.
        if (deepLinkKey == null) {
            return
        }

        if ((deepLinkKey.startsWith("http") || deepLinkKey.startsWith("https")) && DeepLinkUtils.extractTargetUrl(deepLinkKey) != null) {
            deepLinkKey = DeepLinkUtils.extractTargetUrl(deepLinkKey)
        }

        var result = DeepLinkUtils.openDeepLink(context, deepLinkKey, true)
        // UrlRouter is tried only when DeepLinkUtils reports it could not open the key.
        if (!result) {
            result = UrlRouter.routeUrl(context, deepLinkKey!!)
        }
        afterCheck(result)
    }
}
