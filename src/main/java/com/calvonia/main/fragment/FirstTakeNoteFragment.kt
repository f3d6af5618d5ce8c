/*
 * Shows a titleless, cancelable dialog with a tip sentence whose bracketed menu path is drawn in
 * black, and closes it when the go button is tapped. onCreate applies the no-title style before
 * the dialog is built, onCreateDialog marks it cancelable, and onCreateView inflates the layout
 * and wires up the text and the button.
 */
package com.calvonia.main.fragment

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R

class FirstTakeNoteFragment : DialogFragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(): FirstTakeNoteFragment {
            return FirstTakeNoteFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = true
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = inflater.inflate(R.layout.dialog_fragment_first_take_note, container, false)
        // The span bounds count characters: index 3 is the opening 「 and index 15 is the closing
        // 」. The end index 16 is exclusive, so only the bracketed path is coloured.
        val spannable = SpannableString("可以在「个人中心 - 我的笔记」中查看和管理笔记")
        // Highlight the 「…」 location in black
        spannable.setSpan(ForegroundColorSpan(Color.BLACK), 3, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        val tipsTv: TextView = activity.findViewById(com.shifang.edu.R.id.tv_tips)
        tipsTv.text = spannable
        val goTv: TextView = activity.findViewById(com.shifang.edu.R.id.tv_go)
        goTv.setOnClickListener {
            dismiss()
        }
        return activity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
