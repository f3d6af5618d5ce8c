package com.calvonia.classroom.helper

import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import com.AppContextHolder
import com.calvonia.base.util.ActivityStackHelper

/**
 * Turns the screen of a live lecture with the device while its video plays. The video page
 * registers its lecture and enables rotating while playback runs (and disables it on pause, stop,
 * seek, errors and the end); meanwhile an orientation listener puts the screen in front into
 * landscape when the phone is held sideways and back into portrait when it is held upright.
 */
class ScreenRotateHelper private constructor() {

    private var lectureId = -1
    private var rotateEnabled = false

    private val orientationListener = object : OrientationEventListener(AppContextHolder.getAppContext()) {
        override fun onOrientationChanged(orientation: Int) {
            if (!rotateEnabled || orientation == ORIENTATION_UNKNOWN) {
                return
            }
            // Sideways counts from 60 to 120 and 240 to 300 degrees, upright within 30 degrees of
            // 0; the angles between leave the screen as it is.
            val requested = when (orientation) {
                in 60..120 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                in 0..30, in 330..359 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> return
            }
            val activity = ActivityStackHelper.getTopActivity() ?: return
            if (activity.requestedOrientation != requested) {
                activity.requestedOrientation = requested
            }
        }
    }

    /**
     * Makes the lecture the one whose rotating setting counts; rotating starts off until
     * setRotateEnable turns it on.
     */
    fun register(lectureId: Int) {
        if (this.lectureId != lectureId) {
            this.lectureId = lectureId
            rotateEnabled = false
            orientationListener.disable()
        }
    }

    /**
     * Calls for another lecture than the registered one are ignored; the orientation listener runs
     * only while rotating is on.
     */
    fun setRotateEnable(lectureId: Int, enable: Boolean) {
        if (lectureId != this.lectureId) {
            return
        }
        rotateEnabled = enable
        if (!enable) {
            orientationListener.disable()
        } else if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
        }
    }

    companion object {

        private val sharedHelper by lazy { ScreenRotateHelper() }

        @JvmStatic
        fun getInstance(): ScreenRotateHelper = sharedHelper
    }
}
