/*
 * Image view that supports pinch zoom, double-tap zoom and dragging of the zoomed picture, all
 * expressed as one Matrix that onDraw concatenates onto the canvas before the normal image
 * drawing. Touch events always reach the ScaleGestureDetector, and they reach the GestureDetector
 * only while no pinch is in progress. The scale field tracks the cumulative zoom beside the matrix
 * and decides whether drags move the picture and whether a double tap zooms in or resets.
 * dispatchTouchEvent tells the parent on each touch-down whether it may take over the gesture.
 * Single taps and long presses are passed on to optional listeners.
 */
package com.widget.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableImageView extends AppCompatImageView {

    /**
     * Cumulative zoom factor kept in step with matrix; 1 means unzoomed, and resetMatrix returns
     * it to 1.
     */
    private float scale = 1f;
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Pinch focus point; 0 counts as unset, and onScale then replaces it with the view's center,
     * so pinches scale about the center.
     */
    private float pivotX;
    private float pivotY;
    private LongPressListener longPressListener;
    private SimpleTapListener simpleTapListener;

    public interface LongPressListener {
        void onLongPress();
    }

    public interface SimpleTapListener {
        void onSimpleTap();
    }

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the matrix and both detectors exist before any touch or
     * draw.
     */
    private void init() {
        matrix = new Matrix();

        ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                // Example: factors 1.2 then 1.25 across two onScale calls leave scale at 1.5, and
                // postScale composes the same two steps into the matrix.
                scale *= scaleFactor;

                if (pivotX == 0) {
                    pivotX = getWidth() / 2f;
                }
                if (pivotY == 0) {
                    pivotY = getHeight() / 2f;
                }
                matrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);

                invalidate();

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);

                // A pinch that ends below original size snaps back to the identity transform
                // instead of leaving a shrunken picture.
                if (scale < 1f) {
                    resetMatrix();
                }

                clampToBounds();
            }
        };

        scaleDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null) longPressListener.onLongPress();
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (simpleTapListener != null) simpleTapListener.onSimpleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: when zoomed it resets, otherwise it zooms to 1.5 about the
                // tapped point, so a tap at (100, 200) keeps that pixel under the finger.
                if (scale > 1f) {
                    resetMatrix();
                } else {
                    scale = 1.5f;
                    matrix.postScale(scale, scale, e.getX(), e.getY());
                    invalidate();
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags move the picture only while zoomed; distanceX and distanceY are the
                // previous position minus the current one, hence the negation.
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    invalidate();
                    clampToBounds();
                }

                return true;
            }
        };

        gestureDetector = new GestureDetector(getContext(), gestureListener);


    }

    // Shifts the content back so that no gap shows at the view's edges.
    public boolean clampToBounds() {
        // Example: transformed left at 20 gives dx = -20; if the right edge is also inside the
        // view, the right-edge check runs later and its shift replaces the left one.
        float dx = 0;
        float dy = 0;

        RectF imageBounds = getTransformedRect(matrix);

        boolean adjusted = false;
        if (imageBounds.left > 0) {
            dx = -imageBounds.left;
            adjusted = true;
        }

        if (imageBounds.top > 0) {
            dy = -imageBounds.top;
            adjusted = true;
        }

        if (imageBounds.right < getWidth()) {
            dx = getWidth() - imageBounds.right;
            adjusted = true;
        }

        if (imageBounds.bottom < getHeight()) {
            dy = getHeight() - imageBounds.bottom;
            adjusted = true;
        }

        if (adjusted) {
            matrix.postTranslate(dx, dy);
            invalidate();
        }

        return adjusted;
    }

    /**
     * Maps the view's own rectangle, not the drawable's bounds, through the matrix to find where
     * the content area now lies in view coordinates.
     */
    private RectF getTransformedRect(Matrix matrix) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    public void resetZoom() {
        resetMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the zoom transform limited to this view's image drawing.
        int save = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Exact equality works because clampToBounds moves an overhanging edge precisely onto the view
     * edge.
     */
    private boolean isAtEdge() {
        RectF bounds = getTransformedRect(matrix);
        if (scale == 1.0f) {
            return true;
        } else if (bounds.left == 0) {
            return true;
        } else if (bounds.right == getWidth()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Lets the parent intercept when unzoomed or at an edge, and blocks it while the
                // picture can still be dragged.
                if (isAtEdge())  getParent().requestDisallowInterceptTouchEvent(false);
                else /*scroll image*/ getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // Releasing the block on up and cancel keeps the next gesture from inheriting it.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of each gesture arriving here.
        return true;
    }

    /**
     * Resets matrix and scale together so they stay in step, then redraws.
     */
    private void resetMatrix() {
        matrix.reset();
        scale = 1f;
        invalidate();
    }


    /**
     * Passing null turns tap notifications off, since the listener is checked before each call.
     */
    public void setOnSimpleTapListener(SimpleTapListener simpleTapListener) {
        this.simpleTapListener = simpleTapListener;
    }

    public void setOnLongPressedListener(LongPressListener longPressedListener) {
        this.longPressListener = longPressedListener;
    }
}
