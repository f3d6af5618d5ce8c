/*
 * Renders discussion entries, each with author, avatar, content, time, like count, an optional
 * image grid and an optional nested list of replies. The constructor's isMine flag decides which
 * controls show: delete and the hand-pick badge for the user's own entries, the like counter for
 * others' entries or filtered ones. Every bind builds fresh child adapters for the image grid and
 * the replies. A reply can be deleted through a confirm dialog, but only after
 * setClickEnabled(true); the deletion goes through LectureActionHelper with the id from
 * setLectureId. updateDiscusses replaces the whole list.
 */
package com.calvonia.lecture.adapter

import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.model.DiscussModel
import com.calvonia.lecture.model.DiscussMsgList
import com.calvonia.widget.dialog.RecordDeleteDialog
import com.util.display.DateUtil
import com.util.display.ScreenUtil

class DiscussAdapter(data: List<DiscussModel>,
                     private val isMine: Boolean = false) : WeikeQuickAdapter<DiscussModel, BaseViewHolder>(R.layout.item_study_note_view, data) {

    /**
     * Built on the first reply tap and shared by all rows.
     */
    private val deleteDialog: RecordDeleteDialog by lazy {
        RecordDeleteDialog(mContext)
    }
    /**
     * False by default, so reply taps do nothing until the owner enables them.
     */
    private var clickEnabled = false
    /**
     * Stays -1 until setLectureId is called, and is passed as-is to the delete call.
     */
    private var lectureId = -1

    override fun convert(helper: BaseViewHolder?, item: DiscussModel?) {
        bindItem(helper, item)
    }

    protected fun bindItem(holder: BaseViewHolder?,
                           data: DiscussModel?) {
        if (data == null || holder == null) {
            return
        }
        // The flag given to setGone means visible. For example, an own entry that is filtered
        // shows delete and the hand-pick badge and keeps the like counter.
        holder.setGone(R.id.tv_del, isMine)
        holder.setGone(R.id.iv_hand_pick, isMine && data.isIs_filtered)
        holder.setGone(R.id.tv_like, !isMine || data.isIs_filtered)
        // The reply block and image grid show only for non-empty lists; a null list counts as size
        // 0.
        holder.setGone(R.id.ll_reply, (data.replies?.size ?: 0) > 0)
        holder.setGone(com.shifang.edu.R.id.recycler_view, (data.medias?.size ?: 0) > 0)
        holder.setGone(R.id.iv_top, data.isIs_top && !isMine)
        holder.setGone(R.id.tv_lecture_name, false)
        holder.setText(R.id.tv_name, data.account.nickname)
        holder.setText(com.shifang.edu.R.id.tv_content, data.content)
        holder.setText(R.id.tv_like, data.like_count.toString())
        // Formats the millisecond timestamp as month-day and hour:minute.
        holder.setText(R.id.tv_time, DateUtil.formatMillis(data.timestamp, "MM-dd HH:mm"))
        holder.addOnClickListener(R.id.tv_like)
        holder.addOnClickListener(R.id.tv_del)
        holder.addOnClickListener(R.id.tv_share)
        setLikeState(holder.getView(R.id.tv_like), data.isIs_liked)
        Glide.with(mContext)
                .load(data.account.avatar_url)
                .apply(requestOptions.centerCrop()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(holder.getView<ImageView>(com.shifang.edu.R.id.iv_avatar))
        // Only a non-null media list sets up the grid and its touch forwarding.
        data.medias?.let {
            val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
            setupMedia(recyclerView, it)
            // forward touches on the image grid to the item view
            holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)?.setOnTouchListener { _, event ->
                holder.itemView.onTouchEvent(event)
            }
        }
        data.replies?.let {
            val recyclerView = holder.getView<RecyclerView>(R.id.recycler_reply)
            // This row's data index is captured now and used later to redraw the row once its last
            // reply is deleted.
            setupReplies(recyclerView, it, holder.layoutPosition - headerLayoutCount)
        }
    }

    private fun setupReplies(view: RecyclerView, list: List<DiscussModel>, index: Int) {
        val replyAdapter = DiscussReplyAdapter(list)
        replyAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, clickedView: View?, position: Int) {
                if (!clickEnabled) {
                    return
                }
                // Only the dialog result 1 deletes; any other value leaves the reply in place.
                deleteDialog.showWithListener { reason ->
                    if (reason == 1) {
                        // The lambda removes the reply from the nested adapter. When none are
                        // left, the parent row is rebound, and the size check then hides the reply
                        // block.
                        LectureActionHelper.deleteDiscuss(mContext, lectureId, replyAdapter.getItem(position)!!) {
                            replyAdapter.remove(position)
                            if (replyAdapter.itemCount == 0) {
                                view.let {
                                    // 更新itemView 隐藏该replyView
                                    notifyItemChanged(index)
                                }
                            }
                        }
                    }
                }
            }
        }
        view.adapter = replyAdapter
    }

    /**
     * Liked shows the orange color with the like icon; not liked shows the normal item color with
     * the other icon.
     */
    fun setLikeState(v: TextView?, isLiked: Boolean) {
        val drawable = if (isLiked) {
            v?.setTextColor(ContextCompat.getColor(v.context, R.color.weike_main_color_orange))
            ContextCompat.getDrawable(mContext, R.drawable.icon_like_note)
        } else {
            v?.setTextColor(ContextCompat.getColor(v.context, R.color.record_item_text_color))
            ContextCompat.getDrawable(mContext, R.drawable.icon_dislike_note)
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they are set here to its
        // minimum size; the `!!` throws if the resource cannot be loaded.
        drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        v?.setCompoundDrawables(drawable, null, null, null)
        v?.compoundDrawablePadding = ScreenUtil.dp2px(5f)

    }

    /**
     * A null model or null discusses list leaves the current data untouched. Otherwise the data is
     * replaced and every footer view is removed.
     */
    fun updateDiscusses(model: DiscussMsgList?) {
        val list = model?.discusses
        if (list != null) {
            setNewData(list)
            removeAllFooterView()
        }
    }

    private fun setupMedia(recyclerView: RecyclerView, images: List<String>) {
        // Nested scrolling is off so the outer list handles the scroll; images are laid out three
        // per row.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = GridLayoutManager(mContext, 3)
        val adapter = DiscussImageAdapter(images)
        // A tap on an image sends the full image list and the tapped index to the hosting
        // activity's previewImage.
        adapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?,
                                          view: View?,
                                          position: Int) {
                (mContext as RecordLectureV2Activity).previewImage(images as ArrayList<String>, position)
            }

        }

        recyclerView.adapter = adapter
    }

    /**
     * Controls whether tapping a reply opens the delete dialog.
     */
    fun setClickEnabled(clickEnabled: Boolean) {
        this.clickEnabled = clickEnabled
    }

    fun setLectureId(lectureId: Int) {
        this.lectureId = lectureId
    }


}
