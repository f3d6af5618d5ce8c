package com.calvonia.extension

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.calvonia.util.RecyclerScrollHelper
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.showOrHideWithScale
import com.calvonia.util.showOrHideWithScaleTop
import com.util.display.ScreenUtil

/**
 * Receiver forms of the view helpers in com.calvonia.util, for the live screens that call them
 * on a (possibly null) view: visibility, animated show/hide, image loading and scrolling a list
 * to its end.
 */

/** VISIBLE for true, GONE for false; a null view is skipped. */
fun View?.setVisibleOrGone(visible: Boolean) = com.calvonia.util.setVisibleOrGone(this, visible)

/** VISIBLE for true, INVISIBLE for false; a null view is skipped. */
fun View?.setVisibleOrInvisible(visible: Boolean) = com.calvonia.util.setVisibleOrInvisible(this, visible)

/** Shows by scaling up, hides by scaling down to GONE. */
fun View?.animateVisibleOrGone(visible: Boolean) = showOrHideWithScaleTop(visible)

/** Shows by scaling up, hides by scaling down to INVISIBLE. */
fun View?.animateVisibleOrInvisible(visible: Boolean) = showOrHideWithScale(visible)

fun ImageView?.loadImage(url: String?) = this?.loadSimpleImage(url)

fun RecyclerView?.scrollToBottom(smooth: Boolean = false) = RecyclerScrollHelper.scrollToLast(this, smooth)

fun dp2px(dp: Int): Int = ScreenUtil.dp2px(dp.toFloat())
