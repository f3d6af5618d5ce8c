/*
 * Lists the user's recently studied lectures, followed by a recommendations section of channels
 * and lectures, in a two-column grid backed by the one items list. Loading runs as a chain:
 * loadLectures on first load, or fetchLectures on refresh or expand, fetches recent lectures.
 * fetchRecommends then appends the section header and channels, and fetchRecommendLectures appends
 * lectures, with further pages arriving through the adapter's load-more. insertPosition marks the
 * end of the recent-lecture block, so lectures from an expand go in before the more item and the
 * recommendations. A PageLayout covers the refresh layout with a skeleton and a retry screen, and
 * item clicks route by item type to detail screens.
 */
package com.calvonia.main.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.util.DeviceCompat;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.adapter.RecentStudyAdapter;
import com.calvonia.main.model.RecentStudyChannelModel;
import com.calvonia.main.model.RecentStudyLectureListModel;
import com.calvonia.main.model.RecentStudyModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.MultipleItem;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.model.ClickForMoreModel;
import com.calvonia.network.model.EmptyDataModel;
import com.calvonia.network.model.SectionModel;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.order.model.Recommends;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.webview.BaseX5WebActivity;
import com.widget.LoadMoreView2;
import com.widget.dialog.PageLayout;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.HashMap;
import java.util.LinkedList;

