package com.calvonia.utils.app.state

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether the app is in the foreground (at least one screen started) and which screen is in
 * front; registered once as lifecycle callbacks in the Application. Delayed work such as a
 * stream retry checks it so it does not run in the background.
 */
object AppState : Application.ActivityLifecycleCallbacks {

    private val foreground = AtomicBoolean(false)
    private var started = 0
    private var currentPage: String = ""

    @JvmStatic
    fun isForeground(): AtomicBoolean = foreground

    /** The simple class name of the screen in front, e.g. as a fragment tag. */
    @JvmStatic
    fun currentPageTag(): String = currentPage

    override fun onActivityStarted(activity: Activity?) {
        started++
        foreground.set(true)
    }

    override fun onActivityStopped(activity: Activity?) {
        if (started > 0) started--
        foreground.set(started > 0)
    }

    override fun onActivityResumed(activity: Activity?) {
        activity?.let { currentPage = it.javaClass.simpleName }
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity?) {}

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity?) {}
}
