package com.calvonia.lecture.page

import android.support.transition.Scene
import com.calvonia.base.IView

/**
 * Contract for a lecture page.
 */
interface LecturePageView : IView {
    /** The page is being replaced or the screen is destroyed: undoes what the page registered. */
    fun detach()
    /**
     * A back press reached the page. True when the screen may close; false when the page used it
     * (for example to leave fullscreen).
     */
    fun handleBackPress(): Boolean

    fun pause() {}

    fun resume() {}

    fun getTransitionScene(): Scene

    /** The screen started (onStart). */
    fun onScreenStart()

    /** The screen resumed (onResume). */
    fun onScreenResume()

    /** The screen paused (onPause). */
    fun onScreenPause()

    /** The screen stopped (onStop). */
    fun onScreenStop() {}

    /** The presenter asked the page to refresh what it shows (message 20). */
    fun refreshContent() {}

    /** Asks for the lecture password (shown now or once the screen is resumed). */
    fun askForPassword() {}

    fun disableOrientationOnHide() {}

    fun showHint() {}

    fun onPageShow() {}

    fun onPageHide() {}
}
