/*
 * Callback reporting a click on an inner view together with an integer type.
 */
package com.calvonia.main.adapter

import android.view.View

interface OnInnerItemClickListener {
    fun onInnerItemClick(view: View, type: Int)
}
