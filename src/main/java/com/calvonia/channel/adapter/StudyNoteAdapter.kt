/*
 * Binds study notes into list rows, and isMine switches which controls each row shows. Each row
 * loads an avatar with Glide and registers like, delete and share as child-click targets. It also
 * builds two nested lists: a three-column image grid backed by StudyNoteImageAdapter and a reply
 * list backed by StudyNoteReplyAdapter.
 */
package com.calvonia.channel.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.StudyNote
import com.calvonia.classroom.model.StudyNoteMsgList
import com.util.display.DateUtil
import com.util.display.ScreenUtil
import java.util.ArrayList

class StudyNoteAdapter(data: List<StudyNote>,
                       private val isMine: Boolean = false) :
        WeikeQuickAdapter<StudyNote, BaseViewHolder>(R.layout.item_study_note_view, data) {

    override fun convert(helper: BaseViewHolder?, item: StudyNote?) {
        bindNote(helper, item)
    }

    /**
     * Returns early on a null argument. setGone shows a view when its flag is true and hides it
     * otherwise. In owner mode, delete appears, the like count and hand-pick badge show only for
     * is_filtered == 1, and the pin badge never shows.
     */
    protected fun bindNote(holder: BaseViewHolder?, note: StudyNote?) {
        if (note == null || holder == null) return
        holder.setGone(R.id.tv_del, isMine)
        holder.setGone(R.id.iv_hand_pick, isMine && note.is_filtered == 1)
        holder.setGone(R.id.tv_like, !isMine || note.is_filtered == 1)
        // Elvis binds tighter than >, so this reads (size ?: 0) > 0, and a null or empty reply
        // list hides the whole section.
        holder.setGone(R.id.ll_reply, note.replies?.size ?: 0 > 0)
        holder.setGone(com.shifang.edu.R.id.recycler_view, note.media?.size ?: 0 > 0)
        holder.setGone(R.id.iv_top, note.is_top == 1 && !isMine)
        holder.setText(R.id.tv_name, note.nickname)
        holder.setText(R.id.tv_lecture_name, note.lecture_name)
        holder.setText(com.shifang.edu.R.id.tv_content, note.content)
        holder.setText(R.id.tv_like, note.like_num.toString())
        holder.setText(R.id.tv_time, DateUtil.formatSecondsWith(note.create_time, "MM-dd HH:mm"))
        holder.addOnClickListener(R.id.tv_like)
        holder.addOnClickListener(R.id.tv_del)
        holder.addOnClickListener(R.id.tv_share)
        setLikeState(holder.getView(R.id.tv_like), note.is_like)
        Glide.with(mContext).load(note.avatar_url)
                .apply(requestOptions.centerCrop().placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(holder.getView<ImageView>(com.shifang.edu.R.id.iv_avatar))
        // run skips a null list and leaves a recycled row's previous nested adapter in place; the
        // visibility flags set above keep that section hidden.
        note.media?.run { setupMedia(holder.getView(com.shifang.edu.R.id.recycler_view), this) }
        note.replies?.run { setupReplies(holder.getView(R.id.recycler_reply), this) }
    }

    private fun setupReplies(view: RecyclerView, list: List<DiscussMsg>) {
        view.adapter = StudyNoteReplyAdapter(list)
    }

    private fun setupMedia(view: RecyclerView, media: List<String>) {
        view.layoutManager = GridLayoutManager(mContext, 3)
        with(StudyNoteImageAdapter(media)) {
            // A tapped image passes its view, the whole media list and its index to the hosting
            // activity's previewImage.
            onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { _, view, position ->
                (mContext as ChannelDetailActivity).previewImage(view as ImageView, media as ArrayList<String>, position)
            }
            view.adapter = this
        }
    }

    fun setLikeState(view: TextView?, liked: Boolean) {
        val imageRes = if (liked) {
            view?.setTextColor(ContextCompat.getColor(view.context, R.color.weike_main_color_orange))
            R.drawable.icon_like_note
        } else {
            view?.setTextColor(ContextCompat.getColor(view.context, R.color.record_item_text_color))
            R.drawable.icon_dislike_note
        }
        val drawable = ContextCompat.getDrawable(mContext, imageRes)
        // setCompoundDrawables uses the drawable's bounds as they are, so they are first set to
        // its minimum size. For example, liked=true gives the orange text and icon_like_note, and
        // liked=false gives the record text colour and icon_dislike_note.
        drawable!!.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
        view?.setCompoundDrawables(drawable, null, null, null)
        view?.compoundDrawablePadding = ScreenUtil.dp2px(5f)
    }

    /**
     * A null result leaves the rows unchanged; otherwise discusses replaces the data and footers
     * are removed.
     */
    fun setNewDiscusses(list: StudyNoteMsgList?) {
        list?.apply {
            this@StudyNoteAdapter.setNewData(discusses)
            removeAllFooterView()
        }
    }
}
