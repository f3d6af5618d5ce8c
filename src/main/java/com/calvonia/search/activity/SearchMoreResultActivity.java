/*
 * Shows a paged list of search results of one kind (type 4, 5 or 6) for a keyword passed in
 * through the intent. onCreate reads type and keyword, titles the toolbar, builds the list and
 * adapter, then loads the first page. Each request asks for 20 records from the stored offset and
 * appends them. The response's next_offset becomes the offset for the adapter's next load-more
 * call. Tapping a record opens the detail screen that matches the type.
 */
package com.calvonia.search.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.search.adapter.ResultSearchMoreAdapter;
import com.calvonia.search.model.SearchDetailModel;
import com.calvonia.search.model.SearchResultModel;
import com.widget.LoadMoreView2;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMoreResultActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private ArrayList<SearchDetailModel> data = new ArrayList<>();
    private RecyclerView recyclerView;
    private ResultSearchMoreAdapter adapter;

    private int type;
    private String keyWord;
    private int offset;

    /**
     * The extra keys "type" and "keyWord" must match the ones onCreate reads.
     */
    public static Intent newIntent(Context context, int type, String keyWord) {
        Intent intent = new Intent(context, SearchMoreResultActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("keyWord", keyWord);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recent_lecture_list);
        // A missing type becomes 0, which matches no case: the toolbar gets no title, the request
        // gets no type parameter and item taps do nothing.
        type = getIntent().getIntExtra("type", 0);
        keyWord = getIntent().getStringExtra("keyWord");
        setupToolbar(type);
        // initRecyclerView must run before initAdapter because the load-more listener and
        // setAdapter use recyclerView; offset is still 0 for the first loadNextPage.
        initRecyclerView();
        initAdapter(type);
        loadNextPage();
    }

    private void setupToolbar(int type) {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.navigationEnabled = true;
        toolbarConfig.navigationIconRes = R.drawable.ic_back_light;
        switch (type) {
            case 6:
                toolbarConfig.titleRes = R.string.lecture;
                break;
            case 5:
                toolbarConfig.titleRes = R.string.channel;
                break;
            case 4:
                toolbarConfig.titleRes = R.string.liveroom;
                break;
        }
        setToolBar(R.id.toolbar, toolbarConfig);
    }

    private void initRecyclerView() {
        SwipeRefreshLayout swipeRefresh = findView(com.shifang.edu.R.id.swipe_refresh_layout);
        // Pull-to-refresh is turned off, so pages only come from load-more.
        swipeRefresh.setEnabled(false);

        recyclerView = findViewById(com.shifang.edu.R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        DecorationStyle drawableDivider = new DecorationStyle();
        recyclerView.addItemDecoration(SimpleItemDecoration.create(this, drawableDivider));
    }

    private void initAdapter(int type) {
        adapter = new ResultSearchMoreAdapter(type, data);
        adapter.setOnItemClickListener(this);
        View emptyView = getLayoutInflater().inflate(R.layout.empty_data_view_go_main, null);
        adapter.setEmptyView(emptyView);
        adapter.setHeaderAndEmpty(true);
        adapter.setLoadMoreView(new LoadMoreView2());
        // The adapter calls loadNextPage again when the list is scrolled to its load-more footer,
        // until loadMoreEnd is reported.
        adapter.setOnLoadMoreListener(() -> loadNextPage(), recyclerView);
        recyclerView.setAdapter(adapter);
    }

    /**
     * For example, the first call sends offset 0 and limit 20; if the response gives next_offset
     * 20, the next call sends offset 20.
     */
    private void loadNextPage() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("q", keyWord);
        params.put("limit", 20);
        params.put("offset", offset);
        switch (type) {
            case 6:
                params.put("type", "lecture");
                break;
            case 5:
                params.put("type", "channel");
                break;
            case 4:
                params.put("type", "liveroom");
                break;
        }
        ApiService.getInstance()
                .searchLecturesV2(params)
                .subscribe(new LoadingObserver<SearchResultModel>(this) {
                    @Override
                    protected void onResult(SearchResultModel result) {
                        adapter.addData(result.getRecords());
                        // has_more decides whether load-more may fire again (loadMoreComplete) or
                        // stops for good (loadMoreEnd).
                        if (result.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                        // offset is only advanced on success; after a failure it stays the same,
                        // so the next load-more asks for the same page again.
                        offset = result.getNext_offset();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        // loadMoreFail runs after the base observer's own failure handling.
                        adapter.loadMoreFail();
                    }
                });
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The item is taken from the field adapter, not the parameter; a null item is ignored.
        SearchDetailModel detailModel = this.adapter.getItem(position);
        if (detailModel == null) {
            return;
        }
        switch (type) {
            case 4:
                // A record with is_adsense true gets inviter params from InviteParamsUtil; any
                // other record gets null.
                LiveroomDetailActivity.start(this, detailModel.getId(), detailModel.isIs_adsense() ? InviteParamsUtil
                        .inviterParamsOne() : null);
                break;
            case 5:
                ChannelDetailActivity.start(this, detailModel.getId(), detailModel.isIs_adsense() ? InviteParamsUtil
                        .inviterParamsOne() : null);
                break;
            case 6:
                // Lectures whose mode is "default" or "live_v" open LectureDetailActivity; any
                // other mode, null included, opens RecordLectureDetailActivity.
                if ("default".equals(detailModel.getLecture_mode()) || "live_v".equals(detailModel.getLecture_mode())) {
                    LectureDetailActivity.start(this, detailModel.getId(), detailModel.isIs_adsense() ? InviteParamsUtil
                            .inviterParamsOne() : null);
                } else {
                    RecordLectureDetailActivity.start(this, detailModel.getId(), detailModel.isIs_adsense() ?
                            InviteParamsUtil
                                    .inviterParamsOne() : null);
                }
                break;
        }
    }
}
