package com.calvonia.player.state;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.calvonia.WeikeApplicationLike;
import com.calvonia.player.BgPlayerHelper;

import java.util.List;

/**
 * Answers where playback and the app stand, for code that must choose how to start a service or
 * whether to stop recording: Android 8 and later let only a foreground app (or one whose player
 * runs as a foreground service) start a plain service.
 */
public class PlayerStateHelper {

    private PlayerStateHelper() {
    }

    /**
     * True when this app's process is the one the user sees.
     */
    public static boolean isAppInForeground() {
        Context context = WeikeApplicationLike.getContext();
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * True while the background player is playing.
     */
    public static boolean isPlaying() {
        return BgPlayerHelper.getInstance().isPlaying();
    }

    /**
     * True while the background player is playing.
     */
    public static boolean isPlayerActive() {
        return isPlaying();
    }

    /**
     * True while the background player is playing and the given screen is not one of the given
     * class, that is while the player runs outside that kind of screen.
     */
    public static boolean isPlayerActiveOutside(Class<? extends Activity> screen, Activity activity) {
        return isPlayerActive() && (activity == null || !screen.isInstance(activity));
    }
}
