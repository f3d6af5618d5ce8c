package com.calvonia.utils.lecture.monitor

import com.calvonia.AppCache
import com.calvonia.base.event.TaggedValueSlot
import com.util.display.NetworkUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether the network is up for live playback: read from the system when first used, then kept
 * by the network events (326 connected, 327 disconnected) that NetworkChangeBroadcastReceiver
 * posts.
 */
object LecturePlayMonitor {

    @JvmField
    val networkAvailable = AtomicBoolean(AppCache.getAppContext()?.let { NetworkUtil.isNetworkConnected(it) } ?: true)

    init {
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>) {
        when (event.index) {
            326 -> networkAvailable.set(true)
            327 -> networkAvailable.set(false)
        }
    }
}
