/*
 * Loads a parent category for a pid, caches it in AppCache, and shows each of its sub-categories
 * as a tab page in a ViewPager bound to a SlidingTabLayout. The pid comes from the "pid" argument.
 * loadData requests the category, and onResult caches it, then rebuilds the shared fragments and
 * titles lists, gives the adapter new item ids and rebinds the pager and tabs. A PageLayout wraps
 * the content. It is put in its error state before each request, its loading state after a failure
 * or bad response, and its empty state when there are no tabs. Content is shown once, tracked by
 * firstLoad.
 */
package com.calvonia.main.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.flyco.tablayout.SlidingTabLayout
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.fragment.BaseLazyFragment
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter
import com.calvonia.main.model.FeedCategoryModel
import com.calvonia.main.model.HomeItemModel
import com.calvonia.main.model.ParentCategoryModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.widget.dialog.EasyLoadingDialog
import com.calvonia.widget.view.ScrollableViewPager
import com.util.toast.ToastUtil
import com.widget.dialog.PageLayout

class SecondFindActivityToFragment : BaseLazyFragment() {

    /**
     * Dismisses the loading dialog and drops the reference, so a later view gets a fresh
     * EasyLoadingDialog through getLoadingDialog.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loadingDialog?.dismissSafely()
        loadingDialog = null
        clearViewCache()
    }

    override fun parseArguments(bundle: Bundle) {
        // Falls back to -1 if the bundle has no "pid"; until this runs the field holds 0.
        pid = bundle.getInt("pid", -1)
    }

    override fun onDetach() {
        super.onDetach()
        try {
            // Uses reflection to null the support Fragment's private mChildFragmentManager after
            // detaching. If the field is missing or inaccessible, the error is rethrown unchecked,
            // so detaching crashes instead of going on silently.
            val childFragmentManager = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragmentManager.isAccessible = true
            childFragmentManager.set(this, null)
        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }

    protected override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val root = inflater.inflate(R.layout.activity_second_find, container, false)
        this.setupViewPager(root)
        this.setupPageLayout(root)
        return root
    }

    override fun loadData() {
        initState()
        loadCurrentCategory()
    }

    override fun tryLoadData() {
        super.tryLoadData()
        // On a later lazy load, content is shown only if tabs were already built. firstLoad,
        // shared with the same check in rebuildTabs, limits this to one time.
        if (fragments.isNotEmpty()) {
            if (firstLoad) {
                firstLoad = false
                pageLayout?.showContent()
            }
        }
    }

    private fun loadCurrentCategory() = loadCategory(pid)

    private var pagerAdapter: WeikeFragmentPagerAdapter? = null
    private var viewPager: ScrollableViewPager? = null
    private var tabLayout: SlidingTabLayout? = null
    private fun setupViewPager(root: View) {
        tabLayout = root.findViewById(R.id.tabLayout)
        viewPager = root.findViewById(R.id.viewPager)
        // fragments and titles are the same list objects that rebuildTabs later clears and
        // refills.
        pagerAdapter = WeikeFragmentPagerAdapter(childFragmentManager, fragments, titles)
        // With item ids enabled, the adapter uses the ids that generateFragmentIds supplies in
        // rebuildTabs.
        pagerAdapter!!.setUseItemIds(true)
        viewPager!!.setAdapter(pagerAdapter)
        viewPager!!.setScrollable(true)
        tabLayout!!.setViewPager(viewPager!!)
    }

    private var pageLayout: PageLayout? = null
    private fun setupPageLayout(root: View) {
        // Each state gets its own layout. A tap on the empty layout calls reloadPage, a tap on the
        // loading layout calls reloadPageAfterError, and the page starts in the error state.
        pageLayout = PageLayout.Builder(this)
                .setHost(root.findViewById<View>(R.id.contentLayout))
                .setErrorLayout(R.layout.weike_layout_loading, null as PageLayout.InflateCallback?)
                .setEmptyLayout(R.layout.weike_layout_empty, object : PageLayout.InflateCallback {
                    override fun onInflated(inflaterView: View) {
                        inflaterView.setOnClickListener { reloadPage() }
                    }
                })
                .setLoadingLayout(R.layout.weike_layout_error, object : PageLayout.InflateCallback {
                    override fun onInflated(inflaterView: View) {
                        inflaterView.setOnClickListener { reloadPageAfterError() }
                    }
                }).setInitialState(PageLayout.STATE_ERROR).build()
    }

    private fun reloadPage() {
        pageLayout?.showError()
        loadCurrentCategory()
    }

    /**
     * Same steps as reloadPage; loadCategory then sets the error state again before sending its
     * request.
     */
    private fun reloadPageAfterError() {
        this.pageLayout?.showError()
        this.loadCurrentCategory()
    }

