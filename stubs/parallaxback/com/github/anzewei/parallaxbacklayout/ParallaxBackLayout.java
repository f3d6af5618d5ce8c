// Stand-in for ParallaxBackLayout (com.github.anzewei.parallaxbacklayout): the swipe-back layout, written from the app's callers.
package com.github.anzewei.parallaxbacklayout;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Sits between an activity's decor view and its content and lets the user drag the content down
 * from the top: let go past a third of the height (or flung down) the content slides off and the
 * activity finishes without an animation; otherwise it slides back. In edge mode
 * {@link #EDGE_MODE_DEFAULT} the drag has to start at the top edge, in {@link #EDGE_MODE_FULL}
 * anywhere. A shadow drawable, if set, is drawn above the moving content's top edge; behind the
 * content the window's own background shows. Made and attached by {@link b}.
 */
public class ParallaxBackLayout extends FrameLayout {

    public static final int EDGE_MODE_FULL = 0;
    public static final int EDGE_MODE_DEFAULT = 1;

    private final Activity activity;
    private final ViewDragHelper dragHelper;
    private View content;
    private int contentTop;
    private boolean enableGesture = true;
    private int edgeMode = EDGE_MODE_DEFAULT;
    private Drawable shadowDrawable;
    private boolean closing;

    ParallaxBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_TOP);
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x44000000, 0x00000000});
        shadow.setSize(0, (int) (8 * getResources().getDisplayMetrics().density));
        shadowDrawable = shadow;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * {@link #EDGE_MODE_FULL} or {@link #EDGE_MODE_DEFAULT}.
     */
    public void setEdgeMode(int mode) {
        edgeMode = mode;
    }

    public void setShadowDrawable(Drawable drawable) {
        shadowDrawable = drawable;
        invalidate();
    }

    /**
     * Moves the activity's content root into this layout, once the window has its decor view.
     */
    void attach() {
        View decorView = activity.getWindow().peekDecorView();
        if (getParent() != null || !(decorView instanceof ViewGroup)) {
            return;
        }
        ViewGroup decor = (ViewGroup) decorView;
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child.findViewById(android.R.id.content) != null) {
                decor.removeView(child);
                addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                decor.addView(this, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                content = child;
                return;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || content == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture || content == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (content != null) {
            content.offsetTopAndBottom(contentTop - content.getTop());
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == content && shadowDrawable != null && child.getTop() > 0) {
            shadowDrawable.setBounds(child.getLeft(), child.getTop() - shadowDrawable.getIntrinsicHeight(),
                    child.getRight(), child.getTop());
            shadowDrawable.draw(canvas);
        }
        return more;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return edgeMode == EDGE_MODE_FULL && child == content;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (edgeMode != EDGE_MODE_FULL) {
                dragHelper.captureChildView(content, pointerId);
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, Math.min(top, getHeight()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentTop = top;
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float flingVelocity = 1000 * getResources().getDisplayMetrics().density;
            closing = releasedChild.getTop() > getHeight() / 3 || yvel > flingVelocity;
            dragHelper.settleCapturedViewAt(0, closing ? getHeight() : 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && closing) {
                closing = false;
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
