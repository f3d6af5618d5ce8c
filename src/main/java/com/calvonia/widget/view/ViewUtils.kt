/*
 * Resizes a view by writing its changed layout params back, and builds an animator listener;
 * animatorListener takes start first but passes it second.
 */
package com.calvonia.widget.view

import android.view.View

fun View.setViewHeight(height: Int) {
    val params = layoutParams
    params.height = height
    layoutParams = params
}

fun View.setViewWidth(width: Int) {
    val params = layoutParams
    params.width = width
    layoutParams = params
}

fun animatorListener(startListener: () -> Unit, endListener: () -> Unit): AnimatorCallbackListener =
        AnimatorCallbackListener(endListener, startListener)
