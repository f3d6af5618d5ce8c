/*
 * Shows one of two child pages inside a container wrapped by a PageLayout, after deciding between
 * them from bag data fetched for the current account. onCreateView wires the medal and calendar
 * icons to web pages and builds the PageLayout before onViewCreated starts the request, because
 * the request callbacks switch that layout to content or error. A new-user result with level 2
 * shows the gift-bag page and hides the header views; any other result shows the start-learning
 * page with the header visible. Both pages are swapped by hiding and showing on
 * childFragmentManager, and currentFragment records which one is on screen.
 */
package com.calvonia.main.fragment.startlearning

import android.animation.ObjectAnimator
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.channel.fragment.FestivalMedalDialogFragment
import com.calvonia.main.fragment.GiftBagsFragment
import com.calvonia.main.model.BagsModel
import com.calvonia.network.ApiService
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.util.setVisibleOrGone
import com.calvonia.utils.DeviceModelChecker
import com.calvonia.webview.BaseX5WebActivity
import com.util.display.ScreenUtil
import com.util.string.GsonKit
import com.widget.dialog.PageLayout

class BaseStartLearningFragment : BaseFragment() {

    private var medalIcon: ImageView? = null
    private var calendarIcon: ImageView? = null
    private var toolLayout: RelativeLayout? = null
    private var statusBar: View? = null

    private var giftBagsFragment: GiftBagsFragment? = null
    private var startLearningFragment: BaseFragment? = null
    /**
     * The child on screen; each show method hides it before showing another, and onHiddenChanged
     * forwards only while it is a StartLearningFragment.
     */
    private var currentFragment: BaseFragment? = null

    private var pageLayout: PageLayout? = null

