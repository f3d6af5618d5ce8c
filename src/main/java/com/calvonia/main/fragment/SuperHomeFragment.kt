/*
 * Hosts the home screen: a tab strip and a ViewPager of category pages under a collapsing
 * AppBarLayout, with an arc background image behind the header. The views are built in
 * onCreateView and the presenter is created in onViewCreated. reload then asks the presenter for
 * categories, and its answer comes back through updateView into setCategories, which rebuilds the
 * tabs. App bar offsets move currentState between expanded, collapsed and middle. currentState and
 * the selected page together decide whether the arc image shows and whether the header is light
 * (white text, transparent background) or dark. The fragments and titles lists are shared with the
 * pager adapter, so they must change only together.
 */
package com.calvonia.main.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter
import com.calvonia.main.model.CategoryModel
import com.calvonia.main.utils.CategoryPresenter
import com.calvonia.search.activity.SearchActivity
import com.calvonia.widget.view.ArcImageView
import com.calvonia.widget.view.TextSlidingTabLayout
import com.util.StatusBarUtil
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.widget.dialog.PageLayout
import kotlin.math.abs

class SuperHomeFragment : BaseFragment(), AppBarLayout.OnOffsetChangedListener, IView {

    /**
     * Assigned in onCreateView; the other methods look views up through the fragment's own view
     * instead, which is null once the view is destroyed.
     */
    private lateinit var rootView: View;
    private var viewPager: ViewPager? = null
    private var tabLayout: TextSlidingTabLayout? = null
    private lateinit var fragmentPagerAdapter: WeikeFragmentPagerAdapter

    /**
     * Set in onAttach before super runs; getMContext casts it to BaseActivity, so the fragment
     * must be attached to a BaseActivity.
     */
    private var context: Context? = null
    private var pageLayout: PageLayout? = null
    private var presenter: CategoryPresenter? = null
    private var searchImage: ImageView? = null
    private var blurImage: ArcImageView? = null

    /**
     * Passed by reference to the adapter in initTabLayout and refilled in setCategories; titles[i]
     * labels fragments[i].
     */
    private val fragments: MutableList<Fragment> = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    /**
     * Three distinct markers for the app bar state, only ever compared for equality.
     */
    private val stateExpanded = 257
    private val stateCollapsed = 258
    private val stateMiddle = 259
    /**
     * Starts as expanded, matching offset 0; onOffsetChanged reacts only when the state actually
     * changes.
     */
    private var currentState = stateExpanded

    init {
        setContainerId(R.id.content_layout)
    }

    override fun getMContext(): BaseActivity {
        return context as BaseActivity
    }

