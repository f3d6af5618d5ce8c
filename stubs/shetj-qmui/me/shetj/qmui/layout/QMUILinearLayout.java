// Stand-in for the shetj QMUI layouts (me.shetj.qmui.layout): a LinearLayout with radius, border and shadow, written from the app's callers.
package me.shetj.qmui.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose corner radius, border and shadow can be set in code (see QMUILayoutHelper).
 * radius is a property (Kotlin "radius = ..."); setRadius(float) lets ObjectAnimator.ofFloat
 * animate "radius", as LikeButton does.
 */
public class QMUILinearLayout extends LinearLayout {

    private final QMUILayoutHelper helper = new QMUILayoutHelper(this);

    public QMUILinearLayout(Context context) {
        super(context);
    }

    public QMUILinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QMUILinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getRadius() {
        return helper.getRadius();
    }

    public void setRadius(int radius) {
        helper.setRadius(radius);
    }

    public void setRadius(float radius) {
        helper.setRadius(Math.round(radius));
    }

    public void setBorderColor(int color) {
        helper.setBorderColor(color);
    }

    public void setBorderWidth(int width) {
        helper.setBorderWidth(width);
    }

    public void setShadowElevation(int elevation) {
        helper.setShadowElevation(elevation);
    }

    public float getShadowAlpha() {
        return helper.getShadowAlpha();
    }

    public void setShadowAlpha(float alpha) {
        helper.setShadowAlpha(alpha);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        helper.drawBorder(canvas);
    }
}
