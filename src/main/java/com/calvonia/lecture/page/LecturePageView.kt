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

    fun pause()

    fun resume()

    fun getTransitionScene(): Scene

    fun showContent()

    fun hideContent()

    fun showEmpty()
}
