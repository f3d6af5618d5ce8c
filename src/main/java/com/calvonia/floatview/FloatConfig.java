package com.calvonia.floatview;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the app's one floating view and keeps it: builder(context) gives the settings, build()
 * makes a DraggableFloatView from them, getInstance() returns it (null when none) and dismiss()
 * removes it. With a filter, the view is shown only while one of the listed screens is in front
 * (or, with show false, only while none of them is).
 */
public class FloatConfig {

    private static FloatView instance;
    private static Application.ActivityLifecycleCallbacks filterCallbacks;
    private static Application application;

    private FloatConfig() {
    }

    public static FloatView getInstance() {
        return instance;
    }

    public static FloatParams builder(Context context) {
        return new FloatParams(context);
    }

    /**
     * Removes the floating view and stops following the screens.
     */
    public static void dismiss() {
        if (instance != null) {
            instance.remove();
            instance = null;
        }
        if (application != null && filterCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(filterCallbacks);
        }
        filterCallbacks = null;
        application = null;
    }

    /**
     * Settings of the floating view, set in a chain and applied by build(). Positions are pixels
     * from the top-left of the screen.
     */
    public static class FloatParams {

        Context context;
        View view;
        int x;
        int y;
        /**
         * 0 fixed (window type by Android version), 2 dragged freely, 3 snaps to the nearer side
         * edge after a drag, 4 goes back to bounceX, bounceY after a drag.
         */
        int moveType;
        int gravity;
        float widthRatio;
        int bounceX;
        int bounceY;
        long duration = 300;
        TimeInterpolator interpolator;
        private boolean filterShow = true;
        private Class<?>[] filterActivities;

        FloatParams(Context context) {
            this.context = context;
        }

        public FloatParams setView(View view) {
            this.view = view;
            return this;
        }

        public FloatParams setX(int x) {
            this.x = x;
            return this;
        }

        /**
         * x as a share of a length, e.g. of the screen width.
         */
        public FloatParams setX(int length, float ratio) {
            this.x = (int) (length * ratio);
            return this;
        }

        public FloatParams setY(int y) {
            this.y = y;
            return this;
        }

        /**
         * y as a share of a length, e.g. of the screen height.
         */
        public FloatParams setY(int length, float ratio) {
            this.y = (int) (length * ratio);
            return this;
        }

        /**
         * The point move type 4 goes back to: bounceX pixels from the left, at this share of the
         * screen height.
         */
        public FloatParams setEdgeOffset(int bounceX, float heightRatio) {
            this.bounceX = bounceX;
            this.bounceY = (int) (context.getResources().getDisplayMetrics().heightPixels * heightRatio);
            return this;
        }

        /**
         * The window's gravity code, and its width as a share of the screen width (the height
         * follows at 16:9); a share of 0 lets the view size the window.
         */
        public FloatParams setLayoutGravity(int gravity, float widthRatio) {
            this.gravity = gravity;
            this.widthRatio = widthRatio;
            return this;
        }

        public FloatParams setLayoutType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        /**
         * show true: the view is shown only on these screens; false: on every other screen.
         */
        public FloatParams setFilter(boolean show, Class<?>... activities) {
            this.filterShow = show;
            this.filterActivities = activities;
            return this;
        }

        /**
         * Length and easing of the move after a drag.
         */
        public FloatParams setAnimation(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        /**
         * Makes the floating view (replacing one built before) and, with a filter, starts following
         * the screens. The view is not shown until show().
         */
        public void build() {
            dismiss();
            if (widthRatio > 0) {
                int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
                view.setLayoutParams(new ViewGroup.LayoutParams(width, width * 9 / 16));
            }
            instance = new DraggableFloatView(this);
            if (filterActivities != null && filterActivities.length > 0
                    && context.getApplicationContext() instanceof Application) {
                application = (Application) context.getApplicationContext();
                filterCallbacks = new FilterCallbacks(filterShow, new HashSet<>(Arrays.asList(filterActivities)));
                application.registerActivityLifecycleCallbacks(filterCallbacks);
            }
        }
    }

    /**
     * Shows or hides the floating view as screens come to the front.
     */
    private static class FilterCallbacks implements Application.ActivityLifecycleCallbacks {

        private final boolean show;
        private final Set<Class<?>> activities;

        FilterCallbacks(boolean show, Set<Class<?>> activities) {
            this.show = show;
            this.activities = activities;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (instance == null) {
                return;
            }
            if (activities.contains(activity.getClass()) == show) {
                instance.show();
            } else {
                instance.hide();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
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
        }
    }
}
