// Stand-in for NewbieGuide (com.app.hubert.guide): the overlay view of one page, written from the app's callers.
package com.app.hubert.guide.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.HighlightOptions;

/**
 * Covers the window with the page's background colour, cut open at each highlight, with the
 * page's layout on top. It takes every touch: a tap inside a highlight goes to that highlight's
 * click listener, a tap elsewhere closes the page when the page allows it, and a click on one of
 * the page's click ids closes the page.
 */
class GuideLayout extends FrameLayout {
    private final GuidePage guidePage;
    private final Controller controller;
    private final Paint backgroundPaint = new Paint();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GuideLayout(Context context, GuidePage guidePage, Controller controller) {
        super(context);
        this.guidePage = guidePage;
        this.controller = controller;
        setWillNotDraw(false);
        setClickable(true);
        backgroundPaint.setColor(guidePage.getBackgroundColor());
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Inflates the page's layout into this overlay and wires its click ids and callback. */
    void bindPage() {
        if (guidePage.getLayoutResId() == 0) {
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(guidePage.getLayoutResId(), this, false);
        addView(view);
        for (int id : guidePage.getClickToDismissIds()) {
            View clickView = view.findViewById(id);
            if (clickView != null) {
                clickView.setOnClickListener(v -> controller.showNextPage());
            }
        }
        if (guidePage.getOnLayoutInflatedListener() != null) {
            guidePage.getOnLayoutInflatedListener().a(view, controller);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        for (HighLight highLight : guidePage.getHighLights()) {
            RectF rect = highLight.getRectF(this);
            switch (highLight.getShape()) {
                case CIRCLE:
                    canvas.drawCircle(rect.centerX(), rect.centerY(),
                            Math.max(rect.width(), rect.height()) / 2, clearPaint);
                    break;
                case OVAL:
                    canvas.drawOval(rect, clearPaint);
                    break;
                case ROUND_RECTANGLE:
                    canvas.drawRoundRect(rect, highLight.getRound(), highLight.getRound(), clearPaint);
                    break;
            }
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            for (HighLight highLight : guidePage.getHighLights()) {
                HighlightOptions options = highLight.getOptions();
                if (highLight.getRectF(this).contains(event.getX(), event.getY())
                        && options != null && options.getOnClickListener() != null) {
                    options.getOnClickListener().onClick(highLight.getView());
                    return true;
                }
            }
            if (guidePage.isEverywhereCancelable()) {
                controller.showNextPage();
            }
        }
        return true;
    }
}
