/*
 * Binds live-room entries. Each row gets an avatar loaded from the item icon, a verification badge
 * chosen by verifyType, the room name, an orange colour for the current room and a manager icon on
 * rooms other than the user's own. Both ids default to -1 and highlighting is off by default. So
 * without arguments no row is highlighted, and every row whose liveroom_id is not -1 shows the
 * manager icon.
 */
package com.calvonia.main.adapter

import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.main.model.UserCenterModel

class ManagerLiveroomAdapter(data: List<UserCenterModel.BaseBtnModel>,
                             private val myLiveroomId: Int = -1,
                             private val curLiveroomId: Int = -1,
                             private val enableHighlight: Boolean = false)
    : WeikeQuickAdapter<UserCenterModel.BaseBtnModel, BaseViewHolder>(R.layout.item_user_center_liveroom_info, data) {
    override fun convert(holder: BaseViewHolder?, item: UserCenterModel.BaseBtnModel?) {
        bindLiveroom(holder, item)
    }

    protected fun bindLiveroom(holder: BaseViewHolder?, item: UserCenterModel.BaseBtnModel?) {
        item ?: return
        val itemView = holder!!.itemView
        Glide
                .with(itemView.context)
                .load(item?.icon)
                .into(holder.getView<ImageView>(R.id.iv_liveroom_avatar))
        // A verifyType of 1 picks the personal badge and 2 the organization badge; any other
        // non-zero value loads null. A value of 0 skips the load, and the badge view is hidden
        // below.
        if (item?.verifyType != 0) {
            Glide.with(itemView.context)
                    .load(when (item?.verifyType) {
                        1 -> R.drawable.ic_user_center_identify_personly
                        2 -> R.drawable.ic_user_center_identify_organization
                        else -> null
                    })
                    .apply(
                            requestOptions
                                    .centerCrop()
                                    .placeholder(R.drawable.placeholder_default_avatar)
                                    .error(R.drawable.placeholder_default_avatar))
                    .into(holder.getView<ImageView>(R.id.iv_identify))
        }

        holder?.setVisible(R.id.iv_identify, item?.verifyType != 0)
                ?.setText(R.id.tv_liveroom_name, item?.name)

        // Both branches set a colour, so a recycled row never keeps the orange highlight from an
        // earlier item.
        if (enableHighlight && item?.liveroom_id == curLiveroomId) {
            holder?.setTextColor(R.id.tv_liveroom_name, ContextCompat.getColor(itemView.context, R.color.weike_main_color_orange))
        } else {
            holder?.setTextColor(R.id.tv_liveroom_name, ContextCompat.getColor(itemView.context, R.color.weike_text_main))
        }
        // The end drawable is cleared or set on every bind for the same recycling reason; the
        // manager icon sits at the end of the room name.
        if (item?.liveroom_id == myLiveroomId) {
            holder.itemView.findViewById<TextView>(R.id.tv_liveroom_name).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_liveroom_name).setCompoundDrawablesWithIntrinsicBounds(null, null,
                    ContextCompat.getDrawable(mContext, R.drawable.ic_user_center_manager), null)
        }
    }
}
