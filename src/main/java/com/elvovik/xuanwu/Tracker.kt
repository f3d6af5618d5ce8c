/*
 * Holds process-wide tracking settings and turns each track call into a TrackEvent that is queued
 * on EventExecutor; the queued task later reads the report URL and HttpClient back from here. init
 * stores the URL and ids, fills commonParams and registers a lifecycle listener that gives each
 * activity with a registered spm a Heartbeat, started on resume and stopped on pause. extras maps
 * simple class names to spm strings that events and heartbeats both look up. The client is checked
 * only when a task runs, so a missing client throws on the executor thread rather than at the
 * track call.
 */
package com.elvovik.xuanwu

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.elvovik.xuanwu.event.Heartbeat
import com.elvovik.xuanwu.event.TrackEvent

/**
 * Process-wide tracker state. Call init before setHttpClient, because setHttpClient throws when
 * no report URL is set.
 */
object Tracker {

    private var userId: String? = null
    private var torId: String? = null
    private var reportUrl: String? = null
    private var system: String? = null
    private var httpClient: HttpClient? = null
    private var appVersion: String? = null
    /**
     * Read by each Heartbeat when it is constructed; no code here changes it, so beats come every
     * 5 seconds.
     */
    private var heartbeatIntervalSeconds = 5
    /**
     * Holds uid, tor_id and ds; each TrackEvent copies it the first time toMap runs.
     */
    private val commonParams: HashMap<String, String> = HashMap()
    /**
     * Maps a simple class name to its spm; a later addExtras with the same key overwrites the
     * value.
     */
    private val extras: HashMap<String, String> = HashMap()
    private val pendingEvents:HashMap<String,String> = HashMap()
    /**
     * An activity has an entry only if its spm was non-empty when it was created, and loses it on
     * destroy.
     */
    private val heartbeats: HashMap<Activity, Heartbeat> = HashMap()
    private val lifecycleCallbacks = ActivityLifecycleListener()


    /**
     * Returns this so setHttpClient can be chained; fillCommonParams only sets keys for non-null
     * values, so a uid from an earlier setUserId stays.
     */
    fun init(app: Application, reportUrl: String, system: String, torId: String, appVersion: String?): Tracker {
        Tracker.reportUrl = reportUrl
        Tracker.torId = torId
        Tracker.system = system
        Tracker.appVersion = appVersion
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        fillCommonParams()
        return this
    }

    /**
     * A later call replaces the stored client, and tasks that have not run yet will use the new
     * one.
     */
    fun setHttpClient(httpClient: HttpClient): Tracker {
        checkReportUrl()
        Tracker.httpClient = httpClient
        return this
    }

    /**
     * Each TrackEvent copies commonParams only when toMap runs on the executor thread, so events
     * still queued when this is called are sent with the new uid.
     */
    fun setUserId(userId: String) {
        Tracker.userId = userId
        fillCommonParams()
    }

    /**
     * Heartbeats read their spm only when their activity is created, so entries added afterwards
     * do not reach activities that already exist.
     */
    fun addExtras(hashMap: HashMap<String,String>): Tracker {
        this.extras.putAll(hashMap)
        return this
    }

    /**
     * Falls back to "1" when init was given no version.
     */
    fun getAppVersion(): String = appVersion ?: "1"

    /**
     * The event, including its timestamp and intent extras, is built on the calling thread; only
     * the send happens on the executor.
     */
    @JvmOverloads
    fun trackActivity(activity: Activity, event: String, eventParams: String? = null) {
        TrackEvent.fromActivity(activity, event, eventParams).let {
            EventExecutor.getInstance().execute(ActivityEventTask(it))
        }

    }

    /**
     * Takes referer, pre_spm and oid from the fragment's arguments, not from the host activity's
     * intent.
     */
    @JvmOverloads
    fun trackFragment(fragment: Fragment, event: String, eventParams: String? = null) {
        TrackEvent.fromFragment(fragment, event, eventParams).let {
            EventExecutor.getInstance().execute(FragmentEventTask(it))
        }
    }

    /**
     * view.context has to be an Activity itself, because fromView casts it.
     */
    @JvmOverloads
    fun trackView(view: View, event: String, eventParams: String? = null) {
        TrackEvent.fromView(view, event, eventParams).let {
            EventExecutor.getInstance().execute(ViewEventTask(it))
        }
    }

    /**
     * Heartbeat uses this for its _beat events; referer, pre_spm and oid stay at their defaults.
     */
    @JvmOverloads
    fun trackSpm(spm: String, event: String, eventParams: String? = null) {
        TrackEvent.fromSpm(spm, event, eventParams).let {
            EventExecutor.getInstance().execute(SpmEventTask(it))
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes show up in every event built
     * afterwards.
     */
    fun getCommonParams(): HashMap<String, String> {
        return commonParams
    }

    /**
     * Never returns null: an unregistered class name gives "".
     */
    fun getSpm(className: String): String? {
        return extras[className] ?: ""
    }

    fun getHeartbeatIntervalSeconds(): Int {
        return heartbeatIntervalSeconds
    }

    /**
     * Never removes keys, so each key keeps the last non-null value it was given.
     */
    private fun fillCommonParams() {
        userId?.let {
            commonParams["uid"] = it
        }
        torId?.let {
            commonParams["tor_id"] = it
        }
        system?.let {
            commonParams["ds"] = it
        }
    }

    /**
     * Throws when init never ran or the URL is empty.
     */
    internal fun requireReportUrl(): String {
        checkReportUrl()
        return reportUrl!!
    }

    /**
     * Throws when setHttpClient was never called.
     */
    internal fun requireHttpClient(): HttpClient {
        checkHttpClient()
        return httpClient!!
    }

    private fun checkReportUrl() {
        if (reportUrl.isNullOrEmpty()) {
            throw Exception("please init() ,reportUrl not null ")
        }
    }

    private fun checkHttpClient() {
        if (httpClient == null) {
            throw Exception("please setHttpClient() ,httpClient not null ")
        }
    }

    private fun createHeartbeat(activity: Activity): Heartbeat? {
        return buildHeartbeat(activity)
    }

    private fun buildHeartbeat(activity: Activity): Heartbeat? {
        // Looks up by simple name, so activity classes with the same simple name in different
        // packages share one spm.
        val spm = getSpm(activity::class.java.simpleName)
        // Activities without a non-empty spm get no heartbeat.
        if (spm.isNullOrEmpty()) {
            return null
        }
        val heartbeat = com.elvovik.xuanwu.event.Heartbeat()
        heartbeat.bindActivity(activity)
        // Read once at creation; a setReferer on the activity after this point does not reach this
        // heartbeat.
        activity.intent.getStringExtra("Xuanwu_referer")?.run {
            heartbeat.setReferer(this)
        }
        return heartbeat
    }

    /**
     * Only created, resumed, paused and destroyed touch heartbeats; the other callbacks do
     * nothing.
     */
    private class ActivityLifecycleListener: Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            createHeartbeat(activity)?.run {
                heartbeats[activity] = this
            }
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // Each resume starts a new interval, and its first beat comes one full interval later,
            // e.g. 5 s.
            heartbeats[activity]?.start()
        }

        override fun onActivityPaused(activity: Activity) {
            heartbeats[activity]?.stop()
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Drops the map's reference to the activity; the heartbeat was already stopped by the
            // pause that comes before destroy.
            heartbeats.remove(activity)
        }
    }

}
