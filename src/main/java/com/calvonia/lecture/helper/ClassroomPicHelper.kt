/*
 * Drives a horizontal, page-snapping image pane for a lecture that shows either slide images or
 * image messages, switching on a mediaType of "video", "ppt" or "picture". Initial data comes
 * through bindLecture, addPpts and onLiveMessages. Later changes arrive as event-bus events, are
 * filtered by lecture id, and go to add, remove, move and scroll handlers. Each handler edits the
 * backing lists and then either patches the adapter in place or calls refreshContent to rebuild
 * it. The scroll listener and scrollToPage maintain currentPosition, which the page counter and
 * the note and preview buttons read. The constructor registers with the event bus, so release must
 * be called to unregister.
 */
package com.calvonia.lecture.helper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.PPT
import com.calvonia.classroom.model.PPTS
import com.calvonia.lecture.adapter.ClassroomImageAdapter
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.player.BgPlayerHelper
import com.calvonia.util.getLectureId
import com.calvonia.util.setVisibleOrGone
import com.util.string.GsonKit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@SuppressLint("SetTextI18n")
class ClassroomPicHelper(
    val context: Context,
    group: ViewGroup?,
    private val presenter: LecturePresenter?
) :
    View.OnClickListener {
    /**
     * Holds the URL strings currently shown. Its data is cast to ArrayList<String> whenever a
     * preview is opened.
     */
    private var adapter: ClassroomImageAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var pageCount: TextView? = null
    private var addNoteBtn: TextView? = null
    private var landscapeStateBtn: ImageView? = null

    /**
     * Live messages that carry a slide. They are used only to map a selected message id to the
     * slide to scroll to.
     */
    private val pptMessages = ArrayList<IMMessage>()
    /**
     * Image-type messages. The content string of each one is the URL shown in picture mode.
     */
    private val imgMessages = ArrayList<IMMessage>()
    /**
     * Slides in display order. In ppt mode, indexes here line up with adapter positions, which is
     * why removals use the same index on both.
     */
    private val ppts = ArrayList<PPT>()

    private var lectureInfo: LectureInfoModel? = null
    private val rootView: View = LayoutInflater.from(context)
            .inflate(R.layout.layout_classroom_pic_item, null)

    /**
     * Null until bindLecture. "video" means nothing is shown, "ppt" means slides are shown, and
     * "picture" means image messages are shown. Slides win over images whenever both exist.
     */
    private var mediaType: String? = null

    /**
     * Zero-based index of the page in view, or -1 before any lecture is bound. The counter shows
     * it plus one.
     */
    private var currentPosition = -1

    /**
     * The views and adapter are set up before registering, so events delivered right after
     * registration already have an adapter to update.
     */
    init {
        initViews(group)
        EventBus.getDefault().register(this)
    }

    private fun initViews(group: ViewGroup?) {
        rootView.apply {
            recyclerView = findViewById(R.id.pic_recyclerView)
            addNoteBtn = findViewById(R.id.tv_pic_add_note)
            pageCount = findViewById(R.id.tv_pic_count)
            landscapeStateBtn = findViewById(R.id.iv_landscape)

            // The pane fills whatever group it is added to.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // The note button shows when the viewer is not a manager of the lecture, and also when
        // there is no presenter.
        addNoteBtn?.setVisibleOrGone(presenter?.isLectureManager()?.not() ?: true)
        addNoteBtn?.setOnClickListener(this)
        landscapeStateBtn?.setOnClickListener(this)

        setupRecyclerView()

        // The view is added last, once the listeners and adapter are in place. A null group leaves
        // the pane detached.
        group?.addView(rootView)
    }

    private fun setupRecyclerView() {
        val recyclerView = recyclerView ?: return
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        val adapter = ClassroomImageAdapter(ArrayList())
        // Tapping an item opens the picture preview at that item's position, over the whole URL
        // list.
        adapter.setOnItemChildClickListener { _, _, position ->
            val data: ArrayList<String> = adapter.data as ArrayList<String>
            LectureActionHelper.previewPptPictures(context, data, position, false)
        }
        this.adapter = adapter
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll callback, so the counter follows whichever item is fully in
                // view.
                currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                updatePageCount()
            }
        })
        // Makes each fling settle on a single whole item, so the list behaves like pages.
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(recyclerView)
    }

    private fun updatePageCount() {
        // For example, currentPosition 2 with 5 items reads "3/5".
        pageCount?.text = "${currentPosition + 1}/${adapter?.itemCount}"
    }

    /**
     * Must run before events are accepted, because isCurrentLecture compares against lectureInfo.
     * It clears all lists and hides the pane until data arrives.
     */
    fun bindLecture(lecture: LectureInfoModel?) {
        this.lectureInfo = lecture
        mediaType = "video"
        currentPosition = 0
        pptMessages.clear()
        ppts.clear()
        imgMessages.clear()
        setRootVisible(false)
    }

    /**
     * Because ppts is now non-empty, refreshContent switches to ppt mode.
     */
    fun addPpts(pptList: PPTS) {
        ppts.addAll(pptList.ppts)
        refreshContent()
    }

    fun onLiveMessages(liveMessagesModel: LiveMessageModel) {
        // Both filters run on every message independently, so a single message can land in both
        // lists.
        pptMessages.addAll(liveMessagesModel.messages.filter { it.ppt != null && it.ppt.id != -1 })
        imgMessages.addAll(liveMessagesModel.messages.filter { "image" == it.type })
        refreshContent()
    }

    /**
     * Maps a message id to its slide and scrolls there. Unknown ids and messages without a slide
     * are ignored.
     */
    fun onMessageSelected(mid: Int) {
        if (mid == -1) return
        val index = indexOfPptMessage(mid)
        if (index == -1) return
        val message = pptMessages[index]
        if (isPptMessage(message)) {
            // This can be -1 when the slide is not in the list, and scrollToPage ignores -1.
            val index = indexOfPpt(message.ppt.id)
            AndroidSchedulers.mainThread().scheduleDirect {
                scrollToPage(index)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_pic_add_note -> {
                // Reports the page in view to the presenter, which notifyPageSelected resolves to
                // a slide or an image message.
                notifyPageSelected(currentPosition)
            }
            R.id.iv_landscape -> {
                adapter?.data?.let {
                    LectureActionHelper.previewPptPictures(
                        context,
                        it as ArrayList<String>,
                        currentPosition
                    )
                }
            }
        }
    }

    /**
     * Picks from ppts in ppt mode and from imgMessages otherwise, so the index must be valid for
     * whichever list the current mode shows.
     */
    private fun notifyPageSelected(index: Int) {
        val presenter = presenter ?: return
        if (index < 0) return
        if (mediaType == "ppt") {
            presenter.notifyMessageAndPpt(ppt = ppts[index])
        }
        else {
            presenter.notifyMessageAndPpt(imgMessages[index])
        }
    }

    // Event indexes posted through the event bus for the lecture room
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueBox<*>) {
        // Each known index maps to one handler. Any other index is ignored.
        when (event.index) {
            17 -> onPositionChanged(event)
            18 -> onPptAdded(event)
            19 -> onPptSynced(event)
            20 -> onPptMoved(event)
            21 -> onPptRemovedById(event)
            22 -> onMessageAdded(event)
            23 -> onMessageRemoved(event)
            274 -> onPptRemovedByObject(event)
        }
    }

    /**
     * Only the lists and the bus registration are cleared. The views and the adapter keep their
     * contents.
     */
    fun release() {
        pptMessages.clear()
        imgMessages.clear()
        ppts.clear()
        EventBus.getDefault().unregister(this)
    }

    /**
     * With no slides and no images, the pane is hidden, emptied and reset to "video". Otherwise
     * the content is reloaded and shown.
     */
    private fun refreshContent() {
        if (imgMessages.isEmpty() && ppts.isEmpty()) {
            setRootVisible(false)
            adapter?.setNewData(ArrayList())
            mediaType = "video"
            return
        }
        loadMedia()
        setRootVisible(true)
        updatePageCount()
    }

    /**
     * The adapter update is posted through an io thread and then back to the main thread, so it
     * runs on a later pass. The mediaType check inside skips the update if the mode changed in
     * between.
     */
    private fun loadMedia() {
        if (ppts.isNotEmpty()) {
            mediaType = "ppt"
            Schedulers.io().scheduleDirect {
                AndroidSchedulers.mainThread().scheduleDirect {
                    if (mediaType == "ppt") adapter?.setNewData(getPptUrls())
                }
            }
        }
        else if (imgMessages.isNotEmpty()) {
            mediaType = "picture"
            Schedulers.io().scheduleDirect {
                AndroidSchedulers.mainThread().scheduleDirect {
                    if (mediaType == "picture") adapter?.setNewData(getImageUrls())
                }
            }
        }
    }

    /**
     * In picture mode the URL is appended in place. In video mode the pane is rebuilt and shown.
     * In ppt mode the message is only stored.
     */
    private fun addImageMessage(message: IMMessage) {
        imgMessages.add(message)
        if (mediaType == "picture") {
            adapter?.addData(message.content.toString())
            updatePageCount()
        }
        else if (mediaType == "video") {
            refreshContent()
        }
    }

    /**
     * The adapter is touched only in picture mode. When it empties, refreshContent may switch to
     * slides or hide the pane.
     */
    private fun removeImageMessage(mid: Int) {
        val index = indexOfImageMessage(mid)
        if (index != -1) {
            imgMessages.removeAt(index)
            if (mediaType == "picture") {
                adapter?.remove(index)
                if (adapter?.itemCount == 0) {
                    refreshContent()
                }
                else {
                    updatePageCount()
                }
            }
        }
    }

    /**
     * Outside ppt mode, refreshContent switches to slides, because ppts now has at least one
     * entry.
     */
    private fun addPpt(ppt: PPT) {
        ppts.add(ppt)
        if (mediaType == "ppt") {
            adapter?.addData(ppt.ppt_url)
            updatePageCount()
        }
        else {
            refreshContent()
        }
    }

    /**
     * Same pattern as removeImageMessage. The list is always updated, and the adapter only in ppt
     * mode.
     */
    private fun removePpt(pid: Int) {
        val index = indexOfPpt(pid)
        if (index != -1) {
            ppts.removeAt(index)
            if (mediaType == "ppt") {
                adapter?.remove(index)
                if (adapter?.itemCount == 0) {
                    refreshContent()
                }
                else {
                    updatePageCount()
                }
            }
        }
    }

    private fun setRootVisible(flag: Boolean) {
        rootView.setVisibleOrGone(flag)
    }

    /**
     * Sets currentPosition at once. The scroll listener then overwrites it as the smooth scroll
     * moves.
     */
    private fun scrollToPage(page: Int) {
        if (page == -1 || page == currentPosition) return
        recyclerView?.smoothScrollToPosition(page)
        currentPosition = page
    }

    private fun onPptMoved(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?

        if (bundle == null || !isCurrentLecture(bundle)) return

        val from = bundle.getInt("ppt_from_position", -1)
        val to = bundle.getInt("ppt_to_position", -1)

        // Both indexes must lie within ppts, otherwise the event is dropped unchanged.
        if (from < 0 || from >= ppts.size || to < 0 || to >= ppts.size) return

        val ppt = ppts.removeAt(from)
        ppts.add(to, ppt)
        // Keeps the same slide in view. For example, moving 1 to 3 with current 2 gives current 1,
        // and with current 1 gives current 3.
        if (currentPosition == from) {
            currentPosition = to
        }
        else if (from < to && currentPosition > from && currentPosition <= to) {
            currentPosition--
        }
        else if (from > to && currentPosition >= to && currentPosition < from) {
            currentPosition++
        }
        // Rebuilds the adapter from scratch instead of moving one item, then scrolls to the
        // adjusted page.
        adapter?.setNewData(getPptUrls())
        recyclerView?.smoothScrollToPosition(currentPosition)
    }

    /**
     * Adds the slide only if its id is new. The scroll is skipped while the background player is
     * playing.
     */
    private fun onPptAdded(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?
        if (bundle == null || !isCurrentLecture(bundle)) return

        val ppt: PPT? = Parcels.unwrap(bundle.getParcelable("ppt"))
        ppt ?: return

        val mid = indexOfPpt(ppt.id)
        if (mid == -1) addPpt(ppt)
        if (BgPlayerHelper.getInstance().isPlaying()) return

        scrollToPage(mid)
    }

    private fun onPositionChanged(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?
        if (bundle == null || !isCurrentLecture(bundle)) return

        // A missing key reads as 0 here, not -1.
        val position = bundle.getInt("ppt_position")
        if (position == -1) return

        scrollToPage(position)
    }

    private fun onPptRemovedById(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?
        if (bundle != null && isCurrentLecture(bundle)) {
            removePpt(bundle.getInt("ppt_id"))
        }
    }

    private fun onPptRemovedByObject(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?

        if (bundle == null || !isCurrentLecture(bundle)) return

        val ppt: PPT? = Parcels.unwrap(bundle.getParcelable("ppt"))
        ppt ?: return
        removePpt(ppt.id)
    }

    /**
     * Like onPptAdded, but it only adds a missing slide and never scrolls.
     */
    private fun onPptSynced(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle? ?: return
        if (!isCurrentLecture(bundle)) return

        val ppt: PPT? = Parcels.unwrap(bundle.getParcelable("ppt"))
        ppt ?: return

        if (indexOfPpt(ppt.id) == -1) {
            addPpt(ppt)
        }
    }

    /**
     * Unlike the other handlers, this one does not check the lecture id. A missing bundle or id
     * yields -1 and is ignored.
     */
    private fun onMessageRemoved(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle?
        val mid = bundle?.getInt("message_id", -1) ?: -1
        if (mid == -1) return

        removeImageMessage(mid)
    }

    /**
     * The message arrives as a JSON string. A parse result of null stops here, and an image
     * message that also carries a slide goes into both lists.
     */
    private fun onMessageAdded(event: TaggedValueBox<*>) {
        val bundle = event.value as Bundle? ?: return
        if (!isCurrentLecture(bundle)) return

        val content = bundle.getString("meassge")
        val message = GsonKit.jsonToBean(content ?: "", IMMessage::class.java) ?: return
        if ("image" == message.type) {
            addImageMessage(message)
        }
        if (isPptMessage(message)) {
            pptMessages.add(message)
        }
    }

    /**
     * Requires a slide id above zero.
     */
    private fun isPptMessage(message: IMMessage) = message.ppt != null && message.ppt.id > 0

    /**
     * A missing bundle or key gives -1. The result is false whenever no lecture is bound.
     */
    private fun isCurrentLecture(bundle: Bundle?): Boolean {
        val lectureId = bundle?.getInt("lecture_id", -1) ?: -1
        return lectureInfo != null && lectureInfo!!.getLectureId() == lectureId
    }

    /**
     * These index helpers return -1 when no element matches.
     */
    private fun indexOfPpt(pid: Int) = ppts.indexOfFirst { it.id == pid }

    private fun indexOfImageMessage(mid: Int) = imgMessages.indexOfFirst { it.id == mid }

    private fun indexOfPptMessage(mid: Int) = pptMessages.indexOfFirst { it.id == mid }

    private fun getImageUrls() = imgMessages.map { it.content.toString() }

    private fun getPptUrls() = ppts.map { it.ppt_url }

}