    private fun rebuildTabs(categoryModel: ParentCategoryModel, pid: Int) {
        titles.clear()
        fragments.clear()
        // A null sub_categories list yields no tabs, and null entries are skipped, so titles and
        // fragments stay index-aligned.
        for (sub in (categoryModel.sub_categories ?: mutableListOf())) {
            if (sub != null) {
                titles.add(sub.name)
                fragments.add(SecondFindFragment.newInstance(sub.id, pid, categoryModel.name))
            }
        }
        // The first bind skips updateData; every later call hands the refilled lists to the
        // adapter.
        if (!firstBind) {
            pagerAdapter!!.updateData(fragments, titles)
        } else {
            firstBind = false
        }
        // Fresh ids, plus setting the adapter and the tab binding again, make the pager replace
        // its old pages with the new tabs.
        pagerAdapter!!.setItemIds(generateFragmentIds())
        viewPager!!.setAdapter(pagerAdapter)
        tabLayout!!.setViewPager(viewPager!!)
        // Creates the loading dialog first if needed, then dismisses it.
        dismissLoadingDialog()
        // No sub-categories shows the empty state, whose tap reloads; otherwise content is shown
        // only on the first successful build.
        if ((fragments.isEmpty())) {
            pageLayout?.showEmpty()
        } else {
            if (firstLoad) {
                firstLoad = false
                pageLayout?.showContent()
            }
        }
    }

    /**
     * Generates new item ids for the current fragments so the adapter recreates its pages.
     */
    private fun generateFragmentIds(): List<Long> {
        // Example: with generationId 0 and three fragments, generationId becomes 1 and the ids are
        // 100, 101, 102; the next rebuild gives 200, 201, 202. Ids from different generations stay
        // apart only while there are at most 100 fragments. An empty list returns no ids and
        // leaves generationId unchanged.
        val itemIds = ArrayList<Long>()
        if (fragments.isNotEmpty()) {
            ++generationId
            val size = fragments.size
            for (i in 0 until size) {
                itemIds.add(generationId * 100 + i)
            }
        }
        return itemIds
    }

    private fun loadCategory(pid: Int) {
        pageLayout?.showError()
        val params = HashMap<String, Any>()
        params.put("pid", pid)
        // Sends the pid together with a fixed "version" value of "b".
        params.put("version", "b")
        ApiService.getInstance().getFeedCategory(params).subscribe(object : ToastDialogObserver<FeedCategoryModel>(activity) {
            override fun onResult(feedCategoryModel: FeedCategoryModel) {
                // Drops the response if the view is destroyed or the fragment is detached, since
                // the steps below touch views and the activity.
                if (view == null || activity == null) return
                if (feedCategoryModel.category != null) {
                    // The response is cached before the tabs are rebuilt from it.
                    cacheCategory(feedCategoryModel.category, feedCategoryModel.modules, pid)
                    rebuildTabs(feedCategoryModel.category, pid)
                } else {
                    ToastUtil.showError(activity!!,"数据出错")
                    // A response without a category shows an error toast and switches to the
                    // loading state, where a tap retries through reloadPageAfterError.
                    pageLayout?.showLoading()
                }
            }

            override fun onFailure(exception: ApiException) {
                // A failed request switches to the same tap-to-retry state.
                pageLayout?.showLoading()
            }
        })
    }

    fun cacheCategory(category: ParentCategoryModel, modules: List<HomeItemModel>, pid: Int) {
        // Stores the sub-categories and home modules, keyed by the category name and the pid.
        AppCache.saveCategories(category.name, pid, category.sub_categories)
        AppCache.saveHomeItems(category.name, pid, modules)
    }

    private var loadingDialog: EasyLoadingDialog? = null

    private fun getLoadingDialog(): EasyLoadingDialog {
        if (loadingDialog == null) {
            // Created lazily from the host activity; calling this while detached throws because of
            // activity!!.
            loadingDialog = EasyLoadingDialog(activity!!)
        }
        return loadingDialog as EasyLoadingDialog
    }

    private fun dismissLoadingDialog() {
        getLoadingDialog().dismissSafely()
    }

    private var generationId: Long = 0
    private var pid: Int = 0

    private var firstLoad: Boolean = true
    private var fragments: MutableList<Fragment> = ArrayList()
    private var titles: ArrayList<String> = ArrayList()
    private var firstBind: Boolean = true

    private fun initState() {
    }

    companion object {

        /**
         * Builds the fragment with its pid under the "pid" argument, which parseArguments reads
         * back.
         */
        fun newInstance(pid: Int): SecondFindActivityToFragment {
            val args = Bundle()
            val fragment = SecondFindActivityToFragment()
            args.putInt("pid", pid)
            fragment.setArguments(args)
            return fragment
        }
    }
    /**
     * Clears the cached view lookups of this fragment.
     */
    private var viewCache: HashMap<Any?, Any?>? = null
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }


}
