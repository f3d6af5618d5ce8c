/*
 * Handles notification-bar control broadcasts. It ignores intents without an action and reads the
 * command from the "extra" string extra instead of from the action. It then logs which of prev,
 * play, next or close arrived; any other value does nothing.
 */
package com.calvonia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * Description: 接收 上一课下一课以及关闭通知栏的广播
 */

public class NotificationStatusBarReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        // The action is only checked for presence, so a sender must set a non-empty action and put
        // the command in "extra".
        String action = intent.getStringExtra("extra");
        if (action == null) {
            return;
        }
        switch (action) {
            case "prev"://上一课
                Log.i("ceshi", "onReceive: prev");
                break;
            case "play"://播放
                Log.i("ceshi", "onReceive: play");

                break;
            case "next"://下一课
                Log.i("ceshi", "onReceive: next");

                break;
            case "close"://关闭
                Log.i("ceshi", "onReceive: close");
                break;

        }
    }
}
