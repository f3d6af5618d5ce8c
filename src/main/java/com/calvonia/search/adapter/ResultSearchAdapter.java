/*
 * Renders the search result page as one list of section titles and section bodies, with each
 * model's layout type choosing its layout. Types 1 to 3 are bodies: each holds a nested
 * RecyclerView showing at most three live rooms, channels or lectures. Types 4 to 6 are the titles
 * for those same sections. Each body bind builds a fresh child adapter, wires its row clicks to
 * the matching detail screen, and fills it from a per-section list that is cleared first. Tapping
 * More on a title opens the full result screen for that section and keyword.
 */
package com.calvonia.search.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.search.activity.SearchMoreResultActivity;
import com.calvonia.search.model.SearchDetailModel;
import com.calvonia.search.model.SearchResultModel;
import com.util.display.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class ResultSearchAdapter extends WeikeQuickAdapter<SearchResultModel, BaseViewHolder> {
    /**
     * These lists are reused across binds, one per section, and each bind clears its list before
     * copying in up to three records. A list therefore only holds the records from the latest bind
     * of that section.
     */
    private ArrayList<SearchDetailModel> liveroomResults;
    private ArrayList<SearchDetailModel> channelResults;
    private ArrayList<SearchDetailModel> lectureResults;

    public ResultSearchAdapter(@Nullable List<SearchResultModel> data) {
        super(data);
        liveroomResults = new ArrayList<>();
        channelResults = new ArrayList<>();
        lectureResults = new ArrayList<>();
        // The model's own layout type, not its position, decides which layout is inflated and
        // which bind branch runs.
        setMultiTypeDelegate(new MultiTypeDelegate<SearchResultModel>() {
            @Override
            protected int getItemType(SearchResultModel item) {
                return layoutTypeOf(item);
            }

            protected int layoutTypeOf(SearchResultModel item) {
                return item.getLayoutType();
            }
        });

        // Bodies (1 to 3) share one recycler layout and titles (4 to 6) share one title layout. A
        // layout type outside 1 to 6 has no registered layout.
        getMultiTypeDelegate()
                .registerItemType(1, R.layout.item_search_recycler)
                .registerItemType(2, R.layout.item_search_recycler)
                .registerItemType(3, R.layout.item_search_recycler)
                .registerItemType(4, R.layout.item_search_title)
                .registerItemType(5, R.layout.item_search_title)
                .registerItemType(6, R.layout.item_search_title);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchResultModel item) {
        bindResult(helper, item);
    }

    /*
     **
     * 搜索结果的渲染
     */
    protected void bindResult(BaseViewHolder helper, SearchResultModel item) {
        // Dispatches on the view type the delegate produced. A type outside 1 to 6 matches no case
        // and leaves the row unbound.
        switch (helper.getItemViewType()) {
            case 1:
                bindLiveroomList(helper, item);
                break;
            case 2:
                bindChannelList(helper, item);
                break;
            case 3:
                bindLectureList(helper, item);
                break;
            case 4:
                bindSectionTitle(helper, item, 4);
                break;
            case 5:
                bindSectionTitle(helper, item, 5);
                break;
            case 6:
                bindSectionTitle(helper, item, 6);
                break;
        }
    }

    /*
     **
     * 直播室列表的渲染
     */
    private void bindLiveroomList(BaseViewHolder helper, final SearchResultModel item) {
        RecyclerView recyclerView = helper.getView(com.shifang.edu.R.id.recyclerView);
        ArrayList<SearchDetailModel> listBeans = new ArrayList<>();
        // Live rooms use a three-column grid, so the cap of three records fills at most one row.
        final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Holders are recycled, so the same RecyclerView can be bound many times. Adding the
        // spacing only when no decoration exists stops it from stacking on every rebind.
        int decorationCount = recyclerView.getItemDecorationCount();
        if (decorationCount == 0) {
            recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3, ScreenUtil.dp2px(10.0F), false));
        }

        // A new child adapter is created on every bind, so the click listener below always reads
        // from the adapter that is actually attached.
        final ResultSearchLiveroomAdapter liveroomAdapter = new ResultSearchLiveroomAdapter(listBeans);
        liveroomAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SearchDetailModel recordListBean = liveroomAdapter.getItem(position);
                if (recordListBean == null) {
                    return;
                }
                // Invite parameters go to the detail screen only for records flagged is_adsense;
                // otherwise null is passed.
                LiveroomDetailActivity.start(mContext, recordListBean.getId(), recordListBean.isIs_adsense() ? InviteParamsUtil.inviterParamsOne():null);
            }
        });
        // Clearing first matters because this list outlives the bind. Without it, records from an
        // earlier bind would be added again.
        liveroomResults.clear();
        // Caps the section at three records: 5 records gives size 3, 2 gives 2, and 0 leaves the
        // nested list empty. getRecords() must be non-null here.
        int size = item.getRecords().size() <= 3 ? item.getRecords().size() : 3;
        for (int i = 0; i < size; i++) {
            liveroomResults.add(item.getRecords().get(i));
        }
        // The data is filled before the adapter is attached, so the first layout already shows the
        // rows.
        liveroomAdapter.addData(liveroomResults);
        recyclerView.setAdapter(liveroomAdapter);

    }

    /*
     **
     * 专辑列表的渲染
     */
    private void bindChannelList(BaseViewHolder helper, final SearchResultModel item) {
        RecyclerView recyclerView = helper.getView(com.shifang.edu.R.id.recyclerView);
        ArrayList<SearchDetailModel> listBeans = new ArrayList<>();
        // Channels use a vertical list with a divider decoration instead of the live room grid.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Same guard as the live room list: the divider is added only once per recycled view.
        int decorationCount = recyclerView.getItemDecorationCount();
        if (decorationCount == 0) {
            recyclerView.addItemDecoration(SimpleItemDecoration.create(mContext, new DecorationStyle()));
        }

        final ResultSearchChannelAdapter channelAdapter = new ResultSearchChannelAdapter(listBeans);
        channelAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SearchDetailModel recordListBean = channelAdapter.getItem(position);
                if (recordListBean == null) {
                    return;
                }
                // Same adsense rule as live rooms: invite parameters are passed only when
                // is_adsense is set.
                ChannelDetailActivity.start(mContext, recordListBean.getId(), recordListBean.isIs_adsense() ? InviteParamsUtil.inviterParamsOne():null);
            }
        });
        channelResults.clear();
        // Same three-record cap as the live room section, after clearing the shared list.
        int size = item.getRecords().size() <= 3 ? item.getRecords().size() : 3;
        for (int i = 0; i < size; i++) {
            channelResults.add(item.getRecords().get(i));
        }
        channelAdapter.addData(channelResults);
        recyclerView.setAdapter(channelAdapter);

    }

    /*
     **
     * 单品列表的渲染
     */
    private void bindLectureList(BaseViewHolder helper, final SearchResultModel item) {
        RecyclerView recyclerView = helper.getView(com.shifang.edu.R.id.recyclerView);
        ArrayList<SearchDetailModel> listBeans = new ArrayList<>();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        int decorationCount = recyclerView.getItemDecorationCount();
        if (decorationCount == 0) {
            recyclerView.addItemDecoration(SimpleItemDecoration.create(mContext, new DecorationStyle()));
        }

        final ResultSearchLectureAdapter lectureAdapter = new ResultSearchLectureAdapter(listBeans);
        lectureAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SearchDetailModel lectureListBean = lectureAdapter.getItem(position);
                if (lectureListBean == null) {
                    return;
                }
                // Modes "default" and "live_v" open the live lecture detail. Any other mode,
                // including null, opens the recorded lecture detail, because equals on the literal
                // returns false for null.
                if ("default".equals(lectureListBean.getLecture_mode()) || "live_v".equals(lectureListBean.getLecture_mode())) {
                    LectureDetailActivity.start(mContext, lectureListBean.getId(), lectureListBean.isIs_adsense() ? InviteParamsUtil.inviterParamsOne():null);
                } else {
                    RecordLectureDetailActivity.start(mContext, lectureListBean.getId(), lectureListBean.isIs_adsense() ? InviteParamsUtil.inviterParamsOne():null);
                }
            }
        });
        lectureResults.clear();
        // Same three-record cap and clearing as the other two sections.
        int size = item.getRecords().size() <= 3 ? item.getRecords().size() : 3;
        for (int i = 0; i < size; i++) {
            lectureResults.add(item.getRecords().get(i));
        }
        lectureAdapter.addData(lectureResults);
        recyclerView.setAdapter(lectureAdapter);

    }

    /*
     **
     * 分组标题的渲染
     */
    private void bindSectionTitle(BaseViewHolder helper, final SearchResultModel item, final int sectionType) {
        // The More button is visible only when has_more is true; otherwise it is set to GONE.
        helper.setGone(R.id.checkMore, item.isHas_more());
        // Section type picks the title: 4 is live room, 5 is channel and 6 is lecture. Any other
        // value leaves the title text unchanged.
        switch (sectionType) {
            case 4:
                helper.setText(R.id.title, getStringRes(R.string.liveroom));
                break;
            case 5:
                helper.setText(R.id.title, getStringRes(R.string.channel));
                break;
            case 6:
                helper.setText(R.id.title, getStringRes(R.string.lecture));
                break;
        }

        // The listener captures the section type and keyword so the full result screen opens on
        // the same section and query. Each rebind replaces the listener set earlier on this view.
        helper.getView(R.id.checkMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(SearchMoreResultActivity.newIntent(mContext, sectionType, item.getKeyword()));
            }
        });
    }
}
