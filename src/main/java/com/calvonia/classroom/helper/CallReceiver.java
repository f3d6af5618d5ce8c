/*
 * Broadcast receiver that, on any broadcast other than an outgoing-call one, subscribes its phone
 * state listener to call-state changes and passes ringing events to a CallListener given through
 * setListener. The static registeredListener holds the last subscribed listener across receiver
 * instances, so each new registration first cancels the previous one and leaves one active
 * subscription.
 */
package com.calvonia.classroom.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

    public interface CallListener {
        void onIncomingCall();
    }

    CallListener listener;

    /**
     * Shared by all instances; points at whichever instance's listener onReceive subscribed last.
     */
    private static PhoneStateListener registeredListener;

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // outgoing，result is "android.intent.action.NEW_OUTGOING_CALL"
        if(!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            TelephonyManager manager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (registeredListener != null) {
                manager.listen(registeredListener, PhoneStateListener.LISTEN_NONE);
            }
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            registeredListener = phoneStateListener;
        }

    }

    /**
     * Reacts only to the ringing state; every state is still passed on to the superclass.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (listener != null) {
                    listener.onIncomingCall();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

}
