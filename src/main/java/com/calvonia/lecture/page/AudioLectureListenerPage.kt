package com.calvonia.lecture.page

import android.os.Message
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.ViewGroup
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LectureListenerHelper
import com.calvonia.lecture.helper.LecturePresenter

/**
 * Audio page built on LectureListenerHelper, without the video page's follow bar. listener may be
 * null.
 */
class AudioLectureListenerPage(mContext: BaseActivity, private val sceneRoot: ViewGroup, private var listener: LecturePresenter?) : BaseAudioPage(mContext) {
    private val activity: BaseActivity = mContext
    private val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.page_audio_lecture_listener, null) as ConstraintLayout
    private val helper: LectureListenerHelper

    init {
        helper = LectureListenerHelper(activity, this, contentView, listener)
        helper.start()
        attach()
    }

    override fun getMContext(): BaseActivity = activity

    override fun getSceneRoot(): ViewGroup = sceneRoot

    override fun getPresenter(): LecturePresenter? = listener

    override fun getContentView(): ViewGroup = contentView

    override fun onPageShown() {
        // When the page is shown, the presenter is asked to send code 18.
        listener?.sendMessageWhat(18)
    }

    override fun updateView(msg: Message) {
        super.updateView(msg)
        // message codes sent by the presenter
        when (msg.what) {
            // Code 1 binds lecture info before loading channel lectures. Codes not listed here are
            // seen only by the base class.
            1 -> {
                helper.bindInfo(getLectureInfo())
                listener?.loadChannelLectures()
            }
            17 -> {
                helper.handleMessage(msg)
            }
            28 -> {
                helper.refresh()
            }
            35 -> {
                helper.reload()
            }

            else -> {

            }
        }
    }

    override fun showLoading() {
        super.showLoading()
        helper.stop()
    }

    override fun isPlaying(): Boolean {
        // Reports not playing whenever helper.canLeave() is false.
        return if (helper.canLeave()) super.isPlaying() else false
    }
}
