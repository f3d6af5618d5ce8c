/*
 * Passes the fetched video file's play URL straight to the activity with a false flag; the helper
 * uses this when the lecture has a video file id, and failures are ignored.
 */
package com.calvonia.lecture.helper

import android.content.Context

import com.calvonia.classroom.model.QCVideoFileModel
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver

class VideoFileObserver(
        private val context: Context,
        context1: Context,
        isNeedCache: Boolean,
        private val helper: LiveLectureStudentHelper
) : ToastDialogObserver<QCVideoFileModel>(context1, isNeedCache) {

    override fun onResult(qcVideoFileModel: QCVideoFileModel) {
        helper.activity.setPlayUrl(qcVideoFileModel.play_url, false)
    }

    override fun onFailure(ex: ApiException) {}
}
