/*
 * Application entry class for TinkerApplication, which creates WeikeApplicationLike from the class
 * name given to super; it also holds the RefWatcher that delegate assigns.
 */
package com.calvonia;

import android.content.Context;

import com.squareup.leakcanary.RefWatcher;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class WeikeApplication extends TinkerApplication {
    RefWatcher refWatcher;

    public WeikeApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.calvonia.WeikeApplicationLike", "com.tencent.tinker.loader.TinkerLoader", false);
    }

    public static RefWatcher getRefWatcher(Context context) {

        WeikeApplication application = (WeikeApplication) context.getApplicationContext();
        return application.refWatcher;
    }
}
