/*
 * Renders groups of study notes as rows, each with its own nested note list, and handles share,
 * like and delete taps inside those lists. Each bind builds a fresh StudyNoteAdapter for the
 * group. Groups of the my-tab type show only their first note plus an expand footer until showAll
 * is set; other groups show every note. ChildClickListener carries the nested adapter, the row
 * position and the group, so a tap can update the note, copy a like to another group, or shrink
 * and remove the group.
 */
package com.calvonia.channel.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.channel.studynote.StudyNotePresenter
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.StudyNote
import com.calvonia.classroom.model.StudyNoteMsgList
import com.calvonia.lecture.helper.LectureActionHelper
import com.util.display.ScreenUtil
import org.greenrobot.eventbus.EventBus

/**
 * 学习笔记 主列表
 */
class StudyNoteMainAdapter(data: List<StudyNoteMsgList>) : WeikeQuickAdapter<StudyNoteMsgList, BaseViewHolder>(R.layout.item_study_note_module_linear, data) {

    /**
     * Shared by every group row and only ever set to true, by a footer tap. After one expand,
     * every later bind of a my-tab group shows all of its notes.
     */
    private var showAll = false

    override fun convert(holder: BaseViewHolder, item: StudyNoteMsgList) {
        // Every item must be a StudyNoteMsgList, or the implicit cast throws.
        bindMsgList(holder, item)
    }

    protected fun bindMsgList(holder: BaseViewHolder?, list: StudyNoteMsgList?) {
        list?.run {
            holder?.setText(R.id.title, list.type)
            holder?.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)?.apply {
                itemAnimator = null
                // Row index in the data list with header rows excluded; it is captured here and
                // used later when a delete removes this row.
                val groupPosition = holder.adapterPosition - headerLayoutCount
                val studyNoteAdapter = run {
                    if (list.type == LectureActionHelper.myTabLabel) {
                        // An empty group and the expanded state both take the full list, so the
                        // collapsed branch always has a note at index 0.
                        if (showAll || list.discusses.size <= 0) {
                            StudyNoteAdapter(list.discusses, true)
                        } else {
                            // Collapsed view holds only the first note. Three notes show one note
                            // plus the footer; a single note shows alone, because the footer check
                            // needs more than one.
                            StudyNoteAdapter(arrayListOf<StudyNote>().apply { add(list.discusses[0]) }, true).apply {
                                if (list.discusses.size > 1 && !showAll) {
                                    addFooterView(createFooterView(this, list))
                                }
                            }
                        }
                    } else {
                        StudyNoteAdapter(discusses)
                    }
                }
                // Rows are recycled and rebound, so the spacing decoration is added only once
                // instead of stacking on every bind.
                if (itemDecorationCount == 0) {
                    addItemDecoration(SimpleItemDecoration.create(context, DecorationStyle().apply {
                        space = ScreenUtil.dp2px(10f)
                        dividerColor = R.color.white
                        includeLast = false
                    }))
                }
                // A new adapter and listener are made on each bind, so the listener always refers
                // to the current nested adapter and row position.
                studyNoteAdapter.setOnItemChildClickListener(ChildClickListener(studyNoteAdapter, this, groupPosition, list, this@StudyNoteMainAdapter, holder, list))
                adapter = studyNoteAdapter
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun createFooterView(studyNoteAdapter: StudyNoteAdapter, msgList: StudyNoteMsgList): View? {
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed.
        return LayoutInflater.from(mContext).inflate(R.layout.item_study_note_bottom_label, null)?.apply {
            setOnClickListener {
                showAll = true
                studyNoteAdapter.setNewDiscusses(msgList)
            }
        }
    }

    private class ChildClickListener(
            private val studyNoteAdapter: StudyNoteAdapter,
            private val recyclerView: RecyclerView,
            private val groupPosition: Int,
            private val item: StudyNoteMsgList,
            private val mainAdapter: StudyNoteMainAdapter,
            private val holder: BaseViewHolder,
            private val group: StudyNoteMsgList) : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Items of the nested adapter are expected to be StudyNote; any other type throws
            // here.
            val studyNote = adapter.data[position] as StudyNote
            when (view.id) {
                R.id.tv_share -> mainAdapter.mContext.let {
                    ClassroomHeaderHelper.shareCard(it, studyNote.lecture_id, noteId = studyNote.id)
                }
                R.id.tv_like -> {
                    mainAdapter.mContext.let {
                        StudyNotePresenter.likeNote(it, studyNote.is_like, studyNote.lecture_id, studyNote.id) { isLike ->
                            studyNote.setIs_like(isLike)
                            (view as TextView).apply {
                                (adapter as StudyNoteAdapter).setLikeState(this, isLike)
                                // The shown count is derived from like_num and written back into
                                // the note as a string: with 4 likes, a like shows 5 and an unlike
                                // shows 3.
                                text = if (isLike) {
                                    (studyNote.like_num + 1).toString().apply { studyNote.setLike_num(this) }
                                } else {
                                    (studyNote.like_num - 1).toString().apply { studyNote.setLike_num(this) }
                                }
                                // With only one group there is no other row to update. Otherwise
                                // the first group of another type holding the same note id gets
                                // the same like state and a count changed by one, and its row is
                                // rebound.
                                if (mainAdapter.data.size > 1) {
                                    // main, children两个点赞同步数据
                                    mainAdapter.data.firstOrNull { (it as StudyNoteMsgList).type != group.type && it.discusses?.any { note -> note.id == studyNote.id } == true }?.let { msgList ->
                                        msgList.discusses?.firstOrNull { note -> note.id == studyNote.id }?.let { note ->
                                            note.setIs_like(isLike)
                                            if (isLike) {
                                                note.setLike_num((note.like_num + 1).toString())
                                            } else {
                                                note.setLike_num((note.like_num - 1).toString())
                                            }
                                            mainAdapter.refreshNotifyItemChanged(mainAdapter.data.indexOf(msgList))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                R.id.tv_del ->
                    mainAdapter.mContext.let {
                        StudyNotePresenter.confirmDelete(it, studyNote.is_filtered, studyNote.lecture_id, studyNote.id) {
                            studyNoteAdapter.remove(position)
                            // A footer means the collapsed one-note view, so the shown note is the
                            // head of group.discusses. With three notes, a delete leaves two and
                            // the footer stays; with two, one is left and the footer goes. An
                            // emptied group loses its whole row.
                            if (studyNoteAdapter.footerLayoutCount != 0) {
                                group.discusses.removeAt(position)
                                if (group.discusses.size <= 0) {
                                    mainAdapter.remove(groupPosition)
                                } else {
                                    studyNoteAdapter.addData(group.discusses[0])
                                    if (group.discusses.size <= 1) {
                                        studyNoteAdapter.removeAllFooterView()
                                    }
                                }
                            } else {
                                // Expanded or non-my-tab group: the row is removed only once its
                                // nested list is empty.
                                if (studyNoteAdapter.data.size == 0) {
                                    mainAdapter.remove(groupPosition)
                                }
                            }
                            // Posts the deleted note id under tag 2818 on the default EventBus for
                            // subscribers elsewhere.
                            EventBus.getDefault().post(TaggedValueSlot(2818, studyNote.id))
                        }
                    }
            }
        }
    }
}
