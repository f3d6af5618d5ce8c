/*
 * Renders history lecture rows for BaseStartLearningAdapter: the lecture name, a whole-number
 * progress percentage with a matching progress bar, the cover image, and a delete button
 * registered as a child click target.
 */
package com.calvonia.main.adapter

import android.os.Build
import android.widget.ImageView
import android.widget.ProgressBar
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.HistoryLecturesModel
import com.calvonia.util.loadCover

class HistoryRecordAdapter(dataList: ArrayList<HistoryLecturesModel.Lecture>,
                           cpbId: Int,
                           tvId: Int) : BaseStartLearningAdapter<HistoryLecturesModel.Lecture>(dataList, R.layout.item_history_record, cpbId, tvId) {
    override fun convert(holder: BaseViewHolder?, item: HistoryLecturesModel.Lecture?) {
        bindLecture(holder, item)
    }

    protected fun bindLecture(holder: BaseViewHolder?, item: HistoryLecturesModel.Lecture?) {
        val rate: Double? = item?.rate

        // A missing item or rate falls back to 0; toInt truncates, so a rate of 67.9 shows as
        // "67%" and sets the bar to 67.
        val tempRate = (if (item != null && rate != null) rate else 0.0).toInt()

        holder?.setText(R.id.tv_title, item?.name)
                ?.setText(R.id.tv_percent, "$tempRate%")
                ?.apply {
                    val pb = getView<ProgressBar>(R.id.pb)
                    // The animated setProgress(Int, Boolean) exists only from API 24 (N), so older
                    // devices assign progress directly without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        pb.setProgress(tempRate, true)
                    } else {
                        pb.progress = tempRate
                    }
                }
                ?.apply {
                    getView<ImageView?>(R.id.iv_cover)
                            ?.apply { loadCover(item?.cover_url) }
                }
                ?.addOnClickListener(R.id.iv_delete)
    }
}
