/*
 * Drives the discovery home page. createView builds the view once: the search and play buttons,
 * the notice stub, the category row, and the list with banner and quick-entry headers. loadData
 * sets up the page-state layout, applies the cached app config (notice and home button), then
 * requests operations and, in that callback, the page modules. Results fill homeItems, which backs
 * findAdapter. Click handlers route links through DeepLinkUtils to detail screens or the web view.
 * Background-player callbacks keep the play button's selected state in step.
 */
package com.calvonia.main.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.ItemSelectListener;
import com.calvonia.main.activity.SecondFindActivity;
import com.calvonia.main.adapter.FindAdapter;
import com.calvonia.main.adapter.TopCategoryAdapter;
import com.calvonia.main.adapter.WeikeFindBannerLoader;
import com.calvonia.main.model.AdsModel;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.AppOperationModel;
import com.calvonia.main.model.BannerModel;
import com.calvonia.main.model.CategoryModel;
import com.calvonia.main.model.FindModel;
import com.calvonia.main.model.HomeItemModel;
import com.calvonia.main.model.NoticeModel;
import com.calvonia.main.model.QuickEntryModel;
import com.calvonia.main.utils.LectureOpener;
import com.calvonia.network.ApiService;
import com.calvonia.network.AppConfigLoader;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.activity.GlobalPlayerActivity;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.search.activity.SearchActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.PageLayout;
import com.widget.find.WeikeQuickEntriesView;
import com.widget.textview.MarqueeTextView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 首页-发现页
 */

public class FindFragment extends BaseLazyFragment implements ItemSelectListener, FindAdapter.CategoryVisibleChangeListener, FindAdapter.CountDownEndListener, WeikeQuickEntriesView.OnEntryClickListener, BgPlayerHelper.OnPlayerStateListener {

