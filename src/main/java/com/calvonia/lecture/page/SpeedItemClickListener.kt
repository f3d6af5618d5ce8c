package com.calvonia.lecture.page

import android.view.View
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.player.BgPlayerHelper
import com.calvonia.widget.dialog.VideoSpeedNewColorDialog
import com.util.toast.ToastUtil

/**
 * Handles a speed-item click inside the [VideoSpeedNewColorDialog].
 * The page is reached through [SpeedDialogFactory.page]. The [dialog]
 * reference is the specific dialog instance this listener was attached to.
 */
internal class SpeedItemClickListener(
    private val dialog: VideoSpeedNewColorDialog,
    private val factory: SpeedDialogFactory,
) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        val speedRate: Float = adapter.getItem(position) as Float
        // The player speed is only changed and the toast only shown when the picked rate differs
        // from the current one.
        if (speedRate != BgPlayerHelper.getInstance().playSpeed) {
            BgPlayerHelper.getInstance().setPlaySpeedRate(speedRate, true)
            ToastUtil.showSuccess(factory.page.mContext, "已切换到${speedRate}倍速播放", Toast.LENGTH_SHORT)
        }
        // The speed is read back from the player, so the dialog matches it even when nothing
        // changed.
        dialog.setSpeed(BgPlayerHelper.getInstance().playSpeed)
        dialog.dismiss()
    }
}
