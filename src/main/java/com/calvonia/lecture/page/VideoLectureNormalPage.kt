/*
 * Video lecture page for the normal view. It inflates a CoordinatorLayout, drives it through a
 * LectureDetailHelper that receives every presenter message after the base class, and builds
 * transition scenes from that layout. When the channel UI changes, the helper refreshes its web
 * view according to whether a shop is present.
 */
package com.calvonia.lecture.page

import android.os.Message
import android.support.design.widget.CoordinatorLayout
import android.support.transition.Scene
import android.view.LayoutInflater
import android.view.ViewGroup
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LectureDetailHelper
import com.calvonia.lecture.helper.LecturePresenter

class VideoLectureNormalPage(mContext: BaseActivity, override val sceneRoot: ViewGroup, private val listener: LecturePresenter?) : BaseVideoPage(mContext) {
    private val activity: BaseActivity = mContext
    private val rootLayout: CoordinatorLayout = LayoutInflater.from(activity).inflate(R.layout.page_video_lecture_normal, null) as CoordinatorLayout
    private val helper: LectureDetailHelper

    init {
        // presenter!! throws when listener is null, so this page needs a presenter. attach() runs
        // before the helper binds its views.
        helper = LectureDetailHelper(activity, this, rootLayout, presenter!!)
        attach()
        helper.bindViews()
    }

    override fun getMContext(): BaseActivity = activity

    override val contentView: ViewGroup get() = rootLayout

    override val presenter: LecturePresenter? get() = listener

    fun getRootLayout(): CoordinatorLayout = rootLayout

    /**
     * Each call wraps rootLayout in a new Scene rooted at sceneRoot.
     */
    override fun getTransitionScene(): Scene = Scene(sceneRoot, rootLayout)

    override fun updateView(msg: Message) {
        super.updateView(msg)
        helper.handleMessage(msg)
    }

    override fun onChannelUiChanged(hasShop: Boolean) {
        // hasShop is passed straight to the helper. The page keeps no state of its own for it.
        helper.refreshWebView(hasShop)
    }
}
