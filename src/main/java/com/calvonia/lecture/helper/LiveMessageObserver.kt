/*
 * Handles the live-message response: stores it on the helper, passes it with the captured
 * classroom info to the activity's message list, then turns the messages into background-player
 * audios and starts them; failures are ignored.
 */
package com.calvonia.lecture.helper

import android.content.Context

import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver

class LiveMessageObserver(
        private val context: Context,
        context1: Context,
        isNeedCache: Boolean,
        private val helper: LiveLectureStudentHelper,
        private val info: ClassroomInfo) : ToastDialogObserver<LiveMessageModel>(context1, isNeedCache) {

    override fun onResult(t: LiveMessageModel) {
        helper.liveMessage = t
        helper.activity.updateMsgRv(info, t)
        helper.playAudioList(helper.classroomInfo!!, LectureActionHelper.toBgPlayerAudios(t.messages))
    }

    override fun onFailure(e: ApiException?) {}
}
