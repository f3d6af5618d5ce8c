/*
 * Lets the base strip build one title TextView per page inside its first child, a LinearLayout,
 * then swaps each title for a RelativeLayout that holds the title and a badge. One tab uses the
 * same index in three places: container child i, titleViews[i] and msgViews[i]. Page callbacks
 * update selectedTab, indicatorPosition and indicatorOffset. applyStyles restyles the titles from
 * selectedTab, and onDraw paints the indicator from the other two. Style setters called before
 * setViewPager only store their values, and badge calls then find no views.
 */
package com.calvonia.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener

/**
 * The app's tab strip: the sliding tabs of SlidingTabLayout (one tab per page of the bound pager,
 * titled by the adapter), with its own look — a larger text size and colour for the selected tab,
 * an indicator of its own colour and margins — and a message badge on each tab (showMsg/hideMsg,
 * a dot for 0 and a count otherwise). Each title sits in a RelativeLayout with its badge, so a
 * caller can move the badge through getMsgView. notifyDataSetChanged rebuilds the tabs after the
 * adapter's titles change. Sizes are given in dp, text sizes in sp.
 */
class TextSlidingTabLayout : SlidingTabLayout {

    private var pager: ViewPager? = null
    private var tabSelectListener: OnTabSelectListener? = null
    /**
     * Filled only by wrapTabs, in the container's child order, so showMsg and applyStyles can
     * index them by tab position.
     */
    private val titleViews = ArrayList<TextView>()
    private val msgViews = ArrayList<TextView>()

    private var tabSpaceEqual = false
    private var tabPadding = dp(10f)
    private var textSize = sp(14f)
    private var textSelectSize = sp(14f)
    private var textBold = 0
    private var textSelectColor = Color.parseColor("#333333")
    private var textUnselectColor = Color.parseColor("#999999")
    /**
     * Pixels; any value of 0 or less makes onDraw size the indicator to the tab width less its
     * side margins.
     */
    private var indicatorWidth = -1f
    private val indicatorHeight = dp(2f)
    private val indicatorMargins = FloatArray(4)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#333333") }
    private val indicatorRect = RectF()

    /**
     * selectedTab drives styling and getCurrentTab. The two fields below drive only the indicator
     * and can differ from it during a swipe.
     */
    private var selectedTab = 0
    private var indicatorPosition = 0
    private var indicatorOffset = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setViewPager(viewPager: ViewPager?) {
        // A null pager is ignored, so the previous binding and tabs stay as they are.
        viewPager ?: return
        super.setViewPager(viewPager)
        pager = viewPager
        // Resets the indicator to rest exactly under the pager's current page.
        selectedTab = viewPager.currentItem
        indicatorPosition = selectedTab
        indicatorOffset = 0f
        // This order matters: wrapTabs needs the titles the base has just built, and applyStyles
        // needs the lists that wrapTabs fills.
        wrapTabs()
        applyStyles()
    }

    /**
     * Rebuilds the tabs from the bound pager's current titles; the badges start hidden.
     */
    fun notifyDataSetChanged() {
        // Binds the same pager again, which runs the whole setViewPager sequence; with no pager
        // bound it does nothing.
        pager?.let { setViewPager(it) }
    }

    /**
     * The listener is kept here and called only from onTabClick.
     */
    override fun setOnTabSelectListener(listener: OnTabSelectListener?) {
        tabSelectListener = listener
    }

    override fun getCurrentTab(): Int = selectedTab

    override fun setTabSpaceEqual(tabSpaceEqual: Boolean) {
        this.tabSpaceEqual = tabSpaceEqual
        applyStyles()
    }

    override fun setTabPadding(tabPaddingDp: Float) {
        tabPadding = dp(tabPaddingDp)
        applyStyles()
    }

    /**
     * Takes dp and converts it to pixels here, so onDraw uses the value directly.
     */
    override fun setIndicatorWidth(indicatorWidthDp: Float) {
        indicatorWidth = dp(indicatorWidthDp)
        invalidate()
    }

