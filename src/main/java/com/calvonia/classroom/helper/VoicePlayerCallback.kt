/*
 * Declares callbacks for play-state changes, stop and reset.
 */
package com.calvonia.classroom.helper

interface VoicePlayerCallback {
    fun onPlayStateChanged(isPlaying: Boolean)
    fun onPlayStop()
    fun onPlayReset()
}
