/*
 * Builds one bottom sheet from a playlist layout, with the cache button hidden, a count line, and
 * a list whose adapter reports to this object. setLectures swaps the rows and recounts, while
 * setCurrentLectureId moves the mark and redraws without new data. The two can be called in either
 * order. showDialog asks the adapter where the marked row is each time it opens, so it follows the
 * latest list and id. Taps are passed on to the page's listener, which can be replaced without
 * rewiring the adapter.
 */
package com.calvonia.widget.dialog;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.lecture.adapter.RecordPagePlayListAdapter;
import com.calvonia.lecture.model.LectureInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the channel's lectures on the video page, the current one marked and
 * scrolled into view when opened. Built once in the constructor; setLectures and
 * setCurrentLectureId fill it, showDialog opens it. List clicks only go to the listener set with
 * setOnItemClickListener.
 */
public class RecordPagePlayListBottomSheetDialog implements BaseQuickAdapter.OnItemClickListener {

    private BottomSheetDialog bottomSheetDialog;
    private RecordPagePlayListAdapter adapter;
    /**
     * Kept as a field because showDialog scrolls it before each opening.
     */
    private RecyclerView recyclerView;
    private TextView lecturesCount;
    private Activity activity;
    /**
     * Stays -1 until setCurrentLectureId runs; getCurrentLectureId returns this stored value.
     */
    private int currentLectureId = -1;
    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public RecordPagePlayListBottomSheetDialog(Activity activity, List<BaseLectureModel> lectures,
                                               LectureInfoModel lectureInfo) {
        this.activity = activity;
        // buildDialog reads the activity field, so it must be assigned before this call.
        bottomSheetDialog = buildDialog(lectures, lectureInfo);
    }

    private BottomSheetDialog buildDialog(List<BaseLectureModel> lectures, LectureInfoModel lectureInfo) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.transparent_video_bottom_dialog_fragment_style);
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_global_player_play_list, null);
        lecturesCount = layout.findViewById(R.id.tv_lectures_count);
        layout.findViewById(R.id.tv_go_cache).setVisibility(View.GONE);
        recyclerView = layout.findViewById(com.shifang.edu.R.id.recycler_view);
        adapter = new RecordPagePlayListAdapter(lectures, lectureInfo);
        adapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(activity, new DecorationStyle()));
        recyclerView.setAdapter(adapter);
        layout.findViewById(R.id.cancel).setOnClickListener(v -> dismissDialog());
        updateCount();
        dialog.setContentView(layout);
        return dialog;
    }

    public void setLectures(List<BaseLectureModel> lectures) {
        // A null list becomes an empty one and a non-null list is copied; the stored current id is
        // left as it was.
        adapter.setNewData(lectures == null ? new ArrayList<>() : new ArrayList<>(lectures));
        updateCount();
    }

    /**
     * Marks the lecture with the given id as current; -1 marks none.
     */
    public void setCurrentLectureId(int lectureId) {
        currentLectureId = lectureId;
        adapter.setCurrentLectureId(lectureId);
        // Redraws every row, because only the mark changed and no new data was set to trigger a
        // refresh.
        adapter.notifyDataSetChanged();
    }

    public int getCurrentLectureId() {
        return currentLectureId;
    }

    private void updateCount() {
        lecturesCount.setText(activity.getResources()
                .getString(R.string.global_playerlecture_count, adapter.getData().size()));
    }

    public void showDialog() {
        if (bottomSheetDialog != null && !bottomSheetDialog.isShowing()) {
            // Read fresh at each opening; a negative position skips the scroll.
            int position = adapter.getCurrentPosition();
            if (position >= 0) {
                // Scrolls before show, so the sheet appears with the row already in place; for
                // example, with the marked lecture at position 12, that row is on screen when the
                // sheet opens.
                recyclerView.scrollToPosition(position);
            }
            bottomSheetDialog.show();
        }
    }

    public void dismissDialog() {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // With no listener set, taps are dropped; the adapter argument passed on is the list's own
        // adapter.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(adapter, view, position);
        }
    }

    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
