/*
 * Binds an editable list of choice strings to text fields. Each edit is written back into the
 * adapter's data at the row's current position, and the listener is told whether that field is now
 * empty. The first two rows get a different hint from later rows. hasEnoughChoices checks for at
 * least two non-empty entries, and resetToDefaultChoices replaces the list with two blank entries.
 */
package com.calvonia.classroom.adapter

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R

class AddChoiceAdapter(dataList: ArrayList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_choice, dataList) {

    override fun convert(baseViewHolder: BaseViewHolder, item: String?) {
        bindChoice(baseViewHolder, item)
    }

    protected fun bindChoice(holder: BaseViewHolder?, text: String?) {
        if (holder == null) {
            return
        }
        val editText: EditText? = holder.getView(R.id.et_answer)
        // The first two choices are required, the rest are hidden when left empty
        editText?.let { it.setHint(
                if (holder.adapterPosition < 2) {
                    "输入第" + (holder.adapterPosition + 1) + "个选项内容，最多30个字"
                } else {
                    "输入第" + (holder.adapterPosition + 1) + "个选项内容，不填则隐藏"
                }
        ) }

        val answerInput: EditText? = holder.getView(R.id.et_answer)
        // The previous binding's watcher is kept as a view tag and removed before setText. Without
        // this, a recycled field would keep writing into its old row, and setText would fire that
        // stale watcher.
        answerInput?.let { (it.getTag(R.id.et_answer) as? TextWatcher)?.let { old -> it.removeTextChangedListener(old) }
                it.setText(text)
                val watcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // The position is read when the edit happens, not when the row was bound,
                        // so the write goes to the row the holder shows now.
                        data[holder.adapterPosition] = s?.toString()
                        if(changeListener!=null){
                            // Reports true for null or empty text; for example, clearing the third
                            // field calls onChanged(2, true).
                            changeListener!!.onChanged(holder.adapterPosition,s.isNullOrEmpty())
                        }
                    }
                }
                it.addTextChangedListener(watcher)
                it.setTag(R.id.et_answer, watcher) }
    }

    var changeListener:OnEmptyChangeListener?=null

    fun hasEnoughChoices():Boolean{
        var count = 0
        for (s in data) {
            // For example, ["a", "", "b"] counts 2 and returns true, while the two blanks left by
            // resetToDefaultChoices count 0.
            if(s.isNotEmpty()) count++
        }
        return count>=2
    }

    fun resetToDefaultChoices(){
        setNewData(ArrayList<String>().apply {
            add("")
            add("")
        })
    }


    interface OnEmptyChangeListener{
        fun onChanged(index:Int,isEmpty:Boolean)
    }
}
