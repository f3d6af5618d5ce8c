// Stand-in for ParallaxBackLayout (com.github.anzewei.parallaxbacklayout): the swipe-back helper, under the obfuscated name b the app calls, written from the app's callers.
package com.github.anzewei.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.HashMap;

/**
 * Gives activities their {@link ParallaxBackLayout}. a() is the lifecycle callbacks the app
 * registers once: an activity marked with {@link ParallaxBack} gets a layout when it is created
 * (with the annotation's edge mode), put in place when it starts, after its content is set.
 * a(activity, create) returns an activity's layout, making and placing one when create is true
 * and it has none; a(activity) turns the drag off and b(activity) back on (the app does so around
 * full screen).
 */
public class b {

    private static final Map<Activity, ParallaxBackLayout> LAYOUTS = new HashMap<>();

    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ParallaxBack parallaxBack = activity.getClass().getAnnotation(ParallaxBack.class);
            if (parallaxBack != null) {
                a(activity, true).setEdgeMode(parallaxBack.edgeMode() == ParallaxBack.EdgeMode.FULLSCREEN
                        ? ParallaxBackLayout.EDGE_MODE_FULL : ParallaxBackLayout.EDGE_MODE_DEFAULT);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ParallaxBackLayout layout = LAYOUTS.get(activity);
            if (layout != null) {
                layout.attach();
            }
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

        @Override
        public void onActivityDestroyed(Activity activity) {
            LAYOUTS.remove(activity);
        }
    };

    public static Application.ActivityLifecycleCallbacks a() {
        return CALLBACKS;
    }

    public static ParallaxBackLayout a(Activity activity, boolean create) {
        ParallaxBackLayout layout = LAYOUTS.get(activity);
        if (layout == null && create) {
            layout = new ParallaxBackLayout(activity);
            LAYOUTS.put(activity, layout);
            layout.attach();
        }
        return layout;
    }

    public static void a(Activity activity) {
        ParallaxBackLayout layout = a(activity, false);
        if (layout != null) {
            layout.setEnableGesture(false);
        }
    }

    public static void b(Activity activity) {
        ParallaxBackLayout layout = a(activity, false);
        if (layout != null) {
            layout.setEnableGesture(true);
        }
    }
}
