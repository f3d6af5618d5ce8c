package com.calvonia.lecture.page

import android.os.Message
import android.support.transition.Scene
import android.view.View
import android.view.ViewGroup
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.ChannelLectureListModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.player.BgPlayerHelper
import com.calvonia.util.lectureId
import com.calvonia.widget.dialog.RecordAudioPagePlayListBottomSheetDialog
import com.calvonia.widget.dialog.VideoSpeedNewColorDialog

/**
 * Base of the two audio lecture pages. The audio itself plays in the background player, so the
 * page keeps the lecture the presenter sent (message 1) and owns the speed and play-list dialogs,
 * which act on the background player.
 */
abstract class BaseAudioPage(private val context: BaseActivity) : LecturePageView {

    var lectureInfo: LectureInfoModel? = null
        private set

    abstract val presenter: LecturePresenter?
    abstract val contentView: ViewGroup
    abstract val sceneRoot: ViewGroup

    /**
     * Asks the presenter for the page's own message code (18 or 19), which the screen takes as a
     * switch of the trial mode and a reload; so entering the page's scene must not call it.
     */
    abstract fun onPageShown()

    override fun getMContext(): BaseActivity = context

    /**
     * Built on first use; the play list reads lectureInfo then, so it is only opened once a
     * lecture has arrived.
     */
    private val speedDialogLazy = lazy(SpeedDialogFactory(this))
    private val speedDialog: VideoSpeedNewColorDialog by speedDialogLazy
    private val playListDialogLazy = lazy(PlayListDialogFactory(this))
    private val playListDialog: RecordAudioPagePlayListBottomSheetDialog by playListDialogLazy

    /**
     * Hooks the speed and play-list labels of the content view, where the layout has them.
     */
    fun attach() {
        contentView.findViewById<View>(R.id.tv_speed_rate)?.setOnClickListener { showSpeedDialog() }
        contentView.findViewById<View>(R.id.tv_lectures_list)?.setOnClickListener { showPlayListDialog() }
    }

    override fun getTransitionScene(): Scene {
        return Scene(sceneRoot, contentView)
    }

    override fun updateView(msg: Message) {
        when (msg.what) {
            1 -> lectureInfo = msg.obj as? LectureInfoModel
            // The channel's lectures fill the play list once a lecture is known.
            6 -> {
                val list = msg.obj as? ChannelLectureListModel ?: return
                val info = lectureInfo ?: return
                playListDialog.showLectures(info.lectureId, list.lectures)
            }
        }
    }

    fun showSpeedDialog() {
        if (context.isResume) {
            speedDialog.show()
            speedDialog.setSpeed(BgPlayerHelper.getInstance().playSpeed)
        }
    }

    fun showPlayListDialog() {
        if (context.isResume && lectureInfo != null) {
            playListDialog.show()
        }
    }

    /**
     * An audio page has no fullscreen player to leave first, so the screen may always be left.
     */
    override fun handleBackPress(): Boolean = true

    override fun onScreenStart() {
    }

    override fun onScreenResume() {
    }

    override fun onScreenPause() {
    }

    /**
     * The page is being replaced or the screen is closing: open dialogs are closed.
     */
    override fun detach() {
        if (speedDialogLazy.isInitialized()) speedDialog.dismiss()
        if (playListDialogLazy.isInitialized()) playListDialog.dismiss()
    }

    companion object {
        /**
         * Before another lecture of the play list is loaded, the background player stops the
         * current one and the page forgets the old lecture until message 1 brings the new one.
         */
        @JvmStatic
        fun resetForSwitch(page: BaseAudioPage) {
            if (BgPlayerHelper.getInstance().isPlaying) {
                BgPlayerHelper.getInstance().pausePlayback()
            }
            page.lectureInfo = null
        }
    }
}
