/*
 * Shows a list of replies, writing each reply's content text into its row.
 */
package com.calvonia.channel.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.DiscussMsg

class StudyNoteReplyAdapter(data: List<*>) : WeikeQuickAdapter<Any, BaseViewHolder>(R.layout.item_study_note_reply_view, data) {
    override fun convert(holder: BaseViewHolder, item: Any) {
        // Items are typed Any, so anything that is not a DiscussMsg throws here.
        bindReply(holder, item as DiscussMsg)
    }

    protected fun bindReply(holder: BaseViewHolder?, msg: DiscussMsg?) {
        msg?.run {
            holder?.setText(com.shifang.edu.R.id.tv_content, msg.content)
        }
    }
}
