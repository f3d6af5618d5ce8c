/*
 * Binds each reply's content text into the reply layout; other fields of the reply model are not
 * shown.
 */
package com.calvonia.lecture.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.lecture.model.DiscussModel

class DiscussReplyAdapter(data: List<DiscussModel>) : WeikeQuickAdapter<DiscussModel, BaseViewHolder>(R.layout.item_study_note_reply_view, data) {

    override fun convert(helper: BaseViewHolder?, item: DiscussModel?) {
        bindReply(helper, item)
    }

    protected fun bindReply(holder: BaseViewHolder?,
                            data: DiscussModel?) {
        // Rows with no holder or no reply bind nothing and keep whatever text the recycled view
        // had.
        if (data == null || holder == null) {
            return
        }
        holder.setText(com.shifang.edu.R.id.tv_content, data.content)
    }
}
