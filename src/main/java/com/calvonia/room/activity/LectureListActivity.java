/*
 * Shows a live room's lectures in a pull-to-refresh list fetched 20 at a time. refreshLectures
 * resets the offset and paging mode before calling loadLectures, while the load-more listener sets
 * isLoadingMore and fetches from the stored offset. On success, applyLectureData replaces or
 * extends the lectures list and gives it to the adapter together with a role model built from the
 * intent flags. Tapping a lecture opens its detail screen with request code 5, and a RESULT_OK
 * from that screen triggers a full refresh.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.adapter.LiveroomDetailAdapter;
import com.calvonia.room.model.LectureListModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.room.model.LiveroomRoleModel;
import com.calvonia.room.model.LiveroomTypeModel;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LectureListActivity extends BaseActivity
        implements BaseQuickAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private LiveroomDetailAdapter lectureAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Taken from the "liveroom_id" extra; a missing extra defaults to 0, which parseIntent treats
     * as invalid.
     */
    private int liveroomId;

    /**
     * Offset for the next request. It is reset to 0 by refreshLectures and set from the response's
     * next_offset after each success.
     */
    private int nextOffset = 0;
    /**
     * Role flags from the starter's role model. refreshAdapter turns them into a fresh role model
     * for the adapter on every update.
     */
    private boolean isManager;
    private boolean isLiveroomVip;
    /**
     * True for load-more requests and false for refreshes. It decides whether updateLectureList
     * clears the list and which load-more state loadLectures sets.
     */
    private boolean isLoadingMore = false;

    private LectureListModel lectureListModel;
    /**
     * Null until the first successful load creates it; the adapter is built with this null list in
     * initRecyclerView.
     */
    private List<LiveroomTypeModel> lectures;

    /**
     * The role model's two flags travel as separate boolean extras, and the map travels under
     * "map".
     */
    public static void startForResult(Activity activity, int liveroomId, LiveroomRoleModel roleModel,
                                      int requestCode, HashMap map) {
        Intent intent = new Intent(activity, LectureListActivity.class);
        intent.putExtra("liveroom_id", liveroomId);
        intent.putExtra("map", map);
        intent.putExtra("isManager", roleModel.isIs_manager());
        intent.putExtra("isLiveroomVip", roleModel.isIs_liveroom_vip());
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture_list);
        parseIntent();

        initViews();

        // The first load starts 200 ms after onCreate, on the activity's handler.
        getHandler().postDelayed(() -> {
            startRefreshing();//此处调用 startRefreshing 方法是为了界面在首次显示的时候即显示加载动画
            refreshLectures();
        }, 200L);
    }

    @Override
    public View getWillScrollView() {
        return recyclerView;
    }

    private void parseIntent() {
        Intent intent = getIntent();
        liveroomId = intent.getIntExtra("liveroom_id", 0);
        // Zero or negative ids show a warning and finish the screen.
        if (liveroomId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.liveroom_id_invalid, liveroomId));
            finish();
            return;
        }
        isManager = intent.getBooleanExtra("isManager", false);
        isLiveroomVip = intent.getBooleanExtra("isLiveroomVip", false);
    }

    private void initViews() {
        initToolbar();
        initRecyclerView();
    }

    private void initToolbar() {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.titleResId = R.string.lecture_list;
        toolbarConfig.showBackButton = true;
        toolbarConfig.backIconRes = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, toolbarConfig);
    }

    private void initRecyclerView() {
        swipeRefreshLayout = findView(com.shifang.edu.R.id.swipe_refresh_layout);
        // A pull first calls clearRequest, then reloads from offset 0 in refresh mode.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            clearRequest();
            refreshLectures();
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1,
                R.color.srl_color2,
                R.color.srl_color3);
        swipeRefreshLayout.setDistanceToTriggerSync(350);

        recyclerView = findView(com.shifang.edu.R.id.recycler_view);

        lectureAdapter = new LiveroomDetailAdapter(lectures);
        lectureAdapter.setOnItemClickListener(this);
        lectureAdapter.setLoadMoreView(new LoadMoreView2());
        // Marks the request as load-more before it starts, so its result is appended rather than
        // replacing the list.
        lectureAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                isLoadingMore = true;
                loadLectures();
            }
        }, recyclerView);
        recyclerView.setAdapter(lectureAdapter);
    }

    private void refreshLectures() {
        isLoadingMore = false;
        nextOffset = 0;
        loadLectures();
    }

    /**
     * Each request asks for 20 items from nextOffset. In refresh mode, loadMoreEnd is called only
     * when the server reports no more items. A failure marks the load-more view as failed and
     * stops the refresh spinner.
     */
    private void loadLectures() {
        Map<String, Object> map = new HashMap<>();
        map.put("limit", 20);
        map.put("offset", nextOffset);
        ApiService.getInstance().getLectureList(liveroomId, map).subscribe(new ToastDialogObserver<LectureListModel>(this, false) {
            @Override
            protected void onFailure(ApiException e) {
                lectureAdapter.loadMoreFail();
                handleLoadError(e.getMsg());
            }

            @Override
            protected void onResult(LectureListModel lectures) {
                nextOffset = lectures.getNext_offset();
                lectureListModel = lectures;
                applyLectureData();
                if (isLoadingMore) {
                    if (lectures.isHas_more()) {
                        lectureAdapter.loadMoreComplete();
                    } else {
                        lectureAdapter.loadMoreEnd();
                    }
                } else {
                    if (!lectures.isHas_more()) {
                        lectureAdapter.loadMoreEnd();
                    }
                }
            }
        });
    }

    /**
     * Refresh mode empties the list (creating it if it is still null); load-more mode appends to
     * it, relying on a previous refresh having created it. Example: a refresh that returns 20
     * items gives 20 rows, and a following load-more that returns 7 gives 27.
     */
    private void updateLectureList() {
        List<LiveroomTypeModel> lectureItems = lectures;
        if (!isLoadingMore) {
            if (lectureItems == null) {
                lectures = new ArrayList<>();
            } else {
                lectures.clear();
            }
        }
        List<LiveroomLectureModel> lectureList = lectureListModel.getLectures();
        if (lectureList != null && lectureList.size() > 0) {
            lectures.addAll(lectureList);
        }

    }

    /**
     * Stops the spinner and rebinds the adapter with the same lectures list and the current role
     * flags.
     */
    private void refreshAdapter() {
        stopRefreshing();
        LiveroomRoleModel lectureAdminModel = new LiveroomRoleModel();
        lectureAdminModel.setIs_manager(isManager);
        lectureAdminModel.setIs_liveroom_vip(isLiveroomVip);
        lectureAdapter.setRoleModel(lectureAdminModel);
        lectureAdapter.setNewData(lectures);
    }

    /**
     * Does nothing until a response has been stored.
     */
    private void applyLectureData() {
        if (lectureListModel == null) {
            return;
        }
        updateLectureList();
        refreshAdapter();
    }


    private void handleLoadError(String errorMsg) {
        stopRefreshOnError(errorMsg);
    }


    /**
     * "default" and "live_v" lectures open LectureDetailActivity, and other modes open
     * RecordLectureDetailActivity. Items with is_new_resell use the overload that also passes sid
     * and the live room id. Request code 5 is the one onActivityResult checks.
     */
    private void openLectureDetail(LiveroomLectureModel lecture) {
        if ("default".equals(lecture.getLecture_mode()) || "live_v".equals(lecture.getLecture_mode())) {
            if (lecture.is_new_resell) {
                LectureDetailActivity.startForResult(this, lecture.getId(), 5, true, lecture.sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                LectureDetailActivity.startForResult(this, lecture.getId(), 5, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        } else {
            if (lecture.is_new_resell) {
                RecordLectureDetailActivity.startForResult(this, lecture.getId(), 5, true, lecture.sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                RecordLectureDetailActivity.startForResult(this, lecture.getId(), 5, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        }
    }

    /**
     * The spinner change is posted to the handler, and only when the spinner is not already
     * running.
     */
    private void startRefreshing() {
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            getHandler().post(() -> swipeRefreshLayout.setRefreshing(true));
        }
    }

    private void stopRefreshOnError(String errorMsg) {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            getHandler().post(() -> swipeRefreshLayout.setRefreshing(false));
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            getHandler().post(() -> swipeRefreshLayout.setRefreshing(false));
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        LiveroomTypeModel liveroomTypeModel = lectureAdapter.getItem(position);
        if (liveroomTypeModel == null) {
            return;
        }
        // Only items with multi type 3 react to taps; they are cast to LiveroomLectureModel, and
        // the tracking event is sent after the detail screen is launched.
        switch (liveroomTypeModel.getMultiType()) {

            case 3:
                openLectureDetail((LiveroomLectureModel) liveroomTypeModel);
                MTA.trackIntentEvent(getIntent(), "li_le_list_item_ck");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Request code 5 reloads the list from offset 0.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 5) {
            refreshLectures();
            return;
        }
    }
}
