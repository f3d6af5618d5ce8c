/*
 * Wraps a BottomSheetDialog that lists the background player's lectures, built once in the
 * constructor with the lecture whose id is currentId marked as playing. Item clicks come back
 * through this class's onItemClick and go on to an optional listener. Because the listener is
 * checked at click time, it can be set after construction. A cache button leads to the channel's
 * download list. It is shown only when a channel id is given and the channel has at least one
 * audio or video lecture. show and dismiss both check the showing state first, so repeated calls
 * do nothing.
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
import com.calvonia.cache.activity.DownloadChannelListActivity;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.channel.model.ChannelLectureModel;
import com.calvonia.player.adapter.GlobalPlayerPlayListAdapter;
import com.calvonia.player.model.BgPlayerModel;
import com.util.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class GlobalPlayerPlayListDialog implements BaseQuickAdapter.OnItemClickListener {

    private BottomSheetDialog bottomSheetDialog;
    private GlobalPlayerPlayListAdapter adapter;
    private List<BgPlayerModel> lectures;
    private Activity activity;
    private HashMap params;
    private int channelId;
    /**
     * Fixed at construction; it is used once to mark the playing row and is returned unchanged by
     * getCurrentId.
     */
    private int currentId;
    private ChannelInfoModel channel;
    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public GlobalPlayerPlayListDialog(Activity activity,
                                      List<BgPlayerModel> lectures,
                                      ChannelInfoModel channel,
                                      int channelId,
                                      int currentId,
                                      HashMap params) {
        this.activity = activity;
        this.lectures = lectures;
        this.channel = channel;
        this.channelId = channelId;
        this.currentId = currentId;
        this.params = params;
        // buildDialog reads every field above, so it must run after all of them are assigned.
        bottomSheetDialog = buildDialog();
    }

    public int getCurrentId() {
        return currentId;
    }

    private BottomSheetDialog buildDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.transparent_video_bottom_dialog_fragment_style);
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_global_player_play_list, null);
        TextView lecturesCount = layout.findViewById(R.id.tv_lectures_count);
        View goCache = layout.findViewById(R.id.tv_go_cache);
        lecturesCount.setText(activity.getResources()
                .getString(R.string.global_playerlecture_count, lectures == null ? 0 : lectures.size()));
        RecyclerView recyclerView = layout.findViewById(com.shifang.edu.R.id.recycler_view);
        adapter = new GlobalPlayerPlayListAdapter(lectures, channel);
        adapter.setPlayingLectureId(currentId);
        adapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(activity, new DecorationStyle()));
        recyclerView.setAdapter(adapter);
        View cancel = layout.findViewById(R.id.cancel);

        // With channelId -1, no listener is attached; the button is also hidden below in that
        // case.
        goCache.setOnClickListener(channelId != -1 ? v -> {
            // A live room id of 0 is accepted; only negative ids or a missing channel or live room
            // show the error toast, which leaves the sheet open.
            if (channel != null && channel.getLiveroom() != null && channel.getLiveroom().getId() >= 0) {
                DownloadChannelListActivity.start(activity, String.valueOf(channelId), String.valueOf(channel.getLiveroom().getId()));
                // The sheet closes only after the download list has been started.
                dismiss();
            } else {
                ToastUtil.showError(activity, "数据出错，请退出播放器重新进入试试");
            }
        } : null);

        // For example, channelId 12 with lecture modes "text" and "video" makes the button
        // visible. If every mode is "text", or channelId is -1, it is GONE.
        goCache.setVisibility(channelId == -1 || hasNoPlayableLecture() ? View.GONE : View.VISIBLE);

        cancel.setOnClickListener(v -> {
            dismiss();
        });
        dialog.setContentView(layout);
        return dialog;
    }

    // true when the channel has no audio or video lecture that could be cached
    private boolean hasNoPlayableLecture() {
        // A missing channel or an empty lecture list counts as having nothing to cache.
        if (channel == null || channel.getLectures() == null || channel.getLectures().isEmpty()) {
            return true;
        }
        // Returns on the first lecture whose mode is exactly "audio" or "video"; the match is
        // case-sensitive.
        for (ChannelLectureModel lecture : channel.getLectures()) {
            if ("audio".equals(lecture.getLecture_mode())
                    || "video".equals(lecture.getLecture_mode())) {
                return false;
            }
        }
        return true;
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

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Clicks are dropped until a listener is set; the sheet is not dismissed here.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(adapter, view, position);
        }
    }

    public void setItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
