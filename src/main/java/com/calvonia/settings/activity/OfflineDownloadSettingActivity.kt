/*
 * Shows one switch that controls whether offline downloads may use mobile data, and persists it
 * under a preference key. onCreate reads the stored value into an atomic flag, the switch listener
 * updates only that flag, and onStop writes it back. A toggle is therefore saved when the screen
 * stops, not at the moment the switch changes.
 */
package com.calvonia.settings.activity

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.widget.CompoundButton
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.config.preference.PreferenceHelper
import com.widget.toolbar.ToolbarConfig
import java.util.concurrent.atomic.AtomicBoolean

class OfflineDownloadSettingActivity : BaseActivity() {
    private lateinit var scAllowMobileData: SwitchCompat

    private var allowedMobileData  = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.offline_download_setting_activity)

        setupToolbar()

        // Defaults to false when the key has never been written.
        allowedMobileData.set(PreferenceHelper.getBoolean("key_allow_mobile_data_download",false))
        scAllowMobileData=findView(R.id.sc_allow_mobile_data)
        scAllowMobileData.isChecked=allowedMobileData.get()
        scAllowMobileData.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                allowedMobileData.set(isChecked)
            }
        })

    }

    // Sets up the toolbar title.
    private fun setupToolbar(){
        val toolbarConfig=ToolbarConfig()
        toolbarConfig.titleResId=R.string.general_setting
        setToolBar(R.id.toolbar,toolbarConfig)
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, so each visit writes the current flag back, even when it is
        // unchanged.
        PreferenceHelper.putBoolean("key_allow_mobile_data_download",allowedMobileData.get())
    }

}
