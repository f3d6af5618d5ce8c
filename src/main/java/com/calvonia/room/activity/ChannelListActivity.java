/*
 * Shows a live room's channels in a pull-to-refresh list that loads 20 at a time, and opens a
 * channel's detail screen on tap. startForResult puts the room id and role flags in the intent,
 * and readArguments reads them back and finishes on an id of 0 or less. Two fields carry paging
 * state across calls: nextOffset is taken from each response, and isLoadingMore decides whether
 * the next response replaces or extends typeList. typeList is then pushed to the adapter together
 * with a role model. The first load starts 200 ms after creation, and returning from a detail
 * screen with RESULT_OK reloads from offset 0.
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
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.model.ChannelListModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.adapter.LiveroomDetailAdapter;
import com.calvonia.room.model.LiveroomChannelModel;
import com.calvonia.room.model.LiveroomRoleModel;
import com.calvonia.room.model.LiveroomTypeModel;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelListActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    /**
     * roleModel is dereferenced here, so it must not be null. Only its two flags travel in the
     * intent, and mapExtra goes in as the "map" extra.
     */
    public static void startForResult(Activity activity, int liveroomId,
                                      LiveroomRoleModel roleModel,
                                      int requestCode,
                                      HashMap mapExtra) {
        Intent intent = new Intent(activity, ChannelListActivity.class);
        intent.putExtra("liveroom_id", liveroomId);
        intent.putExtra("map", mapExtra);
        intent.putExtra("isManager", roleModel.isIs_manager());
        intent.putExtra("isLiveroomVip", roleModel.isIs_liveroom_vip());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null until initRecyclerView has run.
     */
    @Override
    public View getWillScrollView() {
        return recyclerView;
    }

    private int liveroomId;
    private boolean isManager;
    private boolean isLiveroomVip;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LiveroomDetailAdapter channelAdapter;
    /**
     * Rows currently shown; null until the first successful response reaches mergeChannels, and
     * the same list instance is handed to the adapter each time.
     */
    private List<LiveroomTypeModel> typeList;
    private ChannelListModel channelListModel;
    /**
     * Offset for the next request; reset to 0 by refreshList and replaced by next_offset after
     * every successful response.
     */
    private int nextOffset = 0;
    /**
     * True when the pending response should be appended instead of replacing the list; set by the
     * load-more listener and cleared by refreshList.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_channel_list);
        // finish() inside readArguments does not return from onCreate, so the views are still
        // built and the delayed load is still posted.
        readArguments();
        initViews();

        // The first load runs 200 ms after onCreate, and startRefresh turns the spinner on through
        // a further handler post.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefresh();
                refreshList();
            }
        }, 200);


    }


    private void readArguments() {
        Intent intent = getIntent();
        liveroomId = intent.getIntExtra("liveroom_id", 0);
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
        toolbarConfig.titleRes = R.string.channel_list;
        toolbarConfig.showBack = true;
        toolbarConfig.backIcon = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, toolbarConfig);
    }

    private void initRecyclerView() {
        swipeRefreshLayout = findView(com.shifang.edu.R.id.swipe_refresh_layout);
        // A pull runs clearRequest and then reloads from offset 0, replacing the list.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            clearRequest();
            refreshList();
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1, R.color.srl_color2, R.color.srl_color3);
        swipeRefreshLayout.setDistanceToTriggerSync(350);

        recyclerView = findView(com.shifang.edu.R.id.recycler_view);

        // typeList is still null here; rows reach the adapter later through setNewData in
        // refreshAdapter.
        channelAdapter = new LiveroomDetailAdapter(typeList);
        channelAdapter.setOnItemClickListener(this);
        channelAdapter.setLoadMoreView(new LoadMoreView2());
        // Load-more keeps the current nextOffset and sets the flag so that the response is
        // appended.
        channelAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                isLoadingMore = true;
                requestChannels();
            }
        }, recyclerView);
        recyclerView.setAdapter(channelAdapter);

    }

    private void refreshList() {
        isLoadingMore = false;
        nextOffset = 0;
        requestChannels();
    }

    private void requestChannels() {
        Map<String, Object> map = new HashMap<>();
        map.put("limit", 20);

        map.put("offset", nextOffset);

        ApiService.getInstance()
                .getChannelList(liveroomId, map)
                .subscribe(new ToastDialogObserver<ChannelListModel>(this) {
                    @Override
                    protected void onResult(ChannelListModel model) {
                        // nextOffset is stored before the list is merged; for example, if the
                        // first page answers with next_offset 20, the next load-more requests
                        // offset 20.
                        nextOffset = model.getNext_offset();
                        channelListModel = model;
                        updateData();

                        // A load-more page ends with loadMoreComplete if more pages remain and
                        // loadMoreEnd otherwise. After a refresh, loadMoreEnd is called only when
                        // nothing more remains, so the footer stops asking for pages.
                        if (isLoadingMore) {
                            if (model.isHas_more()) {
                                channelAdapter.loadMoreComplete();
                            } else {
                                channelAdapter.loadMoreEnd();
                            }
                        } else if (!model.isHas_more()) {
                            channelAdapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        channelAdapter.loadMoreFail();
                        showLoadError(e.getMsg());
                    }
                });
    }

    private void mergeChannels() {
        // A refresh empties typeList, or creates it the first time, before adding; a load-more
        // adds to what is already there.
        if (!isLoadingMore) {
            if (typeList == null) {
                typeList = new ArrayList<>();
            } else {
                typeList.clear();
            }
        }

        List<LiveroomChannelModel> models = channelListModel.getChannels();
        // A null or empty channel list adds nothing, so a refresh that returns no channels leaves
        // an empty list.
        if (models != null && models.size() > 0) {
            typeList.addAll(models);
        }
    }

    private void refreshAdapter() {
        stopRefresh();
        // The role model is rebuilt from the two flags on every update and set on the adapter
        // before setNewData.
        LiveroomRoleModel liveroomRoleModel = new LiveroomRoleModel();
        liveroomRoleModel.setIs_manager(isManager);
        liveroomRoleModel.setIs_liveroom_vip(isLiveroomVip);
        channelAdapter.setRoleModel(liveroomRoleModel);
        channelAdapter.setNewData(typeList);
    }

    private void updateData() {
        if (channelListModel == null) {
            return;
        }
        mergeChannels();
        refreshAdapter();
    }


    private void showLoadError(String msg) {
        stopRefreshOnError(msg);
    }


    private void openChannelDetail(LiveroomChannelModel itemEntry) {
        // Both branches use request code 4, which onActivityResult turns into a reload. New-resell
        // channels also pass true, the item's sid and the room id.
        if (itemEntry.is_new_resell) {
            ChannelDetailActivity.startForResult(this,
                    itemEntry.getId(),
                    4,
                    true,
                    itemEntry.sid,
                    liveroomId,
                    InviteParamsUtil.getMapExtraOrNull(getIntent()));
        } else {
            ChannelDetailActivity.startForResult(this,
                    itemEntry.getId(),
                    4,
                    InviteParamsUtil.getMapExtraOrNull(getIntent()));
        }

    }


    /**
     * Turns the spinner on only when it is not already showing, and does so through a handler
     * post.
     */
    private void startRefresh() {
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    private void stopRefreshOnError(String msg) {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Like stopRefreshOnError, this turns the spinner off through a handler post, and only if it
     * is showing.
     */
    private void stopRefresh() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        LiveroomTypeModel model = channelAdapter.getItem(position);
        // A null item is ignored.
        if (model == null) {
            return;
        }

        // multi type 2 is a channel item
        if (model.getMultiType() == 2) {
            // The cast relies on type 2 rows being LiveroomChannelModel; the tracking event is
            // sent only after the detail screen has been started.
            openChannelDetail((LiveroomChannelModel) model);
            MTA.trackIntentEvent(getIntent(), "li_ch_list_item_ck");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return with request code 4 reloads the list from offset 0; every other
        // result is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 4) {
            refreshList();
            return;
        }

    }
}
