package com.calvonia.network.download

import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloader
import com.calvonia.cache.base.CacheNotificationHelper

object DownloadTaskFactory {

  fun createDownloadTask(url: String, path: String, tag: Any): BaseDownloadTask {
    // tag is stored as the task's tag, and each task gets its own new CacheNotificationHelper
    // listener.
    return FileDownloader.getImpl().create(url).setPath(path)
        .setListener(CacheNotificationHelper())
        .setTag(tag)
        .addHeader("Referer", "https://m.courses.example")
        .addHeader("User-Agent", UserAgent.USER_AGENT)
  }

}
