/*
 * Shows one scope of a liveroom's coupons as a paged list inside the coupon bottom sheet. onCreate
 * checks the liveroom id and scope from the arguments. fetchData then pulls pages through
 * getLiveroomCoupons, with pageIndex serving as the server offset. Each result either replaces or
 * extends the SimpleCouponAdapter data. The adapter renders each coupon and exposes its send
 * button as an item child click, which the hosting dialog handles.
 */
package com.calvonia.lecture.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.lecture.model.LiveroomCouponModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.util.string.PriceFormatter
import com.util.toast.ToastUtil

class CouponRvFragment : BaseRvFragment() {

    /**
     * While scope is empty or liveroomId is -1, requestCoupons sends nothing.
     */
    private var scope = ""
    private var liveroomId = -1

    override fun createAdapter(): BaseQuickAdapter<*, *> {
        // Keeps the adapter already on recyclerView when it holds coupons, so loaded rows survive;
        // otherwise a new empty adapter is used.
        if (recyclerView?.adapter != null && (recyclerView?.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty()) {
            return recyclerView?.adapter as BaseQuickAdapter<*, *>
        }
        return SimpleCouponAdapter(emptyList())
    }

    override fun fetchData() {
        requestCoupons()
    }

    override fun createEmptyView(): View {
        val empty = super.createEmptyView()
        empty.findViewById<TextView>(R.id.message)?.text = "暂无可发送的优惠券\n可前往「直播间」-「更多」-「新建优惠券」"
        return empty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fields are filled before super.onCreate. The id must be above 0, so e.g. newInstance(0,
        // "channel") gets an error toast and keeps the defaults that block requests. A missing
        // scope falls back to liveroom.
        val data = arguments?.takeIf { it.isEmpty.not() && it.containsKey("key_liveroom_id") && it.getInt("key_liveroom_id") > 0 }

        if (data != null) {
            liveroomId = data.getInt("key_liveroom_id")
            scope = data.getString("key_scope") ?: "liveroom"
        } else {
            ToastUtil.showError(requireContext(), "直播间 id 不合法，请重新进入")
        }

        super.onCreate(savedInstanceState)
    }

    private fun requestCoupons() {
        if (liveroomId != -1 && scope.isNotBlank()) {
            ApiService.getInstance()
                    .getLiveroomCoupons(liveroomId, scope, pageIndex)
                    .subscribe(object : ToastDialogObserver<LiveroomCouponModel>(context) {
                        override fun onResult(result: LiveroomCouponModel) {
                            (recyclerView?.adapter as? SimpleCouponAdapter)?.let {
                                // pageIndex 0 is a first load and replaces the list; any other
                                // offset appends and closes the pending load-more.
                                if (pageIndex == 0) {
                                    it.setNewData(result.coupons)
                                } else {
                                    it.addData(result.coupons)
                                    it.loadMoreComplete()
                                }

                                // next_offset becomes the next request's offset, e.g. a first page
                                // returning 20 makes the next call start at 20; once has_more is
                                // false the footer moves to its end state.
                                pageIndex = result.next_offset
                                loadMoreEnabled = result.has_more
                                if (loadMoreEnabled.not()) it.loadMoreEnd()
                            }
                        }

                        // 请求失败时标记加载更多失败，以便重试
                        override fun onFailure(e: ApiException?) {
                            (recyclerView?.adapter as? SimpleCouponAdapter)?.loadMoreFail()
                        }
                    })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class SimpleCouponAdapter(couponList: List<Any?>) : WeikeQuickAdapter<Any?, BaseViewHolder>(R.layout.item_coupon_liverooom, couponList) {

        override fun convert(helper: BaseViewHolder?, item: Any?) {
            convertCoupon(helper, item as LiveroomCouponModel.Coupon?)
        }

        protected fun convertCoupon(helper: BaseViewHolder?, item: LiveroomCouponModel.Coupon?) {
            if (helper != null && item != null) {
                // threshold_price is divided by 100 and shown with two decimals, e.g. 1550 gives
                // 满15.50可用. The deadline reads 不限 unless deadline_enabled is true. setGone shows
                // the threshold line only when threshold_enabled is true. The tv_send click is
                // registered as an item child click.
                helper.setText(R.id.tv_title, item.coupon_name)
                        .setText(R.id.tv_scoupe_name, formatScopeText(item))
                        .setText(R.id.tv_count, formatCountText(item))
                        .setText(R.id.tv_deadline, "截止：${if (item.deadline_enabled) item.deadline else "不限"}")
                        .setText(R.id.tv_threshold_money, String.format("满%.2f可用", item.threshold_price / 100.0))
                        .setText(R.id.tv_price, PriceFormatter.formatPrice(true, item.price, 0.85f, 0.85f))

                        .setGone(R.id.tv_threshold_money, item.threshold_enabled)

                        .addOnClickListener(R.id.tv_send)
            }
        }

        private fun formatCountText(item: LiveroomCouponModel.Coupon): String {
            // With number_enabled the text is current/number, e.g. 3/10; otherwise 不限.
            return "数量：" + (if (item.number_enabled) "${item.current}/${item.number}" else "不限")
        }

        private fun formatScopeText(item: LiveroomCouponModel.Coupon): String {
            // Any scope other than the three known ones is labelled 平台, followed by object_name.
            return "${when (item.scope) {
                "liveroom" -> "直播间"
                "lecture" -> "课程"
                "channel" -> "专栏"
                else -> "平台"
            }}：${item.object_name}"
        }
    }

    companion object Factory {
        /**
         * A liveroomId of 0 or less is rejected in onCreate.
         */
        fun newInstance(liveroomId: Int, scope: String): CouponRvFragment {
            val arguments = Bundle()
            arguments.putInt("key_liveroom_id", liveroomId)
            arguments.putString("key_scope", scope)

            val fragment = CouponRvFragment()
            fragment.arguments = arguments

            return fragment
        }
    }
}
