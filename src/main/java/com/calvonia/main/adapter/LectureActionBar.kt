package com.calvonia.main.adapter

import android.view.View
import android.view.ViewGroup

/**
 * Header and footer bars of the banner setting list: they span the list's whole width and keep
 * their own height.
 */
object LectureActionBar {

    /**
     * Existing params keep their height and margins; only the width becomes MATCH_PARENT.
     */
    @JvmStatic
    fun applyFullWidth(view: View) {
        val params = view.layoutParams
        if (params == null) {
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = params
        }
    }
}
