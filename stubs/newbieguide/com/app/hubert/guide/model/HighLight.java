// Stand-in for NewbieGuide (com.app.hubert.guide): one highlighted view, written from the app's callers.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

/**
 * A view left uncovered by the guide's dimmed background, cut out in a shape, widened by padding
 * pixels on every side (round is the corner radius of a ROUND_RECTANGLE).
 */
public class HighLight {
    public enum Shape {
        CIRCLE, OVAL, ROUND_RECTANGLE
    }

    private final View view;
    private final Shape shape;
    private final int round;
    private final int padding;
    private final HighlightOptions options;

    HighLight(View view, Shape shape, int round, int padding, HighlightOptions options) {
        this.view = view;
        this.shape = shape;
        this.round = round;
        this.padding = padding;
        this.options = options;
    }

    public Shape getShape() {
        return shape;
    }

    public int getRound() {
        return round;
    }

    public HighlightOptions getOptions() {
        return options;
    }

    /** The cut-out bounds in the coordinates of target, a view of the same window. */
    public RectF getRectF(View target) {
        int[] viewLocation = new int[2];
        int[] targetLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        target.getLocationInWindow(targetLocation);
        float left = viewLocation[0] - targetLocation[0];
        float top = viewLocation[1] - targetLocation[1];
        return new RectF(left - padding, top - padding,
                left + view.getWidth() + padding, top + view.getHeight() + padding);
    }

    public View getView() {
        return view;
    }
}
