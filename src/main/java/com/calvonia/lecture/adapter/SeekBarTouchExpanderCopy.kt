/*
 * When run, sets a TouchDelegate on the parent that extends the seek bar's touchable area 100
 * pixels to each side.
 */
package com.calvonia.lecture.adapter

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import com.calvonia.widget.view.GradientSeekBar

internal class SeekBarTouchExpanderCopy(private val seekBar: GradientSeekBar) : Runnable {

    override fun run() {
        val rect = Rect()
        seekBar.getHitRect(rect)
        rect.right += 100
        rect.left -= 100
        val touchDelegate = TouchDelegate(rect, seekBar)
        // A parent holds a single delegate, so this replaces any earlier one.
        if (seekBar.parent is View) {
            (seekBar.parent as View).touchDelegate = touchDelegate
        }
    }

}
