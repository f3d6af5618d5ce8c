package com.calvonia.lecture.adapter

import android.app.Activity
import android.graphics.Color
import android.support.v4.view.GestureDetectorCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.channel.fragment.TextEnlargeDialogView
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.Lecturer
import com.calvonia.util.DownGestureListener
import com.calvonia.util.GestureTouchListener

/**
 * 直播消息列表适配器
 *
 * The message list of the two live video screens: the lecturers' messages (from "message") and
 * the students' comments (from "discuss"), each shown as "name: text". Messages of the
 * lecturers are tagged; a double tap on a row enlarges its text. The screen tells the adapter
 * whether the viewer is a lecturer or a manager, which decides whether a tap on a row
 * opens the message management.
 */
class MsgAndDiscussAdapter(data: MutableList<IMMessage>) : WeikeQuickAdapter<IMMessage, BaseViewHolder>(R.layout.item_live_msg_and_discuss, data) {

    /**
     * Account ids of the lecturers, whose messages get the lecturer tag.
     */
    private val lecturersId: HashSet<Int> by lazy(LecturersIdSetDefault)

    private var lecturerViewer = false
    private var manager = false

    /**
     * The enlarged text on screen, so a new double tap replaces it instead of stacking another.
     */
    private var textEnlargeView: TextEnlargeDialogView? = null

    override fun convert(helper: BaseViewHolder?, item: IMMessage?) {
        if (helper == null || item == null) {
            return
        }
        val name = item.account?.nickname ?: ""
        val isLecturer = item.account != null && lecturersId.contains(item.account.id)
        val prefix = if (isLecturer) "[讲师] $name：" else "$name："
        val text = SpannableStringBuilder(prefix).append(contentText(item))
        text.setSpan(ForegroundColorSpan(if (isLecturer) Color.parseColor("#FFFFB74D") else Color.parseColor("#FFB3E5FC")),
                0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textView = helper.getView<TextView>(R.id.tv_content)
        textView.text = text
        val activity = mContext as? Activity ?: return
        val detector = GestureDetectorCompat(mContext, DownGestureListener())
        detector.setOnDoubleTapListener(TextViewDoubleTapEnlarger(textView, activity, this))
        textView.setOnTouchListener(GestureTouchListener(detector))
    }

    /**
     * Text messages show their text; other kinds show what they are.
     */
    private fun contentText(item: IMMessage): String = when (item.type) {
        "text" -> item.content?.toString() ?: ""
        "image" -> "[图片]"
        "audio" -> "[语音]"
        "video" -> "[视频]"
        else -> item.content as? String ?: "[消息]"
    }

    fun setLecturers(lecturers: List<Lecturer>?) {
        lecturersId.clear()
        lecturers?.forEach { lecturer -> lecturer.account?.let { lecturersId.add(it.id) } }
        notifyDataSetChanged()
    }

    fun setLecturerViewer(lecturerViewer: Boolean) {
        this.lecturerViewer = lecturerViewer
    }

    fun isLecturerViewer(): Boolean = lecturerViewer

    fun setManager(manager: Boolean) {
        this.manager = manager
    }

    fun isManager(): Boolean = manager

    fun setTextEnlargeView(view: TextEnlargeDialogView) {
        if (textEnlargeView !== view) {
            textEnlargeView?.hide()
        }
        textEnlargeView = view
    }
}
