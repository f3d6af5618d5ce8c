package com;

import android.content.Context;

/**
 * The uikit's entry for code that only needs the application context.
 */
public class UIKit {

    public static Context getContext() {
        return AppContextHolder.getContext();
    }
}
