/*
 * Extension shortcuts over ConstraintSet.connect, each fixing one pair of sides and letting the
 * caller name each widget either by id or by View. A null set is ignored. The three-argument forms
 * pass 0 as the end id, which ConstraintSet treats as PARENT_ID, so they pin the widget to the
 * parent's matching edge. connect only records the constraint in the set, and it takes effect once
 * the set is applied to a ConstraintLayout.
 */
package com.calvonia.util

import android.support.constraint.ConstraintSet
import android.view.View

/**
 * constraint-layout 链接扩展
 */
fun ConstraintSet?.connectTopToTop(
    startId: Int = 0,
    startView: View? = null,
    margin: Int = 0) {
    // An end id of 0 with no end view resolves to 0, the parent, so startId = R.id.title with
    // margin = 16 becomes connect(title, TOP, PARENT_ID, TOP, 16).
    this?.connectTopToTopWithViews(startId, 0, startView, null, margin)
}

fun ConstraintSet?.connectTopToBottom(
        startId: Int = 0,
        endId: Int = 0,
        startView: View? = null,
        endView: View? = null,
        margin: Int = 0) {
    if (this == null) return

    // As in each function here, a nonzero id wins over the view; with id 0 the view's id is used,
    // and a null view gives 0.
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    // Without a start widget there is nothing to constrain, so nothing is recorded; a zero end is
    // still allowed and means the parent.
    if (start == 0) return

    // Ties this widget's top to the end widget's bottom, placing it below that widget with the
    // margin between them.
    connect(start, ConstraintSet.TOP, end, ConstraintSet.BOTTOM, margin)
}

fun ConstraintSet?.connectTopToTopWithViews(
        startId: Int,
        endId: Int,
        startView: View?,
        endView: View?,
        margin: Int) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId

    connect(start, ConstraintSet.TOP, end, ConstraintSet.TOP, margin)
}


fun ConstraintSet?.connectEndToEnd(
        startId: Int = 0,
        startView: View? = null,
        margin: Int = 0) {
    this?.connectEndToEndWithViews(startId, 0, startView, null, margin)
}

fun ConstraintSet?.connectEndToEndWithViews(
        startId: Int = 0,
        endId: Int = 0,
        startView: View? = null,
        endView: View? = null,
        margin: Int = 0) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    if (start == 0) return

    connect(start, ConstraintSet.END, end, ConstraintSet.END, margin)
}


fun ConstraintSet?.connectEndToStart(
        startId: Int = 0,
        endId: Int = 0,
        startView: View? = null,
        endView: View? = null,
        margin: Int = 0) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    if (start == 0) return

    // End-to-start places the start widget before the end widget, for example to its left in
    // left-to-right layouts.
    connect(start, ConstraintSet.END, end, ConstraintSet.START, margin)
}

fun ConstraintSet?.connectBottomToTop(
        startId: Int = 0,
        endId: Int = 0,
        startView: View? = null,
        endView: View? = null,
        margin: Int = 0) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    if (start == 0) return

    // Bottom-to-top places the start widget above the end widget.
    connect(start, ConstraintSet.BOTTOM, end, ConstraintSet.TOP, margin)
}

fun ConstraintSet?.connectStartToStart(
        startId: Int = 0,
        startView: View? = null,
        margin: Int = 0) {
    this?.connectStartToStartWithViews(startId, 0, startView, null, margin)
}

fun ConstraintSet?.connectStartToStartWithViews(
        startId: Int = 0,
        endId: Int = 0,
        startView: View? = null,
        endView: View? = null,
        margin: Int = 0) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    if (start == 0) return

    connect(start, ConstraintSet.START, end, ConstraintSet.START, margin)
}

fun ConstraintSet?.connectBottomToBottom(
    startId: Int = 0,
    startView: View? = null,
    margin: Int = 0
) {
    this?.connectBottomToBottomWithViews(startId, 0, startView, null, margin)
}

fun ConstraintSet?.connectBottomToBottomWithViews(
    startId: Int = 0,
    endId: Int = 0,
    startView: View? = null,
    endView: View? = null,
    margin: Int = 0
) {
    if (this == null) return
    val start = if (startId == 0) startView?.id ?: 0 else startId
    val end = if (endId == 0) endView?.id ?: 0 else endId
    if (start == 0) return

    connect(start, ConstraintSet.BOTTOM, end, ConstraintSet.BOTTOM, margin)
}
