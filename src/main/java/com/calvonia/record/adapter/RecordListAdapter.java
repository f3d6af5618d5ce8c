/*
 * Binds saved voice recordings into list rows and drives two actions per row: playback through one
 * shared AudioPlayer, and upload followed by sending. An accepted upload click leads uploadAudio
 * to request an upload signature, upload the file, and then switch to the main thread to pass the
 * returned url to the hosting RecordListActivity as a classroom message. Progress runs in three
 * phases: a pulsing bar while the signature is pending, an animated 0–40 once it arrives, then
 * upload progress mapped onto 40–100. The fields playPosition, uploadPosition and sending are
 * shared between binding and these callbacks, and subscriptions passed to addDisposable are
 * collected so release can clear them along with the player and uploader.
 */
package com.calvonia.record.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.record.activity.RecordListActivity;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.UploadSign;
import com.calvonia.record.utils.AudioPlayer;
import com.calvonia.record.utils.MediaUtils;
import com.calvonia.record.utils.PlayerItemHolder;
import com.calvonia.record.utils.PlayerListener;
import com.calvonia.record.utils.ResultCallback;
import com.util.ViewClickObservable;
import com.util.file.FileUtil;
import com.util.string.GsonKit;
import com.widget.dialog.CustomDialog;
import com.widget.popupwindow.TipPopupWindow;

import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import me.shetj.upload.UploadCallback;
import me.shetj.upload.UploadManager;

import org.jetbrains.annotations.NotNull;

/**
 * Assumes mContext is a RecordListActivity, because tips, sending and dialogs all cast to it.
 */
public class RecordListAdapter extends BaseQuickAdapter<Record, BaseViewHolder> {

    /**
     * Position of the row whose player panel is shown, with -1 for none; each bind shows
     * rl_record_view2 only when the row's position equals it, and uploadRecord resets it.
     */
    private int playPosition = -1;
    /**
     * Row position, not counting headers, of the row being uploaded, with -1 for none; bindView
     * shows the progress label and bar only on that row.
     */
    private int uploadPosition = -1;
    /**
     * Colour given back to the progress text when setProgressState resets it to 0.
     */
    private int progressTextColor = Color.parseColor("#FFFFBB22");
    /**
     * Used only in the callback state JSON, so setLectureId must be called before an upload; until
     * then it is 0.
     */
    private int lectureId;

    /**
     * Blocks a second upload while one is in flight: uploadAudio sets it, and the retry dialog or
     * reaching 100% clears it.
     */
    public AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * One player shared by all rows; the row that is playing is found by comparing its url with
     * getUrl.
     */
    private AudioPlayer audioPlayer;
    private CompositeDisposable mDisposable;
    // audio_url  uploadState
    private Map<String, String> uploadStates = new HashMap<>();

    public RecordListAdapter(@Nullable List<Record> data) {
        super(R.layout.item_record_view2, data);
        audioPlayer = new AudioPlayer();
    }

    @Override
    protected void convert(BaseViewHolder holder, Record item) {
        bindView(holder, item);
    }

