/*
 * Positive-button handler that tries to open the system notification settings for this app and
 * records whether launching succeeded.
 */
package com.calvonia.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.calvonia.MTA
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

internal class OpenSettingsClickListener(private val context: Context) : CustomDialog.ButtonClickListener {
    override fun onClick(dialog: CustomDialog?, s: String?) {
        var ok = true
        try {
            val intent = Intent()
            // Android O and later have a dedicated app-notification settings screen; older
            // versions fall back to the app details page addressed by a package URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.applicationInfo.uid)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context.packageName, null)
            }
            // Needed because the context may not be an Activity, and starting an activity from
            // other contexts requires a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ok = false
            ToastUtil.showWarning(context, "打开系统设置界面失败，请您手动去设置界面开启")
        } finally {
            // Runs on success or failure, sending ok as the string "true" or "false".
            MTA.trackEventWithParams("click_open_notify_dialog_ok",
                    hashMapOf(
                            ("ok" to ok.toString())
                    )
            )
        }
    }

}
