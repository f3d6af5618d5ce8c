/*
 * Decides whether the signed-in user (or user id 0 when signed out) must accept the service
 * agreement or privacy policy, shows a consent dialog that cannot be dismissed by tapping outside,
 * and records acceptance in preferences. Acceptance state uses per-user keys: a new-install flag
 * plus one "last accepted" timestamp per agreement. Each timestamp is compared with the update
 * time of the agreement in the app config. showAgreementDialog first migrates any older,
 * unsuffixed keys. It then picks one of three dialogs and attaches a view binder plus cancel and
 * confirm listeners. Only the confirm listeners write preferences; every listener finishes by
 * calling the caller's callback.
 */
package com.calvonia.account.agreement

import android.content.Context
import android.view.View
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.settings.activity.GeneralSettingWebActivity
import com.widget.dialog.CustomDialog
import kotlin.jvm.JvmStatic

class AgreementManager {


    companion object Helper {

        /**
         * Each of these keys gets the user id appended before it is read or written. The bare
         * names survive only as the older, user-independent keys that migration copies from.
         */
        private const val KEY_NEW_INSTALL = "key_new_install_for_agreement"
        private const val KEY_SERVICE_AGREEMENT = "key_service_agreement_last_update_time"
        private const val KEY_PRIVATE_AGREEMENT = "key_private_agreement_last_update_time"

        private const val USER_AGREEMENT_URL = "https://www.app.example/secondary/protocol.html"
        private const val USER_PRIVACY_URL = "https://www.app.example/secondary/privacy.html"

        /**
         * Returns 0 with no account, so every signed-out session shares keys such as
         * "key_new_install_for_agreement0".
         */
        fun getUserId(): Int {
            return AppCache.getAccount()?.id ?: 0
        }


        // 协议更新时间
        fun getTimeStamp(): Long {
            // Returns 0 when the config carries no agreement. A stored timestamp of 0 or more
            // never compares less than 0, so nothing counts as updated.
            return AppCache.getAppConfig().agreement?.update_time ?: 0L
        }


        @JvmStatic
        fun shouldShowAgreement(): Boolean {
            // Migration must run before the per-user flag is read. Otherwise a user who accepted
            // under the older key would read the default true and be treated as a new install
            // again.
            migrateAgreementKeys()
            return isNewInstall()
                    || isAnyAgreementUpdated()
        }

        private fun migrateAgreementKeys() {
            /*
            * 当非新安装时
            * 将 KEY_NEW_INSTALL 改到用户 ID
            * 将 KEY_SERVICE_AGREEMENT/KEY_PRIVATE_AGREEMENT 从 0 默认值改到用户 ID 上
            */
            if (!PreferenceHelper.getBoolean(KEY_NEW_INSTALL, true)) {
                // The older flag only reads false once acceptance was recorded. Removing it makes
                // later calls read the default true and skip this block, so the migration runs at
                // most once. Older timestamps of 0 mean nothing was stored and are not copied.
                PreferenceHelper.remove(KEY_NEW_INSTALL)
                PreferenceHelper.putBoolean(KEY_NEW_INSTALL + getUserId(), false)
                PreferenceHelper.getLong(KEY_SERVICE_AGREEMENT, 0).takeIf { it != 0L }
                    ?.let { PreferenceHelper.putLong(KEY_SERVICE_AGREEMENT + getUserId(), it) }
                PreferenceHelper.getLong(KEY_PRIVATE_AGREEMENT, 0).takeIf { it != 0L }
                    ?.let { PreferenceHelper.putLong(KEY_PRIVATE_AGREEMENT + getUserId(), it) }
            }
        }

        @JvmStatic
        fun showAgreementDialog(context: Context, doNegative: () -> Unit, doPositive: () -> Unit): Boolean {
            // Returns false without showing anything. Otherwise each reason shouldShowAgreement
            // can be true has a branch below, so one dialog is shown and the method returns true.
            if (!AgreementManager.shouldShowAgreement()) {
                return false
            }
            // A new install shows the combined dialog covering both agreements. Privacy is checked
            // before service. Both update checks need the config URL to equal a different
            // constant, so at most one of them can be true.
            if (isNewInstall()) {
                val agreementTextStr = context.getString(R.string.weike_dialog_base_new_install_all_content)
                CustomDialog.Builder(context)
                    .setTitle(R.string.weike_dialog_base_all_title)
                    .setNegativeText(R.string.weike_dialog_base_agreemnt_cancel)
                    .setPositiveText(R.string.weike_dialog_base_agreemnt_agree)
                    .setNegativeListener(NewInstallCancelListener(doNegative))
                    .setPositiveListener(NewInstallConfirmListener(doPositive))
                    .setCustomView(R.layout.weike_dialog_layout_private, NewInstallViewBinder(agreementTextStr, context))
                    .setCancelableAndOutside(false)
                    .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                    .show()
            } else if (isPrivacyAgreementUpdated()) {
                // The agreement title fills the placeholder in the shared "agreement changed"
                // text.
                val agreementTextStr = context.getString(R.string.weike_dialog_base_aip_content, "《隐私政策》")
                CustomDialog.Builder(context)
                    .setTitle(R.string.weike_dialog_base_agreement_change_title)
                    .setNegativeText(R.string.weike_dialog_base_agreemnt_cancel)
                    .setPositiveText(R.string.weike_dialog_base_agreemnt_agree)
                    .setNegativeListener(PrivacyCancelListener(doNegative))
                    .setPositiveListener(PrivacyConfirmListener(doPositive))
                    .setCustomView(R.layout.weike_dialog_layout_private, PrivacyViewBinder(agreementTextStr, context))
                    .setCancelableAndOutside(false)
                    .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                    .show()
            } else if (isServiceAgreementUpdated()) {
                val agreementTextStr = context.getString(R.string.weike_dialog_base_aip_content, "《示例平台服务协议》")
                CustomDialog.Builder(context)
                    .setTitle(R.string.weike_dialog_base_agreement_change_title)
                    .setNegativeText(R.string.weike_dialog_base_agreemnt_cancel)
                    .setPositiveText(R.string.weike_dialog_base_agreemnt_agree)
                    .setNegativeListener(ServiceCancelListener(doNegative))
                    .setPositiveListener(ServiceConfirmListener(doPositive))
                    .setCustomView(R.layout.weike_dialog_layout_private, ServiceViewBinder(agreementTextStr, context))
                    .setCancelableAndOutside(false)
                    .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                    .show()
            }
            return true
        }

        /**
         * A missing flag for this user id reads as true, which means the user has not accepted
         * yet.
         */
        fun isNewInstall() = PreferenceHelper.getBoolean(KEY_NEW_INSTALL + getUserId(), true)

        // 隐私政策或服务协议是否有更新
        fun isAnyAgreementUpdated(): Boolean {
            return isPrivacyAgreementUpdated() || isServiceAgreementUpdated()
        }

        fun isPrivacyAgreementUpdated(): Boolean {
            val isPrivate: Boolean = AppCache.getAppConfig()?.agreement?.url == USER_PRIVACY_URL
            if (isPrivate) {
                // A missing stored value defaults to the current time, so only an update time
                // later than now would count as updated. Example: stored 1000 and update_time 2000
                // gives true. After confirm stores 2000, 2000 < 2000 is false and the dialog stops
                // appearing.
                return PreferenceHelper.getLong(KEY_PRIVATE_AGREEMENT + getUserId(), System.currentTimeMillis()) < getTimeStamp()
            }
            return false
        }

        fun isServiceAgreementUpdated(): Boolean {
            val isService: Boolean = AppCache.getAppConfig()?.agreement?.url == USER_AGREEMENT_URL
            if (isService) {
                return PreferenceHelper.getLong(KEY_SERVICE_AGREEMENT + getUserId(), System.currentTimeMillis()) < getTimeStamp()
            }
            return false
        }

        fun openPrivacyPolicy(context: Context) {
            GeneralSettingWebActivity.goWhichSetting(context, GeneralSettingWebActivity.TYPE_PRIVACY_AGREEMENT)
        }

        fun openServiceAgreement(context: Context) {
            GeneralSettingWebActivity.goWhichSetting(context, GeneralSettingWebActivity.TYPE_SERVICE_AGREEMENT)
        }

    }

