/*
 * Shows a two-column grid of recommended channels, with three header views above it in order: a
 * list that subclasses fill through topRecyclerView, a load-more footer, and a title. The grid
 * pages through helper.loadRecommends(offset), and results come back through updateView as Message
 * objects. Message 2 replaces the data, 3 appends a page and 97 reports a failure. The footer's
 * progress bar and tips are shared by updateTopLoadMore and the footer click, and both are driven
 * by the subclass answers to isLoadMoreAllowed() and hasMore().
 */
package com.calvonia.main.fragment.startlearning

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.base.decoration.SimpleSpaceDecoration
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.main.adapter.RecommendAdapter
import com.calvonia.main.helper.StartLearningHelper
import com.calvonia.order.model.RecommendModel
import com.calvonia.order.model.Recommends
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.widget.view.LoadMoreFooterView
import com.util.string.GsonKit
import com.widget.dialog.CustomDialog

/**
 * Subclasses supply isLoadMoreAllowed, hasMore and onRetryLoad, and must set helper before the
 * grid asks for its first extra page.
 */
abstract class BaseListFragment : BaseFragment(), IView {
    private fun createTitleView(context: Context): View {
        val title = TextView(context)
        title.setText("猜你喜欢")
        title.setTypeface(title.getTypeface(), Typeface.BOLD)
        title.setTextSize(16.0f)
        // The margins are 18dp on the left and on the bottom.
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(
            CountTextFormatter.toPixels(18), 0, 0,
            CountTextFormatter.toPixels(18)
        )
        title.setLayoutParams(layoutParams)
        title.setTextColor(
            ContextCompat.getColor(context, R.color.weike_text_main)
        )
        return title
    }
    /**
     * progressBar and tipsView are found inside the footer by createFooterView and stay null if
     * the layout lacks those ids; every use goes through ?. for that reason.
     */
    private var progressBar: ContentLoadingProgressBar? = null
    private var tipsView: TextView? = null
    lateinit var helper: StartLearningHelper
    private var titleView: View? = null
    protected lateinit var topRecyclerView: RecyclerView
    private lateinit var bottomRecyclerView: RecyclerView
    private var footerView: View? = null
    private lateinit var recommendAdapter: RecommendAdapter
    /**
     * Holds the paging state: next_offset feeds the next grid request, and isHas_more decides
     * whether the grid ends. It can be set only here, from the arguments or from message 2.
     */
    protected var recommends: Recommends? = null
        private set

    /**
     * bottomRecyclerView is lateinit, so calling this, scrollToTop or canScrollUp before
     * onCreateView throws.
     */
    override fun getScrollableView(): View {
        return bottomRecyclerView
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()
        // The "key_recommend" argument must be a JSON String, since the cast fails on any other
        // type. Without it, recommends stays null and the grid starts empty.
        if (args != null && args.containsKey("key_recommend")) {
            val json = getArguments()!!.get("key_recommend") as String
            this.recommends = GsonKit.jsonToBean(json, Recommends::class.java)
        }
    }

