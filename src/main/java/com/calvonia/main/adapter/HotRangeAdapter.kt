/*
 * Shows up to three subjects as a ranked list whose play buttons drive the shared
 * BgPlayerController. The base adapter gets at most the first three items, while modelList keeps
 * the whole list for rank lookup. Each bind stores the model on the holder. If the player holds
 * that subject, it binds the holder to the controller; otherwise it resets the holder to state
 * 103. Clicks then toggle 101 with 102 and 103 with 104, calling the controller each time.
 */
package com.calvonia.main.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.main.model.FindSubjectModel
import com.calvonia.main.utils.BgPlayerController
import com.calvonia.main.utils.BgPlayerViewHolder

open class HotRangeAdapter(dataList: ArrayList<FindSubjectModel>) : BaseQuickAdapter<Any?, BgPlayerViewHolder>(R.layout.item_hot_range_model_hot_range, if (dataList.size >= 3)
    dataList.subList(0, 3)
else
    dataList) {
    private val modelList: ArrayList<FindSubjectModel>

    override fun convert(holder: BgPlayerViewHolder?, item: Any?) {
        bindPlayItem(holder, item as FindSubjectModel?)
    }

    protected fun bindPlayItem(holder: BgPlayerViewHolder?, model: FindSubjectModel?) {
        if (holder == null) return
        holder.playModel = model
        holder.setText(R.id.tv_title, model?.title)
        val range: Int
        // Rank is the model's index in the full list, found by equality. Indexes 0 and 1 get the
        // first two icons, and any other index, including -1 for a model not found, gets the
        // third.
        when (modelList.indexOf(model)) {
            0 -> range = R.drawable.ic_range_1_model_hot_range
            1 -> range = R.drawable.ic_range_2_model_hot_range
            else -> range = R.drawable.ic_range_3_model_hot_range
        }
        holder.setImageResource(R.id.iv_range, range)

        holder.updateStatusIcon()
        holder.getView<View>(R.id.iv_btn_play_status_fro).setOnClickListener(PlayClickListener(holder, this, model))
        val playingModel = BgPlayerController.getInstance().currentModel
        // Matching is by content_id, not identity, so a rebound row reattaches to the player
        // whenever it shows the playing subject.
        if (playingModel?.content_id == model?.content_id) {
            BgPlayerController.getInstance().bind(model!!, holder)
        } else {
            // not the model held by the player: show the idle state
            holder.setPlayState(103)
        }
    }

    private class PlayClickListener(private val holder: BgPlayerViewHolder, private val adapter: HotRangeAdapter, private val clickedModel: FindSubjectModel?) : View.OnClickListener {

        // switches the holder's play state and drives the player accordingly
        override fun onClick(v: View?) {

            // The state comes from the model the holder carries when clicked, which bindPlayItem
            // sets.
            val playModel = holder.playModel ?: return
            when (playModel.playState) {
                101 -> {
                    holder.setPlayState(102)
                    BgPlayerController.getInstance().pauseIfCurrent(playModel)
                }
                102 -> {
                    holder.setPlayState(101)
                    BgPlayerController.getInstance().playOrResume(adapter.mContext, playModel, holder, 46974510)
                }
                103 -> {
                    holder.setPlayState(104)
                    BgPlayerController.getInstance().play(adapter.mContext, playModel, holder, 46974510)
                }
                104 -> {
                    holder.setPlayState(103)
                    BgPlayerController.getInstance().pauseIfCurrent(playModel)
                }
            }
        }
    }

    init {
        modelList = dataList
    }
}
