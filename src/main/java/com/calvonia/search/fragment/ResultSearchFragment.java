/*
 * Shows search results for a keyword in up to three sections. After a 500 ms pause, search sends
 * three requests with a limit of 3 each: live rooms, channels and lectures. Each response or
 * failure goes into its own slot and sets its done flag. Only when all three flags are set is the
 * shared results list rebuilt, as a header row plus a records row for each non-empty section, and
 * handed to the adapter. searchRound ties every delayed task and response to the search that
 * started it, so late work for an older keyword is dropped.
 */
package com.calvonia.search.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.search.adapter.ResultSearchAdapter;
import com.calvonia.search.model.SearchResultModel;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索结果展示 Fragment
 */
public class ResultSearchFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ResultSearchAdapter adapter;
    private String keyword;

    private SearchResultModel liveRoomResult;
    private SearchResultModel channelResult;
    private SearchResultModel lectureResult;

    /**
     * Same list instance the adapter is built with in onCreateView; each search clears and refills
     * it in place, two rows per non-empty section.
     */
    private ArrayList<SearchResultModel> results = new ArrayList<>();

    /**
     * Despite their names, these flags turn true once the matching request has finished, whether
     * by result or failure; hasAllResults needs all three, and search resets them before sending
     * new requests.
     */
    private boolean isRequestLoadingRoom = false;
    private boolean isRequestLoadingChannel = false;
    private boolean isRequestLoadingLecture = false;

    /**
     * Incremented by each search call that passes the repeat check; a delayed task or response
     * holding a different number belongs to an older search and is ignored.
     */
    private int searchRound = 0;

    public ResultSearchFragment() {
        setContainerId(R.id.search_content_layout);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_result_search, container, false);
        this.recyclerView = root.findViewById(com.shifang.edu.R.id.recyclerView);

        adapter = new ResultSearchAdapter(results);

        // The adapter shows this view while results is empty; its message is set to the no-result
        // string.
        View emptyView = inflater.inflate(R.layout.empty_data_view, null);
        TextView msg = emptyView.findViewById(R.id.message);
        msg.setText(R.string.no_search_result);
        adapter.setEmptyView(emptyView);

        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    public void search(String keyword) {
        // A repeat of the stored keyword does nothing. The keyword is stored before the delay, so
        // retyping the same term while its search is still pending is also ignored. The first call
        // compares against null and always proceeds.
        if (keyword.equals(this.keyword)) {
            return;
        }
        this.keyword = keyword;
        final int round = ++searchRound;

        // Debounce: typing "a" and then "ab" 200 ms later gives rounds 1 and 2. When round 1's
        // task runs at 500 ms, searchRound is already 2, so only the "ab" task sends requests.
        getHandler().postDelayed(() -> {
            if (round != searchRound) {
                return;
            }
            recyclerView.stopScroll();
            // Old rows and done flags are reset before any new response can arrive; the adapter
            // shares this list but is only notified after all three new responses are in.
            results.clear();
            isRequestLoadingRoom = false;
            isRequestLoadingChannel = false;
            isRequestLoadingLecture = false;
            requestSearch(1, keyword, 3);
            requestSearch(2, keyword, 3);
            requestSearch(3, keyword, 3);
        }, 500);
    }


    private void requestSearch(final int type, final String query, int limit) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("q", query);
        map.put("limit", limit);

        // A type outside 1 to 3 sends no type parameter.
        switch (type) {
            case 1: {
                map.put("type", "liveroom");
                break;
            }
            case 2: {
                map.put("type", "channel");
                break;
            }
            case 3: {
                map.put("type", "lecture");
                break;
            }
        }
        // Captured at send time so that onResult and onFailure can discard responses once a newer
        // search has started.
        final int round = searchRound;
        ApiService.getInstance().searchLecturesV2(map).subscribe(new LoadingObserver<SearchResultModel>(
                getActivity(), true, false) {
            @Override
            protected void onResult(SearchResultModel data) {
                if (round != searchRound) {
                    return;
                }
                switch (type) {
                    case 1: {
                        isRequestLoadingRoom = true;
                        liveRoomResult = data;
                        break;
                    }
                    case 2: {
                        isRequestLoadingChannel = true;
                        channelResult = data;
                        break;
                    }
                    case 3: {
                        isRequestLoadingLecture = true;
                        lectureResult = data;
                        break;
                    }
                }

                onResultLoaded(type, query);
            }

            @Override
            protected void onFailure(ApiException ex) {
                super.onFailure(ex);
                if (round != searchRound) {
                    return;
                }
                // A failure counts as finished with no data, so the other two sections can still
                // be shown.
                switch (type) {
                    case 1: {
                        isRequestLoadingRoom = true;
                        liveRoomResult = null;
                        break;
                    }
                    case 2: {
                        isRequestLoadingChannel = true;
                        channelResult = null;
                        break;
                    }
                    case 3: {
                        isRequestLoadingLecture = true;
                        lectureResult = null;
                        break;
                    }
                }
                onResultLoaded(type, query);

                // The error toast appears only when this failure is the last of the three
                // responses. If the lecture request fails first and the other two then succeed, no
                // toast is shown.
                if (hasAllResults()) {
                    ToastUtil.showError(getActivity(), ex.getMsg(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private boolean hasAllResults() {
        return isRequestLoadingRoom && isRequestLoadingChannel && isRequestLoadingLecture;
    }

    /**
     * All three types take the same path, and any other type does nothing; nothing is appended
     * until every request has finished, so the list is built once per search.
     */
    private void onResultLoaded(int type, String keyword) {
        switch (type) {
            case 1:
            case 2:
            case 3: {
                if (!hasAllResults()) {
                    return;
                }
                appendResults(keyword);
                refreshList();
            }
        }
    }

    /**
     * Display order is channels, lectures, live rooms, whatever order the responses arrived in.
     */
    private void appendResults(String keyword) {
        appendChannels(keyword);
        appendLectures(keyword);
        appendLiveRooms(keyword);
    }

    private void appendLiveRooms(String keyword) {
        // Skipped when the response is null (failed) or has no records. Otherwise this adds a
        // header row of layout type 4 carrying has_more and the keyword, then the response object
        // itself relabelled as layout type 1.
        if (liveRoomResult != null && liveRoomResult.getRecords() != null
                && !liveRoomResult.getRecords().isEmpty()) {
            // section header
            SearchResultModel head = new SearchResultModel();
            head.setHas_more(liveRoomResult.isHas_more());
            head.setLayoutType(4);
            head.setKeyword(keyword);
            results.add(head);

            // section records
            liveRoomResult.setLayoutType(1);
            results.add(liveRoomResult);
        }
    }

    private void appendChannels(String keyword) {
        // Same shape as appendLiveRooms, with header layout type 5 and records layout type 2.
        if (channelResult != null && channelResult.getRecords() != null && !channelResult.getRecords().isEmpty()) {
            // section header
            SearchResultModel head = new SearchResultModel();
            head.setHas_more(channelResult.isHas_more());
            head.setLayoutType(5);
            head.setKeyword(keyword);
            results.add(head);

            // section records
            channelResult.setLayoutType(2);
            results.add(channelResult);
        }
    }

    private void appendLectures(String keyword) {
        // Header layout type 6, records layout type 3.
        if (lectureResult != null && lectureResult.getRecords() != null && !lectureResult.getRecords().isEmpty()) {
            // section header
            SearchResultModel head = new SearchResultModel();
            head.setHas_more(lectureResult.isHas_more());
            head.setLayoutType(6);
            head.setKeyword(keyword);
            results.add(head);

            // section records
            lectureResult.setLayoutType(3);
            results.add(lectureResult);
        }
    }

    private void refreshList() {
        // When every section was missing or empty, the adapter is only notified and shows its
        // empty view; otherwise the list is passed in through setNewData.
        if (results == null || results.isEmpty()) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.setNewData(results);
        }
    }
}
