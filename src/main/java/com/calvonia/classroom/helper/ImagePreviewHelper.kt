/*
 * Shows images full screen through the ImagePreview builder, either one URL or a list with a start
 * position. showImages strips size markers from the list URLs, and both of its branches end in
 * previewImages, which strips them again before passing them to the builder. Both preview methods
 * attach a handler that starts WeikeIntentService downloading an image URL into a new timestamped
 * .jpg under StorageUtil's camera directory.
 */
package com.calvonia.classroom.helper

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import cc.shinichi.library.ImagePreview
import cc.shinichi.library.view.a.b
import com.calvonia.WeikeIntentService
import com.util.storage.StorageUtil

class ImagePreviewHelper {
    private var activity: Activity

    constructor(activity: Activity) {
        this.activity = activity
    }

    fun showImages(view: ImageView?, urls: List<String>, position: Int) {
        if (view == null) {
            previewImages(urls.toFullSizeUrls(), position)
        } else {
            showImagesInView(view, urls.toFullSizeUrls(), position)
        }
    }

    private fun List<String>.toFullSizeUrls(): List<String> {
        val list = ArrayList<String>()
        this.forEach {
            list.add(it.stripSizeSuffix())
        }
        return list
    }

    /**
     * Cuts at the first "-picmsg420" if present, else at the first "/picmsg420". For example
     * "x/a.jpg-picmsg420" becomes "x/a.jpg". An empty or null-like empty string gives "", and a
     * URL with neither marker comes back unchanged.
     */
    private fun String.stripSizeSuffix(): String {
        var url = ""
        if (TextUtils.isEmpty(this)) return url
        url = this
        if (this.contains("-picmsg420")) {
            val index = this.indexOf("-picmsg420")
            url = this.substring(0, index)
        } else if (this.contains("/picmsg420")) {
            val index = this.indexOf("/picmsg420")
            url = this.substring(0, index)
        }
        return url
    }

    fun showImagesInView(imageView: ImageView, dataList: List<String>, position: Int) {
        previewImages(dataList, position)
    }

    fun previewImage(url: String) {
        ImagePreview
                .a()
                .a(activity)
                .a(url)
                .a(false)
                .a(object : b {
                    override fun a(current: Activity, view: View, index: Int): Boolean {
                        // The name is the current time in milliseconds plus ".jpg", so two saves
                        // in the same millisecond would share a path.
                        val path = StorageUtil.getCameraDir() + System.currentTimeMillis() + ".jpg"
                        WeikeIntentService.startImageDownload(current, path, url, "com.calvonia.download.image")
                        return true
                    }
                })
                .b(true)
                .a(ImagePreview.LoadStrategy.AlwaysOrigin)
                .A()
    }

    fun previewImages(dataList: List<String>, position: Int) {
        ImagePreview
                .a()
                .a(activity)
                .a(position)
                .a(dataList.toFullSizeUrls())
                .a(false)
                .a(object : b {
                    override fun a(current: Activity, view: View, index: Int): Boolean {
                        // 获取当前正在预览的图片的地址
                        val path = StorageUtil.getCameraDir() + System.currentTimeMillis() + ".jpg"
                        // index picks from dataList as the caller passed it, not from the copy
                        // handed to the builder.
                        val url = dataList[index]
                        WeikeIntentService.startImageDownload(current, path, url, "com.calvonia.download.image")
                        return true
                    }
                })
                .b(true)
                .a(ImagePreview.LoadStrategy.AlwaysOrigin)
                .A()
    }

    /**
     * Returns true with no condition checked.
     */
    fun canExit(): Boolean {
        return true
    }

}
