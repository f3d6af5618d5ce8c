/*
 * Shows a parent category as swipeable tabs, with one SecondFindFragment per sub-category, fetched
 * from the feed-category endpoint for the pid given at start. onCreate reads the arguments, sets
 * up the toolbar, the tabs and a PageLayout that starts in its error state, then loadCategory
 * fetches the data. A good result is cached in AppCache and handed to bindCategory, which rebuilds
 * the tab lists, gives the pager fresh ids and shows either content or the empty layout.
 * clickRecommendFLow either goes back or swaps in another category under a loading dialog.
 */
package com.calvonia.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.flyco.tablayout.SlidingTabLayout;
import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.calvonia.main.fragment.SecondFindFragment;
import com.calvonia.main.model.CategoryModel;
import com.calvonia.main.model.FeedCategoryModel;
import com.calvonia.main.model.HomeItemModel;
import com.calvonia.main.model.ParentCategoryModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.widget.dialog.LoadingDialog;
import com.util.toast.ToastUtil;
import com.widget.dialog.PageLayout;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class SecondFindActivity extends BaseActivity {

    /**
     * bindCategory clears and refills fragments and titles in place. Both lists are passed to the
     * pager adapter built in setupTabs.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private String categoryName;
    private int categoryId;
    private PageLayout pageLayout;
    /**
     * Stays true until the first bindCategory; that first bind skips updateData, and every later
     * bind calls it.
     */
    private boolean firstLoad = true;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private WeikeFragmentPagerAdapter pagerAdapter;
    /**
     * Each non-empty bind raises this counter by one, so each load gets a new range of page ids.
     */
    private long requestSeed = 0;

    /**
     * Every overload puts the id under "pid" and the name under "name", the keys that
     * readIntentArgs reads.
     */
    public static void start(Context context, int categoryId, String categoryName) {
        Intent intent = new Intent(context, SecondFindActivity.class);
        intent.putExtra("pid", categoryId);
        intent.putExtra("name", categoryName);
        context.startActivity(intent);
    }

    public static void start(Activity activity, int categoryId, String categoryName) {
        Intent intent = new Intent(activity, SecondFindActivity.class);
        intent.putExtra("pid", categoryId);
        intent.putExtra("name", categoryName);
        activity.startActivity(intent);
    }

    public static void start(Fragment fragment, int categoryId, String categoryName) {
        Intent intent = new Intent(fragment.getActivity(), SecondFindActivity.class);
        intent.putExtra("pid", categoryId);
        intent.putExtra("name", categoryName);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_find);
        // The order matters: the toolbar title needs categoryName, and the load's callbacks use
        // the views built in initViews.
        readIntentArgs();
        initViews();
        loadPageData();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismissSafely();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * With a null intent an error toast is shown, the fields keep 0 and null, and the load still
     * runs. A missing pid extra gives -1.
     */
    private void readIntentArgs() {
        if (getIntent() == null) {
            ToastUtil.showError(this, getString(R.string.intent_is_null));
            return;
        }
        categoryId = getIntent().getIntExtra("pid", -1);
        categoryName = getIntent().getStringExtra("name");
    }

    private void initViews() {
        setupToolbar();
        setupTabs();
        initPageLayout();
    }

    private void loadPageData() {
        loadCategory(categoryId);
    }

    private void setupToolbar() {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.title = categoryName;
        setToolBar(R.id.toolbar, toolbarConfig);
        findView(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * Tabs take their own width rather than equal shares and have no dividers. setUseItemIds pairs
     * with the setItemIds call made in bindCategory.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabSpaceEqual(false);
        tabLayout.setTabPadding(15);
        tabLayout.setDividerPadding(0);
        tabLayout.setDividerWidth(0);
        tabLayout.setIndicatorWidth(20);
        tabLayout.setTextsize(14);
        tabLayout.setTextBold(1);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new WeikeFragmentPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pagerAdapter.setUseItemIds(true);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    /**
     * The page shows the error state until a load finishes. A tap on the empty or the error view
     * shows loading and requests the category again.
     */
    private void initPageLayout() {
        pageLayout = new PageLayout.Builder(this)
                .setHost(findViewById(R.id.contentLayout))
                .setLoadingLayout(R.layout.weike_layout_loading, null)
                .setEmptyLayout(R.layout.weike_layout_empty, view -> view.setOnClickListener(view1 -> onEmptyRetry()))
                .setErrorLayout(R.layout.weike_layout_error, view -> view.setOnClickListener(view1 -> onErrorRetry()))
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    private void onEmptyRetry() {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
        loadPageData();
    }

    private void onErrorRetry() {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
        loadPageData();
    }

    /**
     * Each non-null sub-category adds its name as a tab title and a fragment for its id, with
     * categoryId as the parent. For example, three sub-categories of which one is null give two
     * tabs. The adapter is then set on the ViewPager again and the tab layout is re-bound, so the
     * strip matches the new lists.
     */
    private void bindCategory(ParentCategoryModel category, int categoryId) {
        setTitle(category.name);
        if (titles == null) {
            titles = new ArrayList<>();
        } else {
            titles.clear();
        }
        if (fragments == null) {
            fragments = new ArrayList<>();
        } else {
            fragments.clear();
        }
        if (category.sub_categories != null) {
            for (CategoryModel model : category.sub_categories) {
                if (model == null) {
                    continue;
                }
                titles.add(model.name);
                fragments.add(SecondFindFragment.newInstance(model.id, categoryId, category.name));
            }
        }
        if (!firstLoad) {
            pagerAdapter.updateData(fragments, titles);
        } else {
            firstLoad = false;
        }
        pagerAdapter.setItemIds(buildPageIds());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // 更新 UI 状态
        hideLoading();
        // When there are no sub-categories, or only null ones, fragments is empty and the empty
        // layout is shown.
        if (fragments.isEmpty()) {
            if (pageLayout != null) {
                pageLayout.showEmpty();
            }
        } else {
            if (pageLayout != null) {
                pageLayout.showContent();
            }
        }
    }

    /**
     * Returns null only when fragments is null. With no pages it returns an empty list and leaves
     * requestSeed unchanged.
     */
    private List<Long> buildPageIds() {
        if (fragments == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        if (fragments.isEmpty()) {
            return ids;
        }

        // New ids on every load, so the adapter does not reuse the previous fragments.
        long offset = ++requestSeed;
        for (int i = 0; i < fragments.size(); i++) {
            // Example: a first load with three pages gives ids 100, 101, 102, and the next load
            // gives 200, 201, 202. Ranges stay apart while a load has at most 100 pages.
            ids.add(offset * 100 + (long) i);
        }
        return ids;
    }

    /**
     * Sends pid with version "b". A null model or category shows an error toast and the error
     * layout, a failure shows the error layout, and a good result is cached before it is bound.
     */
    private void loadCategory(int categoryId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pid", categoryId);
        params.put("version", "b");
        ApiService.getInstance().getFeedCategory(params).subscribe(new ToastDialogObserver<FeedCategoryModel>(this) {
            @Override
            protected void onResult(FeedCategoryModel model) {
                if (model == null || model.category == null) {
                    ToastUtil.showError(SecondFindActivity.this, "数据出错");
                    if (pageLayout != null) {
                        pageLayout.showError();
                    }
                    return;
                }
                saveModel(model.category, model.modules, categoryId);
                bindCategory(model.category, categoryId);
            }

            @Override
            protected void onFailure(ApiException e) {
                if (pageLayout != null) {
                    pageLayout.showError();
                }
            }
        });
    }

    /**
     * Stores the sub-categories and the modules under the parent's name and the given id;
     * mainCategory must not be null.
     */
    public void saveModel(ParentCategoryModel mainCategory, List<HomeItemModel> data, int categoryId) {
        AppCache.saveCategories(mainCategory.name, categoryId, mainCategory.sub_categories);
        AppCache.saveHomeItems(mainCategory.name, categoryId, data);
    }

    private LoadingDialog loadingDialog;

    /**
     * The dialog is created on first use, so the hideLoading call in a first bind creates one only
     * to dismiss it.
     */
    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        return loadingDialog;
    }

    private void showLoading() {
        getLoadingDialog().showSafely();
    }

    private void hideLoading() {
        getLoadingDialog().dismissSafely();
    }

    /**
     * Sends the same request as loadCategory while the dialog is showing. A null result shows a
     * toast and dismisses the dialog, a failure only dismisses it, and neither changes the page
     * layout. On success bindCategory dismisses the dialog.
     */
    private void reloadCategory(int categoryId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pid", categoryId);
        params.put("version", "b");
        ApiService.getInstance().getFeedCategory(params).subscribe(new ToastDialogObserver<FeedCategoryModel>(this) {
            @Override
            protected void onResult(FeedCategoryModel model) {
                if (model == null || model.category == null) {
                    ToastUtil.showError(SecondFindActivity.this, "数据出错");
                    SecondFindActivity.this.hideLoading();
                    return;
                }
                saveModel(model.category, model.modules, categoryId);
                bindCategory(model.category, categoryId);
            }

            @Override
            protected void onFailure(ApiException e) {
                SecondFindActivity.this.hideLoading();
            }
        });
    }

    /**
     * An item id of 0 leaves the screen; any other id loads that category's tabs in place.
     */
    public void clickRecommendFLow(int position, CategoryModel itemModel) {
        if (itemModel.id == 0) {
            onBackPressed();
        } else {
            showLoading();
            reloadCategory(itemModel.id);
        }
    }
}
