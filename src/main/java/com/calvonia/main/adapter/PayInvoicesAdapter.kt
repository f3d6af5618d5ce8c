/*
 * Binds a paid purchase record into a list row showing its date, cover and title, plus a leading
 * badge icon for channel and live-room records. convert hands every row to bindRecord, which fills
 * the views through the holder. For the two badge types it measures the badge container before
 * setting the title, so the title can be given the badge's width through indentText.
 */
package com.calvonia.main.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.PayInvoiceRecordModel
import com.calvonia.util.loadCover
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.toPixels
import com.util.display.DateUtil

class PayInvoicesAdapter(
     dataList: ArrayList<PayInvoiceRecordModel.BuyRecord>,
     cpbId: Int,
    tvId: Int
) : BaseStartLearningAdapter<PayInvoiceRecordModel.BuyRecord>(dataList, R.layout.item_my_lectures_and_pay_invoices,cpbId, tvId) {

    /**
     * Items must be BuyRecord or null; any other type throws ClassCastException.
     */
    override fun convert(holder: BaseViewHolder?, item: PayInvoiceRecordModel.BuyRecord?) {
        bindRecord(holder, item)
    }

    protected fun bindRecord(holder: BaseViewHolder?, record: PayInvoiceRecordModel.BuyRecord?) {
        // A null record returns early and leaves the recycled row showing whatever it was bound to
        // before.
        record ?: return

        // pay_time must be non-null or the !! throws; the cover falls back to avatar when
        // cover_url is null.
        holder?.setText(R.id.tv_bottom, DateUtil.formatSeconds(record.pay_time!!))?.getView<ImageView>(
                R.id.iv_cover)?.loadCover(record.cover_url ?: record.avatar)
        val title = holder?.getView<TextView>(com.shifang.edu.R.id.tv_title)
        val llHead = holder?.getView<LinearLayout>(R.id.ll_head)
        val tvHead = holder?.getView<TextView>(R.id.tv_head)
        val ivHead = holder?.getView<ImageView>(R.id.iv_head)

        // The header container is shown only for these two types and hidden for every other type,
        // including a null type.
        llHead?.setVisibleOrGone(record.type == "channel" || record.type == "liveroom")

        when(record.type) {
            "channel" -> {
                // Resets the icon to wrap content so the later measure uses the drawable's own
                // size rather than any size left on the recycled view.
                ivHead?.let { it.layoutParams = it.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT;width = ViewGroup.LayoutParams.WRAP_CONTENT } }
                ivHead?.setImageResource(R.drawable.ic_channel_start_learning)
                tvHead?.text = ""
                ivHead?.setVisibleOrGone(true)
                tvHead?.setVisibleOrGone(false)
                // Measured with UNSPECIFIED specs because the row may not be laid out yet; a
                // measured width of 40 plus toPixels(5) becomes the padding passed to indentText.
                llHead?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val padding = (llHead?.measuredWidth ?: 0) + toPixels(5)
                title?.text = indentText(record.name ?: "", padding)
            }
            "liveroom" -> {
                ivHead?.let { it.layoutParams = it.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT;width = ViewGroup.LayoutParams.WRAP_CONTENT } }
                ivHead?.setImageResource(R.drawable.ic_vip_start_learning)
                tvHead?.text = ""
                ivHead?.setVisibleOrGone(true)
                tvHead?.setVisibleOrGone(false)
                llHead?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val padding = (llHead?.measuredWidth ?: 0) + toPixels(5)
                title?.text = indentText(record.name ?: "", padding)
            }
            else -> title?.text = record.name
        }
    }
}
