/*
 * Builds, in sequence, a slide-in from the root view's right edge to rest using FastOutLinearIn
 * and then an accelerating slide-out past the left edge. The outDelay start delay is the only
 * pause between the two moves.
 */
package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.view.View
import android.view.animation.AccelerateInterpolator

import com.chad.library.adapter.base.animation.BaseAnimation

class SlideFromRightDelayedAnimation(inDuration: Long, outDelay: Long, outDuration: Long) : BaseAnimation {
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
        // The cast holds because the JVM accepts the AnimatorSet[] as Animator[] for reading;
        // putting a different Animator subtype into it would throw ArrayStoreException.
        return buildDelayedSlideAnimators(view) as Array<Animator>
    }

    private fun buildDelayedSlideAnimators(view: View?): Array<AnimatorSet> {
        val animatorSet = AnimatorSet()

        // For a 1080-pixel root this runs translationX 1080 to 0 and later 0 to -1080; view!!
        // throws when the view is null.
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
