package com.calvonia.network.download

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloader
import com.calvonia.cache.base.CacheNotificationHelper

object DownloadTaskFactory {

  fun createDownloadTask(msgFormatUrl: String, msgFormatPath: String, msg: Any): BaseDownloadTask {
    // msg is stored as the task tag, and each task gets its own new CacheNotificationHelper
    // listener.
    return FileDownloader.getImpl().create(msgFormatUrl).setPath(msgFormatPath)
        .setListener(CacheNotificationHelper())
        .setTag(msg)
        .addHeader("Referer", "https://m.courses.example")
        .addHeader("User-Agent", UserAgent.USER_AGENT)
  }

}
