/*
 * Builds a learning dashboard: a header with the user's avatar, name, medal and learning stats,
 * above a swipeable pager of list tabs. A StartLearningHelper, created in onViewCreated, loads
 * data and hands each result back through updateView(Message), where the message's what code
 * decides whether to redraw the stats, pass recommendations on, or add, update or remove a tab.
 * Tabs live in the nested StartLearningAdapter, which keeps its fragment and title lists in a
 * fixed type order and finds a tab by tag through its instance type. Pull-to-refresh is gated by
 * shared state: the app bar offset, the pager's scroll state and the adapter's scroll callback.
 * The level dialog waits in pendingLevel until the fragment is visible.
 */
package com.calvonia.main.fragment.startlearning

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.flyco.tablayout.listener.OnTabSelectListener
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.XuanwuTracker
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.fragment.BaseDialogFragment
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.channel.fragment.FestivalMedalDialogFragment
import com.calvonia.channel.fragment.LevelDialogFragment
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.main.helper.StartLearningHelper
import com.calvonia.main.model.HistoryLecturesModel
import com.calvonia.main.model.LearnStatModel
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.main.model.PayInvoiceRecordModel
import com.calvonia.main.utils.LectureOpener
import com.calvonia.network.audio.ApiConfig
import com.calvonia.order.model.Recommends
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.TimeFormatter
import com.calvonia.util.hideWithScale
import com.calvonia.util.isNotBlank
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.showOrHideWithScale
import com.calvonia.util.showOrHideWithScaleTop
import com.calvonia.util.showWithScale
import com.calvonia.webview.BaseX5WebActivity
import com.calvonia.widget.view.BaseViewPager
import com.calvonia.widget.view.TextSlidingTabLayout
import com.calvonia.widget.view.TouchSwipeRefreshLayout
import com.util.log.LogUtil
import com.util.string.PriceFormatter
import com.widget.dialog.PageLayout

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

/**
 * Implements IView so that StartLearningHelper(this) can push its load results into updateView.
 */
class StartLearningFragment : BaseFragment(), IView {

    /**
     * Casts the host activity to BaseActivity; this throws if the fragment is hosted by any other
     * activity type.
     */
    override fun getMContext(): BaseActivity {
        return activity as BaseActivity
    }
    private var headerView: View? = null
    private var swipeRefreshLayout: TouchSwipeRefreshLayout? = null
    private var pageLayout: PageLayout? = null
    /**
     * Assigned in onViewCreated; any use before then, such as a refresh or onResume arriving
     * earlier, would throw UninitializedPropertyAccessException.
     */
    private lateinit var helper: StartLearningHelper
    /**
     * Counts what-96 reports for tabs that do not exist; the third such report switches pageLayout
     * to its loading state and resets the count.
     */
    private var emptyRetryCount = 0
    /**
     * Set true once the view is created and then kept in step with onHiddenChanged; it decides
     * whether the level dialog shows now or is deferred.
     */
    private var visible = false
    /**
     * -1 means no dialog is waiting; any other value is a level to show once the fragment is next
     * unhidden.
     */
    private var pendingLevel = -1
    /**
     * Last AppBarLayout offset: 0 when fully expanded and negative while collapsing; refresh is
     * allowed only while it is >= 0.
     */
    private var verticalOffset = 0
    private var medalLayout: ConstraintLayout? = null

    /**
     * The key embeds the current day, computed once per fragment instance, so a new day gives a
     * key with no stored value and the red dot defaults to showing again.
     */
    private val redDotKey: String = "key_should_show_red_dor_for_coming_" + TimeFormatter.formatDate(System.currentTimeMillis(), "yyyy-MM-dd")
    /**
     * Read from preferences on every access, so clearing it in onTabSelect takes effect at once
     * for later badge checks.
     */
    private val shouldShowRedDot: Boolean
        get() = PreferenceHelper.getBoolean(redDotKey, true)

    /**
     * Latest recommendation payload; new tab fragments receive it at creation, message 2 replaces
     * it and message 3 appends to it.
     */
    private var recommends: Recommends? = null

    /**
     * The tab tags are keys for StartLearningAdapter.findFragmentByTag, which maps them to
     * fragment types; only the two dialog tags are passed to a FragmentManager.
     */
    companion object {
        private const val TAG_HISTORY = "history_tag"
        private const val TAG_MY_LECTURES = "my_lectures_tag"
        private const val TAG_COMING_LECTURES = "coming_lecture_tag"
        private const val TAG_PAY_INVOICES = "pay_invoices_tag"
        private const val TAG_MEDAL_DIALOG = "medal_dialog_tag"
        private const val TAG_LEVEL_DIALOG= "level_dialog_tag"
    }