    fun setIndicatorMargin(left: Float, top: Float, right: Float, bottom: Float) {
        indicatorMargins[0] = dp(left)
        indicatorMargins[1] = dp(top)
        indicatorMargins[2] = dp(right)
        indicatorMargins[3] = dp(bottom)
        invalidate()
    }

    /**
     * Same as setIndicatorMargin.
     */
    fun setIndicatorMargins(left: Float, top: Float, right: Float, bottom: Float) {
        setIndicatorMargin(left, top, right, bottom)
    }

    fun setIndicatorColor(color: Int) {
        indicatorPaint.color = color
        invalidate()
    }

    /**
     * Converted to pixels once; applyStyles passes it with COMPLEX_UNIT_PX so it is not scaled a
     * second time.
     */
    override fun setTextsize(textSizeSp: Float) {
        textSize = sp(textSizeSp)
        applyStyles()
    }

    fun setTextSelectSize(textSizeSp: Float) {
        textSelectSize = sp(textSizeSp)
        applyStyles()
    }

    override fun setTextBold(textBold: Int) {
        this.textBold = textBold
        applyStyles()
    }

    fun setTextSelectColor(color: Int) {
        textSelectColor = color
        applyStyles()
    }

    fun setTextUnselectColor(color: Int) {
        textUnselectColor = color
        applyStyles()
    }

    /**
     * Shows the badge of the tab: a dot when num is 0 or less, else the count ("99+" above 99).
     */
    fun showMsg(position: Int, num: Int) {
        // A position with no tab is ignored.
        val msg = msgViews.getOrNull(position) ?: return
        val params = msg.layoutParams
        // With num 0 or less, the badge becomes an 8 dp square with no text.
        if (num <= 0) {
            msg.text = ""
            params.width = dp(8f).toInt()
            params.height = dp(8f).toInt()
        } else {
            // For example, 150 shows "99+" and 7 shows "7"; the height stays 16 dp and the width
            // wraps the text.
            msg.text = if (num > 99) "99+" else num.toString()
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = dp(16f).toInt()
        }
        // Reassigning the params makes the view lay out again at the new size.
        msg.layoutParams = params
        msg.visibility = View.VISIBLE
    }

    fun hideMsg(position: Int) {
        msgViews.getOrNull(position)?.visibility = View.GONE
    }

