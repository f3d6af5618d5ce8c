/*
 * Builds a new list holding the array's views with the extra view appended last, leaving the input
 * array unchanged.
 */
package com.calvonia.widget.touch

import android.view.View

object ViewListUtils {
  fun combine(view: View, views: Array<out View>): List<View> {
    return buildList(view, views)
  }

  private fun buildList(view: View, views: Array<out View>): MutableList<View> {
    val list = views.toMutableList()
    list.add(view)
    return list
  }
}
