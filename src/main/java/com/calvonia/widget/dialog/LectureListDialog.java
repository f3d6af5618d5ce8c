/*
 * Shows a bottom sheet of a channel's lectures and reports the user's choice through an optional
 * Callback. The header entry opens the channel detail screen, calls onChannelOpened and closes the
 * sheet. A click on an item either re-selects the current lecture, rejects a lecture with no mode,
 * or passes the lecture to onLectureSelected. The adapter holds the caller's list reference, so
 * after changing that list the caller calls refresh to redraw it.
 */
package com.calvonia.widget.dialog;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.adapter.LectureListAdapter;
import com.calvonia.player.BgPlayerHelper;
import com.util.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class LectureListDialog implements BaseQuickAdapter.OnItemClickListener {

    private BottomSheetDialog bottomSheetDialog;
    private LectureListAdapter adapter;
    private List<BaseLectureModel> lectures;
    private Activity activity;
    private HashMap params;
    private int channelId;
    /**
     * Fixed at construction; nothing in this class updates it after another lecture is selected.
     */
    private int currentLectureId;
    private Callback callback;

    public LectureListDialog(Activity activity, List<BaseLectureModel> lectures, int channelId, int currentLectureId, HashMap params) {
        this.activity = activity;
        this.lectures = lectures;
        this.channelId = channelId;
        this.currentLectureId = currentLectureId;
        this.params = params;
        // Must stay after the assignments above, because buildDialog uses activity, lectures,
        // channelId and params.
        bottomSheetDialog = buildDialog();
    }

    private BottomSheetDialog buildDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_lecture_list, null);
        TextView lecturesCount = layout.findViewById(R.id.lecture_count);
        // A null lecture list shows a count of 0.
        lecturesCount.setText(activity.getResources().getString(R.string.lecture_count, lectures == null ? 0 : lectures.size()));
        RecyclerView recyclerView = layout.findViewById(com.shifang.edu.R.id.recycler_view);
        adapter = new LectureListAdapter(lectures);
        adapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(activity, new DecorationStyle()));
        recyclerView.setAdapter(adapter);
        View listEntranceLayout = layout.findViewById(R.id.lecture_list_layout);
        View close = layout.findViewById(R.id.lecture_close);
        // The activity is started first, then the callback is told, then the sheet closes. The
        // callback is looked up at click time, so a setCallback made after construction still
        // applies.
        listEntranceLayout.setOnClickListener(v -> {
            ChannelDetailActivity.start(activity, channelId, params);
            if (callback != null) {
                callback.onChannelOpened(channelId);
            }
            dismiss();
        });
        close.setOnClickListener(v -> {
            dismiss();
        });
        dialog.setContentView(layout);
        return dialog;
    }

    public void show() {
        if (bottomSheetDialog != null && !bottomSheetDialog.isShowing()) {
            bottomSheetDialog.show();
        }
    }

    public void dismiss() {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface Callback {
        void onLectureIdSelected(int lectureId);
        void onLectureSelected(BaseLectureModel model);
        void onChannelOpened(int channelId);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A null item shows a warning toast and leaves the sheet open.
        BaseLectureModel clickedLecture = (BaseLectureModel) adapter.getItem(position);
        if (clickedLecture == null) {
            ToastUtil.showWarning(activity, "数据出错");
            return;
        }
        // clicking the current lecture only restarts it when the player is on another one
        if (currentLectureId == clickedLecture.getId()) {
            // For example, if currentLectureId is 7 and item 7 is clicked, onLectureIdSelected(7)
            // fires only when the player reports another id, such as 5. If the player is already
            // on 7, the sheet just closes.
            if (BgPlayerHelper.getInstance().getCurrentLectureId() != currentLectureId && callback != null) {
                callback.onLectureIdSelected(currentLectureId);
            }
            dismiss();
            return;
        }

        // A lecture with a null or empty mode shows a warning, keeps the sheet open and calls
        // nothing.
        if (TextUtils.isEmpty(clickedLecture.getLecture_mode())) {
            ToastUtil.showWarning(activity, "数据出错(lecture_mode为空)");
            return;
        }

        // Any other lecture is handed over whole, and the sheet closes whether or not a callback
        // is set.
        if (callback != null) {
            callback.onLectureSelected(clickedLecture);
        }
        dismiss();
    }
}
