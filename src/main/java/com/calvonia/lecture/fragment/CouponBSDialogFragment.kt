/*
 * Shows a bottom sheet where the host picks a coupon to send into a lecture. The sheet neither
 * dims nor blocks the window behind it. Three CouponRvFragment pages for the same liveroom, scoped
 * to channel, lecture and liveroom, sit in a ViewPager with a sliding tab strip. Each page's item
 * child click is routed back here. The dialog then posts the coupon through sendCard for
 * lectureId, and on success it toasts, reports the event and dismisses itself. Both ids arrive as
 * newInstance arguments, which onCreate reads before onCreateView builds the pages.
 */
package com.calvonia.lecture.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.ActivityInfo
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
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.classroom.session.ServerTime
import com.calvonia.ext.toPixels
import com.calvonia.lecture.model.LiveroomCouponModel
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.widget.view.TextSlidingTabLayout
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil

class CouponBSDialogFragment : BottomSheetDialogFragment() {

    private var contentView: View? = null

    /**
     * liveroomId scopes the coupon lists and lectureId is where a chosen coupon is sent; both stay
     * -1 until onCreate replaces them.
     */
    private var liveroomId = -1
    private var lectureId = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var bsDialog = BottomSheetDialog(context!!, R.style.transparent_bottom_dialog_fragment_style)

        // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the window behind, and
        // clearing FLAG_DIM_BEHIND leaves that window undimmed, so the lecture stays usable while
        // the sheet is open.
        bsDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        bsDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return bsDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 results only when there are no arguments; a Bundle lacking the key yields 0 from
        // getInt.
        liveroomId = arguments?.getInt("key_liveroom_id") ?: -1
        lectureId = arguments?.getInt("key_lecture_id") ?: -1
    }

    override fun onStart() {
        super.onStart()

        // Done here because contentView is assigned in onCreateView, which runs earlier; if
        // ll_content was not found nothing is resized.
        contentView?.let { view ->
            val dm = Resources.getSystem().displayMetrics
            // Only the exact SCREEN_ORIENTATION_LANDSCAPE request counts: the content then spans
            // the display width and its height minus the status bar, e.g. 1920x1080 with a 60 px
            // bar gives 1920x1020; otherwise it is full width by 400 passed through toPixels.
            val layoutParams = if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels - ScreenUtil.getStatusBarHeight())
            } else {
                FrameLayout.LayoutParams(dm.widthPixels, 400.toPixels())
            }
            view.layoutParams = layoutParams
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val liveroomSelectView = inflater.inflate(R.layout.dialog_coupon_liveroom, null)

        contentView = liveroomSelectView.findViewById(R.id.ll_content)

        val tabLayout = liveroomSelectView.findViewById<TextSlidingTabLayout>(R.id.tabLayout)
        tabLayout.setTabSpaceEqual(false)
        tabLayout.setTabPadding(15f)
        tabLayout.setIndicatorWidth(22f)
        tabLayout.setIndicatorMargins(0f, 1f, 0f, 2f)
        tabLayout.setTextsize(16f)
        tabLayout.setTextSelectSize(16f)
        tabLayout.setTextBold(1)
        tabLayout.setTextSelectColor(ContextCompat.getColor(requireContext(), R.color.weike_main_color_orange))
        tabLayout.setTextUnselectColor(ContextCompat.getColor(requireContext(), R.color.classroom_high_light_text_color))
        tabLayout.setIndicatorColor(ContextCompat.getColor(requireContext(), R.color.weike_main_color_orange))

        val viewPager = liveroomSelectView.findViewById<ViewPager>(R.id.viewPager)
        // Positions 0, 1 and 2 must keep matching the order of fragments and nameList, since
        // restored pages are looked up by position and the adapter pairs titles with fragments by
        // index.
        val channelFragment = initPageFragment(viewPager, 0, CouponRvFragment.Factory.newInstance(liveroomId, "channel"))
        val courseFragment = initPageFragment(viewPager, 1, CouponRvFragment.Factory.newInstance(liveroomId, "lecture"))
        val liveroomFragment = initPageFragment(viewPager, 2, CouponRvFragment.Factory.newInstance(liveroomId, "liveroom"))
        val fragments = arrayListOf(channelFragment, courseFragment, liveroomFragment)
        val nameList = arrayListOf("专栏", "课程", "直播间")

        viewPager.adapter = CouponPagerAdapter(childFragmentManager, fragments, nameList)
        tabLayout?.setViewPager(viewPager)

        //关闭
        liveroomSelectView?.findViewById<TextView>(R.id.tv_close)?.setOnClickListener {
            try {
                dismiss()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        }

        return liveroomSelectView
    }

    private fun initPageFragment(pager: ViewPager, position: Int, newFragment: Fragment): Fragment {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so after
        // recreation the child manager may already hold the page; that instance is used and
        // newFragment is dropped, and the click callback is attached to whichever fragment the
        // pager will show.
        val fragment = childFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$position") ?: newFragment
        (fragment as BaseRvFragment).onItemChildClick = ::itemChildClick
        return fragment
    }

    /**
     * Receives clicks on the tv_send button bound by SimpleCouponAdapter; the item at position is
     * taken as a Coupon and its id is sent.
     */
    private fun itemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (adapter == null) {
            return
        }
        val item = adapter.data[position] as LiveroomCouponModel.Coupon
        sendCoupon(item.id)
    }

    private fun sendCoupon(couponId: Int) {
        val params = HashMap<String, Any>()
        // 发送优惠券的特定参数： 时间戳，优惠券id，消息类型
        params["ts"] = ServerTime.formatServerTime()
        params["coupon_id"] = couponId.toString()
        params["type"] = "coupon"

        // 发送优惠券
        ApiService.getInstance().sendCard(lectureId, params)
                .subscribe(object : LoadingObserver<Any>(context) {
                    // Only a successful send toasts, reports the coupon message and closes the
                    // sheet; on failure the sheet stays open.
                    override fun onResult(result: Any) {
                        ToastUtil.showSuccess(context, "发送成功！")
                        LectureEventReporter.reportMessageSent(lectureId, "coupon", "live_v")
                        try {
                            this@CouponBSDialogFragment.dismiss()
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * The keys must match those read in onCreate.
         */
        fun newInstance(liveroomId: Int, lectureId: Int): CouponBSDialogFragment {
            val arguments = Bundle()
            arguments.putInt("key_liveroom_id", liveroomId)
            arguments.putInt("key_lecture_id", lectureId)

            val dialog = CouponBSDialogFragment()
            dialog.arguments = arguments

            return dialog
        }
    }

    /**
     * Titles and fragments are read by the same position, so nameList needs at least as many
     * entries as fList.
     */
    class CouponPagerAdapter(childFragmentManager: FragmentManager, fList: ArrayList<Fragment>, nameList: ArrayList<String>) : FragmentPagerAdapter(childFragmentManager) {

        private val fragments: ArrayList<Fragment> = fList

        private val titles = nameList

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(pos: Int): CharSequence? {
            return titles[pos]
        }

        /**
         * BottomSheetBehavior looks for its nested-scrolling child during layout, so every
         * RecyclerView page is switched off, only the current page's root list is switched on, and
         * requestLayout lets the sheet pick up the visible list for drag scrolling; as? skips
         * missing or non-list children.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            if (`object` is Fragment) {
                for (i in 0 until count) {
                    (container.getChildAt(i) as? RecyclerView)?.isNestedScrollingEnabled = false
                }
                (`object`.view as? RecyclerView)?.isNestedScrollingEnabled = true
                container.requestLayout()
            }
        }

    }
}
