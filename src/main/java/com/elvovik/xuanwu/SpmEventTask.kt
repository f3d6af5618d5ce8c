/*
 * Runnable that, on the executor thread, sends one spm event, such as a heartbeat beat, to the
 * report URL through the configured client.
 */
package com.elvovik.xuanwu

import com.elvovik.xuanwu.event.TrackEvent

internal class SpmEventTask(private val event: TrackEvent): Runnable {

    override fun run() {
        Tracker.requireHttpClient().send(Tracker.requireReportUrl(), event.getReferer(), event.toMap())
    }
}
