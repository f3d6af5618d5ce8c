// Stand-in for Tencent Bugly (com.tencent.bugly): SDK set-up. Plain stand-in: the served SDK fails bytecode verification under Robolectric, and its report server can't be had here.
package com.tencent.bugly;

import android.content.Context;

/** Accepts the app's set-up calls; nothing is reported anywhere. */
public class Bugly {

    public static void init(Context context, String appId, boolean debug) {
    }

    public static void setIsDevelopmentDevice(Context context, boolean development) {
    }

    public static void setAppChannel(Context context, String channel) {
    }
}
