/*
 * Shows a bottom-sheet list of study discussions for a lecture, backed by a DiscussMainAdapter
 * that shares the presenter. All wiring happens in createDialog() while the fields are
 * initialised: the add-note entry points, the count header, the tip-view callback and a scroll
 * listener. The header pair lectureCountView/countView shows the type and count of one list item.
 * The scroll listener updates it for the first visible row, and onMessage() updates it for the
 * first row after passing the message to the adapter. clearItems() only unregisters the adapter
 * from its bus.
 */
package com.calvonia.widget.dialog

import android.content.Context
import android.os.Message
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R
import com.calvonia.lecture.adapter.DiscussMainAdapter
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.DiscussMsgList
import com.calvonia.util.setVisibleOrGone

/**
 * tipView belongs to the caller; this class only toggles its visibility and sets its text from the
 * adapter's count callback.
 */
class DiscussDialog(private val context: Context,
                    private var presenter: LecturePresenter,
                    private var tipView: TextView?) {

    private var countView: TextView? = null
    private var lectureCountView: TextView? = null

    /**
     * Assigned inside createDialog(), so it is ready before any public method can be called.
     */
    private lateinit var adapter: DiscussMainAdapter

    private var lectureListLayout: View? = null

    // Created after the fields above, which createDialog() fills in
    private val dialog: BottomSheetDialog = createDialog()

    private fun createDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_page_bottom_dialog_fragment_style)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_lecture_discuss, null)

        lectureListLayout = contentView.findViewById(R.id.lecture_list_layout)
        lectureCountView = contentView.findViewById(R.id.lecture_count)
        countView = contentView.findViewById(R.id.tv_count)
        lectureCountView?.text = LectureActionHelper.studyTabLabel

        val recyclerView = contentView.findViewById<RecyclerView>(com.shifang.edu.R.id.recyclerView)

        // The adapter starts with an empty list; until rows arrive, the empty view below is what
        // the sheet shows.
        val data = ArrayList<DiscussMsgList>()
        adapter = DiscussMainAdapter(data, presenter)
        val emptyView = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
        emptyView?.apply {
            findViewById<TextView>(R.id.message).text = "还没有学员发表学习心得"
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.icon_new_recorde_empty)
            val addDiscussTextView = findViewById<TextView>(R.id.message_2)
            addDiscussTextView.setOnClickListener { openNoteInput() }
            // The add link in the empty view is hidden when isLectureManager() is true, so
            // managers see only the message and image.
            setVisibleOrGone(addDiscussTextView, !presenter.isLectureManager())
        }
        adapter.setEmptyView(emptyView)

        // Shows the reported count on the tip view, hiding it when the count is zero
        countView?.let {
            // Registered only when tv_count exists in the layout; without it the tip view is never
            // updated. For example, a count of 5 makes a gone tip view visible with text "5".
            adapter.setCountViews(lectureCountView, it) { count ->
                if (count != 0) {
                    if (getTipView()?.visibility == View.GONE) {
                        getTipView()?.visibility = View.VISIBLE
                    }
                    getTipView()?.text = count.toString()
                } else {
                    if (getTipView()?.visibility == View.VISIBLE) {
                        getTipView()?.visibility = View.GONE
                    }
                }
            }
        }
        val addDiscussView = contentView.findViewById<View>(R.id.ll_add_discuss)
        addDiscussView.setOnClickListener { openNoteInput() }
        setVisibleOrGone(addDiscussView, !presenter.isLectureManager())
        // Unlike ll_add_discuss, this view gets no manager check here.
        contentView.findViewById<View>(R.id.tv_add_discuss).setOnClickListener { openNoteInput() }

        recyclerView.setAdapter(adapter)
        // Loads more near the bottom and updates the header when the tracked item changes
        val onScrollListener = object : RecyclerView.OnScrollListener() {

            private var position: Int = 0

            // Starts at -1, so the first scroll that finds a visible item updates the header. An
            // empty list also reports -1, which then matches and updates nothing.
            private var lastPosition = -1
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast requires the RecyclerView to use a LinearLayoutManager.
                position = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Only the sign of the argument matters, and positive means downward. loadMore()
                // therefore fires on every scroll event once the list cannot move further down, so
                // it can be called repeatedly.
                if (!recyclerView.canScrollVertically(300)) {
                    adapter.loadMore()
                }
                // The header is rewritten only when the first visible row changes, not on every
                // pixel scrolled.
                if (lastPosition != position) {
                    lastPosition = position

                    val data = adapter.getItem(position)
                    if (data != null) {
                        lectureCountView?.setText(data.type)
                        countView?.setText("(" + data.count + ")")
                        countView?.tag = data.type
                    }
                }
            }
        }
        recyclerView.addOnScrollListener(onScrollListener)
        contentView.findViewById<View>(R.id.close).setOnClickListener { _ -> dismiss() }

        dialog.setContentView(contentView)

        return dialog
    }

    fun getTipView(): TextView? {
        return tipView
    }

    /**
     * Requests the note input with source "list", then closes this sheet.
     */
    private fun openNoteInput() {
        presenter.showNoteInput(from = "list")
        dismiss()
    }

    fun updateFilter(filterId: Int, canAddDiscuss: Boolean) {
        adapter.updateFilter(filterId, canAddDiscuss)
    }

    /**
     * Both guards make repeated show() or dismiss() calls no-ops.
     */
    fun show() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismiss() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun clearItems() {
        adapter.unregisterBus()
    }

    /**
     * handleMessage runs first so that getItem(0) sees the updated data. The header is then synced
     * to the first row, or, if the list is now empty, reset to the default label with an empty
     * count.
     */
    fun onMessage(message: Message) {
        adapter.handleMessage(message)

        lectureListLayout.let { _ ->
            val firstItem = adapter.getItem(0)

            if (firstItem != null) {
                lectureCountView?.setText(firstItem.type)
                countView?.setText("(" + firstItem.count + ")")
                countView?.tag = firstItem.type
            }
        }

        // A null list gives null here, which is not 0, so the header keeps whatever was set above.
        if (adapter.getData()?.size == 0) {
            lectureCountView?.setText(LectureActionHelper.studyTabLabel)
            countView?.setText("")
            // The tag is the string "null", not a null reference.
            countView?.tag = "null"
        }
    }

}