    protected fun onReload() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getContext()!! throws when the fragment is not attached, so this view is only built
        // while attached.
        val context = getContext()!!
        val topRecyclerView = RecyclerView(context)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        topRecyclerView.layoutParams = layoutParams
        topRecyclerView.layoutManager = LinearLayoutManager(topRecyclerView.context!!)
        val decoration = SimpleSpaceDecoration(
            true, true, false, false,
            0, CountTextFormatter.toPixels(13), 0, 13
        )
        topRecyclerView.addItemDecoration(decoration)
        this.topRecyclerView = topRecyclerView
        // createFooterView calls isLoadMoreAllowed() and hasMore() now, so subclasses must be able
        // to answer them before any data has arrived.
        val footerView = createFooterView(getContext()!!)
        this.footerView = footerView
        this.titleView = createTitleView(getContext()!!)
        // A null recommends gives an empty list, so the adapter always has a data list.
        val channels = recommends?.getChannels() ?: ArrayList<RecommendModel>()
        val adapter = RecommendAdapter(channels)
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val recommendAdapter = (adapter as? RecommendAdapter) ?: return
                val model = recommendAdapter.getData()
                    ?.get(position) ?: return
                val id = model.id
                ChannelDetailActivity.start(
                    this@BaseListFragment.context,
                    id,
                    InviteParamsUtil.inviterParamsThree()
                )
            }
        })
        adapter.setLoadMoreView(LoadMoreFooterView())
        adapter.setEnableLoadMore(true)
        this.recommendAdapter = adapter
        val bottomRecyclerView = RecyclerView(getContext()!!)
        bottomRecyclerView.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The span count of 2 must match the 2 given to GridSpacingItemDecoration below, or the
        // spacing no longer lines up with the columns.
        bottomRecyclerView.setLayoutManager(
            GridLayoutManager(
                bottomRecyclerView.getContext(),
                2
            )
        )
        bottomRecyclerView.addItemDecoration(
            GridSpacingItemDecoration.createWithEdges(
                2,
                CountTextFormatter.toPixels(18),
                true,
                false
            )
        )
        bottomRecyclerView.setAdapter(recommendAdapter)
        bottomRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER)
        this.bottomRecyclerView = bottomRecyclerView
        val listener: BaseQuickAdapter.RequestLoadMoreListener =
            object : BaseQuickAdapter.RequestLoadMoreListener {
                override fun onLoadMoreRequested() {
                    // With no recommends the request starts at offset 0; otherwise a page that
                    // returned next_offset 20 makes the next request pass 20.
                    val nextOffset = recommends?.getNext_offset() ?: 0
                    helper.loadRecommends(nextOffset)
                }
            }
        recommendAdapter.setOnLoadMoreListener(listener, this.bottomRecyclerView)
        val gridAdapter = (this.bottomRecyclerView.getAdapter()) as RecommendAdapter
        // Headers are added only when the adapter has none. addHeaderView appends, so the call
        // order fixes the on-screen order: top list, footer, title.
        if ((gridAdapter.getHeaderLayoutCount()) <= 0) {
            gridAdapter.addHeaderView(this.topRecyclerView)
            gridAdapter.addHeaderView(this.footerView)
            gridAdapter.addHeaderView(this.titleView)
        }
        return this.bottomRecyclerView
    }

    override fun updateView(message: Message) {
        when (message.what) {
            97 -> {
                // arg1 3 marks a failure of the grid's own paging. Any other arg1 is treated as a
                // failure of the footer load and shows the retry text.
                if (message.arg1 == 3) {
                    recommendAdapter.loadMoreFail()
                } else {
                    updateTopLoadMore(false, show = false)
                }
            }
            2, 3 -> handleRecommendsMessage(message)
            else -> {}
        }
    }

    private fun handleRecommendsMessage(msg: Message) {
        // obj must be a Recommends for both what 2 and what 3, or the cast throws.
        val recommends = msg.obj as Recommends
        if (msg.what == 2) {
            // Message 2 takes a fresh copy with its own channel list, keeping this fragment's
            // paging state apart from the object carried by the message.
            val copy = Recommends().apply {
                channels = ArrayList(recommends.channels)
                next_offset = recommends.next_offset
                isHas_more = recommends.isHas_more
            }
            this.recommends = copy
            recommendAdapter.setNewData(this.recommends?.channels ?: ArrayList())
            // An empty first page turns paging off completely. A non-empty page without has_more
            // marks the end, so no further request is made.
            if (recommendAdapter.data.size == 0) {
                recommendAdapter.setEnableLoadMore(false)
            } else if (this.recommends?.isHas_more != true) {
                recommendAdapter.loadMoreEnd()
            }
        } else {
            // For an appended page, only the paging fields are updated; the channels go straight
            // into the adapter. When recommends is still null, these fields are dropped and the
            // next request uses offset 0 again.
            this.recommends?.let {
                it.isHas_more = recommends.isHas_more
                it.next_offset = recommends.next_offset
            }
            recommendAdapter.addData(ArrayList(recommends.channels))
            if (this.recommends?.isHas_more == true) {
                recommendAdapter.loadMoreComplete()
            } else {
                recommendAdapter.loadMoreEnd()
            }
        }
    }

    protected fun jump(id: Int, type: String, lectureMode: String = "", status: String = "") {
        // Unmatched types do nothing, and so does a lecture whose mode is not one of the four
        // listed; the default empty lectureMode falls into that case.
        when (type) {
            "liveroom" -> openLiveroom(id)
            "lecture" -> when (lectureMode) {
                "default", "live_v" -> openLecture(id)
                "video", "audio" -> openRecordLecture(id)
            }
            "channel" -> openChannel(id)
        }
    }

    protected fun openClassroom(id: Int) {
        // The cast requires the fragment's context to be an Activity, otherwise it throws.
        ClassroomActivity.start(context as Activity, id, HashMap<String, Any>())
    }

    protected fun openChannel(id: Int) {
        ChannelDetailActivity.start(context, id)
    }

    protected fun openLiveroom(id: Int) {
        LiveroomDetailActivity.start(context, id)
    }

    protected fun openLecture(id: Int) {
        LectureDetailActivity.start(context, id)
    }

    protected fun openRecordLecture(id: Int) {
        RecordLectureDetailActivity.start(context, id)
    }

    fun scrollToTop() {
        bottomRecyclerView.scrollToPosition(0)
    }

    fun canScrollUp(): Boolean =
        bottomRecyclerView.canScrollVertically(-1)

    /**
     * 更新顶部的加载更多
     */
    protected fun updateTopLoadMore(loading: Boolean, show: Boolean = true) {
        // Loading shows the spinner and hides the tips. The other branch hides the spinner and
        // shows the tips only when hasMore().
        if (loading) {
            progressBar?.show()
            tipsView?.let {
                setVisibleOrInvisible(it, false)
            }
        } else {
            progressBar?.hide()
            tipsView?.let {
                setVisibleOrInvisible(it, hasMore())
                // show picks the first text together with the trailing arrow drawable; show false
                // picks the second text with no drawable. For example, a 97 failure passes show
                // false, which leaves the retry text and keeps the footer tappable while more is
                // allowed and available.
                it.setText(if (show) "查看更多" else "加载失败，点击重试")
                it.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (show) R.drawable.ic_show_more_start_learning else 0,
                    0
                )
            }
            // The tips stay clickable only while shown and with no more to load. The footer follows
            // the same condition it was created with.
            tipsView?.isEnabled = show && !hasMore()
            footerView?.isEnabled = isLoadMoreAllowed() && hasMore()
        }
    }

    abstract fun isLoadMoreAllowed(): Boolean
    abstract fun hasMore(): Boolean

    /**
     * Subclasses may point to another progress bar id in the footer layout.
     */
    open fun getProgressBarId(): Int = com.shifang.edu.R.id.cpb_loading


    open fun getTipsViewId(): Int = com.shifang.edu.R.id.tv_tips

    open fun createFooterView(ctx: Context): View? {
        // The footer is inflated with a null parent, so its own layout params are not applied
        // until the adapter places it as a header.
        val footerView = LayoutInflater.from(ctx)
            .inflate(R.layout.footer_load_more_start_learning, null)
        this.footerView = footerView
        val progress = footerView?.findViewById<ContentLoadingProgressBar>(getProgressBarId())
        // The bar starts hidden and appears only once a load begins.
        progress?.hide()
        this.progressBar = progress
        val tips = footerView?.findViewById<TextView>(com.shifang.edu.R.id.tv_tips)
        if (tips != null) {
            // Tips are invisible rather than gone when no load is possible, so the footer keeps
            // its height.
            setVisibleOrInvisible(tips, isLoadMoreAllowed() && hasMore())
        }
        this.tipsView = tips
        footerView?.isEnabled = isLoadMoreAllowed() && hasMore()
        footerView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The click repeats the enable condition, so a tap only retries while
                // isLoadMoreAllowed() and hasMore() both hold.
                if (isLoadMoreAllowed() && hasMore()) {
                    tipsView?.let {
                        setVisibleOrInvisible(it, false)
                    }
                    progressBar?.show()
                    // updateTopLoadMore(true) repeats the spinner and tips steps above, then
                    // onRetryLoad starts the subclass's reload, which does nothing by default.
                    updateTopLoadMore(true)
                    onRetryLoad()
                }
            }
        })

        return this.footerView

    }

    open fun onRetryLoad(): Unit {

    }

    /**
     * A shared stateless listener that just closes the dialog it was clicked in, and ignores a
     * null dialog.
     */
    object DismissClickListener : CustomDialog.ButtonClickListener {
        override fun onClick(
            dialog: CustomDialog?,
            text: String?
        ) {
            dialog?.dismiss()
        }
    }

    companion object

}
