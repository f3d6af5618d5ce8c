/*
 * Reports soft keyboard visibility for an activity. It watches global layout passes of the content
 * view and compares the view's bottom with the visible window frame. attach() is the entry point,
 * and the observer object stays alive only through the layout listener it registers.
 */
package com.calvonia.record.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardObserver{

    private KeyboardListener listener;

    public KeyboardObserver(Activity activity) {
        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so the same shown or hidden callback can repeat with
                // no change in the keyboard.
                if (isKeyboardVisible(contentView)) {
                    // 键盘显示
                    if (listener != null) {
                        listener.onKeyboardShown();
                    }
                } else {
                    // 键盘隐藏
                    if (listener != null) {
                        listener.onKeyboardHidden();
                    }
                }
            }
        });
    }

    public static void attach(Activity activity, KeyboardListener listener) {
        new KeyboardObserver(activity).setListener(listener);
    }

    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    private boolean isKeyboardVisible(View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        float heightThreshold = 100.0F * metrics.density; // 通常键盘高度大于100dp

        // Example: density 3 gives a 300 px threshold; a bottom of 2000 with the visible frame
        // ending at 1200 gives 800, so the keyboard counts as shown.
        int keypadHeight = rootView.getBottom() - r.bottom;
        return keypadHeight > heightThreshold;
    }

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}
