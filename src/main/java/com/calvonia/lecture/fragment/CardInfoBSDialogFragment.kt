/*
 * Shows a bottom sheet with two pages of LiveCardListFragment for one lecture id, titled 专栏 (type
 * 1) and 课程 (type 2). newInstance stores the id in arguments, and onCreate reads it back.
 * onCreateView then builds the styled tab strip, the pager and the close button. onStart sizes the
 * content either to the full screen minus the status bar or to a 400-unit height converted with
 * toPixels. Callers should open the sheet through showDialog so that fullScreen is set before the
 * sheet starts.
 */
package com.calvonia.lecture.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.calvonia.R
import com.calvonia.util.CountTextFormatter
import com.calvonia.widget.view.TextSlidingTabLayout
import com.util.display.ScreenUtil

class CardInfoBSDialogFragment : BottomSheetDialogFragment() {

    private var contentView: View? = null
    /**
     * Set only by showDialog and not stored in arguments, so an instance recreated by the system
     * falls back to the 400-unit height.
     */
    private var fullScreen = false
    /**
     * Stays -1 when the key_lecture_id argument is absent.
     */
    private var lectureId = -1
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context!!
        val dialog = BottomSheetDialog(context, R.style.transparent_bottom_dialog_fragment_style)
        // FLAG_NOT_TOUCH_MODAL passes touches outside the sheet's window to the windows behind it.
        // Together with removing the dim, the screen underneath stays usable.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)//去除遮罩
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // contentView is assigned in onCreateView, which runs before onStart, so the sizing is
        // skipped only if ll_content is missing.
        contentView?.let {
            val displayMetrics = Resources.getSystem().displayMetrics
            // On a 1080x2340 screen with an 80px status bar, full screen gives 1080x2260.
            // Otherwise the width is 1080 and the height is toPixels(400).
            it.layoutParams = if (fullScreen) FrameLayout.LayoutParams(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight()
            ) else FrameLayout.LayoutParams(
                displayMetrics
                    .widthPixels, CountTextFormatter.toPixels(400)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lectureId = arguments?.getInt("key_lecture_id") ?: -1
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_coupon_liveroom, null)
        contentView = view.findViewById<View>(R.id.ll_content)
        val tabLayout = view.findViewById<TextSlidingTabLayout>(R.id.tabLayout)
        tabLayout.setTabSpaceEqual(false)
        tabLayout.setTabPadding(15f)
        tabLayout.setIndicatorWidth(22f)
        tabLayout.setIndicatorMargin(0f, 1f, 0f, 2f)
        tabLayout.setTextsize(16f)
        tabLayout.setTextSelectSize(16f)
        tabLayout.setTextBold(1)
        tabLayout.setTextSelectColor(ContextCompat.getColor(requireContext(), R.color.weike_main_color_orange))
        tabLayout.setTextUnselectColor(ContextCompat.getColor(requireContext(), R.color.classroom_high_light_text_color))
        tabLayout.setIndicatorColor(ContextCompat.getColor(requireContext(), R.color.weike_main_color_orange))
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // After a configuration change, the child FragmentManager may already hold restored pages;
        // reusing them keeps the pager from showing new, empty copies.
        val fragments = arrayListOf(
            getPageFragment(viewPager, 0, LiveCardListFragment.newInstance(lectureId, 1)),
            getPageFragment(viewPager, 1, LiveCardListFragment.newInstance(lectureId, 2))
        )

        val titles = arrayListOf("专栏", "课程")
        // Fragments and titles are matched by index, so both lists must keep the same order and
        // length.
        viewPager.setAdapter(CouponPagerAdapter(childFragmentManager, fragments, titles))
        if (tabLayout != null) {
            tabLayout.setViewPager(viewPager)
        }
        view.findViewById<TextView>(R.id.tv_close)?.let {
            it.setOnClickListener {
                try {
                    dismissAllowingStateLoss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return view
    }

    class CouponPagerAdapter(
        childFragmentManager: FragmentManager,
        private val fList: ArrayList<android.support.v4.app.Fragment>, private val nameList: ArrayList<String>
    ) : FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(pos: Int): Fragment {
            return fList[pos]
        }

        override fun getCount(): Int {
            return fList.size
        }

        override fun getPageTitle(pos: Int): CharSequence? {
            return nameList[pos]
        }

        /**
         * Runs whenever the shown page changes. Indexes without a child return null from
         * getChildAt, and the safe cast skips them. Afterwards, only the current page's
         * RecyclerView takes part in nested scrolling with the sheet.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            val fragment = `object` as? Fragment

            if (fragment != null) {
                for (i in 0 until count) {
                    (container.getChildAt(i) as? RecyclerView)?.setNestedScrollingEnabled(false)
                }
                (fragment.getView() as? RecyclerView)?.setNestedScrollingEnabled(true)
                // Relayout makes the changed nested-scrolling state take effect at once.
                container.requestLayout()
            }
        }
    }


    /**
     * A card was sent into the classroom from one of the pages, so the sheet closes.
     */
    fun onCardSent() {
        dismissAllowingStateLoss()
    }

    /**
     * show() is given this fixed tag, so the sheet can be looked up by it later.
     */
    fun showDialog(manager: FragmentManager?, fullScreen: Boolean) {
        this.fullScreen = fullScreen
        show(manager, "CardInfoBSDialogFragment")
    }

    /**
     * Builds the same "android:switcher:<pagerId>:<index>" tag that FragmentPagerAdapter uses. For
     * example, pager id 42 and index 1 give "android:switcher:42:1".
     */
    private fun getPageFragment(viewPager: ViewPager, index: Int, defaultFragment: Fragment): Fragment {
        // 通过tag获取当前的fragment对象
        val tag = "android:switcher:" + viewPager.getId() + ":" + index
        return childFragmentManager.findFragmentByTag(tag)
            ?: return defaultFragment
    }

    companion object{
        fun newInstance(lectureId: Int) = CardInfoBSDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("key_lecture_id", lectureId)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
