package com.calvonia.lecture.page

import com.widget.dialog.CustomDialog

/**
 * Stateless dialog click listener. Dismisses whatever [CustomDialog]
 * called it.
 */
internal object DismissClickListener : CustomDialog.ButtonClickListener {
    /**
     * The which argument is ignored, so every button only dismisses.
     */
    override fun onClick(dialog: CustomDialog, which: String?) {
        dialog.dismiss()
    }
}
