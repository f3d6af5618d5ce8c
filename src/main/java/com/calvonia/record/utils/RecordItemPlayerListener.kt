/*
 * Mirrors one list row's audio playback in that row: a play or pause icon, a seek bar in
 * milliseconds and an elapsed-time label. The bar and label are reset to zero on stop or
 * completion.
 */
package com.calvonia.record.utils

import android.widget.SeekBar
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.util.log.LogUtil

open class RecordItemPlayerListener(helper: BaseViewHolder) : PlayerListener {
    
    private val viewHolder: BaseViewHolder = helper
    /**
     * Looked up once at construction, so this listener stays bound to the row it was built for.
     */
    private val seekBar: SeekBar = helper.getView(R.id.seekBar_record)

    override fun isLooping(): Boolean = false

    override fun onPause() {
        viewHolder.setImageResource(R.id.iv_play, R.drawable.icon_weike_record_play)
    }

    override fun onPrepared(url: String) {
        viewHolder.setImageResource(R.id.iv_play, R.drawable.icon_weike_record_pause)
    }

    override fun onPlay() {
        viewHolder.setImageResource(R.id.iv_play, R.drawable.icon_weike_record_pause)
    }

    override fun onStop() {
        seekBar.progress = 0
        viewHolder.apply {
            setImageResource(R.id.iv_play, R.drawable.icon_weike_record_play)
            setText(R.id.tv_read_time, MediaUtils.formatClock(0))
        }
    }

    override fun onComplete() {
        seekBar.progress = 0
        viewHolder.apply {
            setText(R.id.tv_read_time, MediaUtils.formatClock(0))
            setImageResource(R.id.iv_play, R.drawable.icon_weike_record_play)
        }
    }

    override fun onError(e: Throwable) {
        LogUtil.wtf("SimLizhiPlayerListener", e.message)
    }
    
    /**
     * A tick whose position equals the duration is skipped and moves neither the bar nor the
     * label. Otherwise, a position of 65,400 sets the bar to 65400 and the label to
     * formatClock(65).
     */
    override fun onProgress(currentPosition: Int, duration: Int) {
        if (currentPosition != duration) {
            seekBar.progress = currentPosition
            viewHolder.setText(R.id.tv_read_time, MediaUtils.formatClock(currentPosition / 1000))
        }
    }

    override fun onCompletionCheck(mp: AudioPlayer): Boolean = false
}
