/*
 * Audio lecture page for listeners. It inflates its layout, hands the layout to a
 * LectureActionBar, and forwards selected presenter message codes to that bar. The constructor
 * order matters: the bar is created and binds its views before attach() runs. Presenter calls go
 * through the nullable listener, so they are skipped when it is null. Detaching also releases the
 * bar.
 */
package com.calvonia.lecture.page

import android.os.Message
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.ViewGroup
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LectureActionBar
import com.calvonia.lecture.helper.LecturePresenter

/**
 * Audio page built on LectureActionBar, without the video page's follow bar. listener may be
 * null.
 */
class AudioLectureListenerPage(mContext: BaseActivity, override val sceneRoot: ViewGroup, private var listener: LecturePresenter?) : BaseAudioPage(mContext) {
    private val activity: BaseActivity = mContext
    override val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.page_audio_lecture_listener, null) as ConstraintLayout
    private val helper: LectureActionBar

    init {
        helper = LectureActionBar(activity, this, contentView, listener)
        helper.bindViews()
        attach()
    }

    override fun getMContext(): BaseActivity = activity

    override val presenter: LecturePresenter? get() = listener

    override fun onPageShown() {
        // Sends code 18 to the presenter each time the page is shown. Nothing is sent when
        // listener is null.
        listener?.sendMessageWhat(18)
    }

    override fun updateView(msg: Message) {
        super.updateView(msg)
        // message codes sent by the presenter
        when (msg.what) {
            1 -> {
                // The lectureInfo read here comes from the base class. It is pushed into the bar
                // before the presenter is asked to load the channel lectures.
                helper.setLectureInfo(lectureInfo)
                listener?.loadChannelLectures()
            }
            17 -> {
                // The whole message is handed to the bar, which reads its own payload.
                helper.onMessage(msg)
            }
            28 -> {
                helper.showDiscussDialog()
            }
            35 -> {
                helper.onPause()
            }

            else -> {

            }
        }
    }

    override fun detach() {
        super.detach()
        // The bar is released after the base class detaches, so base teardown still sees a live
        // bar.
        helper.release()
    }

    override fun handleBackPress(): Boolean {
        // Reports not playing whenever helper.handleBackPress() is false.
        return if (helper.handleBackPress()) super.handleBackPress() else false
    }
}
