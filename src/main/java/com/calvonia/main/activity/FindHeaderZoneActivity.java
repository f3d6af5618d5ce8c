/*
 * Shows one recommendation zone chosen by a host string in the starting intent. "qualityzone" gets
 * a two-column grid and "freezone" a single-column list. Any other value only shows a retry toast,
 * with no list and no request. onCreate picks the toolbar title and the request type,
 * setUpRecyclerView builds the adapter over recommendModels, and loadRecommends appends the
 * server's recommendations to that adapter. A tap opens a channel or lecture detail page, chosen
 * by the host and by the item's type and lecture mode.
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

public class FindHeaderZoneActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {


    /**
     * The host extra must be "qualityzone" or "freezone" for onCreate to show a zone.
     */
    public static Intent newIntent(Context context, String host) {
        Intent intent = new Intent(context, FindHeaderZoneActivity.class);
        intent.putExtra("host", host);
        return intent;
    }

    private String host;
    private RecyclerView recyclerView;
    private HomeRecommendAdapter adapter;
    /**
     * The adapter is built over this list, and onItemClick reads the tapped item from it by
     * position.
     */
    private ArrayList<RecommendModel> recommendModels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_header_section);
        host = getIntent().getStringExtra("host");
        switch (host){
            case "qualityzone":
                setUpToolbar(R.string.quality_zone);
                loadRecommends("quality_zone");
                setUpRecyclerView(true);
                break;
            case "freezone":
                setUpToolbar(R.string.free_zone);
                setUpRecyclerView(false);
                loadRecommends("free_zone");
                break;
            // An unknown host sets up neither a toolbar title nor a list, and no request is sent.
            default:
                Toasty.a(this, getString(R.string.retry)).show();
                break;
        }
    }

    @Override
    public android.view.View getWillScrollView() {
        return recyclerView;
    }

    /**
     * isGridModel is passed to the adapter and also picks the layout: either two spans with 5 dp
     * spacing, or one vertical column with transparent dividers and no end inset.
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
     * Sends the type ("quality_zone" or "free_zone") as the only parameter. On success the
     * returned list is appended to the adapter's items; a failure adds nothing here.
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
     * Rules are checked in order. In the quality zone every item opens ChannelDetailActivity with
     * inviter params. Elsewhere an item of type "channel" opens it with no params. A lecture mode
     * of "default" or "live_v" opens LectureDetailActivity, and any other mode, null included,
     * opens RecordLectureDetailActivity. Example: a free-zone item of type "lecture" with mode
     * "video" goes to the recorded page.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, android.view.View view, int position) {
        RecommendModel model = recommendModels.get(position);
        if (model == null) return;
        if ("qualityzone".equals(host)) {
            ChannelDetailActivity.start(this,model.getId(), InviteParamsUtil.buildInviterParams(44813585));
            return;
        }
        if ("channel".equals(model.getType())) {
            ChannelDetailActivity.start(this,
                    model.getId());
        } else if (!"default".equals(model.getLecture_mode()) && !"live_v".equals(model.getLecture_mode())) {
            RecordLectureDetailActivity.start(
                    this,
                    model.getId(),
                    InviteParamsUtil.buildInviterParams(46974047));
        } else {
            LectureDetailActivity.start(
                    this,
                    model.getId(),
                    InviteParamsUtil.buildInviterParams(46974047));
        }
    }
}
