/*
 * Shows a non-modal bottom sheet that lists recommendations for one lecture, fetched page by page
 * from the server, and opens a detail screen for a tapped card. newInstance stores the lecture id
 * in the arguments, and onCreate reads it and asks for the first page. Each response is written
 * into the SimpleRecommendAdapter that onCreateView installs on the recycler. nextOffset and
 * hasMore are shared by the request, the load-more callbacks and onDismiss, which resets them so
 * the next response replaces the list. The nested adapter chooses each card's price label and
 * limit badge from its type and money fields.
 */
package com.calvonia.lecture.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.LiveLectureActivity
import com.calvonia.lecture.activity.LiveLectureStudentActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.lecture.model.LiveRecommendModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.loadCover
import com.calvonia.utils.livepush.LivePushManager
import com.calvonia.widget.view.LoadingMoreView
import com.util.display.DateUtil
import com.util.display.ScreenUtil
import com.util.string.PriceFormatter
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

class RecommendDialogFragment : BottomSheetDialogFragment() {

    /**
     * The inner ll_content view, which onStart resizes; it stays null until onCreateView has run.
     */
    private var contentView: View? = null

    private lateinit var recyclerView: RecyclerView

    /**
     * The paging cursor: 0 means the next response replaces the list, and any larger value means
     * it is appended.
     */
    private var nextOffset: Int = 0
    private var hasMore: Boolean = false

    /**
     * -1 means there is no lecture to query, and loadRecommendations then returns without a
     * request.
     */
    private var lectureId: Int = -1

