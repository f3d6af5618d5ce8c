/*
 * Shows a horizontal strip of text menu items in a popup with a triangle pointer, opening below
 * the target when bottomAligned and above it otherwise. Construction inflates the layout, wires a
 * MenuItemAdapter to a horizontal RecyclerView and measures the content once, caching its size and
 * the pointer's margins. Both show methods place the window from those cached values and move the
 * pointer's center to match. Tapping an item passes its MenuItem to the listener and then
 * dismisses the popup, while a shared touch listener only animates the press.
 */
package com.calvonia.widget

import android.content.Context
import android.graphics.Color
import android.support.annotation.Keep
import android.support.v4.content.ContextCompat
import android.support.v4.view.MarginLayoutParamsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.decoration.SimpleLineItemDecoration
import com.calvonia.util.CountTextFormatter
import com.calvonia.widget.touch.TouchAnimator
import com.calvonia.widget.view.TriangleIndicatorView
import com.util.display.ScreenUtil
import com.util.log.LogUtil

class ItemTouchMenuPopupWindow(private val context: Context, private var itemList: ArrayList<ItemTouchMenuPopupWindow.MenuItem>, var listener: OnMenuItemClickListener?, private var bottomAligned: Boolean) : PopupWindow() {

    /**
     * The content's natural size, measured once when the content is built; the show methods read
     * these rather than measuring again.
     */
    private var popupHeight = 0
    private var popupWidth = 0
    /**
     * Margins of the triangle view inside the layout, subtracted when positioning so the pointer,
     * not the popup edge, lines up with the target.
     */
    private var indicatorTopMargin = 0
    private var indicatorStartMargin = 0

    @Keep
    data class MenuItem (

        var title: String = ""
    )

