package com.calvonia.record.utils

import android.widget.SeekBar
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R

/**
 * Playback listener of one recording row: shows the row's playback through
 * RecordItemPlayerListener, and lets a drag on the row's seek bar move the player while that
 * row's file (the bar's tag) is the one loaded.
 */
class PlayerItemHolder(helper: BaseViewHolder, private val audioPlayer: AudioPlayer) : RecordItemPlayerListener(helper) {

    init {
        val seekBar: SeekBar = helper.getView(R.id.seekBar_record)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Progress polling would move the bar under the finger, so it stops for the drag.
                if (audioPlayer.url == seekBar.tag) {
                    audioPlayer.stopProgressTimer()
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                helper.setText(R.id.tv_read_time, MediaUtils.formatClock(seekBar.progress / 1000))
                if (audioPlayer.url == seekBar.tag) {
                    audioPlayer.seekTo(seekBar.progress)
                    audioPlayer.startProgressTimer()
                }
            }
        })
    }
}
