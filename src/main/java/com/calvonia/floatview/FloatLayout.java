package com.calvonia.floatview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Puts one view into its own system window and moves it. The window type is the subclass's
 * choice; positions are pixels from the top-left of the screen. The window takes no key focus.
 */
public abstract class FloatLayout {

    protected final Context context;
    protected final WindowManager windowManager;
    protected final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    protected View view;
    private boolean added;
    private int gravity;
    private int bounceX;
    private int bounceY;

    FloatLayout(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.type = windowType();
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The WindowManager.LayoutParams type of the window.
     */
    protected abstract int windowType();

    void setView(View view) {
        this.view = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            params.width = lp.width;
            params.height = lp.height;
        }
    }

    void setPosition(int x, int y) {
        params.x = x;
        params.y = y;
    }

    /**
     * Where the view goes back to after a drag of move type 4; gravity is kept for the window.
     */
    void setBounce(int gravity, int bounceX, int bounceY) {
        this.gravity = gravity;
        this.bounceX = bounceX;
        this.bounceY = bounceY;
    }

    /**
     * Adds the view to the window manager; only the first call does.
     */
    void init() {
        if (!added && view != null) {
            windowManager.addView(view, params);
            added = true;
        }
    }

    void dismiss() {
        if (added && view != null) {
            windowManager.removeViewImmediate(view);
        }
        added = false;
    }

    int getX() {
        return params.x;
    }

    int getY() {
        return params.y;
    }

    void moveTo(int x, int y) {
        params.x = x;
        params.y = y;
        update();
    }

    void moveToX(int x) {
        params.x = x;
        update();
    }

    void applyPosition(int x, int y) {
        moveTo(x, y);
    }

    private void update() {
        if (added && view != null) {
            windowManager.updateViewLayout(view, params);
        }
    }
}
