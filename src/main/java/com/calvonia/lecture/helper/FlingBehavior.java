/*
 * Stops a fling (a non-touch nested scroll) once the app bar has reached either end of its range.
 * Both nested-scroll callbacks first let the parent behavior move the bar. They then pass the
 * vertical delta to stopFlingAtEdge, which reads the bar's current offset and ends the target's
 * non-touch scroll if the delta pushes past a fully expanded or fully collapsed bar.
 */
package com.calvonia.lecture.helper;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public final class FlingBehavior extends AppBarLayout.Behavior {

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                              AppBarLayout child,
                              View target,
                              int dxConsumed,
                              int dyConsumed,
                              int dxUnconsumed,
                              int dyUnconsumed,
                              int type) {
        // The parent runs first, so the offset read afterwards already includes any movement
        // applied for this step.
        super.onNestedScroll(coordinatorLayout,
                child,
                target,
                dxConsumed,
                dyConsumed,
                dxUnconsumed,
                dyUnconsumed,
                type);

        // Only the unconsumed delta is checked here: the part the target could not scroll itself.
        stopFlingAtEdge(dyUnconsumed, child, target, type);

    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                              AppBarLayout child,
                              View target,
                              int dx,
                              int dy,
                              int[] consumed,
                              int type) {
        super.onNestedPreScroll(coordinatorLayout,
                child,
                target,
                dx,
                dy,
                consumed,
                type);

        // In the pre-scroll phase the full dy is checked, before the target has consumed any of
        // it.
        stopFlingAtEdge(dy, child, target, type);

    }

    /**
     * Touch scrolls pass through unchanged. The offset is 0 when the bar is fully expanded and
     * minus the total scroll range when it is fully collapsed; with a range of 300, collapsed
     * means -300, so a positive dy there stops the fling.
     */
    private void stopFlingAtEdge(int dy,
                                 AppBarLayout child,
                                 View target,
                                 int type) {
        // Typically we are interested in fling only
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();

            // Fully expanded and the fling keeps going towards the top
            if (dy < 0 && offset == 0) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            } else if (dy > 0 && offset == -child.getTotalScrollRange()) { // Fully collapsed and the fling keeps going towards the bottom
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
