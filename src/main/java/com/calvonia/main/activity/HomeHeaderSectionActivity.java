/*
 * Shows a recommendation zone picked by the string resource id passed in the intent, and that id
 * is also the toolbar title. The quality zone gets a two-column grid and the free zone a
 * single-column list. onCreate compares the id with the two zone titles, then builds the toolbar
 * and the RecyclerView, and loadRecommends appends the fetched recommendations to the adapter over
 * recommendModels. A tap opens a channel page in the quality zone; elsewhere it opens a lecture
 * page chosen by lecture mode.
 */
package com.calvonia.main.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.adapter.HomeRecommendAdapter;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.order.model.Recommends;
import com.util.display.ScreenUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;

import es.dmoral.toasty.Toasty;

public class HomeHeaderSectionActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    /**
     * stringId must be R.string.quality_zone or R.string.free_zone; any other id only shows a
     * retry toast.
     */
    public static Intent newIntent(Context context, int stringId) {
        Intent intent = new Intent(context, HomeHeaderSectionActivity.class);
        intent.putExtra("stringId", stringId);
        return intent;
    }

    private int sectionTitleId;
    private RecyclerView recyclerView;
    private HomeRecommendAdapter adapter;
    private ArrayList<RecommendModel> recommendModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_header_section);
        // A missing extra yields 0, which matches neither zone and falls through to the retry
        // toast.
        sectionTitleId = getIntent().getIntExtra("stringId", 0);
        if (sectionTitleId == R.string.quality_zone) {
            setUpToolbar(sectionTitleId);
            loadRecommends("quality_zone");
            setUpRecyclerView(true);
        } else if (sectionTitleId == R.string.free_zone) {
            setUpToolbar(sectionTitleId);
            setUpRecyclerView(false);
            loadRecommends("free_zone");
        } else {
            Toasty.a(this, getString(R.string.retry)).show();
        }
    }

    /**
     * Grid mode uses two spans with 5 dp spacing between cells. List mode uses one vertical column
     * whose dividers are transparent and have no end inset.
     */
    private void setUpRecyclerView(boolean isGridModel) {
        recyclerView = findView(com.shifang.edu.R.id.recyclerView);
        adapter = new HomeRecommendAdapter(recommendModels, isGridModel);
        adapter.setOnItemClickListener(this);
        RecyclerView.LayoutManager layoutManager;
        if (isGridModel) {
            layoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(2, ScreenUtil.dp2px(5.0F), false));
        } else {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            DecorationStyle decorationStyle = new DecorationStyle();
            decorationStyle.endInset = 0;
            decorationStyle.dividerColor = R.color.transparent;
            decorationStyle.orientation = RecyclerView.VERTICAL;
            recyclerView.addItemDecoration(SimpleItemDecoration.create(this, decorationStyle));
        }
        recyclerView.setAdapter(adapter);
    }

    private void setUpToolbar(int title) {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.titleRes = title;
        toolbarConfig.showBackButton = true;
        setToolBar(R.id.toolbar, toolbarConfig);
    }

    /**
     * The type string is the request's only parameter. On success the returned recommendations go
     * after any items already in the adapter; on failure nothing is added here.
     */
    private void loadRecommends(String type) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        ApiService.getInstance().getRecommends(params).subscribe(new ToastDialogObserver<Recommends>(this) {
            @Override
            protected void onResult(Recommends value) {
                adapter.addData(value.getRecommends());
            }

            @Override
            protected void onFailure(ApiException e) {
            }
        });
    }

    /**
     * Every quality-zone item opens ChannelDetailActivity with the jx invite params and stops
     * there. Other items go by lecture mode: "default" or "live_v" opens LectureDetailActivity,
     * and any other value, null included, opens RecordLectureDetailActivity, both with the index
     * invite params. The item's type is not checked here.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, android.view.View view, int position) {
        // This reads the same list the adapter was built on, and a null entry is ignored.
        RecommendModel model = recommendModels.get(position);
        if (model == null) return;
        if (sectionTitleId == R.string.quality_zone) {
            ChannelDetailActivity.start(this,
                    model.getId(), InviteParamsUtil.jxInviteParams());
            return;
        }
        if (!"default".equals(model.getLecture_mode()) && !"live_v".equals(model.getLecture_mode())) {
            RecordLectureDetailActivity.start(
                    this,
                    model.getId(),
                    InviteParamsUtil.indexInviteParams());
        } else {
            LectureDetailActivity.start(
                    this,
                    model.getId(),
                    InviteParamsUtil.indexInviteParams());
        }

    }
}
