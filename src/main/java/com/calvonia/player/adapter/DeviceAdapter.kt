/*
 * Renders each LelinkServiceInfo as a list row showing its name, and marks the row at the selected
 * position with a connected suffix and an orange text colour. setSelectedPosition records the new
 * selection and redraws only the old and new rows, and getSelectedDevice returns the item at that
 * position.
 */
package com.calvonia.player.adapter

import android.support.v4.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.calvonia.R

/**
 * 可复用的设备列表适配器。
 */

class DeviceAdapter internal constructor(data: MutableList<LelinkServiceInfo>?) : BaseQuickAdapter<LelinkServiceInfo, BaseViewHolder>(R.layout.item_recycle_device, data){
    /**
     * -1 means no row is selected, so no row gets the suffix or the orange colour.
     */
    private var selectedPosition = -1
    /**
     * Row that was last selected, which the next selection change redraws so its marker is
     * cleared.
     */
    private var previousPosition = -1

    override fun convert(helper: BaseViewHolder, item: LelinkServiceInfo) {
        bindDevice(helper, item)
    }

    protected fun bindDevice(helper: BaseViewHolder, info: LelinkServiceInfo?) {

        if (null != info) {
            if (helper.layoutPosition == selectedPosition) {
                helper.setText(R.id.tv_string, info.getName() + "【已连接】")
            } else {
                helper.setText(R.id.tv_string, info.getName())
            }

            val isSelected = helper.layoutPosition == selectedPosition
            var color: Int = 0

            if (isSelected) {
                color = ContextCompat.getColor(mContext, R.color.weike_main_color_orange)
            } else {
                color = ContextCompat.getColor(mContext, R.color.classroom_second_text_color)
            }
            helper.setTextColor(R.id.tv_string, color)
        }
    }

    /**
     * Does nothing if the position is unchanged; going from 2 to 5 redraws row 2 and then row 5,
     * while passing -1 redraws only the old row.
     */
    fun setSelectedPosition(position: Int) {
        if (selectedPosition != position) {
            selectedPosition = position
            if (previousPosition != -1)
                notifyItemChanged(previousPosition)
            previousPosition = selectedPosition
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
        }
    }

    fun getSelectedDevice(): LelinkServiceInfo? {
        return getItem(selectedPosition)
    }
}
