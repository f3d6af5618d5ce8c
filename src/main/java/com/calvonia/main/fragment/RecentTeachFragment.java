/*
 * Shows a paged list of lectures fetched ten at a time from ApiService.getLectureListByMap, inside
 * a PageLayout that wraps the swipe-refresh host. loadData starts loadType 1, whose observer
 * switches the page to content or to error. Pull-to-refresh and the adapter's load-more both use
 * loadType 2, whose observer drives the refresh spinner instead. The fields nextOffset and
 * lectures are shared across calls: the adapter is built on the lectures list, and each successful
 * response appends its lectures and stores the server's next offset for the following request.
 */
package com.calvonia.main.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.util.DeviceCompat;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.adapter.RecentTeachAdapter;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.model.LectureListModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.widget.dialog.PageLayout;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentTeachFragment extends BaseLazyFragment implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Offset sent with the next request that is not a refresh; it starts at 0 and is replaced by
     * next_offset from each successful response.
     */
    private int nextOffset;
    /**
     * List handed to RecentTeachAdapter at construction; the refresh path clears it and then
     * notifies that same adapter.
     */
    private ArrayList<LiveroomLectureModel> lectures = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RecentTeachAdapter adapter;
    private boolean skeletonEnabled = DeviceCompat.isNotMeizuOnOreoOrLater();

    private PageLayout pageLayout;

    @Override
    protected void parseArguments(@NonNull Bundle args) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_recent_teach, container, false);
        initViews(view);
        initPageLayout(view);
        return view;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    protected void loadData() {
        loadLectures(1);
    }

    /**
     * The overlay is hosted on refreshLayout and starts in the error state, so the error view with
     * its retry tap shows until a load replaces it.
     */
    private void initPageLayout(View view) {
        pageLayout = new PageLayout.Builder(this)
                .setHost(refreshLayout)
                .setLoadingLayout(R.layout.teach_layout_loading, null)
                .setLoadingVisibilityListener((visible, loadingView) -> {
                    // Shimmer runs only when skeletonEnabled, which is set once per fragment from
                    // DeviceCompat.isNotMeizuOnOreoOrLater(). Otherwise the loading layout shows without
                    // animation.
                    if (!skeletonEnabled) return;
                    ShimmerLayout loadingSkeleton = loadingView.findViewById(R.id.loadingSkeleton);
                    if (visible) {
                        loadingSkeleton.startShimmerAnimation();
                    } else {
                        loadingSkeleton.stopShimmerAnimation();
                    }
                })
                .setErrorLayout(R.layout.weike_layout_error, errorView -> {
                    // 点击重试
                    errorView.setOnClickListener(v -> retry());
                })
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * Puts the overlay back into loading, then reruns the first-load path so that its observer can
     * switch the page to content or error again.
     */
    private void retry() {
        if (pageLayout != null) {
            pageLayout.showLoading();
        }
        loadLectures(1);
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.srl_color1_main_color, R.color.srl_color2_main_color,
                R.color.srl_color3_main_color);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        DecorationStyle decorationStyle = new DecorationStyle();
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), decorationStyle));
        // Empty view shown by the adapter when it has no lectures; its button switches
        // MainActivity to the user-centre tab.
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.empty_data_view_recent_teach_go_main, null);
        Button goVerify = emptyView.findViewById(R.id.goVerify);
        goVerify.setOnClickListener(v -> MainActivity.chooseTab(getContext(), "tab_usercenter"));
        adapter = new RecentTeachAdapter(lectures);
        adapter.addHeaderView(getLayoutInflater().inflate(R.layout.my_weike_divide_header, recyclerView, false));
        adapter.setEmptyView(emptyView);
        // Refresh and load-more share loadType 2. Inside loadLectures they are told apart only by
        // refreshLayout.isRefreshing(), which decides both the offset that is sent and whether the
        // old items are cleared.
        refreshLayout.setOnRefreshListener(() -> loadLectures(2));
        adapter.setOnItemClickListener(this);
        adapter.setEnableLoadMore(true);
        adapter.disableLoadMoreIfNotFullPage(recyclerView);
        adapter.setOnLoadMoreListener(() -> loadLectures(2), recyclerView);
        recyclerView.setAdapter(adapter);
    }

    // 1: first load, 2: refresh or load more
    private void loadLectures(int loadType) {
        ToastDialogObserver<LectureListModel> observer = null;
        switch (loadType) {
            case 1:
                observer = new ToastDialogObserver<LectureListModel>(getContext()) {
                    @Override
                    protected void onResult(LectureListModel model) {
                        if (pageLayout != null) {
                            pageLayout.showContent();
                        }
                        nextOffset = model.getNext_offset();
                        adapter.addData(model.getLectures());
                        // has_more decides whether the adapter keeps offering load-more
                        // (loadMoreComplete) or shows its end state (loadMoreEnd).
                        if (model.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        if (pageLayout != null) {
                            pageLayout.showError();
                        }
                        adapter.loadMoreFail();
                    }
                };
                break;
            case 2:
                observer = new ToastDialogObserver<LectureListModel>(getContext()) {
                    @Override
                    protected void onResult(LectureListModel model) {
                        // Stops any scroll in progress before the data below may be cleared and
                        // appended.
                        recyclerView.stopScroll();
                        // On a refresh the old items are dropped only once new data has arrived,
                        // so a failed refresh keeps what was already shown. During load-more this
                        // branch is skipped and the results are appended.
                        if (refreshLayout.isRefreshing()) {
                            lectures.clear();
                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);
                        }
                        nextOffset = model.getNext_offset();
                        adapter.addData(model.getLectures());
                        if (model.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        refreshLayout.setRefreshing(false);
                        adapter.loadMoreFail();
                    }
                };
                break;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("limit", 10);
        // Example: while pulling to refresh the request is limit 10, offset 0. For a load-more
        // after a response with next_offset 20, it is limit 10, offset 20.
        map.put("offset", refreshLayout.isRefreshing() ? 0 : nextOffset);
        ApiService.getInstance().getLectureListByMap(map).subscribe(observer);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Picks the detail screen from the lecture mode: "default" or "live_v" opens
        // LectureDetailActivity, and any other mode, null included, opens
        // RecordLectureDetailActivity.
        LiveroomLectureModel lecture = this.adapter.getItem(position);
        if (lecture == null) return;
        if (!"default".equals(lecture.getLecture_mode()) && !"live_v".equals(lecture.getLecture_mode())) {
            RecordLectureDetailActivity.start(getActivity(), lecture.getId());
        } else {
            LectureDetailActivity.start(getActivity(), lecture.getId());
        }
    }

}
