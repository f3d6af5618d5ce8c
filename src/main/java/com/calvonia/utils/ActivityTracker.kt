/*
 * Reports page opens to MTA: each Activity created while this object is registered as an
 * Application lifecycle callback is tracked under its simple class name, with the source page read
 * from its intent. For a FragmentActivity it also hooks the support FragmentManager, so each
 * fragment created there is tracked too, with an empty source. Only creation is observed; the
 * other lifecycle hooks do nothing.
 */
package com.calvonia.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.calvonia.MTA
import com.util.log.LogUtil

/**
 * 借助ActivityLifecycleCallbacks追踪Activity的创建以及其中Fragment的生命周期
 */

object ActivityTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        if (activity is FragmentActivity) {
            registerFragmentCallbacks(activity)
        }

        // When the extra is absent this is null, and it is logged and passed to MTA as null.
        val fromActivity = activity?.intent?.getStringExtra("tracker_helper_intent_key_from_activity_page")
        activity?.let {
            LogUtil.info("TrackerHelper", "Opening Activity ${it.javaClass.simpleName}, from $fromActivity")
            MTA.trackEventFrom(it.javaClass.simpleName, fromActivity)
        }
    }

    override fun onActivityStarted(activity: Activity?) {}

    override fun onActivityResumed(activity: Activity?) {}

    override fun onActivityPaused(activity: Activity?) {}

    override fun onActivityStopped(activity: Activity?) {}

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity?) {}

    private fun registerFragmentCallbacks(activity: FragmentActivity) {
        // The true flag also reports fragments nested in child fragment managers.
        activity.supportFragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                super.onFragmentCreated(fm, f, savedInstanceState)
                // Glide's lifecycle helper fragment is not a page, so it is skipped.
                if (f is SupportRequestManagerFragment) {
                    return
                }

                MTA.trackEventFrom(f.javaClass.simpleName, "")
            }
        }, true)
    }
}
