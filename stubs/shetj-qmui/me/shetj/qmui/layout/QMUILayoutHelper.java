// Stand-in for the shetj QMUI layouts (me.shetj.qmui.layout): the border, radius and shadow drawing, written from the app's callers.
package me.shetj.qmui.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Shared by the layouts: the corner radius shapes and clips the view through its outline, the
 * shadow is the view's elevation drawn from that outline with the given alpha, and the border is
 * a rounded stroke drawn over the children. The border is 1 px wide until set, and transparent
 * until a colour is set, so setBorderColor alone shows it (ChoiceQuestionView only sets the
 * colour).
 */
final class QMUILayoutHelper {

    private final View owner;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRect = new RectF();
    private int radius;
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth = 1;
    private float shadowAlpha = 1f;

    QMUILayoutHelper(View owner) {
        this.owner = owner;
        borderPaint.setStyle(Paint.Style.STROKE);
        owner.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                outline.setAlpha(shadowAlpha);
            }
        });
    }

    int getRadius() {
        return radius;
    }

    void setRadius(int radius) {
        this.radius = radius;
        owner.setClipToOutline(radius > 0);
        owner.invalidateOutline();
        owner.invalidate();
    }

    void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        owner.invalidate();
    }

    void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        owner.invalidate();
    }

    void setShadowElevation(int elevation) {
        owner.setElevation(elevation);
    }

    float getShadowAlpha() {
        return shadowAlpha;
    }

    void setShadowAlpha(float shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
        owner.invalidateOutline();
    }

    void drawBorder(Canvas canvas) {
        if (borderWidth <= 0 || Color.alpha(borderColor) == 0) return;
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        float half = borderWidth / 2f;
        borderRect.set(half, half, owner.getWidth() - half, owner.getHeight() - half);
        canvas.drawRoundRect(borderRect, radius, radius, borderPaint);
    }
}
