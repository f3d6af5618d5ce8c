package com.calvonia.lecture.page

import android.support.transition.Scene
import com.calvonia.base.IView

/**
 * Contract for a lecture page.
 */
interface LecturePageView : IView {
    fun showLoading()
    /**
     * Reports whether the page is currently playing. pause and resume change that state.
     */
    fun isPlaying(): Boolean

    fun pause() {}

    fun resume() {}

    fun getTransitionScene(): Scene

    fun showContent()

    fun hideContent()

    fun showEmpty()

    /** The screen stopped (onStop). */
    fun refreshPage() {}

    /** The presenter asked the page to refresh what it shows (message 20). */
    fun refreshContent() {}

    /** Asks for the lecture password (shown now or once the screen is resumed). */
    fun release() {}

    fun disableOrientationOnHide() {}

    fun showHint() {}

    fun onPageShow() {}

    fun onPageHide() {}
}