    protected void bindView(BaseViewHolder helper, Record item) {
        // Subtracting the header count keeps this index comparable with playPosition and
        // uploadPosition, which are stored the same way.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();

        helper.setText(R.id.tv_name, item.getAudioName())
                .setGone(R.id.rl_record_view2, playPosition == position)
                .setProgress(R.id.progressbar_upload, 0)
                .setText(R.id.tv_time, MediaUtils.formatMinutesSeconds(item.getAudioLength()))
                .addOnClickListener(R.id.tv_more);

        SeekBar seekBar = helper.getView(R.id.seekBar_record);
        seekBar.setTag(item.getAudio_url());
        // Max is length × 1000, so a length of 7 gives 7000; the url tag lets player code find the
        // bar that belongs to a given recording.
        seekBar.setMax(item.getAudioLength() * 1000);

        // A new holder is built on every bind, but only the row matching the player's current url
        // registers it, so a recycled row showing another recording does not take over the
        // callbacks.
        PlayerItemHolder playerItemHolder = new PlayerItemHolder(helper, audioPlayer);
        if (audioPlayer.getUrl().equals(item.getAudio_url())) {
            audioPlayer.setListener(playerItemHolder);
        }

        // throttleFirst accepts one click and then drops further clicks for 1200 ms, which guards
        // against double submits.
        Observable.create(new ViewClickObservable(helper.getView(R.id.tv_upload)))
                .throttleFirst(1200, TimeUnit.MILLISECONDS)
                .subscribe(x -> {
                    if (!sending.get()) {
                        // The length must be greater than 2, so a length of exactly 2 is rejected.
                        if (item.getAudioLength() > 2) {
                            // Recorded before the upload starts, so any rebind during the upload
                            // keeps the progress widgets on this row.
                            uploadPosition = position;
                            uploadRecord(helper, item);
                            MTA.trackRecordPublish("record_list");
                        } else {
                            ((RecordListActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "该录音少于2秒，无法发送");
                        }
                    } else {
                        ((RecordListActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "语音正在发送中，请稍后");
                    }
                });

        helper.getView(R.id.iv_play).setOnClickListener(v -> playAudio(item.getAudio_url(), playerItemHolder));

        helper.setVisible(R.id.iv_state, !TextUtils.isEmpty(uploadStates.get(item.getAudio_url())));
        // 设置进度
        if (uploadPosition == position) {
            helper.setText(com.shifang.edu.R.id.tv_progress, "发送中...");
        }
        helper.setVisible(com.shifang.edu.R.id.tv_progress, uploadPosition == position);
        helper.setVisible(R.id.progressbar_upload, uploadPosition == position);
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    private void uploadRecord(BaseViewHolder helper, Record record) {
        // Collapses the player panel and stops any playback so audio does not continue during the
        // upload.
        helper.setGone(R.id.rl_record_view2, false);
        playPosition = -1;

        if (audioPlayer != null && !audioPlayer.isNotPlaying()) {
            audioPlayer.stop();
        }

        ProgressBar bar = helper.getView(R.id.progressbar_upload);
        TextView tv = helper.getView(com.shifang.edu.R.id.tv_progress);
        uploadAudio(helper, record.getAudio_url(), bar, tv);
    }

    // 发送语音
    private void uploadAudio(BaseViewHolder holder, String filePath, ProgressBar bar, TextView tv) {
        File file = new File(filePath);
        // A missing file returns before sending is set, so the list stays enabled and clickable.
        if (!file.exists()) {
            ((RecordListActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "当前选中语音已经丢失~，请删除该记录后重新录制！");
            return;
        }
        sending.set(true);
        // The dimmed list is the visual sign of the sending lock; showRetryDialog and the 100%
        // path restore full alpha.
        getRecyclerView().setAlpha(0.7f);

        final String namespace = String.valueOf(AppCache.getAccount().id);
        Map<String, Object> map = new HashMap<>();
        // Prefixing the account id keeps names from different accounts apart; account 42 gives
        // "42_" followed by the file name.
        final String key = namespace + "_" + FileUtil.getFileName(filePath);
        map.put("class", "lecture");
        map.put("filename", key);
        map.put("namespace", namespace);
        map.put("state", buildCallbackParams());

        // The pulse starts at once, while the 0–40 animator is only prepared here and started
        // after a successful signature.
        ValueAnimator animator = startUploadAnimator(bar, tv);
        ValueAnimator signProgressAnimator = createProgressAnimator(bar, tv, 0, 40, 1500);

        addDisposable(ApiService.getInstance()
                .getUploadSign(map)
                .doOnNext((Consumer<UploadSign>) sign -> {
                    if (sign.getCode() == 0) {
                        animator.cancel();
                        bar.setAlpha(1);
                        signProgressAnimator.start();
                    } else {
                        animator.cancel();
                        showRetryDialog(holder, filePath, bar, tv);
                    }
                })
                .doOnError((Consumer<Throwable>) e -> {
                    animator.cancel();
                    showRetryDialog(holder, filePath, bar, tv);
                })
                .observeOn(Schedulers.io())
                .subscribe((Consumer<UploadSign>) getUploadSign -> {
                    // Only code 0 starts the upload; the other case was already routed to the
                    // retry dialog in doOnNext.
                    if (getUploadSign.getCode() == 0) {
                        UploadManager.getInstance(mContext)
                                .setDebug(EnvironmentUtil.isDebugEnvironment())
                                .upload(getUploadSign.getKey(), filePath, getUploadSign.getSignature(),
                                        new UploadCallback<String>() {
                                            @Override
                                            public void onProgress(long currentSize, long totalSize) {
                                                // 防止卡顿时直接完成
                                                if (!signProgressAnimator.isRunning()) {
                                                    // 计算进度 ，从40 到 100
                                                    // 百分比 0-1
                                                    float percent = (float) currentSize / totalSize;
                                                    // 带到 (0-60)区间
                                                    percent = percent * 60;
                                                    // +40
                                                    int intValue = (int) percent + 40;
                                                    // Upload progress is mapped onto 40–100; half
                                                    // uploaded gives 30 + 40 = 70. Values of 100 are
                                                    // skipped because the send path finishes the bar.
                                                    if (intValue < 100) {
                                                        setProgressState(intValue, bar, tv, signProgressAnimator);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onSuccess(String uploadPath) {
                                                // Sends the url from the signature response, not the
                                                // uploadPath argument.
                                                delayedUpload(holder, filePath, getUploadSign.getUrl(), bar, tv, signProgressAnimator);
                                            }

                                            @Override
                                            public void onFailure(String msg) {
                                                //上传失败
                                                setProgressState(0, bar, tv, signProgressAnimator);
                                                showRetryDialog(holder, filePath, bar, tv);
                                            }
                                        });
                    }
                }, e -> {
                    // Errors in this stream only reset the bar to 0; no dialog is shown from here.
                    setProgressState(0, bar, tv, signProgressAnimator);
                }));
    }

    private String buildCallbackParams() {
        // The callback path contains lectureId, and the map is serialised to JSON as the upload
        // request's state value.
        String callbackPath = String.format("http://message_host/lecture/%s/callback/media", lectureId);
        Map<String, Object> map = new HashMap<>(4);
        map.put("fr", "record_audio");
        map.put("lectureId", lectureId);
        map.put("callback", callbackPath);
        map.put("method", "POST");
        return GsonKit.objectToJson(map);
    }

    /**
     * 切到主线程后发送消息
     */
    private void delayedUpload(BaseViewHolder holder, String filePath, String url, ProgressBar bar, TextView tv, ValueAnimator animator) {
        // Flowable.just only serves to move the send onto the main thread, because the upload
        // callback can arrive on a background thread.
        addDisposable(Flowable.just(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> sendClassroomMessage(holder, url, filePath, bar, tv, animator)));
    }


    /**
     * 开始上传的动画
     */
    private ValueAnimator startUploadAnimator(ProgressBar bar, TextView tv) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // The bar is filled before pulsing so the alpha change can be seen, and the repeat never
        // ends until the animator is cancelled.
        bar.setProgress(100);
        animator.setDuration(400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float animatedValue = (float) animation.getAnimatedValue();
            bar.setAlpha(animatedValue);
            tv.setVisibility(View.VISIBLE);
            // The text is reset to 0% on every frame while the signature is pending.
            tv.setText("0%");
        });
        animator.start();
        return animator;
    }

    /**
     * 发送消息
     */
    private void sendClassroomMessage(BaseViewHolder holder, String url, String filePath, ProgressBar bar, TextView tv, ValueAnimator animator) {
        tv.setText("发送中...");
        tv.setVisibility(View.VISIBLE);
        tv.setTextColor(ContextCompat.getColor(mContext, R.color.orange));

        ((RecordListActivity) mContext).sendClassroomFileMessage(url, filePath, ServerTime.formatServerTime(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Cancels the 0–40 animator so a late frame cannot overwrite the finishing
                // progress.
                if (animator != null) {
                    animator.cancel();
                }
                // Below 99, the bar animates from its current value to 99 over 600 ms and then
                // jumps to 100; from 70 it climbs 70→99 and then completes.
                if (bar.getProgress() < 99) {
                    ValueAnimator finishAnimator = createProgressAnimator(bar, tv, bar.getProgress(), 99, 600);
                    finishAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setProgressState(100, bar, tv, animator);
                            uploadPosition = -1;
                            // With uploadPosition cleared, this rebind hides the progress label
                            // and bar on the row.
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });
                    finishAnimator.start();
                } else {
                    setProgressState(100, bar, tv, animator);
                    uploadPosition = -1;
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }

            @Override
            public void onFailure(String message) {
                // A send failure offers the same retry as an upload failure, and that retry
                // uploads the file again.
                showRetryDialog(holder, filePath, bar, tv);
            }
        });
    }


    /**
     * Returns an animator that has not been started, and callers start it; for example 0→40 over
     * 1500 ms during the signature phase.
     */
    private ValueAnimator createProgressAnimator(ProgressBar bar, TextView tv,
                                                 int defaultValue, int endValue, int duration) {
        // 定义进度动画，在 duration 内从 defaultValue 加载到 endValue
        ValueAnimator progressAnimator = ValueAnimator.ofInt(defaultValue, endValue);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            final int animatedValue = (int) animation.getAnimatedValue();
            bar.setProgress(animatedValue);
            bar.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(String.format("%s%%", String.valueOf(animatedValue)));
        });
        return progressAnimator;
    }

    /**
     * 展示发送失败弹窗
     */
    private void showRetryDialog(BaseViewHolder holder, String filePath, ProgressBar bar, TextView tv) {
        // Unlocks and restores the list before the dialog appears, so cancelling leaves it usable;
        // retry calls uploadAudio, which locks it again.
        sending.set(false);
        getRecyclerView().setAlpha(1.0f);
        new CustomDialog.Builder(mContext)
                .setTitle("语音发送失败")
                .setNegativeText("取消")
                .setNegativeListener((dialog, which) -> {
                    // Cancelling clears the uploading row and resets the bar and label without an
                    // animator to stop.
                    uploadPosition = -1;
                    setProgressState(0, bar, tv, null);
                })
                .setPositiveText("重新发送")
                .setPositiveListener((dialog, which) -> uploadAudio(holder, filePath, bar, tv))
                .show();
    }

    /**
     * Applies a final progress value on the main thread after a 10 ms delay, so it is safe to call
     * from io upload callbacks. A value of 0 hides the label; 100 clears the lock, shows the
     * success tip and hides the bar 1.5 s later; other values only update the bar and text.
     */
    private void setProgressState(int percent, ProgressBar bar, TextView tv, ValueAnimator animator) {
        // The one-element array lets the callbacks refer to their own Disposable, which is only
        // assigned after subscribe returns.
        final Disposable[] subscription = new Disposable[1];
        subscription[0] = Flowable.just(percent)
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) progress -> {
                    if (animator != null) {
                        animator.cancel();
                    }

                    bar.setProgress(progress);
                    tv.setText(String.format("%s%%", String.valueOf(percent)));
                    if (percent == 0) {
                        tv.setVisibility(View.GONE);
                        tv.setTextColor(progressTextColor);
                    } else if (percent == 100) {
                        tv.setTextColor(ContextCompat.getColor(mContext, R.color.weike_base_main_btn_bg_normal));
                        uploadPosition = -1;
                        getRecyclerView().setAlpha(1.0f);
                        sending.set(false);
                        ((RecordListActivity) mContext).showTipMessage(TipPopupWindow.Tip.INFO, "发布成功");
                        hideProgressDelayed(bar, tv);
                    }
                }, (Consumer<Throwable>) e -> {
                    // On error the subscription is dropped from the composite and the widgets are
                    // still hidden.
                    removeDisposable(subscription[0]);
                    hideProgressDelayed(bar, tv);
                }, () -> {
                    // On completion the animator is cancelled again and the finished subscription
                    // is removed, so the composite does not keep growing.
                    if (animator != null) {
                        animator.cancel();
                    }
                    removeDisposable(subscription[0]);
                });
        // Because of the 10 ms delay, the emission normally comes after this add, so the later
        // delete finds the entry.
        addDisposable(subscription[0]);
    }

    private void hideProgressDelayed(ProgressBar bar, TextView tv) {
        // Keeps the final state visible for 1.5 s, then resets the bar to 0 and hides both
        // widgets.
        addDisposable(Flowable.timer(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    bar.setProgress(0);
                    bar.setVisibility(View.GONE);
                    tv.setText("0%");
                    tv.setVisibility(View.GONE);
                }));

    }

    public void playAudio(String url, PlayerListener playerListener) {
        // Pauses the background player first so two audio sources do not play at once.
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        }

        if (audioPlayer != null) {
            // playOrToggle starts the given url or toggles it, and playerListener receives the
            // state changes.
            audioPlayer.playOrToggle(url, playerListener);
        }
    }

    public void pausePlayback() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    public void resumePlayback() {
        if (audioPlayer != null) {
            audioPlayer.resume();
        }
    }

    /**
     * Cancels uploads, releases the player and clears subscriptions; clear, unlike dispose, keeps
     * the composite usable afterwards.
     */
    public void release() {
        if (mContext != null) {
            UploadManager.getInstance(mContext).cancel();
        }
        if (audioPlayer != null) {
            audioPlayer.onHostDestroy();
        }
        clearDisposables();
    }

    public void addDisposable(Disposable d) {
        // The composite is created lazily on the first add.
        if (mDisposable == null) {
            mDisposable = new CompositeDisposable();
        }
        mDisposable.add(d);
    }

    private void removeDisposable(Disposable d) {
        if (mDisposable != null && d != null) {
            mDisposable.delete(d);
        }
    }

    public void clearDisposables() {
        if (mDisposable != null) {
            mDisposable.clear();
        }
    }

    public void setUploadStates(@NotNull Map<String, String> uploadStates) {
        // The caller's map is stored as is, so later putState calls write into that same map.
        this.uploadStates = uploadStates;
    }

    public void putState(@NotNull String key, @NotNull String value) {
        uploadStates.put(key, value);
    }
}
