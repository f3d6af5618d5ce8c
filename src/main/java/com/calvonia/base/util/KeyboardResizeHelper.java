/*
 * Resizes an activity's content view when the soft keyboard shows or hides by changing its layout
 * height on global layout passes. assistActivity does not keep the instance; the anonymous
 * listener it registers on the first child of android.R.id.content holds it. The first pass
 * records the view's starting height, and each later change in visible window height either
 * shrinks the view to the visible area or restores that starting height.
 */
package com.calvonia.base.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.util.display.ScreenUtil;

/**
 * The type Keyboard resize helper.
 */
public class KeyboardResizeHelper {

    private View contentView;

    private int initialContentHeight;

    private boolean isFirstLayout = true;

    private FrameLayout.LayoutParams contentLayoutParams;

    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private int previousUsableHeight;

    private KeyboardResizeHelper(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        contentView = content.getChildAt(0);
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isFirstLayout) {
                    initialContentHeight = contentView.getHeight();
                    isFirstLayout = false;
                }
                resizeContentIfChanged();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * Assist activity.
     *
     * @param activity the activity
     */
    public static void assistActivity(Activity activity) {
        new KeyboardResizeHelper(activity);
    }

    /**
     * Resize content if changed.
     */
    private void resizeContentIfChanged() {
        int usableHeight = computeUsableHeight();
        if (usableHeight != previousUsableHeight) {
            int rootHeight = contentView.getRootView().getHeight();
            int keyboardHeight = rootHeight - usableHeight;
            // Losing more than a quarter of the root height counts as a keyboard: root 1920 and
            // usable 1000 give 920 > 480, so the height becomes 1000 plus the status bar height on
            // KitKat and later, otherwise 1000.
            if (keyboardHeight > rootHeight / 4) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    contentLayoutParams.height = rootHeight - keyboardHeight + ScreenUtil.getStatusBarHeight();
                } else {// keyboard probably just became visible
                    contentLayoutParams.height = rootHeight - keyboardHeight;
                }
            } else {// keyboard probably just became hidden
                contentLayoutParams.height = initialContentHeight;
            }
            contentView.requestLayout();
            previousUsableHeight = usableHeight;
        }
    }

    /**
     * Compute usable height int.
     *
     * @return the int
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
