/*
 * Backs a list of recorded audio items that the user can pick for batch release, play inline, and
 * upload with an animated progress bar. Selection lives in selectedRecords, keyed by data position
 * with header views excluded, capped at MAX_COUNT, and mirrored on the external release button.
 * Playback uses a single shared AudioPlayer, and playingPosition marks the row showing the player
 * bar. Changing that position rebinds the row, and the rebind starts or reattaches playback.
 * Uploads go uploadItemAt, then uploadFile (which fetches a sign), then doUpload, with
 * finishUploadAt giving a final 0–100 animation; release() must be called to stop the player and
 * dispose pending subscriptions.
 */
package com.calvonia.record.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.network.ApiService;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.UploadRecord;
import com.calvonia.record.model.UploadSign;
import com.calvonia.record.utils.AudioPlayer;
import com.calvonia.record.utils.MediaUtils;
import com.calvonia.record.utils.ProgressAnimator;
import com.calvonia.record.utils.RecordItemPlayerListener;
import com.calvonia.record.utils.ResultCallback;
import com.util.file.FileUtil;
import com.util.toast.ToastUtil;
import com.widget.popupwindow.TipPopupWindow;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.shetj.upload.c;

public class RecordReleaseAdapter extends BaseQuickAdapter<Record, BaseViewHolder> {


    /**
     * Upper bound on selectedRecords; both selection paths refuse an eleventh pick with a warning.
     */
    private final static int MAX_COUNT = 10;
    /**
     * -1 means no row has the player bar open; any other value is a data index without headers.
     */
    private int playingPosition = -1;//正在播放的位置
    /**
     * Text color given back to the percent label when setProgressValue resets it to 0.
     */
    private int progressColor = Color.parseColor("#FFFFBB22");
    private TextView releaseButton;
    private AudioPlayer audioPlayer;
    /**
     * Set by setUploading and cleared only when setProgressValue reaches 100; while true,
     * toggleSelection and setPlayingPosition refuse to act.
     */
    private boolean isUploading = false;
    /**
     * Keyed by data position rather than record, so a key stays tied to a row index; the initial
     * capacity matches MAX_COUNT.
     */
    private Map<Integer,Record> selectedRecords = new HashMap<>(MAX_COUNT);

    public RecordReleaseAdapter(@Nullable List<Record> data, TextView releaseButton) {
        super(R.layout.item_record_batch_release, data);
        // releaseButton must be assigned before updateReleaseButton runs, since that method writes
        // straight to it.
        this.releaseButton = releaseButton;
        updateReleaseButton();
        audioPlayer = new AudioPlayer();
    }

    /**
     * Dims the list to 0.7 alpha and disables the RecyclerView; passing false restores full
     * opacity and clears the flag.
     */
    public void setUploading(boolean isUploading){
        getRecyclerView().setAlpha(isUploading ? 0.7f : 1f);
        getRecyclerView().setEnabled(!isUploading);
        this.isUploading = isUploading;
    }

    /**
     * Every bind goes through bindRecord, so subclasses can override that method to change the row
     * layout.
     */
    @Override
    protected void convert(BaseViewHolder helper, Record item) {
        bindRecord(helper,item);
    }

