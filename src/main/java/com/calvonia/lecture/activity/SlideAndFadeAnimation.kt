/*
 * Builds a BaseAnimation for list items that slides the view in from the left edge of its root
 * view and then, after fadeDelay, fades it out, the two played one after the other.
 */
package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

import com.chad.library.adapter.base.animation.BaseAnimation

class SlideAndFadeAnimation(private val slideDuration: Long, private val fadeDuration: Long, private val fadeDelay: Long, private val setDuration: Long) : BaseAnimation {

    @Suppress("UNCHECKED_CAST")
    override fun getAnimators(view: View?): Array<Animator> {
        // The array's runtime type is AnimatorSet[], which the JVM accepts as Animator[] for
        // reading; storing another Animator type into it would throw ArrayStoreException.
        return buildSlideAndFadeAnimators(view) as Array<Animator>
    }

    private fun buildSlideAndFadeAnimators(view: View?): Array<AnimatorSet> {
        val animatorSet = AnimatorSet()

        // Starts one full root width to the left, so with a 1080-pixel root the view moves from
        // -1080 to 0; view!! throws if no view is passed.
        val slideAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -view!!.rootView.width.toFloat(), 0f)
        slideAnimator.duration = slideDuration

        // A single-value ALPHA animator starts from the current alpha, so alpha is reset to 1
        // first; a view left at 0 from an earlier run would otherwise not fade visibly.
        view.alpha = 1f
        val fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f)
        fadeAnimator.duration = fadeDuration
        fadeAnimator.startDelay = fadeDelay

        animatorSet.duration = setDuration
        animatorSet.playSequentially(slideAnimator, fadeAnimator)

        return arrayOf(animatorSet)
    }
}
