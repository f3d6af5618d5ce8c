package com.calvonia.widget.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import com.util.log.LogUtil

/**
 * Pager whose height follows the child of the selected page.
 */
class WrapContentViewPager : BaseViewPager {

    private var curPos: Int = 0

    constructor(context: Context) : super(context) {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                // Child index is used as the page position. Positions with no matching child are
                // ignored.
                if (position in 0..(childCount - 1)) {
                    curPos = position
                    requestLayout()
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                if (position in 0..(childCount - 1)) {
                    curPos = position
                    requestLayout()
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * All children are measured, then the height becomes the measured height of child curPos. With
     * no children, the default ViewPager measuring applies.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        LogUtil.info("WrapContentViewPager::onMeasure", "childCount = $childCount, curPos = $curPos, getChildAt($curPos) = ${getChildAt(curPos)}")
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        // 高度取当前页对应子 View 的测量高度
        val width = measuredWidth
        val measureChildAt = getChildAt(curPos)
        setMeasuredDimension(width, measureChildAt.measuredHeight)
    }
}
