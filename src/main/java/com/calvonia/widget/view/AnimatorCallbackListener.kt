/*
 * Wraps two lambdas as an animator listener, running onEnd when an animation ends and onStart when
 * it starts.
 */
package com.calvonia.widget.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimatorCallbackListener(private val onEnd: () -> Unit, private val onStart: () -> Unit) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        onEnd.invoke()
    }

    override fun onAnimationStart(animation: Animator?) {
        onStart.invoke()
    }

}
