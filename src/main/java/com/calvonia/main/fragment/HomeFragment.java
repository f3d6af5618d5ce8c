/*
 * Builds the home tab: a header with a status-bar spacer, a search entry and a play button, a
 * dismissable notice bar, and a floating home button driven by cached app config. It also holds a
 * tabbed pager with one lecture page per category returned by the home-info request. onCreateView
 * binds the views and creates the pager adapter over the shared fragments and titles lists.
 * onActivityCreated then builds the PageLayout around the content, applies any cached config and
 * starts the home request. The request result rebuilds both lists in place, notifies the adapter
 * and switches the PageLayout to its empty or content state, while onEvent can apply config that
 * was not cached at start.
 */
package com.calvonia.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.base.model.BaseProtocolModel;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.calvonia.main.model.AdsModel;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.HomeInfo;
import com.calvonia.main.model.LectureCategory;
import com.calvonia.main.model.NoticeModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.search.activity.SearchActivity;
import com.util.display.ScreenUtil;
import com.widget.dialog.PageLayout;
import com.widget.textview.MarqueeTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends BaseFragment {

    private ImageView playButton;
    private ImageView homeButton;
    private MarqueeTextView noticeText;
    private ImageView noticeClose;
    private View noticeLayout;
    private View contentLayout;
    private PageLayout pageLayout;

    private WeikeFragmentPagerAdapter pagerAdapter;

    /**
     * fragments and titles are handed by reference to pagerAdapter, so they are cleared and
     * refilled in place, never replaced; index i of titles names the page at index i of fragments,
     * so both must stay the same length.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    /**
     * Set to true only when readAppConfig finds cached config and applies it; onEvent index 322
     * checks it to avoid applying the config a second time.
     */
    private boolean configLoaded; // 不知道有么有必要？

    public HomeFragment() {
        setContainerId(R.id.content_layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // homeButton and the notice views must be bound here, because applyAppConfig in
        // onActivityCreated dereferences them without null checks.
        initHeader(root);
        initNoticeViews(root);
        initContentViews(root);
        homeButton = root.findViewById(R.id.homeButton);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onInitView();
        // The PageLayout is built after onInitView and before the home request; until it exists,
        // the show methods do nothing.
        setupPageLayout();
        loadConfig();
        loadHomeData();
    }

    private void setupPageLayout() {
        // contentLayout is the host. The error slot holds weike_layout_loading and is the initial
        // state, so that layout shows until the request answers. The loading slot holds
        // weike_layout_error with tap-to-retry, and the empty slot also retries on tap.
        pageLayout = new PageLayout.Builder(this)
                .setHost(contentLayout)
                .setErrorLayout(R.layout.weike_layout_loading, null)
                .setEmptyLayout(R.layout.weike_layout_empty, view -> {
                    view.setOnClickListener(v -> onEmptyRetry());
                })
                .setLoadingLayout(R.layout.weike_layout_error, view -> {
                    view.setOnClickListener(v -> onErrorRetry());
                })
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * Both retry paths switch back to the error slot (the loading layout) and re-request home
     * info; cached config is not read again.
     */
    private void onEmptyRetry() {
        showLoading();
        loadHomeData();
    }

    private void onErrorRetry() {
        showLoading();
        loadHomeData();
    }

    private void initHeader(View root) {
        View headerStatus = root.findViewById(com.shifang.edu.R.id.status_bar);
        View headerSearch = root.findViewById(com.shifang.edu.R.id.search);
        playButton = root.findViewById(R.id.play);
        // The spacer is shown and sized to the status-bar height only on KitKat (API 19) and
        // later; on older versions it is removed from layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            headerStatus.setVisibility(View.VISIBLE);
            adjustStatusBarHeight(headerStatus);
        } else {
            headerStatus.setVisibility(View.GONE);
        }
        headerSearch.setOnClickListener(v -> openSearch());
        playButton.setOnClickListener(v -> onInitData());
    }

    private void initNoticeViews(View root) {
        noticeLayout = root.findViewById(R.id.llNotice);
        noticeText = root.findViewById(R.id.tvNotice);
        noticeClose = root.findViewById(R.id.ivNoticeClose);
    }

    private void initContentViews(View root) {
        contentLayout = root.findViewById(R.id.contentLayout);
        initTabs(root);
    }

    /**
     * Uses ScreenUtil's status-bar height. A view with no layout params gets new MATCH_PARENT-wide
     * params, and existing params are reset only when the height differs, which avoids a needless
     * relayout; for example, a height of 0 against a status bar of 63 px becomes 63.
     */
    private void adjustStatusBarHeight(View headerStatus) {
        ViewGroup.LayoutParams params = headerStatus.getLayoutParams();
        int statusBarHeight = ScreenUtil.getStatusBarHeight();
        if (params == null) {
            headerStatus.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    statusBarHeight));
        } else {
            if (params.height != statusBarHeight) {
                params.height = statusBarHeight;
                headerStatus.setLayoutParams(params);
            }
        }
    }

    // 请注意ViewPager的预加载机制。
    private void initTabs(View root) {
        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        ViewPager viewPager = root.findViewById(com.shifang.edu.R.id.view_pager);
        // The child fragment manager is used because the pages nest inside this fragment; the
        // lists are still empty here and are filled by showHomeInfo.
        pagerAdapter = new WeikeFragmentPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager takes tab labels from the adapter's page titles, so the tabs follow
        // each notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void loadHomeData() {
        requestHomeInfo();
    }

    private void loadConfig() {
        readAppConfig();
    }

    private void readAppConfig() {
        // The cache may still be empty at start; then nothing is shown and configLoaded stays
        // false, which leaves the work to onEvent.
        AppConfigModel config = AppCache.getAppConfig();
        if (config == null) {
            configLoaded = false;
        } else {
            configLoaded = true;
            applyAppConfig(config);
        }
    }

    private void applyAppConfig(AppConfigModel config) {
        // onEvent passes whatever the cache holds, which can still be null.
        if (config == null) {
            return;
        }
        showNotice(config.getNotice());
        showHomeButton(config.getHome_button());
    }

    private void showNotice(NoticeModel model) {
        // The notice shows only when os_type equals "android" (ignoring case) and the current
        // millisecond time lies within start_time to expire_time inclusive. For example, with
        // start 1000 and expire 2000, a time of 1500 shows it and 2001 hides it. Any other case
        // hides the bar.
        if (model != null && "android".equalsIgnoreCase(model.getOs_type())) {
            long curTime = System.currentTimeMillis();
            if (curTime >= model.getStart_time() &&
                    curTime <= model.getExpire_time()) {
                showNoticeBar(model.getContent(), true,
                        model.isForce());
                return;
            }
        }
        showNoticeBar("", false, false);
    }

    private void showHomeButton(AdsModel model) {
        // A null model leaves homeButton at whatever visibility it already has.
        if (model == null) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // The button shows only inside the time window and with a non-empty image URL; otherwise
        // it is hidden, and no click target or image is set.
        if (curTime >= model.getStart_time() && curTime <= model.getExpire_time() && !TextUtils.isEmpty(model.getImg_url())) {
            homeButton.setVisibility(View.VISIBLE);
        } else {
            homeButton.setVisibility(View.GONE);
            return;
        }
        // The target link is parsed into an intent; when the result is null, the click listener is
        // cleared, so taps do nothing.
        BaseProtocolModel protocolModel = DeepLinkUtils.parseLink((Context) getActivity(), model.getTarget());
        Intent target = protocolModel.getIntent();
        protocolModel.getMtaType();
        protocolModel.getMtaTarget();
        homeButton.setOnClickListener(target == null ? null : v -> startActivity(target));
        // Only URLs ending exactly in ".gif" (case-sensitive) load through asGif, so the animation
        // plays; every other URL loads as an ordinary image.
        if (!TextUtils.isEmpty(model.getImg_url()) && model.getImg_url().endsWith(".gif")) {
            Glide.with(this).asGif().load(model.getImg_url()).into(homeButton);
        } else {
            Glide.with(this).load(model.getImg_url()).into(homeButton);
        }
    }

    private void requestHomeInfo() {
        // The request is sent with an empty parameter map; a result rebuilds the pager, and a
        // failure switches the PageLayout to its loading slot, which holds the error layout with
        // retry.
        ApiService.getInstance().getHomeInfo(new HashMap<>())
                .subscribe(new ToastDialogObserver<HomeInfo>(getActivity()) {
                    @Override
                    protected void onResult(HomeInfo data) {
                        showHomeInfo(data);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        showError(e.getMsg());
                    }
                });
    }

    /**
     * Visibility is changed only when it differs. With forceUpdate, the close button is hidden and
     * its listener removed, so the bar cannot be dismissed. Closing clears the text and hides the
     * bar until config is applied again.
     */
    private void showNoticeBar(String noticeString, boolean showNotice, boolean forceUpdate) {
        if (showNotice) {
            if (noticeLayout.getVisibility() != View.VISIBLE) {
                noticeLayout.setVisibility(View.VISIBLE);
            }
            noticeText.setText(noticeString);
            noticeClose.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
            noticeClose.setOnClickListener(forceUpdate ? null : v -> {
                noticeText.setText("");
                noticeLayout.setVisibility(View.GONE);
            });
        } else {
            if (noticeLayout.getVisibility() != View.GONE) {
                noticeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showHomeInfo(HomeInfo homeinfo) {
        // Both lists are cleared first, so a null result or a null category list leaves them empty
        // and leads to the empty state.
        titles.clear();
        fragments.clear();

        if (homeinfo != null && homeinfo.getCategories() != null) {
            for (int i = 0; i < homeinfo.getCategories().size(); i++) {
                LectureCategory category = homeinfo.getCategories().get(i);
                titles.add(category.getCategory_name());
                // Each category adds its name as a tab title and a HomeLectureFragment for its id
                // at the same index.
                fragments.add(HomeLectureFragment.newInstance(category.getCategory_id()));
            }
        }

        // The adapter is notified only after both lists are rebuilt, so the pager and the tabs
        // read a consistent page count.
        pagerAdapter.notifyDataSetChanged();
        if (fragments == null || fragments.isEmpty()) {
            showEmpty();
        } else {
            showContent();
        }
    }

    private void openSearch() {
        startActivity(new Intent(getActivity(), SearchActivity.class));
    }

    /**
     * showLoading calls the PageLayout's showError, whose slot holds the loading layout set in
     * setupPageLayout; all four show methods do nothing while pageLayout is null.
     */
    private void showLoading() {
        if (pageLayout != null) {
            pageLayout.showError();
        }
    }

    private void showEmpty() {
        if (pageLayout != null) {
            pageLayout.showEmpty();
        }
    }


    /**
     * showError calls the PageLayout's showLoading, whose slot holds the error layout with
     * tap-to-retry; errorMsg does not affect what is shown.
     */
    private void showError(String errorMsg) {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
    }

    private void showContent() {
        if (pageLayout != null) {
            pageLayout.showContent();
        }
    }

    @Override
    public void onEvent(TaggedValueSlot value) {
        super.onEvent(value);

        switch (value.getIndex()) {
            case 322:
                if (configLoaded) {
                    return;
                }
                AppConfigModel config = AppCache.getAppConfig();
                applyAppConfig(config);
                break;
            case 309:
                onInitView();
                break;
            default:
                break;
        }
    }
}