    /**
     * The badge of the tab; its layout params are RelativeLayout.LayoutParams.
     */
    fun getMsgView(position: Int): TextView? = msgViews.getOrNull(position)

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        // For example, position 1 with offset 0.25 means a quarter of the way from tab 1 toward
        // tab 2.
        indicatorPosition = position
        indicatorOffset = positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        selectedTab = position
        // While a scroll offset is pending, onPageScrolled keeps moving the indicator, so a
        // selection made mid-swipe doesn't make it jump.
        if (indicatorOffset == 0f) {
            indicatorPosition = position
        }
        applyStyles()
    }

    /**
     * Draws the indicator under the tab the pager shows, following the scroll between two tabs.
     */
    override fun onDraw(canvas: Canvas) {
        // super.onDraw is not called, so this method draws only this indicator, and only when the
        // tab container exists.
        val container = getChildAt(0) as? LinearLayout ?: return
        val count = container.childCount
        // Skips drawing when the position points past the current tabs, e.g. after a rebuild with
        // fewer titles.
        if (count == 0 || indicatorPosition >= count) {
            return
        }
        val tab = container.getChildAt(indicatorPosition)
        var left = tab.left.toFloat()
        var right = tab.right.toFloat()
        if (indicatorOffset > 0 && indicatorPosition < count - 1) {
            val next = container.getChildAt(indicatorPosition + 1)
            // This blends toward the next tab. With tab 1 at 100–200, tab 2 at 200–320 and offset
            // 0.5, it gives left 150 and right 260.
            left += indicatorOffset * (next.left - left)
            right += indicatorOffset * (next.right - right)
        }
        // Tab bounds are relative to the container, so its left is added. Unequal side margins
        // shift the centre: a left margin of 10 and a right margin of 0 move it 5 px right.
        val center = container.left + (left + right) / 2 + (indicatorMargins[0] - indicatorMargins[2]) / 2
        // For example, a 110 px tab with side margins 10 and 0 gives a 100 px indicator.
        val width = if (indicatorWidth > 0) indicatorWidth else right - left - indicatorMargins[0] - indicatorMargins[2]
        // The bottom margin lifts the 2 dp bar off the strip's lower edge, and its corner radius
        // is half its height.
        val bottom = height - indicatorMargins[3]
        indicatorRect.set(center - width / 2, bottom - indicatorHeight, center + width / 2, bottom)
        canvas.drawRoundRect(indicatorRect, indicatorHeight / 2, indicatorHeight / 2, indicatorPaint)
    }

    /**
     * Puts every title the strip built into a RelativeLayout with a hidden badge; a click on the
     * tab selects its page.
     */
    private fun wrapTabs() {
        val container = getChildAt(0) as? LinearLayout ?: return
        // Collects the titles before clearing the container; children that are not TextViews are
        // dropped.
        val titles = (0 until container.childCount).mapNotNull { container.getChildAt(it) as? TextView }
        container.removeAllViews()
        titleViews.clear()
        // Clearing both lists together with the container keeps all three aligned by index.
        msgViews.clear()
        titles.forEachIndexed { index, title ->
            title.setOnClickListener(null)
            title.isClickable = false
            // The badge's RIGHT_OF and ALIGN_TOP rules need the title to have an id.
            title.id = View.generateViewId()
            val tab = RelativeLayout(context)
            tab.gravity = Gravity.CENTER
            tab.addView(title, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
            val msg = TextView(context).apply {
                visibility = View.GONE
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                val padding = dp(4f).toInt()
                setPadding(padding, 0, padding, 0)
                minWidth = dp(8f).toInt()
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#FF4E4E"))
                    cornerRadius = dp(8f)
                }
            }
            tab.addView(msg, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(16f).toInt()).apply {
                addRule(RelativeLayout.RIGHT_OF, title.id)
                addRule(RelativeLayout.ALIGN_TOP, title.id)
            })
            // Each wrapper captures its own index.
            tab.setOnClickListener { onTabClick(index) }
            container.addView(tab)
            titleViews.add(title)
            msgViews.add(msg)
        }
    }

    private fun onTabClick(position: Int) {
        // A tap on another tab moves the pager, whose onPageSelected then updates selectedTab and
        // styles. A tap on the selected tab leaves the pager alone and reports a reselect.
        if (selectedTab != position) {
            pager?.currentItem = position
            tabSelectListener?.onTabSelect(position)
        } else {
            tabSelectListener?.onTabReselect(position)
        }
    }

    private fun applyStyles() {
        val container = getChildAt(0) as? LinearLayout ?: return
        for (i in titleViews.indices) {
            // Indices with no matching container child are skipped.
            val tab = container.getChildAt(i) ?: continue
            val title = titleViews[i]
            val selected = i == selectedTab
            // With equal spacing, width 0 and weight 1 split the strip evenly; otherwise each tab
            // wraps its title plus padding.
            tab.layoutParams = if (tabSpaceEqual)
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            else
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tab.setPadding(tabPadding.toInt(), 0, tabPadding.toInt(), 0)
            // Padding sits on the wrapper, not the title, so the badge sits right against the
            // text.
            title.setPadding(0, 0, 0, 0)
            // Sizes are already in pixels, e.g. 16 sp for the selected tab next to 14 sp for the
            // others.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (selected) textSelectSize else textSize)
            title.setTextColor(if (selected) textSelectColor else textUnselectColor)
            // textBold 2 bolds every title, 1 bolds only the selected one, and any other value
            // bolds none.
            title.typeface = if (textBold == 2 || (textBold == 1 && selected)) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        invalidate()
    }

    /**
     * Converts using the display metrics; sp also follows the user's font scale.
     */
    private fun dp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun sp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
