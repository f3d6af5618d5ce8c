/*
 * Audio page for the normal, out-of-list view. It inflates a CoordinatorLayout, wraps it in a
 * LectureDetailHelper, and passes every presenter message to that helper after the base class has
 * handled it. Unlike the listener page, attach() runs before the helper binds its views.
 */
package com.calvonia.lecture.page

import android.os.Message
import android.support.design.widget.CoordinatorLayout
import android.view.LayoutInflater
import android.view.ViewGroup
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LectureDetailHelper
import com.calvonia.lecture.helper.LecturePresenter

class AudioLectureNormalOutPage(mContext: BaseActivity, override val sceneRoot: ViewGroup, private var listener: LecturePresenter?) : BaseAudioPage(mContext) {
    private val activity: BaseActivity = mContext
    override val contentView: ViewGroup = LayoutInflater.from(activity).inflate(R.layout.page_audio_lecture_normal_out, null) as CoordinatorLayout
    private val helper: LectureDetailHelper

    init {
        // presenter!! throws when listener is null, so this page needs a presenter at
        // construction.
        helper = LectureDetailHelper(activity, this, contentView, presenter!!)
        attach()
        helper.bindViews()
    }

    override fun getMContext(): BaseActivity = activity

    override val presenter: LecturePresenter? get() = listener

    override fun onPageShown() {
        // Sends code 19 to the presenter each time the page is shown.
        listener?.sendMessageWhat(19)
    }

    override fun updateView(msg: Message) {
        super.updateView(msg)
        helper.handleMessage(msg)
    }
}
