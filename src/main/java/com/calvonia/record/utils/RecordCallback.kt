/*
 * Listener contract for recording events: start, progress, errors, cancellation, and a path with
 * its duration on success or completion.
 */
package com.calvonia.record.utils

interface RecordCallback {

    fun onStart()

    fun onProgress(progress: Int)

    fun onProgressUpdate(progress: Int, total: Int)

    fun onError(e: Exception)

    fun onSuccess(audioPath: String, duration: Int)

    fun onCancel()

    fun onComplete(audioPath: String, duration: Int)

    fun onFinish()
}
