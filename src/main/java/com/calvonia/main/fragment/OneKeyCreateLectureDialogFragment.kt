/*
 * Shows a titleless, cancelable dialog where the user edits a lecture title and confirms it. A
 * caller may set title to prefill the field and sets listener to receive the result. The confirm
 * button's ConfirmClickListener reads the field through its fragment reference and either warns or
 * forwards the text, and the dialog does not dismiss itself on confirm.
 */
package com.calvonia.main.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calvonia.R
import com.util.toast.ToastUtil

class OneKeyCreateLectureDialogFragment : DialogFragment() {

    private var titleEdit: EditText? = null
    /**
     * Read only in onCreateView, so it must be set before the view is created to show up in the
     * field; an empty value leaves the field as inflated.
     */
    var title: String = ""

    companion object Factory {
        @JvmStatic
        fun newInstance(): OneKeyCreateLectureDialogFragment {
            return OneKeyCreateLectureDialogFragment()
        }
    }

    var listener: OnTitleConfirmListener? = null

    interface OnTitleConfirmListener {
        fun onTitleConfirmed(title: String?)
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

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = inflater.inflate(R.layout.dialog_one_key_create_lecture_edit_title, container, false)

        titleEdit = activity.findViewById(R.id.et_title)
        if (title.isNotEmpty()) {
            titleEdit?.setText(title)
        }
        val cancelBtn = activity.findViewById<TextView>(R.id.dialogNegative)
        // Hiding the cancel button leaves confirm as the only visible button, even though its
        // dismiss handler is still attached.
        cancelBtn.visibility = View.GONE
        cancelBtn.setOnClickListener {
            dismiss()
        }
        val confirmBtn = activity.findViewById<TextView>(R.id.dialogPositive)
        confirmBtn.setBackgroundResource(R.drawable.weike_dialog_btn_one_positive_selector)
        confirmBtn.text = "立即直播"
        confirmBtn.setOnClickListener(ConfirmClickListener(confirmBtn, this))
        return activity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ConfirmClickListener(private val button: TextView, private val fragment: OneKeyCreateLectureDialogFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Blank input, such as three spaces, trims to empty and is rejected with a warning
            // toast, and focus goes back to the field.
            if (fragment.titleEdit?.text.isNullOrEmpty() || fragment.titleEdit?.text?.toString()?.trim().isNullOrEmpty()) {
                ToastUtil.showWarning(button.context, "标题不能为空")
                fragment.titleEdit?.requestFocus()
            } else {
                // This branch runs only with non-empty text, so the listener gets the untrimmed
                // string; for example, " Intro " keeps its spaces.
                fragment.listener?.onTitleConfirmed(if (fragment.titleEdit?.text.isNullOrEmpty()) null else fragment.titleEdit?.text.toString())
            }
        }
    }
}
