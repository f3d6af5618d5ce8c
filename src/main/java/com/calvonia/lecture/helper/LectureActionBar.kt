/*
 * Drives a lecture page's action row: favorite, download, intro, discussion, classroom start and
 * note list. bindViews finds the views, sets this object as their click listener and registers it
 * on EventBus; release undoes that registration. setLectureInfo stores the lecture and derives the
 * favorite and download flags, and the update methods draw the buttons from those flags. EventBus
 * events and onMessage later change the flags and the count badges. The intro fragment and
 * discussion dialog are built on first use, so back-press, pause and release check whether they
 * exist before touching them.
 */
package com.calvonia.lecture.helper

import android.os.Bundle
import android.os.Message
import android.support.transition.Fade
import android.support.transition.Slide
import android.support.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValuePair
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.model.DownloadInfo
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.classroom.activity.NoteListActivity
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.fragment.LectureIntroFragment
import com.calvonia.lecture.model.LectureDiscussModelV2
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.lecture.page.LecturePageView
import com.calvonia.base.IView
import com.calvonia.player.BgPlayerHelper
import com.calvonia.util.getLectureId
import com.calvonia.util.isAuthor
import com.calvonia.util.isDefaultLecture
import com.calvonia.util.isLecturerNotManager
import com.calvonia.util.isManager
import com.calvonia.util.setVisibleOrGone
import com.calvonia.widget.dialog.DiscussDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The presenter may be null. Then the download and discussion-loading clicks do nothing, and the
 * dialog builds its own LecturePresenter from mPage and mContext.
 */
