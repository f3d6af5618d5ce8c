/*
 * Binds record-page playlist rows: the name, a play-type tag chosen by getPlayListType, and a
 * highlight for the row whose id matches the stored current lecture id, which getCurrentPosition
 * also uses to locate that row.
 */
package com.calvonia.lecture.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.util.isChannelAccessGranted
import com.calvonia.util.isLiveroomVip
import com.calvonia.util.isOpenChannel

/**
 * 播放列表适配器
 */
class RecordPagePlayListAdapter(data: List<BaseLectureModel>?, private val lectureInfo: LectureInfoModel) :
        WeikeQuickAdapter<BaseLectureModel, BaseViewHolder>(R.layout.item_global_player_play_list, data) {

    private var currentLectureId: Int = 0

    override fun convert(holder: BaseViewHolder?, item: BaseLectureModel?) = renderItem(holder, item)


    /**
     * Only stores the id, so rows show the new highlight only once the caller rebinds them.
     */
    fun setCurrentLectureId(lectureId: Int) {
        this.currentLectureId = lectureId
    }


    override fun renderItem(holder: BaseViewHolder?, item: BaseLectureModel?) {
        item ?: return
        holder?.setText(R.id.name, item.name)
        when (getPlayListType(item, lectureInfo)) {
            "play_list_type_audition" -> { // 试听标签
                // In the audition case, setGone is called only when all three access checks on
                // lectureInfo return false.
                if (!isChannelAccessGranted(lectureInfo) && !isOpenChannel(lectureInfo) && !isLiveroomVip(lectureInfo)) {
                    holder?.setGone(R.id.view_play_type, true)
                }
            }
            else -> {
                holder?.setGone(R.id.view_play_type, false)
            }
        }
        // The text colour and the live animation both follow the same id comparison.
        holder?.setTextColor(R.id.name, getColorById(if (currentLectureId == item.id) R.color.weike_third_color else R.color.record_item_text_color))
        setAnimationVisible(holder?.getView<ImageView>(R.id.live_anim), currentLectureId == item.id)
    }

    /**
     * Returns audition only for a pay_channel channel with an open_lecture item; a null model,
     * channel or channel_type, or any other combination, gives free_lecture.
     */
    private fun getPlayListType(item: BaseLectureModel, model: LectureInfoModel?): String? {
        return when {
            model == null || model.channel == null -> "play_list_type_free_lecture"
            else -> {
                val isPayChannel = model.channel!!.channel_type?.equals("pay_channel") ?: run { return "play_list_type_free_lecture" }
                when {
                    (!isPayChannel || item.lecture_type != "open_lecture") -> "play_list_type_free_lecture"
                    else -> "play_list_type_audition"
                }
            }
        }
    }

    /**
     * Returns the first data index whose id equals currentLectureId, or -1 when none matches.
     */
    fun getCurrentPosition(): Int = this.data.indices.firstOrNull { data[it]?.id == this.currentLectureId } ?: -1

}
