/*
 * Shows a check-in ranking for one check-in of a lecture as a dialog. The user's rank and the
 * total come from the arguments and are shown directly, while the records are fetched page by
 * page. loadCheckins sends the current offset and appends the returned page. It then marks
 * load-more as complete or ended according to has_more, and stores next_offset for the next
 * request. The first page is requested in onViewCreated, and later pages come from the adapter's
 * load-more listener or from tapping the empty view.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.classroom.adapter.CheckinAdapter;
import com.calvonia.classroom.model.CheckinListInfo;
import com.calvonia.classroom.model.CheckinModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.util.image.ImageUtil;
import com.widget.LoadMoreView2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Note：签到排行榜
 */
public class CheckInFragment extends BaseDialogFragment {

    /**
     * Read from the arguments in onCreate. A missing key yields 0.
     */
    private int lectureId = 0;
    private int checkinId = 0;

    private LinearLayout rootLayout;
    private RecyclerView recyclerView;
    private CheckinAdapter adapter;

    /**
     * Paging cursor. It starts at 0 and is replaced by the server's next_offset after each
     * successful page. The value is sent back as-is.
     */
    private double offset = 0;
    private ArrayList<CheckinModel> records = new ArrayList<>();

    public static CheckInFragment newInstance(int lectureId, int checkinId, String rank, String sum) {
        Bundle args = new Bundle();
        CheckInFragment fragment = new CheckInFragment();
        args.putInt("lecture_id", lectureId);
        args.putInt("checkin_id", checkinId);
        args.putString("rank", rank);
        args.putString("sum", sum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lectureId = getArguments().getInt("lecture_id");
        checkinId = getArguments().getInt("checkin_id");

        setStyle(STYLE_NO_TITLE, R.style.base_classroom_checkin_dialog_fragment_style);
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in, container, false);
        rootLayout = view.findViewById(R.id.root);
        // The background drawable is released again in onDestroy.
        rootLayout.setBackground(ImageUtil.loadDrawable(getContext(), R.drawable.bg_checkin));

        TextView rank = view.findViewById(R.id.rank);
        rank.setText(getArguments().getString("rank"));

        TextView sum = view.findViewById(R.id.sum);
        // The checkin_sum format string receives the "sum" argument as its value.
        sum.setText(String.format(getString(R.string.checkin_sum), getArguments().getString("sum")));

        TextView ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(v -> dismiss());

        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The cast requires the layout's RecyclerView to already carry a GridLayoutManager. This
        // call only changes its column count to 3.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(3);
        adapter = new CheckinAdapter(records);
        View emptyView = inflater.inflate(R.layout.empty_data_view, null);
        emptyView.setOnClickListener(v -> loadCheckins());
        adapter.setEmptyView(emptyView);
        // Lets the empty view show even when a header is present.
        adapter.setHeaderAndEmpty(true);
        adapter.setLoadMoreView(new LoadMoreView2(LoadMoreView2.TYPE_END_GONE));
        // Fires when the list is scrolled to its end and calls loadCheckins with the stored
        // offset.
        adapter.setOnLoadMoreListener(() -> loadCheckins(), recyclerView);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadCheckins();
    }

    private void loadCheckins() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("offset", offset);
        ApiService.getInstance().getCheckinList(lectureId, checkinId, params)
                .subscribe(new LoadingObserver<CheckinListInfo>(getContext(), false) {
                    @Override
                    protected void onResult(CheckinListInfo info) {
                        // For example, has_more true calls loadMoreComplete, so the next scroll to
                        // the end asks again. False calls loadMoreEnd, which stops further
                        // requests.
                        adapter.addData(info.getRecords());
                        if (info.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                        // The offset advances only on success. After a failure it is left as it
                        // was, so a retry requests the same page.
                        offset = info.getNext_offset();
                    }

                    @Override
                    protected void onFailure(ApiException ex) {
                        super.onFailure(ex);
                        // Puts the load-more footer into its failed state after the base class has
                        // handled the error.
                        adapter.loadMoreFail();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the background drawable set in onCreateView once the fragment is destroyed.
        rootLayout.setBackground(null);
    }
}
