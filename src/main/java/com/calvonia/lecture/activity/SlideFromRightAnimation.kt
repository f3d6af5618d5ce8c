/*
 * Builds a BaseAnimation that slides the view in from the right edge of its root view, easing with
 * FastOutLinearIn, then after outDelay slides it out past the left edge with acceleration, the two
 * played in sequence.
 */
package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.view.View
import android.view.animation.AccelerateInterpolator

import com.chad.library.adapter.base.animation.BaseAnimation

class SlideFromRightAnimation(inDuration: Long, outDelay: Long, outDuration: Long) : BaseAnimation {
    private val inDuration: Long
    private val outDelay: Long
    private val outDuration: Long

    init {
        this.inDuration = inDuration
        this.outDelay = outDelay
        this.outDuration = outDuration
    }

    @Suppress("UNCHECKED_CAST")
    override fun getAnimators(view: View?): Array<Animator> {
        // The returned array is really AnimatorSet[], which the JVM accepts as Animator[] for
        // reads; writing a non-AnimatorSet element into it would throw ArrayStoreException.
        return buildSlideAnimators(view) as Array<Animator>
    }

    private fun buildSlideAnimators(view: View?): Array<AnimatorSet> {
        val animatorSet = AnimatorSet()

        // With a 1080-pixel root the view moves from 1080 to 0, then from 0 to -1080; view!!
        // throws if no view is passed.
        val inAnimator = ObjectAnimator.ofFloat(view, "translationX", view!!.rootView.width.toFloat(), 0f)
        inAnimator.duration = inDuration
        inAnimator.interpolator = FastOutLinearInInterpolator()

        val outAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, -view.rootView.width.toFloat())
        outAnimator.startDelay = outDelay
        outAnimator.duration = outDuration
        outAnimator.interpolator = AccelerateInterpolator()

        animatorSet.playSequentially(inAnimator, outAnimator)

        return arrayOf(animatorSet)
    }
}
