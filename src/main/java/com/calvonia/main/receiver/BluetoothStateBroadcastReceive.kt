/*
 * Reacts to Bluetooth and audio-output broadcasts by stopping media when audio becomes noisy or a
 * Bluetooth device disconnects. onReceive dispatches on the intent action, and pausePlayback then
 * checks the background audio player and the video player.
 */
package com.calvonia.main.receiver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.player.BgPlayerHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.util.log.LogUtil

import org.greenrobot.eventbus.EventBus

class BluetoothStateBroadcastReceive : BroadcastReceiver() {
    /**
     * A null intent, or any action not listed, matches no branch, so nothing happens.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Only a noisy-audio event or a device disconnect pauses playback
        when (intent?.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                if (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                        != BluetoothAdapter.STATE_OFF) {

                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {

            }
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                LogUtil.info("BluetoothStateBroadcastReceive", "ACTION_AUDIO_BECOMING_NOISY")
                pausePlayback()
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                pausePlayback()
            }
        }

    }

    private fun pausePlayback() {

        // The two players are checked independently, so a single call can stop both.
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback()
        }
        if (GSYVideoManager.instance().isPlaying) {
            // The video is not paused directly here. An event is posted on the default EventBus
            // instead, and only while the video manager reports that it is playing.
            EventBus.getDefault().post(TaggedValueSlot(3329, 0))
        }
    }
}
