package com.calvonia.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvonia.base.event.TaggedValueSlot;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by the video screens for ConnectivityManager.CONNECTIVITY_ACTION. When a network
 * comes up it posts tag 512 for a mobile (not Wi-Fi) network, where players ask before going on
 * and downloads follow their own rule, and tag 513 for Wi-Fi, where a stopped player resumes. The
 * value is the network type. The state replayed on registration is not a change and is skipped.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return;
        }
        int tag = info.getType() == ConnectivityManager.TYPE_WIFI ? 513 : 512;
        EventBus.getDefault().post(new TaggedValueSlot<>(tag, info.getType()));
    }
}
