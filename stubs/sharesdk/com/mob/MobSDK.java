// Stand-in for MobSDK (com.mob): the ShareSDK start-up call, written from the app's callers. Plain stand-in: no Mob service is reachable in this build.
package com.mob;

import android.content.Context;

/**
 * Plain stand-in for the Mob start-up call. The app calls init once at start with its app key and
 * secret; no Mob service is reachable in this build, so the call keeps nothing and contacts no one.
 */
public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
        // Nothing to set up: every platform of ShareSDK reports that it is not available.
    }
}
