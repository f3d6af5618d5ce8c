// Stand-in for Tencent Bugly Beta (com.tencent.bugly.beta): hot-patch delivery. Plain stand-in: no patch server, so no patch ever arrives.
package com.tencent.bugly.beta;

import com.tencent.bugly.beta.interfaces.BetaPatchListener;

/** Holds the app's patch settings; with no patch server, the listener is never called. */
public class Beta {

    public static BetaPatchListener betaPatchListener;
    public static boolean canAutoPatch = true;
    public static boolean canAutoDownloadPatch = true;

    public static void installTinker(Object applicationLike) {
    }

    public static void cleanTinkerPatch(boolean keepRunning) {
    }
}
