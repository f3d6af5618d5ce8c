/*
 * Binds a draggable list of UploadRecord rows whose titles can be edited in place, each with a
 * live character counter and a clear button. Each bind attaches a WordCountWatcher, which strips
 * line breaks, updates the counter and clear button, and writes the trimmed text back into the
 * record. Each bind also attaches a ClearClickListener that empties the field. setPurchaseRequired
 * changes the course-type label on every row by rebinding them all.
 */
package com.calvonia.record.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.record.model.UploadRecord
import com.util.string.SpanStringUtil

class EditCreateLectureAdapter(date: List<UploadRecord>) : BaseItemDraggableAdapter<UploadRecord, BaseViewHolder>(R.layout.item_edit_create_view, date) {
    /**
     * The counter is highlighted once the title reaches this many characters.
     */
    private val maxWordCount: Int = 40
    private var isPurchaseRequired = false

    override fun convert(holder: BaseViewHolder, item: UploadRecord?) {
        convertItem(holder, item as UploadRecord)
    }

    protected fun convertItem(helper: BaseViewHolder, item: UploadRecord) {
        val tvWordsCount: TextView = helper.getView(com.shifang.edu.R.id.tv_words_count)
        val courseType = if (isPurchaseRequired) "必须购买专栏" else "免费课"
        // The delete icon is only registered as a child click, so taps reach whoever listens for
        // the adapter's child clicks.
        helper.setText(R.id.tv_course_type, courseType)
            .setText(R.id.tv_course_ware, item.audioName)
            .addOnClickListener(R.id.iv_del)

        val editTitle: EditText = helper.getView(R.id.edit_title)
        val btnCleanAll: View = helper.getView(com.shifang.edu.R.id.btn_clean_all)
        btnCleanAll.setOnClickListener(ClearClickListener(btnCleanAll, editTitle, this, helper, tvWordsCount, item))
        // The tag records which record this EditText shows. The watcher from an earlier bind is
        // removed before a new one is added, and afterTextChanged writes the title only when the
        // watcher's record URL equals the tag.
        editTitle.tag = item.getAudioUrl()
        (editTitle.getTag(R.id.edit_title) as? TextWatcher)?.let { editTitle.removeTextChangedListener(it) }
        val watcher = WordCountWatcher(editTitle, btnCleanAll, this, helper, tvWordsCount, item)
        editTitle.setTag(R.id.edit_title, watcher)
        editTitle.addTextChangedListener(watcher)
        // Set after the watcher is attached, so the watcher runs on the bound title and the
        // counter and clear button match it.
        helper.setText(R.id.edit_title, item.getTitle())

    }

    private class ClearClickListener(
        private val btnCleanAll: View,
        private val editTitle: EditText,
        private val adapter: EditCreateLectureAdapter,
        private val holder: BaseViewHolder,
        private val tvWordsCount: TextView,
        private val record: UploadRecord
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Emptying the text also runs the watcher, which writes an empty title into the record
            // while the tag still matches.
            editTitle.setText("")
            btnCleanAll.visibility = View.INVISIBLE
            tvWordsCount.text = "0/40"
        }
    }

    private class WordCountWatcher(
        private val editTitle: EditText,
        private val btnCleanAll: View,
        private val adapter: EditCreateLectureAdapter,
        private val holder: BaseViewHolder,
        private val tvWordsCount: TextView,
        private val record: UploadRecord
    ) : TextWatcher {

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            // A line break is removed by setting the text again. That runs this watcher once more
            // with the cleaned text, and the cursor is moved to the end.
            if (text.toString().contains("\n")) {
                val singleLine = text.toString().replace("\n".toRegex(), "");
                editTitle.setText(singleLine)
                editTitle.setSelection(singleLine.length)
            }
            if (text == null || text.isEmpty()) {
                btnCleanAll.visibility = View.INVISIBLE
                tvWordsCount.text = "0/40"
                return
            }

            // For example, 12 characters show "12/40" in plain text, while 41 characters show
            // "41/40" with "41" highlighted.
            val textCountNum = "${text.length}/40"
            btnCleanAll.visibility = View.VISIBLE;
            //输入字数超过最大值的时段处理
            if (text.length >= adapter.maxWordCount) {
                tvWordsCount.text =
                    SpanStringUtil.highlight(
                        adapter.mContext, textCountNum, "${text.length}",
                        R.color.weike_tab_layout_indicator_color
                    )
            } else {
                tvWordsCount.text = textCountNum;
            }
        }

        override fun afterTextChanged(editable: Editable?) {
            if (editTitle.tag == record.getAudioUrl()) {
                // Stored trimmed, so leading or trailing spaces stay in the field but not in the
                // record.
                record.setTitle(editable.toString().trim());
            }
        }
    }


    fun setPurchaseRequired(value: Boolean) {
        // Every row is rebound because convertItem reads the flag for each course-type label.
        isPurchaseRequired = value
        notifyDataSetChanged()
    }

}
