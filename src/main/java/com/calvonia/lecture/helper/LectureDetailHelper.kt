/*
 * Builds and drives the lecture detail screen. A single RecyclerView stacks an HTML description
 * web view, an intro header and a spacer above the discussion items, with the subscribe block and
 * the notes link as footers. A two-tab strip both scrolls that list and follows its scroll
 * position. bindViews must run first, because it creates the header and footer views that the
 * later binders write into. handleMessage then delivers the lecture model, which fills the
 * description, the live room block and the adapter filter; follow actions keep the shared
 * lectureInfo role flag and the button in step.
 */
package com.calvonia.lecture.helper

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.lecture.adapter.DiscussMainAdapter
import com.calvonia.lecture.fragment.BlankFragment
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.lecture.page.BaseVideoPage
import com.calvonia.lecture.page.LecturePageView
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter
import com.calvonia.util.lectureId
import com.calvonia.util.isAuthor
import com.calvonia.util.setVisibleOrGone
import com.calvonia.utils.HtmlUtils
import com.calvonia.webview.HeightReportWebViewClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog

/**
 * Serves as the click listener for the subscribe avatar, name and layout, the follow button and
 * the notes link; page is consulted only to choose how the live room detail is opened.
 */
class LectureDetailHelper(
        private val activity: BaseActivity,
        private var page: LecturePageView,
        private val rootView: View,
        private val presenter: LecturePresenter
) : View.OnClickListener {
    /**
     * Its current tab is reset from the list's scroll position, and selecting a tab scrolls the
     * list; it is hidden together with the header when a non-manager sees an empty description.
     */
    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var recyclerView: RecyclerView? = null

    private var appBarLayout: AppBarLayout? = null

    /**
     * Assigned only by message 1 in handleMessage; until then the binders and onFollowClicked
     * return early.
     */
    private var lectureInfo: LectureInfoModel? = null
    private var spaceView: View? = null
    private var introLayout: View? = null
    private var introDivider: View? = null
    private var webView: WebView? = null
    /**
     * Points at the whole inflated intro header rather than a child, so hiding it also hides the
     * intro layout, divider and empty tips.
     */
    private var emptyLayout: View? = null
    private var emptyIcon: ImageView? = null
    private var emptyTips: TextView? = null
    private var emptyActionView: TextView? = null

    private var subscribeAvatar: ImageView? = null
    private var subscribeName: TextView? = null
    private var subscribeSum: TextView? = null
    private var subscribeOrganization: ImageView? = null
    private var subscribeBtn: TextView? = null

    private var notesView: TextView? = null

    /**
     * Last measured size of the web view's inner view, written only when refreshWebView runs with
     * measure true.
     */
    private var webViewHeight: Int = 0
    private var webViewWidth: Int = 0
    /**
     * Shared by the RecyclerView, the scroll listener and scrollToPosition, so tab taps and tab
     * highlighting use the same adapter positions.
     */
    private val layoutManager = LinearLayoutManager(activity)

    /**
     * Holds the description after HtmlUtils.injectImageStyle; refreshWebView reloads from it, and
     * bindLectureInfo checks it before reloading.
     */
    private val descriptionBuffer = StringBuffer()
    /**
     * Adding discussions is turned off for lecture managers; the flag is read once, when the
     * helper is constructed.
     */
    private val discussAdapter = DiscussMainAdapter(ArrayList(), presenter).apply { addEnabled = !presenter.isLectureManager() }

    fun getLectureInfo() = lectureInfo

    /**
     * The headerLayoutCount check keeps a repeated call from adding the headers, footers, empty
     * view and scroll listener a second time, while the pager adapter and tab listener are set
     * again on each call.
     */
    fun bindViews() {
        rootView.apply {
            tabLayout = findViewById(R.id.tabLayout)
            recyclerView = findViewById<RecyclerView>(R.id.recyclerView_detail)
            tabLayout = findViewById(R.id.tabLayout)
            viewPager = findViewById(R.id.viewPager)
            appBarLayout = findViewById(com.shifang.edu.R.id.app_bar)
        }
        // Posted so the behavior is read after a layout pass; the cast fails unless it is an
        // AppBarLayout.Behavior. Returning true lets the user drag the app bar itself to collapse
        // or expand it.
        appBarLayout?.post {
            val params = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior as AppBarLayout.Behavior
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return true
                }
            })
        }
        recyclerView?.let {
            it.layoutManager = layoutManager
            discussAdapter.apply {
                // Only the add-discussion control inside an item is handled; it opens note input
                // with the same take_discuss source as the empty view's action.
                setOnItemChildClickListener { adapter, view, position ->
                    when (view.id) {
                        R.id.tv_add_discuss -> presenter.showNoteInput(from = "take_discuss")
                    }
                }
                // Header order fixes the adapter positions: web view at 0, intro header at 1,
                // spacer at 2, discussion items after them, then the subscribe and notes footers.
                if (headerLayoutCount == 0) {
                    addHeaderView(createWebView())
                    addHeaderView(createHeaderView(it))
                    spaceView = View(activity)
                    spaceView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(10f))
                    spaceView!!.setBackgroundColor(Color.parseColor("#fff8f8f8"))
                    addHeaderView(spaceView)
                    setHeaderFooterEmpty(true, true)
                    addFooterView(createSubscribeHeader())
                    addFooterView(createFooterView())
                    val emptyView = LayoutInflater.from(activity).inflate(R.layout.layout_note_empty_view, null)
                    emptyView?.let {
                        val tv = it.findViewById<TextView>(R.id.message)
                        tv?.text = "还没有学员发表学习心得"
                        emptyActionView = it.findViewById<TextView>(R.id.message_2)
                        emptyActionView?.let {
                            it.setOnClickListener {
                                presenter.showNoteInput(from = "take_discuss")
                            }
                            // Shown only to non-managers here; handleMessage narrows this further
                            // once the lecture is known.
                            setVisibleOrGone(it, !presenter.isLectureManager())
                        }
                        it.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.icon_new_recorde_empty)
                    }
                    setEmptyView(emptyView)
                    it.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                        var lastVisibleItem: Int = 0
                        var firstVisibleItem: Int = 0

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                            firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                            // Tab 0 while the list is at its top, or while position 0 (the web
                            // view) is still the last visible item. Anything else highlights tab
                            // 1. Example: partway through a long description with only item 0 on
                            // screen gives tab 0; once item 1 appears, tab 1.
                            if (!recyclerView.canScrollVertically(-1)) {
                                // 未滑动
                                tabLayout?.currentTab = 0
                            } else if (recyclerView.canScrollVertically(-1) && lastVisibleItem == 0) {
                                // 滑动到第一个item的位置
                                tabLayout?.currentTab = 0
                            } else {
                                tabLayout?.currentTab = 1
                            }
                            // canScrollVertically looks only at the sign of its argument, so this
                            // asks whether any content remains below; at the bottom, loadMore is
                            // called on every scroll callback.
                            if (!recyclerView.canScrollVertically(300)) {
                                loadMore()
                            }
                        }

                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // True while dragging or settling and false once idle; nothing is
                            // called when the host is not a RecordLectureV2Activity.
                            val show = newState != RecyclerView.SCROLL_STATE_IDLE
                            (activity as? RecordLectureV2Activity)?.updateCouponLayout(show)
                        }
                    })
                }
                it.adapter = this
            }
        }
        // The pages are empty fragments, one per title; the visible content is the RecyclerView,
        // which the tab listener scrolls.
        val tabList: Array<String> = getTabTitles()
        val fragments = ArrayList<Fragment>()
        for (i in tabList.indices) {
            fragments.add(BlankFragment())
        }
        viewPager?.adapter = WeikeFragmentPagerAdapter(activity.supportFragmentManager, fragments, arrayListOf(*tabList))
        viewPager?.offscreenPageLimit = 1
        tabLayout?.setViewPager(viewPager)
        tabLayout?.setOnTabSelectListener(object : OnTabSelectListener {
            // The tab index is used directly as an adapter position: tab 0 jumps to the web view
            // and tab 1 to the intro header at position 1. Selecting a tab also collapses the app
            // bar with animation, while reselecting only scrolls.
            override fun onTabSelect(position: Int) {
                scrollToPosition(position)
                appBarLayout?.setExpanded(false, true)
            }

            override fun onTabReselect(position: Int) {
                scrollToPosition(position)
            }
        })
    }

    private fun scrollToPosition(position: Int) {
        layoutManager.scrollToPositionWithOffset(position, 0)
    }

    /**
     * Always two titles: index 0 gets the introduction title and any other index the second title.
     */
    private fun getTabTitles() = Array(2) {
        when (it) {
            0 -> "课程介绍"
            else -> "学员心得"
        }
    }

    /**
     * Code 1 carries a LectureInfoModel in obj, and any other type throws on the cast. Codes 33
     * and 34 set the button to followed or not-followed without changing role.isIs_fans. Code 17
     * goes to the adapter, and other codes are ignored.
     */
    fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                lectureInfo = msg.obj as LectureInfoModel
                lectureInfo?.apply {
                    bindLectureInfo()
                    bindSubscribeInfo()
                    discussAdapter.updateFilter(lectureId, isAuthor)
                    presenter.loadChannelLectures()
                    // Replaces the visibility set in bindViews: the empty view's action now needs
                    // a non-manager and isAuthor on the lecture.
                    setVisibleOrGone(emptyActionView, !presenter.isLectureManager() && lectureInfo!!.isAuthor)
                }
            }
            33 -> updateFollowButton(true)
            17 -> discussAdapter.handleMessage(msg)
            34 -> updateFollowButton(false)
            else -> {
            }
        }
    }

    /**
     * Needs bindViews to have built the header, since emptyIcon is dereferenced with !!. An empty
     * description hides the web view and spacer and then branches on manager role. A non-empty
     * description shows the tabs and reloads the web view.
     */
    private fun bindLectureInfo() {
        lectureInfo ?: return
        val description = lectureInfo!!.lecture.description
        if (TextUtils.isEmpty(description)) {
            Glide.with(activity).asBitmap().load(R.drawable.icon_empty_indro).into(emptyIcon!!)
            if (webView?.visibility != View.GONE) {
                webView?.visibility = View.GONE
                spaceView?.visibility = View.GONE
            }
            // Managers get the header, divider, intro layout, tab strip and spacer shown, plus the
            // lecturer tips string.
            if (lectureInfo!!.role.isIs_manager) {
                if (introLayout?.visibility != View.VISIBLE) {
                    introLayout?.visibility = View.VISIBLE
                }
                if (introDivider?.visibility != View.VISIBLE) {
                    introDivider?.visibility = View.VISIBLE
                }
                if (emptyLayout?.visibility != View.VISIBLE) {
                    emptyLayout?.visibility = View.VISIBLE
                    tabLayout?.visibility = View.VISIBLE
                }
                spaceView?.visibility = View.VISIBLE
                emptyTips?.text = activity.getString(R.string.lecture_detail_empty_lecturer_tips)
            } else {
                // The header and the tab strip are hidden as a pair, gated on the header's
                // visibility alone.
                if (emptyLayout?.visibility == View.VISIBLE) {
                    emptyLayout?.visibility = View.GONE
                    tabLayout?.visibility = View.GONE
                }
                spaceView?.visibility = View.GONE
                emptyTips?.text = "暂无介绍"
            }
        } else {
            if (emptyLayout?.visibility != View.GONE) {
                emptyLayout?.visibility = View.GONE
            }
            if (tabLayout?.visibility != View.VISIBLE) {
                tabLayout?.visibility = View.VISIBLE
            }
            // Skips clearing and reloading when the buffer's text equals the incoming description.
            if (descriptionBuffer.toString() == lectureInfo!!.lecture.description) {
                return
            }
            descriptionBuffer.delete(0, descriptionBuffer.length)
            descriptionBuffer.append(HtmlUtils.injectImageStyle(lectureInfo!!.lecture.description))
            if (webView?.visibility != View.VISIBLE) {
                webView?.visibility = View.VISIBLE
                spaceView?.visibility = View.VISIBLE
            }
            // With no base URL, the HTML is rendered straight from the buffered string.
            webView?.loadDataWithBaseURL(null, descriptionBuffer.toString(), "text/html", "utf-8", null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createWebView(): WebView {
        // Created lazily on the first call; later calls return the same instance.
        if (webView == null) {
            webView = WebView(activity)
            webView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            webView!!.webViewClient = HeightReportWebViewClient()
            val settings = webView!!.settings
            // MoveTouchListener consumes move events, so the web view does not scroll its own
            // content.
            webView!!.setOnTouchListener(MoveTouchListener)
            settings.domStorageEnabled = true
            settings.javaScriptEnabled = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }
        return webView!!
    }

    /**
     * With measure true, copies the current size of the inner view into the layout params, pinning
     * the web view to that width and height. With false, it reloads the buffered HTML instead.
     */
    fun refreshWebView(measure: Boolean) {
        if (webView == null) {
            return
        }
        if (measure) {
            webViewHeight = webView!!.view.height
            webViewWidth = webView!!.view.width
            val params = webView!!.layoutParams
            params.width = webViewWidth
            params.height = webViewHeight
            webView!!.layoutParams = params
        } else {
            webView?.let {
                it.loadDataWithBaseURL(null, descriptionBuffer.toString(), "text/html", "utf-8", null)
            }
        }
    }

    /**
     * Routes the subscribe block's avatar, name and layout, the follow button and the notes
     * footer; any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.subscribeAvatar, R.id.subscribeName, R.id.subscribeLayout -> {
                // A video page pauses its player first; either way the live room detail is
                // opened for the current lectureInfo, which may still be null.
                if (page is BaseVideoPage) {
                    (page as BaseVideoPage).openLiveroomDetail()
                } else {
                    presenter.openLiveroomDetail(lectureInfo)
                }
            }
            R.id.notes -> {
                presenter.openGeneralSetting()
            }
            R.id.subscribeBtn -> {
                onFollowClicked()
            }
        }
    }

    private fun createHeaderView(parent: RecyclerView): View {
        // Inflated against the list without attaching it, since the adapter adds it as a header.
        val view: View = LayoutInflater.from(activity).inflate(R.layout.record_lecture_header_detail_v2, parent, false)
        bindHeaderViews(view)
        return view
    }

    private fun createSubscribeHeader(): View {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.record_lecture_head_subscribe, recyclerView, false)
        bindSubscribeViews(view)
        return view
    }

    private fun createFooterView(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.study_note_footview, recyclerView, false)
        notesView = view.findViewById(R.id.notes)
        // The notes link is routed through this helper's onClick.
        notesView?.setOnClickListener(this)
        return view
    }

    private fun bindHeaderViews(view: View) {
        introLayout = view.findViewById(R.id.lecture_introduce_layout)
        introDivider = view.findViewById(R.id.lecture_introduce_divider)
        // The header root itself is kept as emptyLayout, next to its intro layout, divider, icon
        // and tips.
        emptyLayout = view
        emptyIcon = view.findViewById(R.id.empty_icon)
        emptyTips = view.findViewById(R.id.empty_tips)
    }

    private fun bindSubscribeViews(view: View) {
        view.findViewById<View>(R.id.subscribeLayout).setOnClickListener(this)
        subscribeAvatar = view.findViewById(R.id.subscribeAvatar)
        subscribeName = view.findViewById(R.id.subscribeName)
        subscribeSum = view.findViewById(R.id.subscribeSum)
        subscribeOrganization = view.findViewById(R.id.subscribeOrganization)
        subscribeBtn = view.findViewById(R.id.subscribeBtn)

        subscribeAvatar?.setOnClickListener(this)
        subscribeName?.setOnClickListener(this)
        subscribeBtn?.setOnClickListener(this)
    }

    /**
     * Hides the follow button for managers. A source live room, when present, replaces the
     * lecture's own live room for the name, avatar, badge and follower count; onFollowClicked
     * picks its id the same way.
     */
    private fun bindSubscribeInfo() {
        lectureInfo ?: return
        if (lectureInfo!!.role.isIs_manager) {
            subscribeBtn?.visibility = View.GONE
        } else {
            subscribeBtn?.visibility = View.VISIBLE
        }
        lectureInfo?.apply {
            updateFollowButton(role.isIs_fans)
            val liveroom = if (src_liveroom != null) src_liveroom else liveroom
            liveroom?.let {
                subscribeName?.text = it.name
                Glide.with(activity).asBitmap().load(it.avatar_url).into(subscribeAvatar!!)
                // verify_type 1 shows the ic_vip_person badge and 2 the ic_vip_organization badge;
                // 0 or any other value hides the badge.
                when (it.verify_type) {
                    0 -> {
                        subscribeOrganization?.visibility = View.GONE
                    }
                    1 -> {
                        subscribeOrganization?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_vip_person))
                        subscribeOrganization?.visibility = View.VISIBLE
                    }
                    2 -> {
                        subscribeOrganization?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_vip_organization))
                        subscribeOrganization?.visibility = View.VISIBLE
                    }
                    else -> {
                        subscribeOrganization?.visibility = View.GONE
                    }
                }
                subscribeSum?.text = formatFollowerCount(it.follower_count)
            }
        }
    }

    /**
     * Counts of 10000 and above use the vague string with whole ten-thousands, truncated, so 25999
     * passes 2. Smaller counts use the exact string, so 9999 passes 9999.
     */
    private fun formatFollowerCount(count: Int): String {
        return if (count >= 10000) {
            val tag = activity.getString(R.string.liveroom_vague_follows)
            String.format(tag, (count / 10000))
        } else {
            val tag = activity.getString(R.string.liveroom_definite_follows)
            String.format(tag, count)
        }
    }

    /**
     * The selected state is the inverse of following: a not-followed button is marked selected.
     */
    private fun updateFollowButton(isFollow: Boolean) {
        if (isFollow) {
            subscribeBtn?.text = activity.getString(R.string.liveroom_followed)
            subscribeBtn?.isSelected = false
        } else {
            subscribeBtn?.text = activity.getString(R.string.liveroom_follow)
            subscribeBtn?.isSelected = true
        }
    }

    /**
     * Unfollowing asks for confirmation first, while following happens at once. Each success
     * callback flips role.isIs_fans as well as the button, so the next tap takes the other branch.
     */
    private fun onFollowClicked() {
        lectureInfo ?: return
        if (lectureInfo!!.role.isIs_fans) {
            CustomDialog.Builder(activity)
                    .setTitle(R.string.sure_to_unfollow_title)
                    .setContent(R.string.sure_to_unfollow_tips)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.affirm)
                    .setPositiveListener(object : CustomDialog.ButtonClickListener {
                        override fun onClick(dialog: CustomDialog?, text: String?) {
                            // lectureInfo is read when the dialog is confirmed, so a model
                            // replaced by handleMessage meanwhile decides the id; the source live
                            // room wins over the lecture's own.
                            val id = if (lectureInfo != null && lectureInfo!!.src_liveroom != null) lectureInfo!!.src_liveroom!!.id else lectureInfo!!.liveroom.id
                            LectureActionHelper.unfollowLiveroom(activity, id) {
                                lectureInfo?.role?.isIs_fans = false
                                updateFollowButton(false)
                            }
                        }
                    }).show()
        } else {
            val id = if (lectureInfo != null && lectureInfo!!.src_liveroom != null) lectureInfo!!.src_liveroom!!.id else lectureInfo!!.liveroom.id
            LectureActionHelper.followLiveroom(activity, id) {
                lectureInfo?.role?.isIs_fans = true
                updateFollowButton(true)
            }
        }
    }

}
