/*
 * Extensions on Music that download its url to a path chosen by FileDownloadUtils, report whether
 * that file exists, and prefer the local file over the remote url once it does. All three derive
 * the same save path from url, so a download and a later lookup agree.
 */
@file:JvmName("MusicKt")

package com.calvonia.record.model

import android.text.TextUtils
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.calvonia.network.ApiService
import com.calvonia.network.observer.DownloadObserver
import com.calvonia.record.utils.ResultCallback
import com.util.file.FileUtil
import java.io.File

/**
 * 下载音乐
 */
fun Music.downloadMusic(callBack: ResultCallback<String>) {
    if (!TextUtils.isEmpty(url)) {
        val savePath = FileDownloadUtils.getDefaultSaveFilePath(url)
        ApiService.getInstance().downloadFile(url!!, savePath, object : DownloadObserver<File>() {
            override fun onDownLoadSuccess(t: File?) {
                isLoading = false
                callBack.onSuccess(url)
            }

            override fun onDownLoadFail(throwable: Throwable?) {
                isLoading = false
                callBack.onFailure(url)
                // A failed download removes any partial file, so isDownload will not report it as
                // present.
                FileUtil.deleteRecursive(File(savePath))
            }

            override fun onProgress(progress: Int, total: Long) {

            }
        })
    } else {
        // A null or empty url reports failure without any network call.
        callBack.onFailure(url)
    }
}

/**
 * 判断是否已经下载
 */
fun Music.isDownload(): Boolean {
    // No url, or one not starting with http in any letter case (a local path, say), counts as
    // already downloaded.
    if (this.url == null) return true
    if (this.url!!.startsWith("http", true)) {
        val savePath = FileDownloadUtils.getDefaultSaveFilePath(url)
        return File(savePath).exists()
    }
    return true
}

fun Music.getCacheUrl(): String? {
    if (this.url == null) return this.url
    return if (isDownload() && this.url!!.startsWith("http", true)) {
        FileDownloadUtils.getDefaultSaveFilePath(url)
    } else
        this.url
}
