/*
 * Shows one category's home feed: a banner carousel, a row of up to four shortcut icons, an
 * optional time-limited ad header for category 0, and then a list of starting lectures followed by
 * recommended lectures. loadData either renders a cached CategoryLectureDetail and then refreshes
 * it, or performs a first load. requestCategoryIndex fetches the category index with OkHttp; on
 * success, resetState clears the previous state, applyResponse parses the JSON into categoryDetail
 * and fills the banner, icons and list, and the detail is stored back in AppCache. Two pagers then
 * extend the list: tapping the section item fetches more starting lectures and inserts them before
 * that item, while reaching the list end appends recommended lectures. The page counters,
 * startingCount and the banner and lecture lists are shared between these paths, and network
 * results are applied only inside runnables posted to getHandler(), because OkHttp delivers its
 * callbacks off the main thread.
 */
package com.calvonia.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.model.BaseProtocolModel;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.base.util.DeviceCompat;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.HomeHeaderSectionActivity;
import com.calvonia.main.adapter.HomeLectureAdapter;
import com.calvonia.main.adapter.WeikeHomeBannerLoader;
import com.calvonia.main.model.AppOperationModel;
import com.calvonia.main.model.BannerModel;
import com.calvonia.main.model.CategoryLectureDetail;
import com.calvonia.main.model.HomeLectureModel;
import com.calvonia.main.model.IconModel;
import com.calvonia.network.ApiExceptionMapper;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.download.OkHttpClients;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.widget.LoadMoreView2;
import com.widget.dialog.PageLayout;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the swipe-to-refresh listener, which reloads the index through onRefresh, and as the
 * adapter's item click listener, which routes taps on list rows.
 */