    private View contentLayout;
    private PageLayout pageLayout;
    private Banner banner;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView playButton;
    /**
     * Last successful page result. The banner click and page listeners read its banner list, and
     * it is null until the first load succeeds.
     */
    private FindModel findModel;
    private RecyclerView recyclerView;
    private FindAdapter findAdapter;
    /**
     * Handed to findAdapter at construction. Clearing this list and notifying the adapter is how
     * old rows are dropped.
     */
    private ArrayList<HomeItemModel> homeItems = new ArrayList<>();
    private ArrayList<CategoryModel> categories = new ArrayList<>();
    private RecyclerView topCategoryView;
    private TopCategoryAdapter topCategoryAdapter;
    private LinearLayout quickEntriesRoot;
    private boolean hasLoaded = false;
    /**
     * True when a cached app config existed at load time. In that case the config event later
     * skips reapplying it.
     */
    private boolean noticeEnabled;
    /**
     * Set to null after the first inflation attempt, because a ViewStub can be inflated only once.
     */
    private ViewStub noticeStub;
    private View noticeLayout;
    private MarqueeTextView noticeText;
    private ImageView noticeCloseButton;
    private ImageView homeButton;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadFindData();
        }
    };

    private OnBannerListener bannerListener = new OnBannerListener() {
        @Override
        public void OnBannerClick(int position) {
            // position indexes findModel.banner, the list last passed to banner.update.
            BannerModel bannerModel = findModel.banner.get(position);
            if (bannerModel == null) {
                return;
            }
            // The callback gets the route name, the id text, a ready intent and the invite params.
            // A lecture route is opened by id, and any other route by its intent.
            DeepLinkUtils.routeUrl(getActivity(), bannerModel.getUrl(), InviteParamsUtil.buildInviterParams(47508042), (url, idText, intent, params) -> {
                if (TextUtils.isEmpty(url)) {
                    ToastUtil.showWarning(getActivity(), "数据出错(url为空)");
                    return;
                }
                if (url.equals("lecture")) {
                    int weikeId = DeepLinkUtils.parseIntSafe(idText);
                    // A zero id is rejected with a warning instead of opening a lecture.
                    if (weikeId == 0) {
                        ToastUtil.showWarning(getActivity(), "数据出错(id=0)");
                        return;
                    }
                    LectureOpener.openLectureRoute(getActivity(), weikeId, params);
                } else {
                    getActivity().startActivity(intent);
                }
            });
        }
    };

    private BaseQuickAdapter.OnItemClickListener categoryClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            CategoryModel categoryModel = topCategoryAdapter.getItem(position);
            if (categoryModel == null) {
                return;
            }
            SecondFindActivity.start(getContext(), categoryModel.id, categoryModel.name);
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener itemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            HomeItemModel itemModel = findAdapter.getItem(position);
            if (itemModel == null) {
                return;
            }
            // Style "0" is the guess row that loadFindModules appends last. Its change button
            // swaps in a fresh lecture list.
            if ("0".equals(itemModel.module_style) && view.getId() == R.id.changeGuess) {
                //更换含有推荐课程的条目
                requestGuessLectures();
                return;
            }
            // Style "999" is the operation row placed first. Its image follows the operation's
            // target link and does nothing when no intent can be built.
            if ("999".equals(itemModel.module_style) && view.getId() == R.id.operating_image) {
                if (itemModel.operationProxy == null) {
                    return;
                }
                Intent intent = DeepLinkUtils.parseLink(getContext(), itemModel.operationProxy.target).getIntent();
                if (intent == null) {
                    return;
                }
                startActivity(intent);
                return;
            }
            // Only style "4" rows carry the three cover buttons handled below.
            if (!"4".equals(itemModel.module_style)) {
                return;
            }
            switch (view.getId()) {
                // Each cover opens the matching cover URL, index 0 to 2, of the row's first
                // content. That content's lecture mode chooses the detail screen.
                case R.id.cover1:
                    openLinkWithParams(itemModel.contents.get(0).cover_urls.get(0).advertisement_url_1, 48022484, itemModel.contents.get(0).lecture_mode);
                    break;
                case R.id.cover2:
                    openLinkWithParams(itemModel.contents.get(0).cover_urls.get(1).advertisement_url_1, 48022484, itemModel.contents.get(0).lecture_mode);
                    break;
                case R.id.cover3:
                    openLinkWithParams(itemModel.contents.get(0).cover_urls.get(2).advertisement_url_1, 48022484, itemModel.contents.get(0).lecture_mode);
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Banner auto-play runs only while the fragment is started, and onStop pauses it.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_find, container, false);
        bindSearchAndPlay(view);
        // The view is made once per fragment, so the button follows the player until onDestroy.
        BgPlayerHelper.getInstance().addPlayerStateListener(this);
        refreshPlayButton();
        noticeStub = view.findViewById(R.id.viewStubNotice);
        initTopCategories(view);
        initContent(view, inflater);
        homeButton = view.findViewById(R.id.homeButton);
        return view;
    }

    /**
     * 实现父类BaseLazyFragment的方法
     */
    @Override
    protected void loadData() {
        // initPageLayout needs the contentLayout found in createView. initData applies the cached
        // config before the network load begins.
        initPageLayout();
        initData();
        loadFindData();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    protected void parseArguments(@NonNull Bundle savedInstanceState) {
    }

    private void initPageLayout() {
        // Starts in the error state, and a successful load in loadFindModules switches it to
        // content. Tapping the empty or error view retries the load.
        pageLayout = new PageLayout.Builder(this)
                .setHost(contentLayout)
                .setLoadingLayout(R.layout.weike_layout_loading, null)
                .setEmptyLayout(R.layout.weike_layout_empty, view -> view.setOnClickListener(v -> onEmptyRetry()))
                .setErrorLayout(R.layout.weike_layout_error, view -> view.setOnClickListener(v -> onErrorRetry()))
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    private void initData() {
        loadAppConfig();
    }

    private void loadAppConfig() {
        // Reads only the cache. With no cached config, the notice and home button stay as they are
        // until the event with index 322 applies the config.
        AppConfigModel config = AppCache.getAppConfig();
        if (config == null) {
            noticeEnabled = false;
        } else {
            noticeEnabled = true;
            applyAppConfig(config);
        }
    }

    private void applyAppConfig(AppConfigModel config) {
        if (config == null) {
            return;
        }
        NoticeModel notice = config.getNotice();
        showNotice(notice);
        AdsModel homeButtonModel = config.getHome_button();
        showHomeButton(homeButtonModel);
    }

    private void showNotice(NoticeModel notice) {
        // The notice shows only for an "android" os type and only while the current time lies from
        // start_time to expire_time, both ends included. Otherwise it is hidden.
        if (notice == null || !("android".equalsIgnoreCase(notice.getOs_type()))) {
            updateNotice("", false, false);
            return;
        }
        long current = System.currentTimeMillis();
        if (current < notice.getStart_time() || current > notice.getExpire_time()) {
            updateNotice("", false, false);
            return;
        }
        // A forced notice hides the close button, so the user cannot dismiss it.
        updateNotice(notice.getContent(), true, notice.isForce());
    }

    private void updateNotice(String text, boolean visible, boolean immutable) {
        // Inflates on first use so that the hidden case also has a layout to hide.
        inflateNotice();
        if (visible) {
            if (noticeLayout.getVisibility() != View.VISIBLE) {
                noticeLayout.setVisibility(View.VISIBLE);
            }
            noticeText.setText(text);
            noticeCloseButton.setVisibility(immutable ? View.GONE : View.VISIBLE);
            // Closing clears the text and hides the bar. A later config apply can show it again.
            noticeCloseButton.setOnClickListener(immutable ? null : view -> {
                noticeText.setText("");
                noticeLayout.setVisibility(View.GONE);
            });
        } else {
            if (noticeLayout.getVisibility() != View.GONE) {
                noticeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void inflateNotice() {
        // The stub is nulled whether inflation succeeds or throws, so inflation is attempted at
        // most once.
        if (noticeStub != null) {
            try {
                View inflatedView = noticeStub.inflate();
                noticeLayout = inflatedView.findViewById(R.id.llNotice);
                noticeText = inflatedView.findViewById(R.id.tvNotice);
                noticeCloseButton = inflatedView.findViewById(R.id.ivNoticeClose);
                noticeStub = null;
            } catch (Exception e) {
                noticeStub = null;
            }
        }
    }

    /**
     * 显示/设置首界面的自定义形象按钮
     */
    private void showHomeButton(AdsModel model) {
        if (model == null) {
            return;
        }
        // 当前时间还在时间窗口内且图片地址不为空才显示
        long current = System.currentTimeMillis();
        if (current < model.getStart_time() || current > model.getExpire_time() || TextUtils.isEmpty(model.getImg_url())) {
            homeButton.setVisibility(View.GONE);
            return;
        }
        homeButton.setVisibility(View.VISIBLE);
        Intent intent = DeepLinkUtils.parseLink(getActivity(), model.getTarget()).getIntent();
        // When the target yields no intent, the button still shows but ignores taps.
        homeButton.setOnClickListener(intent == null ? null : view -> startActivity(intent));

        // 设置图片: 判断是否是gif
        if (TextUtils.isEmpty(model.getImg_url()) || !model.getImg_url().endsWith(".gif")) {
            Glide.with(this).load(model.getImg_url()).into(homeButton);
        } else {
            Glide.with(this).asGif().load(model.getImg_url()).into(homeButton);
        }
    }

    private void onEmptyRetry() {
        // Both retry paths hide the empty view and rerun the full operations-then-modules load.
        hidePageEmpty();
        loadFindData();
    }

    private void onErrorRetry() {
        hidePageEmpty();
        loadFindData();
    }

    private void bindSearchAndPlay(View view) {
        View searchButton = view.findViewById(com.shifang.edu.R.id.search);
        playButton = view.findViewById(R.id.play);
        searchButton.setOnClickListener(v -> openSearch());
        playButton.setOnClickListener(v -> openPlayer());
    }

    private void initTopCategories(View view) {
        topCategoryView = view.findViewById(R.id.topCategoryRecyclerView);
        topCategoryAdapter = new TopCategoryAdapter(categories);
        topCategoryAdapter.setOnItemClickListener(categoryClickListener);
        topCategoryView.setAdapter(topCategoryAdapter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initContent(View view, LayoutInflater inflater) {
        contentLayout = view.findViewById(R.id.contentLayout);
        swipeRefreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1_main_color, R.color.srl_color2_main_color, R.color.srl_color3_main_color);
        // The refresh gesture must be pulled 230 px before it fires.
        swipeRefreshLayout.setDistanceToTriggerSync(230);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        findAdapter = new FindAdapter(homeItems);
        findAdapter.setCategoryVisibleChangeListener((FindAdapter.CategoryVisibleChangeListener) FindFragment.this);
        findAdapter.setRouter((ItemSelectListener) FindFragment.this);
        findAdapter.setCountDownEndListener((FindAdapter.CountDownEndListener) FindFragment.this);
        // The banner and the quick entries become headers 0 and 1, above all module rows.
        findAdapter.addHeaderView(createBannerHeader(inflater), 0);
        findAdapter.addHeaderView(createQuickEntriesHeader(inflater), 1);
        findAdapter.setOnItemChildClickListener(itemChildClickListener);
        recyclerView.setAdapter(findAdapter);
    }

    private View createBannerHeader(LayoutInflater inflater) {
        View heaView = inflater.inflate(R.layout.find_banner_header, null);
        banner = heaView.findViewById(R.id.banner);
        // Keeps a 375:146 width-to-height ratio. A 1080 px screen gives 1080 * 146 / 375 = 420 px
        // after integer division.
        int bannerHeight = ScreenUtil.screenWidth * 146 / 375;
        banner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight));
        banner.setOffscreenPageLimit(2);
        banner.setImageLoader(new WeikeFindBannerLoader()).setOnBannerListener(bannerListener);
        banner.setOnPageChangeListener(null);
        banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // A page can be selected before the first load, while findModel is still null.
                if (findModel != null) {
                    publishBannerEvent(findModel.banner, position);
                }
            }
        });
        return heaView;
    }

    private View createQuickEntriesHeader(LayoutInflater inflater) {
        View heaView = inflater.inflate(R.layout.find_quick_entries_header, null);
        quickEntriesRoot = heaView.findViewById(R.id.entriesRoot);
        return heaView;
    }

    private void loadFindData() {
        // Operations are requested first. The modules load in that request's callback, whether it
        // succeeds or fails.
        requestAppOperations();
    }

    private void openSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        startActivity(intent);
    }

    private void openPlayer() {
        GlobalPlayerActivity.start(getActivity());
    }

    /**
     * Marks the play button selected while the background player plays, as the other play buttons
     * do.
     */
    private void refreshPlayButton() {
        showPlaying(BgPlayerHelper.getInstance().isPlaying());
    }

    /**
     * The player tells its listeners of a stop before it releases the media player, so the stop
     * callbacks pass the state rather than ask isPlaying.
     */
    private void showPlaying(boolean playing) {
        if (playButton == null) {
            return;
        }
        playButton.setSelected(playing);
    }

    private void hidePageEmpty() {
        if (pageLayout != null) {
            pageLayout.hideEmpty();
        }
    }

    private void showPageLoading() {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
    }

    private void showPageError(String errorMsg) {
        if (pageLayout != null) {
            pageLayout.showError();
        }
    }

    private void showPageContent() {
        if (pageLayout != null) {
            pageLayout.showContent();
        }
    }

    @Override
    public void onDestroyView() {
        if (banner != null) {
            // Stops auto-play before the view is torn down. banner is null only if createView
            // never ran.
            banner.stopAutoPlay();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in createView, which ends play-button updates for this
        // fragment.
        BgPlayerHelper.getInstance().removePlayerStateListener(this);
    }

    @Override
    public void onPrepare(boolean isLast) {
    }

    @Override
    public void onStart(boolean isLast, long max) {
        // A start marks the button selected. Pause, stop, completion and error clear it, and the
        // other callbacks leave it unchanged.
        showPlaying(true);
    }

    @Override
    public void onPause(boolean isLast, long progress) {
        showPlaying(false);
    }

    @Override
    public void onStop(boolean isLast, long progress) {
        showPlaying(false);
    }

    @Override
    public void onCompletion(boolean isLast) {
        showPlaying(false);
    }

    @Override
    public void onMsgCompletion(boolean isLast, int messageId) {
    }

    @Override
    public void onProgress(boolean isLast, long progress, long max) {
    }

    @Override
    public void onError(boolean isLast, ApiException error) {
        showPlaying(false);
    }

    @Override
    public void onContinue(boolean isLast, BgPlayerModel model, int messageId) {
    }

    @Override
    public void onWaiting(boolean isLast, BgPlayerModel model, int messageId) {
    }

    @Override
    public void onFuckChangeSpeedUpdateUI(boolean isLast, float speed, int messageId) {
    }

    @Override
    public void onEvent(TaggedValueSlot slot) {
        super.onEvent(slot);
        // Index 309 re-reads the player state. Index 322 applies the cached config only when none
        // was cached at load time.
        switch (slot.getIndex()) {
            case 309:
                refreshPlayButton();
                break;
            case 322:
                if (noticeEnabled) {
                    return;
                }
                applyAppConfig(AppCache.getAppConfig());
                break;
        }
    }

    private void requestGuessLectures() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("version", "b");
        // Requests a new guess list. On failure the current guess row stays as it is.
        ApiService.getInstance().getGuessLectures(map).subscribe(new ToastDialogObserver<FindModel>(getActivity()) {
            @Override
            protected void onResult(FindModel findModel) {
                // Stops any fling before the rows change under it.
                recyclerView.stopScroll();
                HomeItemModel itemModel = new HomeItemModel();
                itemModel.module_style = "0";
                itemModel.name = "猜你喜欢";
                itemModel.contents = findModel.guess_lectures;
                // The replacement assumes the guess row is last, as loadFindModules appends it.
                homeItems.remove(homeItems.size() - 1); //删除最后一个数据
                homeItems.add(itemModel); //增加新的最后数据
                findAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(ApiException e) {

            }
        });
    }

    private void requestAppOperations() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("position", "find");
        ApiService.getInstance().getAppOperation(map).compose(new AppConfigLoader.ConfigLoader.AppHostRetryTransformer()).subscribe(new ToastDialogObserver<AppOperationModel>(getContext(), false) {
            @Override
            protected void onFailure(ApiException e) {
                // A failed operations request still loads the page, only without the operation
                // row.
                loadFindModules(null);
            }

            @Override
            protected void onResult(AppOperationModel operationModel) {
                loadFindModules(operationModel);
            }
        });
    }

    private void loadFindModules(final AppOperationModel operationModel) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("version", "b");
        ApiService.getInstance().getFindPage(map).compose(new AppConfigLoader.ConfigLoader.AppHostRetryTransformer()).subscribe(new ToastDialogObserver<FindModel>(getActivity()) {
            @Override
            protected void onResult(FindModel findModel) {
                // A null result shows the error page, which offers a retry.
                if (findModel == null) {
                    showPageError("");
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Old rows are cleared before the new rows are added, whichever call loaded them.
                if (swipeRefreshLayout.isRefreshing() || !homeItems.isEmpty()) {
                    recyclerView.stopScroll();
                    homeItems.clear();
                    findAdapter.notifyDataSetChanged();
                    topCategoryView.stopScroll();
                    categories.clear();
                }
                // The banner shows the new list, and the image at position 0 is published right
                // away. Later images are published by the page listener.
                banner.update(findModel.banner);
                if (findModel.banner.size() > 0) {
                    publishBannerEvent(findModel.banner, 0);
                }
                // Quick entries come from the cached config. bindQuickEntries skips a row that is
                // already filled, so they are built on the first load that finds some.
                if (AppCache.getAppConfig() != null) {
                    bindQuickEntries(AppCache.getAppConfig().quick_entries);
                }
                if (findModel.category != null) {
                    // The server's category list is emptied in the model before the rows are
                    // built.
                    findModel.category.clear();
                }
                // A valid operation becomes a style "999" row at the top. On every successful load
                // the guess row is appended last.
                if (isOperationValid(operationModel)) {
                    HomeItemModel itemModel = new HomeItemModel();
                    itemModel.module_style = "999";
                    itemModel.operationProxy = operationModel;
                    findModel.modules.add(0, itemModel);
                }
                HomeItemModel itemModel = new HomeItemModel();
                itemModel.module_style = "0";
                itemModel.name = "猜你喜欢";
                itemModel.contents = findModel.guess_lectures;
                findModel.modules.add(itemModel);
                // addData appends the modules to homeItems. findModel is stored afterwards for the
                // banner handlers.
                findAdapter.addData(findModel.modules);
                FindFragment.this.findModel = findModel;
                showPageContent();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onFailure(ApiException e) {
                // A failure shows the error page, which offers a retry, and ends the refresh
                // spinner.
                showPageError(e.getMsg());
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void publishBannerEvent(ArrayList<BannerModel> models, int position) {
        if (models == null) {
            return;
        }
        // position must index models. A null entry posts nothing.
        BannerModel model = models.get(position);
        if (model == null) {
            return;
        }
        // Posts the selected banner's image on the default EventBus, tagged 2561.
        EventBus.getDefault().post(new TaggedValueSlot(2561, model.getImage()));
    }

    private boolean isOperationValid(AppOperationModel model) {
        if (model == null) {
            return false;
        }
        // An operation is valid only when start_time <= now <= end_time and img_url is non-empty.
        // The clock is read once for each bound.
        if (model.start_time > System.currentTimeMillis()) {
            return false;
        }
        if (model.end_time < System.currentTimeMillis()) {
            return false;
        }
        return !TextUtils.isEmpty(model.img_url);
    }

    private void bindQuickEntries(ArrayList<QuickEntryModel> models) {
        if (models == null) {
            return;
        }
        // Entries are built once per view. A filled row is left alone, so a later config change
        // does not rebuild it.
        if (quickEntriesRoot.getChildCount() != 0) {
            return;
        }
        if (models.isEmpty()) {
            return;
        }
        // The weight sum equals the entry count and each view has weight 1, so four entries each
        // take a quarter of the row.
        quickEntriesRoot.setWeightSum(models.size());
        int size = models.size();
        for (int i = 0; i < size; i++) {
            WeikeQuickEntriesView entriesView = new WeikeQuickEntriesView(getContext());
            entriesView.setIconUrl(models.get(i).icon);
            entriesView.setNameValue(models.get(i).name);
            entriesView.setTagValue(models.get(i).tag);
            // bindLink receives this fragment as the OnEntryClickListener, and onEntryClick opens
            // the link.
            entriesView.bindLink(FindFragment.this, models.get(i).link);
            entriesView.setWeight(1);
            quickEntriesRoot.addView(entriesView);
        }
    }

    @Override
    public void onEntryClick(String link) {
        openLink(link);
    }

    private void openLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        // Only the "calvonia" scheme is routed in-app, and a link it cannot resolve does
        // nothing. Every other link opens in the web view.
        if ("calvonia".equals(uri.getScheme())) {
            Intent intent = DeepLinkUtils.buildZoneIntent(getContext(), link);
            if (intent == null) {
                return;
            }
            startActivity(intent);
            return;
        }
        BaseX5WebActivity.start(getContext(), link);
    }

    @Override
    public void onCategoryVisibleChanged(boolean visible) {
        // With no categories, the top row stays hidden whatever the adapter reports.
        if (categories.isEmpty()) {
            topCategoryView.setVisibility(View.GONE);
        } else {
            topCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCountDownEnd() {
        // A finished countdown rebinds every row so its state is redrawn.
        findAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(String link, int from, String mode) {
        openLinkWithParams(link, from, mode);
    }

    private void openLinkWithParams(String link, int from, String mode) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        // Starts from the invite params for from. It then copies discount_code and is_new_coupon
        // from the link's query when they are present.
        HashMap<String, Object> params = InviteParamsUtil.buildInviterParams(from);
        if (uri.getQueryParameter("discount_code") != null) {
            params.put("discount_code", uri.getQueryParameter("discount_code"));
        }
        if (uri.getQueryParameter("is_new_coupon") != null) {
            params.put("is_new_coupon", uri.getQueryParameter("is_new_coupon"));
        }
        List<String> paths = uri.getPathSegments();
        // Only a two-segment path such as /lecture/123 is routed in-app. Any other path, or an id
        // that parses to zero, opens in the web view.
        if (paths.isEmpty() || paths.size() != 2) {
            openWebLink(link, from);
            return;
        }
        int id = DeepLinkUtils.parseIntSafe(paths.get(1));
        if (id == 0) {
            openWebLink(link, from);
            return;
        }
        int weikeType;
        String weikeTypeStr = paths.get(0);
        switch (weikeTypeStr) {
            case "lecture":
                weikeType = 3;
                break;
            case "channel":
                weikeType = 0;
                break;
            case "liveroom":
                weikeType = 2;
                break;
            case "channel2":
                weikeType = 1;
                break;
            case "lecture2":
                weikeType = 4;
                break;
            default:
                weikeType = -1;
                break;
        }
        // Type codes: lecture 3, lecture2 4, channel 0, channel2 1, liveroom 2, and -1 for any
        // other name, which falls back to the web view.
        switch (weikeType) {
            case 3:
            case 4:
                // A lecture opens the live detail screen only for mode "default" or "live_v". Any
                // other mode, including null, opens the recorded screen. For example, /lecture/123
                // with mode "default" opens LectureDetailActivity for id 123.
                if (!"default".equals(mode) && !"live_v".equals(mode)) {
                    RecordLectureDetailActivity.start(getContext(), id, params);
                } else {
                    LectureDetailActivity.start(getContext(), id, params);
                }
                break;
            // Both channel types open the same screen.
            case 1:
            case 0:
                ChannelDetailActivity.start(getContext(), id, params);
                break;
            case 2:
                LiveroomDetailActivity.start(getContext(), id, params);
                break;
            default:
                openWebLink(link, from);
                break;
        }
    }

    private void openWebLink(String link, int from) {
        // The link goes through DeepLinkUtils.stripInviterId, and the invite params for from are
        // passed to the web view separately.
        String realLink = DeepLinkUtils.stripInviterId(link);
        BaseX5WebActivity.start(getContext(), realLink, InviteParamsUtil.buildInviterParams(from));
    }
}
