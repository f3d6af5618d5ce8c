package com.calvonia.floatview;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * Floating window over other apps' windows (TYPE_APPLICATION_OVERLAY from Android 8, TYPE_PHONE
 * before); needs the overlay permission (PermissionUtil.hasPermission).
 */
class DefaultFloatLayout extends FloatLayout {

    DefaultFloatLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int windowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
