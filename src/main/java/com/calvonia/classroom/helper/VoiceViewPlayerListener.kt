/*
 * Binds a voice-message layout held as a plain View to an AudioPlayer, with the same flow as the
 * view-holder variant. The seek bar's tag is the row's URL, and a click on the content area calls
 * playOrToggle with it and this listener. Callbacks other than onComplete change the views only
 * when the player's url matches the tag. Views come from findViewById, and loading and status
 * visibility are set directly.
 */
package com.calvonia.classroom.helper

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.calvonia.R
import com.calvonia.player.BgPlayerHelper
import com.calvonia.record.utils.AudioPlayer
import com.calvonia.record.utils.PlayerListener
import com.calvonia.widget.view.GradientSeekBar
import com.util.log.LogUtil

open class VoiceViewPlayerListener(private val context: Context, private val view: View, private val mediaUtils: AudioPlayer) : PlayerListener {
    private val statusView: View = view.findViewById(R.id.msg_voice_status)

    private val loadingView: View = view.findViewById<View>(R.id.msg_voice_loading)

    private val seekBar: GradientSeekBar

    init {
        val voiceSeekBar = view.findViewById<GradientSeekBar>(R.id.msg_voice_seek_bar)

        val contentView = view.findViewById<View?>(R.id.fl_content_voice)

        // Shows the loading view and hides the status view until a look method swaps them back.
        contentView?.setOnClickListener(View.OnClickListener {
            loadingView.visibility = View.VISIBLE
            statusView.visibility = View.GONE
            mediaUtils.playOrToggle(voiceSeekBar.tag.toString(), this@VoiceViewPlayerListener)
        })

        voiceSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            // Stopping the timer keeps progress callbacks from moving the thumb mid-drag.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mediaUtils.stopProgressTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The seek is applied only when the player holds this row's URL, and the timer
                // restarts only if the player is not stopped.
                if (mediaUtils.url == seekBar.tag.toString()) {
                    mediaUtils.seekTo(seekBar.progress)
                    if (!mediaUtils.isNotPlaying) {
                        mediaUtils.startProgressTimer()
                    }
                }
            }
        })

        // Assigned before the isCurrentTag check below, because that getter reads seekBar.
        this.seekBar = voiceSeekBar

        // A matching row shows the player's position in the paused look, and a later onProgress
        // enables it. Without a match the row goes idle with its progress left as it was, since
        // showIdleState in this class does not zero it.
        if (this.isCurrentTag) {
            seekBar.progress = mediaUtils.position
            showPausedState()
        } else {
            showIdleState()
        }

    }


    override fun isLooping(): Boolean = false

    override fun onCompletionCheck(mp: AudioPlayer): Boolean {
        return false
    }

    private val isCurrentTag: Boolean
        get() = mediaUtils.url == seekBar.tag.toString()

    override fun onPause() {
        if (isCurrentTag) {
            showPausedState()

        }
    }

    override fun onPrepared(url: String) {
        if (isCurrentTag) {
            showPlayingState()
        }
        // This runs regardless of the tag.
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
    }

    override fun onPlay() {
        if (isCurrentTag) {
            showPlayingState()
        }
        BgPlayerHelper.getInstance().pauseIfPlayingOrDownloading()
    }

    override fun onStop() {
        if (isCurrentTag) {
            // Zeroing here is needed because showIdleState does not reset progress in this class.
            seekBar.progress = 0
            showIdleState()
        }
    }

    /**
     * Resets without a tag check, unlike the other callbacks.
     */
    override fun onComplete() {
        seekBar.progress = 0
        showIdleState()
    }

    override fun onError(throwable: Throwable) {
        LogUtil.wtf("ClassroomPlayerListener", throwable.message)
        if (isCurrentTag) {
            showIdleState()
        }
    }

    override fun onProgress(position: Int, duration: Int) {
        if (isCurrentTag) {
            if (!seekBar.isEnabled) {
                showPlayingState()
            }
            // A position equal to the duration is skipped, so 8000 of 8000 leaves the bar where it
            // was.
            if (position != duration) {
                seekBar.progress = position
            }
        }
    }

    private fun showPlayingState() {
        loadingView.visibility = View.GONE
        statusView.visibility = View.VISIBLE
        seekBar.isEnabled = true
        seekBar.enableThumbEffect = true
        seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_playing)

        if (!statusView.isSelected) {
            statusView.isSelected = true
        }
        // The duration TextView is looked up on each call rather than stored.
        view.findViewById<TextView>(R.id.msg_voice_duration).setTextColor(ContextCompat.getColor(context, R.color.classroom_msg_mark_color))
    }

    private fun showPausedState() {
        loadingView.visibility = View.GONE
        statusView.visibility = View.VISIBLE
        seekBar.isEnabled = false
        seekBar.enableThumbEffect = false
        seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_pause)

        if (statusView.isSelected) {
            statusView.isSelected = false
        }
        view.findViewById<TextView>(R.id.msg_voice_duration).setTextColor(ContextCompat.getColor(context, R.color.classroom_tips_text_color))
    }

    private fun showIdleState() {
        loadingView.visibility = View.GONE
        statusView.visibility = View.VISIBLE
        seekBar.isEnabled = false
        seekBar.enableThumbEffect = false
        seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb_normal)

        if (statusView.isSelected) {
            statusView.isSelected = false
        }
        view.findViewById<TextView>(R.id.msg_voice_duration).setTextColor(ContextCompat.getColor(context, R.color.classroom_tips_text_color))
    }


}
