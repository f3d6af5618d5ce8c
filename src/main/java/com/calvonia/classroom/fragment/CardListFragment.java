/*
 * Lists one kind of recommended card (channel, lecture or live room) for a lecture and lets the
 * user pick one. The card type given at creation decides which of three adapters createContentView
 * builds, which "type" value loadCards requests, and which id field removeCard posts. loadCards
 * appends the server's items to the one live adapter. Tapping an item's action view posts that
 * item through sendCard. On success, the event is reported, the host activity is closed and the
 * classroom header is refreshed.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.classroom.adapter.ChannelCardAdapter;
import com.calvonia.classroom.adapter.LectureCardAdapter;
import com.calvonia.classroom.adapter.LiveroomCardAdapter;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.model.CardInfo;
import com.calvonia.classroom.model.Channel;
import com.calvonia.classroom.model.Lecture;
import com.calvonia.classroom.model.Liveroom;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.main.fragment.BaseHomeLectureFragment;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.observer.LoadingObserver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Note：课堂推荐栏管理列表
 */

public class CardListFragment extends BaseHomeLectureFragment implements BaseQuickAdapter.OnItemChildClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private ChannelCardAdapter channelAdapter;
    private LectureCardAdapter lectureAdapter;
    private LiveroomCardAdapter liveroomAdapter;

    private ArrayList<Channel> channels = new ArrayList<>();
    private ArrayList<Lecture> lectures = new ArrayList<>();
    private ArrayList<Liveroom> liverooms = new ArrayList<>();

    private int lectureId;
    /**
     * Values outside 1–3 build no adapter and send no "type" parameter.
     */
    private int cardType;   // 频道=1，课程=2，直播=3

    /**
     * Packs both values into the argument bundle so that onCreate can read them back, including
     * when the framework recreates the fragment.
     */
    public static CardListFragment newInstance(int lectureId, int cardType) {
        CardListFragment fragment = new CardListFragment();
        Bundle args = new Bundle();
        args.putInt("lectureId", lectureId);
        args.putInt("cardType", cardType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must exist, so the fragment has to be built through newInstance. A
        // missing key falls back to 0.
        lectureId = getArguments().getInt("lectureId", 0);
        cardType = getArguments().getInt("cardType", 0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.simple_swipe_refresh_recycler_view, container, false);
        // The empty view has no parent at inflation. Tapping it reruns loadData, which is the only
        // way to retry because pull-to-refresh is turned off below.
        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.empty_data_view, null);
        emptyView.setOnClickListener(v -> loadData());

        refreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        refreshLayout.setEnabled(false);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        SimpleItemDecoration sid = SimpleItemDecoration.create(getContext(), new DecorationStyle());
        recyclerView.addItemDecoration(sid);
        // Only the adapter matching cardType is created and the other two stay null. loadCards and
        // removeCard switch on the same value, so each of them touches only this adapter.
        switch (cardType) {
            case 1:
                channelAdapter = new ChannelCardAdapter(channels);
                channelAdapter.setOnItemChildClickListener(this);
                channelAdapter.setEmptyView(emptyView);
                // Load-more is off because a single getCard request returns the whole list.
                channelAdapter.setEnableLoadMore(false);
                recyclerView.setAdapter(channelAdapter);
                break;
            case 2:
                lectureAdapter = new LectureCardAdapter(lectures);
                lectureAdapter.setOnItemChildClickListener(this);
                lectureAdapter.setEmptyView(emptyView);
                lectureAdapter.setEnableLoadMore(false);
                recyclerView.setAdapter(lectureAdapter);
                break;
            case 3:
                liveroomAdapter = new LiveroomCardAdapter(liverooms);
                liveroomAdapter.setOnItemChildClickListener(this);
                liveroomAdapter.setEmptyView(emptyView);
                liveroomAdapter.setEnableLoadMore(false);
                recyclerView.setAdapter(liveroomAdapter);
                break;
        }
        return view;
    }

    @Override
    public void loadData() {
        loadCards();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Skips taps on positions with no item, such as stale positions.
        if (adapter.getItem(position) == null) {
            return;
        }
        switch (view.getId()) {
            // Only the item's action view acts. Other child views with click listeners are
            // ignored.
            case R.id.action:
                removeCard(position);
                break;
        }
    }

    private void loadCards() {
        // For example, cardType 2 sends {type: "lecture"} with the lecture id in the path call.
        HashMap<String, Object> params = new HashMap<>();
        switch (cardType) {
            case 1:
                params.put("type", "channel");
                break;
            case 2:
                params.put("type", "lecture");
                break;
            case 3:
                params.put("type", "liveroom");
                break;
        }
        ApiService.getInstance().getCard(lectureId, params)
                .subscribe(new LoadingObserver<CardInfo>(getContext(), false) {
                    @Override
                    protected void onResult(CardInfo model) {
                        switch (cardType) {
                            case 1:
                                // addData appends rather than replaces. The empty view, and so the
                                // retry tap, is only visible while the list is empty, so a retry
                                // fills an empty list.
                                channelAdapter.addData(model.getChannels());
                                break;
                            case 2:
                                lectureAdapter.addData(model.getLectures());
                                break;
                            case 3:
                                liveroomAdapter.addData(model.getLiverooms());
                                break;
                        }
                    }
                });
    }

    private void removeCard(final int position) {
        HashMap<String, Object> params = new HashMap<>();
        // Each request carries a timestamp taken from the server-time helper.
        params.put("ts", ServerTime.formatServerTime());
        switch (cardType) {
            case 1:
                params.put("type", "channel");
                // The item is read by adapter position. For example, cardType 1 at position 0
                // sends {ts, type: "channel", channel_id: id of the first channel}.
                Channel channel = channelAdapter.getItem(position);
                params.put("channel_id", channel.getId());
                break;
            case 2:
                params.put("type", "lecture");
                Lecture lecture = lectureAdapter.getItem(position);
                params.put("lecture_id", lecture.getId());
                break;
            case 3:
                params.put("type", "liveroom");
                Liveroom liveroom = liveroomAdapter.getItem(position);
                params.put("liveroom_id", liveroom.getId());
                break;
        }
        ApiService.getInstance().sendCard(lectureId, params)
                .subscribe(new LoadingObserver<Object>(getContext()) {
                    @Override
                    protected void onResult(Object result) {
                        // These steps run only after the server accepts the card: report the
                        // event, close the host screen, then refresh the classroom header.
                        LectureEventReporter.reportLecture(lectureId, "card");
                        getActivity().finish();
                        ClassroomHeaderHelper.refresh();
                    }
                });
    }
}
