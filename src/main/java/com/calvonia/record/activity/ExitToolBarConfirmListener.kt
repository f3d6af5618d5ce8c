/*
 * A single shared dialog button listener; a click does no further handling of any kind.
 */
package com.calvonia.record.activity

import com.widget.dialog.CustomDialog

internal object ExitToolBarConfirmListener : CustomDialog.ButtonClickListener {

  override fun onClick(dialog: CustomDialog?, s: String?) {
    //不做任何其他处理
  }
}
