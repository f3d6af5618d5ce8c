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

    // ViewPager keeps the page a child holds in this package-private field of its LayoutParams.
    private val pagePosition = ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }

    constructor(context: Context) : super(context) {
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                // A page position, not a child index: the children are only the pages kept around
                // the current one, in the order they were added.
                curPos = position
                requestLayout()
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
                curPos = position
                requestLayout()
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * All children are measured, then the height becomes the measured height of the child holding
     * page curPos. With no children, or none holding that page, the default ViewPager measuring
     * applies.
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
        val measureChildAt = (0 until childCount).map { getChildAt(it) }.firstOrNull {
            val lp = it.layoutParams as ViewPager.LayoutParams
            pagePosition.getInt(lp) == curPos && !lp.isDecor
        } ?: return
        setMeasuredDimension(width, measureChildAt.measuredHeight)
    }
}
