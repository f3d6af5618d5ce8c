/*
 * Binds weekly feature rows, each showing a title, subtitle, cover and a shared title image, with
 * a play button driven by the BgPlayerController singleton. Each click first flips the row's play
 * state on the holder and then asks the controller to play, resume or pause that item. On every
 * bind the row checks whether the controller's current model has the same content_id. Only then is
 * the holder re-attached to the controller, so recycled rows do not keep another item's playback
 * state.
 */
package com.calvonia.main.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.main.model.FindSubjectModel
import com.calvonia.main.utils.BgPlayerController
import com.calvonia.main.utils.BgPlayerViewHolder

class WeeklyFeatureAdapter(dataList : ArrayList<FindSubjectModel>, private val titleCoverUrl: String?) : WeikeQuickAdapter<FindSubjectModel, BgPlayerViewHolder>(R.layout.item_card_view_model_weekly_feature, dataList) {

    public override fun convert(holder: BgPlayerViewHolder?, item: FindSubjectModel?) {
        // Rows must be created as BgPlayerViewHolder. Any other non-null holder makes the implicit cast
        // throw ClassCastException, while null passes through and binds nothing.
        bindItem(holder, item)
    }

    /**
     * A null holder skips binding entirely. The click listener is replaced on every bind and
     * captures this row's item.
     */
    protected fun bindItem(holder: BgPlayerViewHolder?, item: FindSubjectModel?) {
        if (holder != null) {
            holder.playModel = item
            holder.setText(com.shifang.edu.R.id.tv_title, item?.title)
            holder.setText(R.id.tv_desc, item?.sub_title)
            holder.updatePlayText()
            holder.getView<View>(R.id.ll_play_btn_root).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (item != null) {
                        // State 102 becomes 101 and calls playOrResume, and 101 goes back to 102
                        // and pauses. State 103 becomes 104 and calls play, and 104 goes back to
                        // 103 and pauses. Any other state does nothing.
                        when (item.playState) {
                            102 -> {
                                holder.setPlayState(101)
                                com.calvonia.main.utils.BgPlayerController.Companion.getInstance().playOrResume(mContext, item, holder, 44813502)
                            }
                            101 -> {
                                holder.setPlayState(102)
                                com.calvonia.main.utils.BgPlayerController.Companion.getInstance().pauseIfCurrent(item)
                            }
                            103 -> {
                                holder.setPlayState(104)
                                com.calvonia.main.utils.BgPlayerController.Companion.getInstance().play(mContext, item, holder, 44813502)
                            }
                            104 -> {
                                holder.setPlayState(103)
                                com.calvonia.main.utils.BgPlayerController.Companion.getInstance().pauseIfCurrent(item)
                            }
                        }
                    }
                }
            })

            Glide.with(holder.itemView.context)
                .load(item?.cover_url)
                .into(holder.getView<ImageView>(com.shifang.edu.R.id.iv_avatar))

            // Every row loads the same adapter-wide titleCoverUrl and shows the bundled title
            // background if loading fails.
            Glide.with(mContext)
                .load(titleCoverUrl ?: "")
                .apply(requestOptions.error(R.drawable.bg_title_weekly_featured_home_fragment))
                .into(holder.getView<ImageView>(R.id.iv_title))

            val playingModel = com.calvonia.main.utils.BgPlayerController.Companion.getInstance().currentModel
            if (playingModel?.content_id == item?.content_id) {
                com.calvonia.main.utils.BgPlayerController.Companion.getInstance().bind(item!!, holder)
            } else {
                holder.setPlayState(103)
            }
        }
    }

}
