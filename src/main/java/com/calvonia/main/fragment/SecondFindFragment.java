/*
 * Shows one second-level find page in one of two modes, chosen by the categoryId argument. When
 * categoryId is 0, the list is a SecondRecommendAdapter of HomeItemModel modules, read first from
 * AppCache and refreshed from getFeedCategory; only module style "8" reacts to taps, routing its
 * first advertisement URL through DeepLinkUtils. For any other categoryId, the list is a
 * SecondFindAdapter of MultiTypeItem rows built from getSecondCategory: a banner header, a live
 * section with an optional more row, and a recommended section that pages in further subjects. The
 * firstLoad flag lets only the first outcome switch the PageLayout between content and error.
 */
package com.calvonia.main.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.MultiTypeItem;
import com.calvonia.main.activity.SecondFindActivity;
import com.calvonia.main.adapter.SecondFindAdapter;
import com.calvonia.main.adapter.SecondRecommendAdapter;
import com.calvonia.main.adapter.WeikeFindBannerLoader;
import com.calvonia.main.model.AdvertiseUrlModel;
import com.calvonia.main.model.BannerModel;
import com.calvonia.main.model.FeedCategoryModel;
import com.calvonia.main.model.FindMoreModel;
import com.calvonia.main.model.FindRouterLectureModel;
import com.calvonia.main.model.FindStartingModel;
import com.calvonia.main.model.FindSubjectModel;
import com.calvonia.main.model.FindTitleModel;
import com.calvonia.main.model.HomeItemModel;
import com.calvonia.main.model.SecondCategoryModel;
import com.calvonia.main.model.SecondStartingModel;
import com.calvonia.main.model.SecondSubjectModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;
import com.widget.dialog.PageLayout;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecondFindFragment extends BaseLazyFragment {

    private int categoryId;
    private int pid;
    private String parentName;

    /**
     * Stores the three values under the keys that parseArguments reads back; a categoryId of 0
     * selects recommend mode.
     */
    public static SecondFindFragment newInstance(int categoryId, int pid, String parentName) {
        Bundle args = new Bundle();
        SecondFindFragment fragment = new SecondFindFragment();
        args.putInt("categoryId", categoryId);
        args.putInt("pid", pid);
        args.putString("parentName", parentName);
        fragment.setArguments(args);
        return fragment;
    }

    private PageLayout pageLayout;
    /**
     * True until the first load outcome. While it is true, a result switches the PageLayout to
     * content or error; after that, results only update the list. retry sets it again.
     */
    private boolean firstLoad = true;
    private SecondCategoryModel categoryModel;
    private SecondSubjectModel subjectModel;
    private SecondStartingModel startingModel;
    private List<BannerModel> banners;
    private List<MultiTypeItem> items;
    /**
     * Next page numbers for extra subjects and extra live items. Page 1 arrives with the category
     * response, so both restart at 2 in bindCategoryData and grow by one after each response.
     */
    private int subjectPage = 2;
    private int startingPage = 2;

    private List<HomeItemModel> modules;

    private SwipeRefreshLayout refreshLayout;
    private View headerView;
    private Banner banner;
    private RecyclerView recyclerView;
    private SecondFindAdapter adapter;
    private SecondRecommendAdapter recommendAdapter;


    @Override
    protected void parseArguments(@NonNull Bundle args) {
        // Missing values default to -1, -1 and an empty name. Since -1 is not 0, a fragment
        // without arguments takes the category path.
        categoryId = args.getInt("categoryId", -1);
        pid = args.getInt("pid", -1);
        parentName = args.getString("parentName", "");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_second_find, container, false);
        initViews(root);
        initPageLayout(root);
        return root;
    }

    /**
     * The PageLayout wraps refreshLayout and starts in the error state; tapping the error view
     * calls retry.
     */
    private void initPageLayout(View root) {
        pageLayout = new PageLayout.Builder(this)
                .setHost(refreshLayout)
                .setLoadingLayout(R.layout.weike_layout_loading, null)
                .setErrorLayout(R.layout.weike_layout_error, errorView -> {
                    errorView.setOnClickListener(v -> retry());
                })
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * Shows loading and reopens the firstLoad window so that the next response can switch the page
     * again. It reloads only when categoryId is not 0.
     */
    private void retry() {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
        firstLoad = true;
        if (categoryId != 0) {
            loadCategoryData();
        }
    }

    @Override
    public View getScrollableView() {
        return this.recyclerView;
    }

    private void initViews(View root) {
        refreshLayout = root.findViewById(com.shifang.edu.R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.srl_color1_main_color, R.color.srl_color2_main_color,
                R.color.srl_color3_main_color);
        // Pull-to-refresh follows the same mode split as loadData, except that recommend mode
        // fetches from the server instead of reading AppCache.
        refreshLayout.setOnRefreshListener(() -> {
            if (categoryId == 0) {
                loadRecommend(pid);
            } else {
                loadCategoryData();
            }
        });
        recyclerView = root.findViewById(com.shifang.edu.R.id.recyclerView);
        // This mode check must agree with the one in loadData: only recommendAdapter is created
        // when categoryId is 0, only adapter otherwise, and each later method touches just one of
        // them.
        if (categoryId == 0) {
            recommendAdapter = new SecondRecommendAdapter(modules);
            recommendAdapter.setStyle(pid);
            recommendAdapter.setOnItemClickListener((adapter, view, position) -> {
                HomeItemModel item = recommendAdapter.getItem(position);
                if (item == null) return;
                String style = item.module_style;
                // A null style becomes an empty string so that the switch can run; only style "8"
                // has a case.
                switch (style == null ? "" : style) {
                    case "8":
                        // The URL comes from the first content item's first cover entry. A null or
                        // empty link anywhere in that chain leaves it as an empty string, which is
                        // still passed to routeUrl.
                        String advertisement_url_1 = "";
                        if (item.contents != null && !item.contents.isEmpty()) {
                            FindSubjectModel subject = item.contents.get(0);
                            if (subject != null && subject.cover_urls != null && !subject.cover_urls.isEmpty()) {
                                AdvertiseUrlModel urlModel = subject.cover_urls.get(0);
                                if (urlModel != null) {
                                    advertisement_url_1 = urlModel.advertisement_url_1;
                                }
                            }
                        }
                        DeepLinkUtils.routeUrl(getActivity(), advertisement_url_1, InviteParamsUtil.inviterParamsFour(),
                                (method, parameter, intent, inviteParams) -> {
                                    if (!TextUtils.isEmpty(method)) {
                                        switch (method) {
                                            case "lecture":
                                                int id = DeepLinkUtils.parseIntSafe(parameter);
                                                if (id == 0) {
                                                    ToastUtil.showWarning(getActivity(), "数据出错(id=0)");
                                                    return;
                                                }
                                                openRouterLecture(id, inviteParams);
                                                break;
                                            default:
                                                getActivity().startActivity(intent);
                                                break;
                                        }
                                    } else {
                                        ToastUtil.showWarning(getActivity(), "数据出错(url为空)");
                                    }
                                });
                        break;
                }
            });
            recyclerView.setAdapter(recommendAdapter);
        } else {
            adapter = new SecondFindAdapter(items);
            adapter.addHeaderView(createHeaderBanner(recyclerView));
            // Load-more uses LoadMoreView2 and calls loadMoreSubjects, but it stays off until
            // bindCategoryData finds a non-empty recommended section with has_more.
            adapter.setLoadMoreView(new LoadMoreView2());
            adapter.setOnLoadMoreListener(this::loadMoreSubjects, recyclerView);
            adapter.setEnableLoadMore(false);
            adapter.setOnItemClickListener((adapter, view, position) -> {
                MultiTypeItem item = SecondFindFragment.this.adapter.getItem(position);
                if (item == null) return;
                // Type 2 is the row marked as more; its position is passed on so that
                // replaceStarting can swap it for the next page. Type 3 is a recommended subject
                // that may be a channel or a lecture, type 4 is a live item, and other types do
                // nothing.
                switch (item.getMultiType()) {
                    case 2:
                        // more
                        loadMoreStarting(position);
                        break;
                    case 3:
                        FindSubjectModel subject = (FindSubjectModel) item;
                        if (subject.type.equals("channel")) {
                            openChannel(subject.id);
                        } else {
                            // Mode "default" or "live_v" opens the live lecture screen, and every
                            // other mode, null included, opens the recorded one. The same test
                            // recurs for banners, URLs and router lectures.
                            if (!"default".equals(subject.lecture_mode) && !"live_v".equals(subject.lecture_mode)) {
                                openRecordLecture(subject.id);
                            } else {
                                openLecture(subject.id);
                            }
                        }
                        break;
                    case 4:
                        FindStartingModel starting = (FindStartingModel) item;
                        if (!"default".equals(starting.lecture_mode) && !"live_v".equals(starting.lecture_mode)) {
                            openRecordLecture(starting.id);
                        } else {
                            openLecture(starting.id);
                        }
                        break;
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }

    private View createHeaderBanner(RecyclerView recyclerView) {
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.second_find_header_banner, recyclerView, false);
        banner = headerView.findViewById(R.id.banner);
        // 按比例设置轮播图高度
        // 高度 = (屏幕宽度 - 左右边距) / 图片宽高比
        int carouselHeight = (int) ((ScreenUtil.screenWidth - ScreenUtil.dp2px(15.0f) * 2) / 2.9583333f + 0.5f);
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        params.height = carouselHeight + ScreenUtil.dp2px(15.0f) * 2; // 上下各留15dp边距
        banner.setLayoutParams(params);
        // 设置图片加载器
        banner.setImageLoader(new WeikeFindBannerLoader());
        // 点击事件
        banner.setOnBannerListener(index -> {
            // banners is set in bindCategoryData, so taps before that are ignored, and the index
            // is used directly on that list. "record" always opens the recorded screen, "other"
            // goes through openUrl, and unlisted types do nothing.
            if (banners == null) return;
            BannerModel model = banners.get(index);
            if (model == null) return;
            switch (model.getBanner_type()) {
                case "lecture":
                    if (!"default".equals(model.getLecture_mode()) && !"live_v".equals(model.getLecture_mode())) {
                        openRecordLectureBanner(model.getObject_id());
                    } else {
                        openLectureBanner(model.getObject_id());
                    }
                    break;
                case "record":
                    openRecordLectureBanner(model.getObject_id());
                    break;
                case "channel":
                    openChannelBanner(model.getObject_id());
                    break;
                case "liveroom":
                    openLiveroom(model.getObject_id());
                    break;
                case "link":
                    openWeb(model.getUrl());
                    break;
                case "other":
                    openUrl(model.getUrl(), model.getLecture_mode());
                    break;
            }
        });

        return headerView;
    }

    @Override
    protected void loadData() {
        // Recommend mode starts from the cached modules with no network call; category mode asks
        // the server.
        if (this.categoryId == 0) {
            loadLocalFindData();
        } else {
            loadCategoryData();
        }
    }

    /**
     * Does nothing when no refresh spinner is showing, so every callback can call it
     * unconditionally.
     */
    private void hideRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadLocalFindData() {
        // Reads the modules cached under parentName and pid, and refreshAdapter shows whatever
        // that returns.
        this.modules = AppCache.getHomeItems(this.parentName, this.pid);
        refreshAdapter();
    }

    private void loadRecommend(int pid) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("pid", pid);
        map.put("version", "b");
        ApiService.getInstance().getFeedCategory(map).subscribe(new ToastDialogObserver<FeedCategoryModel>(getActivity()) {
            @Override
            protected void onResult(FeedCategoryModel model) {
                hideRefreshing();
                // A null model or category is reported as code=1 and leaves the current modules in
                // place. Otherwise the data is also handed to saveModel when the host is
                // SecondFindActivity, and is then shown.
                if (model == null || model.category == null) {
                    ToastUtil.showError(SecondFindFragment.this.getActivity(), "数据出错(code=1)");
                } else {
                    if (SecondFindFragment.this.getActivity() instanceof SecondFindActivity) {
                        SecondFindActivity activity = (SecondFindActivity) SecondFindFragment.this.getActivity();
                        activity.saveModel(model.category, model.modules, pid);
                    }
                    modules = model.modules;
                    refreshAdapter();
                }
            }

            @Override
            protected void onFailure(ApiException e) {
                hideRefreshing();
            }
        });
    }

    /**
     * Used only in recommend mode. The first call flips the page to content; later calls only
     * replace the adapter's data.
     */
    private void refreshAdapter() {
        hideRefreshing();
        if (this.firstLoad) {
            this.firstLoad = false;
            if (pageLayout != null) {
                pageLayout.showContent();
            }
        }
        recommendAdapter.setNewData(modules);
    }

    private void loadCategoryData() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("category", this.categoryId);
        map.put("version", "b");
        ApiService.getInstance().getSecondCategory(map).subscribe(new ToastDialogObserver<SecondCategoryModel>(getActivity()) {
            @Override
            protected void onResult(SecondCategoryModel model) {
                // The response, null included, goes to bindCategoryData, which treats null as an
                // error.
                SecondFindFragment.this.categoryModel = model;
                bindCategoryData();
            }

            @Override
            protected void onFailure(ApiException e) {
                hideRefreshing();
                // Only a failure before any result switches to the error page; later failures
                // leave the list that is shown in place.
                if (firstLoad) {
                    firstLoad = false;
                    if (pageLayout != null) {
                        pageLayout.showError();
                    }
                }
            }
        });
    }

    /**
     * Requests page subjectPage of the recommended subjects; appendSubjects advances the counter
     * whatever the response holds.
     */
    private void loadMoreSubjects() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("category", this.categoryId);
        map.put("version", "b");
        map.put("p", this.subjectPage);
        ApiService.getInstance().getSecondSubject(map).subscribe(new ToastDialogObserver<SecondSubjectModel>(getActivity()) {
            @Override
            protected void onResult(SecondSubjectModel model) {
                SecondFindFragment.this.subjectModel = model;
                appendSubjects();
            }

            @Override
            protected void onFailure(ApiException e) {
                // A failure leaves subjectPage unchanged, so the next load-more asks for the same
                // page.
                adapter.loadMoreFail();
            }
        });
    }

    /**
     * The position of the tapped more row travels with the request to replaceStarting. Only
     * onResult is overridden here.
     */
    private void loadMoreStarting(int position) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("category", this.categoryId);
        map.put("version", "b");
        map.put("p", this.startingPage);
        ApiService.getInstance().getSecondStarting(map).subscribe(new LoadingObserver<SecondStartingModel>(getActivity()) {
            @Override
            protected void onResult(SecondStartingModel model) {
                startingModel = model;
                replaceStarting(position);
            }
        });
    }

    /**
     * Resetting both page counters to 2 on every bind keeps paging in step with a list rebuilt
     * after refresh or retry.
     */
    private void bindCategoryData() {
        hideRefreshing();
        this.subjectPage = 2;
        this.startingPage = 2;
        if (categoryModel == null) {
            if (firstLoad) {
                this.firstLoad = false;
                if (pageLayout != null) {
                    pageLayout.showError();
                }
            }
            adapter.setEnableLoadMore(false);
            ToastUtil.showError(getActivity(), "数据出错(code=2)");
        } else {
            if (firstLoad) {
                this.firstLoad = false;
                if (pageLayout != null) {
                    pageLayout.showContent();
                }
            }
            this.banners = categoryModel.banner;
            SecondStartingModel starting = categoryModel.starting;
            SecondSubjectModel subject = categoryModel.recommend;
            // The header is hidden when there are no banners; otherwise banner.update binds the
            // new list.
            if (this.banners == null || this.banners.isEmpty()) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                // 重新绑定数据
                banner.update(this.banners);
            }
            // items is reused and cleared rather than replaced. Rows run: title "正在直播", the live
            // items, a more row if starting.has_more, then title "更多推荐" and the subjects. A
            // section without items is left out together with its title; for example, 3 live items
            // with has_more plus 5 subjects give 1 + 3 + 1 + 1 + 5 = 11 rows.
            if (this.items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items.clear();
            }
            if (starting != null && starting.ret != null && !starting.ret.isEmpty()) {
                FindTitleModel titleList = new FindTitleModel("正在直播");
                items.add(titleList);
                items.addAll(starting.ret);
                if (starting.has_more) {
                    FindMoreModel moreModel = new FindMoreModel();
                    items.add(moreModel);
                }
            }
            if (subject != null && subject.ret != null && !subject.ret.isEmpty()) {
                FindTitleModel title = new FindTitleModel("更多推荐");
                items.add(title);
                items.addAll(subject.ret);
            }
            adapter.setNewData(items);
            // Load-more is turned on only when the recommended section is non-empty and has_more
            // is true.
            if (subject == null || subject.ret == null || subject.ret.isEmpty()) {
                adapter.setEnableLoadMore(false);
            } else {
                if (subject.has_more) {
                    adapter.setEnableLoadMore(true);
                } else {
                    adapter.setEnableLoadMore(false);
                }
            }
        }
    }

    /**
     * The page counter advances before the response is checked, so an empty page still moves it
     * on. A null model or an empty ret ends load-more with a toast; otherwise the subjects are
     * appended and has_more picks complete or end.
     */
    private void appendSubjects() {
        this.subjectPage += 1;
        if (subjectModel == null) {
            ToastUtil.showNormal(getActivity(), "亲，没有更多数据了");
            adapter.loadMoreEnd();
        } else {
            if (subjectModel.ret == null || subjectModel.ret.isEmpty()) {
                ToastUtil.showNormal(getActivity(), "亲，没有更多数据了");
                adapter.loadMoreEnd();
            } else {
                adapter.addData(subjectModel.ret);
                if (subjectModel.has_more) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }
    }

    /**
     * The tapped more row is removed first, then the new live items are inserted where it was,
     * followed by a new more row if has_more. Example: a more row at 4 and 3 new items gives items
     * at 4, 5 and 6 and a more row at 7. On null or empty data the more row stays removed and a
     * toast shows.
     */
    private void replaceStarting(int position) {
        this.startingPage += 1;
        adapter.remove(position);
        if (startingModel == null) {
            ToastUtil.showNormal(getActivity(), "亲，没有更多数据了");
        } else {
            if (startingModel.ret == null || startingModel.ret.isEmpty()) {
                ToastUtil.showNormal(getActivity(), "亲，没有更多数据了");
            } else {
                adapter.addData(position, startingModel.ret);
                if (startingModel.has_more) {
                    FindMoreModel more = new FindMoreModel();
                    adapter.addData(position + startingModel.ret.size(), more);
                }
            }
        }
    }

    /**
     * Taps on list rows pass insideInviteParams, while banner and URL taps below pass
     * inviterParamsSix.
     */
    private void openChannel(int id) {
        ChannelDetailActivity.start(getActivity(), id, InviteParamsUtil.insideInviteParams());
    }

    private void openLecture(int id) {
        LectureDetailActivity.start(getActivity(), id, InviteParamsUtil.insideInviteParams());
    }

    private void openRecordLecture(int id) {
        RecordLectureDetailActivity.start(getActivity(), id, InviteParamsUtil.insideInviteParams());
    }

    private void openChannelBanner(int id) {
        ChannelDetailActivity.start(getActivity(), id, InviteParamsUtil.inviterParamsSix());
    }

    private void openLectureBanner(int id) {
        LectureDetailActivity.start(getActivity(), id, InviteParamsUtil.inviterParamsSix());
    }

    private void openRecordLectureBanner(int id) {
        RecordLectureDetailActivity.start(getActivity(), id, InviteParamsUtil.inviterParamsSix());
    }

    private void openLiveroom(int id) {
        LiveroomDetailActivity.start(getActivity(), id, InviteParamsUtil.inviterParamsSix());
    }

    private void openWeb(String url) {
        BaseX5WebActivity.start(getActivity(), url, InviteParamsUtil.inviterParamsSix());
    }

    /**
     * Handles a URL whose path has exactly two segments, a type and a numeric id; for example,
     * /lecture2/42 opens lecture 42 using the lecture-mode rule. Any other path shape, an id that
     * parses to 0, or an unknown type falls back to the web view.
     */
    private void openUrl(String rawUrl, String lectureMode) {
        if (TextUtils.isEmpty(rawUrl)) { return; }
        Uri uri = Uri.parse(rawUrl);
        List<String> paths = uri.getPathSegments();
        if (paths.isEmpty() || paths.size() != 2) {
            openWebUrl(rawUrl);
            return;
        }
        int id = DeepLinkUtils.parseIntSafe(paths.get(1));
        if (id == 0) {
            openWebUrl(rawUrl);
            return;
        }
        switch (paths.get(0)) {
            case "channel":
            case "channel2": {
                ChannelDetailActivity.start(getContext(), id, InviteParamsUtil.inviterParamsSix());
                break;
            }
            case "lecture":
            case "lecture2": {
                if (!"default".equals(lectureMode) && !"live_v".equals(lectureMode)) {
                    RecordLectureDetailActivity.start(getContext(), id, InviteParamsUtil.inviterParamsSix());
                } else {
                    LectureDetailActivity.start(getContext(), id, InviteParamsUtil.inviterParamsSix());
                }
                break;
            }
            case "liveroom": {
                LiveroomDetailActivity.start(getContext(), id, InviteParamsUtil.inviterParamsSix());
                break;
            }
            default: {
                openWebUrl(rawUrl);
                break;
            }
        }
    }

    /**
     * The web fallback removes the inviter id from the URL through DeepLinkUtils before opening
     * it.
     */
    private void openWebUrl(String rawUrl) {
        String url = DeepLinkUtils.stripInviterId(rawUrl);
        BaseX5WebActivity.start(getContext(), url, InviteParamsUtil.inviterParamsSix());
    }

    /**
     * Looks up the lecture by id with an empty query map, only to read lecture_info's mode, then
     * opens the matching detail screen with the invite params that routeUrl supplied. A null model
     * opens nothing.
     */
    private void openRouterLecture(int id, HashMap<String, Object> params) {
        HashMap<String, Object> map = new HashMap<>();
        ApiService.getInstance().getRouterLecture(id, map).subscribe(new LoadingObserver<FindRouterLectureModel>(getContext()) {
            @Override
            protected void onResult(FindRouterLectureModel model) {
                if (model == null) return;
                if (!"default".equals(model.lecture_info.getLecture_mode()) && !"live_v".equals(model.lecture_info.getLecture_mode())) {
                    RecordLectureDetailActivity.start(SecondFindFragment.this.getContext(), id, params);
                } else {
                    LectureDetailActivity.start(SecondFindFragment.this.getContext(), id, params);
                }
            }
        });
    }

}
