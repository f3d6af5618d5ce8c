/*
 * Groups the digits of a phone number in editText as 3, 4 and the rest, separated by spaces, so
 * 13812345678 shows as 138 1234 5678. onTextChanged picks a path by how many characters were just
 * added: zero or one rebuilds the text from its digits and moves the cursor to the end, while
 * larger inserts run formatPhoneDigitsAt. setText re-enters this watcher, and text that is already
 * grouped comes back unchanged from formatPhoneDigitsAt, which ends the recursion.
 */
package com.calvonia.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class SpacedPhoneTextWatcher(private val context: Context, private val editText: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.isNullOrEmpty()){
            return
        }
        when(count){
            1, 0 -> formatPhoneDigits(s)
            else -> formatPhoneDigitsAt(s, start, before)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun formatPhoneDigits(s: CharSequence) {
        val strInput = editText.text.toString().replace(" ", "")

        when(strInput.length){
            //不超过 3 位时，若输入内容长度为 4，则去掉多余的空格
            in -1..3 -> { if(s.toString().length == 4) editText.setText(strInput) }
            //当在后面加数字时，前面部分自动添加空格
            in 4..7 -> editText.setText("${strInput.substring(0,3)} ${strInput.substring(3, strInput.length)}")
            //当在后面加数字时，前面部分自动添加空格
            in 7..20 -> editText.setText("${strInput.substring(0,3)} ${strInput.substring(3,7)} ${strInput.substring(7, strInput.length)}")
        }
        //把光标总是移到最后
        editText.setSelection(editText.text.toString().length)
    }

    private fun formatPhoneDigitsAt(s: CharSequence, start: Int, before: Int) {
        val out = StringBuilder()
        for (i in s.indices) {
            // Characters at indices 3 and 8 are kept even when they are spaces, and other spaces
            // are dropped. When out reaches 4 or 9 characters ending in a digit, a space goes
            // before that digit, so 13812 becomes 138 12.
            if (i == 3 || i == 8 || s[i] != ' ') {
                out.append(s[i])
                if (out.length == 4 || out.length == 9) {
                    if (out[out.length - 1] != ' ') {
                        out.insert(out.length - 1, ' ')
                    }
                }
            }
        }
        if (out.toString() != s.toString()) {
            editText.setText(out.toString())

            //把光标总是移到最后
            editText.setSelection(out.toString().length)
        }
    }
}
