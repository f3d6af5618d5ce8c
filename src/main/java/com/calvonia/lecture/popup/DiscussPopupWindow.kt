/*
 * Opens a discussion panel in a focusable popup at the bottom of a video view, pausing the video
 * while it is open. The constructor inflates the container and hands its content frame to
 * TakeDiscussPopup along with callbacks that close this window. show records whether the video was
 * playing or paused. dismiss uses that flag to resume the video and hides the keyboard before
 * closing.
 */
package com.calvonia.lecture.popup

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.record.utils.HideUtil
import com.calvonia.util.getLectureId
import com.calvonia.widget.view.CustomVideoView2

class DiscussPopupWindow(private val context: Context,
                         width: Int,
                         height: Int,
                         private val listener: CustomVideoView2.LectureCallback?) : PopupWindow(context) {
    private var videoView: CustomVideoView2? = null
    private var contentContainer: ViewGroup? = null
    private lateinit var view: TakeDiscussPopup
    private var inflater: LayoutInflater? = null
    /**
     * Set in show from isPlayingOrPaused and read by resumeVideo, so a video that was stopped when
     * the popup opened stays stopped.
     */
    private var videoPlaying = false

    init {
        initView()
        setWidth(width)
        setHeight(height)
        // initView has already run, so contentContainer is set before it becomes the content view.
        contentView = contentContainer
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.transparent)))
        isOutsideTouchable = true
        isFocusable = true
    }

    private fun initView() {
        inflater = LayoutInflater.from(context)
        contentContainer = inflater?.inflate(R.layout.popup_take_discuss_content, null) as ViewGroup?

        HideUtil.init(context as Activity, contentContainer!!)

        val content = contentContainer?.findViewById<FrameLayout>(R.id.content)
        // Tapping the content frame goes through the overridden dismiss, so the video still
        // resumes.
        content?.setOnClickListener { dismiss() }
        view = TakeDiscussPopup(context,
                content!!,
                {
                    // The close callback notifies the lecture listener before dismissing. A false
                    // value from the last callback also dismisses, but without notifying the
                    // listener.
                    listener?.onDismissed()
                    dismiss()
                },
                {},
                { open -> if (!open) dismiss() })
    }

    private fun resumeVideo() {
        if (videoPlaying) videoView?.onVideoResume()
    }

    fun show(lectureInfoModel: LectureInfoModel, parent: CustomVideoView2) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0)

        videoView = parent
        videoPlaying = parent.isPlayingOrPaused()

        if (videoPlaying) videoView?.pauseForCast()

        view.show(lectureInfoModel.getLectureId())

        MTA.trackShowDiscuss("full_manual")
    }

    override fun dismiss() {
        resumeVideo()
        view.hideKeyboard()

        super.dismiss()
    }
}
