/*
 * Turns connectivity-change broadcasts into EventBus events. onReceive ignores any other action
 * and asks ConnectivityManager for the active network. It then posts a TaggedValueSlot carrying a
 * connection kind or a disconnect value, and logs each outcome under the "netstate" tag.
 */
package com.calvonia.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvonia.base.event.TaggedValueSlot;
import com.util.log.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            return;
        }
        //如果相等的话就说明网络状态发生了变化
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        // If getSystemService yields no manager, the broadcast is dropped and no event is posted
        // at all.
        if (manager == null) {
            return;
        }
        NetworkInfo netWorkInfo = null;
        // Any exception from the lookup leaves netWorkInfo null, which sends control to the
        // disconnected branch with value 0.
        try {
            netWorkInfo = manager.getActiveNetworkInfo();
        } catch (Exception ex) {
            //do nothing
        }
        // event 326: connected, event 327: disconnected
        int netWorkState;
        if (netWorkInfo != null && netWorkInfo.isConnected()) {
            switch (netWorkInfo.getType()) {
                // A type of -1, which the log labels TYPE_NONE, posts the disconnected tag with
                // value -1 rather than 0 and returns before the connected post.
                case -1:
                    EventBus.getDefault().post(new TaggedValueSlot(327, -1));
                    LogUtil.debug("netstate", "DISCONNECTED -- TYPE_NONE");
                    return;
                // The connected value is 1 for wifi and 0 for mobile, so a subscriber must not
                // read 0 as "no network" when the tag is 326.
                case ConnectivityManager.TYPE_WIFI:
                    netWorkState = 1;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    netWorkState = 0;
                    break;
                // Any other connected type, such as ethernet, maps to 2.
                default:
                    netWorkState = 2;
                    break;
            }
            EventBus.getDefault().post(new TaggedValueSlot(326, netWorkState));
            LogUtil.debug("netstate", "CONNECTED -- " + netWorkState);
        } else {
            // Value 0 here covers both no active network and a network that exists but is not
            // connected.
            EventBus.getDefault().post(new TaggedValueSlot(327, 0));
            LogUtil.debug("netstate", "DISCONNECTED");
        }
    }

}
