/*
 * Drives a stacked-card swipe deck on a RecyclerView through ItemTouchHelper, with dragging turned
 * off. A swiped card is moved inside the shared list, and then the adapter is told the whole data
 * set changed. An optional ProgressBar uses 100 units per card and animates to the number of cards
 * seen, wrapping back after the last card. While a card is dragged, the cards beneath it grow and
 * rise in step with the drag distance, using the same per-level steps as SwipeCardLayoutManager.
 */
package com.calvonia.widget.view

import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import com.calvonia.main.model.FindSubjectModel

class SwipeCardCallback : ItemTouchHelper.SimpleCallback {
    private val recyclerView: RecyclerView
    private val adapter: RecyclerView.Adapter<*>
    private val dataList: MutableList<FindSubjectModel>
    /**
     * Count of cards shown, starting at 1; progress values are this count times 100.
     */
    private var currentPosition = 1//当前progress+1
    private val progressBar: ProgressBar?

    constructor(dragDirs: Int, swipeDirs: Int, recyclerView: RecyclerView, adapter: RecyclerView.Adapter<*>, dataList: MutableList<FindSubjectModel>, indicator: ProgressBar?) : super(dragDirs, swipeDirs) {
        this.dataList = dataList
        this.recyclerView = recyclerView
        this.adapter = adapter
        this.progressBar = indicator
        progressBar?.run {
            // Each card spans 100 progress units, so a 5-card list gives max 500 and starts at
            // 100.
            max = dataList.size * 100
            progress = currentPosition * 100
        }
    }

    /**
     * 滑动距离的参考值：RecyclerView宽度的一半
     * @param viewHolder ViewHolder
     * @return float
     */
    private fun computeSwipeLimit(viewHolder: RecyclerView.ViewHolder): Float {
        return (recyclerView.width).toFloat() * 0.5f
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The top card holds the last position, so moving it to index 0 puts it at the bottom of
        // the stack.
        val model = dataList.removeAt(viewHolder.layoutPosition)
        dataList.add(0, model)
        currentPosition++
        progressBar?.run {
            // With 5 cards, the fourth swipe makes currentPosition 5, whose remainder 0 is shown
            // as a full 500; the fifth swipe gives 6 and wraps to 100.
            var targetProgress = currentPosition%dataList.size*100
            if (targetProgress == 0){
                targetProgress = dataList.size*100
            }
            val anim = ObjectAnimator.ofInt(this,"progress",progressBar?.progress?:0, targetProgress).setDuration(300)
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.start()
        }
        adapter.notifyDataSetChanged()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        //dragRatio:0(不动)-1(刚好消失)
        var dragRatio = Math.sqrt((dX * dX + dY * dY).toDouble()) / computeSwipeLimit(viewHolder)
        // Drag distance divided by half the RecyclerView width, capped at 1 once the card has
        // moved that far.
        if (dragRatio > 1) {
            dragRatio = 1.0
        }
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val itemView = recyclerView.getChildAt(i)
            // The last child is the top card at level 0, and it is left for ItemTouchHelper to
            // move.
            val level = childCount - i - 1
            if (level > 0) {
                // Each lower card goes from its resting scale and offset toward the next level up;
                // at level 1 with ratio 0.5, scale is 0.975 and translationY is 14.
                itemView.scaleX = 1 - 0.05f * level + 0.05f * dragRatio.toFloat()
                if (level < 3) {
                    //叠层动画
                    itemView.scaleY = 1 - 0.05f * level + 0.05f * dragRatio.toFloat()
                    itemView.translationY = 28 * level - 28 * dragRatio.toFloat()
                }
            }
        }
    }

}
