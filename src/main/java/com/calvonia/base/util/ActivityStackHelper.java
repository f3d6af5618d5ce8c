package com.calvonia.base.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the app's open screens (registered once as lifecycle callbacks in the Application), so a
 * screen can close all the others, e.g. before going back to the login page.
 */
public class ActivityStackHelper implements Application.ActivityLifecycleCallbacks {

    public static final ActivityStackHelper INSTANCE = new ActivityStackHelper();

    private static final List<WeakReference<Activity>> stack = new ArrayList<>();

    private ActivityStackHelper() {
    }

    /**
     * Finishes every open screen except the given one.
     */
    public static void clearStack(Activity keep) {
        for (WeakReference<Activity> ref : new ArrayList<>(stack)) {
            Activity activity = ref.get();
            if (activity != null && activity != keep && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * The most recently created screen that is still open and not finishing; null when there is
     * none.
     */
    public static Activity getTopActivity() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stack.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Iterator<WeakReference<Activity>> it = stack.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