    /**
     * Returns null when the adapter is missing, is not a SimpleRecommendAdapter or has no items.
     * Because each load sorts by descending timestamp, the last item is the one with the oldest
     * timestamp.
     */
    fun getLastRecommendObj() : LiveRecommendModel.RecommendObj? {
        val data = (recyclerView.adapter as? SimpleRecommendAdapter)?.data
        return if (data.isNullOrEmpty()) {
            null
        } else {
            (recyclerView.adapter as? SimpleRecommendAdapter)?.data?.last()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached when the dialog is built.
        val dialog = BottomSheetDialog(context!!, R.style.transparent_bottom_dialog_fragment_style)
        // let touches outside the sheet pass through and keep the background undimmed
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for an absent key, so -1 comes only from a null arguments
        // bundle.
        lectureId = arguments?.getInt("key_lecture_id") ?: -1
        // The request starts before onCreateView. The result reaches the list through
        // recyclerView.adapter inside onResult.
        loadRecommendations()
    }

    override fun onStart() {
        super.onStart()
        contentView?.let {
            // Uses the system display metrics, so the sizes are based on the whole screen rather
            // than on this window.
            val metrics = Resources.getSystem().displayMetrics
            // In landscape the sheet fills the screen height minus the status bar. In portrait it
            // takes the height that CountTextFormatter.toPixels gives for 400.
            val params: FrameLayout.LayoutParams = if (LivePushManager.isLandscape()) {
                FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels - ScreenUtil.getStatusBarHeight())
            } else {
                FrameLayout.LayoutParams(metrics.widthPixels, CountTextFormatter.toPixels(400))
            }
            it.layoutParams = params
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so its root gets no layout params from the container; onStart
        // sets the size on ll_content instead.
        val view = inflater.inflate(R.layout.dialog_recommend_live, null)

        this.contentView = view.findViewById(R.id.ll_content)

        // This id comes from the com.shifang.edu R class, not from the app's own R.
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view)

        SimpleRecommendAdapter(listOf())
            .apply {
                // The load-more view and listener are always attached. Load-more starts enabled
                // only if a response already reported more pages, and is updated after each one.
                setLoadMoreView(LoadingMoreView())
                setOnLoadMoreListener({
                    loadRecommendations()
                }, recyclerView)
                // hasMore is false on first creation, so load-more starts off unless a response
                // has already arrived.
                setEnableLoadMore(hasMore)

                val emptyView = LayoutInflater.from(recyclerView.context)
                    .inflate(R.layout.empty_data_view_liveroom_banner, null)
                    .apply {
                        // Tapping the empty view repeats the request with the current nextOffset.
                        setOnClickListener { loadRecommendations() }
                    }
                setEmptyView(emptyView)

                setOnItemClickListener { adapter, _, position ->
                    val item: LiveRecommendModel.RecommendObj? = (adapter as? SimpleRecommendAdapter)?.getItem(position)

                    // A null item fails all three checks too, so it also shows the
                    // unsupported-type toast.
                    if (item?.type != "lecture_card" &&
                            item?.type != "channel_card" &&
                            item?.type != "liveroom_card") {
                        ToastUtil.showNormalWithIcon(requireContext(), "APP 暂不支持此类型")
                        return@setOnItemClickListener
                    }
                    // Outside a live room the card opens at once. Inside one, it opens only after
                    // the positive button of the confirmation dialog.
                    if (!LivePushManager.isInRoom) {
                        openRecommendation(item)
                        return@setOnItemClickListener
                    }
                    CustomDialog.Builder(recyclerView.context)
                        .setTitle("温馨提示")
                        .setContent("查看详情将暂停直播，您仍可返回继续直播")
                        .setNegativeText(R.string.cancel)
                        .setPositiveText(R.string.ok)
                        .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                        .setPositiveListener(object : CustomDialog.ButtonClickListener {
                            override fun onClick(dialog: CustomDialog?, input: String?) {
                                openRecommendation(item)
                            }
                        })
                        .create().show()
                }
            }.let { adapter ->
                recyclerView.adapter = adapter
            }

        recyclerView.addItemDecoration(SimpleItemDecoration.create(recyclerView.context, DecorationStyle()))

        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        view.findViewById<TextView>(R.id.tv_close)?.setOnClickListener {
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return view
    }

    private fun openRecommendation(obj: LiveRecommendModel.RecommendObj) {
        when (obj.type) {
            "lecture_card" -> {
                // A lecture card with no id, or with a lecture_mode outside these four values,
                // opens nothing.
                val id = obj.meta?.id ?: return
                when (obj.meta?.lecture_mode) {
                    "default",
                    "live_v" -> {
                        LectureDetailActivity.start(requireContext(), id)
                    }
                    "audio",
                    "video" -> {
                        RecordLectureDetailActivity.start(requireContext(), id)
                    }
                }
            }
            "channel_card" -> {
                // Channel and liveroom cards open only when their meta id is not null.
                obj.meta?.id?.let { id ->
                    ChannelDetailActivity.start(requireContext(), id)
                }
            }
            "liveroom_card" -> {
                obj.meta?.id?.let { id ->
                    LiveroomDetailActivity.start(requireContext(), id)
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Clearing the data and resetting the cursor makes the next request, from an empty-view
        // tap or a new onCreate, load page one and replace the list.
        super.onDismiss(dialog)
        (recyclerView.adapter as? SimpleRecommendAdapter)
                ?.setNewData(emptyList())
        nextOffset = 0
        hasMore = false
    }

    private fun loadRecommendations() {
        if (lectureId == -1) {
            return
        }
        // requireContext throws if the fragment is detached when a load starts, including a load
        // from the load-more or empty-view listeners.
        ApiService.getInstance().getLiveRecommend(lectureId, nextOffset).subscribe(object : ToastDialogObserver<LiveRecommendModel>(requireContext()) {
            override fun onResult(t: LiveRecommendModel) {
                (recyclerView.adapter as? SimpleRecommendAdapter)?.also { adapter ->
                    if (nextOffset <= 0) {
                        adapter.setNewData(t.recommend_objs)
                    } else {
                        adapter.addData(t.recommend_objs)
                    }
                    nextOffset = t.next_offset
                    hasMore = t.has_more

                    // newest first
                    if (adapter.data.size > 1) {
                        // Sorts every page loaded so far, not just the new one, so appended items
                        // can move in among earlier ones. For example, timestamps 5, 9, 7 become
                        // 9, 7, 5. Because sortBy changes the list in place without telling the
                        // adapter, the full refresh below is needed.
                        adapter.data.sortBy { -it.timestamp }
                    }

                    adapter.notifyDataSetChanged()

                    // Passes the server total to whichever live lecture activity hosts the sheet,
                    // along with whether that total is zero or less.
                    if (context is LiveLectureActivity) {
                        (context as? LiveLectureActivity)?.updateRecommendIcon(-1, t.total, t.total <= 0)
                    } else if (context is LiveLectureStudentActivity) {
                        (context as? LiveLectureStudentActivity)?.updateRecommendIcon(-1, t.total, t.total <= 0)
                    }
                }
            }

            override fun onComplete() {
                super.onComplete()

                (recyclerView.adapter as? SimpleRecommendAdapter)?.let { adapter ->
                    if (hasMore) {
                        adapter.setEnableLoadMore(true)
                        adapter.loadMoreComplete()
                    } else {
                        adapter.loadMoreEnd()
                        adapter.setEnableLoadMore(false)
                    }
                }
            }

            override fun onFailure(e: ApiException?) {

            }
        })
    }

    /**
     * Binds each RecommendObj to item_recommand_live; the fragment keeps its data list as the
     * single source of the shown items.
     */
    class SimpleRecommendAdapter(dataList: List<LiveRecommendModel.RecommendObj>) : WeikeQuickAdapter<LiveRecommendModel.RecommendObj, BaseViewHolder>(R.layout.item_recommand_live, dataList) {
        override fun convert(helper: BaseViewHolder?, item: LiveRecommendModel.RecommendObj?) {
            bindRecommendation(helper, item)
        }

        /**
         * Does nothing if the holder or the item is null.
         */
        protected fun bindRecommendation(helper: BaseViewHolder?, obj: LiveRecommendModel.RecommendObj?) {
            if (helper == null || obj == null) {
                return
            }

            var hasLimit = false
            var hasPrice = false

            when (obj.type) {
                "channel_card" -> {
                    val limitEnabled = obj.meta?.limit_money?.enabled ?: false
                    val deadLineEnabled = obj.meta?.limit_money?.deadline_enabled ?: false
                    val limitExpireTimestamp = obj.meta?.limit_money?.deadline_timestamp ?: 0
                    val limitExpired = limitExpireTimestamp < DateUtil.nowSeconds()
                    // A channel limit applies when it is enabled and either has no deadline or the
                    // deadline has not passed. A missing deadline_timestamp defaults to 0, which
                    // counts as expired, but that matters only when deadline_enabled is true.
                    hasLimit = limitEnabled && (!deadLineEnabled || deadLineEnabled && !limitExpired)
                    hasPrice = obj.meta?.need_money ?: false
                }
                "lecture_card" -> {
                    val limitEnabled = obj.meta?.limit_money?.enabled ?: false
                    // A lecture limit uses expire_timestamp with no separate deadline flag. A
                    // missing value defaults to 0, which is earlier than now, so the limit counts
                    // as expired.
                    val limitExpireTimestamp = obj.meta?.limit_money?.expire_timestamp ?: 0
                    val limitExpired = limitExpireTimestamp < DateUtil.nowSeconds()
                    hasLimit = limitEnabled && !limitExpired
                    hasPrice = "pay_lecture" == obj.meta?.lecture_type
                }
                "camp_card" -> {
                    // Camp cards never get a limit and are priced only when camp_type is "pay".
                    hasPrice = "pay" == obj.meta?.camp_type
                }
            }

            // A password lecture_type cancels both flags for any card type, and the label below
            // shows the encrypted-lecture text.
            if ("password_lecture" == obj.meta?.lecture_type) {
                hasLimit = false
                hasPrice = false
            }

            helper.setText(com.shifang.edu.R.id.tv_title, obj.meta?.name)
                    .setText(R.id.tv_price,
                            if ("password_lecture" == obj.meta?.lecture_type) {
                                "加密课"
                            } else {
                                // Cards without a price show the free label.
                                if (hasPrice) {
                                    buildPriceText(hasLimit, obj)
                                } else {
                                    "免费"
                                }
                            })
                    .also {
                        val ivCover = it.getView<ImageView>(R.id.iv_cover)
                        ivCover.loadCover(obj.meta?.cover_url ?: obj.meta?.cover)
                    }
                    .setGone(R.id.tv_limit, hasLimit)
                    .addOnClickListener(R.id.action)
        }

        private fun buildPriceText(hasLimit: Boolean, obj: LiveRecommendModel.RecommendObj): CharSequence {
            // Amounts are in cents and are divided by 100 for display, so 1990 becomes 19.9.
            // Lecture cards take the limit amount from limit_money.money, channel cards from
            // limit_money.price, and all other types use 0.
            val money = obj.meta?.money ?: 0
            val limitMoney = when (obj.type) {
                "lecture_card" -> {
                    obj.meta?.limit_money?.money ?: 0
                }
                "channel_card" -> {
                    obj.meta?.limit_money?.price ?: 0
                }
                else -> 0
            }
            return if (hasLimit) {
                // With an active limit, both the limit price and the regular price are formatted
                // with rmb_short and passed to PriceFormatter.format along with a grey color.
                PriceFormatter.format(getFormattedString(R.string.rmb_short, limitMoney / 100.0f.toDouble()), getFormattedString(R.string.rmb_short, money / 100.0f.toDouble()), 1, Color.parseColor("#888888"))
            } else {
                // Without a limit, the raw money value goes to formatPrice unchanged.
                PriceFormatter.formatPrice(true, obj.meta?.money ?: 0, 0.85f, 0.85f)
            }
        }
    }

    companion object {
        /**
         * Stores the id under the same key that onCreate reads.
         */
        fun newInstance(lectureId: Int): RecommendDialogFragment {
            val recommendDialogFragment = RecommendDialogFragment()
            val bundle = Bundle()
            bundle.putInt("key_lecture_id", lectureId)
            recommendDialogFragment.arguments = bundle
            return recommendDialogFragment
        }
    }
}
