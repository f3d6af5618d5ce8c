/*
 * A shared dialog button listener whose click handler does nothing at all.
 */
package com.calvonia.record.activity

import com.widget.dialog.CustomDialog

internal object ExitSplitModeConfirmListener : CustomDialog.ButtonClickListener {
  override fun onClick(dialog: CustomDialog?, s: String?) {
  }
}
