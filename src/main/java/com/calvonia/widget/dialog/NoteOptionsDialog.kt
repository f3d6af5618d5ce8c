/*
 * Shows a bottom sheet of actions for one note: delete, delete and block, or cancel. Each action
 * button opens a confirmation dialog and then closes the sheet. Only the confirmation's positive
 * button calls NoteListHelper with the note and its type, so nothing is deleted until the user
 * confirms.
 */
package com.calvonia.widget.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import com.calvonia.R
import com.calvonia.classroom.helper.NoteListHelper
import com.calvonia.classroom.model.NoteModel
import com.widget.dialog.CustomDialog

class NoteOptionsDialog(
    private val context: Context,
    private val type: String,
    private val item: NoteModel,
    private var noteListHelper: NoteListHelper
) : View.OnClickListener {
    /**
     * Built during construction, so the sheet's buttons are wired before show() can be called.
     */
    private val dialog: BottomSheetDialog = createDialog(context)

    private fun createDialog(context: Context): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_note_delete_buttom_case, null)
        dialog.setContentView(view)
        view.findViewById<View>(R.id.tv_delete_note).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_delete_note_and_block).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener(this)
        return dialog
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The confirmation is shown first and the sheet closed afterwards, leaving only the
     * confirmation on screen for the user to answer.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_delete_note -> {
                showDeleteConfirm()
                dismiss()

            }
            R.id.tv_delete_note_and_block -> {
                showDeleteAndBlockConfirm()
                dismiss()
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }

    private fun showDeleteConfirm() {
        CustomDialog.Builder(context)
            .setTitle("温馨提示")
            .setContent("确定要删除吗？")
            .setNegativeText(R.string.cancel)
            .setPositiveText(R.string.delete)
            .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
            .setPositiveListener { _, _ ->
                noteListHelper.deleteNote(type, item)
            }.show()
    }

    private fun showDeleteAndBlockConfirm() {
        CustomDialog.Builder(context)
            .setTitle("温馨提示")
            .setNegativeText(R.string.cancel)
            .setPositiveText(R.string.delete)
            .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
            .setPositiveListener { _, _ ->
                noteListHelper.deleteNote(type, item)
                // Runs right after deleteNote on the same item, so one confirmation issues both
                // the note deletion and the block request.
                noteListHelper.deleteAndBlockAccount(item)
            }.show()
    }
}
