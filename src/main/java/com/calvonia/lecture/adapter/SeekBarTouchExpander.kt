/*
 * When run, installs a TouchDelegate on the seek bar's parent view that widens the bar's touch
 * area by 100 pixels on the left and right.
 */
package com.calvonia.lecture.adapter

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import com.calvonia.widget.view.GradientSeekBar

/**
 * [Runnable] 为 [GradientSeekBar] 扩展触摸手势
 */
internal class SeekBarTouchExpander(private val seekBar: GradientSeekBar) : Runnable {

    override fun run() {
        val rect = Rect()
        // Reads the bounds in parent coordinates, which is what TouchDelegate expects.
        seekBar.getHitRect(rect)
        rect.right += 100
        rect.left -= 100
        val touchDelegate = TouchDelegate(rect, seekBar)
        if (seekBar.parent is View) {
            (seekBar.parent as View).touchDelegate = touchDelegate
        }
    }

}
