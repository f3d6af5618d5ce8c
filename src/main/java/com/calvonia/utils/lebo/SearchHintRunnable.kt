/*
 * Scheduled by LeboCastController.showSearching five seconds ahead; when run, it sets the text
 * view to the no-TV tip.
 */
package com.calvonia.utils.lebo

import android.widget.TextView
import com.calvonia.R

class SearchHintRunnable(private val textView: TextView, private val controller: LeboCastController) : Runnable {
    override fun run() {
        textView.text = controller.mContext.getString(R.string.tip_lebo_no_tv)
    }
}