    /**
     * The init steps read colours through mContext, which works because onAttach has already run
     * by this point in the fragment lifecycle.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_super_home, container, false)
        initTabLayout(rootView)
        initHeader(rootView)
        initPageLayout(rootView)
        initBlurImage(rootView)
        return rootView
    }

    override fun onAttach(context: Context) {
        this.context = context
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created only once views exist, so results delivered to updateView can update them;
        // reload before this point sends no request.
        presenter = CategoryPresenter(this)
        reload()
    }

    private fun initHeader(view: View) {
        val appbarLayout = view.findViewById<AppBarLayout?>(R.id.app_bar)
        // Registers this fragment so onOffsetChanged receives every scroll of the app bar.
        appbarLayout?.addOnOffsetChangedListener(this)
        val statusBarView = view.findViewById<View>(R.id.status_bar)
        adjustStatusBarHeight(statusBarView)

        val searchView = view.findViewById<TextView>(R.id.search)
        searchImage = view.findViewById<ImageView>(R.id.searchImage)
        // Both the search text and the search icon open SearchActivity, and both pass the text
        // view, never the icon.
        searchView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SearchActivity.start(mContext, searchView)
            }

        })
        searchImage?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                SearchActivity.start(mContext, searchView)
            }

        })
    }

    /**
     * 设置TextView左边图片
     * @param textView TextView
     * @param res 图片资源
     */
    private fun setLeftDrawable(textView: TextView?, @DrawableRes res: Int) {
        // setCompoundDrawables draws with the drawable's current bounds, so they are set to its
        // minimum size first; otherwise it would draw with whatever bounds it already had.
        val drawable = ContextCompat.getDrawable(mContext, res)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        textView?.setCompoundDrawables(drawable, null, null, null)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initTabLayout(view: View) {
        tabLayout = view.findViewById<TextSlidingTabLayout>(R.id.tabLayout)
        tabLayout?.setTabSpaceEqual(false)
        tabLayout?.setTabPadding(15F)
        tabLayout?.setIndicatorWidth(22F)
        tabLayout?.setIndicatorMargin(0F, 1F, 0F, 2F)
        tabLayout?.setTextsize(14F)
        tabLayout?.setTextSelectSize(18F)
        tabLayout?.setTextBold(1)
        // All three colours start white, matching the light header used on the first page while
        // expanded.
        tabLayout?.setTextSelectColor(ContextCompat.getColor(mContext, R.color.white))
        tabLayout?.setTextUnselectColor(ContextCompat.getColor(mContext, R.color.white))
        tabLayout?.setIndicatorColor(ContextCompat.getColor(mContext, R.color.white))

        viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // The adapter shares the still-empty lists; tabs appear only after setCategories fills
        // them.
        fragmentPagerAdapter = WeikeFragmentPagerAdapter(childFragmentManager, fragments, titles)
        viewPager?.setAdapter(fragmentPagerAdapter)
        tabLayout?.setViewPager(viewPager)
        // TouchListener never consumes events, so the pager's own swiping is unaffected.
        viewPager?.setOnTouchListener(TouchListener())
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Same decision as updateHeaderForPage: on page 0 while collapsed or in the middle,
            // the header background is left as the offset handling last set it.
            override fun onPageSelected(position: Int) {


                if (position == 0 && currentState == stateExpanded) {
                    showArcImage()
                } else {
                    hideArcImage()
                }
                updateLineVisibility()
                if (position != 0) {
                    setHeaderColor(R.color.white)
                } else if (position == 0 && currentState == stateExpanded) {
                    setHeaderColor(R.color.transparent)
                }
            }
        })
    }

    private fun updateLineVisibility() {
        // The divider line shows only on the first page when fully collapsed; every other case
        // hides it.
        if (viewPager?.currentItem == 0 && currentState == stateCollapsed) {
            val line = view?.findViewById<ImageView>(R.id.line)
            line?.setVisibility(View.VISIBLE)
        } else {
            val line = view?.findViewById<ImageView>(R.id.line)
            line?.setVisibility(View.GONE)
        }
    }

    /**
     * 显示图片且为浅色主题
     */
    private fun showArcImage() {
        // Fades in only when the image was not already visible, so repeated calls do not restart
        // the animation; the light header is applied on every call.
        if (blurImage == null || blurImage!!.visibility != View.VISIBLE) {
            blurImage?.setVisibility(View.VISIBLE)
            blurImage?.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins))
        }
        applyLightHeader()
    }

    /**
     * 隐藏图片且为深色 Header
     */
    private fun hideArcImage() {
        // The dark header is applied only on a visible-to-gone change, so a second call does
        // nothing.
        if (blurImage != null && blurImage!!.visibility == View.VISIBLE) {
            blurImage?.setVisibility(View.GONE)
            applyDarkHeader()
        }
    }

    /**
     * 设置深色 Header（深色标题和搜索框）
     */
    private fun applyDarkHeader() {
        tabLayout?.setTextSelectColor(ContextCompat.getColor(mContext, R.color.weike_tab_layout_text_selected))
        tabLayout?.setIndicatorColor(ContextCompat.getColor(mContext, R.color.weike_tab_layout_indicator_color))
        tabLayout?.setTextUnselectColor(ContextCompat.getColor(mContext, R.color.weike_tab_layout_text_unselected))
        val searchView = view?.findViewById<TextView>(R.id.search)
        searchView?.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_third))
        // Status bar mode is changed only once a context has been attached.
        if (context != null) {
            StatusBarUtil.setStatusBarLightMode(mContext)
        }
        setLeftDrawable(view?.findViewById<TextView>(R.id.search), R.drawable.ic_search_liveroom)
    }

    /**
     * 设置浅色 Header（白色标题和搜索框）
     */
    private fun applyLightHeader() {
        tabLayout?.setTextSelectColor(ContextCompat.getColor(mContext, R.color.white))
        tabLayout?.setIndicatorColor(ContextCompat.getColor(mContext, R.color.white))
        tabLayout?.setTextUnselectColor(ContextCompat.getColor(mContext, R.color.white))
        val searchView = view?.findViewById<TextView>(R.id.search)
        searchView?.setTextColor(ContextCompat.getColor(mContext, R.color.white))
        if (context != null) {
            StatusBarUtil.clearStatusBarLightMode(mContext)
        }
        setLeftDrawable(view?.findViewById<TextView>(R.id.search), R.drawable.icon_search_home)
    }

    private fun initBlurImage(view: View) {
        blurImage = view.findViewById<ArcImageView>(R.id.blurImage)
    }

    /**
     * Also called by the empty and error views; before onViewCreated, presenter is null and no
     * request is sent.
     */
    fun reload() {
        pageLayout?.showLoading()
        presenter?.requestCategories()
    }

    override fun onEvent(event: TaggedValueSlot<*>?) {
        super.onEvent(event)
        // The event's value is turned into a string with toString and passed to setImage.
        val index = event?.index
        // 2561：更新背景图
        if (event != null && index != null && index == 2561) {
            blurImage?.setImage(event.value.toString())
        }
    }

    private fun initPageLayout(view: View) {
        // Wraps the coordinator layout and starts in the error state until reload shows loading;
        // tapping the empty or error view reloads.
        pageLayout = PageLayout.Builder(this)
            .setHost(view.findViewById<View>(R.id.coordinator_layout))
            .setLoadingLayout(R.layout.weike_layout_loading, null)
            .setEmptyLayout(R.layout.weike_layout_empty) { emptyView ->
                emptyView.setOnClickListener { reloadAfterEmpty() }
            }
            .setErrorLayout(R.layout.weike_layout_error) { errorView ->
                errorView.setOnClickListener { reloadAfterError() }
            }
            .setInitialState(PageLayout.STATE_ERROR)
            .build()
    }

    /**
     * Example: position 2 in any state hides the image, applies the dark header and paints the
     * header white. Position 0 while expanded shows the image with a light, transparent header.
     */
    private fun updateHeaderForPage(position: Int) {
        if (position == 0 && currentState == stateExpanded) {
            showArcImage()
        } else {
            hideArcImage()
        }
        updateLineVisibility()
        if (position != 0) {
            setHeaderColor(R.color.white)
        } else if (position == 0 && currentState == stateExpanded) {
            setHeaderColor(R.color.transparent)
        }
    }

    /**
     * Tapping the error view shows loading again and re-requests the categories.
     */
    private fun reloadAfterError() {
        pageLayout?.showLoading()
        reload()
    }

    private fun reloadAfterEmpty() {
        pageLayout?.showLoading()
        reload()
    }

    /**
     * 调整状态栏高度
     */
    private fun adjustStatusBarHeight(statusBarView: View) {
        // Sets the spacer to the status bar height, creating layout params if none exist; the
        // params are reassigned only when the height differs, because assigning them requests a
        // new layout.
        val layoutParams = statusBarView.layoutParams
        val statusH = ScreenUtil.getStatusBarHeight()
        if (layoutParams == null) {
            statusBarView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusH)
        } else if (layoutParams.height != statusH) {
            layoutParams.height = statusH
            statusBarView.layoutParams = layoutParams
        }
    }

    /**
     * Each time the page becomes visible to the user, the status bar's light mode is cleared, in
     * line with the light header.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (userVisibleHint) {

            if (context != null) {
                StatusBarUtil.clearStatusBarLightMode(mContext)
            }
        }
    }

    private fun showError() {
        pageLayout?.showError()
    }

    override fun updateView(msg: Message) {
        // 0：加载失败；1：分类数据
        when (msg.what) {
            0 -> showError()
            1 -> {
                setCategories(msg.obj as ArrayList<CategoryModel>)
            }
            else -> {

            }

        }
        // The message is returned to the pool here, so nothing may keep a reference to it.
        msg.recycle()
    }

    /**
     * Rebuilds both lists from scratch: a fixed first tab, then one tab per category with a
     * positive id. Example: ids 3, 0, 7 give three tabs, the fixed one plus those for 3 and 7.
     */
    private fun setCategories(categoryModels: ArrayList<CategoryModel>) {
        titles.clear()
        fragments.clear()
        titles.add("推荐")
        fragments.add(FindFragment())
        if (!categoryModels.isEmpty()) {
            for (item in categoryModels) {
                if (item.id > 0) {
                    titles.add(item.name)
                    fragments.add(SecondFindActivityToFragment.newInstance(item.id))
                }
            }
        }
        fragmentPagerAdapter.updateData(fragments, titles)
        // Setting the adapter again and rebinding the tab layout makes the pager and the tab strip
        // show the new titles.
        viewPager?.setAdapter(fragmentPagerAdapter)
        tabLayout?.setViewPager(viewPager)
        if (fragments.isEmpty()) {
            pageLayout?.showEmpty()
        } else {
            pageLayout?.showContent()
        }
    }

    /**
     * Offset 0 means expanded and an absolute offset of at least totalScrollRange means collapsed;
     * anything else is the middle state. Only expanded and collapsed schedule the delayed header
     * work, and they also snap the image alpha to 1 or 0.
     */
    override fun onOffsetChanged(appbar: AppBarLayout, verticalOffset: Int) {
        if (verticalOffset == 0) {
            if (currentState != stateExpanded) {
                currentState = stateExpanded
                scheduleStateTransition(currentState)
                blurImage?.setAlpha(1f)
            }
        } else if (abs(verticalOffset) >= appbar.totalScrollRange) {

            if (currentState != stateCollapsed) {
                currentState = stateCollapsed
                scheduleStateTransition(currentState)
                blurImage?.setAlpha(0f)
            }
        } else {
            if (currentState != stateMiddle) {
                currentState = stateMiddle
                scheduleStateTransition(currentState)
            }
            // In the middle state, on the first page only, the header fades on every offset
            // change.
            if (viewPager?.currentItem == 0) {
                val offset = abs(verticalOffset).toFloat()
                val scrollRange = appbar.totalScrollRange
                // Reached only when 0 < |offset| < range, so the division never sees zero.
                // Example: range 300 and offset -200 give percent 0.667, alpha 0.333 and the dark
                // header; offset -90 gives 0.3, alpha 0.7 and the light header.
                val percent: Float = offset.div(scrollRange)
                if (blurImage == null || blurImage!!.visibility != View.VISIBLE) {
                    blurImage?.setVisibility(View.VISIBLE)
                    setHeaderColor(R.color.transparent)
                }
                val line = view?.findViewById<ImageView>(R.id.line)
                // Hides the divider and the shade once, when the app bar starts to leave the
                // collapsed state on the first page.
                if (line?.visibility != View.GONE) {
                    line?.setVisibility(View.GONE)
                    val image = view?.findViewById<ImageView>(R.id.iv_shade)
                    image?.setVisibility(View.GONE)
                }
                blurImage?.setAlpha(1 - percent)
                if (percent > 0.6) {
                    applyDarkHeader()
                } else {
                    applyLightHeader()
                }
                LogUtil.debug("percent", "percent = $percent")


            }
        }
    }

    /**
     * Posts the expanded or collapsed header changes 50 ms later through the base handler; the
     * middle state posts nothing. The runnables read the fragment's view when they run, so if it
     * is gone the lookups return null and the calls are skipped.
     */
    private fun scheduleStateTransition(state: Int) {

        if (state == stateExpanded) {
            getHandler().postDelayed(object : Runnable {
                override fun run() {
                    val image = view?.findViewById<ImageView>(R.id.iv_shade)
                    image?.setVisibility(View.GONE)
                    // Animates the search icon's visibility change inside its parent layout.
                    TransitionManager.beginDelayedTransition(searchImage?.parent as ViewGroup?)
                    searchImage?.setVisibility(View.GONE)
                    setHeaderColor(R.color.transparent)
                    val pager = viewPager
                    // The current page is re-applied last, so a page other than the first still
                    // ends with a white header.
                    pager?.let { updateHeaderForPage(it.currentItem) }
                }
            }, 50)
        } else if (state == stateCollapsed) {
            getHandler().postDelayed(object : Runnable {
                override fun run() {
                    TransitionManager.beginDelayedTransition(searchImage?.parent as ViewGroup?)
                    searchImage?.setVisibility(View.VISIBLE)
                    val image = view?.findViewById<ImageView>(R.id.iv_shade)
                    image?.setVisibility(View.VISIBLE)
                    setHeaderColor(R.color.white)
                    val pager = viewPager
                    pager?.let { updateHeaderForPage(it.currentItem) }
                }
            }, 50)
        }
    }

    /**
     * Records where a touch went down and measures the horizontal drag on move; it returns false
     * on every path, so the touch is always passed on.
     */
    internal class TouchListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            when (event?.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event!!.x
                    downY = event.y
                }

                MotionEvent.ACTION_MOVE -> {
                    val xOffset: Float = event!!.x - downX
                    // A positive offset means a drag to the right.
                    if (xOffset > 0) {
                        return false
                    }
                }

            }
            return false
        }
    }

    /**
     * Paints the app bar and the status bar spacer the same colour so they read as one header.
     */
    private fun setHeaderColor(@ColorRes color: Int) {
        view?.findViewById<AppBarLayout?>(R.id.app_bar)?.setBackgroundColor(ContextCompat.getColor(mContext, color))
        view?.findViewById<View>(R.id.status_bar)?.setBackgroundColor(ContextCompat.getColor(mContext, color))
    }

    /**
     * Only calls super; no view references are cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
