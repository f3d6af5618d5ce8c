/*
 * Wraps a RecordManager built from the given callback and forwards start, pause, stop, finish,
 * reset and seek to it, with state queries read from the manager. isRecording means the manager
 * can pause; isIdle and hasTakeInProgress are opposite readings of whether any time has elapsed.
 * The constructor also animates the passed view. Pressing scales it to 1.2 over 500 ms, and
 * lifting restores scale and alpha. The touch listener returns false, so clicks still reach the
 * view.
 */
package com.calvonia.record.utils

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import com.util.file.FileUtil
import java.io.File

class RecordButtonHelper @SuppressLint("ClickableViewAccessibility") constructor(imageView: View, callBack: RecordCallback) {

    private val recordManager: RecordManager = RecordManager(callBack)

    val isRecording: Boolean
        get() = recordManager.canPause()

    val isIdle: Boolean
        get() = !recordManager.hasElapsedTime()

    init {
        imageView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(500).start()
                MotionEvent.ACTION_UP -> v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(500).start()
                else -> {
                }
            }

            false
        }
    }

    fun seekTo(position: Long) {
        recordManager.updateElapsed(position)
    }

    fun getRecorder(): RecordManager {
        return recordManager
    }

    @JvmOverloads
    fun startRecording(savePath: String = "") {
        recordManager.start(savePath)
    }

    /**
     * Resets the manager before deleting the file; an empty path leaves files untouched.
     */
    @JvmOverloads
    fun discardRecording(savePath: String = "") {
        recordManager.reset()
        if (!TextUtils.isEmpty(savePath)) {
            FileUtil.deleteRecursive(File(savePath))
        }
    }

    fun pauseRecording() {
        recordManager.pauseRecording()
    }

    fun finishRecording() {
        recordManager.finishRecording()
    }

    fun stopRecording() {
        recordManager.stopRecording()
    }

    fun resetRecording() {
        recordManager.reset()
    }

    val hasTakeInProgress: Boolean
        get() = recordManager.hasElapsedTime()

    val isPaused: Boolean
        get() = recordManager.isPaused
}