    /**
     * 绑定讲座录音
     */
    protected void bindRecord(BaseViewHolder helper, final Record item) {
        // Positions exclude header views. selectedRecords and playingPosition use this index, and
        // every notifyItemChanged adds the header count back.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();

        // Resets every reused view: the player bar shows only on the playing row, the elapsed time
        // starts at 0, and the pause icon appears only when this row is playing and the player is
        // active.
        helper.setText(R.id.tv_name, item.getAudioName())
                .setGone(R.id.rl_record_view2,playingPosition == position)
                .setText(R.id.tv_time_all, MediaUtils.formatClock(item.getAudioLength()))
                .setText(R.id.tv_read_time, MediaUtils.formatClock(0))
                .setImageResource(R.id.iv_play, playingPosition == position && !audioPlayer.isNotPlaying() ? R.drawable.icon_weike_record_pause : R.drawable.icon_weike_record_play)
                .setProgress(R.id.progressbar_upload, 0)
                .setVisible(com.shifang.edu.R.id.tv_progress, false)
                .setText(R.id.tv_time,MediaUtils.formatMinutesSeconds(item.getAudioLength()));

        // The lambda captures this bind's position and item, so a recycled holder always acts on
        // the record it currently shows.
        helper.setOnCheckedChangeListener(R.id.check_one, (buttonView, isChecked) -> {
            if (isChecked && !selectedRecords.containsKey(position)) {
                if (selectedRecords.size() < MAX_COUNT) {
                    // Lengths below 3 are rejected and the box is unchecked again before anything
                    // is stored.
                    if (item.getAudioLength() < 3) {
                        helper.setChecked(R.id.check_one, false);
                        ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "录音少于2秒无法发布");
                        return;
                    }

                    // A record whose audio file is gone on disk is never stored; the box is
                    // unchecked and an error tip is shown.
                    if (new File(item.getAudio_url()).exists()) {
                        selectedRecords.put(position, item);
                    } else {
                        helper.setChecked(R.id.check_one, false);
                        ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "当前选中文件已经丢失~，请删除该记录后重新录制！");
                    }
                } else {
                    helper.setChecked(R.id.check_one, false);
                    ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.WARNING, "最多选择" + MAX_COUNT + "个");
                }
            } else if (!isChecked) {
                // Unchecking removes the key; removing a position that is absent is harmless.
                selectedRecords.remove(position);
            }
            updateReleaseButton();
        });
        // The box is set only after this item's listener is installed, so a state change fired
        // here updates the right position.
        helper.setChecked(R.id.check_one, selectedRecords.containsKey(position));

        SeekBar seekBar_record = helper.getView(R.id.seekBar_record);
        // The seek bar counts in milliseconds: a 12-second record gives max 12000.
        seekBar_record.setMax(item.getAudioLength() * 1000);

        // The listener is built per bind with this holder, so whichever row is rebound becomes the
        // one the player reports to.
        RecordItemPlayerListener playerCallback = new RecordItemPlayerListener(helper) {
            @Override
            public void onPlay() {
                super.onPlay();

                // 正在播放的位置
                helper.setGone(R.id.rl_record_view2,playingPosition == position);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Animates the collapse of the player bar, then clears playingPosition, which
                // rebinds the old row.
                TransitionManager.beginDelayedTransition((ViewGroup) helper.itemView);
                helper.setGone(R.id.rl_record_view2,false);
                setPlayingPosition(-1);
            }
        };
        seekBar_record.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops progress polling while the user drags, so timer updates don't move the
                // thumb under their finger.
                audioPlayer.stopProgressTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarting the timer and seeking happen in onSeekStopped.
                onSeekStopped(seekBar, item, helper);
            }
        });

        // This is how setPlayingPosition starts playback: its notifyItemChanged rebinds the chosen
        // row, which reaches playRecord here.
        if(playingPosition == position){
            playRecord(item,playerCallback);
        }

        // Tapping the icon on the playing row toggles pause and resume; on another row it switches
        // playback to that row.
        helper.getView(R.id.iv_play).setOnClickListener(v -> setPlayingPosition(position));
    }

    /**
     * 更新发布按钮状态
     */
    private void updateReleaseButton(){
        // With 3 picks the button is enabled at full alpha and reads "发布（已选3条）"; with none it is
        // disabled at 0.6 alpha.
        boolean enabled = selectedRecords.size() > 0;
        releaseButton.setEnabled(enabled);
        releaseButton.setAlpha(enabled ? 1f:0.6f);
        if(enabled){
            releaseButton.setText(String.format("发布（已选%s条）",selectedRecords.size()));
        }else{
            releaseButton.setText("发布");
        }
    }

    /**
     * 切换选中状态
     */
    public void toggleSelection(int position) {
        // Selection is frozen during an upload, so the set being uploaded cannot change mid-way.
        if (isUploading) {
            ((BaseActivity)mContext).showTipMessage(TipPopupWindow.Tip.WARNING, "正在发送，请勿操作");
            return;
        }
        Record item = getItem(position);
        if(item == null) return;

        // Tapping a selected row always deselects it; the cap and the file checks apply only when
        // adding.
        if(selectedRecords.containsKey(position)){
            selectedRecords.remove(position);
        }else if(selectedRecords.size() < MAX_COUNT){
            if (new File(item.getAudio_url()).exists()) {
                if(item.getAudioLength() < 3){
                    ((BaseActivity)mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "录音少于2秒无法发布");
                    return;
                }
                selectedRecords.put(position,item);
            } else {
                ((BaseActivity)mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "当前选中文件已经丢失~，请删除该记录后重新录制！");
            }
        }else{
            ((BaseActivity)mContext).showTipMessage(TipPopupWindow.Tip.WARNING, "最多选择" + MAX_COUNT + "个");
        }
        // Rebinds the row so its checkbox shows the new state; the header count is added back to
        // get the adapter position.
        notifyItemChanged(position + getHeaderLayoutCount());
        updateReleaseButton();
    }

    /**
     * 获取选中的记录
     */
    public Map<Integer,Record> getSelectedRecords(){
        // Returns the live map, so callers see and can change the adapter's own selection.
        return selectedRecords;
    }


    /**
     * 播放录音
     */
    private void playRecord(Record item, RecordItemPlayerListener playerCallback) {
        // 处理录音
        if(new File(item.getAudio_url()).exists()){
            // If the player is active, a rebind only reattaches the listener when the URLs match,
            // so scrolling the playing row back into view doesn't restart it.
            if(audioPlayer.isNotPlaying()){
                if(BgPlayerHelper.getInstance().isPlaying()){
                    BgPlayerHelper.getInstance().pausePlayback();
                }
                // Background playback is paused first; a different URL goes through playOrToggle,
                // the same URL through play.
                if(!audioPlayer.getUrl().equals(item.getAudio_url())){
                    audioPlayer.playOrToggle(item.getAudio_url(),playerCallback);
                }else{
                    audioPlayer.play(item.getAudio_url(),playerCallback);
                }
            }else{
                if(audioPlayer.getUrl().equals(item.getAudio_url())){
                    audioPlayer.setListener(playerCallback);
                }
            }
        }else{
            ((BaseActivity)mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "当前选中文件已经丢失~，请删除该记录后重新录制！");
        }
    }


    /**
     * 上传文件
     */
    public void uploadItemAt(Record item,int position, final ResultCallback<UploadRecord> callback){
        // Only a row that is on screen has a holder; the position gets the header count added to
        // match layout positions.
        BaseViewHolder helper = (BaseViewHolder) getRecyclerView().findViewHolderForLayoutPosition(position + getHeaderLayoutCount());
        if(helper != null){
            startUpload(helper,item,callback);
        }else{
            // Off-screen rows fail at once with this message instead of uploading without a
            // progress view.
            callback.onFailure("helper is NULL");
        }
    }

    /**
     * Runs a 600 ms 0→100 animation on the row and reports success when it ends; an off-screen row
     * reports success right away.
     */
    public void finishUploadAt(final UploadRecord item, int position, final ResultCallback<UploadRecord> callback) {
        BaseViewHolder helper = (BaseViewHolder) getRecyclerView().findViewHolderForLayoutPosition(position + getHeaderLayoutCount());
        if (helper != null) {
            ProgressBar progressBar = helper.getView(R.id.progressbar_upload);
            TextView tvProgress = helper.getView(com.shifang.edu.R.id.tv_progress);
            TextView tvPercent = helper.getView(com.shifang.edu.R.id.tv_progress);
            // tvPercent and tvProgress point at the same view.
            ValueAnimator progressAnimator = ProgressAnimator.createProgressAnimator(progressBar,tvPercent,0,100,600);
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    callback.onSuccess(item);
                    ProgressAnimator.hideProgressDelayed(progressBar,tvProgress);
                }
            });
            progressAnimator.start();
        } else {
            callback.onSuccess(item);
        }
    }
    // ---------------------------------------------通用录音部分-----------------------------------------------------------


    /**
     * 拖动进度条停止时
     */
    private void onSeekStopped(SeekBar seekBar, Record item, BaseViewHolder helper) {
        // Seeking happens only when the player holds this item's URL, so dragging another row's
        // bar only moves its thumb and label.
        if(audioPlayer!=null){
            // 重置进度轮询
            audioPlayer.startProgressTimer();
            // 调整播放进度
            if (audioPlayer.getUrl().equals(item.getAudio_url())) {
                audioPlayer.seekTo(seekBar.getProgress());
            }
        }
        // The label shows whole seconds: a progress of 4500 ms prints formatClock(4).
        helper.setText(R.id.tv_read_time, MediaUtils.formatClock(seekBar.getProgress()/1000));
    }

    /**
     * 开始上传
     */
    private void startUpload(final BaseViewHolder helper, final Record item, final ResultCallback<UploadRecord> callback) {
        // 隐藏播放条
        helper.setGone(R.id.rl_record_view2,false);
        // 暂停当前播放的录音
        if(audioPlayer != null && !audioPlayer.isNotPlaying()){
            // Playback is paused so the audio stops during the upload.
            audioPlayer.pause();
        }
        // The progress bar and percent label come from this holder, so every later progress update
        // writes into this row.
        uploadFile(item.getAudioName(),item.getAudio_url(), item.getAudioLength(),
                helper.getView(R.id.progressbar_upload),
                helper.getView(com.shifang.edu.R.id.tv_progress),
                callback);
    }


    private void uploadFile(final String title, String path, final int duration,
                            final ProgressBar progressBar, final TextView tvPercent,
                            final ResultCallback<UploadRecord> callback) {
        // A missing file fails with its path as the message, before any network request.
        if (!new File(path).exists()){
            callback.onFailure(path);
            return;
        }

        final String userId = String.valueOf(AppCache.getAccount().id);
        Map<String, Object> map = new HashMap<>();
        // The filename is prefixed with the account id; id 42 and clip.aac give "42_clip.aac".
        final String filePath =  userId +"_" + FileUtil.getFileName(path);
        map.put("class", "lecture");
        map.put("filename", filePath);
        map.put("namespace", userId);
        map.put("state", "{ \"fr\":\"record_audio\"}");

        // The looping animation runs until the sign response arrives and either path cancels it.
        final ValueAnimator startProgressAnimator = ProgressAnimator.startLoopAnimation(progressBar,tvPercent);
        // Prepared but not started: once a sign comes back it runs from 0 to a random 30–39 over
        // 1500 ms.
        final ValueAnimator progressAnimator = ProgressAnimator.createProgressAnimator(progressBar,tvPercent,0,(int)(Math.random() * 10 + 30),1500);

        // A sign with code 0 swaps the loop for the staged animator; any other code fails the
        // upload here, and doUpload then does nothing for it.
        addDisposable(ApiService.getInstance().getUploadSign(map).doOnNext(sign -> {
            if(sign.getCode() == 0){
                startProgressAnimator.cancel();
                progressBar.setAlpha(1f);
                progressAnimator.start();
            }else{
                startProgressAnimator.cancel();
                failUpload(callback);
            }
        }).doOnError((Consumer<Throwable>) e -> {
            // On error the callback fails here, and the subscriber's error handler also resets the
            // bar to 0.
            startProgressAnimator.cancel();
            failUpload(callback);
        }).observeOn(Schedulers.io()).subscribe((Consumer<UploadSign>) sign -> doUpload(title,path,duration,progressBar,tvPercent,callback,progressAnimator,sign), t -> setProgressValue(0,progressBar,tvPercent, progressAnimator)));
    }

    /**
     * 真正上传
     */
    private void doUpload(String title, String path, int duration, ProgressBar progressBar, TextView tvPercent, ResultCallback<UploadRecord> callback, ValueAnimator progressAnimator, UploadSign sign) {
        // Only a code-0 sign uploads; the debug flag comes from EnvironmentUtil.
        if(sign.getCode() == 0){
            me.shetj.upload.a.a(mContext).a(EnvironmentUtil.isDebugEnvironment()).a(sign.getKey(), path, sign.getSignature(), new c<String>() {
                @Override
                public void a(long progress, long totalData) {
                    if(!progressAnimator.isRunning()){
                        // Byte progress fills 40–99 once the staged animator has stopped: 50 of
                        // 100 bytes gives 30+40 = 70; a full transfer gives 100, which is skipped
                        // and left for animateProgressToEnd.
                        int percent = (int) (progress/(float)totalData * 60) + 40;
                        if(percent < 100){
                            setProgressValue(percent,progressBar,tvPercent, progressAnimator);
                        }
                    }
                }

                @Override
                public void a(String response) {
                    animateProgressToEnd(sign.getUrl(), progressBar, tvPercent,progressAnimator);
                    // Success is posted to the main thread 200 ms later, after the fast finish
                    // animation has started.
                    AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onSuccess(new UploadRecord(path,sign.getUrl(),title,duration)), 200L, TimeUnit.MILLISECONDS);
                }

                @Override
                public void b(String t) {
                    // Resets the bar to 0 before reporting failure.
                    setProgressValue(0,progressBar,tvPercent, progressAnimator);
                    failUpload(callback);
                }

            });
        }
    }

    /**
     * 上传进度到终点动画
     */
    private void animateProgressToEnd(String path, ProgressBar progressBar, TextView tvPercent, ValueAnimator progressAnimator) {
        // The 10 ms delay and main-thread hop let this run from the io thread doUpload works on;
        // the emitted path is only a trigger.
        addDisposable(Flowable.just(path).delay(10L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            if(progressAnimator != null){
                progressAnimator.cancel();
            }
            // Below 99 the bar animates up over 600 ms and then jumps to 100; at 99 or more it
            // jumps to 100 at once.
            if(progressBar.getProgress() < 99){
                ValueAnimator fastAnimator = ProgressAnimator.createProgressAnimator(progressBar,tvPercent, progressBar.getProgress(), 99, 600);
                fastAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setProgressValue(100,progressBar,tvPercent, progressAnimator);
                    }
                });
                fastAnimator.start();
            }else{
                setProgressValue(100,progressBar,tvPercent, progressAnimator);
            }
        }));
    }

    /**
     * 取消上传并回调失败
     */
    private void failUpload(ResultCallback<UploadRecord> fail){
        // Calls a() on the upload object before reporting failure, so both failure paths run it
        // first.
        me.shetj.upload.a.a(mContext).a();
        fail.onFailure("上传失败");
    }

    /**
     * 设置上传进度
     */
    private void setProgressValue(final int percent, ProgressBar bar,TextView tvPercent, ValueAnimator progressAnimator){
        // The one-slot array lets the callbacks reach the Disposable, which is assigned once
        // subscribe returns, and remove it when done.
        final Disposable[] subscription = new Disposable[1];
        subscription[0] = Flowable.just(percent).delay(10L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Integer>) progress -> {
                    if(progressAnimator != null){
                        progressAnimator.cancel();
                    }
                    bar.setProgress(progress);
                    tvPercent.setText(String.format("%s%%",String.valueOf(progress)));
                    // Zero hides the label and restores its color; 100 ends the upload state and
                    // schedules the bar to hide.
                    if (percent == 0) {
                        tvPercent.setVisibility(View.GONE);
                        tvPercent.setTextColor(progressColor);
                    } else if (percent == 100) {
                        isUploading = false;
                        addDisposable(ProgressAnimator.hideProgressDelayed(bar, tvPercent));
                    }
                },
                (Consumer<Throwable>) t -> {
                    // On error the subscription is dropped and the bar is still hidden, so the row
                    // doesn't stay showing progress.
                    removeDisposable(subscription[0]);
                    addDisposable(ProgressAnimator.hideProgressDelayed(bar, tvPercent));
                },
                () -> {
                    if(progressAnimator != null){
                        progressAnimator.cancel();
                    }
                    removeDisposable(subscription[0]);
                });
        // Tracked so release() can dispose it if the adapter is torn down before the delay fires.
        addDisposable(subscription[0]);
    }

    /**
     * 设置播放指定位置音频
     */
    private void setPlayingPosition(int position) {
        if (isUploading) {
            ToastUtil.showWarning(mContext, "正在上传...");
            return;
        }
        // Leaving a row or clearing with -1 pauses the active player; tapping the same row is
        // handled by the toggle branch.
        if (position == -1 || playingPosition != position){
            if(audioPlayer!=null && !audioPlayer.isNotPlaying()){
                audioPlayer.pause();
            }
        }
        // Rebinds the old and new rows, and the new row's bind starts playback through playRecord;
        // playing 2 then tapping 5 rebinds 2 and 5.
        if (playingPosition != position) {
            int oldPlayingPosition = playingPosition;
            playingPosition = position;
            if (oldPlayingPosition != -1) {
                notifyItemChanged(oldPlayingPosition + getHeaderLayoutCount());
            }
            if (position != -1) {
                notifyItemChanged(position + getHeaderLayoutCount());
            }
        } else if (playingPosition != -1) {
            // Same row tapped again: resume after pausing background playback, or pause if
            // playing.
            if(audioPlayer!=null) {
                if (audioPlayer.isNotPlaying()) {
                    if (BgPlayerHelper.getInstance().isPlaying()) {
                        BgPlayerHelper.getInstance().pausePlayback();
                    }
                    audioPlayer.resume();
                }else{
                    audioPlayer.pause();
                }
            }
        }
        // Scrolls the playing row into view; it is skipped when playback was cleared to -1.
        if (playingPosition != -1) {
            getRecyclerView().smoothScrollToPosition(position + getHeaderLayoutCount());
        }
    }

    /**
     * 释放播放器并清除订阅
     */
    public void release(){
        // Clearing the disposables sits inside the player check, so both happen together.
        if(audioPlayer!=null){
            audioPlayer.onHostDestroy();
            clearDisposables();
        }
    }

    /**
     * Created on first use by addDisposable; holds the upload and progress subscriptions.
     */
    private CompositeDisposable disposables;

    private void addDisposable(Disposable disposable){
        if(disposables == null){
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    private void removeDisposable(Disposable disposable){
        if(disposables != null && disposable != null){
            // delete drops the entry without disposing it.
            disposables.delete(disposable);
        }
    }

    private void clearDisposables(){
        if(disposables!=null){
            // clear disposes every tracked subscription and leaves the container reusable.
            disposables.clear();
        }
    }
}
