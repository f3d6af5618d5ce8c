package com.calvonia.floatview;

import android.content.Context;
import android.view.WindowManager;

/**
 * Floating window for Android 7.1 and older, as a toast window, which needs no overlay permission
 * there.
 */
class LegacyFloatLayout extends FloatLayout {

    LegacyFloatLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int windowType() {
        return WindowManager.LayoutParams.TYPE_TOAST;
    }
}
