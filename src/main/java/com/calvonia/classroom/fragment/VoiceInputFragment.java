/*
 * Records, previews and sends a classroom voice message. Clicks and AudioRecorder callbacks move
 * the view through three states: init, recording and success. A take starts in two steps:
 * AudioRecorder.start registers this fragment as listener, then after a delay a permission check
 * begins the actual capture. While recording, a Chronometer tick sends a throttled broadcast
 * heartbeat and posts EventBus progress events. A finished take is either auto-sent or held for
 * preview through SimpleAudioPlayer, re-record or manual send. Sending validates the file, saves a
 * local record, uploads it as multipart and deletes the record and file once the server answers
 * with a result.
 */
package com.calvonia.classroom.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.audio.ClassroomAudioLoader;
import com.calvonia.classroom.audio.SimpleAudioPlayer;
import com.calvonia.classroom.helper.IMEventPoster;
import com.calvonia.classroom.helper.MessageFactory;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.database.LocalDataManager;
import com.calvonia.media.recorder.AudioRecorder;
import com.calvonia.media.recorder.RecordListener;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.state.PlayerStateHelper;
import com.calvonia.widget.view.LineWaveVoiceView;
import com.tencent.bugly.crashreport.CrashReport;
import com.util.file.FileUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The recorder and preview player are process-wide singletons, so this fragment registers itself
 * with both and must release them in onDestroy; status is a plain string and only "init",
 * "recording" and "success" change the views.
 */
public class VoiceInputFragment extends BaseVoiceInputFragment implements View.OnClickListener, RecordListener {

    /**
     * Read from the "lecture_id" argument in onCreate; it tags every upload, EventBus bundle,
     * heartbeat broadcast and local record.
     */
    private int lectureId;

    // 录音状态: init / recording / success
    private String status;

    private TextView tipsText;
    private TextView auditionButton;
    private TextView sendButton;
    private TextView reRecordButton;
    private ImageView recordStatusButton;
    private Chronometer timer;
    private LineWaveVoiceView waveView;

