package com.calvonia.utils.floatvideo

import android.content.Context
import android.view.View
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The video inside the floating window: a standard player whose only control is its start
 * button, shown while the stream is stopped (finished or restarting) and hidden while it plays.
 */
class FloatingVideo(context: Context) : StandardGSYVideoPlayer(context) {

    fun setPlayingState(playing: Boolean) {
        mStartButton?.visibility = if (playing) View.GONE else View.VISIBLE
    }
}
