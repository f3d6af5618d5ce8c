package com.calvonia.lecture.helper

import android.content.Context

import com.calvonia.lecture.model.PlayUrlModel
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver

/**
 * Chooses the flv stream URL first, then rtmp, then hls, stores it on the helper and hands it to
 * the activity; failures are ignored.
 */
class PlayUrlObserver(
        private val context: Context,
        context1: Context,
        isNeedCache: Boolean,
        private val helper: LiveLectureStudentHelper) : ToastDialogObserver<PlayUrlModel>(context1, isNeedCache) {

    override fun onResult(t: PlayUrlModel) {
        var url = t.flv
        if (url == null) {
            url = t.rtmp
        }
        if (url == null) {
            url = t.hls
        }
        // When all three are null an empty string is stored and passed on.
        helper.playUrl = if (url == null) "" else url
        helper.activity.setPlayUrl(helper.playUrl!!)
    }

    override fun onFailure(e: ApiException?) {}
}
