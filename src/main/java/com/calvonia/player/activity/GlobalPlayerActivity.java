/*
 * Gives the background player a full-screen control surface. onCreate reads BgPlayerHelper's
 * current lecture, position, play state and speed once, then registers this screen as a
 * player-state, type-change and TimerConfigure listener. Later changes arrive through those
 * callbacks and the event bus, and onDestroy removes the listeners again. Buttons, dialogs and the
 * seek bar only send commands to the helper and never keep their own playback state. The one
 * shared flag, tracking, links the seek bar listener to showProgress so player progress does not
 * move the thumb while the user drags it.
 */
package com.calvonia.player.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.network.exception.ApiException;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.TimerConfigure;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.widget.dialog.GlobalPlayerPlayListDialog;
import com.calvonia.widget.dialog.VideoSpeedDialog;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.util.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Full-screen face of the background player: the current lecture's cover and name, its progress
 * (draggable), play/pause, 15 seconds back and forward, the previous and next lecture of the
 * play list, the speed, the sleep timer and the play list. Everything acts on BgPlayerHelper,
 * which goes on playing after the screen is closed.
 */
public class GlobalPlayerActivity extends BaseActivity implements BgPlayerHelper.OnPlayerStateListener,
        BgPlayerHelper.OnTypeChangeListener, TimerConfigure.OnTimerListener {

    /**
     * Fifteen seconds in milliseconds, the unit the seek bar, seekTo and CommonUtil.stringForTime
     * use here; seekBy negates it for rewind.
     */
    private static final int SEEK_STEP = 15 * 1000;

    private ImageView coverView;
    private TextView titleView;
    private TextView currentView;
    private TextView totalView;
    private TextView playView;
    private TextView timerView;
    private TextView speedView;
    private SeekBar seekBar;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, showProgress leaves
     * the thumb and current-time label alone so progress callbacks don't fight the user's drag.
     */
    private boolean tracking;
    /**
     * Built on the first showSpeedDialog call and reused afterwards, so its click listener is
     * attached only once.
     */
    private VideoSpeedDialog speedDialog;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GlobalPlayerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_player);
        coverView = findViewById(R.id.iv_global_player_cover);
        titleView = findViewById(R.id.tv_global_player_title);
        currentView = findViewById(R.id.tv_global_player_current);
        totalView = findViewById(R.id.tv_global_player_total);
        playView = findViewById(R.id.tv_global_player_play);
        timerView = findViewById(R.id.tv_global_player_timer);
        speedView = findViewById(R.id.tv_global_player_speed);
        seekBar = findViewById(R.id.sb_global_player);

        findViewById(R.id.iv_global_player_back).setOnClickListener(v -> finish());
        playView.setOnClickListener(v -> togglePlay());
        findViewById(R.id.tv_global_player_rewind).setOnClickListener(v -> seekBy(-SEEK_STEP));
        findViewById(R.id.tv_global_player_forward).setOnClickListener(v -> seekBy(SEEK_STEP));
        findViewById(R.id.tv_global_player_prev).setOnClickListener(v ->
                playLectureAt(BgPlayerHelper.getInstance().getPrevLectureId()));
        findViewById(R.id.tv_global_player_next).setOnClickListener(v ->
                playLectureAt(BgPlayerHelper.getInstance().getNextLectureIndex()));
        speedView.setOnClickListener(v -> showSpeedDialog());
        timerView.setOnClickListener(v -> TimerConfigure.getInstance().showTimerDialog(this));
        findViewById(R.id.tv_global_player_list).setOnClickListener(v -> showPlayList());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags update the label here; when showProgress calls setProgress, it sets
                // the same label itself.
                if (fromUser) {
                    currentView.setText(CommonUtil.stringForTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                // The seek goes out only on release, so a whole drag becomes a single seekTo with
                // the final position.
                BgPlayerHelper.getInstance().seekTo(bar.getProgress());
            }
        });

        // The helper and timer are singletons that outlive this screen, so each listener added
        // here must be removed in onDestroy or the screen stays referenced.
        BgPlayerHelper.getInstance().addPlayerStateListener(this);
        BgPlayerHelper.getInstance().addTypeChangeListener(this);
        TimerConfigure.getInstance().addListener(this);
        // Callbacks report only later changes, so the views start from the helper's present
        // values.
        bindLecture(BgPlayerHelper.getInstance().getCurrentModel());
        showProgress(BgPlayerHelper.getInstance().getCurrentPosition(), BgPlayerHelper.getInstance().getMaxPosition());
        showPlaying(BgPlayerHelper.getInstance().isPlaying());
        speedView.setText(BgPlayerHelper.getInstance().getPlaySpeed() + "x");
        // Shows the stop-after-current label if that mode is set, else the default label; a
        // running countdown replaces it through onTick.
        timerView.setText(TimerConfigure.getInstance().isStopAfterCurrent() ? "播放完当前课程" : "定时关闭");
    }

    @Override
    protected void onDestroy() {
        BgPlayerHelper.getInstance().removePlayerStateListener(this);
        BgPlayerHelper.getInstance().removeTypeChangeListener(this);
        TimerConfigure.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    private void bindLecture(BgPlayerModel model) {
        // With no lecture the title is cleared, but the cover keeps whatever image it had.
        if (model == null) {
            titleView.setText("");
            return;
        }
        titleView.setText(model.getLectureName());
        Glide.with(this).load(model.getCover()).into(coverView);
    }

    private void showProgress(long progress, long max) {
        // A max of zero or less means the length is unknown, so the old max and total stay; e.g.
        // onStart(max 600000) sets the bar's max and a total of 10:00.
        if (max > 0) {
            seekBar.setMax((int) max);
            totalView.setText(CommonUtil.stringForTime((int) max));
        }
        // A negative progress updates only the max; onStart passes -1 so the thumb does not jump
        // before real progress arrives.
        if (!tracking && progress >= 0) {
            seekBar.setProgress((int) progress);
            currentView.setText(CommonUtil.stringForTime((int) progress));
        }
    }

    private void showPlaying(boolean playing) {
        playView.setText(playing ? "暂停" : "播放");
    }

    private void togglePlay() {
        BgPlayerHelper helper = BgPlayerHelper.getInstance();
        // A pending download for the current message counts as active, so the button pauses it
        // instead of starting a second play.
        if (helper.isPlaying() || helper.hasDownloadTask(helper.getCurrentMessageId())) {
            helper.pauseIfPlayingOrDownloading();
        } else if (helper.getCurrentModel() != null) {
            helper.playLecture(this, helper.getCurrentModel());
        }
    }

    private void seekBy(int delta) {
        BgPlayerHelper helper = BgPlayerHelper.getInstance();
        // The helper computes the target from the step; a negative result means it cannot seek,
        // e.g. nothing loaded, and the call is skipped.
        int position = delta < 0 ? helper.getRewindPosition(-delta) : helper.getForwardPosition(delta);
        if (position >= 0) {
            helper.seekTo(position);
        }
    }

    /**
     * Plays the lecture at this index of the play list; -1 (no such lecture) does nothing.
     */
    private void playLectureAt(int index) {
        List<BgPlayerModel> lectures = BgPlayerHelper.getInstance().getLectureList();
        // One check rejects a missing list, the -1 "no such lecture" value and any index past the
        // end.
        if (lectures == null || index < 0 || index >= lectures.size()) {
            return;
        }
        BgPlayerModel model = lectures.get(index);
        // Binding first makes the title and cover change at once; onPrepare binds the helper's
        // model again when playback is ready.
        bindLecture(model);
        BgPlayerHelper.getInstance().playLecture(this, model);
    }

    private void showSpeedDialog() {
        if (speedDialog == null) {
            speedDialog = new VideoSpeedDialog(this);
            speedDialog.setItemClickListener((adapter, view, position) -> {
                Object item = adapter.getItem(position);
                if (item instanceof Float) {
                    float speed = (Float) item;
                    BgPlayerHelper.getInstance().setPlaySpeedRate(speed, true);
                    speedView.setText(speed + "x");
                    // Keeps the reused dialog's mark on the newly chosen speed.
                    speedDialog.setSpeed(speed);
                }
                speedDialog.dismiss();
            });
        }
        speedDialog.show();
        // Called after show so each opening marks the speed the helper is using now, even if the
        // speed changed elsewhere.
        speedDialog.setSpeed(BgPlayerHelper.getInstance().getPlaySpeed());
    }

    private void showPlayList() {
        // The current lecture's id lets the dialog mark it, and a click's position is used
        // directly as the play-list index for playLectureAt.
        int currentId = BgPlayerHelper.getInstance().getCurrentLectureId();
        GlobalPlayerPlayListDialog dialog = new GlobalPlayerPlayListDialog(this,
                BgPlayerHelper.getInstance().getLectureList(), null, -1, currentId, new HashMap());
        dialog.setItemClickListener((adapter, view, position) -> {
            playLectureAt(position);
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onPrepare(boolean isLast) {
        bindLecture(BgPlayerHelper.getInstance().getCurrentModel());
    }

    @Override
    public void onStart(boolean isLast, long max) {
        // The -1 progress updates only the length, per showProgress.
        showProgress(-1, max);
        showPlaying(true);
    }

    @Override
    public void onPause(boolean isLast, long progress) {
        showPlaying(false);
    }

    @Override
    public void onStop(boolean isLast, long progress) {
        showPlaying(false);
    }

    @Override
    public void onCompletion(boolean isLast) {
        showPlaying(false);
    }

    /**
     * Message completion and mode changes need no view update on this screen.
     */
    @Override
    public void onMsgCompletion(boolean isLast, int messageId) {
    }

    @Override
    public void onProgress(boolean isLast, long progress, long max) {
        showProgress(progress, max);
    }

    @Override
    public void onError(boolean isLast, ApiException error) {
        showPlaying(false);
    }

    @Override
    public void onContinue(boolean isLast, BgPlayerModel model, int messageId) {
        bindLecture(model);
    }

    @Override
    public void onWaiting(boolean isLast, BgPlayerModel model, int messageId) {
        bindLecture(model);
    }

    @Override
    public void onFuckChangeSpeedUpdateUI(boolean isLast, float speed, int messageId) {
        speedView.setText(speed + "x");
    }

    @Override
    public void onChangeModel(int mode) {
    }

    /**
     * A lecture without access (1 paid, 2 password) is not played: the audio of the lecture before
     * it stops, and the notice says to buy it or enter its password.
     */
    @Override
    public void onTypeChanged(int mode) {
        if (mode == 1 || mode == 2) {
            // Stopping here means the audio does not go on under the notice about the locked
            // lecture.
            BgPlayerHelper.getInstance().stopPlayback();
            ToastUtil.showNormal(this, getString(mode == 2 ? R.string.media_student_password : R.string.media_student_buy));
        }
    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        // The player's speed changed, by this screen or by the player itself (a reset to 1.0).
        if (event.getIndex() == 320) {
            speedView.setText(event.getValue() + "x");
        }
    }

    @Override
    public void onTick(long time) {
        // time is in milliseconds, formatted like the progress labels and followed by the "closes
        // after" suffix.
        timerView.setText(CommonUtil.stringForTime((int) time) + "后关闭");
    }

    @Override
    public void onStateChange(int state) {
        // Any state other than STATE_AFTER_CURRENT shows the default label until the next onTick
        // overwrites it.
        timerView.setText(state == TimerConfigure.STATE_AFTER_CURRENT ? "播放完当前课程" : "定时关闭");
    }
}
