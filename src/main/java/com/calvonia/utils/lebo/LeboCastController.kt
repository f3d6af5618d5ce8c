/*
 * Drives screen casting through a LeboHelper. startCast checks for Wi-Fi, then shows a dialog
 * whose list is backed by one DeviceAdapter built from the helper's known devices. Tapping a row
 * selects the device in both the helper and the adapter, and connectSelected later connects to
 * that selection. The helper reports back through onCastEvent, which updates the list or shows
 * toasts.
 */
package com.calvonia.utils.lebo

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.player.adapter.DeviceAdapter
import com.shuyu.gsyvideoplayer.utils.NetworkUtils
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class LeboCastController(val mContext: Context) : DlnaEventListener {
    /**
     * Created on first use, which happens during construction because the adapter below reads
     * infos; registering this as listener routes helper events to onCastEvent.
     */
    private val leHelper by lazy { LeboHelper.getInstance(mContext.applicationContext).apply { setListener(this@LeboCastController) } }

    var listener: DlnaEventListener? = null
    /**
     * A null infos gives the adapter null data; refreshDevices later replaces the whole list.
     */
    internal val adapter = DeviceAdapter(leHelper.infos?.toMutableList()).also { adapter ->
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.also {
                leHelper.select(it);adapter.setSelectedPosition(position)
            }
        }
    }
    /**
     * Built once per controller; its custom view is filled by DeviceDialogBinder, which uses this
     * same adapter.
     */
    private val dialog = CustomDialog.Builder(mContext).setTitle("选择设备").setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM).setCustomView(R.layout.dialog_weike_device_list, DeviceDialogBinder(this)).create()

    fun startCast() {
        // Both network checks must pass, or the Wi-Fi settings prompt is shown instead; the click
        // is tracked either way.
        if (NetworkUtils.isAvailable(mContext) && NetworkUtils.isWifiConnected(mContext)) searchDevices()
        else showWifiDialog()
        MTA.trackEvent("click_TV")
    }

    /**
     * 根据url进行推送
     */
    fun startCastWithUrl(url: String?) {
        if (url != null) leHelper.castUrl(url, 102, null)
        else ToastUtil.showWarning(mContext, "视频信息暂未获取成功，请稍等!")
    }

    override fun onCastEvent(eventType: Int, payload: DlnaEventPayload?) {
        // Forwarded before local handling, so the listener also sees codes not matched below.
        listener?.onCastEvent(eventType, payload)
        when (eventType) {
            1 ->
                refreshDevices()
            24 ->
                ToastUtil.showSuccess(mContext, "拖动完成！")
            20 ->
                showCastSuccess()
            26 ->
                showCastFailed()
        }

    }

    private fun searchDevices() {
        showSearching()
        showCastDialog()
    }

    private fun showSearching() {
        // Acts only on an empty list; five seconds later SearchHintRunnable sets the no-TV tip,
        // whatever the search has found by then.
        if (adapter.data.size == 0) {
            leHelper.setStatus(3)
            adapter.emptyView?.findViewById<TextView>(R.id.tv_state_msg)?.also {
                it.text = "正在搜索..."
                AndroidSchedulers.mainThread()
                    .scheduleDirect(SearchHintRunnable(it, this), 5, TimeUnit.SECONDS)
            }
        }
    }

    private fun showCastDialog() {
        if (dialog.isShowing.not()) dialog.show()
    }

    private fun showWifiDialog() {
        CustomDialog.Builder(mContext)
            .setTitle("投屏体验")
            .setContent("当前网络非WiFi环境,请确认您的电视和移动设备连接到同一个WI-FI")
            .setNegativeText("取消").setPositiveText("打开WI-FI")
            .setPositiveListener { _, _ -> mContext.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) }
            .show()
    }

    fun connectSelected() {
        // Uses the position stored by the row click in the adapter setup; call this after the user
        // has picked a device.
        leHelper.connect(this.adapter.getSelectedDevice())
    }

    /** Lets go of the device and of the helper once the view that casts is gone. */
    fun release() {
        leHelper.release(this)
    }

    private fun refreshDevices() {
        AndroidSchedulers.mainThread().scheduleDirect {
            if (leHelper != null) {
                // toMutableList copies infos, so the adapter gets its own list rather than the
                // helper's collection.
                if (leHelper.infos != null) adapter.setNewData(leHelper.infos?.toMutableList())
                else adapter.setNewData(null)
            }
        }
    }

    private fun showCastFailed() {
        AndroidSchedulers.mainThread().scheduleDirect { ToastUtil.showWarning(mContext, "投屏失败！") }
    }

    private fun showCastSuccess() {
        val params = HashMap<String, String>()
        // Tracking runs on whatever thread delivered the event; only the toast and dismiss are
        // posted to the main thread.
        params["userId"] = AppCache.getAccount().id.toString()
        MTA.trackEventWithParams("show_tv_success", params)
        AndroidSchedulers.mainThread().scheduleDirect {
            // A failed cast leaves the dialog open; success closes it if it is still showing.
            ToastUtil.showSuccess(mContext, "投屏成功！");if (dialog.isShowing) dialog.dismiss()
        }
    }
}
