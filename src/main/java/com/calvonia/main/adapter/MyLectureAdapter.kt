/*
 * Binds the user's lectures: a formatted granted-time line, a cover that falls back to the avatar,
 * and a title that may be preceded by a head label. The label shows for live items (is_ing == 1)
 * and for items of type channel or liveroom. Each of these cases sets the label's icon and text
 * and measures the label without constraints. It then indents the title through indentText by the
 * label width plus toPixels(5), so the title text starts after the label.
 */
package com.calvonia.main.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.loadCover
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.startAnimation
import com.util.display.DateUtil

class MyLectureAdapter(dataList: ArrayList<MyLecturesModel.Lecture>,
                       cpbId: Int,
                       tvId: Int) : BaseStartLearningAdapter<MyLecturesModel.Lecture>(dataList, R.layout.item_my_lectures_and_pay_invoices, cpbId, tvId) {

    override fun convert(holder: BaseViewHolder?, item: MyLecturesModel.Lecture?) {
        bindLecture(holder, item)
    }

    protected fun bindLecture(holder: BaseViewHolder?, item: MyLecturesModel.Lecture?) {
        item ?: return
        // granted_time is force-unwrapped, so every bound item must carry it.
        holder?.setText(R.id.tv_bottom, DateUtil.formatSeconds(item.granted_time!!))
                ?.getView<ImageView?>(R.id.iv_cover)
                ?.apply { loadCover(item.cover_url ?: item.avatar) }


        val tvTitle = holder?.getView<TextView>(R.id.tv_title)
        val tvHeadLabel = holder?.getView<LinearLayout>(R.id.ll_head)
        val tvHead = holder?.getView<TextView>(R.id.tv_head)
        val ivHead = holder?.getView<ImageView>(R.id.iv_head)

        // Visibility is decided once here; the branches below only configure the label's contents,
        // and the plain-title branch relies on this call to hide it.
        tvHeadLabel?.setVisibleOrGone(item.is_ing == 1||item.type=="channel"||item.type=="liveroom")
        // is_ing is checked first, so a live item of type channel or liveroom still gets the
        // animated live label.
        if (item.is_ing == 1) {
            ivHead?.apply {
                // The animated icon is fixed at toPixels(12) square, while the channel and
                // liveroom icons use -2 (WRAP_CONTENT) to take their drawable's size.
                layoutParams = layoutParams.apply {
                    height = CountTextFormatter.toPixels(12)
                    width = CountTextFormatter.toPixels(12)
                }
                setImageResource(R.drawable.anim_global_player_play_list)
                setVisibleOrGone(true)
                startAnimation()
            }
            tvHead?.apply {
                val statusText = "直播中"
                text = statusText
                setVisibleOrGone(true)
            }
            // UNSPECIFIED specs let the label report its natural width before layout, so
            // measuredWidth is usable for the indent on the first bind.
            tvHeadLabel?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val indentEms = CountTextFormatter.toPixels(5)
            // If the label measures 80 px and toPixels(5) returns 10, the title is indented by 90
            // px.
            val indentStr = (tvHeadLabel?.measuredWidth ?: 0) + indentEms
            tvTitle?.text = indentText(item.name?:"", indentStr)
        }else if(item.type=="channel"){
            //频道

            ivHead?.apply {
                layoutParams = layoutParams.apply {
                    height =-2
                    width =-2
                }
                setImageResource(R.drawable.ic_channel_start_learning)
                setVisibleOrGone(true)
            }
            tvHead?.apply {
                val statusText = ""
                text = statusText
                setVisibleOrGone(false)
            }
            tvHeadLabel?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val indentEms = CountTextFormatter.toPixels(5)
            val indentStr = (tvHeadLabel?.measuredWidth ?: 0) + indentEms
            tvTitle?.text = indentText(item.name?:"", indentStr)
        }else if(item.type=="liveroom"){
            //直播间

            ivHead?.apply {
                layoutParams = layoutParams.apply {
                    height =-2
                    width =-2
                }
                setImageResource(R.drawable.ic_vip_start_learning)
                setVisibleOrGone(true)
            }
            tvHead?.apply {
                val statusText = ""
                text = statusText
                setVisibleOrGone(false)
            }
            tvHeadLabel?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val indentEms = CountTextFormatter.toPixels(5)
            val indentStr = (tvHeadLabel?.measuredWidth ?: 0) + indentEms
            tvTitle?.text = indentText(item.name?:"", indentStr)
        } else {
            tvTitle?.text = item.name
        }

    }
}
