package com.calvonia.record.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.SendFile;
import com.calvonia.record.utils.AudioPlayer;
import com.calvonia.record.utils.MediaUtils;
import com.calvonia.record.utils.PlayerItemHolder;
import com.calvonia.record.utils.ProgressAnimator;
import com.util.toast.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import me.shetj.upload.d;

/**
 * The record page's lists of drafts and published recordings. A tap selects a row (one at a time,
 * -1 for none), which opens its player and, on a draft, its publish button. Publishing uploads
 * the file and posts event 1285 with a SendFile, from which the page creates the lecture. In edit
 * mode, the mode a list takes after a recording was added, the rows hide their more button, as
 * the list ignores it then. A published row has a share button, which the list answers with the
 * share panel.
 */
public class RecordClassAdapter extends BaseQuickAdapter<Record, BaseViewHolder> {

    private int selectedPosition = -1;
    private boolean editMode = false;
    /**
     * True while an upload runs; a second one is refused until it ends.
     */
    private boolean uploading = false;
    private AudioPlayer audioPlayer;
    private Disposable hideDisposable;

    public RecordClassAdapter(@Nullable List<Record> data) {
        super(R.layout.item_record_view2, data);
        audioPlayer = new AudioPlayer();
    }

    @Override
    protected void convert(BaseViewHolder helper, Record item) {
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        final boolean selected = selectedPosition == position;
        // A draft has no otherInfo; a published recording carries "type&&lectureId" there.
        final boolean draft = TextUtils.isEmpty(item.getOtherInfo());

        helper.setText(R.id.tv_name, item.getAudioName())
                .setText(R.id.tv_time, MediaUtils.formatMinutesSeconds(item.getAudioLength()))
                .setText(R.id.tv_time_all, MediaUtils.formatClock(item.getAudioLength()))
                .setText(R.id.tv_read_time, MediaUtils.formatClock(0))
                .setText(R.id.tv_upload, "发布")
                .setGone(R.id.rl_record_view2, selected)
                .setGone(R.id.tv_upload, selected && draft)
                .setGone(R.id.tv_more, !editMode)
                .setGone(R.id.tv_share, !draft)
                .setVisible(R.id.iv_state, !draft)
                .setImageResource(R.id.iv_play, R.drawable.icon_weike_record_play)
                .addOnClickListener(R.id.tv_more, R.id.tv_share);

        SeekBar seekBar = helper.getView(R.id.seekBar_record);
        seekBar.setTag(item.getAudio_url());
        seekBar.setMax(item.getAudioLength() * 1000);
        seekBar.setProgress(0);

        PlayerItemHolder playerItemHolder = new PlayerItemHolder(helper, audioPlayer);
        // The row showing the loaded file takes the player's events again after a rebind.
        if (selected && audioPlayer.getUrl().equals(item.getAudio_url())) {
            audioPlayer.setListener(playerItemHolder);
        }
        helper.getView(R.id.iv_play).setOnClickListener(v -> playAudio(item.getAudio_url(), playerItemHolder));
        helper.getView(R.id.tv_upload).setOnClickListener(v -> uploadRecord(helper, item));
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Selects the row at this data position; the selected row is unselected again. Playback of
     * another row stops. The rows are redrawn only when the selection changes: a redraw of the
     * whole list leaves no row holder to be found by its position until the next layout, and the
     * options dialog of a long-pressed row looks its holder up right after clearing the selection.
     */
    public void setSelectedPosition(int position) {
        int newPosition = position == selectedPosition ? -1 : position;
        if (newPosition != selectedPosition) {
            audioPlayer.stop();
            selectedPosition = newPosition;
            notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        setSelectedPosition(-1);
    }

    private void playAudio(String url, PlayerItemHolder listener) {
        if (!new File(url).exists()) {
            ToastUtil.showError(mContext, "文件丢失，无法播放");
            return;
        }
        // Background playback is paused first so only one source plays.
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        }
        audioPlayer.playOrToggle(url, listener);
    }

    /**
     * Uploads the draft with a looping bar until the upload is signed, then a bar running to 90
     * while the file goes out. The uploader reports the signed url first and its own result once
     * the file is up; that second report ends the upload.
     */
    private void uploadRecord(BaseViewHolder helper, Record item) {
        if (uploading) {
            ToastUtil.showWarning(mContext, "录音正在发布中，请稍后");
            return;
        }
        if (!new File(item.getAudio_url()).exists()) {
            ToastUtil.showError(mContext, "当前录音已经丢失，请删除该记录后重新录制！");
            return;
        }
        uploading = true;
        audioPlayer.stop();
        if (hideDisposable != null) {
            hideDisposable.dispose();
        }
        ProgressBar bar = helper.getView(R.id.progressbar_upload);
        TextView tv = helper.getView(com.shifang.edu.R.id.tv_progress);
        bar.setVisibility(View.VISIBLE);
        ValueAnimator loop = ProgressAnimator.startLoopAnimation(bar, tv);
        ValueAnimator progress = ProgressAnimator.createProgressAnimator(bar, tv, 0, 90, 1500);
        ProgressAnimator.uploadRecording(mContext, item.getAudio_url(), new d<String>() {
            private String url;

            @Override
            public void a(String result) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    if (url == null) {
                        url = result;
                        loop.cancel();
                        bar.setAlpha(1f);
                        progress.start();
                        return;
                    }
                    progress.cancel();
                    ValueAnimator finish = ProgressAnimator.createProgressAnimator(bar, tv, bar.getProgress(), 100, 300);
                    finish.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            uploading = false;
                            hideDisposable = ProgressAnimator.hideProgressDelayed(bar, tv);
                            EventBus.getDefault().post(new TaggedValueSlot<>(1285, new SendFile(url, item.getAudio_url())));
                        }
                    });
                    finish.start();
                });
            }

            @Override
            public void b(String msg, int code) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    uploading = false;
                    loop.cancel();
                    progress.cancel();
                    bar.setAlpha(1f);
                    hideDisposable = ProgressAnimator.hideProgressDelayed(bar, tv);
                    ToastUtil.showError(mContext, TextUtils.isEmpty(msg) ? "发布失败" : msg);
                });
            }
        });
    }

    /**
     * Stops playback and any upload; called when the list's view goes away.
     */
    public void release() {
        if (mContext != null) {
            me.shetj.upload.a.a(mContext).a();
        }
        if (hideDisposable != null) {
            hideDisposable.dispose();
        }
        audioPlayer.onHostDestroy();
    }
}