    class NewInstallViewBinder(private val string: String, private val context: Context) : CustomDialog.CustomViewCallback {
        override fun onCustomView(dialog: CustomDialog?, customView: View) {
            val dialogAgreement = customView.findViewById<TextView>(R.id.dialogAgreement)
            val dialogAgreement2 = customView.findViewById<TextView>(R.id.dialogAgreement2)
            val content = customView.findViewById<TextView>(com.shifang.edu.R.id.tv_content)
            content.text = string

            // Shows the second link row so this one dialog links to both agreements.
            val second_btn = customView.findViewById<View>(R.id.ll_link_second)
            second_btn.visibility = View.VISIBLE

            dialogAgreement2.text = "《隐私政策》"
            dialogAgreement2.setOnClickListener {
                Helper.openPrivacyPolicy(context)
            }

            dialogAgreement.text = "《示例平台服务协议》"
            dialogAgreement.setOnClickListener {
                Helper.openServiceAgreement(context)
            }
        }

    }

    class NewInstallCancelListener(private val doNegative: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {

            // Nothing is persisted on cancel, so the next call to showAgreementDialog shows the
            // same dialog again.
            doNegative()
        }

    }

    class NewInstallConfirmListener(private val doPositive: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {
            // If an agreement is flagged updated, storing its update time makes the later
            // comparison equal rather than less. Otherwise the current time is stored. Either way,
            // neither agreement reads as updated afterwards until the config's update time moves
            // past the stored value.
            PreferenceHelper.putLong(KEY_PRIVATE_AGREEMENT + getUserId(), if (isPrivacyAgreementUpdated()) getTimeStamp() else System.currentTimeMillis())
            PreferenceHelper.putLong(KEY_SERVICE_AGREEMENT + getUserId(), if (isServiceAgreementUpdated()) getTimeStamp() else System.currentTimeMillis())
            // The flag is cleared only on confirm. From then on, only a later agreement update in
            // the config brings a dialog back for this user id.
            PreferenceHelper.putBoolean(KEY_NEW_INSTALL + getUserId(), false)

            doPositive()
        }
    }

