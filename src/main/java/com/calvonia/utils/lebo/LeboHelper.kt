package com.calvonia.utils.lebo

import android.content.Context
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo

/**
 * One per process: keeps the cast devices found on the network, the device the user picked and
 * the cast state, and reports every change to its listener as a DlnaEventListener event. The
 * devices come from the Lebo cast SDK's browsing; none runs in this build (see the
 * LelinkServiceInfo stand-in), so the list stays empty, connecting to a device not found reports
 * failure (event 26), and so does every cast.
 */
class LeboHelper private constructor(val context: Context) {

    private var listener: DlnaEventListener? = null

    /** The devices found so far; null before the first search. */
    var infos: List<LelinkServiceInfo>? = null
        private set

    private var selected: LelinkServiceInfo? = null
    private var connected: LelinkServiceInfo? = null

    /** 0 idle, 3 searching for devices. */
    var status = 0
        private set

    fun setListener(listener: DlnaEventListener?) {
        this.listener = listener
    }

    fun setStatus(status: Int) {
        this.status = status
        if (status == 3 && infos == null) {
            infos = emptyList()
            notify(1)
        }
    }

    fun select(info: LelinkServiceInfo) {
        selected = info
    }

    /** Connects to the device (the selected one for null): event 10, 26 if it was not found, none without one. */
    fun connect(device: LelinkServiceInfo?) {
        val target = device ?: selected ?: return
        if (infos?.contains(target) != true) {
            notify(26)
            return
        }
        connected = target
        notify(10)
    }

    /** Drops the connected device and the listener, if that listener is still the one set. */
    fun release(listener: DlnaEventListener) {
        if (this.listener !== listener) return
        this.listener = null
        connected = null
    }

    /** Casts the url to the connected device; with no cast SDK here nothing casts, so event 26. */
    fun castUrl(url: String, mediaType: Int, header: Map<String, String>?) {
        notify(26)
    }

    private fun notify(eventType: Int, data: Any? = null) {
        listener?.onCastEvent(eventType, if (data == null) null else DlnaEventPayload(data))
    }

    companion object {
        @Volatile
        private var instance: LeboHelper? = null

        @JvmStatic
        fun getInstance(context: Context): LeboHelper =
            instance ?: synchronized(this) { instance ?: LeboHelper(context.applicationContext).also { instance = it } }
    }
}
