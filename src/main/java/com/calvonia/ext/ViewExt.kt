package com.calvonia.ext

import android.app.Activity
import android.support.constraint.ConstraintSet
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.util.RecyclerScrollHelper
import com.calvonia.util.setAspectRatio16x9
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.util.showOrHideWithScale
import com.calvonia.util.showOrHideWithScaleTop
import com.util.display.ScreenUtil

/**
 * View, layout and screen shorthands for the live screens: visibility as a property, animated
 * show/hide, a ConstraintSet DSL that ties a side to the parent or next to another view, and dp
 * sizes. The work is done by the helpers in com.calvonia.util.
 */

/** VISIBLE for true, GONE for false. */
var View?.visibleOrGone: Boolean
    get() = this?.visibility == View.VISIBLE
    set(value) = setVisibleOrGone(this, value)

/** VISIBLE for true, INVISIBLE for false. */
var View?.visibleOrInvisible: Boolean
    get() = this?.visibility == View.VISIBLE
    set(value) = setVisibleOrInvisible(this, value)

/** Shows by scaling up, hides by scaling down to GONE. */
fun View?.animVisibleOrGone(visible: Boolean, fromScale: Float = 0f, toScale: Float = 0f) =
    showOrHideWithScaleTop(visible, fromScale, fromScale, toScale, toScale)

/** Shows by scaling up, hides by scaling down to INVISIBLE. */
fun View?.animVisibleOrInvisible(visible: Boolean) = showOrHideWithScale(visible)

fun dp2px(dp: Int): Int = ScreenUtil.dp2px(dp.toFloat())

fun Int.toPixels(): Int = dp2px(this)

fun RecyclerView?.scrollToLast(smooth: Boolean = false) = RecyclerScrollHelper.scrollToLast(this, smooth)

/** Full screen: the status bar is hidden until the flag is cleared. */
fun Activity.hideStatusBar() = window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

/** The viewer manages the lecture's live room. */
fun ClassroomInfo?.isLiveroomOwner(): Boolean = this?.role?.isIs_manager == true

/** Sizes the view full width at 16:9 before content is put in it. */
fun sizeTo16x9(view: View) = view.setAspectRatio16x9()

/** The side of the view to the same side of the parent. */
fun ConstraintSet.connectTop(id: Int, top: Int = 0) = connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, top)

fun ConstraintSet.connectBottom(id: Int, margin: Int = 0) = connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)

fun ConstraintSet.connectLeft(id: Int, margin: Int = 0) = connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, margin)

fun ConstraintSet.connectRight(id: Int, margin: Int = 0) = connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, margin)

/**
 * The side of the view next to the target: to the target's opposite side, so the view sits
 * beside it; to the same side when the target is the parent.
 */
private fun ConstraintSet.connectTo(id: Int, side: Int, opposite: Int, target: Int, margin: Int) =
    connect(id, side, target, if (target == ConstraintSet.PARENT_ID) side else opposite, margin)

fun ConstraintSet.connectTopTo(id: Int, target: Int, margin: Int = 0) = connectTo(id, ConstraintSet.TOP, ConstraintSet.BOTTOM, target, margin)

fun ConstraintSet.connectBottomTo(id: Int, target: Int, margin: Int = 0) = connectTo(id, ConstraintSet.BOTTOM, ConstraintSet.TOP, target, margin)

fun ConstraintSet.connectLeftTo(id: Int, target: Int, margin: Int = 0) = connectTo(id, ConstraintSet.LEFT, ConstraintSet.RIGHT, target, margin)

fun ConstraintSet.connectRightTo(id: Int, target: Int, margin: Int = 0) = connectTo(id, ConstraintSet.RIGHT, ConstraintSet.LEFT, target, margin)

fun ConstraintSet.connectStartTo(id: Int, target: Int, margin: Int = 0) = connectTo(id, ConstraintSet.START, ConstraintSet.END, target, margin)

/** The view's bottom level with the target's bottom. */
fun ConstraintSet.alignBottomTo(id: Int, target: Int, margin: Int = 0) = connect(id, ConstraintSet.BOTTOM, target, ConstraintSet.BOTTOM, margin)