class LectureActionBar(
        private val mContext: BaseActivity,
        private var mPage: IView,
        private val rootView: View,
        private val presenter: LecturePresenter?
) : View.OnClickListener {

    private var lectureInfo: LectureInfoModel? = null

    private var introView: TextView? = null
    private var collectView: TextView? = null
    private var downloadView: TextView? = null
    private var noteView: TextView? = null
    private var noteCountView: TextView? = null
    private var startLayout: LinearLayout? = null

    private var takeNoteView: TextView? = null
    private var takeNoteCountView: TextView? = null

    /**
     * Only setLectureInfo and onFavoriteChanged write this flag, and updateCollectView draws it.
     * The collect click reads it to choose between favoriting and unfavoriting.
     */
    private var isFavorited: Boolean = false
    /**
     * Starts from the download cache in setLectureInfo and can later be set to true by a download
     * event. No code here sets it back to false.
     */
    private var isDownloaded: Boolean = false

    /**
     * Read from preferences once per instance. showIntro writes the field and the stored key
     * together, so later instances start with the tip already marked as shown.
     */
    private var hasShownNoteTip = PreferenceHelper.getBoolean("key_intro_show_can_add_note", false)

    /**
     * The Lazy itself is kept so that isInitialized can be checked without building the fragment.
     * Entering slides up from the bottom over 200 ms while fading in, and exiting only fades.
     */
    private val introFragmentLazy = lazy {
        LectureIntroFragment().apply {
            TransitionSet().apply {
                addTransition(Slide(Gravity.BOTTOM).apply { setDuration(200L) })
                addTransition(Fade())
                enterTransition = this
            }
            TransitionSet().apply {
                addTransition(Fade())
                exitTransition = this
            }
        }
    }

    private val introFragment by introFragmentLazy

    /**
     * The dialog captures noteCountView when it is first built, so bindViews must run before
     * anything touches discussDialog, including setLectureInfo.
     */
    private val discussDialogLazy = lazy {
        DiscussDialog(
                mContext,
                presenter ?: LecturePresenter(mPage, mContext),
                noteCountView)
    }

    private val discussDialog: DiscussDialog by discussDialogLazy

    /**
     * Call this once, before setLectureInfo. Event delivery starts here and stops in release.
     */
    fun bindViews() {
        EventBus.getDefault().register(this)

        introView = rootView.findViewById(R.id.tv_lecture_indro)
        collectView = rootView.findViewById(R.id.tv_lecture_collect)
        downloadView = rootView.findViewById(R.id.tv_lecture_download)
        noteView = rootView.findViewById(R.id.tv_lecture_note)
        noteCountView = rootView.findViewById(com.shifang.edu.R.id.tv_note_count)
        startLayout = rootView.findViewById(R.id.tv_lecture_start)

        takeNoteView = rootView.findViewById(R.id.tv_lecture_take_note)
        takeNoteCountView = rootView.findViewById(R.id.tv_take_note_count)

        introView?.setOnClickListener(this)
        collectView?.setOnClickListener(this)
        downloadView?.setOnClickListener(this)
        noteView?.setOnClickListener(this)
        noteCountView?.setOnClickListener(this)
        startLayout?.setOnClickListener(this)
        takeNoteView?.setOnClickListener(this)
    }

    /**
     * A null lecture leaves both flags as they were, gives the dialog filter -1 and false, and
     * passes a null description to the intro. Every call hides the take-note badge and builds the
     * dialog and intro fragment if they do not exist yet.
     */
    fun setLectureInfo(lectureInfo: LectureInfoModel?) {
        this.lectureInfo = lectureInfo
        lectureInfo?.let {
            isFavorited = it.role?.isIs_favorited ?: false
            isDownloaded = DownloadManager.getInstance().isLectureCached(getLectureId(it))
        }
        setTakeNoteCount(0)
        updateCollectView()
        updateDownloadView()
        discussDialog.updateFilter(
                lectureInfo?.let { getLectureId(it) } ?: -1,
                lectureInfo?.let { isAuthor(it) } ?: false)
        introFragment.setLectureIntro(lectureInfo?.lecture?.description)
    }

    /**
     * The dialog sees every message first. The badge changes only for a LectureDiscussModelV2
     * payload with arg1 equal to 0. For example, a total of 42 shows "42", 999 or 1500 shows
     * "999+", and 0 hides the badge.
     */
    fun onMessage(message: Message) {
        discussDialog.onMessage(message)

        val payload = message.obj
        if (payload is LectureDiscussModelV2) {
            if (message.arg1 == 0) {
                if (payload.total_count > 0) {
                    if (payload.total_count < 999) {
                        noteCountView?.text = payload.total_count.toString()
                    } else {
                        noteCountView?.text = "999+"
                    }
                    noteCountView.setVisibleOrGone(true)
                } else {
                    noteCountView.setVisibleOrGone(false)
                }
            }
        }
    }

    /**
     * A count of 999 shows "999", 1000 shows "999+", and zero or a negative count hides the badge.
     */
    fun setTakeNoteCount(count: Int) {
        if (count > 0) {
            if (count <= 999) {
                takeNoteCountView?.text = count.toString()
            } else {
                takeNoteCountView?.text = "999+"
            }
            takeNoteCountView.setVisibleOrGone(true)
        } else {
            takeNoteCountView.setVisibleOrGone(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueBox<*>) {
        // Only tag 36 is handled here. Its value must be a non-null Bundle, because the cast fails
        // on anything else.
        if (event.index == 36) {
            onFavoriteChanged(event.value as Bundle)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: TaggedValuePair<*>) {
        // Only tag 1792 with a DownloadInfo value is handled. A match can only mark the lecture as
        // downloaded.
        if (event.index == 1792 && event.value != null) {
            val lectureId = (event.value as DownloadInfo).lectureId
            // The download's lectureId is compared as text with this lecture's id, for example
            // "123" against 123.toString().
            if (lectureId == lectureInfo?.run { getLectureId(this) }.toString()) {
                isDownloaded = true
                updateDownloadView()
            }
        }
    }


    /**
     * Clicks on noteCountView carry no id matched here, so they do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_lecture_collect -> {
                lectureInfo?.let {
                    if (isFavorited) {
                        // The callback is empty, so this click does not change isFavorited. The
                        // flag changes only when onFavoriteChanged handles a tag-36 event.
                        LectureActionHelper.unfavoriteLecture(mContext, getLectureId(it)) {}
                    } else {
                        LectureActionHelper.favoriteLecture(mContext, getLectureId(it)) {}
                    }
                }
            }
            R.id.tv_lecture_indro -> {
                showIntro()
            }
            R.id.tv_lecture_download -> {
                presenter?.requestDownload()
            }
            R.id.tv_lecture_note -> {
                // Opening the discussions asks for their first page, as the video player does.
                presenter?.loadDiscussion(0)
                showDiscussDialog()
            }
            R.id.tv_lecture_start -> {
                lectureInfo?.let {
                    ClassroomActivity.start(mContext, getLectureId(it), null)
                }
            }
            R.id.tv_lecture_take_note -> {
                lectureInfo?.let {
                    val lectureId = getLectureId(it)
                    // For the note list, a lecture counts as authored when the user is a manager
                    // or a lecturer who is not a manager.
                    val isAuthor = isManager(it) || isLecturerNotManager(it)
                    NoteListActivity.start(mContext, lectureId, isAuthor, false, it.liveroom.id)
                }
            }
        }
    }

    private fun showIntro() {
        introFragment.apply {
            showIn(mContext.supportFragmentManager, R.id.root_layout)
        }
        // The tip flag is set only once, on the first intro opening for a lecture that is not the
        // default one.
        if (!hasShownNoteTip && !isDefaultLecture(lectureInfo)) {
            hasShownNoteTip = true
            PreferenceHelper.putBoolean("key_intro_show_can_add_note", true)
        }
    }

    /**
     * One bundle can update both the background player's lecture and this bar's lecture when their
     * ids match. A missing "lecture_id" key reads as -1.
     */
    private fun onFavoriteChanged(bundle: Bundle?) {
        val downloadInfo = BgPlayerHelper.getInstance().currentModel
        val model = BgPlayerHelper.getInstance().currentLecture
        // Does nothing without a bundle.
        if (bundle != null) {
            val lectureId = bundle.getInt("lecture_id", -1)
            val selected = bundle.getBoolean("selected")
            // The player's lecture is set only when the change is for the lecture in the player.
            if (downloadInfo != null && model != null && lectureId == downloadInfo.lectureId) {
                model.role.isIs_favorited = selected
            }
            // This lectureInfo and the local flag are set only when the change is for this bar's
            // lecture, so they stay in step.
            val info = lectureInfo
            if (info != null && lectureId == getLectureId(info)) {
                info.role?.isIs_favorited = selected
                isFavorited = selected
                updateCollectView()
            }
        }

    }

    /**
     * Both the icon and the label follow isFavorited, so this must run after every change to the
     * flag.
     */
    private fun updateCollectView() {
        collectView?.apply {
            if (isFavorited) {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_lecture_collect_selected, 0, 0)
                text = "已收藏"
            } else {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_lecture_collect, 0, 0)
                text = "收藏"
            }
        }
    }

    /**
     * Both the icon and the label follow isDownloaded, and this runs after each change to it.
     */
    private fun updateDownloadView() {
        downloadView?.apply {
            if (isDownloaded) {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_lecture_download_selected, 0, 0)
                text = "已下载"
            } else {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_lecture_download, 0, 0)
                text = "下载"
            }
        }
    }

    /**
     * Returns true when the intro was never built. Otherwise the fragment decides.
     */
    fun handleBackPress(): Boolean {
        return if (introFragmentLazy.isInitialized()) {
            introFragment.handleBackPress()
        } else {
            true
        }
    }

    /**
     * The isInitialized checks avoid building the dialog or fragment only to tear it down. After
     * release, no EventBus events reach this object.
     */
    fun release() {
        if (discussDialogLazy.isInitialized()) {
            discussDialog.dismiss()
            discussDialog.clearItems()
        }
        if (introFragmentLazy.isInitialized()) {
            introFragment.hideFrom(mContext.supportFragmentManager)
        }
        EventBus.getDefault().unregister(this)
    }

    /**
     * The first call builds the dialog.
     */
    fun showDiscussDialog() {
        discussDialog.show()
    }

    /**
     * Unlike release, this keeps the dialog's items and the EventBus registration, so the bar
     * keeps updating while paused.
     */
    fun onPause() {
        if (introFragmentLazy.isInitialized()) {
            introFragment.hideFrom(mContext.supportFragmentManager)
        }
        if (discussDialogLazy.isInitialized()) {
            discussDialog.dismiss()
        }
    }

}
