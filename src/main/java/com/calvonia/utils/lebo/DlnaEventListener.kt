package com.calvonia.utils.lebo

/**
 * Receives the cast events of LeboHelper: 1 the device list changed, 10 a device is connected,
 * 20 casting started, 21 paused, 22 finished, 23 resumed, 24 a seek finished, 25 progress
 * (payload data: LongArray of [total, progress] in ms), 26 casting failed, 27 casting stopped.
 */
interface DlnaEventListener {
    fun onCastEvent(eventType: Int, payload: DlnaEventPayload?)
}

/**
 * The data that comes with a cast event, for example the progress of event 25.
 */
class DlnaEventPayload(val data: Any?)
