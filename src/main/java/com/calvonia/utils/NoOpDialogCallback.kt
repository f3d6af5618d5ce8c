/*
 * Dialog custom-view callback that does nothing with the inflated view.
 */
package com.calvonia.utils

import android.view.View
import com.widget.dialog.CustomDialog

internal object NoOpDialogCallback : CustomDialog.CustomViewCallback {
    override fun onCustomView(dialog: CustomDialog, view: View) {}
}