public class RecentStudyFragment extends BaseLazyFragment implements BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RecentStudyAdapter adapter;
    private PageLayout pageLayout;

    /**
     * lectureOffset holds next_offset from the latest recent-lecture response and feeds the first
     * load and expands, while a refresh uses 0 instead. recommendOffset does the same for
     * recommended-lecture pages.
     */
    private int lectureOffset;
    private int recommendOffset;

    /**
     * insertPosition is the number of recent-lecture rows at the top of the list. For example, a
     * first load of 3 lectures fills positions 0 to 2 and sets it to 3, and the more item then
     * sits at 3.
     */
    private int insertPosition;
    /**
     * The span lookup reads this list by adapter position and a refresh clears it directly, so it
     * must be the same list the adapter shows.
     */
    private LinkedList<MultipleItem> items = new LinkedList<>();

    /**
     * A single shared instance. canSee is set false when an expand returns nothing, and a refresh
     * sets it back.
     */
    private final ClickForMoreModel moreModel = new ClickForMoreModel("查看更多");
    /**
     * The section and empty placeholders are also single instances, added again after a refresh
     * clears the list.
     */
    private final SectionModel sectionModel = new SectionModel("微课推荐");
    private final EmptyDataModel emptyModel = new EmptyDataModel();

    private boolean loadingEnabled;

    public RecentStudyFragment() {
        // The DeviceCompat check decides once whether the loading skeleton's shimmer animation
        // runs at all.
        loadingEnabled = DeviceCompat.isNotMeizuOnOreoOrLater();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_recent_study, container, false);
        initRecycler(view);
        initPageLayout(view);
        return view;
    }

    @Override
    protected void parseArguments(@NonNull Bundle arguments) {
    }

    @Override
    protected void loadData() {
        loadLectures();
    }

    private void initPageLayout(View view) {
        // The host is refreshLayout. The error slot holds the study_layout_loading skeleton, whose
        // listener starts the shimmer when it is shown and stops it when hidden. The loading slot
        // holds weike_layout_error, where a tap retries. Starting in the error slot shows the
        // skeleton until the first response.
        pageLayout = new PageLayout.Builder(this)
                .setHost(refreshLayout)
                .setErrorLayout(R.layout.study_layout_loading, null)
                .setErrorVisibilityListener((visible, errorLayout) -> {
                    if (!loadingEnabled) {
                        return;
                    }
                    ShimmerLayout loadingSkeleton = errorLayout.findViewById(R.id.loadingSkeleton);
                    if (visible) {
                        loadingSkeleton.startShimmerAnimation();
                    } else {
                        loadingSkeleton.stopShimmerAnimation();
                    }
                })
                .setLoadingLayout(R.layout.weike_layout_error, view1 -> view1.setOnClickListener(view2 -> onRetry()))
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * A retry shows the skeleton again and repeats the first load from the current lectureOffset.
     */
    private void onRetry() {
        if (pageLayout != null) {
            pageLayout.showError();
        }
        loadLectures();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    private void initRecycler(View view) {
        refreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.srl_color1_main_color,
                R.color.srl_color2_main_color, R.color.srl_color3_main_color);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(manager);
        adapter = new RecentStudyAdapter(items);
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                // Items of type 18 or 16 take one of the two columns, so two fit per row; every
                // other type spans the full width.
                int type = items.get(position).getMultipleItemType();
                int spanSize;
                if (type == 18
                        || type == 16) {
                    spanSize = 1;
                } else {
                    spanSize = 2;
                }
                return spanSize;
            }
        });
        refreshLayout.setOnRefreshListener(() -> {
            // Load-more is turned off during a refresh; fetchLectures then sends offset 0 because
            // the spinner is still showing.
            adapter.setEnableLoadMore(false);
            fetchLectures(true, false);
        });
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        adapter.setLoadMoreView(new LoadMoreView2());
        // Each load-more fetches the next recommended-lecture page from recommendOffset.
        adapter.setOnLoadMoreListener(() -> fetchRecommendLectures(false), recyclerView);
        // Load-more stays off until fetchRecommends checks whether the list fills the screen.
        adapter.setEnableLoadMore(false);
        recyclerView.setAdapter(adapter);
    }

    private void loadLectures() {
        HashMap<String, Object> map = new HashMap<>();
        // The first load asks for 3 recent lectures; the offset is 0 on a fresh fragment.
        map.put("limit", 3);
        map.put("offset", lectureOffset);
        ApiService.getInstance().getRecentStudyLectures(map)
                .subscribe(new ToastDialogObserver<RecentStudyLectureListModel>(getContext(), false) {
                    @Override
                    protected void onResult(RecentStudyLectureListModel data) {
                        if (pageLayout != null) {
                            pageLayout.showContent();
                        }
                        recyclerView.stopScroll();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        lectureOffset = data.getNext_offset();
                        // When no lectures come back, the empty placeholder is appended instead,
                        // and insertPosition is left unchanged.
                        if (data.getLectures() == null || data.getLectures().isEmpty()) {
                            adapter.addData(emptyModel);
                        } else {
                            // Lectures go in at insertPosition, which then advances by their
                            // count, keeping later rows below the block.
                            adapter.addData(insertPosition, data.getLectures());
                            insertPosition += data.getLectures().size();
                        }
                        if (data.isHas_more()) {
                            adapter.addData(moreModel);
                        }
                        // The chain continues into the recommendations, using the stored
                        // recommendOffset.
                        fetchRecommends(false);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // A failure shows the loading slot, which holds the retry layout.
                        if (pageLayout != null) {
                            pageLayout.showLoading();
                        }
                    }
                });
    }

    /**
     * refreshRecommendModel set with loadMore unset is the pull-to-refresh path: it clears the
     * list, loads 3 lectures from offset 0 and reloads the recommendations from offset 0. loadMore
     * set with refreshRecommendModel unset is the expand path from the more item: it loads 10
     * lectures from lectureOffset, inserts them above the more item and leaves the recommendations
     * alone. With both flags false, it loads 3 lectures and chains the recommendations from
     * recommendOffset.
     */
    private void fetchLectures(boolean refreshRecommendModel, boolean loadMore) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", loadMore ? 10 : 3);
        map.put("offset", refreshLayout.isRefreshing() ? 0 : lectureOffset);
        ApiService.getInstance().getRecentStudyLectures(map)
                .subscribe(new ToastDialogObserver<RecentStudyLectureListModel>(getContext(), false) {
                    @Override
                    protected void onResult(RecentStudyLectureListModel data) {
                        recyclerView.stopScroll();
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (refreshRecommendModel) {
                            // The clear happens only once the response arrives, so a failed
                            // refresh keeps the old rows; insertPosition and the more item's
                            // visibility reset with it.
                            items.clear();
                            adapter.notifyDataSetChanged();
                            insertPosition = 0;
                            moreModel.canSee = true;
                        }
                        lectureOffset = data.getNext_offset();

                        if (data.getLectures() == null || data.getLectures().isEmpty()) {
                            // An expand that returns nothing hides the more item through canSee
                            // and redraws the row at insertPosition, which is where the more item
                            // sits.
                            if (loadMore) {
                                moreModel.canSee = false;
                                adapter.notifyItemChanged(insertPosition);
                            } else {
                                adapter.addData(emptyModel);
                            }
                        } else {
                            // For example, with insertPosition 3 and 10 lectures returned by an
                            // expand, the lectures fill positions 3 to 12, the more item moves to
                            // 13 and insertPosition becomes 13.
                            adapter.addData(insertPosition, data.getLectures());
                            insertPosition += data.getLectures().size();
                        }
                        if (loadMore) {
                            // After an expand, headerCount follows the grown block and the whole
                            // list redraws.
                            adapter.headerCount = insertPosition;
                            adapter.notifyDataSetChanged();
                        }
                        // The more item is appended only by a non-expand load, since an expand
                        // keeps the one already in the list.
                        if (!loadMore && data.isHas_more()) {
                            adapter.addData(moreModel);
                        }
                        if (refreshRecommendModel) {
                            fetchRecommends(true);
                        }
                        if (!refreshRecommendModel && !loadMore) {
                            fetchRecommends(false);
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // A failure only stops the spinner, and the list is left as it was.
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * The call appends the section header, sets headerCount to insertPosition and appends up to 10
     * channels, then decides whether load-more can stay on. It passes refreshRecommendModel on, so
     * recommended lectures restart at offset 0 after a refresh.
     */
    private void fetchRecommends(boolean refreshRecommendModel) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", 10);
        ApiService.getInstance().getRecommendChannels(map)
                .subscribe(new ToastDialogObserver<Recommends>(getContext(), false) {
                    @Override
                    protected void onResult(Recommends data) {
                        recyclerView.stopScroll();
                        adapter.addData(sectionModel);
                        adapter.headerCount = insertPosition;
                        adapter.addData(data.getChannels());
                        adapter.disableLoadMoreIfNotFullPage(recyclerView);
                        // 依次拉取推荐拉取课程
                        fetchRecommendLectures(refreshRecommendModel);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // On failure, recommended lectures are not fetched and load-more is not
                        // re-enabled here.
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Each page is appended to the end of the list. has_more lets load-more ask again, its absence
     * ends it, and a failure marks it failed.
     */
    private void fetchRecommendLectures(boolean refreshRecommendModel) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", 10);
        map.put("offset", refreshRecommendModel ? 0 : recommendOffset);
        ApiService.getInstance().getRecommendLectures(map)
                .subscribe(new ToastDialogObserver<Recommends>(getContext(), false) {
                    @Override
                    protected void onResult(Recommends data) {
                        recyclerView.stopScroll();
                        adapter.addData(data.getLectures());
                        recommendOffset = data.getNext_offset();
                        if (data.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        adapter.loadMoreFail();
                    }
                });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position is resolved through the adapter field. Types 17, 18 and 16 are cast to
        // RecentStudyModel, LiveroomLectureModel and RecommendModel, and type 2 expands the recent
        // lectures. Every click records rs_item_ck, through the activity's intent when one is
        // attached.
        MultipleItem item = this.adapter.getItem(position);
        int itemType = item.getMultipleItemType();
        switch (itemType) {
            case 17:
                RecentStudyModel recentStudyModel = (RecentStudyModel) item;
                openRecentStudyItem(recentStudyModel);
                break;
            case 18:
                LiveroomLectureModel liveroomLectureModel = (LiveroomLectureModel) item;
                openLiveroomLecture(liveroomLectureModel);
                break;
            case 16:
                RecommendModel recommendModel = (RecommendModel) item;
                ChannelDetailActivity.start(getContext(), recommendModel.getId(),
                        InviteParamsUtil.inviterParamsThree());
                break;
            case 2:
                fetchLectures(false, true);
                break;
            default:
                break;
        }
        if (getActivity() != null) {
            MTA.trackIntentEvent(getActivity().getIntent(), "rs_item_ck");
        } else {
            MTA.trackEvent("rs_item_ck");
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // goStudy switches the main screen to the home tab; notSuit opens the feedback page built
        // from ApiConfig.baseUrl.
        switch (view.getId()) {
            case R.id.goStudy:
                MainActivity.chooseTab(getContext(), "tab_home");
                break;
            case R.id.notSuit:
                BaseX5WebActivity.start(getContext(),
                        getString(R.string.url_feedback_web, ApiConfig.baseUrl));
                break;
            default:
        }
    }

    // 打开直播间内可能的状态
    private void openLiveroomLecture(LiveroomLectureModel lectureModel) {
        // The lecture mode must be non-null, since switching on a null String throws. "live_v" and
        // "default" open the live detail screen, and any other value, including "audio" and
        // "video", opens the recorded detail screen.
        switch (lectureModel.getLecture_mode()) {
            case "live_v":
            case "default":
                LectureDetailActivity.start(getActivity(),
                        lectureModel.getId(), InviteParamsUtil.inviterParamsThree());
                break;
            case "audio":
            case "video":
            default:
                RecordLectureDetailActivity.start(getContext(),
                        lectureModel.getId(), InviteParamsUtil.inviterParamsThree());
                break;
        }
    }

    // 打开最近学习可能的状态
    private void openRecentStudyItem(RecentStudyModel studyModel) {
        // A lecture with a channel always opens that channel's detail by channel_id, whatever its
        // mode. Otherwise the mode picks between the classroom and the recorded detail screen,
        // both without invite parameters.
        RecentStudyChannelModel channelModel = studyModel.getChannel();
        if (channelModel == null) {
            switch (studyModel.getLecture_mode()) {
                case "live_v":
                case "default":
                    ClassroomActivity.start(getActivity(), studyModel.getId(), null);
                    break;
                case "audio":
                case "video":
                default:
                    RecordLectureDetailActivity.start(getContext(), studyModel.getId());
                    break;
            }
        } else {
            ChannelDetailActivity.start(getContext(),
                    studyModel.getChannel().getChannel_id(), null);
        }
    }
}
