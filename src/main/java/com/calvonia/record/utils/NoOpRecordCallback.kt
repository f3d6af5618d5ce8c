/*
 * Supplies empty implementations of every PathRecordCallback method, so an open subclass can
 * override only the recording events it cares about.
 */
package com.calvonia.record.utils

open class NoOpRecordCallback : PathRecordCallback {
    override fun onStart() {}
    override fun onProgress(progress: Int) {}
    override fun onProgressUpdate(time: Int, volume: Int) {}
    override fun onError(e: Exception) {}
    override fun onPathReady(file: String) {}
    override fun onSuccess(file: String, duration: Int) {}
    override fun onCancel() {}
    override fun onComplete(file: String, duration: Int) {}
    override fun onFinish() {}
}
