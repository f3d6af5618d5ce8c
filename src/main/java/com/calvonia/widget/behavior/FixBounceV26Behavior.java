/*
 * An AppBarLayout behavior that puts its own OverScroller into the inherited "mScroller" field by
 * reflection, so it holds a handle to the scroller that drives the bar's fling. On each non-touch
 * nested pre-scroll it aborts any fling that scroller is still running, and stops the nested
 * scroll when the bar's offset is zero. It then hands the pre-scroll to the superclass as usual.
 */
package com.calvonia.widget.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.OverScroller;

import java.lang.reflect.Field;

public class FixBounceV26Behavior extends AppBarLayout.Behavior {

    private OverScroller scroller;

    public FixBounceV26Behavior() {}

    public FixBounceV26Behavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    // Replaces the inherited "mScroller" with our own so its fling can be aborted.
    private void initScroller(Context context) {
        // Guard so the field is set once, even if this is called again.
        if (scroller != null) return;
        scroller = new OverScroller(context);
        try {
            // getDeclaredField sees only fields declared on that exact class, so the lookup
            // targets the grandparent of the runtime class; any reflection failure is swallowed
            // and the inherited scroller stays in place.
            Class clazz = getClass().getSuperclass().getSuperclass();
            Field field = clazz.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {

        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
                                  int dx, int dy, int[] consumed, int type) {

        // non-touch scroll: abort the running fling
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            // computeScrollOffset returns true while an animation is still in progress, so
            // abortAnimation runs only on a live fling.
            if (scroller.computeScrollOffset()) {
                scroller.abortAnimation();
            }

            // An offset of zero means the bar is back at its top resting position, so the
            // non-touch scroll is stopped for the target.
            if (getTopAndBottomOffset() == 0) {
                ViewCompat.stopNestedScroll(target, type);
            }
        }

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }
}
