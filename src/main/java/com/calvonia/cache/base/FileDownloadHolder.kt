package com.calvonia.cache.base

import com.liulishuo.filedownloader.d.b

/**
 * The shared instance is a plain b created once on first access, not a FileDownloadHolder.
 */
class FileDownloadHolder : b<DownloadTaskListener.DownloadingNotificationItem>() {

    companion object {
        private val instanceLazy = lazy { b<DownloadTaskListener.DownloadingNotificationItem>() }

        val instance: b<DownloadTaskListener.DownloadingNotificationItem>
            get() = instanceLazy.value
    }
}