public class HomeLectureFragment extends BaseLazyFragment implements
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * Argument key under which newInstance stores the category id and from which parseArguments
     * reads it back.
     */
    private static final String KEY_CATEGORY = "categoryId";

    /**
     * Wraps the swipe layout and switches between the shimmer skeleton, the tap-to-retry view and
     * the real content during the first load; callers check it for null before each use.
     */
    private PageLayout pageLayout;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private HomeLectureAdapter adapter;

    /**
     * Carousel created as header 0; its autoplay follows onResume and onPause and is also stopped
     * in resetState.
     */
    private Banner banner;

    /**
     * Image views and clickable containers of the four shortcut slots in header 1, refilled on
     * each load either from server icons by bindIcons or with fixed tiles by bindDefaultIcons.
     */
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private ImageView icon4;
    private View iconLayout1;
    private View iconLayout2;
    private View iconLayout3;
    private View iconLayout4;

    /**
     * Category whose feed is shown; the value 0 also triggers the app-operation ad request in
     * loadData.
     */
    private int categoryId;
    /**
     * API host read once in parseArguments and prefixed to every request path built in this
     * fragment.
     */
    private String baseUrl;
    /**
     * Next page of starting lectures to request; the index response carries page 1, so
     * applyResponse advances this to 2.
     */
    private int startingPage = 1;
    /**
     * Next page of recommended lectures for loadMoreLectures; it is set back to 1 and then
     * advanced to 2 whenever the index or a cached detail is applied, and it is compared with the
     * captured page to drop stale load-more replies.
     */
    private int recommendPage = 1;
    /**
     * Number of starting lectures added to the adapter so far, used as the insertion index for the
     * next starting page and as the index of the section item that follows them.
     */
    private int startingCount = 0;
    /**
     * True while a starting-lecture request is in flight, so repeated taps on the section item
     * issue only one request.
     */
    private boolean startingLoading = false;

    /**
     * Single detail object reused across loads: resetState resets it, formatResponse refills it
     * from each successful index response, and it is then cached per category.
     */
    private CategoryLectureDetail categoryDetail = new CategoryLectureDetail();

    /**
     * lectures is handed to the adapter's constructor, and banners is the list passed to
     * banner.update, so banner click positions index into it; both are cleared in place rather
     * than replaced.
     */
    private ArrayList<HomeLectureModel> lectures = new ArrayList<>();
    private ArrayList<BannerModel> banners = new ArrayList<>();

    /**
     * Computed once from a device check; when false, the skeleton still appears, but its shimmer
     * animation is never started or stopped.
     */
    private boolean shimmerEnabled = DeviceCompat.isNotMeizuOnOreoOrLater();

    /**
     * Puts the category id into the arguments bundle so that parseArguments can read it back,
     * instead of passing it through a constructor.
     */
    public static HomeLectureFragment newInstance(int categoryId) {
        Bundle args = new Bundle();
        HomeLectureFragment fragment = new HomeLectureFragment();

        args.putInt(KEY_CATEGORY, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resumes the carousel while the fragment is in the foreground; banner must already be
     * assigned by createBannerHeader during createView.
     */
    @Override
    public void onResume() {
        super.onResume();
        banner.startAutoPlay();
    }

    /**
     * Stops the carousel so it does not keep cycling while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        banner.stopAutoPlay();
    }

    /**
     * Reads the category id, which falls back to 0 if the bundle lacks the key, and captures the
     * API host used to build request URLs.
     */
    @Override
    protected void parseArguments(@NonNull Bundle args) {
        categoryId = args.getInt(KEY_CATEGORY);
        baseUrl = AppCache.getApiHost();
    }

    /**
     * The list is built first because initPageLayout hosts the page layout on the
     * swipeRefreshLayout that initRecyclerView assigns.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_home_lecture, container, false);

        initRecyclerView(view);
        initPageLayout(view);

        return view;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    /**
     * Header slot 2 follows the banner and icon headers at 0 and 1: non-zero categories get a
     * divider there at once, while category 0 fills it later from the asynchronous app-operation
     * request. With no cached detail, a first load runs behind the skeleton. With a cached detail,
     * the content is shown immediately, the spinner is turned on, and a refresh replaces it. The
     * cached path goes through applyDetail, which shows banners, icons and recommended lectures
     * but no starting lectures until the refresh reply arrives.
     */
    @Override
    protected void loadData() {
        if (categoryId == 0) {
            loadAppOperation();
        } else {
            adapter.addHeaderView(createDivideHeader(), 2);
        }
        CategoryLectureDetail cacheDetail = AppCache.getCategoryDetail(categoryId);
        if (cacheDetail == null) {
            requestCategoryIndex(1);
        } else {
            if (pageLayout != null) {
                pageLayout.showContent();
            }
            applyDetail(cacheDetail);
            swipeRefreshLayout.setRefreshing(true);
            requestCategoryIndex(2);
        }
    }

    /**
     * The page's error state is bound to the loading skeleton layout, and its loading state is
     * bound to the error layout, whose tap retries. The page starts in the error state, so the
     * skeleton is what appears first. The rest of the file follows this mapping: showError
     * displays the skeleton, and showLoading displays the retry view.
     */
    private void initPageLayout(View view) {
        pageLayout = new PageLayout
                .Builder(this)
                .setHost(swipeRefreshLayout)
                .setErrorLayout(R.layout.home_layout_loading, layoutView -> {
                    View loadingBanner = layoutView.findViewById(R.id.loadingBanner);
                    // Sizes the placeholder banner with the same 338:750 height-to-width ratio as
                    // the real banner; for example, 1080 * 338 / 750 gives 486 px after integer
                    // division.
                    int height = ScreenUtil.screenWidth * 338 / 750;
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout
                            .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                    loadingBanner.setLayoutParams(layoutParams);
                }).setErrorVisibilityListener((visibility, layoutView) -> {
                    // On devices where the compatibility check fails, the skeleton stays static
                    // instead of shimmering.
                    if (!shimmerEnabled) return;
                    ShimmerLayout shimmerLayout = layoutView.findViewById(R.id.loadingSkeleton);
                    if (visibility) {
                        shimmerLayout.startShimmerAnimation();
                    } else {
                        shimmerLayout.stopShimmerAnimation();
                    }
                })
                .setLoadingLayout(R.layout.weike_layout_error, layoutView -> {
                    layoutView.setOnClickListener(v -> retryInitialLoad());
                })
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * Puts the skeleton back and repeats the first-load request, whose failure paths return to the
     * retry view.
     */
    private void retryInitialLoad() {
        if (pageLayout != null) {
            pageLayout.showError();
        }
        requestCategoryIndex(1);
    }

    private void initRecyclerView(View view) {
        // Tapping the empty view runs the same refresh as a swipe gesture.
        View emptyView = LayoutInflater.from(getContext())
                .inflate(R.layout.empty_data_view, null);
        emptyView.setOnClickListener((v) -> onRefresh());

        swipeRefreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1_main_color,
                R.color.srl_color2_main_color, R.color.srl_color3_main_color);
        // Pull distance, in pixels, that must be exceeded before a release starts a refresh.
        swipeRefreshLayout.setDistanceToTriggerSync(250);

        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = 0;
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), decorationStyle));

        adapter = new HomeLectureAdapter(lectures);
        // Header order is fixed here, with the banner at index 0 and the icons at 1; loadData and
        // the app-operation code later insert the divider and ad headers at 2 and 3.
        adapter.addHeaderView(createBannerHeader(recyclerView), 0);
        adapter.addHeaderView(createFlowHeader(recyclerView), 1);
        adapter.setEmptyView(emptyView);
        // Keeps the headers visible above the empty view when the list holds no data.
        adapter.setHeaderAndEmpty(true);
        adapter.setOnItemClickListener(this);
        adapter.setLoadMoreView(new LoadMoreView2());
        // Called by the adapter when the list reaches its end; loadMoreLectures reports back
        // through loadMoreComplete, loadMoreEnd or loadMoreFail.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter
                .RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadMoreLectures();
            }
        }, recyclerView);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Inflates the banner header and routes carousel clicks by banner type. Record, live-room and
     * channel banners open their detail screens, "link" opens a web page with the banner URL, and
     * any other type does nothing.
     */
    private View createBannerHeader(RecyclerView parent) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.home_banner_header, null);
        banner = view.findViewById(R.id.banner);
        // Height follows a 338:750 ratio of the screen width; for example, a 1080 px wide screen
        // gives 1080 * 338 / 750 = 486 px after integer division.
        int height = ScreenUtil.screenWidth * 338 / 750;
        banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        banner.setImageLoader(new WeikeHomeBannerLoader())
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        // position indexes banners directly, which works because banners is the
                        // same list handed to banner.update.
                        BannerModel model = banners.get(position);
                        switch (model.getBanner_type()) {
                            case "record":
                                RecordLectureDetailActivity.start(getActivity(),
                                        model.getObject_id(),
                                        InviteParamsUtil.bannerInviteParams());
                                break;
                            case "lecture":
                                // Only the modes "default" and "live_v" open the live lecture
                                // screen; every other mode, including a null mode, opens the
                                // recorded lecture screen.
                                if (!"default".equals(model.getLecture_mode()) &&
                                        !"live_v".equals(model.getLecture_mode())) {
                                    RecordLectureDetailActivity.start(getActivity(),
                                            model.getObject_id(),
                                            InviteParamsUtil.bannerInviteParams());
                                } else {
                                    LectureDetailActivity.start(getActivity(),
                                            model.getObject_id(),
                                            InviteParamsUtil.bannerInviteParams());
                                }
                                break;
                            case "liveroom":
                                LiveroomDetailActivity.start(getActivity(),
                                        model.getObject_id(),
                                        InviteParamsUtil.bannerInviteParams());
                                break;
                            case "channel":
                                ChannelDetailActivity.start(getActivity(),
                                        model.getObject_id(),
                                        InviteParamsUtil.bannerInviteParams());
                                break;
                            case "link":
                                BaseX5WebActivity.start(getActivity(), model.getUrl());
                                break;
                        }
                    }
                });
        return view;
    }

    /**
     * Inflated against recyclerView without attaching, so the view gets list layout params and is
     * added by the adapter as a header; each call returns a new view.
     */
    private View createDivideHeader() {
        return LayoutInflater.from(getActivity())
                .inflate(R.layout.home_divide_header, recyclerView, false);
    }

    /**
     * Inflates the icon row and keeps references to the four slots so that later loads can refill
     * them in place.
     */
    private View createFlowHeader(RecyclerView parent) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.home_flow_header, parent, false);
        iconLayout1 = view.findViewById(R.id.iconLayout1);
        iconLayout2 = view.findViewById(R.id.iconLayout2);
        iconLayout3 = view.findViewById(R.id.iconLayout3);
        iconLayout4 = view.findViewById(R.id.iconLayout4);
        icon1 = view.findViewById(R.id.icon1);
        icon2 = view.findViewById(R.id.icon2);
        icon3 = view.findViewById(R.id.icon3);
        icon4 = view.findViewById(R.id.icon4);
        return view;
    }

    /**
     * Binds one shortcut slot. A null model shows the placeholder and clears any click left from
     * an earlier bind. Otherwise, the icon is loaded through the application context, and a page
     * of "free" or "quality" opens the matching section screen. Any other or empty page falls
     * through to parsing the target as a deep link, and the slot is clickable only if that yields
     * an intent. Every path sets the click listener, so a stale one never survives a rebind.
     */
    private void bindIcon(ImageView imageView, View iconLayout, IconModel iconModel) {
        View.OnClickListener listener;
        if (iconModel == null) {
            iconLayout.setOnClickListener(null);
            Glide.with(this)
                    .load("")
                    .apply(getRequestOptions()
                            .placeholder(R.drawable.placeholder_flow_default_icon)
                            .error(R.drawable.placeholder_flow_default_icon))
                    .into(imageView);
            return;
        }
        Glide.with(WeikeApplicationLike.getContext())
                .load(iconModel.getIcon())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_flow_default_icon)
                        .error(R.drawable.placeholder_flow_default_icon))
                .into(imageView);
        if (!TextUtils.isEmpty(iconModel.getPage())) {
            switch (iconModel.getPage()) {
                case "free":
                    listener = v -> getActivity().startActivity(HomeHeaderSectionActivity
                            .newIntent(getActivity(), R.string.free_zone));
                    iconLayout.setOnClickListener(listener);
                    return;
                case "quality":
                    listener = v -> getActivity().startActivity(HomeHeaderSectionActivity
                            .newIntent(getActivity(), R.string.quality_zone));
                    iconLayout.setOnClickListener(listener);
                    return;
            }
        }
        BaseProtocolModel baseProtocolModel = DeepLinkUtils
                .parseLink((Context) getActivity(), iconModel.getTarget());
        Intent intent = baseProtocolModel.getIntent();
        String mtaType = baseProtocolModel.getMtaType();
        String mtaTarget = baseProtocolModel.getMtaTarget();

        View.OnClickListener clickListener = null;
        if (intent != null) {
            clickListener = view -> {
                startActivity(intent);
            };
        }
        iconLayout.setOnClickListener(clickListener);
    }

    /**
     * Shows as many slots as there are icons, capped at four, and binds them in order; the default
     * branch covers four or more. For example, 6 icons make all four slots visible and bind only
     * the first four, while 2 icons show slots 1 and 2 and hide 3 and 4. Both callers pass a
     * non-empty list, so a size of 0 does not reach the default branch.
     */
    private void bindIcons(ArrayList<IconModel> icons) {
        switch (icons.size()) {
            case 1:
                iconLayout1.setVisibility(View.VISIBLE);
                iconLayout2.setVisibility(View.GONE);
                iconLayout3.setVisibility(View.GONE);
                iconLayout4.setVisibility(View.GONE);
                break;
            case 2:
                iconLayout1.setVisibility(View.VISIBLE);
                iconLayout2.setVisibility(View.VISIBLE);
                iconLayout3.setVisibility(View.GONE);
                iconLayout4.setVisibility(View.GONE);
                break;
            case 3:
                iconLayout1.setVisibility(View.VISIBLE);
                iconLayout2.setVisibility(View.VISIBLE);
                iconLayout3.setVisibility(View.VISIBLE);
                iconLayout4.setVisibility(View.GONE);
                break;
            default:
                iconLayout1.setVisibility(View.VISIBLE);
                iconLayout2.setVisibility(View.VISIBLE);
                iconLayout3.setVisibility(View.VISIBLE);
                iconLayout4.setVisibility(View.VISIBLE);
                break;
        }
        // The i <= 3 bound stops binding after the fourth slot even when more icons arrive.
        for (int i = 0; i < icons.size() && i <= 3; i++) {
            IconModel iconModel = icons.get(i);
            switch (i) {
                case 0:
                    bindIcon(icon1, iconLayout1, iconModel);
                    break;
                case 1:
                    bindIcon(icon2, iconLayout2, iconModel);
                    break;
                case 2:
                    bindIcon(icon3, iconLayout3, iconModel);
                    break;
                case 3:
                    bindIcon(icon4, iconLayout4, iconModel);
                    break;
            }
        }
    }

    /**
     * Fallback when the response has no icons: three fixed tiles and a hidden fourth slot. The
     * first tile opens a web page built from the url_bought string and ApiConfig.baseUrl, the
     * second opens the quality zone, and the third opens the free zone. Visibility is set
     * explicitly because an earlier bindIcons may have hidden these slots.
     */
    private void bindDefaultIcons() {
        Glide.with(this)
                .load(R.drawable.ic_flow_lecture)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_flow_default_icon)
                        .error(R.drawable.placeholder_flow_default_icon))
                .into(icon1);
        iconLayout1.setVisibility(View.VISIBLE);

        iconLayout1.setOnClickListener(v -> BaseX5WebActivity
                .start(getActivity(), getString(R.string.url_bought, ApiConfig.baseUrl)));

        Glide.with(this)
                .load(R.drawable.ic_flow_quality)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_flow_default_icon)
                        .error(R.drawable.placeholder_flow_default_icon))
                .into(icon2);
        iconLayout2.setVisibility(View.VISIBLE);
        iconLayout2.setOnClickListener(v -> getActivity()
                .startActivity(HomeHeaderSectionActivity
                        .newIntent(getActivity(), R.string.quality_zone)));

        Glide.with(this)
                .load(R.drawable.ic_flow_free)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_flow_default_icon)
                        .error(R.drawable.placeholder_flow_default_icon))
                .into(icon3);
        iconLayout3.setVisibility(View.VISIBLE);
        iconLayout3.setOnClickListener(v -> getActivity()
                .startActivity(HomeHeaderSectionActivity
                        .newIntent(getActivity(), R.string.free_zone)));

        iconLayout4.setVisibility(View.GONE);
    }

    /**
     * Renders a cached detail without a network round trip. It empties the shared lists, restarts
     * the recommended pager at 1, applies banners, icons and recommended lectures, and then
     * advances recommendPage so the next load-more asks for page 2. startingPage and startingCount
     * are left as they are.
     */
    private void applyDetail(CategoryLectureDetail detail) {
        if (banners == null) {
            banners = new ArrayList<>();
        } else {
            banners.clear();
        }
        if (lectures == null) {
            lectures = new ArrayList<>();
        } else {
            lectures.clear();
        }
        recommendPage = 1;

        applyBanners(detail);
        applyIcons(detail);
        applyRecommend(detail);

        recommendPage++;
    }

    /**
     * Appends the detail's banners to the shared list and hands that list to the carousel.
     */
    private void applyBanners(CategoryLectureDetail detail) {
        ArrayList<BannerModel> banners = detail == null ? null : detail.getBanners();
        this.banners.addAll(banners);
        banner.update(this.banners);
    }

    /**
     * Server icons replace the defaults only when at least one is present; a null detail or an
     * empty list shows the default tiles.
     */
    private void applyIcons(CategoryLectureDetail detail) {
        ArrayList<IconModel> icons = detail == null ? null : detail.getIcons();
        if (icons != null && icons.size() > 0) {
            bindIcons(icons);
        } else {
            bindDefaultIcons();
        }
    }

    /**
     * When there is no recommended list, the adapter is still notified, so it redraws even though
     * nothing is added.
     */
    private void applyRecommend(CategoryLectureDetail detail) {
        ArrayList<HomeLectureModel> lectures = detail == null ? null : detail.getRecommend();
        if (lectures == null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.addData(lectures);
        }
    }

    /**
     * A swipe reruns the index request in refresh mode, which keeps the current content on failure
     * and only stops the spinner.
     */
    @Override
    public void onRefresh() {
        requestCategoryIndex(2);
    }

    /**
     * Routes a tap on a list row. A row of multi-adapter type 2 fetches the next page of starting
     * lectures instead of opening a screen. Lecture rows open the live screen only for modes
     * "default" and "live_v" and the recorded screen otherwise. Channel and live-room rows open
     * their detail screens, while "webview" rows and unknown types do nothing.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        HomeLectureModel item = (HomeLectureModel) adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (item.getHomeLectureTypeForMultiAdapter() == 2) {
            loadStartingLectures();
            return;
        }
        switch (item.getType()) {
            case "lecture":
                if (!"default".equals(item.getLecture_mode()) &&
                        !"live_v".equals(item.getLecture_mode())) {
                    RecordLectureDetailActivity.start(getActivity(),
                            item.getId(),
                            InviteParamsUtil.insideInviteParams());
                } else {
                    LectureDetailActivity.start(getActivity(),
                            item.getId(),
                            InviteParamsUtil.insideInviteParams());
                }
                break;
            case "channel":
                ChannelDetailActivity.start(getActivity(),
                        item.getId(),
                        InviteParamsUtil.insideInviteParams());
                break;
            case "liveroom":
                LiveroomDetailActivity.start(getActivity(),
                        item.getId(),
                        InviteParamsUtil.insideInviteParams());
                break;
            case "webview":
                break;
        }
    }

    /**
     * Called only for category 0; it requests the operation configured for position "find". On
     * failure, only the divider is inserted at header slot 2, matching the no-ad layout.
     */
    private void loadAppOperation() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("position", "find");
        ApiService.getInstance().getAppOperation(params)
                .subscribe(new ToastDialogObserver<AppOperationModel>(getContext(), false) {
                    @Override
                    protected void onResult(AppOperationModel model) {
                        showAppOperation(model);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        adapter.addHeaderView(createDivideHeader(), 2);
                    }
                });
    }

    /**
     * A null model returns without adding either header. The ad is shown only inside its
     * start_time to end_time window, compared against System.currentTimeMillis(), and only with a
     * non-empty image URL; otherwise the divider alone takes slot 2. When the ad is shown, it
     * takes slot 2 and the divider moves to slot 3.
     */
    private void showAppOperation(AppOperationModel model) {
        if (model == null) {
            return;
        }
        if (System.currentTimeMillis() < model.start_time ||
                System.currentTimeMillis() > model.end_time ||
                TextUtils.isEmpty(model.img_url)) {
            adapter.addHeaderView(createDivideHeader(), 2);
            return;
        }
        adapter.addHeaderView(createAdsHeader(model), 2);
        adapter.addHeaderView(createDivideHeader(), 3);
    }

    /**
     * Builds the ad header. The image is loaded as an animated GIF when the URL ends in ".gif" and
     * as a still image otherwise. It is clickable only if the target parses to an intent, and each
     * click logs an ad-click event with the parsed tracking type, the target and the ad id before
     * launching that intent.
     */
    private View createAdsHeader(AppOperationModel model) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_ads_header, recyclerView, false);
        ImageView adsImage = view.findViewById(R.id.ads_image);
        // Height is the width divided by 3.75, rounded to the nearest pixel; for example, 1080 /
        // 3.75 = 288.0, plus 0.5 gives 288.5, which the cast truncates to 288 px.
        int height = (int) (ScreenUtil.screenWidth / 3.75F + 0.5F);
        ViewGroup.LayoutParams layoutParams = adsImage.getLayoutParams();
        layoutParams.height = height;
        adsImage.setLayoutParams(layoutParams);
        if (model.img_url.endsWith(".gif")) {
            Glide.with(this)
                    .asGif()
                    .load(model.img_url)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(adsImage);
        } else {
            Glide.with(this)
                    .load(model.img_url)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(adsImage);
        }
        BaseProtocolModel baseProtocolModel = DeepLinkUtils.parseLink((Context) getActivity(), model.target);
        Intent intent = baseProtocolModel.getIntent();
        String mtaType = baseProtocolModel.getMtaType();
        String mtaTarget = baseProtocolModel.getMtaTarget();

        View.OnClickListener clickListener = null;
        if (intent != null) {
            clickListener = view1 -> {
                MTA.trackAdsClick(getContext(), "homepage_timeline_ad_click",
                        mtaType, mtaTarget, model.id);
                startActivity(intent);
            };
        }
        adsImage.setOnClickListener(clickListener);
        return view;
    }

    /**
     * 请求首页数据
     */
    private void requestCategoryIndex(int state) {
        // Fetches the category index in one of two modes. State 1 is the first load behind the
        // skeleton: each failure shows the retry view, and success shows the content. State 2 is a
        // refresh over existing content: each failure stops the spinner and leaves the old list in
        // place. Callbacks run on an OkHttp background thread, so the body is read there and all
        // view work is posted to getHandler().
        final Callback callback;
        switch (state) {
            case 1: /* initial load */
                callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        getHandler().post(() -> {
                            ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                            if (pageLayout != null) {
                                pageLayout.showLoading();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response == null || response.body() == null) {
                            getHandler().post(() -> {
                                if (pageLayout != null) {
                                    pageLayout.showLoading();
                                }
                            });
                            return;
                        }
                        try {
                            // The body is read and parsed off the main thread; a read or JSON
                            // error is caught below and reported as a failure.
                            JSONObject json = new JSONObject(response.body().string());
                            getHandler().post(() -> {
                                // A reply is accepted only when it has a code field equal to 0;
                                // otherwise the server's msg, or a fixed message when code is
                                // absent, is shown.
                                if (!json.has("code")) {
                                    ToastUtil.showError(getContext(), "获取数据失败(not code)");
                                    if (pageLayout != null) {
                                        pageLayout.showLoading();
                                    }
                                } else if (json.optInt("code") != 0) {
                                    ToastUtil.showError(getContext(), json.optString("msg"));
                                    if (pageLayout != null) {
                                        pageLayout.showLoading();
                                    }
                                } else {
                                    if (pageLayout != null) {
                                        pageLayout.showContent();
                                    }
                                    // resetState must run before applyResponse, because
                                    // applyResponse appends to the emptied lists and advances the
                                    // page counters from 1 to 2.
                                    resetState();
                                    applyResponse(json);
                                    // Caches the filled detail under this category so that the
                                    // next loadData can render it before refreshing.
                                    AppCache.setCategoryDetail(categoryId, categoryDetail);
                                }
                            });
                        } catch (Exception e) {
                            getHandler().post(() -> {
                                ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                                if (pageLayout != null) {
                                    pageLayout.showLoading();
                                }
                            });
                        }
                    }
                };
                break;
            case 2: /* refresh */
                callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure during a refresh shows a toast and stops the
                        // spinner, keeping the old list on screen.
                        getHandler().post(() -> {
                            ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                            swipeRefreshLayout.setRefreshing(false);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response == null || response.body() == null) {
                            getHandler().post(() -> swipeRefreshLayout.setRefreshing(false));
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            getHandler().post(() -> {
                                if (!json.has("code")) {
                                    ToastUtil.showError(getContext(), "获取数据失败(not code)");
                                    swipeRefreshLayout.setRefreshing(false);
                                } else if (json.optInt("code") != 0) {
                                    ToastUtil.showError(getContext(), json.optString("msg"));
                                    swipeRefreshLayout.setRefreshing(false);
                                } else {
                                    // Same success steps as the first load; resetState also turns
                                    // the spinner off.
                                    resetState();
                                    applyResponse(json);
                                    AppCache.setCategoryDetail(categoryId, categoryDetail);
                                }
                            });
                        } catch (Exception e) {
                            getHandler().post(() -> {
                                ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                                swipeRefreshLayout.setRefreshing(false);
                            });
                        }
                    }
                };
                break;
            default: /* invalid */
                callback = null;
                break;
        }
        // Both modes call the same endpoint, with the category id as the only query parameter.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl + "/v1/account/api_get_category_index").newBuilder();
        urlBuilder.addQueryParameter("category", String.valueOf(categoryId));
        Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(callback);
    }

    /**
     * Runs only on a successful index reply, just before applyResponse. The counters go to 1 here,
     * and applyResponse immediately moves both pagers to 2. The list scroll is stopped, the
     * carousel is halted, the shared lists are emptied and the detail is reset so it can be
     * refilled from the new JSON.
     */
    private void resetState() {
        startingPage = 1;
        recommendPage = 1;
        startingCount = 0;

        recyclerView.stopScroll();
        banner.stopAutoPlay();

        banners.clear();
        lectures.clear();
        swipeRefreshLayout.setRefreshing(false);

        categoryDetail.reset();
    }

    /**
     * Parses and renders the index, then marks page 1 of both pagers as consumed so the next
     * starting and recommended requests ask for page 2.
     */
    private void applyResponse(JSONObject json) {
        formatResponse(json);
        fillContent();

        startingPage++;
        recommendPage++;
    }

    /**
     * Parses only the reply's data object into the shared categoryDetail.
     */
    private void formatResponse(JSONObject json) {
        categoryDetail.formatJson(categoryDetail, json.optJSONObject("data"));
    }

    /**
     * Fills the carousel, the icon row and the list. Starting lectures are added first, then the
     * section item only when more starting lectures exist, then the recommended lectures. If the
     * starting lectures are the first entries, startingCount equals the section item's index; for
     * example, 3 starting lectures take indices 0 to 2, the section sits at 3 and the recommended
     * lectures begin at 4.
     */
    private void fillContent() {
        banners.addAll(categoryDetail.getBanners());
        banner.update(banners);

        ArrayList<IconModel> icons = categoryDetail.getIcons();
        if (icons != null && icons.size() > 0) {
            bindIcons(icons);
        } else {
            bindDefaultIcons();
        }
        adapter.addData(categoryDetail.getStarting());
        startingCount = categoryDetail.getStarting().size();
        if (categoryDetail.isStartingHasMore()) {
            adapter.addData(HomeLectureModel.addSection());
        }
        adapter.addData(categoryDetail.getRecommend());
    }

    /**
     * Fetches the next starting page after a tap on the section item. startingLoading is set
     * before the request and cleared in every posted outcome, so taps made during a request are
     * ignored.
     */
    private void loadStartingLectures() {
        if (startingLoading) {
            return;
        }
        startingLoading = true;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl + "/v1/account/api_get_starting_lecture").newBuilder();
        urlBuilder.addQueryParameter("category", String.valueOf(categoryId));
        urlBuilder.addQueryParameter("p", String.valueOf(startingPage));
        Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                getHandler().post(() -> {
                    startingLoading = false;
                    ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") != 0) {
                        getHandler().post(() -> {
                            startingLoading = false;
                            ToastUtil.showError(getContext(), json.optString("msg"));
                        });
                        return;
                    }

                    // Starting lectures are parsed with 0 as formatJson's second argument, unlike
                    // the 1 used for recommended pages.
                    JSONArray ret = json.optJSONObject("data").optJSONArray("ret");
                    final ArrayList<HomeLectureModel> lectures = new ArrayList<>();
                    for (int i = 0; i < ret.length(); i++) {
                        HomeLectureModel lecture = HomeLectureModel
                                .formatJson(ret.optJSONObject(i), 0);
                        lectures.add(lecture);
                    }

                    getHandler().post(() -> {
                        startingLoading = false;
                        // Inserts the page after the starting lectures already shown and before
                        // the section item. For example, with startingCount 3 and a page of 2, the
                        // new items take indices 3 and 4, startingCount becomes 5, and the section
                        // item moves to index 5.
                        adapter.addData(startingCount, lectures);
                        startingCount += lectures.size();

                        // no more pages: drop the "more" section item that follows the starting lectures
                        if (json.optJSONObject("data") .optBoolean("has_more")) {
                            // The page advances only when more pages follow, so startingPage
                            // always names the next page to fetch.
                            startingPage++ ;
                        } else {
                            adapter.remove(startingCount);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    getHandler().post(() -> {
                        startingLoading = false;
                        ToastUtil.showError(getContext(), ApiExceptionMapper.toApiException(e).getMsg());
                    });
                }
            }
        });
    }

    /**
     * Appends the next recommended page when the adapter asks for more. The page is captured at
     * call time, and a reply is dropped if recommendPage has changed in the meantime. For example,
     * a request for page 3 is sent, then a refresh sets recommendPage to 1 and applyResponse sets
     * it to 2; when the page 3 reply arrives, 3 != 2, so only loadMoreComplete is reported.
     */
    private void loadMoreLectures() {
        final int page = recommendPage;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl + "/v1/account/api_get_category_lecture").newBuilder();
        urlBuilder.addQueryParameter("category", String.valueOf(categoryId));
        urlBuilder.addQueryParameter("p", String.valueOf(recommendPage));
        Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                getHandler().post(() -> {
                    // A transport failure switches the adapter to its retry state without showing
                    // a toast.
                    adapter.loadMoreFail();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") != 0) {
                        getHandler().post(() -> {
                            adapter.loadMoreFail();
                            ToastUtil.showError(getContext(), json.optString("msg"));
                        });
                        return;
                    }
                    JSONArray ret = json.optJSONObject("data").optJSONArray("ret");
                    final ArrayList<HomeLectureModel> lectures = new ArrayList<>();
                    for (int i = 0; i < ret.length(); i++) {
                        // Recommended lectures are parsed with 1 as formatJson's second argument.
                        HomeLectureModel lecture = HomeLectureModel
                                .formatJson(ret.optJSONObject(i), 1);
                        lectures.add(lecture);
                    }

                    getHandler().post(() -> {
                        if (page != recommendPage) {
                            adapter.loadMoreComplete();
                            return;
                        }
                        adapter.addData(lectures);
                        // recommendPage advances only after a page has been appended, so a failed
                        // page is requested again on the next load-more.
                        recommendPage++;
                        // has_more decides between keeping load-more active and loadMoreEnd, which
                        // marks the list as complete.
                        if (json.optJSONObject("data").optBoolean("has_more")) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    getHandler().post(() -> {
                        adapter.loadMoreFail();
                    });
                }
            }
        });
    }
}
