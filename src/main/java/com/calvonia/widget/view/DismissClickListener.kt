/*
 * Stateless button listener that closes whichever dialog was clicked and does nothing else.
 */
package com.calvonia.widget.view

import com.widget.dialog.CustomDialog

internal object DismissClickListener : CustomDialog.ButtonClickListener {
    override fun onClick(dialog: CustomDialog, text: String) {
        dialog.dismiss()
    }
}
