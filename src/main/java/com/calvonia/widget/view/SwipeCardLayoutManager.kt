/*
 * Lays out a deck of up to four cards from the end of the adapter's items. Each card is placed at
 * the top of the RecyclerView, and the last position is added last, so it draws on top. Lower
 * cards shrink by 5% and move down 28 pixels per level, the same steps SwipeCardCallback animates
 * during a drag.
 */
package com.calvonia.widget.view

import android.support.v7.widget.RecyclerView
import android.view.View

class SwipeCardLayoutManager : RecyclerView.LayoutManager() {

    companion object {

        private const val TAG = "swipecard"
    }


    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            // Assumes a non-null recycler; all views are scrapped first, so an empty adapter
            // leaves nothing laid out.
            detachAndScrapAttachedViews(recycler!!)
            val itemCount = itemCount
            if (itemCount < 1) return
            //记录最上面的childView的position
            val topPosition: Int = if (itemCount < 4) 0 else itemCount - 4



            var position = topPosition
            var view: View
            //遍历放置child
            while (position < itemCount) {
                view = recycler.getViewForPosition(position)
                addView(view)
                measureChildWithMargins(view, 0, 0)
                //需要padding时将其考虑进加改代码即可
                var viewHeight = height - getDecoratedMeasuredHeight(view)
                var viewWidth = width
                // The card spans the full width, from the top down to (height + card height) / 2,
                // e.g. 800 for a 1000 tall view and a 600 tall card.
                layoutDecorated(view, 0, 0, viewWidth, height - viewHeight / 2)
                val level = itemCount - position - 1
                if (level > 0) {
                    view.scaleX = (1 - 0.05f * level).toFloat()
                    if (level < 3) {
                        //叠层动画
                        view.translationY = (28 * level).toFloat()
                        view.scaleY = (1 - 0.05f * level).toFloat()
                    } else {
                        // The fourth card reuses the third card's vertical offset and height
                        // scale, so it lies beneath the third card.
                        view.translationY = (28 * (level - 1)).toFloat()
                        view.scaleY = (1 - 0.05f * (level - 1)).toFloat()
                    }
                }
                position++
            }



    }

}