    class PrivacyViewBinder(private val string: String, private val context: Context) : CustomDialog.CustomViewCallback {
        override fun onCustomView(dialog: CustomDialog?, customView: View) {
            val dialogAgreement = customView.findViewById<TextView>(R.id.dialogAgreement)
            val content = customView.findViewById<TextView>(com.shifang.edu.R.id.tv_content)
            content.text = string

            dialogAgreement.text = "《隐私政策》"
            dialogAgreement.setOnClickListener {
                Helper.openPrivacyPolicy(context)
            }
        }
    }

    class PrivacyCancelListener(private val doNegative: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {

            doNegative()
        }

    }

    class PrivacyConfirmListener(private val doPositive: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {
            // Storing exactly the config update time turns the next comparison from less to equal.
            // The new-install flag is also cleared so the combined dialog cannot follow.
            PreferenceHelper.putLong(KEY_PRIVATE_AGREEMENT + getUserId(), getTimeStamp())
            PreferenceHelper.putBoolean(KEY_NEW_INSTALL + getUserId(), false)

            doPositive()
        }
    }

    class ServiceViewBinder(private val string: String, private val context: Context) : CustomDialog.CustomViewCallback {
        override fun onCustomView(dialog: CustomDialog?, customView: View) {
            val dialogAgreement = customView.findViewById<TextView>(R.id.dialogAgreement)
            val content = customView.findViewById<TextView>(com.shifang.edu.R.id.tv_content)
            content.text = string

            // Tapping this link opens the service agreement page.
            dialogAgreement.setOnClickListener {
                Helper.openServiceAgreement(context)
            }
        }
    }

    class ServiceCancelListener(private val doNegative: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {

            doNegative()
        }

    }

    class ServiceConfirmListener(private val doPositive: () -> Unit) : CustomDialog.ButtonClickListener {
        override fun onClick(dialog: CustomDialog?, which: String?) {
            // Like the privacy confirm, storing the service update time ends this dialog until the
            // config update time increases again.
            PreferenceHelper.putLong(KEY_SERVICE_AGREEMENT + getUserId(), getTimeStamp())
            PreferenceHelper.putBoolean(KEY_NEW_INSTALL + getUserId(), false)

            doPositive()
        }
    }

}
