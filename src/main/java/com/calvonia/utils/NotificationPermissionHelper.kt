/*
 * Prompts the user to enable notifications when the system reports them disabled for this app,
 * through a custom dialog whose positive button opens settings.
 */
package com.calvonia.utils

import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.widget.dialog.CustomDialog

class NotificationPermissionHelper {

    companion object NotificationDialog {
        @JvmStatic
        @JvmOverloads
        fun showDialog(context: Context, title: String = context.getString(R.string.dialog_open_notification_title_normal)) {
            val compat = NotificationManagerCompat.from(context)
            val enabled = compat.areNotificationsEnabled()
            if (!enabled) {
                // Non-BaseActivity contexts always get the dialog; a BaseActivity gets it only
                // while its isResume flag is true.
                if (context !is BaseActivity || context.isResume) {
                    CustomDialog.Builder(context)
                        .setTitle(title)
                        .setCustomView(R.layout.dialog_custom_open_notify, NoOpDialogCallback)
                        .setPositiveText(R.string.go_to_open_notification)
                        .setPositiveListener(OpenSettingsClickListener(context))
                        .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                        .show()
                    // Recorded only when the dialog was actually shown.
                    MTA.trackEvent("ev_show_open_notify_dialog")
                }
            }
        }
    }
}