    init {
        // Runs at construction, so the container id is registered with BaseFragment before any
        // view exists.
        setContainerId(R.id.content_layout)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_base_start_learning, container, false)
        val flContainer = view.findViewById<FrameLayout>(com.shifang.edu.R.id.fl_container)
        medalIcon = view.findViewById<ImageView>(R.id.iv_medal)?.apply {
            setOnClickListener { openBadgePage() }
        }
        calendarIcon = view.findViewById<ImageView>(R.id.iv_calendar)?.apply {
            setOnClickListener { openSignCardPage() }
        }
        // The PageLayout must exist before onViewCreated calls loadNewPeopleBags, whose callbacks
        // call showContent or showError on it.
        setupPageLayout(flContainer)
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadNewPeopleBags()
    }

    private fun loadNewPeopleBags() {
        // With no account the request still goes out, with -1 as the user id.
        val userId = AppCache.getAccount()?.id ?: -1
        ApiService.getInstance().getBags(userId)
                .subscribe(object : ToastDialogObserver<BagsModel>(activity) {
                    override fun onResult(data: BagsModel) {
                        // Both conditions must hold: a new user with level 1, or a level-2 user
                        // who is not new, gets the start-learning page.
                        if (data.isIs_new_people && data.new_people_level == 2) {
                            showNewPeopleFragment(data)
                        } else {
                            showStartLearningFragment()
                        }
                        // Content is revealed only after a child page has been chosen and its
                        // transaction committed.
                        pageLayout?.showContent()
                    }

                    override fun onFailure(e: ApiException?) {
                        e?.printStackTrace()
                        // Switches to the error layout, whose tap runs reloadOnError.
                        pageLayout?.showError()
                    }
                })
    }

    private fun showStartLearningFragment() {
        setViewsVisible(true)
        // When start-learning is already on screen, refreshData is called on it and no transaction
        // runs.
        if (currentFragment is StartLearningFragment) {
            (currentFragment as StartLearningFragment).refreshData()
        } else {
            val transaction = childFragmentManager.beginTransaction()
            currentFragment?.let { transaction.hide(it) }
            // After the fragment is recreated the manager can still hold the child under its tag
            // while this field is null, so reusing it avoids adding a second copy.
            if (startLearningFragment == null) {
                startLearningFragment = childFragmentManager.findFragmentByTag("tag_start_learning") as? BaseFragment
            }
            if (startLearningFragment == null) {
                startLearningFragment = StartLearningFragment()
                transaction.add(com.shifang.edu.R.id.fl_container, startLearningFragment!!, "tag_start_learning")
            } else {
                transaction.show(startLearningFragment!!)
            }
            transaction.commit()
            currentFragment = startLearningFragment
        }
    }

    private fun setViewsVisible(visible: Boolean) {
        toolLayout?.let { setVisibleOrGone(it, visible) }
        statusBar?.let { setVisibleOrGone(it, visible) }
        medalIcon?.let { setVisibleOrGone(it, visible) }
        calendarIcon?.let { setVisibleOrGone(it, visible) }
    }

    private fun showNewPeopleFragment(bags: BagsModel) {
        // The toolbar, status bar spacer and both icons are hidden while the gift-bag page is
        // shown.
        setViewsVisible(false)
        if (currentFragment is GiftBagsFragment) {
            // The gift-bag page is already current, so no transaction runs.
        } else {
            val transaction = childFragmentManager.beginTransaction()
            currentFragment?.let { transaction.hide(it) }
            if (giftBagsFragment == null) {
                giftBagsFragment = childFragmentManager.findFragmentByTag("tag_new_people") as? GiftBagsFragment
            }
            if (giftBagsFragment == null) {
                // The bags are turned into JSON only when a new GiftBagsFragment is created; a
                // reused instance is shown as it is and gets no newer data.
                val json = GsonKit.objectToJson(bags)
                giftBagsFragment = GiftBagsFragment.newInstance(json)
                transaction.add(com.shifang.edu.R.id.fl_container, giftBagsFragment!!, "tag_new_people")
            } else {
                transaction.show(giftBagsFragment!!)
            }
            transaction.commit()
            currentFragment = giftBagsFragment
        }
    }

    private fun setupPageLayout(view: View) {
        // Starts in the error state; a reload switches to loading first, and the request result
        // then switches to content or error.
        pageLayout = PageLayout.Builder(this)
                .setHost(view)
                .setLoadingLayout(R.layout.weike_layout_loading, null)
                .setEmptyLayout(R.layout.weike_layout_empty) { contentView -> contentView.setOnClickListener { reloadOnEmpty() } }
                .setErrorLayout(R.layout.weike_layout_error) { contentView -> contentView.setOnClickListener { reloadOnError() } }
                .setInitialState(PageLayout.STATE_ERROR)
                .build()
    }

    private fun initViews(view: View) {
        toolLayout = view.findViewById(R.id.tool_layout)
        statusBar = view.findViewById<View>(com.shifang.edu.R.id.status_bar)
        // From KitKat on, the spacer is shown and sized to the status bar height; on older
        // versions it is removed from layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar?.let {
                it.visibility = View.VISIBLE
                applyStatusBarHeight(it)
            }
        } else {
            statusBar?.visibility = View.GONE
        }
    }

    /**
     * Creates full-width params if the view has none; otherwise it reassigns params only when the
     * height differs, for example a height of 0 against a status bar of 72 becomes 72.
     */
    private fun applyStatusBarHeight(view: View) {
        val statusBarHeight = ScreenUtil.getStatusBarHeight()
        val layoutParams = view.layoutParams
        if (layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
        } else if (layoutParams.height != statusBarHeight) {
            layoutParams.height = statusBarHeight
            view.layoutParams = layoutParams
        }
    }

    private fun reloadOnError() {
        pageLayout?.showLoading()
        loadNewPeopleBags()
    }

    private fun reloadOnEmpty() {
        pageLayout?.showLoading()
        loadNewPeopleBags()
    }

    /**
     * Lets other code return to the start-learning page, which also makes the header views visible
     * again.
     */
    fun showStartLearning() {
        showStartLearningFragment()
    }

    fun playMedalAnimation() {
        // On Huawei-brand devices a Rotate3dAnimation of 360 is started on the icon; other devices
        // animate rotationY from 0 to 360, both over 750 ms with the same interpolator.
        if (DeviceModelChecker.isHuaweiBrand()) {
            val rotation = FestivalMedalDialogFragment.Rotate3dAnimation(360)
            rotation.duration = 750
            rotation.interpolator = AccelerateDecelerateInterpolator()
            medalIcon?.startAnimation(rotation)
        } else {
            val animator = ObjectAnimator.ofFloat(medalIcon, View.ROTATION_Y, 0f, 360f)
            animator.duration = 750
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.start()
        }
    }

    private fun openSignCardPage() {
        // The page URL is the url_signcard string resource formatted with ApiConfig.BASE_URL.
        BaseX5WebActivity.start(context, getString(R.string.url_signcard, ApiConfig.BASE_URL))
    }

    private fun openBadgePage() {
        BaseX5WebActivity.start(context, getString(R.string.url_badge, ApiConfig.BASE_URL))
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the start-learning child is told that this parent was hidden or shown.
        if (currentFragment is StartLearningFragment) {
            currentFragment?.onHiddenChanged(hidden)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
