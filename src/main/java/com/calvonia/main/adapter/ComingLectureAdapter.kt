/*
 * Binds upcoming-lecture rows: the bottom line shows the highlighted start time, the cover is
 * loaded, and the delete icon reports clicks. When is_ing is 1, an animated "直播中" badge sits
 * before the title. The title's first line is then indented by the badge's measured width so
 * wrapped lines run beneath it.
 */
package com.calvonia.main.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.util.loadCover
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.startAnimation
import com.calvonia.util.toPixels
import com.util.display.DateUtil


class ComingLectureAdapter(dataList: ArrayList<MyLecturesModel.StartingData.StartingLecture>) :
        BaseStartLearningAdapter<MyLecturesModel.StartingData.StartingLecture>(dataList, R.layout.item_coming_lecrures) {


    override fun convert(helper: BaseViewHolder, item: MyLecturesModel.StartingData.StartingLecture?) {
        helper.bindLecture(item)
    }

    /**
     * A null lecture returns before any view is set, so a recycled row keeps its previous content.
     */
    protected fun BaseViewHolder?.bindLecture(lecture: MyLecturesModel.StartingData.StartingLecture?) {
        if (lecture == null) {
            return
        }

        this?.getView<TextView>(R.id.tv_bottom)?.apply {
            // start_time is asserted non-null. The five-character prefix makes highlightText
            // colour only the formatted time.
            text = highlightText("开课时间：" + DateUtil.formatSeconds(lecture.start_time!!))
        }
        this?.addOnClickListener(R.id.iv_delete)


        //加载封面
        this?.getView<ImageView>(R.id.iv_cover)?.apply {
            loadCover(lecture.cover_url)
        }

        val title = this?.getView<TextView>(com.shifang.edu.R.id.tv_title)
        //直播中标识
        val llHead = this?.getView<LinearLayout>(R.id.ll_head)
        val ivHead = this?.getView<ImageView>(R.id.iv_head)
        val tvHead = this?.getView<TextView>(R.id.tv_head)
        val isLecturePlaying = lecture.is_ing

        llHead?.setVisibleOrGone(isLecturePlaying == 1)
        if (isLecturePlaying != 1) {
            // Setting plain text replaces any indent span left on a recycled row.
            title?.text = lecture.name
        } else {

            ivHead?.let {

                it.layoutParams.let {
                    //调整图片的尺寸
                    it.height = toPixels(12)
                    it.width = toPixels(12)
                    ivHead.setLayoutParams(it)
                }
                //加载动画
                ivHead.setImageResource(R.drawable.anim_global_player_play_list)
                ivHead.setVisibleOrGone(true)
                ivHead.startAnimation()

            }
            tvHead?.let {
                it.text = "直播中"
                it.setVisibleOrGone(true)
            }
            //计算左边Icon红色top　形成后，标题需要缩进
            llHead?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED)
            )
            // Example: a 60 px badge and toPixels(5) of 10 px give a 70 px first-line indent.
            val first = (llHead?.measuredWidth ?: 0) + toPixels(5)

            title?.apply {
                setText(indentText(lecture.name?:"", first))

            }
        }

    }


}
