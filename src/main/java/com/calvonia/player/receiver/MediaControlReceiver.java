/*
 * Turns notification button broadcasts into player actions, mapping each known action string to an
 * EventBus post, a BgPlayerHelper call or a notification change. Empty and unknown actions do
 * nothing. Open and play post a TaggedValueSlot tagged 2305 carrying 1 or 2, and open also
 * collapses the status bar. Clear stops and empties the player, then replaces the notification
 * after a short delay.
 */
package com.calvonia.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.notification.MediaNotificationHelper;
import com.util.log.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MediaControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Also catches a null action, which would otherwise throw a NullPointerException in the
        // string switch below.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        LogUtil.info("MediaControlReceiver", action);

        switch (action) {
            case "com.calvonia.player.receiver.MediaControlReceiver.open":
                EventBus.getDefault().post(new TaggedValueSlot(2305, Integer.valueOf(1)));
                collapseStatusBar(context);
                break;
            case "com.calvonia.player.receiver.MediaControlReceiver.play":
                EventBus.getDefault().post(new TaggedValueSlot(2305, Integer.valueOf(2)));
                break;
            case "com.calvonia.player.receiver.MediaControlReceiver.pre":
                //暂无

                break;
            case "com.calvonia.player.receiver.MediaControlReceiver.next":
                //暂无
                break;
            case "com.calvonia.player.receiver.MediaControlReceiver.clear":
                // Playback is stopped before the helper's state is cleared, and the event tagged
                // 272 with a null value is posted only after both.
                BgPlayerHelper.getInstance().stopPlayback();
                BgPlayerHelper.getInstance().clearAll();
                EventBus.getDefault().post(new TaggedValueBox(272, null));
                MediaNotificationHelper.instance.cancelNotification(context);
                // Emits once after 100 ms and shows notification type 4 on the main thread, after
                // the cancel above instead of in the same call; the subscription has no error
                // handler.
                Flowable.timer(100L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext((l) ->
                                MediaNotificationHelper.instance.showNotificationType(context, 4))
                        .subscribe();
                break;
            default:
                break;
        }
    }


    // Collapses the notification panel through the hidden StatusBarManager API.
    public void collapseStatusBar(Context context) {
        try {
            // If the service is absent or lacks collapsePanels, the exception is caught below and
            // only printed.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = statusBarService.getClass();
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