    private Vibrator vibrator;
    /**
     * Starting at 0 makes the first timer tick always pass the five-second check in
     * reportProgress, so a heartbeat goes out at once.
     */
    private long lastHeartbeatTime = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added here and removed in onDestroy; getArguments is non-null only when the fragment was
        // built through newInstance.
        SimpleAudioPlayer.getInstance().addListener(recordListener);
        lectureId = getArguments().getInt("lecture_id");
    }

    /**
     * 试听播放状态监听
     */
    private SimpleAudioPlayer.PlaybackListener recordListener = new SimpleAudioPlayer.PlaybackListener() {
        // Preview playback has begun: the wave is shown, animated and turned green to set it apart
        // from recording.
        @Override
        public void onDuration(long duration) {
            // 显示试听状态
            waveView.setVisibility(View.VISIBLE);
            waveView.setText("  正在试听  ");
            setWaveActive(true);
            if (getActivity() != null) {
                waveView.setLineColor(ContextCompat.getColor(getActivity(), R.color.classroom_green));
            }
        }

        @Override
        public void onPause(int position) {

        }

        // Stop and completion restore the same idle look: hidden wave, tap-to-record text, no
        // animation, orange lines.
        @Override
        public void onStop(int position) {
            waveView.setVisibility(View.INVISIBLE);
            waveView.setText(getString(R.string.tap_to_record));
            setWaveActive(false);
            if (getActivity() != null) {
                waveView.setLineColor(ContextCompat.getColor(getActivity(),
                        R.color.weike_main_color_orange));
            }
        }

        @Override
        public void onComplete() {
            waveView.setVisibility(View.INVISIBLE);
            waveView.setText(getString(R.string.tap_to_record));
            setWaveActive(false);
            if (getActivity() != null) {
                waveView.setLineColor(ContextCompat.getColor(getActivity(),
                        R.color.weike_main_color_orange));
            }
        }

        @Override
        public void onProgress(long progress, long max) {

        }

        @Override
        public void onError(String message) {

        }

        @Override
        public void onPrepared() {

        }

        // Returns the same key that onClick passes to setCurrentKey before preview playback, tying
        // this listener to that playback.
        @Override
        public String getKey() {
            return getFragmentTag();
        }
    };

    /**
     * The only place the "lecture_id" argument is set; onCreate relies on it.
     */
    public static VoiceInputFragment newInstance(int lectureId) {
        VoiceInputFragment fragment = new VoiceInputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_input, container, false);
        tipsText = view.findViewById(R.id.tips);
        auditionButton = view.findViewById(R.id.audition);
        sendButton = view.findViewById(R.id.send_audio);
        reRecordButton = view.findViewById(R.id.re_record);
        recordStatusButton = view.findViewById(R.id.record_status);
        timer = view.findViewById(R.id.timer);
        waveView = view.findViewById(R.id.lineVoice);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        auditionButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        reRecordButton.setOnClickListener(this);
        recordStatusButton.setOnClickListener(this);
        // Gives the button its idle microphone icon before any status has been set.
        recordStatusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio));
    }

    /**
     * Recording is stopped only when it is running and the player is active outside the classroom.
     * autoFinish is false, so the take ends in the "success" state rather than being auto-sent.
     */
    @Override
    public void onStop() {
        super.onStop();
        // 切出直播间时停止录音
        if (AudioRecorder.getInstance().isRecording() && isPlayingOutsideClassroom()) {
            ((TeacherInputFragment) getParentFragment()).showFloatingControls();
            stopRecording(false);
        }
    }

    /**
     * True when the player is active anywhere but not active outside ClassroomActivity for this
     * activity.
     */
    private boolean isPlayingOutsideClassroom() {
        return PlayerStateHelper.isPlayerActive() && !PlayerStateHelper.isPlayerActiveOutside(ClassroomActivity.class, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the shared recorder and stops preview before unhooking the listener, so no
        // callback reaches a destroyed view.
        AudioRecorder.getInstance().release();
        SimpleAudioPlayer.getInstance().stop();
        SimpleAudioPlayer.getInstance().removeListener(recordListener);
        // 解除引用
        recordStatusButton.setImageDrawable(null);
        waveView.stopWave();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_record:
                showRerecordDialog();
                break;
            case R.id.audition:
                // A null output file means no take exists yet, so preview is skipped.
                File outputFile = AudioRecorder.getInstance().getOutputFile();
                if (outputFile == null) {
                    return;
                }
                // Background audio is paused first so preview does not play over it.
                pauseBgPlayer();
                // The key must be set before play so the player's callbacks go to recordListener.
                SimpleAudioPlayer.getInstance().setCurrentKey(getFragmentTag());
                SimpleAudioPlayer.getInstance().play(
                        AudioRecorder.getInstance().getOutputFile().getAbsolutePath(),
                        true
                );
                break;
            case R.id.send_audio:
                sendRecording();
                break;
            case R.id.record_status:
                // One button serves three roles: stop while recording, send when a take is done,
                // otherwise start a new take.
                if (isVoiceInputActive()) {
                    stopRecording(false);
                } else if ("success".equals(status)) {
                    sendRecording();
                } else {
                    startRecording();
                }
                break;
            default:
                break;

        }
    }

    // 重新录制二次确认
    private void showRerecordDialog() {
        new CustomDialog.Builder(getActivity())
                .setTitle("温馨提示")
                .setContent("你确定舍弃该录音重新录制吗？")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.rerecord)
                .setPositiveListener((widget, whichButton) -> {
                    SimpleAudioPlayer.getInstance().stop();
                    // The status only goes back to init when deletion succeeds; otherwise the view
                    // stays in success with the old take.
                    boolean result = AudioRecorder.getInstance().deleteOutputFile();
                    if (result) {
                        setStatus("init");
                    }
                })
                .show();
    }

    private void startRecording() {
        // start only registers this fragment as RecordListener; capture itself begins in
        // tryStartRecording after the 150 ms permission check on the main thread.
        AudioRecorder.getInstance().start(this);
        vibrate();
        AndroidSchedulers.mainThread().scheduleDirect(this::checkPermissions, 150L, TimeUnit.MILLISECONDS);
    }

    /**
     * autoFinish false means a manual stop, which leads onFinished to show "success"; true means
     * onFinished auto-sends after 300 ms.
     */
    private void stopRecording(boolean autoFinish) {
        // Passing false as the state asks the recorder to stop; autoFinish is forwarded unchanged.
        setVoiceState(false, autoFinish);
        vibrate();
    }

    // 发送录音
    private void sendRecording() {
        // Preview is stopped so the file is not being played while it is uploaded and then
        // deleted.
        if (SimpleAudioPlayer.getInstance().isPlaying()) {
            SimpleAudioPlayer.getInstance().stop();
        }

        // sendAudioFile may reject the file and return early, yet the status below is still reset
        // to init.
        sendAudioFile(AudioRecorder.getInstance().getOutputFile(), AudioRecorder.getInstance().getElapsedSeconds());
        setStatus("init");
    }


    /**
     * The Vibrator is fetched lazily once and reused; the 30 ms buzz is skipped while detached
     * from a context.
     */
    private void vibrate() {
        if (getContext() == null) {
            return;
        }
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            vibrator.vibrate(30);
        }
    }

    private void stopClassroomRecording() {
        // Stops any active classroom audio so it does not play while recording.
        if (ClassroomAudioLoader.getInstance().isActive()) {
            ClassroomAudioLoader.getInstance().stop();
        }
    }

    private void pauseBgPlayer() {
        // When nothing is playing but the current message is still downloading, a fake pause is
        // applied instead, so playback does not start when the download ends.
        int currentMessageId = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(currentMessageId)) {
            BgPlayerHelper.getInstance().fakePauseCurrentMessage();
        }
    }

    private void pauseVideoPlayback() {
        FragmentActivity activity = getActivity();
        // Only a ClassroomActivity host has a video fragment to pause; other hosts are left alone.
        if (activity != null && activity instanceof ClassroomActivity) {
            VideoPlayFragment videoPlayFragment = ((ClassroomActivity) activity).getVideoPlayFragment();
            if (videoPlayFragment != null && videoPlayFragment.isPlaying()) {
                videoPlayFragment.pause();
            }
        }
    }

    /**
     * An unknown value is stored but changes no view.
     */
    private void setStatus(String status) {
        this.status = status;
        switch (status) {
            case "init":
                recordStatusButton.setImageResource(R.drawable.ic_audio);
                recordStatusButton.setVisibility(View.VISIBLE);
                reRecordButton.setVisibility(View.GONE);
                auditionButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                waveView.setVisibility(View.VISIBLE);
                waveView.setText(getString(R.string.tap_to_record));
                tipsText.setText("");
                resetTimer();
                break;
            case "recording":
                // 录音中显示停止按钮
                recordStatusButton.setImageResource(R.drawable.ic_stop);
                recordStatusButton.setVisibility(View.VISIBLE);
                reRecordButton.setVisibility(View.GONE);
                auditionButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                // The wave starts at 60; onProgress overwrites it with elapsed seconds.
                waveView.setText("60");
                tipsText.setText("倒计时结束后自动发送，点击可暂停");
                startTimer();
                break;
            case "success":
                // 录音完成：可发送、试听或重新录制
                recordStatusButton.setVisibility(View.GONE);
                reRecordButton.setVisibility(View.VISIBLE);
                auditionButton.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                waveView.setText(getString(R.string.tap_to_record));
                waveView.setVisibility(View.INVISIBLE);
                // The tip shows the recorder's elapsed seconds, then buildTipsText colours part of
                // it.
                tipsText.setText(buildTipsText(String.format(getString(R.string.send_audio_tips),
                        AudioRecorder.getInstance().getElapsedSeconds())));
                resetTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Colours from index 5 up to and including the first "秒". For example, in "ABCDE12秒…" the span
     * covers indices 5 to 8 exclusive, which is "12秒".
     */
    private SpannableStringBuilder buildTipsText(String tipsText) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tipsText);
        int start = 5;
        int end = tipsText.indexOf("秒") + 1;
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5A31")), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    private void setWaveActive(boolean active) {
        if (active) {
            waveView.startWave();
        } else {
            waveView.stopWave();
        }
    }

    /**
     * One box is reused for both event kinds and changed in place before each post, so subscribers
     * get the same object each time.
     */
    private TaggedValueBox<Bundle> eventMessage = new TaggedValueBox<>();

    /**
     * Used by both init and success, so each of those state changes also posts the stop event with
     * index 2.
     */
    private void resetTimer() {
        setWaveActive(false);
        timer.setVisibility(View.GONE);
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        postStopEvent();
    }

    /**
     * Chronometer ticks about once a second. Each tick sends a throttled heartbeat and posts an
     * index 1 event, until resetTimer stops the clock.
     */
    private void startTimer() {
        waveView.setVisibility(View.VISIBLE);
        setWaveActive(true);
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setOnChronometerTickListener(chronometer -> {
            reportProgress();
            postRecordingEvent();
        });
        timer.start();
    }

    private void postRecordingEvent() {
        // Recreated if null so posting never fails on a missing box.
        if (eventMessage == null) {
            eventMessage = new TaggedValueBox<>();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        // The "record_volume" key carries the recorder's pending seconds, not a volume level.
        bundle.putInt("record_volume", AudioRecorder.getInstance().getPendingSeconds());
        eventMessage.setIndex(1);
        eventMessage.setValue(bundle);
        EventBus.getDefault().post(eventMessage);
    }

    private void postStopEvent() {
        if (eventMessage == null) {
            eventMessage = new TaggedValueBox<>();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        eventMessage.setIndex(2);
        eventMessage.setValue(bundle);
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * 检查权限，权限允许后开始录音
     */
    private void checkPermissions() {
        // Runtime permissions exist only from Android M. If either microphone or storage
        // permission is denied, allowRecord runs and capture is not started; older versions go
        // straight to capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null && (getActivity().
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED
                || getActivity().
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
        )) {
            this.allowRecord();
            return;
        }
        tryStartRecording();
    }

    private void tryStartRecording() {
        // A false result from the recorder takes the same allowRecord path as a denied permission.
        boolean result = AudioRecorder.getInstance().startRecording();
        if (!result) {
            allowRecord();
        }
    }

    private void allowRecord() {
        // Only runs while attached, and assumes the host activity is a BaseActivity.
        if (getActivity() != null) {
            ((BaseActivity)getActivity()).canRecord(true);
        }
    }

    @Override
    public boolean isVoiceInputActive() {
        return AudioRecorder.getInstance().isRecording();
    }

    @Override
    public void setVoiceState(boolean state, boolean autoFinish) {
        AudioRecorder.getInstance().stopRecording(state, autoFinish);
    }

    /**
     * userListenOnly set to true skips the received event but still uploads; sendAudioFile always
     * passes false.
     */
    public void sendVoiceMessage(IMMessage message, boolean reply, String ts, boolean userListenOnly) {
        if (!userListenOnly) {
            IMEventPoster.postReceived(message, lectureId);
        }
        uploadVoiceMessage(message, reply, ts);
    }

    /**
     * Builds an "audio" file part from the attachment path plus text fields for lecture id, type,
     * source, status and the server timestamp string. A "reply" field is added only when reply is
     * true, taken from the message meta set in sendAudioFile.
     */
    public void uploadVoiceMessage(IMMessage message, boolean reply, String ts) {
        String audioPath = message.getAttachment().getPath();
        File audioFile = new File(audioPath);
        RequestBody body = RequestBody.create(MediaType.parse("audio/*"), audioFile);
        MultipartBody.Part part = MultipartBody.Part.createFormData("audio", audioFile.getName(), body);

        HashMap<String, RequestBody> data = new HashMap<>();
        data.put("id", RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(lectureId)));
        data.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "voice"));
        data.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        data.put("status", RequestBody.create(MediaType.parse("multipart/form-data"), "send"));
        data.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), ts));
        if (reply) {
            data.put("reply", RequestBody.create(MediaType.parse("multipart/form-data"),
                    message.getMeta().getReply()));
        }

        ApiService.getInstance().sendMultipart(lectureId, part, data).subscribe(
                new ToastDialogObserver<SendMessageModel>(getContext()) {

                    @Override
                    protected void onResult(SendMessageModel result) {
                        // The server copy is preferred and given the local lecture id; without one
                        // the local message is used for reporting and events.
                        IMMessage newMessage = result.getMessage();
                        if (newMessage != null) {
                            newMessage.setLecture_id(message.getLecture_id());
                        } else {
                            newMessage = message;
                        }
                        LectureEventReporter.reportLecture(lectureId, newMessage.type);

                        IMEventPoster.postFailed(newMessage, lectureId);
                        // 发送成功后删除本地录音记录和文件
                        LocalDataManager.getInstance().deleteRecordMessage(audioFile.getName());
                        if (audioFile.exists()) {
                            audioFile.delete();
                        }

                        IMEventPoster.postDanmakuClear(lectureId);
                    }

                    @Override
                    protected void onFailure(ApiException error) {
                        // On failure the local record and file are kept; only an event about the
                        // original message is posted.
                        IMEventPoster.postSent(message, lectureId);
                    }
                }
        );
    }

    /**
     * Checks run in order: null, then missing, then too short. A missing file also loses its local
     * record. A file under 1000 bytes is reported with "lectureId|length", for example "12|640",
     * and deleted. Each failure shows a toast and logs a caught exception.
     */
    private boolean checkFileValid(File file, String type) {
        if (file == null) {
            ToastUtil.showError(getContext(), "文件数据异常");
            CrashReport.postCatchedException(new NullPointerException("checkFileOk, file is null"));
            return false;
        }

        if (!file.exists()) {
            ToastUtil.showWarning(getContext(), getString(R.string.audio_file_not_exist));
            LocalDataManager.getInstance().deleteRecordMessage(file.getName());
            CrashReport.postCatchedException(new FileNotFoundException("checkFileOk, file not exists"));
            return false;
        }

        if (file.length() < 1000) {
            ToastUtil.showError(getContext(), "录音文件损坏，请重启应用后再试");
            MTA.reportRecording(this, type, lectureId + "|" + file.length());
            CrashReport.postCatchedException(new IOException("file length < 1000, length = "
                    + file.length()));
            FileUtil.deleteRecursive(file);
            return false;
        }

        return true;
    }

    /**
     * Entry point for both manual send and the 300 ms auto-send; it returns quietly when the file
     * fails validation.
     */
    public void sendAudioFile(File file, long duration) {
        boolean checked = checkFileValid(file, "sendAudioMessage");
        if (!checked) {
            return;
        }

        IMMessage message = MessageFactory.createVoiceMessage(file, duration);
        // The reply target comes from the parent TeacherInputFragment; without one, replyMsgId is
        // 0 and no reply text is set.
        DiscussMsg reply = ((TeacherInputFragment) (getParentFragment())).getReplyTarget();
        message.setReplyMsgId(reply == null ? 0 : reply.getId());
        if (reply != null) {
            message.getMeta().setReply(reply.getAccount().getNickname() + "：" + reply.getContent());
        }
        message.setLecture_id(lectureId);
        // One server-time string is used three ways: parsed as the message timestamp, stored with
        // the local record, and sent as the "ts" field. Double.parseDouble throws if the string is
        // not numeric.
        String ts = ServerTime.formatServerTime();
        message.setTimestamp(Double.parseDouble(ts));

        // Saved before upload so a failed send leaves a local record; the success path deletes it
        // by file name.
        LocalDataManager.getInstance().saveRecordMessage(lectureId, file.getName(), duration,
                message.getMeta().getReply(), Double.parseDouble(ts));
        sendVoiceMessage(message, reply != null, ts, false);
    }

    // 录音期间每隔5秒上报一次
    private void reportProgress() {
        // Throttles heartbeats to one per five seconds. With one tick each second, most ticks send
        // nothing.
        if (System.currentTimeMillis() - lastHeartbeatTime > 5000L) {
            lastHeartbeatTime = System.currentTimeMillis();
            HashMap<String, Object> params = new HashMap<>();
            // Both handlers are empty, so heartbeat results and errors are ignored.
            ApiService.getInstance().broadcast(lectureId, params).subscribe(new ToastDialogObserver<Object>(getContext(), false) {
                @Override
                protected void onFailure(ApiException error) {
                }

                @Override
                protected void onResult(Object result) {
                }
            });
        }
    }

    /**
     * Other audio and video are stopped before the UI switches to recording, so only this take is
     * heard.
     */
    @Override
    public void onStarted() {
        stopClassroomRecording();
        pauseBgPlayer();
        pauseVideoPlayback();
        setStatus("recording");
    }

    @Override
    public void onFinished(File outputFile, long duration, boolean isNewFile) {
        // A new file is sent automatically after 300 ms on the fragment handler; any other finish
        // leaves the take in success for preview, re-record or manual send.
        if (isNewFile) {
            getHandler().postDelayed(() -> sendAudioFile(outputFile, duration), 300);
        } else {
            setStatus("success");
        }
    }

    @Override
    public void onDiscarded() {
        // 录音被丢弃时重置视图状态
        setStatus("init");
    }

    /**
     * Any recorder error puts the view back to init and shows the recorder's message.
     */
    @Override
    public void onError(String message) {
        setStatus("init");
        ToastUtil.showNormal(getContext(), message);
    }

    @Override
    public void onProgress(long time) {
        // Milliseconds become whole seconds by integer division, so 12345 shows as 12.
        waveView.setText("  " + time / 1000 + "\"  ");

        // The warning fires only for times strictly between 5000 and 6000 ms, once for each
        // callback in that window.
        if (time < 6000 && time > 5000 && getContext() != null) {
            ToastUtil.showNormal(getContext(), "语音即将发送，请注意停顿");
        }

        // Past 55 seconds the tip asks for a pause; before that it says recording continues after
        // sending.
        if (time > 55000) {
            tipsText.setText("倒计时结束后自动发送，点击可暂停");
        } else {
            tipsText.setText("倒计时结束后自动发送，发送后会继续录制");
        }
    }

}
