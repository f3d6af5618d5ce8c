/*
 * A shared, stateless dialog button listener that ignores the click completely.
 */
package com.calvonia.record.activity

import com.widget.dialog.CustomDialog

internal object SaveConfirmListener : CustomDialog.ButtonClickListener {
  override fun onClick(dialog: CustomDialog?, s: String?) {
    //不作任何处理
  }
}