    /**
     * Not focusable, so the window underneath keeps key input; the animation style follows the
     * side the popup opens on.
     */
    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.transparent))
        isOutsideTouchable = true
        isFocusable = false
        animationStyle = if (bottomAligned) R.style.PopUpWindowAnimationBottom else R.style.PopUpWindowAnimationTop
        initContentView(this.itemList)
    }

    private fun initContentView(listItems: ArrayList<MenuItem>) {
        val rootView = View.inflate(context, R.layout.popupwindow_menu, null)
        val triangleIndicatorView = rootView.findViewById<TriangleIndicatorView>(R.id.ti_root)
        // The start margin is read through MarginLayoutParamsCompat so it follows layout
        // direction; both margins fall back to 0 when the params carry no margins.
        indicatorStartMargin = (triangleIndicatorView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { MarginLayoutParamsCompat.getMarginStart(it) } ?: 0
        indicatorTopMargin = (triangleIndicatorView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0

        val recyclerView = rootView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)

        val menuItemAdapter = MenuItemAdapter(listItems, bottomAligned)
        // position indexes the adapter data; the safe cast skips both the callback and the
        // dismissal if the entry is not a MenuItem.
        menuItemAdapter.setOnItemClickListener { _, _, position ->
            (menuItemAdapter.data[position] as? MenuItem)?.apply {
                listener?.onClick(this)
                dismiss()
            }
        }
        recyclerView.adapter = menuItemAdapter
        // Guarded so a second divider decoration is not stacked on a view that already has one.
        if (recyclerView.itemDecorationCount <= 0) {
            recyclerView.addItemDecoration(
                SimpleLineItemDecoration(Color.TRANSPARENT, ContextCompat.getDrawable(recyclerView.context, R.drawable.simple_divider),
                    drawEdge = false,
                    builder = SimpleLineItemDecoration.Builder(paddingStart = ScreenUtil.dp2px(8f), paddingEnd = -ScreenUtil.dp2px(8f))))
        }

        // UNSPECIFIED on both axes gives the size the content wants with no parent limit, which
        // the show methods then center and clamp.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        popupHeight = rootView.measuredHeight
        popupWidth = rootView.measuredWidth

        setContentView(rootView)
    }

    interface OnMenuItemClickListener {
        fun onClick(item: MenuItem)
    }

    @JvmOverloads
    fun showAtAnchor(anchor: View?, anchorView: View, gravity: Int, offsetX: Int, offsetY: Int, alignIndicator: Boolean) {
        if (alignIndicator) {
            val location = IntArray(2)
            anchorView.getLocationOnScreen(location)

            val centerX = location[0] + anchorView.width / 2

            // Example with screenWidth 1080, popupWidth 400, indicatorStartMargin 0 and anchorView
            // at x 1000 with width 40: centerX is 1020 and left starts at 800, but 800 + 400
            // exceeds 1080, so left becomes 680.
            var left = location[0] + offsetX - indicatorStartMargin - popupWidth / 2
            if (popupWidth + left > ScreenUtil.screenWidth) {
                left = ScreenUtil.screenWidth - popupWidth
            } else if (popupWidth / 2 >= centerX) {
                left = 0
            }
            // Measured from the triangle view's start, so after clamping the pointer still aims at
            // the anchor's middle; in the example above it is 1020 - 680 = 340.
            val indicatorCenterX = centerX - left - indicatorStartMargin

            val triangleIndicatorView = contentView.findViewById<TriangleIndicatorView>(R.id.ti_root)
            triangleIndicatorView?.apply {
                this.indicatorCenterX = indicatorCenterX
                // A popup opened below the anchor carries its pointer on the top edge, and one
                // opened above carries it on the bottom.
                this.indicatorGravity = (
                    if (bottomAligned) {
                        Gravity.TOP
                    } else {
                        Gravity.BOTTOM
                    }
                )
            }

            // y starts from anchorView's top plus offsetY; when the popup opens above, popupHeight
            // is subtracted as well so the popup ends there.
            showAtLocation(
                anchor,
                gravity,
                left,
                if (bottomAligned) {
                    location[1] + offsetY - indicatorTopMargin
                } else {
                    location[1] + offsetY - indicatorTopMargin - popupHeight
                }
            )
            // Redraws so the triangle picks up its new center and gravity.
            contentView.invalidate()
        } else {
            // Without alignment, the framework drop-down positioning relative to anchor is used
            // and the pointer is left as it was.
            showAsDropDown(anchor, offsetX, offsetY, gravity)
        }
    }

    @JvmOverloads
    fun showAtPosition(anchor: View?, x: Int, y: Int) {
        val contentWidth = popupWidth
        // The pointer sits at the popup's middle, matching the x - popupWidth / 2 used for
        // placement below.
        val indicatorCenterX = contentWidth / 2
        val indicatorGravity = if (bottomAligned) {
            Gravity.TOP
        } else {
            Gravity.BOTTOM
        }

        val triangleIndicatorView = contentView.findViewById<TriangleIndicatorView>(R.id.ti_root)
        triangleIndicatorView?.apply {
            this.indicatorCenterX = indicatorCenterX
            this.indicatorGravity = indicatorGravity
        }

        LogUtil.info(
            "ItemTouchMenuPopupWindow::showWithPos",
            "x = $x, y =$y"
        )
        // Centered on x and placed below y when bottomAligned, otherwise above y, with a gap of
        // CountTextFormatter.toPixels(15).
        showAtLocation(
            anchor,
            Gravity.NO_GRAVITY,
            (x - popupWidth / 2),
            if (bottomAligned) (y + CountTextFormatter.toPixels(15)) else (y - popupHeight - CountTextFormatter.toPixels(15))
        )
        contentView.invalidate()
    }

    /**
     * Typed on Any, so convert casts each entry back; bottom moves the label's 2dp margin toward
     * the side that holds the pointer.
     */
    class MenuItemAdapter(itemList: ArrayList<MenuItem>, private val bottom: Boolean) :
        BaseQuickAdapter<Any, BaseViewHolder>(R.layout.simple_text_view, itemList) {

        override fun convert(helper: BaseViewHolder, item: Any?) {
            val menuItem = item as MenuItem?
            bindItem(helper, menuItem)
        }

        protected fun bindItem(helper: BaseViewHolder, item: MenuItem?) {
            helper.setText(com.shifang.edu.R.id.tv_title, item?.title)
            val itemLabel = helper.itemView.findViewById<TextView>(com.shifang.edu.R.id.tv_title)
            // This cast requires the label's parent in simple_text_view to be a FrameLayout.
            val labelLayoutParams = itemLabel.layoutParams as FrameLayout.LayoutParams
            if (bottom) {
                labelLayoutParams.setMargins(0, ScreenUtil.dp2px(2f), 0, 0)
            } else {
                labelLayoutParams.setMargins(0, 0, 0, ScreenUtil.dp2px(2f))
            }
            // Margins are set again on every bind because recycled views may come from either
            // setting.
            itemLabel.layoutParams = labelLayoutParams
            // A single listener object is shared by every item view.
            helper.itemView.setOnTouchListener(MenuItemTouchListener)
        }

        private object MenuItemTouchListener : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                TouchAnimator.helper.animateScale(v, event, pressedScaleX = 0.6f, pressedScaleY = 0.6f)
                // Returning false lets the event continue to the item click handling set up in
                // initContentView.
                return false
            }
        }
    }
}
