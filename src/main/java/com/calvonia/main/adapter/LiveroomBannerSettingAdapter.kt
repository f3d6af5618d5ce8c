/*
 * Drives a draggable, editable list of live-room banners. Each removal records the banner id in
 * removedIds before the base adapter drops the row, and setNewData clears that record. After
 * either call, updateHeaderFooter shows the header view for five or more banners and the footer
 * view for fewer. Binding fills the title and background image, registers the edit, delete, move,
 * root and title views as child click targets, and on the last row shows a one-time popup anchored
 * to the move-up arrow.
 */
package com.calvonia.main.adapter

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.util.loadBg
import com.makeramen.roundedimageview.RoundedImageView
import com.util.display.ScreenUtil
import com.widget.popupwindow.FirstShowPopupWindow

class LiveroomBannerSettingAdapter(data: ArrayList<LiveroomBannerListModel.Banner?>,
                                   private val headerView: View,
                                   private val footerView: View,
                                   val firstCreateShowPopupWindow: FirstShowPopupWindow)
    : BaseItemDraggableAdapter<Any?, BaseViewHolder>(R.layout.item_liveroom_banner, data) {

    /**
     * Set once the popup has been shown, so it appears at most once per adapter instance.
     */
    private var highlightShown = false
    val removedIds: ArrayList<Int> = ArrayList()

    override fun convert(holder: BaseViewHolder?, item: Any?) {
        bindBanner(holder, item as LiveroomBannerListModel.Banner?)
    }

    override fun remove(position: Int) {
        // The id is read before super.remove, because the item at that position is gone
        // afterwards.
        removedIds.add((data[position] as LiveroomBannerListModel.Banner).id)
        super.remove(position)
        updateHeaderFooter()
    }

    override fun setNewData(data: MutableList<Any?>?) {
        super.setNewData(data)
        removedIds.clear()
        updateHeaderFooter()
    }

    fun hasRemovedIds() = removedIds.isNotEmpty()

    private fun updateHeaderFooter() {
        if (data.size >= 5) {
            // Header and footer are added only when not already present, so repeated calls never
            // stack copies.
            if (headerLayoutCount <= 0) {
                LectureActionBar.applyFullWidth(headerView)
                setHeaderView(headerView)
            }
            removeFooterView(footerView)
        } else {
            removeHeaderView(headerView)
            if (footerLayoutCount <= 0) {
                LectureActionBar.applyFullWidth(footerView)
                addFooterView(footerView)
            }
        }
    }

    protected fun bindBanner(holder: BaseViewHolder?, item: LiveroomBannerListModel.Banner?) {
        val titleText = item?.object_info?.title
        holder?.setText(R.id.tv_title, titleText)
                ?.addOnClickListener(R.id.tv_banner_edit,
                        R.id.tv_banner_delete,
                        R.id.iv_move_down,
                        R.id.iv_move_up,
                        R.id.fl_banner_root,
                        R.id.tv_title)
                ?.getView<RoundedImageView>(R.id.iv_banner)
                ?.apply { loadBg(item?.cover_url) }
        // The popup needs at least two banners, so a single banner never triggers it. It is placed
        // 196dp to the left of the move-up arrow and 10dp above it.
        if (item == data.last()) {
            if (!highlightShown && data.size > 1) {
                highlightShown = true
                holder?.itemView?.findViewById<ImageView>(R.id.iv_move_up)
                        ?.apply {
                            firstCreateShowPopupWindow.showAtPosition(holder.itemView,
                                    this,
                                    Gravity.START or Gravity.TOP,
                                    -ScreenUtil.dp2px(196f),
                                    -ScreenUtil.dp2px(10f),
                                    true
                            )
                        }
            }
        }
    }

}
