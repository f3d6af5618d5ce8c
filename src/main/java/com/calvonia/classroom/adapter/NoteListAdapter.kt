/*
 * Binds rows of a note list, each showing a note and, optionally, the class message it quotes:
 * text, an image or PPT slide, or a voice clip. convert first runs bindContent, which hides every
 * quoted-message view, and then shows only the one that fits msg_type. A position-keyed
 * SparseIntArray records which rows are excerpted or sent. updateSelection writes that array and
 * notifies with a Boolean payload, so onBindViewHolder refreshes only the send/excerpt button.
 * Voice rows share one lazily created AudioPlayer, which the host pauses or releases through
 * pauseMedia and stopMedia.
 */
package com.calvonia.classroom.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.SparseIntArray
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.classroom.helper.VoiceHolderPlayerListener
import com.calvonia.classroom.model.NoteModel
import com.calvonia.record.utils.AudioPlayer
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadSimpleImage
import com.calvonia.widget.view.GradientSeekBar
import com.util.display.ScreenUtil

class NoteListAdapter(
    context: Context,
    dataList: List<NoteModel>,
    isCanManage: Boolean,
    isFromListener: Boolean = false
) : BasePageStatusAdapter<NoteModel>(context, R.layout.item_note, dataList) {

    private val canManage = isCanManage
    private val isFromListener = isFromListener
    /**
     * One player serves every voice row, so starting a clip in one row drives the same instance
     * any other row is listening to; it is created on first use through the mediaUtils getter.
     */
    private val mediaUtilsHolder = lazy { AudioPlayer() }
    // position -> 1 once the note has been excerpted (or sent, when managing)
    private val excerptStatesHolder =
        lazy { SparseIntArray() }

    override fun convert(helper: BaseViewHolder?, item: NoteModel?) {
        if (helper == null || item == null) return
        bindContent(helper, item)
        // A row that refers to a message (non-empty msg_type and non-zero msg_id) but has no
        // content, ppt_url or small_ppt_url, including a null msg_info, gets only the
        // removed-reference hint. It skips the type-specific binding.
        if (item.msg_type != "" && item.msg_id != 0 && (item.msg_info?.content == null && item.msg_info?.ppt_url == null && item.msg_info?.small_ppt_url == null)) {
            bindReferenceHint(helper, item)
            return
        }
        when (item.msg_type) {
            "text" -> bindExcerptText(helper, item)
            "image", "ppt" -> bindExcerptImage(helper, item)
            "voice" -> bindVoiceMessage(helper, item)
            else -> bindDefault(helper, item)
        }
    }

    /**
     * Partial-update path: a non-empty payload comes from updateSelection, and only the
     * send/excerpt button and the excerpt count are refreshed instead of the whole row.
     */
    override fun onBindViewHolder(helper: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(helper, position, payloads)
        if (payloads.isEmpty()) {
            this.onBindViewHolder(helper, position)
            return
        }

        val noteModel = getData()[position]

        val tvSendOrExcerpt = helper.getView(R.id.tv_send_or_excerpt) as TextView
        tvSendOrExcerpt.text = getSendOrExcerptText(position)
        tvSendOrExcerpt.visibility = getVisibility(position, noteModel)
        tvSendOrExcerpt.alpha = getItemAlpha(position)
        // The payload is the Boolean passed to updateSelection, so a row just marked selected
        // disables its button.
        val isExcerpt = payloads[0] as Boolean
        tvSendOrExcerpt.isEnabled = !isExcerpt
        tvSendOrExcerpt.setCompoundDrawablesWithIntrinsicBounds(0, 0,getDrawableRes(position) , 0)
        if (!canManage) {
            val noteModel = getData()[position]
            // When viewers (not managers) excerpt a note, the shown count is raised by one
            // locally; a null count stays null and the label stays hidden.
            noteModel.excerpt_count = noteModel.excerpt_count?.inc()
            helper.setGone(R.id.tv_excerpt_count, (noteModel.excerpt_count ?: 0) > 0).
                setText(R.id.tv_excerpt_count, CountTextFormatter.formatLargeCount(noteModel.excerpt_count) + " 人摘抄")
        }
    }

    private fun bindDefault(holder: BaseViewHolder, data: NoteModel) {

    }

    private fun bindContent(holder: BaseViewHolder, data: NoteModel) {
        // States are keyed by list position, found here with indexOf. A model not in the list
        // gives -1, and SparseIntArray.get then returns the default 0, meaning not excerpted.
        val dataIndex = getData().indexOf(data)
        holder.setText(R.id.tv_name, data.account?.nickname)
            .setGone(R.id.tv_excerpt_count, (data.excerpt_count ?: 0) > 0)
            .setText(R.id.tv_excerpt_count, CountTextFormatter.formatLargeCount(data.excerpt_count) + " 人摘抄")
            .setText(R.id.tv_note, data.note_content)
            .setGone(R.id.iv_delete, canManage && !isFromListener)
            .setGone(R.id.iv_excerpt_mark, data.source_note_id != null && data.source_note_id != 0)
            .setEnabled(R.id.tv_send_or_excerpt, canManage && !isFromListener || excerptStates.get(dataIndex) == 0)
            .also {
                val tvSendOrExcerpt = it.getView<TextView>(R.id.tv_send_or_excerpt)
                tvSendOrExcerpt.text = getSendOrExcerptText(dataIndex)
                tvSendOrExcerpt.visibility = getVisibility(dataIndex, data)
                tvSendOrExcerpt.setTextColor(getTextColor(dataIndex))
                tvSendOrExcerpt.alpha = getItemAlpha(dataIndex)
                tvSendOrExcerpt.setCompoundDrawablesWithIntrinsicBounds(0, 0, getDrawableRes(dataIndex), 0)
                it.getView<ImageView>(com.shifang.edu.R.id.iv_avatar).loadAvatar(data.account?.avatar_url)
            }

        // A row counts as quoting a message when either msg_id is non-zero or msg_type is
        // non-empty. This is looser than the removed-reference test in convert.
        val isContainsExcerpt = data.msg_id != 0 || data.msg_type != ""

        val ivDelete: ImageView = holder.getView(R.id.iv_delete) as ImageView
        val tvSend: TextView = holder.getView(R.id.tv_send_or_excerpt) as TextView
        val tvShare: TextView = holder.getView(R.id.tv_share) as TextView

        // Holders are recycled, so the action row is re-anchored on every bind, below the quote
        // frame or directly below the note text.
        if (isContainsExcerpt) {
            alignBelowExcerpt(ivDelete, tvSend, tvShare)
        } else
            alignBelowNote(ivDelete, tvSend, tvShare)

        // Every quoted-message view is hidden here so a recycled holder never shows the previous
        // row's content. convert's type-specific bind, which runs after this, shows the right one.
        holder.setGone(R.id.fl_excerpt_content, isContainsExcerpt)
            .setGone(R.id.msg_container, false)
            .setGone(R.id.iv_excerpt, false)
            .setGone(R.id.tv_excerpt_content, false)
            .addOnClickListener(R.id.iv_delete)
            .addOnClickListener(R.id.tv_send_or_excerpt)
            .addOnClickListener(R.id.tv_share)
            .addOnClickListener(R.id.iv_excerpt)
    }

    private fun getItemAlpha(position: Int): Float = if (excerptStates.get(position) == 1) 0.5f else 1f

    private fun getTextColor(position: Int): Int {
        return if (excerptStates.get(position) == 1)
            ContextCompat.getColor(getAppContext(), R.color.classroom_note_excerpt)
        else Color.WHITE
    }

    private fun getVisibility(position: Int, data: NoteModel): Int {
        // Viewers don't get an excerpt button on their own notes, and managers see no send button
        // when opened from the listener side.
        if (!canManage && data.account_id == AppCache.getAccount().id)
            return View.GONE
        return if (canManage && isFromListener)
            View.GONE
        else
            View.VISIBLE
    }


    private fun getDrawableRes(position: Int): Int {
        return if (canManage)
            if (isExcerptSelected(position)) R.drawable.ic_note_send_selected else R.drawable.ic_note_send_normal
        else
            if (isExcerptSelected(position)) R.drawable.ic_note_excerpt_selected else R.drawable.ic_note_excerpt_normal
    }

    /**
     * Managers see send labels and others see excerpt labels; state 1 picks the done form of each.
     */
    private fun getSendOrExcerptText(position: Int): String {
        return if (canManage && excerptStates.get(position) == 0)
            "发送到课堂"
        else if (canManage && excerptStates.get(position) == 1)
            "已发送"
        else if (excerptStates.get(position) == 1)
            "已摘抄"
        else
            "摘抄"
    }

    /**
     * PPT references get a deleted-slide message; any other type gets a withdrawn-message one.
     */
    private fun bindReferenceHint(helper: BaseViewHolder, item: NoteModel) {
        helper
            .setGone(R.id.tv_excerpt_content, true)
            .setText(R.id.tv_excerpt_content, if (item.msg_type == "ppt") "该引用的 PPT 已被讲师删除" else "该引用的消息已被讲师撤回")

    }

    private fun bindExcerptImage(helper: BaseViewHolder, item: NoteModel) {
        val avatar = helper
            .setGone(R.id.iv_excerpt, true)
            .getView(R.id.iv_excerpt) as ImageView

        // An image message's content is preferred; for a PPT without content, ppt_url is used.
        val imageUrl = item.msg_info?.content ?: item.msg_info?.ppt_url

        avatar.loadSimpleImage(imageUrl)
    }

    private fun bindExcerptText(helper: BaseViewHolder, item: NoteModel) {
        helper
            .setGone(R.id.tv_excerpt_content, true)
            .setText(R.id.tv_excerpt_content, item.msg_info?.content)
    }

    private fun bindVoiceMessage(helper: BaseViewHolder, item: NoteModel) {
        helper
            .setGone(R.id.msg_container, true)
            .setText(R.id.msg_voice_duration, "${item.msg_info?.meta?.length}''")

        val msgContainer = helper.getView<View>(R.id.msg_container)
        val lp = msgContainer.layoutParams
        // A missing length is treated as 60 seconds, which gives the widest bubble.
        lp.width = getVoiceWidth((item.msg_info?.meta?.length ?: 60).toLong())
        msgContainer.layoutParams = lp

        val voiceSeekBar = helper.getView(R.id.msg_voice_seek_bar) as GradientSeekBar

        // The clip URL is stored on the seek bar's tag for later lookup by this view.
        voiceSeekBar.tag = item.msg_info?.content

        // The seek bar counts milliseconds; e.g. a 12 s clip gives max 12000. A missing length
        // gives 0.
        voiceSeekBar.max = (item.msg_info?.meta?.length ?: 0) * 1000
        val voiceHelper = VoiceHolderPlayerListener(mContext, helper, mediaUtils)
        // If the shared player is already on this clip, the new holder's listener is attached so a
        // recycled or rebound row keeps showing progress.
        if (mediaUtils.url == item.msg_info?.content) {
            mediaUtils.setListener(voiceHelper)
        }
        // Both the bubble and the status icon start, pause or resume this clip through the same
        // listener.
        helper.getView<View>(R.id.msg_container).setOnClickListener {
            mediaUtils.playOrToggle(item.msg_info?.content, voiceHelper)
        }
        helper.getView<View>(R.id.msg_voice_status).setOnClickListener {
            mediaUtils.playOrToggle(item.msg_info?.content, voiceHelper)
        }
    }

    private fun alignBelowExcerpt(vararg views: View) {
        views.forEach {
            (it.layoutParams as RelativeLayout.LayoutParams).apply {
                // The old BELOW rule is removed first so the two anchors never stack on the same
                // view; reassigning layoutParams makes the view lay out again.
                removeRule(RelativeLayout.BELOW)
                addRule(RelativeLayout.BELOW, R.id.fl_excerpt_content)
                it.layoutParams = this
            }
        }
    }

    private fun alignBelowNote(vararg views: View) {
        views.forEach {
            (it.layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.BELOW)
                addRule(RelativeLayout.BELOW, R.id.tv_note)
                it.layoutParams = this
            }
        }
    }

    /**
     * The length is clamped to 0..60 s and maps linearly to 120–240 before dp2px. For example, 30
     * s gives 120 + 30·120/60 = 180, and 90 s is clamped to 240.
     */
    private fun getVoiceWidth(length: Long): Int {
        var seconds = length

        if (seconds > 60) {
            seconds = 60
        } else if (seconds < 0) {
            seconds = 0
        }
        return ScreenUtil.dp2px(120 + seconds * 120 / 60f)
    }

    private fun isExcerptSelected(position: Int): Boolean = excerptStates.get(position) == 1

    /**
     * This and setExcerptItem both only store state 1 or 0 for the position and trigger the
     * payload refresh.
     */
    fun setSelectedItem(position: Int, selected: Boolean = true) {
        updateSelection(position, selected)
    }

    fun setExcerptItem(position: Int, excerpt: Boolean = true) {
        updateSelection(position, excerpt)
    }

    private fun updateSelection(position: Int, selected: Boolean) {
        // Out-of-range positions are ignored, so no state is stored for a row that doesn't exist.
        if (position < 0 || position >= data.size) {
            return
        }
        excerptStates.put(position, if (selected) 1 else 0)
        // Passing the Boolean as payload routes the redraw to the partial onBindViewHolder path.
        notifyItemChanged(position, selected)
    }

    /**
     * Meant for when the host is destroyed; the shared player is told through onHostDestroy.
     */
    fun stopMedia() {
        mediaUtils.onHostDestroy()
    }

    fun pauseMedia() {
        mediaUtils.pause()
    }

    private val mediaUtils: AudioPlayer
        get() = mediaUtilsHolder.value

    /**
     * The array is created on first access; unset positions read as 0.
     */
    private val excerptStates: SparseIntArray
        get() = excerptStatesHolder.value
}
