/*
 * Sends periodic _beat spm events for one activity while it is resumed. Tracker creates it, binds
 * it to the activity's spm, then calls start on resume and stop on pause. Each start subscribes a
 * fresh RxJava interval whose ticks call Tracker.trackSpm, so every beat takes the same executor
 * and HTTP path as other events.
 */
package com.elvovik.xuanwu.event

import android.app.Activity
import com.elvovik.xuanwu.Tracker
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

open class Heartbeat {

    private var referer: String? = null
    private var pageName: String? = null
    private var disposable: Disposable? = null
    /**
     * Read once at construction, so a heartbeat keeps the interval that was set when its activity
     * was created.
     */
    private var intervalSeconds: Int = Tracker.getHeartbeatIntervalSeconds()


    fun setReferer(referer: String?) {
        this.referer = referer
    }

    fun bindActivity(activity: Activity) {
        pageName = Tracker.getSpm(activity::class.java.simpleName)
    }

    fun start() {
        startBeat()
    }

    fun stop() {
        stopBeat()
    }

    private fun startBeat() {
        // The interval ticks on RxJava's computation scheduler, and each tick only queues a task,
        // so network time does not delay later ticks.
        disposable = Observable.interval(intervalSeconds.toLong(), TimeUnit.SECONDS)
                .subscribe {
                    pageName?.let {
                        Tracker.trackSpm(it, "_beat",  "{\"plat\":\"app_A\",\"ver\":\"${Tracker.getAppVersion()}\"}")
                    }
                }
    }

    private fun stopBeat() {
        // The disposed handle stays in the field; a stop with no earlier start does nothing.
        if (disposable != null && disposable?.isDisposed == false) {
            disposable?.dispose()
        }
    }


}
