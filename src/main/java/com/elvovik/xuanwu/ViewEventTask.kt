package com.elvovik.xuanwu

import com.elvovik.xuanwu.event.TrackEvent

internal class ViewEventTask(private val event: TrackEvent): Runnable {

    /**
     * The client is required first, then the URL, and either may throw.
     */
    override fun run() {
        Tracker.requireHttpClient().send(Tracker.requireReportUrl(), event.getReferer(), event.toMap())
    }
}