    //Views
    private var viewPager: BaseViewPager? = null
    private var tabLayout: TextSlidingTabLayout? = null
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var medalView: ImageView? = null
    private var tipsView: TextView? = null
    private var todayLearnView: TextView? = null
    private var consecutiveLearnView: TextView? = null
    private var totalLearnView: TextView? = null
    private var statGroup: Group? = null
    private var shareView: ImageView? = null
    private var bubbleView: ImageView? = null

    /**
     * A 400 ms swing from 0 to 45 degrees that restarts forever; its pivot X is taken from
     * bubbleView's width, falling back to 0f when that is null.
     */
    private val rotateAnimation = AnimationSet(true).also {rotate ->
        val rotateRight = RotateAnimation(0f, 45f, bubbleView?.width?.div(2)?.toFloat() ?:0f, 0f).also {
            it.repeatMode = Animation.RESTART
            it.repeatCount = Animation.INFINITE
            it.duration = 400
            it.interpolator = FastOutSlowInInterpolator()
        }

        rotate.addAnimation(rotateRight)
    }

    private lateinit var pagerAdapter: StartLearningAdapter

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Created here so it already exists when onCreateView binds it to the pager;
        // childFragmentManager keeps the tab fragments owned by this fragment.
        pagerAdapter = StartLearningAdapter(childFragmentManager)
        // Whenever the adapter reports scrolledUp as true, refresh is disabled; setRefreshEnabled
        // still applies the app bar check on top.
        pagerAdapter.scrollChange = {scrolledUp -> setRefreshEnabled(!scrolledUp)}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_start_learning, null, false)
        // The PageLayout wraps the swipe refresh layout and starts in STATE_ERROR.
        view?.let { setupPageLayout(it) }
        view.let {
            viewPager = it.findViewById<BaseViewPager>(R.id.viewPager).also { vp ->
                //预加载
                vp?.offscreenPageLimit = 3
                // With offscreenPageLimit 3 and at most four tabs, every tab page stays created
                // once it has been added.
                vp?.adapter = pagerAdapter
                vp?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                        // Refresh stays off during a horizontal swipe so the drag is not taken as
                        // a pull.
                        setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE)
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageSelected(position: Int) {}
                })
            }

            tabLayout = it.findViewById<TextSlidingTabLayout>(R.id.tabLayout)?.also {stl ->
                stl?.setTabPadding(15f )

                stl?.setIndicatorWidth(22f)
                stl?.setIndicatorMargin(0f,1f,0f,2f)
                stl?.setTextsize(14f)
                stl?.setTextSelectSize(16f)
                stl?.setTextBold(1)
                stl?.setTextSelectColor(ContextCompat.getColor(mContext, R.color.weike_main_color_orange))
                stl?.setTextUnselectColor(ContextCompat.getColor(mContext, R.color.weike_text_second))
                stl?.setIndicatorColor(ContextCompat.getColor(mContext, R.color.weike_main_color_orange))
                // The tab strip takes its titles from the pager adapter, so after each add or
                // remove it must be told through notifyDataSetChanged.
                stl?.setViewPager(viewPager)
                stl?.setOnTabSelectListener(object : OnTabSelectListener {
                    override fun onTabSelect(position: Int) {
                        if (position == -1) {
                            return
                        }

                        // Opening the coming-lectures tab while today's flag is still set stores
                        // false for today and hides that tab's badge; -1 positions are ignored.
                        if (position == pagerAdapter.indexOfTag(TAG_COMING_LECTURES) && shouldShowRedDot) {
                            PreferenceHelper.putBoolean(redDotKey, false)
                            tabLayout?.hideMsg(position)
                        }
                    }

                    override fun onTabReselect(position: Int) {
                        // The range check stops a stale position, left after a tab removal, from
                        // indexing past fragmentList.
                        if (position in 0 until pagerAdapter.count) {
                            pagerAdapter.getFragment(position).scrollToTop()
                        }
                    }

                })
            }

            statGroup = it.findViewById(R.id.group_learn_stat)

            avatarView = it.findViewById<ImageView>(com.shifang.edu.R.id.iv_avatar).also {iv ->
                iv?.loadAvatar(AppCache.getAccount()?.avatar_url)
            }

            nameView = it.findViewById<TextView>(R.id.tv_name).also {
                it?.text = AppCache.getAccount()?.nickname
            }

            medalView = it.findViewById(R.id.iv_medal)

            // The today, consecutive, consecutive-tips and total stat views all open the sign card
            // page on click.
            todayLearnView = it.findViewById<TextView>(R.id.tv_today_learn).also {
                it?.setOnClickListener { openSignCard() }
            }
            consecutiveLearnView = it.findViewById<TextView>(R.id.tv_consecutive_learn).also {
                it?.setOnClickListener { openSignCard() }
            }
            it.findViewById<TextView>(R.id.tv_consecutive_learn_tips).also {
                it?.setOnClickListener { openSignCard() }
            }
            totalLearnView = it.findViewById<TextView>(R.id.tv_total_learn).also {
                it?.setOnClickListener { openSignCard() }
            }
            tipsView = it.findViewById(com.shifang.edu.R.id.tv_tips)

            shareView = it.findViewById<ImageView>(R.id.iv_share_achievements).also { iv ->
                iv?.setOnClickListener { LectureOpener.shareAchievement(iv.context) }
            }

            // isRefreshing starts true, so the spinner runs until the first updateView call, which
            // clears it for any message code.
            swipeRefreshLayout = it.findViewById<TouchSwipeRefreshLayout>(com.shifang.edu.R.id.swipe_refresh_layout)?.also { srl ->
                srl.setProgressViewOffset(true, CountTextFormatter.toPixels(-20), CountTextFormatter.toPixels(8))
                srl.isRefreshing = true

                srl.setColorSchemeResources(
                    R.color.srl_color1_main_color,
                    R.color.srl_color2_main_color,
                    R.color.srl_color3_main_color)

                // A pull reloads both the tab lists and the header stats.
                srl.setOnRefreshListener {
                    helper.loadStartLearning()
                    helper.loadLearnStat()
                }

                // Asks the current tab whether it can still scroll up; with no tabs or no pager it
                // answers false.
                srl.shouldPassTouch = {
                    viewPager?.run {
                        if (currentItem >= 0 && pagerAdapter.count > 0) {
                            pagerAdapter.getFragment(currentItem).canScrollUp()
                        } else false
                    } ?: false
                }
            }

            it.findViewById<AppBarLayout>(com.shifang.edu.R.id.app_bar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBar: AppBarLayout?, pos: Int) {
                    verticalOffset = pos
                    // A fully expanded bar (offset 0) allows refresh; any collapse, such as -40,
                    // disables it.
                    setRefreshEnabled(verticalOffset >= 0)
                }
            })

            headerView = it.findViewById<View>(R.id.cl_header)
            bubbleView = it.findViewById<ImageView>(R.id.iv_bubble).also { iv ->
                iv.setOnClickListener { openSignCard() }
            }

            medalLayout = it.findViewById(R.id.cl_medal)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The helper is created only after the view exists, so its first results can reach the
        // views; onResume then issues the first stats load.
        helper = StartLearningHelper(this)
        helper.loadStartLearning()
        visible = true
    }

    override fun onResume() {
        super.onResume()

        // Stats reload on every resume, so they refresh each time the user returns to this screen.
        helper.loadLearnStat()
    }

    private fun setupPageLayout(view: View) {
        // The empty view's click calls reloadOnEmpty and the loading layout's click calls
        // reloadOnError; both of them re-request the tab data.
        pageLayout = PageLayout.Builder(this)
            .setHost(view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout))
            .setErrorLayout(R.layout.weike_layout_loading, null)
            .setEmptyLayout(R.layout.weike_layout_empty) {
                it.setOnClickListener { reloadOnEmpty() }
            }
            .setLoadingLayout(R.layout.weike_layout_error) {
                it.setOnClickListener { reloadOnError() }
            }
            .setInitialState(PageLayout.STATE_ERROR)
            .build()
    }

    /**
     * Every caller passes through here, so the app bar check always applies: for example, the
     * pager going idle while the offset is -120 still leaves refresh disabled.
     */
    private fun setRefreshEnabled(enabled: Boolean) {
        swipeRefreshLayout?.run {
            isEnabled = enabled && verticalOffset >= 0
        }
    }

    /**
     * The what code picks the branch; each branch casts message.obj to the model type it expects,
     * so a mismatched obj throws ClassCastException.
     */
    override fun updateView(message: Message) {
        swipeRefreshLayout?.isRefreshing = false

        when (message.what) {
            1 -> {
                val model = message.obj as LearnStatModel

                updateLearnStat(model)
            }
            2 -> {
                // Replaces the stored recommendations and forwards the message to every existing
                // tab.
                recommends = message.obj as Recommends

                for (f in pagerAdapter.fragmentList) {
                    f.updateView(message)
                }
            }
            // Merges a further page of recommendations: with none stored, the model is kept whole;
            // otherwise its channels are appended and the paging fields overwritten, so 10 stored
            // plus 10 new channels gives 20, with next_offset taken from the new page.
            3 -> {
                val model = message.obj as Recommends
                recommends.run {
                    if (this == null) {
                        recommends = model
                    } else {
                        this?.channels?.addAll(model.channels)
                        this?.isHas_more = model.isHas_more
                        this?.next_offset = model.next_offset
                    }
                }

                val index = viewPager?.currentItem ?: 0
                // Guards the empty-adapter case, where currentItem is 0 but fragmentList has no
                // elements; only the visible tab gets the appended page.
                if (index >= pagerAdapter.fragmentList.size) {
                    return
                }
                pagerAdapter.fragmentList[index].updateView(message)
            }
            // The tab is removed only for what 32 with has_more false and no lectures; what 33
            // with an empty result never removes it but forwards to the tab or creates it.
            32, 33 -> {
                val model = message.obj as HistoryLecturesModel
                val removeAll = (model.has_more == false) && (model.lectures.isNullOrEmpty() && (message.what == 32))
                val fragment = pagerAdapter.findFragmentByTag(TAG_HISTORY) as? HistoryRecordFragment

                if (removeAll) {
                    if (fragment != null) {
                        pagerAdapter.removeFragment(fragment)
                        tabLayout?.notifyDataSetChanged()
                    }
                } else {
                    if (fragment == null) {
                        //获取数据后通知主页面刷新
                        HistoryRecordFragment.newInstance(model, recommends).also { newFragment ->
                            newFragment.helper = helper
                            // add only logs the index; the tab's real position comes from the type
                            // sort inside add, which puts history first.
                            pagerAdapter.add(0, newFragment, "最近学习", tag)
                            tabLayout?.notifyDataSetChanged()
                        }

                    } else {
                        fragment.updateView(message)
                    }
                }

            }
            // Same pattern as the history case, keyed on what 48 for removal and creating the
            // my-lectures tab when absent.
            48, 49 -> {
                val model = message.obj as MyLecturesModel
                val removeAll = (model.has_more == false) && (model.lectures.isNullOrEmpty() && (message.what == 48))
                val fragment = pagerAdapter.findFragmentByTag(TAG_MY_LECTURES) as? MyLecturesFragment

                if (removeAll) {
                    if (fragment != null) {
                        pagerAdapter.removeFragment(fragment)
                        tabLayout?.notifyDataSetChanged()
                    }
                } else {
                    if (fragment == null) {
                        //获取数据后通知主页面刷新
                        MyLecturesFragment.newInstance(model,recommends).also { newFragment ->
                            newFragment.helper = helper
                            pagerAdapter.add(1, newFragment, "全部课程", tag)
                            tabLayout?.notifyDataSetChanged()
                        }
                    } else {
                        fragment.updateView(message)
                    }
                }
            }
            // Same pattern again for purchase records, checking buy_record and removing only on
            // what 80.
            80, 81 -> {
                val model = message.obj as PayInvoiceRecordModel
                val removeAll = (model.has_more == false) && (model.buy_record.isNullOrEmpty() && (message.what == 80))
                val fragment = pagerAdapter.findFragmentByTag(TAG_PAY_INVOICES) as? PayInvoicesFragment

                if (removeAll) {
                    if (fragment != null) {
                        pagerAdapter.removeFragment(fragment)
                        tabLayout?.notifyDataSetChanged()
                    }
                } else {
                    if (fragment == null) {
                        //获取数据后通知主页面刷新
                        PayInvoicesFragment.newInstance(model,recommends).also { newFragment ->
                            newFragment.helper = helper
                            pagerAdapter.add(2, newFragment, "已购课程", tag)
                            tabLayout?.notifyDataSetChanged()
                        }
                    } else {
                        fragment.updateView(message)
                    }
                }

            }
            64 -> {
                val model = message.obj as MyLecturesModel
                // In-progress lectures come before coming ones; the combined size is the badge
                // number, so 2 in progress plus 3 coming shows 5.
                val comingList = model.starting_data?.coming_lectures
                val ingList = model.starting_data?.ing_lectures
                val list = ArrayList<MyLecturesModel.StartingData.StartingLecture>().also {
                    ingList?.let { lectures -> it.addAll(lectures) }
                    comingList?.let { lectures -> it.addAll(lectures) }
                }

                // The tab is removed only when both lists are empty or missing.
                val needRemove = list.isEmpty()
                val fragment = pagerAdapter.findFragmentByTag(TAG_COMING_LECTURES)
                        as? ComingLecturesFragment

                if (needRemove) {
                    if (fragment != null) {
                        pagerAdapter.removeFragment(fragment)
                        tabLayout?.notifyDataSetChanged()
                    }
                } else {
                    if (fragment == null) {
                        //获取数据后通知主页面刷新
                        ComingLecturesFragment.newInstance(model,recommends).also { newFragment ->
                            newFragment.helper = helper
                            pagerAdapter.add(3, newFragment, "即将开始", tag)
                            tabLayout?.notifyDataSetChanged()

                            if (shouldShowRedDot) {
                                // Posted so that it runs after the tab strip has rebuilt its tab
                                // views; the index is looked up inside the post, after the
                                // adapter's sort.
                                tabLayout?.post { tabLayout?.showMsg(pagerAdapter.indexOfTag(TAG_COMING_LECTURES), list.size) }

                                tabLayout?.post {
                                    val msgTip = tabLayout?.getMsgView(pagerAdapter.indexOfTag(TAG_COMING_LECTURES))

                                    msgTip?.run {
                                        // The cast requires the badge view's parent to be a
                                        // RelativeLayout; pinning it to the top-end corner with a
                                        // small margin places it over the tab title.
                                        val params = layoutParams as RelativeLayout.LayoutParams
                                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                                        params.addRule(RelativeLayout.ALIGN_PARENT_END)

                                        params.setMargins(0, CountTextFormatter.toPixels(4), CountTextFormatter.toPixels(6), 0)

                                        this.layoutParams = params
                                    }
                                }
                            }
                        }
                    } else {
                        fragment.updateView(message)
                        val index = pagerAdapter.fragmentList.indexOf(fragment)

                        // The badge is set only when the tab's index is below the tab strip's
                        // child count.
                        if (index != -1 && index < (tabLayout?.childCount ?: 0)) {
                            if (shouldShowRedDot) {
                                tabLayout?.post { tabLayout?.showMsg(index, list.size) }
                            }
                        }
                    }
                }
            }
            96 -> {
                // arg1 names the list that came back empty; an unlisted value maps to "null",
                // which findFragmentByTag never matches, so it also counts.
                val type = message.arg1

                val tag = when(type) {
                    32 -> TAG_HISTORY
                    48 -> TAG_MY_LECTURES
                    64 -> TAG_COMING_LECTURES
                    80 -> TAG_PAY_INVOICES
                    else -> "null"
                }

                if (pagerAdapter.findFragmentByTag(tag) == null) {
                    // The counter is shared across all list types and is only reset at the
                    // threshold, so three reports from different lists also trigger it.
                    emptyRetryCount++
                }

                if (emptyRetryCount >= 3) {
                    pageLayout?.showLoading()
                    emptyRetryCount = 0
                }
            }
            97 -> {
                // arg1 3 goes to every tab; other codes go only to the matching tab and are
                // dropped when that tab does not exist.
                val type = message.arg1

                val tag = when(type) {
                    3 -> "recommend"
                    33 -> TAG_HISTORY
                    49 -> TAG_MY_LECTURES
                    64 -> TAG_COMING_LECTURES
                    81 -> TAG_PAY_INVOICES
                    else -> "null"
                }

                if (tag == "recommend") {
                    pagerAdapter.fragmentList.forEach { it.updateView(message) }
                } else {
                    val fragment = pagerAdapter.findFragmentByTag(tag)
                    fragment?.updateView(message)
                }
            }
            113 -> {
                // A non-String obj ends the call here; the named tab is removed once its fragment
                // reports no items left.
                val tag = message.obj as? String ?: return

                when (tag) {
                    "history_lecture" -> {
                        // 移除最近学习tab
                        (pagerAdapter.findFragmentByTag(TAG_HISTORY) as? HistoryRecordFragment)?.run {
                            if (getItemCount() <= 0) {
                                pagerAdapter.removeFragmentByTag(TAG_HISTORY)
                                tabLayout?.notifyDataSetChanged()
                            }
                        }
                    }
                    "starting_lecture" -> {
                        // 移除即将开始tab
                        (pagerAdapter.findFragmentByTag(TAG_COMING_LECTURES) as? ComingLecturesFragment)?.apply {
                            // A coming tab with lectures left instead has its badge set to the new
                            // count, if today's flag is still on.
                            if (comingLectureCount <= 0) {
                                pagerAdapter.removeFragmentByTag(TAG_COMING_LECTURES)
                                tabLayout?.notifyDataSetChanged()
                            } else if (shouldShowRedDot) {
                                //设置红点
                                tabLayout?.showMsg(pagerAdapter.indexOfTag(TAG_COMING_LECTURES),
                                        comingLectureCount)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one of three header layouts: all totals zero shows the empty tip; nothing today and no
     * streak but some total shows a returning-user tip; otherwise the three stat numbers are
     * shown.
     */
    private fun updateLearnStat(model: LearnStatModel) {
        val todayLearn = model.today_learn_time
        val con = model.consecutive_days
        val total = model.total_learn_days.toInt()
        val score = model.score
        val level = model.level
        val bubbleVisible = model.card_surface_bubble ?: false

        // The medal is shown only for level > 0; levels 1 to 7 pick their own drawable and any
        // other value, including 0 and 8 or more, gets the level-8 one, passed in as the
        // placeholder.
        medalView?.let {
            if (level > 0) {
                it.showWithScale(1f)
            } else {
                it.hideWithScale(toScaleX = 1f)
            }

            it.setOnClickListener { _ ->
                LectureOpener.showLevelDialog(it.context, levelInfo = model)
            }

            val resId = when(level) {
                1 -> R.drawable.ic_medal_lv1
                2 -> R.drawable.ic_medal_lv2
                3 -> R.drawable.ic_medal_lv3
                4 -> R.drawable.ic_medal_lv4
                5 -> R.drawable.ic_medal_lv5
                6 -> R.drawable.ic_medal_lv6
                7 -> R.drawable.ic_medal_lv7
                else -> R.drawable.ic_medal_lv8
            }

            it.loadSimpleImage(placeholder = resId)
        }


        // For example 0 minutes today, a 0-day streak and 0 total days selects this branch; the
        // tip has an empty click listener.
        if (todayLearn + con + total == 0) {
            statGroup?.setVisibleOrGone(false)
            tipsView?.run {
                text = "今天的努力，是为了明天的成长！"
                setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_nothing_learn_stat,
                    0,
                    0,
                    0)
                setVisibleOrGone(true)
                setOnClickListener {  }
            }

            setBubbleVisible(false)
        } else if (todayLearn + con == 0 && total > 0) {
            if (score >= 5) {
                // 欢迎回家
                statGroup?.setVisibleOrGone(false)
                tipsView?.run {
                    text = "欢迎回家，不如先去补个卡吧～"
                    setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_todal_learn_learn_stat,
                        0,
                        R.drawable.ic_user_center_right,
                        0)
                    setVisibleOrGone(true)
                    setOnClickListener { openSignCard() }
                }
            } else if (score < 5) {
                // 很久没来了吧
                statGroup?.setVisibleOrGone(false)
                tipsView?.run {
                    text = "最近忙坏了吧，微课一直都在等你～"
                    setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_todal_zero_learn_stat,
                        0,
                        0,
                        0)
                    setVisibleOrGone(true)
                    setOnClickListener {  }
                }
            }

            setBubbleVisible(false)
        } else {
            statGroup?.setVisibleOrGone(true)
            // Each stat is the number in a larger size followed by its unit in a smaller size,
            // both sizes converted through CountTextFormatter.spToPixels.
            todayLearnView?.text = PriceFormatter.formatWithUnit(todayLearn.toString(),
                "分钟",
                CountTextFormatter.spToPixels(22).toFloat(),
                CountTextFormatter.spToPixels(12).toFloat())
            consecutiveLearnView?.text = PriceFormatter.formatWithUnit(con.toString(),
                "天",
                CountTextFormatter.spToPixels(22).toFloat(),
                CountTextFormatter.spToPixels(12).toFloat())
            totalLearnView?.text = PriceFormatter.formatWithUnit(total.toString(),
                "天",
                CountTextFormatter.spToPixels(22).toFloat(),
                CountTextFormatter.spToPixels(12).toFloat())
            tipsView?.setVisibleOrGone(false)

            setBubbleVisible(bubbleVisible)
        }

        // level_prompt 1 asks for the level dialog; it may be deferred until the fragment is
        // visible.
        if (model.level_prompt == 1) {
            showLevelDialog(model.level)
        }

        updateMedal(model)
    }

    /**
     * Runs 50 ms later on medalLayout, so nothing happens if it is null; the medal row shows only
     * when medal_info has a non-blank tip, and status 2 selects the highlighted styling.
     */
    private fun updateMedal(model: LearnStatModel) {
        medalLayout?.postDelayed({
            val showHolder =  model.medal_info?.tip.isNotBlank()
            val highlight = model.medal_info?.status == 2

            medalLayout?.showOrHideWithScaleTop(showHolder)

            medalLayout?.run {
                if (showHolder && model.medal_info != null) {
                    this.setOnClickListener {
                       // 弹窗
                        val dialog = FestivalMedalDialogFragment.newInstance(model.medal_info!!)
                        // Confirm only closes through invokeListener, while cancel first shares
                        // the medal when medal_id is present.
                        dialog.setListener(object : BaseDialogFragment.DialogListener {
                            override fun onConfirm() {
                                dialog.invokeListener()
                            }

                            override fun onCancel() {
                                // 分享
                                model.medal_info?.medal_id?.let { id ->
                                    LectureOpener.shareMedal(this@run.context, id)
                                }

                                dialog.invokeListener()
                            }
                        })

                        // After a highlighted medal dialog closes, the parent
                        // BaseStartLearningFragment, if that is the parent, is asked 100 ms later
                        // to play its medal animation.
                        dialog.dismissAction = {
                            if (highlight) {
                                this@run.postDelayed({
                                    (parentFragment as? BaseStartLearningFragment)
                                        ?.playMedalAnimation()
                                }, 100)
                            }
                        }

                        dialog.show(childFragmentManager, TAG_MEDAL_DIALOG)


                        if (highlight) {
                            // The tracking event is sent only for highlighted medals, each time
                            // the row is tapped.
                            XuanwuTracker.trackStartLearning("sl_medalB_ck")
                        }
                    }

                    findViewById<TextView>(R.id.tv_medal_tips).apply {
                        text = model.medal_info!!.tip

                        val medalTips = if (highlight) {
                            R.drawable.ic_medal_tips_selected
                        } else {
                            R.drawable.ic_medal_tips_normal
                        }

                        setCompoundDrawablesRelativeWithIntrinsicBounds(medalTips, 0, 0, 0)
                    }

                    background = ContextCompat.getDrawable(this.context!!, if (highlight) {
                        R.drawable.bg_medal_start_learning_selected
                    } else {
                        R.drawable.bg_medal_start_learning_normal
                    })
                }
            }
        }, 50)
    }

    /**
     * Skips redundant animations: showing an already VISIBLE bubble or hiding an INVISIBLE one
     * does nothing, while a GONE bubble still receives the hide call.
     */
    private fun setBubbleVisible(show: Boolean) {
        if (show && bubbleView?.visibility == View.VISIBLE) {
            return
        }

        if (!show && bubbleView?.visibility == View.INVISIBLE) {
            return
        }

        bubbleView?.showOrHideWithScale(show)
    }

    /**
     * When visible, the dialog is shown 50 ms later on the main thread and any pending level is
     * cleared; otherwise only the latest level is stored, replacing an earlier one.
     */
    private fun showLevelDialog(level: Int) {
        if (visible) {
            pendingLevel = -1

            AndroidSchedulers.mainThread().scheduleDirect({
                LevelDialogFragment.newInstance(level).also { ft ->
                    ft.setListener(object : BaseDialogFragment.DialogListener {
                        override fun onConfirm() {
                            ft.invokeListener()
                        }

                        override fun onCancel() {
                            ft.invokeListener()

                            // Cancel also opens achievement sharing, if a context is still
                            // attached.
                            context?.let { LectureOpener.shareAchievement(it) }
                        }
                    })

                    ft.show(childFragmentManager, TAG_LEVEL_DIALOG)
                }
            }, 50, TimeUnit.MILLISECONDS)
        } else {
            pendingLevel = level
        }
    }

    private fun openSignCard() {
        // The sign card page URL comes from a string resource formatted with ApiConfig.baseUrl.
        BaseX5WebActivity.start(context, getString(R.string.url_signcard, ApiConfig.baseUrl))
    }

    private fun reloadOnError() {
        pageLayout?.showError()
        helper.loadStartLearning()
    }

    private fun reloadOnEmpty() {
        pageLayout?.showError()
        helper.loadStartLearning()
    }

    /**
     * Public entry point that reloads only the header stats, not the tabs.
     */
    fun refreshData() {
        helper.loadLearnStat()
    }

    /**
     * For the listed event indexes, an existing purchases tab is brought to the front; without
     * one, the purchase list is requested through loadPayInvoices with the arguments 0 and 3.
     */
    override fun onEvent(event: TaggedValueSlot<*>) {
        when(event.index) {
            272,
            273,
            274,
            279,
            280,
            281 -> {
                pagerAdapter.findFragmentByTag(TAG_PAY_INVOICES)?.run {
                    val index = pagerAdapter.indexOfTag(TAG_PAY_INVOICES).takeIf { it != -1 }

                    if (index != null) {
                        viewPager?.currentItem = index
                    }

                } ?: helper.loadPayInvoices(0, 3)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        visible = !hidden

        // Showing the fragment again replays a deferred level dialog; showLevelDialog clears
        // pendingLevel because visible is now true.
        if (pendingLevel != -1 && !hidden) {
            showLevelDialog(pendingLevel)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The fragment list and title list are kept parallel: both are sorted with the same type order
     * in add and trimmed at the same index in removeFragment.
     */
    class StartLearningAdapter(fm: FragmentManager,
                               val fragmentList: ArrayList<BaseListFragment> = ArrayList(4),
                               private var titleList: ArrayList<String> = ArrayList()
    ) : FragmentPagerAdapter(fm) {

        /**
         * Defaults to a no-op until the host sets it in onAttach.
         */
        var scrollChange: (scrolledUp: Boolean) -> Unit = {}

        override fun getItem(position: Int): Fragment {
            return getFragment(position)
        }

        /**
         * FragmentPagerAdapter finds an existing page fragment by its item id, so an id tied to
         * the fragment instance keeps a reordered tab from being confused with whichever fragment
         * used to sit at that position.
         */
        override fun getItemId(position: Int): Long {
            return fragmentList[position].hashCode().toLong()
        }

        /**
         * A position outside fragmentList throws IndexOutOfBoundsException.
         */
        fun getFragment(position: Int): BaseListFragment {
            LogUtil.info("StartLearningAdapter::getItem", "pos = $position, fragmentList size = ${fragmentList.size}")
            return fragmentList[position]
        }

        override fun getCount(): Int  = fragmentList.size

        /**
         * The new tab is appended and then a stable sort puts it in place: false sorts before
         * true, so history comes first, then my lectures, then purchases, then the rest; [coming,
         * history] becomes [history, coming].
         */
        fun add(index: Int, fragment: BaseListFragment, title: String, tag: String?) {
            LogUtil.info("StartLearningAdapter::add", "index = $index, f = $fragment, title = $title, size = ${fragmentList.size}")

            fragmentList.add(fragment)
            titleList.add(title)

            // history, my lectures and pay invoices tabs come first, in that order
            fragmentList.sortWith(compareBy<BaseListFragment>(
                { it !is HistoryRecordFragment },
                { it !is MyLecturesFragment },
                { it !is PayInvoicesFragment }))
            // Titles use the same order through their fixed strings, so each title stays beside
            // its fragment only while every tab type is added with its matching title.
            titleList.sortWith(compareBy<String>(
                { it != "最近学习" },
                { it != "全部课程" },
                { it != "已购课程" }))

            notifyDataSetChanged()
        }

        fun removeFragmentByTag(tag: String) {
            removeFragment(findFragmentByTag(tag))
        }

        /**
         * Null or unknown fragments are ignored; the title is removed at the fragment's index,
         * taken before the fragment leaves the list.
         */
        fun removeFragment(fragment: BaseListFragment?) {
            fragment ?: return
            val index = fragmentList.indexOf(fragment)
            if (index == -1) return

            fragmentList.remove(fragment)
            titleList.removeAt(index)

            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titleList[position]
        }

        /**
         * Returns -1 when no tab of that type exists, which callers check before using it as a
         * position.
         */
        fun indexOfTag(tag: String): Int {
            val fragment = findFragmentByTag(tag)

            return if (fragment != null) {
                fragmentList.indexOf(fragment)
            } else -1
        }

        /**
         * Matches by instance type, returning the first fragment of that type; any tag not listed
         * here returns null.
         */
        fun findFragmentByTag(tag: String): BaseListFragment? {
            fragmentList.forEach {
                val want = when(tag) {
                    TAG_HISTORY -> it is HistoryRecordFragment
                    TAG_MY_LECTURES -> it is MyLecturesFragment
                    TAG_PAY_INVOICES -> it is PayInvoicesFragment
                    TAG_COMING_LECTURES -> it is ComingLecturesFragment
                    else -> false
                }

                if (want) {
                    return it
                }
            }

            return null
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so added,
         * removed or reordered tabs never stay at stale positions.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }
}
