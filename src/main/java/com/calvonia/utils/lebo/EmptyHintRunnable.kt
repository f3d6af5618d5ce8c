/*
 * Scheduled by DeviceDialogBinder five seconds after the searching text appears; when run, it sets
 * that text view to the no-TV tip.
 */
package com.calvonia.utils.lebo

import android.view.View
import android.widget.TextView
import com.calvonia.R

class EmptyHintRunnable(
    private val textView: TextView,
    private val emptyView: View,
    private val binder: DeviceDialogBinder
) : Runnable {
    override fun run() {
        textView.text = binder.controller.mContext.getString(R.string.tip_lebo_no_tv)
    }

}
