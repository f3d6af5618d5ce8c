package com.calvonia.cache.base

import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper

/**
 * The shared instance is a plain FileDownloadNotificationHelper created once on first access, not a FileDownloadHolder.
 */
class FileDownloadHolder : FileDownloadNotificationHelper<DownloadTaskListener.DownloadingNotificationItem>() {

    companion object {
        private val instanceLazy = lazy { FileDownloadNotificationHelper<DownloadTaskListener.DownloadingNotificationItem>() }

        val instance: FileDownloadNotificationHelper<DownloadTaskListener.DownloadingNotificationItem>
            get() = instanceLazy.value
    }
}
