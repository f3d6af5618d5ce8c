/*
 * Measures how long a watched activity stayed in the background, using the activity lifecycle
 * callbacks this object implements. While start() has switched watching on, onActivityPaused
 * stamps pauseTime. onActivityStarted either records a newly seen activity as current or, when the
 * same activity starts again, stamps resumeTime and marks that activity as the one returning from
 * background. isBackgroundTimeout then compares the gap with backgroundTimeout and resets both
 * stamps, so each return is judged once. extendTimeout lengthens and persists the limit, and
 * stop() drops all tracked state.
 */
package com.calvonia.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import com.calvonia.classroom.activity.NoteListActivity
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.share.activity.ShareCardActivity
import com.util.log.LogUtil
import java.lang.ref.WeakReference

/**
 * Activity的后台监测
 */
object ActivityBackgroundWatcher : Application.ActivityLifecycleCallbacks {

    /**
     * Weak references keep the watcher from holding a finished activity alive; backgroundActivity
     * is set only when the current activity starts again.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var backgroundActivity: WeakReference<Activity>? = null
    //进入后台(onPause)的时间
    private var pauseTime: Long = 0
    //从后台返回(onStart)的时间,两个时间相减得到在后台的时长
    private var resumeTime: Long = 0
    //默认为5分钟time out
    private var backgroundTimeout = PreferenceHelper.getLong("key_background_time_out", 5 * 60 * 1000L)
    private var watching = false

    @JvmStatic
    fun isBackgroundTimeout(activity: Activity?): Boolean {
        // Example: paused at 1,000,000 ms and restarted at 1,400,000 ms gives a gap of 400,000,
        // which is at least the default 300,000, so the result is true when the activity matches.
        val timedOut = backgroundActivity?.get() == activity && resumeTime - pauseTime >= backgroundTimeout
        //reset timer
        pauseTime = 0
        resumeTime = pauseTime
        return timedOut
    }


    @JvmStatic
    @JvmOverloads
    fun start(timeout: Long = backgroundTimeout) {
        watching = true
        backgroundTimeout = timeout
    }

    @JvmStatic
    fun stop() {
        watching = false
        currentActivity?.clear()
        backgroundActivity?.clear()
        pauseTime = 0
        resumeTime = 0
    }

    @JvmStatic
    @Synchronized
    fun extendTimeout() {
        val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver returns the current sticky battery intent without registering anything;
        // with no current activity the status stays -1 and counts as not charging.
        val batteryStatus = currentActivity?.get()?.registerReceiver(null, batteryFilter)
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        if (isCharging) {
            LogUtil.info("ActivityBackgroundWatcher::addTime", "充电中...")
            return
        }
        // Each call made while not charging adds one minute and saves it, so the longer limit
        // survives restarts.
        backgroundTimeout += 60 * 1000L
        PreferenceHelper.putLong("key_background_time_out", backgroundTimeout)
    }

    override fun onActivityPaused(activity: Activity?) {
        if (!watching) {
            return
        }
        if (isExcluded(activity)) {
            return
        }
        pauseTime = System.currentTimeMillis()
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityStarted(activity: Activity?) {
        if (!watching) {
            return
        }
        if (isExcluded(activity)) {
            return
        }
        if (currentActivity?.get() != activity) {
            currentActivity?.clear()
            activity?.let { currentActivity = WeakReference(it) }
            backgroundActivity?.clear()
            backgroundActivity = null
        } else {
            backgroundActivity?.clear()
            resumeTime = System.currentTimeMillis()
            activity?.let { backgroundActivity = WeakReference(it) }
            LogUtil.info("ActivityBackgroundWatcher::onActivityStarted", "${activity}从后台返回")
        }
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    /**
     * Lifecycle events from these two activities are ignored entirely.
     */
    private fun isExcluded(activity: Activity?) = activity is NoteListActivity || activity is ShareCardActivity

}
