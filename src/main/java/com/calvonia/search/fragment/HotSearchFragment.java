/*
 * Shows the search landing page: a two-column grid of recommended channels with headers above it.
 * onViewCreated fires two independent requests. The first fills hotWords and adds a flow-layout
 * header of them at index 0 with the title header at index 1, or adds only the title header when
 * there are no words. The second requests six channels and appends them to the grid. Tapping a hot
 * word posts event 770 with that word, and tapping a channel opens its detail screen.
 */
package com.calvonia.search.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.MultipleItem;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.adapter.RecommendAdapter;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.order.model.Recommends;
import com.calvonia.search.model.SearchResultModel;
import com.util.display.ScreenUtil;
import com.widget.FlowLayout;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class HotSearchFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private RecommendAdapter recommendAdapter;
    private View headerView;
    private ArrayList<String> hotWords = new ArrayList<>();
    private ArrayList<MultipleItem> recommendList = new ArrayList<>();

    public HotSearchFragment() {
        setContainerId(R.id.search_content_layout);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_search, container, false);

        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);
        // The title header is built once here and attached only when the hot-word response
        // arrives.
        headerView = createTitleHeader(inflater);
        recommendAdapter = new RecommendAdapter(recommendList, false);
        recommendAdapter.setOnItemClickListener(this);
        // The decoration's span count of 2 matches the GridLayoutManager, so spacing lines up with
        // the columns.
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(2, ScreenUtil.dp2px(10.0F), true));
        recyclerView.setAdapter(recommendAdapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadHotWords();
        loadRecommends();
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    private void loadHotWords() {
        HashMap<String, Object> param = new HashMap<>();
        // Sent with an empty parameter map; only the recommends part of the response is read.
        ApiService.getInstance().searchLectures(param)
                .subscribe(new ToastDialogObserver<SearchResultModel>(getContext()) {
                    @Override
                    protected void onSuccess(SearchResultModel result) {
                        // With no words the flow header is skipped, but the title header still
                        // heads the grid.
                        if (result == null || result.getRecommends() == null || result.getRecommends().size() == 0) {
                            recommendAdapter.addHeaderView(headerView);
                            return;
                        }
                        int size = result.getRecommends().size();
                        for (int i = 0; i < size; i++) {
                            // Every recommends entry must be a HotSearchModel, or the implicit cast throws
                            // ClassCastException.
                            hotWords.add(result.getRecommends().get(i).getWord());
                        }
                        // Explicit indexes keep the hot words above the title whatever order the
                        // headers are built in; hotWords must be filled before
                        // createHotWordsHeader reads it.
                        recommendAdapter.addHeaderView(createHotWordsHeader(), 0);
                        recommendAdapter.addHeaderView(headerView, 1);
                    }

                    @Override
                    protected void onFailure(ApiException error) {
                    }
                });
    }

    private void loadRecommends() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("limit", 6);
        ApiService.getInstance().getRecommendsV2(param)
                .subscribe(new ToastDialogObserver<Recommends>(getContext()) {
                    @Override
                    protected void onSuccess(Recommends recommends) {
                        // Channels are appended after any headers already attached.
                        recommendAdapter.addData(recommends.getChannels());
                    }

                    @Override
                    protected void onFailure(ApiException error) {

                    }
                });
    }

    private View createHotWordsHeader() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.header_search_hot_words, null);
        FlowLayout flowLayout = view.findViewById(R.id.flowLayout);
        flowLayout.setData(hotWords, keyword -> EventBus.getDefault().post(new TaggedValueSlot(770, keyword)));
        return view;
    }

    private View createTitleHeader(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_title_with_no_img, null);
        TextView tv = view.findViewById(R.id.title);
        tv.setText(R.string.hot_search);
        return view;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A null item is ignored; otherwise the channel id and inviter parameters open
        // ChannelDetailActivity.
        RecommendModel item = (RecommendModel) recommendAdapter.getItem(position);
        if (item == null) return;
        ChannelDetailActivity.start(getContext(), item.getId(), InviteParamsUtil.inviterParamsTwo());
    }
}
