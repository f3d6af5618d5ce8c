/*
 * Plays lecture audio in the background through one shared MediaPlayer, keeping a play list of
 * lectures and the audio state of the current lecture. playLecture fetches the lecture,
 * resolvePlayMode turns role, access and lecture fields into a numeric playMode, and playByMode
 * hands that to playAudios, playLiveAudios or playAudioList, which all end in startPlayback.
 * startPlayback plays a file already on disk at once, or queues a download whose completion starts
 * the player only if that message is still current. When a file ends, onCompletion moves to the
 * next message, waits for a live lecture, repeats, or tells listeners about the next lecture. A
 * Handler drives the progress ticks, listen reports and state sync, while four listener lists and
 * EventBus posts carry state out. startBackgroundPlay must run before playback to start the
 * service, headset receiver and position saving, and stopBackgroundPlay undoes all of these.
 */
package com.calvonia.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.XuanwuTracker;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.base.util.AudioUtil;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.base.FileDownloadHolder;
import com.calvonia.cache.base.CacheNotificationHelper.CacheNotificationItem;
import com.calvonia.classroom.helper.TimeHelper;
import com.calvonia.classroom.model.ClassroomInfo;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.config.preference.AccountPrefs;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.database.LocalDataManager;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.download.DownloadTaskFactory;
import com.calvonia.network.download.OkHttpClients;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.state.PlayerStateHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.player.service.BgPlayerService;
import com.tencent.bugly.crashreport.CrashReport;
import com.util.log.LogUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Audio focus callbacks let the system pause, stop, duck or resume playback, and timer callbacks
 * let a fired sleep timer pause it. All state lives on the one instance returned by getInstance.
 */
public class BgPlayerHelper implements AudioManager.OnAudioFocusChangeListener, TimerConfigure.OnTimerListener {

    private static final String TAG = BgPlayerHelper.class.getSimpleName();

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static BgPlayerHelper getInstance() {
        if (instance == null) {
            synchronized (BgPlayerHelper.class) {
                if (instance == null) {
                    instance = new BgPlayerHelper();
                }
            }
        }
        return instance;
    }

    /**
     * This is read once when the class loads and can still be null if the application context is
     * not yet set, so other code goes through getAppContext, which retries.
     */
    private static Context appContext = WeikeApplicationLike.getContext();

    private static Context getAppContext() {
        if (appContext == null) {
            appContext = WeikeApplicationLike.getContext();
        }
        return appContext;
    }

    private static BgPlayerHelper instance;
    private MediaPlayer mediaPlayer;
    private HeadsetDetectReceiver headsetReceiver;

    /**
     * Message id of the audio the player stands on: -1 when there is none, and -1000 for live
     * audio (set by playLiveAudios). The download completion callback compares against it, so
     * clearing it keeps a finished download from playing.
     */
    private int currentMessageId = -1;
    /**
     * Loaded from local storage by startBackgroundPlay, and replaced by setLectureList,
     * setCurrentLectureModel and removeLecture. Next and previous lecture lookups walk it.
     */
    private List<BgPlayerModel> lectureList;
    /**
     * Holds either one single audio (audio), or a message audio list plus an optional live audio.
     * startPlayback clears the list and live audio whenever a single audio is given, so the two
     * shapes never mix.
     */
    private BgPlayerModel currentModel;
    private String currentUrl = null;
    private LectureAudioModel currentLecture = null;

    private float defaultSpeed = 2.0F;
    /**
     * Restored from preferences at construction and written back by setPlaySpeed, so the chosen
     * speed survives restarts.
     */
    private float playSpeed = PreferenceHelper.getFloat("key_video_player_speed", 1.0F);  // 播放音转的速度

    /**
     * Position of the current message in the audio list, or -1 for single audios or an unknown
     * position. getNextAudioIndex prefers it over searching by message id.
     */
    private int audioIndex = -1;
    /**
     * When true, onPrepared seeks to 0 instead of resuming from progress.
     */
    private boolean resetOnPrepare;
    /**
     * When false, onCompletion does not tell listeners about the next lecture.
     */
    private boolean autoNextLecture = true;
    /**
     * A value of -1 means no resume point. pausePlayback stores the paused position here, seekTo
     * stores a target here, releasePlayer resets it, and onPrepared seeks to it.
     */
    private int progress = -1; // 当前播放进度（单位：毫秒）

    /**
     * Reused by every buildDownloadUrl call, which empties it first.
     */
    private StringBuilder urlBuilder = new StringBuilder();
    private FileDownloadListener downloader;
    /**
     * One task per message id, stored as the task tag. Tasks are removed on download error or
     * completion, and hasDownloadTask reads this list to decide whether a message is still
     * loading.
     */
    private List<BaseDownloadTask> downloadTasks = new ArrayList<>();

    private List<OnPlayerStateListener> stateListeners = new ArrayList<>();
    private List<OnDownloadListener> downloadListeners = new ArrayList<>();
    private List<OnLectureSwitchListener> audioListeners = new ArrayList<>();
    private List<OnTypeChangeListener> modeListeners = new ArrayList<>();

    /**
     * Set by seekTo while the player is not playing, so rewind and forward work from the stored
     * target and playAudios and playLiveAudios resume there rather than from the saved position.
     * onPrepared clears it.
     */
    private boolean pendingSeek = false;
    /**
     * False from construction, after releasePlayer and while a new source prepares, and true once
     * onPrepared has run.
     * computeDuration and computeCurrentPosition read the MediaPlayer only while a player exists
     * and this is true; otherwise they use stored values.
     */
    private boolean playerReady = false;
    /**
     * Duration read in the last onPrepared. computeDuration never returns less than this, and
     * getForwardPosition never returns more.
     */
    private long totalDuration = -1;

    /**
     * Ticks every 500 ms while playing, pushing position to listeners and to progressSubject.
     */
    private static final int MESSAGE_PROGRESS = 1;
    /**
     * Posted by startPlayback to copy the current lecture id into TimeHelper, and never queued
     * twice.
     */
    private static final int MESSAGE_SYNC_STATE = 0x102;
    /**
     * Posted 1 s after start and then every 60 s to report the listen position.
     */
    private static final int LISTEN_PROGRESS = 0x123;
    /**
     * Fed by every progress tick. The subscription made in startBackgroundPlay throttles it and
     * saves the last played position.
     */
    private PublishSubject<Long> progressSubject = PublishSubject.create();
    private Disposable progressDisposable;
    /**
     * When true, onCompletion releases the player. Otherwise the player is kept and progress is
     * reset to 0.
     */
    private boolean stopOnComplete = true;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that first
     * calls getInstance.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int event = msg.what;
            switch (event) {
                case MESSAGE_PROGRESS:
                    try {
                        // The tick reposts itself only while the player is playing, so pausing,
                        // stopping or completing ends the loop without cancelling it. The duration
                        // is read again on each tick.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            long current = mediaPlayer.getCurrentPosition();
                            long max = mediaPlayer.getDuration();
                            notifyProgress(current, max);
                            handler.sendEmptyMessageDelayed(MESSAGE_PROGRESS, 500);
                            progressSubject.onNext(current);
                        }
                    } catch (Exception e) {
                        LogUtil.wtf(TAG, "播放错误：" + e.getMessage());
                    }
                    break;
                case MESSAGE_SYNC_STATE:
                    syncLectureState();
                    break;
                case LISTEN_PROGRESS:
                    // Reports first and reposts after, so a 60 s loop runs until pausePlayback,
                    // releasePlayer or onCompletion removes the message.
                    reportListenProgress(false);
                    handler.sendEmptyMessageDelayed(LISTEN_PROGRESS, 60000);
                    break;
            }
        }
    };

    private static Intent serviceIntent;

    /**
     * Reports whole seconds: a position of 125400 ms is sent as "125". A completed report sends
     * the full duration instead. Nothing is sent unless a single audio is current (message lists
     * never report here), a player exists and the duration is not 0. Exceptions are only printed,
     * so a failed report never affects playback.
     */
    private void reportListenProgress(boolean isComplete) {
        try {
            if (currentModel != null && currentModel.getAudio() != null && mediaPlayer != null && mediaPlayer.getDuration() != 0) {
                if (isComplete) {
                    ApiService.getInstance().trackLongestLearnTime(String.valueOf(mediaPlayer.getDuration() / 1000), String.valueOf(getCurrentLectureId()));
                } else {
                    ApiService.getInstance().trackLongestLearnTime(String.valueOf(mediaPlayer.getCurrentPosition() / 1000), String.valueOf(getCurrentLectureId()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncLectureState() {
        // Copies the current lecture id, or -1 when there is no model, into TimeHelper.
        TimeHelper.getInstance().setCurLectureId(getCurrentLectureId());
    }

    /**
     * Adding the same listener twice is not checked, so it would then get every callback twice.
     * The null checks recreate a list if one is ever nulled.
     */
    public void addPlayerStateListener(OnPlayerStateListener stateListener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        stateListeners.add(stateListener);
    }

    public void removePlayerStateListener(OnPlayerStateListener stateListener) {
        if (stateListeners != null) {
            stateListeners.remove(stateListener);
        }
    }

    public void addLectureSwitchListener(OnLectureSwitchListener stateListener) {
        if (audioListeners == null) {
            audioListeners = new ArrayList<>();
        }
        audioListeners.add(stateListener);
    }

    public void removeLectureSwitchListener(OnLectureSwitchListener stateListener) {
        if (audioListeners != null) {
            audioListeners.remove(stateListener);
        }
    }

    public void addDownloadListener(OnDownloadListener downloadListener) {
        if (downloadListeners == null) {
            downloadListeners = new ArrayList<>();
        }
        downloadListeners.add(downloadListener);
    }

    public void removeDownloadListener(OnDownloadListener downloadListener) {
        if (downloadListeners != null) {
            downloadListeners.remove(downloadListener);
        }
    }

    public void addTypeChangeListener(OnTypeChangeListener typeListener) {
        if (modeListeners == null) {
            modeListeners = new ArrayList<>();
        }
        modeListeners.add(typeListener);
    }

    public void removeTypeChangeListener(OnTypeChangeListener typeListener) {
        if (modeListeners != null) {
            modeListeners.remove(typeListener);
        }
    }

    /**
     * Each call registers a new receiver and overwrites headsetReceiver, so only the latest one is
     * unregistered later. Start and stop calls therefore need to come in pairs.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetDetectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registers on the application context, so the receiver outlives any Activity until
        // stopBackgroundPlay unregisters it.
        getAppContext().registerReceiver(headsetReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * catch swallows. headsetReceiver is not cleared, so a second stop falls into that catch.
     */
    private void unregisterHeadsetReceiver() {
        if (headsetReceiver == null) {
            return;
        }
        try {
            getAppContext().unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order: the service starts, the saved lecture list loads, the headset receiver registers, and
     * position saving is subscribed. throttleFirst keeps the first position of each 1000 ms
     * window, so the last position is saved at most once a second, and only while playing and past
     * 0. Registering with TimerConfigure lets a fired timer pause playback through onStateChange.
     */
    public void startBackgroundPlay() {
        startPlayerService();
        loadLectureList();
        registerHeadsetReceiver();
        progressDisposable = progressSubject
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .doOnNext(position -> {
                    if (position > 0 && isPlaying()) {
                        AudioUtil.saveLastTime(position);
                    }
                })
                .subscribe();
        TimerConfigure.getInstance().addListener(this);
    }

    /**
     * Disposes position saving before releasing the player so no late tick is saved. releaseAll
     * notifies stop, releases the player and abandons audio focus, and then the service stops.
     */
    public void stopBackgroundPlay() {
        if (progressDisposable != null) {
            progressDisposable.dispose();
            progressDisposable = null;
        }
        unregisterHeadsetReceiver();
        releaseAll();
        stopPlayerService();
        TimerConfigure.getInstance().removeListener(this);
    }

    private void loadLectureList() {
        lectureList = LocalDataManager.getInstance().getBgPlayerLectures();
    }

    public void startPlayerService() {
        startPlayerService(0, null, false);
    }

    /**
     * On Android O and later, starting a plain service while the app is in the background throws,
     * so startForegroundService is used in that case. The intent is kept in a static field so
     * stopPlayerService stops the same service. lectureId 0, a null room and false mean no socket
     * room.
     */
    private void startPlayerService(int lectureId, String chatroomId, boolean connectSocket) {
        try {
            serviceIntent = BgPlayerService.newIntent(getAppContext(), lectureId, chatroomId, connectSocket);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PlayerStateHelper.isAppInForeground()) {
                getAppContext().startForegroundService(serviceIntent);
            } else {
                getAppContext().startService(serviceIntent);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopPlayerService() {
        try {
            // stopService matches by component and ignores extras, so a blank intent built here
            // stops the service even if none was started through this class.
            if (serviceIntent == null) {
                serviceIntent = BgPlayerService.newIntent(getAppContext(), 0, null, false);
            }
            getAppContext().stopService(serviceIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the lecture's chat room: the player service connects its socket to the room, so live
     * messages of the lecture reach the player.
     */
    public void setRoom(int lectureId, String chatroom) {
        // Calls the same path as startSocketService.
        startPlayerService(lectureId, chatroom, true);
    }

    /**
     * Takes the lecture off the play list and its stored copy. The list is replaced rather than
     * changed, so a caller still walking the old list is not disturbed.
     */
    public void removeLecture(int lectureId) {
        if (lectureList == null) {
            return;
        }
        // Walks backwards so removing an entry does not shift entries not yet checked; every entry
        // with the id is removed.
        List<BgPlayerModel> remaining = new ArrayList<>(lectureList);
        for (int i = remaining.size() - 1; i >= 0; i--) {
            if (remaining.get(i).getLectureId() == lectureId) {
                remaining.remove(i);
            }
        }
        lectureList = remaining;
        // Local storage is cleared and written back in list order, so it keeps matching the
        // in-memory list.
        LocalDataManager.getInstance().clearBgPlayerLectures();
        for (BgPlayerModel model : remaining) {
            LocalDataManager.getInstance().saveBgPlayerLecture(model);
        }
        // Posts the same 309 event as every other list change here.
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));
    }

    public void startSocketService(int lectureId, String chatroomId) {
        startPlayerService(lectureId, chatroomId, true);
    }

    public void postPlayerUpdate() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(311, ""));
    }

    public void setResetOnPrepare(boolean resetOnPrepare) {
        this.resetOnPrepare = resetOnPrepare;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<BgPlayerModel> getLectureList() {
        return lectureList;
    }

    public void setCurrentModel(BgPlayerModel currentModel) {
        this.currentModel = currentModel;
    }

    public BgPlayerModel getCurrentModel() {
        return currentModel;
    }

    /**
     * These setters create an empty BgPlayerModel on demand, so callers can fill fields before any
     * lecture has been played.
     */
    public void setLectureId(int lectureId) {
        if (currentModel == null) {
            currentModel = new BgPlayerModel();
        }
        currentModel.setLectureId(lectureId);
    }

    public int getCurrentLectureId() {
        // Returns -1 when no model exists. buildAudioPath then puts files under a "-1" folder.
        return currentModel == null ? -1 : currentModel.getLectureId();
    }

    public void setAudioList(List<BgPlayerAudio> audioList) {
        if (currentModel == null) {
            currentModel = new BgPlayerModel();
        }
        currentModel.setAudioList(audioList);
    }

    public List<BgPlayerAudio> getAudioList() {
        return currentModel == null ? null: currentModel.getAudioList();
    }

    public void setCurrentAudio(BgPlayerAudio audio) {
        if (currentModel == null) {
            currentModel = new BgPlayerModel();
        }
        currentModel.setAudio(audio);
    }

    public BgPlayerAudio getCurrentAudio() {
        return currentModel == null ? null : currentModel.getAudio();
    }

    public void setLiveAudio(BgPlayerAudio audio) {
        if (currentModel == null) {
            currentModel = new BgPlayerModel();
        }
        currentModel.setLiveAudio(audio);
    }

    public BgPlayerAudio getLiveAudio() {
        return currentModel == null ? null : currentModel.getLiveAudio();
    }

    public int getCurrentMessageId() {
        return currentMessageId;
    }

    /**
     * Marks the message the player stands on without playing it, as a seek in a paused play list
     * does; -1000 stands for the live audio.
     */
    public void setCurrentMessageId(int messageId) {
        this.currentMessageId = messageId;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentLecture(LectureAudioModel lecture) {
        this.currentLecture = lecture;
    }

    public LectureAudioModel getCurrentLecture() {
        return currentLecture;
    }

    public int getLatestAudioIndex() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void saveLatestLectureId(int lectureId) {
        AccountPrefs.putInt("key_latest_lecture_id", lectureId);
    }

    /**
     * Rebuilds the in-memory list, keeping the live currentModel object for the lecture being
     * played. It then replaces local storage with the raw lectures and stores the channel id.
     * audioIndex is refreshed last.
     */
    public void setLectureList(List<BaseLectureModel> lectures, int channelId) {
        updateLectureList(lectures);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));

        LocalDataManager.getInstance().clearBgPlayerLectures();
        LocalDataManager.getInstance().saveLectures(lectures);
        AccountPrefs.putInt("key_audio_player_channel_id", channelId);

        updateNextAudioIndex();
    }

    /**
     * Makes the list hold only this model. Channel id -1 marks a play list that did not come from
     * a channel.
     */
    public void setCurrentLectureModel(BgPlayerModel lectureModel) {
        setLectureModelFirst(lectureModel);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));

        LocalDataManager.getInstance().clearBgPlayerLectures();
        LocalDataManager.getInstance().saveBgPlayerLecture(lectureModel);
        AccountPrefs.putInt("key_audio_player_channel_id", -1);

        updateNextAudioIndex();
    }

    /**
     * Only for "default" mode lectures, and only while the current message plays or downloads,
     * audioIndex is looked up again from currentMessageId. Next-message lookups then start from
     * the message's actual place in the list.
     */
    private void updateNextAudioIndex() {
        if (currentLecture == null || currentLecture.getLecture() == null) {
            return;
        }

        if ("default".equals(currentLecture.getLecture().getLecture_mode()) &&
                (isPlaying() || hasDownloadTask(currentMessageId))) {
            audioIndex = findAudioIndex(currentMessageId);
        }
    }

    /**
     * Lists are cleared in place, so any caller holding them sees them empty. Unlike
     * clearPlayState, this leaves currentLecture and currentUrl set, but it does release the
     * player.
     */
    public void clearAll() {
        LocalDataManager.getInstance().clearBgPlayerLectures();
        AccountPrefs.putInt("key_audio_player_channel_id", -1);
        if (getLectureList() != null) {
            getLectureList().clear();
        }
        if (getAudioList() != null) {
            getAudioList().clear();
        }
        currentMessageId = -1;
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));
        setCurrentModel(null);
        releasePlayer();
    }

    /**
     * A message already in the list is ignored. For a new one the list event is posted. If nothing
     * is playing or downloading for the current message, users who are neither manager nor
     * lecturer also get a 312 event carrying the new message id.
     */
    public void onAudioMessage(BgPlayerAudio audio) {
        if (addAudio(audio)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));
            if (!getInstance().isPlaying() && !getInstance().hasDownloadTask(getInstance().getCurrentMessageId())) {
                if (!isManager() && !isLecturer()) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(312, audio.getMsgId()));
                } else {
                    LogUtil.info(TAG, "onReceive: ");
                }
            }
        }
    }

    public boolean isManager() {
        // Dereferences getRole() without a check, so a loaded lecture must carry a role.
        return currentLecture != null && currentLecture.getRole().isIs_manager();
    }

    public boolean isLecturer() {
        // A manager with both flags counts only as manager, so at most one of isManager and
        // isLecturer is true.
        return currentLecture != null && currentLecture.getRole().isIs_lecturer() && !isManager();
    }

    public void removeAudioMessage(int messageId) {
        if (removeAudio(messageId)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(309, ""));
        }
    }

    /**
     * Returns true only when the list changed. A missing list becomes a new one-element list, and
     * an audio whose message id is already present is rejected.
     */
    private boolean addAudio(BgPlayerAudio audio) {
        if (audio == null) {
            return false;
        }
        List<BgPlayerAudio> audioList = getAudioList();
        if (audioList == null) {
            List<BgPlayerAudio> singleAudioList = new ArrayList<>();
            singleAudioList.add(audio);
            setAudioList(singleAudioList);
            return true;
        }
        int audioIndex = findAudioIndex(audio.getMsgId());
        if (audioIndex == -1) {
            audioList.add(audio);
            return true;
        }
        return false;
    }

    private boolean removeAudio(int messageId) {
        List<BgPlayerAudio> audioList = getAudioList();
        if (audioList == null) {
            return false;
        }
        int audioIndex = findAudioIndex(messageId);
        if (audioIndex != -1) {
            // Removing the last entry of the list first calls AudioUtil.saveProgressFromPlayer(-1,
            // true).
            if (audioIndex == audioList.size() - 1) {
                AudioUtil.saveProgressFromPlayer(-1, true);
            }
            // When the current message is removed, currentMessageId moves to the next entry, found
            // before the removal. Example: in [A,B,C] with B current and audioIndex 1, the next
            // index is 2, so C becomes current. After B is removed the list is [A,C], and
            // audioIndex 1 now points at C.
            if (getCurrentMessageId() == messageId) {
                int index = getNextAudioIndex();
                if (index > 0 && index <= audioList.size() - 1) {
                    currentMessageId = audioList.get(index).getMsgId();
                }
            }
            audioList.remove(audioIndex);
            return true;
        }
        return false;
    }

    private void updateLectureList(List<BaseLectureModel> lectures) {
        if (lectures == null) {
            return;
        }
        // The existing list object is cleared and refilled, not replaced, so holders of the old
        // reference see the new content.
        if (lectureList == null) {
            lectureList = new ArrayList<>();
        } else {
            lectureList.clear();
        }
        for (BaseLectureModel lecture : lectures) {
            BgPlayerModel model = new BgPlayerModel();
            // The playing lecture keeps its existing model with its audio list and position, while
            // other lectures get fresh models stamped with the current time.
            if (currentModel != null && lecture.getId() == currentModel.getLectureId()) {
                model = currentModel;
            } else {
                model.setLectureId(lecture.getId());
                model.setLectureName(lecture.getName());
                model.setCover(lecture.getCover_url());
                model.setTs(System.currentTimeMillis());
                model.setLectureType(lecture.getLecture_type());
                model.setLectureMode(lecture.getLecture_mode());
                model.setImageMode(lecture.getImage_mode());
            }
            lectureList.add(model);
        }
    }

    /**
     * The parameter shadows the field, and both names refer to the same model after the
     * assignment. A null model leaves everything unchanged.
     */
    private void setLectureModelFirst(BgPlayerModel currentModel) {
        if (currentModel == null) {
            return;
        }
        this.currentModel = currentModel;
        if (lectureList == null) {
            lectureList = new ArrayList<>();
        } else {
            lectureList.clear();
        }
        lectureList.add(0, currentModel);
    }

    /**
     * Scans from the end, so with duplicate lecture ids the last match wins. Returns -1 when the
     * list is missing or has no match.
     */
    private int findLectureIndex(int lectureId) {
        if (lectureList == null) {
            return -1;
        }
        int lectureIndex = -1;
        for (int i = lectureList.size() - 1; i >= 0; i--) {
            BgPlayerModel model = lectureList.get(i);
            if (lectureId == model.getLectureId()) {
                lectureIndex = i;
                break;
            }
        }
        return lectureIndex;
    }

    /**
     * Searches the current model's audio list from the end, so with duplicate message ids the last
     * match wins. Returns -1 when nothing matches.
     */
    private int findAudioIndex(int messageId) {
        List<BgPlayerAudio> audioList = getAudioList();
        if (audioList == null) {
            return -1;
        }
        int audioIndex = -1;
        for (int i = audioList.size() - 1; i >= 0; i--) {
            BgPlayerAudio audio = audioList.get(i);
            if (messageId == audio.getMsgId()) {
                audioIndex = i;
                break;
            }
        }
        return audioIndex;
    }

    public boolean isLiveAudioPlaying() {
        // Compares message ids only and does not ask the MediaPlayer, so it stays true while the
        // live audio is paused.
        return getLiveAudio() != null && getCurrentMessageId() == getLiveAudio().getMsgId();
    }

    public void playModel(BgPlayerModel model, int messageId) {
        // index -1 makes startPlayback find the audio by message id.
        startPlayback(model.getLectureId(), messageId, model.getAudio(), model.getAudioList(), model.getLiveAudio(), -1);
    }

    public void playModelAt(BgPlayerModel model, int messageId, int index) {
        startPlayback(model.getLectureId(), messageId, model.getAudio(), model.getAudioList(), model.getLiveAudio(), index);
    }

    public void playMessage(int messageId) {
        startPlayback(getCurrentLectureId(), messageId, getCurrentAudio(), getAudioList(), getLiveAudio(), -1);
    }

    /**
     * Sets the current message, lecture and URL, and then plays or downloads. A single audio
     * clears the list and live audio and sets audioIndex to -1. A message id equal to the live
     * audio's picks the live URL. Otherwise the list is used: index -1 means search by id, and a
     * failed search falls back to 0. Example: with three audios and an unknown id, audioIndex
     * becomes 0, and currentMessageId becomes the first audio's id.
     */
    private void startPlayback(int lectureId, int messageId, BgPlayerAudio audio, List<BgPlayerAudio> audios, BgPlayerAudio liveAudio, int index) {
        if (currentModel == null) {
            currentModel = new BgPlayerModel();
        }
        this.currentMessageId = messageId;
        setLectureId(lectureId);
        saveLatestLectureId(lectureId);

        setCurrentAudio(audio);
        if (audio != null) {
            setAudioList((List<BgPlayerAudio>) null);
            setLiveAudio((BgPlayerAudio) null);
            audioIndex = -1;
            currentUrl = audio.getUrl();
        } else {
            setAudioList(audios);
            setLiveAudio(liveAudio);
            if (liveAudio != null && messageId == liveAudio.getMsgId()) {
                currentUrl = liveAudio.getUrl();
            } else {
                if (index == -1) {
                    audioIndex = findAudioIndex(messageId);
                } else {
                    audioIndex = index;
                }

                if (audioIndex == -1) {
                    audioIndex = 0;
                    if (audios == null) {
                        return;
                    }
                }

                // An empty list reaches this check with audioIndex 0, so 0 >= 0 reports error 1016
                // rather than throwing.
                if (audioIndex < 0 || audioIndex >= audios.size()) {
                    ApiException exception = new ApiException(new Exception(), 1016);
                    exception.setMsg(getAppContext().getString(R.string.index_out_of_bounds_error));
                    notifyError(exception);
                    return;
                }

                BgPlayerAudio currentAudio = audios.get(audioIndex);
                currentUrl = currentAudio.getUrl();
                this.currentMessageId = currentAudio.getMsgId();
            }
        }

        // The cache path depends on the current lecture id and the message id, so a file already
        // downloaded plays at once without a network request.
        String audioPath = buildAudioPath(currentMessageId);
        File file = new File(audioPath);
        if (file.exists()) {
            startPlayerWith(audioPath);
        } else {
            downloadAudio(currentMessageId, currentUrl);
        }
        // Sync is queued only if none is pending, so quick repeated calls do one sync.
        if (!handler.hasMessages(MESSAGE_SYNC_STATE)) {
            handler.sendEmptyMessage(MESSAGE_SYNC_STATE);
        }
    }

    /**
     * Saves the paused position in progress for the next onPrepared, and reports it. All handler
     * messages are removed, which stops the progress tick, the 60 s listen report and any pending
     * sync. Listeners are told about the pause even if nothing was playing, and then they get the
     * older progress value.
     */
    public void pausePlayback() {
        LogUtil.info(TAG, "player:pause");
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                progress = mediaPlayer.getCurrentPosition();
                reportListenProgress(false);
                LogUtil.info(TAG, "player:curPlayedProgress = " + progress);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        TimeHelper.getInstance().setPlaying(getCurrentLectureId(), false);
        notifyPause(progress);
    }

    public void stopPlayback() {
        LogUtil.verbose(TAG, "player:stop");
        // The position is read before release, since releasePlayer drops the player and resets
        // progress to -1.
        notifyStop(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
        releasePlayer();
    }

    /**
     * While playing the seek happens at once. Otherwise the target is kept in progress,
     * pendingSeek is set, and listeners get a progress event so the UI shows it. Without a player
     * only progress is stored.
     */
    public void seekTo(int seekToPosition) {
        progress = seekToPosition;
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seekToPosition);
        } else {
            pendingSeek = true;
            notifyProgress(seekToPosition, getMaxPosition());
        }
    }

    /**
     * Takes the larger of progress and the player position while playing, or the stored target
     * after a pending seek, then subtracts. Example: at 30000 ms with rewind 15000, the result is
     * 15000. At 5000 ms it would be -10000, so it is clamped to 1. Returns -1 without a player and
     * does not seek.
     */
    public int getRewindPosition(int rewindValue) {
        if (mediaPlayer == null) {
            return -1;
        }
        int seekToPosition;
        if (isPlaying()) {
            seekToPosition = Math.max(progress, mediaPlayer.getCurrentPosition());
        } else {
            seekToPosition = !pendingSeek ? mediaPlayer.getCurrentPosition() : progress;
        }
        seekToPosition -= rewindValue;
        if (seekToPosition < 0) {
            seekToPosition = 1;
        }
        return seekToPosition;
    }

    /**
     * Same base position as rewind, plus the step, capped at totalDuration. Example: at 170000 ms
     * with step 15000 and duration 180000, the result is 180000. Before any onPrepared,
     * totalDuration is still -1, so the result is -1.
     */
    public int getForwardPosition(int forwardValue) {
        if (mediaPlayer == null) {
            return -1;
        }
        int seekToPosition;
        if (isPlaying()) {
            seekToPosition = Math.max(progress, mediaPlayer.getCurrentPosition());
        } else {
            seekToPosition = !pendingSeek ? mediaPlayer.getCurrentPosition() : progress;
        }
        seekToPosition += forwardValue;
        if (seekToPosition > totalDuration) {
            seekToPosition = (int) totalDuration;
        }
        return seekToPosition;
    }

    /**
     * A playing file is paused. A message still downloading is fake-paused, so its completion does
     * not start playback.
     */
    public void pauseIfPlayingOrDownloading() {
        int messageId = getInstance().getCurrentMessageId();
        if (getInstance().isPlaying()) {
            getInstance().pausePlayback();
        } else if (getInstance().hasDownloadTask(messageId)) {
            getInstance().fakePauseCurrentMessage();
        }
    }

    /**
     * Download listeners get the old id, and then currentMessageId becomes -1. The download keeps
     * running, but its completion no longer matches the current message and so does not play.
     */
    public void fakePauseCurrentMessage() {
        LogUtil.verbose(TAG, "download:fakePaused messageId = " + currentMessageId);
        notifyFakePause(currentMessageId);
        currentMessageId = -1;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean hasDownloadTask(int messageId) {
        if (downloadTasks == null || downloadTasks.size() <= 0) {
            return false;
        }
        boolean hasTask = false;
        for (BaseDownloadTask task : downloadTasks) {
            // Tags are the Integer message ids set in addDownloadTask, so the cast to int matches
            // them.
            if (task != null && (int) task.getTag() == messageId) {
                hasTask = true;
                break;
            }
        }
        return hasTask;
    }

    public long getMaxPosition() {
        return computeDuration();
    }

    /**
     * A prepared player gives its real duration. Before that, a value is estimated from stored
     * data: playMode 3 and 4 look it up by URL. Modes 5 to 7 use the lecture's last played
     * message, or else the first audio in the list. Other modes leave -1. The result never drops
     * below totalDuration: a stored 0 with totalDuration 180000 returns 180000.
     */
    private long computeDuration() {
        long duration = -1L;
        if (mediaPlayer != null && playerReady) {
            return mediaPlayer.getDuration();
        } else if (playMode != -1) {
            switch (playMode) {
                case 3:
                case 4:
                    duration = AudioUtil.getAudioDuration(currentUrl);
                    break;
                case 5:
                case 6:
                case 7:
                    int lastAudio = currentModel == null ? -1 : AudioUtil.getLectureProgress(currentModel.getLectureId());
                    if (lastAudio != -1) {
                        duration = AudioUtil.getMessageDuration(lastAudio);
                    } else {
                        if (currentModel != null && currentModel.getAudioList() != null && currentModel.getAudioList().size() >= 1) {
                            duration = AudioUtil.getAudioDuration(currentModel.getAudioList().get(0).getUrl());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return duration > totalDuration ? duration : totalDuration;
    }

    public long getCurrentPosition() {
        return computeCurrentPosition();
    }

    /**
     * Same rules as computeDuration, but with stored positions, and the floor is progress.
     * Example: a stored position of 42000 with progress -1 returns 42000.
     */
    private long computeCurrentPosition() {
        long current = -1L;
        if (mediaPlayer != null && playerReady) {
            return mediaPlayer.getCurrentPosition();
        } else if (playMode != -1) {
            switch (playMode) {
                case 3:
                case 4:
                    current = AudioUtil.getAudioProgress(currentUrl);
                    break;
                case 5:
                case 6:
                case 7:
                    int lastAudio = currentModel != null ? AudioUtil.getLectureProgress(currentModel.getLectureId()) : -1;
                    if (lastAudio != -1) {
                        current = AudioUtil.getMessageProgress(lastAudio);
                    } else {
                        if (currentModel != null && currentModel.getAudioList() != null && currentModel.getAudioList().size() >= 1) {
                            current = AudioUtil.getAudioProgress(currentModel.getAudioList().get(0).getUrl());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return current > progress ? current : progress;
    }

    private void releaseAll() {
        stopPlayback();
        releaseAudioFocus();
    }

    /**
     * Forgets what is playing without touching the MediaPlayer, the lists or any downloads.
     */
    public void clearPlayState() {
        currentModel = null;
        currentLecture = null;
        currentMessageId = -1;
        currentUrl = null;
    }

    // 移除音频焦点
    private void releaseAudioFocus() {
        // Nulling the manager makes the next startPlayerWith request focus again.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
            audioManager = null;
        }
    }

    /**
     * stop is called only while playing, and release always follows. progress is reset only when a
     * player existed. Removing all handler messages ends the ticks and listen reports, and
     * playerReady false makes position and duration fall back to stored values.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            progress = -1;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        playerReady = false;
    }

    /**
     * Uses audioIndex + 1 when known, or else the position after the current message, and -1 when
     * neither is found. Callers accept only 1 to size - 1, so index 0 never counts as a next item.
     * Example: audioIndex 2 in four audios gives 3, which is valid.
     */
    private int getNextAudioIndex() {
        if (audioIndex != -1) {
            return audioIndex + 1;
        }
        int nextIndex = -1;
        List<BgPlayerAudio> audioList = getAudioList();
        if (audioList != null && audioList.size() > 0) {
            int curIndex = findAudioIndex(currentMessageId);
            if (curIndex != -1) {
                nextIndex = curIndex + 1;
            }
        }
        return nextIndex;
    }

    /**
     * Non-null while this helper holds audio focus. It is released and nulled by
     * releaseAudioFocus.
     */
    private AudioManager audioManager;

    // 初始化音频的管理器
    private AudioManager initAudioManager() {
        // Returns null only when there is no audio service, and then the next startPlayerWith
        // tries again. Failures in the speaker switch or in the focus request are reported, but
        // the manager is still returned, so playback goes on.
        AudioManager am = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return null;
        }
        try {
            am.setSpeakerphoneOn(true);// 将声音切换为扬声器输出
        } catch (Exception e) {
            e.printStackTrace();
            MTA.reportAudioManager(e, "initAudioManager", "setSpeakerphoneOn make crash");
        }
        // 请求音频焦点
        try {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
            e.printStackTrace();
            MTA.reportAudioManager(e, "initAudioManager", "requestAudioFocus make crash");
        }
        return am;
    }

    /**
     * The player and its listeners are built once. Every call then resets it, sets the new file
     * and calls prepareAsync, and playback begins in onPrepared. Each failure releases the player
     * and reports a distinct error code to state listeners.
     */
    private void startPlayerWith(String path) {
        LogUtil.debug(TAG, "startGoPlay");
        if (audioManager == null) {
            audioManager = initAudioManager();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    LogUtil.verbose(TAG, "player:onPrepared");
                    notifyPrepared();
                    pendingSeek = false;
                    playerReady = true;
                    if (mediaPlayer != null) {
                        // 由于这是异步执行的，所以还是要确保一把
                        LogUtil.verbose(TAG, "player:reset = " + resetOnPrepare);
                        if (resetOnPrepare) {
                            mediaPlayer.seekTo(0);
                        } else {
                            LogUtil.verbose(TAG, "player:curPlayedProgress = " + progress);
                            // A resume point equal to the duration is skipped, so a file saved at
                            // its very end starts from the beginning rather than ending at once.
                            if (progress > 0 && progress != mediaPlayer.getDuration()) {
                                mediaPlayer.seekTo(progress);
                            }
                        }
                        // Below Android M, or when setting the speed fails, the stored speed drops
                        // to 1 and is persisted.
                        if (!applyPlaybackSpeed(playSpeed, false, "onPrepared")) {
                            setPlaySpeed(1);
                        }
                        mediaPlayer.start();
                        handler.sendEmptyMessage(MESSAGE_PROGRESS);
                        LogUtil.verbose(TAG, "player:onStart = " + mediaPlayer.getDuration());
                        totalDuration = mediaPlayer.getDuration();
                        notifyStart(mediaPlayer.getDuration());

                        if (!handler.hasMessages(LISTEN_PROGRESS)) {
                            handler.sendEmptyMessageDelayed(LISTEN_PROGRESS, 1000);
                        }

                        TimeHelper.getInstance().setPlaying(getCurrentLectureId(), true);
                    }
                    // For message lists and live audio, the next message is downloaded in the
                    // background while this one plays.
                    if (getCurrentAudio() == null) {
                        prefetchNextAudio();
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only single audios send a completed listen report and stop the 60 s reports.
                    if (getCurrentAudio() != null) {
                        reportListenProgress(true);
                        handler.removeMessages(LISTEN_PROGRESS);
                    }
                    TimeHelper.getInstance().setPlaying(getCurrentLectureId(), false);
                    if (stopOnComplete) {
                        releasePlayer();
                    } else {
                        progress = 0;
                    }
                    // Message-completion events go out only for default-mode lectures that play
                    // messages, not single audios.
                    if (currentLecture != null && "default".equals(currentLecture.getLecture().getLecture_mode()) &&
                            currentModel.getAudio() == null) {
                        notifyMsgCompletion();
                    }
                    int nextIndex = getNextAudioIndex();
                    List<BgPlayerAudio> audioList = getAudioList();
                    // A valid next message is built into a fresh model that shares the current
                    // audio list, and listeners hear about it before playback starts. The listen
                    // report goes out after playModelAt.
                    if (nextIndex > 0 && audioList != null && nextIndex <= audioList.size() - 1) {
                        BgPlayerAudio next = audioList.get(nextIndex);
                        int nextMessageId = next.getMsgId();
                        BgPlayerModel model = new BgPlayerModel();
                        model.setLectureId(getCurrentLectureId());
                        model.setAudio(null);
                        model.setAudioList(audioList);
                        model.setLiveAudio(getLiveAudio());
                        LogUtil.verbose(TAG, "player:onNextAudio nextMessageId = " + nextMessageId + " ,nextAudioIndex = " + nextIndex);
                        notifyNextAudio(model, nextMessageId, nextIndex);
                        playModelAt(model, nextMessageId, nextIndex);
                        reportMessageListen(nextMessageId);
                    } else {
                        // 直播中语音播放到结尾的时候
                        if (currentLecture != null && currentLecture.getLecture() != null) {
                            LectureModel lecture = currentLecture.getLecture();
                            // start_timestamp is in seconds and is multiplied by 1000 to compare
                            // with the current time in milliseconds. A started, approved default
                            // lecture whose image_mode is neither audio nor video reports waiting
                            // for more live messages and skips completion and the timer steps.
                            if ("default".equals(lecture.getLecture_mode()) &&
                                    !"audio".equals(lecture.getImage_mode()) &&
                                    !"video".equals(lecture.getImage_mode()) &&
                                    "approved".equals(lecture.getStatus()) &&
                                    lecture.getStart_timestamp() * 1000D <= System.currentTimeMillis()) {
                                BgPlayerModel model = new BgPlayerModel();
                                model.setLectureId(getCurrentLectureId());
                                model.setAudio(null);
                                model.setAudioList(audioList);
                                model.setLiveAudio(getLiveAudio());
                                LogUtil.verbose(TAG, "player:onWaiting messageId = " + currentMessageId);
                                notifyWaiting(model, currentMessageId);
                                return;
                            }
                        }

                        LogUtil.verbose(TAG, "player:onCompletion");
                        notifyCompletion();
                        // Stop-after-current marks the timer fired and returns, so neither repeat
                        // nor the next lecture is reached.
                        if (TimerConfigure.getInstance().isStopAfterCurrent()) {
                            TimerConfigure.getInstance().setState(TimerConfigure.STATE_FIRED);
                            return;
                        }
                        if (TimerConfigure.getInstance().isRepeatCurrent()) {
                            // Repeat replays through playByMode with the current playMode, so a
                            // list restarts from its saved resume point and a single audio from
                            // its stored position.
                            playByMode();
                            return;
                        }
                        int lectureIndex = getNextLectureIndex();
                        // The next lecture is only announced to lecture switch listeners; nothing
                        // here starts it. The last lecture, or a lecture missing from the list,
                        // yields an index that fails the check.
                        if (autoNextLecture && lectureIndex > 0 && lectureIndex <= lectureList.size() - 1) {
                            BgPlayerModel nextLecture = lectureList.get(lectureIndex);
                            LogUtil.verbose(TAG, "player:onNextLecture nextLectureId = " + nextLecture.getLectureId() + " ,nextLectureIndex = " + lectureIndex);
                            notifyNextLecture(nextLecture, lectureIndex);
                        }
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.wtf(TAG, "player:onError what = " + what + " ,extra = " + extra);
                    // Release comes first, so later queries see no player. Code -38 keeps its own
                    // error code and every other code maps to 1000. Returning true marks the error
                    // handled, so MediaPlayer does not also call the completion listener.
                    releasePlayer();
                    ApiException exception = new ApiException(new Exception(), 1000);
                    if (what == -38) {
                        exception = new ApiException(new Exception(), -38);
                    }
                    exception.setMsg("播放出错(code = " + what + " ,extra = " + extra + ")");
                    notifyError(exception);
                    TimeHelper.getInstance().setPlaying(getCurrentLectureId(), false);
                    return true;
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Each completed seek reports the new position, so a jump is not reported only
                    // at the next 60 s tick.
                    reportListenProgress(false);
                }
            });
        }
        try {
            // The tick is removed before reset so it cannot read a player that is resetting.
            // playerReady false makes queries use stored values until onPrepared.
            handler.removeMessages(MESSAGE_PROGRESS);
            playerReady = false;
            mediaPlayer.reset();
            LogUtil.verbose(TAG, "player:reset ok");
            mediaPlayer.setDataSource(appContext, Uri.fromFile(new File(path)));
            mediaPlayer.prepareAsync();
            LogUtil.verbose(TAG, "player:setDataSource ok---->"+path);
        } catch (FileNotFoundException e) {
            LogUtil.wtf(TAG, "player:onError FileNotFoundException\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1017);
            exception.setMsg(getAppContext().getString(R.string.file_not_found_error));
            notifyError(exception);
        } catch (SecurityException e) {
            LogUtil.wtf(TAG, "player:onError SecurityException\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1012);
            exception.setMsg(getAppContext().getString(R.string.security_error));
            notifyError(exception);
        } catch (IllegalArgumentException e) {
            LogUtil.wtf(TAG, "player:onError IllegalArgumentException\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1013);
            exception.setMsg(getAppContext().getString(R.string.illegal_argument_error));
            notifyError(exception);
        } catch (IllegalStateException e) {
            LogUtil.wtf(TAG, "player:onError IllegalStateException\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1014);
            exception.setMsg(getAppContext().getString(R.string.illegal_state_error));
            notifyError(exception);
        } catch (IOException e) {
            LogUtil.wtf(TAG, "player:onError IOException\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1005);
            exception.setMsg(getAppContext().getString(R.string.eof_error));
            notifyError(exception);
        } catch (Exception e) {
            LogUtil.wtf(TAG, "player:onError Exception\n" + e.toString());
            releasePlayer();
            ApiException exception = new ApiException(e, 1000);
            exception.setMsg(getAppContext().getString(R.string.unknown_error));
            notifyError(exception);
        }
    }

    private void downloadAudio(int messageId, String url) {
        // DownloadManager.pauseAllForNetwork is called before queueing, and completed() calls
        // resumeIfNetworkAllowed once downloadTasks is empty, so the two calls bracket this
        // helper's downloads.
        DownloadManager.getInstance().pauseAllForNetwork();
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(getDownloader());
        queueSet.disableCallbackProgressTimes();
        queueSet.setAutoRetryTimes(1);
        addDownloadTask(messageId, url);
        // The whole downloadTasks list, not only the new task, goes to the queue, which runs the
        // tasks one after another with one automatic retry.
        queueSet.downloadSequentially(downloadTasks);
        queueSet.start();
    }

    // 添加到下载任务列表中
    private void addDownloadTask(int messageId, String url) {
        if (downloadTasks == null) {
            downloadTasks = new ArrayList<>();
        }
        // A message that already has a task is not queued again, which keeps one task per message
        // id.
        int task = findDownloadTask(messageId);
        if (task != -1) {
            return;
        }
        String dlURL = buildDownloadUrl(messageId, url);
        String savePath = buildAudioPath(messageId);
        // The message id becomes the task tag, which every download callback reads back to tell
        // which message finished.
        downloadTasks.add(DownloadTaskFactory.INSTANCE.createDownloadTask(dlURL, savePath, Integer.valueOf(messageId)));
    }

    private void removeDownloadTask(int messageId) {
        if (downloadTasks == null) {
            return;
        }

        int index = findDownloadTask(messageId);
        if (index != -1) {
            downloadTasks.remove(index);
        }
    }

    /**
     * Scans from the end and skips null entries. Returns -1 when no task has this message id.
     */
    private int findDownloadTask(int messageId) {
        int index = -1;
        for (int i = downloadTasks.size() - 1; i >= 0; i--) {
            BaseDownloadTask task = downloadTasks.get(i);
            if (task == null) {
                continue;
            }
            int taskId = (int) task.getTag();
            if (taskId == messageId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Downloads the next message only when it is not on disk. Its completion does not start
     * playback, because the id differs from currentMessageId, so the file is just ready for
     * onCompletion. Example: playing index 1 of four prefetches index 2.
     */
    private void prefetchNextAudio() {
        int index = getNextAudioIndex();
        List<BgPlayerAudio> audioList = getAudioList();
        if (index > 0 && audioList != null && index <= audioList.size() - 1) {
            BgPlayerAudio next = audioList.get(index);
            if (next == null) {
                return;
            }
            String audioPath = buildAudioPath(next.getMsgId());
            File file = new File(audioPath);
            if (!file.exists()) {
                downloadAudio(next.getMsgId(), next.getUrl());
            }
        }
    }

    public boolean isVideoLecture() {
        boolean isVideoLecture = false;
        // Only a default-mode lecture whose image_mode is "video" counts. Every other lecture, or
        // none, gives false.
        if (currentLecture == null || currentLecture.getLecture() == null) {
            return false;
        }
        if ("default".equals(currentLecture.getLecture().getLecture_mode()) &&
                "video".equals(currentLecture.getLecture().getImage_mode())) {
            isVideoLecture = true;
        }
        return isVideoLecture;
    }

    /**
     * Finds the lecture, steps back one and checks that position. Example: in three lectures,
     * index 2 gives 1 < 2, which is true; index 0 gives -1, which is false.
     */
    public boolean hasPrevLecture(int lectureId) {
        if (lectureList != null && lectureList.size() > 0) {
            int lectureIndex = findLectureIndex(lectureId);
            if (lectureIndex != -1) {
                lectureIndex--;
                return lectureIndex >= 0 && lectureIndex < lectureList.size() - 1;
            }
        }
        return false;
    }

    /**
     * True when the lecture is in the list and is not its last entry. Example: in three lectures,
     * index 1 gives 2 <= 2, which is true.
     */
    public boolean hasNextLecture(int lectureId) {
        if (lectureList != null && lectureList.size() > 0) {
            int lectureIndex = findLectureIndex(lectureId);
            if (lectureIndex != -1) {
                lectureIndex++;
                return lectureIndex > 0 && lectureIndex <= lectureList.size() - 1;
            }
        }
        return false;
    }

    /**
     * Returns the list position before the current lecture, not a lecture id. It is -1 when there
     * is no current lecture, the lecture is not in the list, or it is first.
     */
    public int getPrevLectureId() {
        int lectureId = getCurrentLectureId();
        if (lectureId == -1) {
            return -1;
        }
        int lectureIndex = -1;
        if (lectureList != null && lectureList.size() > 0) {
            lectureIndex = findLectureIndex(lectureId);
            if (lectureIndex != -1) {
                lectureIndex--;
            }
        }
        return lectureIndex;
    }

    /**
     * Returns the list position after the current lecture, or -1 when there is none. Example: in
     * three lectures, current index 2 gives 3 > 2, so -1.
     */
    public int getNextLectureIndex() {
        int lectureId = getCurrentLectureId();
        if (lectureId == -1) {
            return -1;
        }
        int lectureIndex = -1;
        if (lectureList != null && lectureList.size() > 0) {
            lectureIndex = findLectureIndex(lectureId);
            if (lectureIndex != -1) {
                lectureIndex++;
            }
            if (lectureIndex > lectureList.size() - 1) {
                lectureIndex = -1;
            }
        }
        return lectureIndex;
    }

    private void notifyLectureModel(BgPlayerModel model) {
        // The model becomes current before the fetch, so the playback calls that follow fill this
        // same object.
        setCurrentModel(model);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(313, model));
    }

    private void loadLectureAudio(Context context, BgPlayerModel model) {
        fetchLectureAudio(context, model.getLectureId());
    }

    private void fetchLectureAudio(Context context, int lectureId) {
        HashMap<String, Object> map = new HashMap<>();
        // The result runs the steps in order: playMode must be resolved before prepareSpeedState,
        // the listener notice and playByMode read it. For audio-mode lectures the observer's
        // context is cast to Activity, so playLecture then needs an Activity.
        ApiService.getInstance().getLectureAudio(lectureId, map).subscribe(new LoadingObserver<LectureAudioModel>(context, false) {
            @Override
            protected void onResult(LectureAudioModel data) {
                if (data.getLecture() != null && data.getLecture().getLecture_mode().equals("audio")) {
                    XuanwuTracker.trackLecturePlay((Activity) this.context, "audio", data.getLecture().getId());
                }
                setCurrentLecture(data);

                // 解析播放模式
                resolvePlayMode();
                prepareSpeedState();

                notifyAssignLecture(currentModel, playMode);

                // 根据播放模式进行处理
                playByMode();

                reportLectureView(playMode, getCurrentLectureId());
            }
        });
    }

    /**
     * Below Android M, and for modes 1, 2 and 4, speed change is turned off, which forces
     * playSpeed to 1. Modes 3, 5, 6 and 7 keep the chosen speed. Both paths then apply the speed,
     * which also persists it when nothing is playing. Example: a saved 1.5 with a mode 4 lecture
     * becomes 1 and is saved as 1. Modes 8 and -1 change nothing.
     */
    private void prepareSpeedState() {
        if (currentModel == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getInstance().setSpeedSupport(false, currentModel.getLectureId());
            getInstance().setPlaySpeedRate(getInstance().getPlaySpeed(), false);
        } else {
            switch (playMode) {
                case 1:
                case 2:
                case 4:
                    getInstance().setSpeedSupport(false, currentModel.getLectureId());
                    getInstance().setPlaySpeedRate(getInstance().getPlaySpeed(), false);
                    break;
                case 3:
                case 5:
                case 6:
                case 7:
                    getInstance().setSpeedSupport(true, currentModel.getLectureId());
                    getInstance().setPlaySpeedRate(getInstance().getPlaySpeed(), false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Modes 1, 2, 4 and 8 play no audio here and only tell type listeners. Mode 3 plays a single
     * audio, 5 plays live audio, and 6 and 7 play a message list. Any other value, including -1,
     * shows a toast.
     */
    private void playByMode() {
        switch (playMode) {
            case 1:
            case 2:
            case 4:
            case 8:
                notifyModeChanged();
                break;
            case 3:
                playAudioLecture();
                break;
            case 5:
                playLiveLecture();
                break;
            case 6:
                playVideoAudios();
                break;
            case 7:
                playVideoAudios();
                break;
            default:
                ToastUtil.showNormal(getAppContext(), getAppContext().getString(R.string.audio_play_unknown));
                break;
        }
    }

    private void playAudioLecture() {
        List<BgPlayerAudio> playerAudioList = getCurrentLecture().getAudios();
        // The first audio must have a URL, since only it is played.
        if (AudioUtil.hasAudios(playerAudioList) && AudioUtil.hasUrl(playerAudioList.get(0))) {
            playAudios(playerAudioList);
        } else {
            notifyModeChanged();
            ToastUtil.showNormal(getAppContext(), "当前课程暂无音频");
        }
    }

    private void playLiveLecture() {
        List<BgPlayerAudio> playerAudioList = getCurrentLecture().getAudios();
        if (AudioUtil.hasAudios(playerAudioList) && AudioUtil.hasUrl(playerAudioList.get(0))) {
            playLiveAudios(playerAudioList);
        } else {
            notifyModeChanged();
            ToastUtil.showNormal(getAppContext(), "当前课程暂无音频");
        }
    }

    private void playVideoAudios() {
        List<BgPlayerAudio> playerAudioList = getCurrentLecture().getAudios();
        // A list needs at least one audio; URLs are not checked here.
        if (!AudioUtil.hasAudios(playerAudioList)) {
            notifyModeChanged();
            ToastUtil.showNormal(getAppContext(), "当前课程暂无音频");
        } else {
            playAudioList(playerAudioList, -1);
        }
    }

    /**
     * 播放音频单集列表
     */
    public void playAudios(List<BgPlayerAudio> playerAudioList) {
        // Only the first audio plays, and the lecture id serves as its message id, so its cache
        // file and download URL are keyed by the lecture. A pending seek wins over the saved
        // position. Example: a saved 42000 ms gives progress 42000 and no reset. A saved 0 gives
        // -1, and the file starts from 0.
        BgPlayerModel model = getCurrentModel();
        model.setAudio(playerAudioList.get(0));
        model.setAudioList(null);
        model.setLiveAudio(null);
        setCurrentModel(model);

        int progress = AudioUtil.getAudioProgress(playerAudioList.get(0).getUrl());
        if (pendingSeek) {
            progress = this.progress;
        }
        setProgress(progress > 0 ? progress : -1);
        setResetOnPrepare(!(progress > 0));

        playModel(model, model.getLectureId());
    }

    /**
     * 播放直播音频单集列表
     */
    public void playLiveAudios(List<BgPlayerAudio> playerAudioList) {
        BgPlayerModel model = getCurrentModel();
        BgPlayerAudio audio = playerAudioList.get(0);
        // This writes -1000 into the fetched audio object itself, so the same object in
        // currentLecture's list carries the live id. The model's audio list is left as it was.
        audio.setMsgId(-1000);
        model.setAudio(null);
        model.setLiveAudio(audio);
        setCurrentModel(model);

        int progress = AudioUtil.getAudioProgress(audio.getUrl());
        if (pendingSeek) {
            progress = this.progress;
        }
        setProgress(progress > 0 ? progress : -1);
        setResetOnPrepare(!(progress > 0));

        playModel(model, -1000);
    }

    /**
     * 播放音频单集playerAudioList
     */
    public void playAudioList(List<BgPlayerAudio> playerAudioList, int messageId) {
        BgPlayerModel model = getCurrentModel();
        model.setAudio(null);
        model.setAudioList(playerAudioList);
        model.setLiveAudio(null);
        setCurrentModel(model);

        // messageId -1 means resume: the lecture's last played message and its saved position are
        // used, or else the first message from the start. An explicit message id always starts
        // from 0.
        int progress = -1;
        if (messageId == -1) {
            int lastAudio = AudioUtil.getLectureProgress(model.getLectureId());
            if (lastAudio != -1) {
                progress = AudioUtil.getMessageProgress(lastAudio);
                messageId = lastAudio;
            } else {
                messageId = playerAudioList.get(0).getMsgId();
            }
        }
        setProgress(progress > 0 ? progress : -1);
        setResetOnPrepare(!(progress > 0));

        playModel(model, messageId);
        reportMessageListen(messageId);
    }

    /**
     * 汇报某个语音讲课的收听信息
     */
    public void reportMessageListen(int messageId) {
        // The local message record marks a message as reported, so each message is reported only
        // once while that record exists.
        if (!LocalDataManager.getInstance().containsMessage(messageId)) {
            IMMessage imMessage = new IMMessage();
            imMessage.setId(messageId);
            imMessage.setLecture_id(getCurrentLectureId());
            LocalDataManager.getInstance().saveIMMessage(imMessage);

            // 调用听课统计接口
            reportAudioListen(messageId);
        }
    }

    private void reportAudioListen(int messageId){
        // A fire-and-forget GET. Failures are ignored, and the response is closed only to free the
        // connection. account_id is empty when no account is signed in.
        HttpUrl.Builder builder = HttpUrl.parse("https://stat.example/__t.gif").newBuilder();
        builder.addQueryParameter("action", "listen_audio");
        builder.addQueryParameter("lecture_id", String.valueOf(getCurrentLectureId()));
        builder.addQueryParameter("message_id", String.valueOf(messageId));
        builder.addQueryParameter("ts", ServerTime.formatServerTime());
        builder.addQueryParameter("account_id", AppCache.getAccount() == null ? "" : String.valueOf(AppCache.getAccount().getId()));

        Request request = new Request.Builder().get().url(builder.build()).build();
        OkHttpClients.createNewClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                    }
                });
    }

    private void resolvePlayMode() {
        // Assumes currentLecture is set, which fetchLectureAudio does just before. A missing role
        // or lecture gives -1.
        LectureRoleModel role = currentLecture.getRole();
        LectureModel lecture = currentLecture.getLecture();
        if (role == null || lecture == null) {
            playMode = -1;
            return;
        }
        // Managers always get the content mode. Others: open lectures always do. Password lectures
        // need lecture access, or else mode 2. Paid lectures and channels need VIP access (only
        // for lectures that are not relays), lecture access or channel access, or else mode 1.
        // Example: a VIP with no purchase on a paid relay lecture gets mode 1.
        if (role.isIs_manager()) {
            applyLectureMode(lecture);
        } else {
            boolean isVipAccess = false;
            if (role.isIs_liveroom_vip() && !lecture.isIs_relay()) {
                isVipAccess = true;
            }
            boolean lectureAccess = hasLectureAccess();
            boolean channelAccess = hasChannelAccess();
            switch (lecture.getLecture_type()) {
                case "open_lecture":
                    applyLectureMode(lecture);
                    break;
                case "password_lecture":
                    if (lectureAccess) { // 已开通
                        applyLectureMode(lecture);
                    } else { // 未开通
                        playMode = 2;
                    }
                    break;
                case "pay_lecture":
                    if (isVipAccess || lectureAccess || channelAccess) {
                        applyLectureMode(lecture);
                    } else {
                        playMode = 1;
                    }
                    break;
                case "pay_channel":
                    if (isVipAccess || lectureAccess || channelAccess) {
                        applyLectureMode(lecture);
                    } else {
                        playMode = 1;
                    }
                    break;
                default:
                    playMode = -1;
                    break;
            }
        }
    }

    // 仅在未列出的播放模式下请求课堂信息
    public void reportLectureView(int playMode, int lecture_id) {
        // Only modes outside this list request the info, namely 3, 8 and -1, and the response is
        // ignored.
        if (playMode == 1 || playMode == 5 || playMode == 7 ||
                playMode == 6 || playMode == 2 || playMode == 4) {
            return;
        }
        ApiService.getInstance().getClassroomInfoWithoutBody(lecture_id)
                .subscribe(new ToastDialogObserver<ClassroomInfo>(appContext, false) {
                    @Override
                    protected void onResult(ClassroomInfo model) {
                    }

                    @Override
                    protected void onFailure(ApiException exception) {
                    }
                });
    }

    private boolean hasLectureAccess() {
        LectureAudioModel lecture = getCurrentLecture();
        if (lecture == null) {
            return false;
        }
        // Access counts only when the access object exists and is granted; the same rule holds for
        // channel access.
        return lecture.getLecture_access() != null && lecture.getLecture_access().isGranted();
    }

    private boolean hasChannelAccess() {
        LectureAudioModel lecture = getCurrentLecture();
        if (lecture == null) {
            return false;
        }
        return lecture.getChannel_access() != null && lecture.getChannel_access().isGranted();
    }

    public void applyLectureMode(LectureModel lecture) {
        // A string switch throws on null, so lecture_mode must be set; in the default branch
        // image_mode must be set too. The result is audio 3, video 4, live_v 8, and for other
        // modes image_mode gives audio 5, video 6 and anything else 7.
        switch (lecture.getLecture_mode()) {
            case "audio":
                playMode = 3;
                return;
            case "video":
                playMode = 4;
                return;
            case "live_v":
                playMode = 8;
                return;
            default:  // 其余讲课模式按 image_mode 区分
                switch (lecture.getImage_mode()) {
                    case "audio":
                        playMode = 5;
                        break;
                    case "video":
                        playMode = 6;
                        break;
                    default:
                        playMode = 7;
                        break;
                }
                break;
        }
    }

    /**
     * 播放讲课
     */
    public void playLecture(Context context, BgPlayerModel model) {
        // Asynchronous: the model becomes current at once, but playback starts only after the
        // lecture data arrives.
        notifyLectureModel(model);
        loadLectureAudio(context, model);
    }

    // 构建音频地址链接
    private String buildDownloadUrl(int messageId, String url) {
        if (urlBuilder == null) {
            urlBuilder = new StringBuilder();
        } else {
            urlBuilder.delete(0, urlBuilder.length());
        }
        // Example: url "u", account 7 and message 42 give "u?account_id=7&message_id=42". A single
        // audio uses lecture_id= with the lecture id instead. The query always opens with "?", so
        // url must carry no query of its own. With no account the id is 0.
        String paramFlag = "message_id=";
        if (getCurrentAudio() != null) {
            paramFlag = "lecture_id=";
        }

        urlBuilder.append(url)
                .append("?account_id=")
                .append(AppCache.getAccount() == null ? 0 : AppCache.getAccount().getId())
                .append("&")
                .append(paramFlag)
                .append(messageId);
        return urlBuilder.toString();
    }

    // 构建音频地址存储路径
    private String buildAudioPath(int messageId) {
        // Files go in a folder per current lecture id, so equal message ids in different lectures
        // do not collide. The lecture id is read at call time, so a download and its later lookup
        // must happen under the same current lecture.
        return StorageUtil.getDirPath(DirTypes.AUDIO) + File.separator + getCurrentLectureId() + File.separator + StringEncoder.encode(messageId + ".mp3");
    }

    // 获取音频文件下载器
    private FileDownloadListener getDownloader() {
        if (downloader == null) {
            // Created once and shared by every queue, so all tasks report to the same callbacks.
            // The notification base class also shows a system notification item per task.
            downloader = new FileDownloadNotificationListener(FileDownloadHolder.Companion.getInstance()) {

                @Override
                protected BaseNotificationItem create(BaseDownloadTask task) {
                    return new CacheNotificationItem(task.getId(), "示例学堂", "正在缓存音视频...");
                }

                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.pending(task, soFarBytes, totalBytes);
                    int messageId = (int) task.getTag();
                    LogUtil.verbose(TAG, "download:pending messageId = " + messageId);
                    notifyPending(task, soFarBytes, totalBytes);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.progress(task, soFarBytes, totalBytes);
                    LogUtil.verbose(TAG, "download:progress soFarBytes = " + soFarBytes + " ,totalBytes = " + totalBytes);
                    notifyDownloadProgress(task, soFarBytes, totalBytes);
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    super.error(task, e);
                    int messageId = (int) task.getTag();
                    LogUtil.verbose(TAG, "download:error messageId = " + messageId);
                    notifyDownloadError(task, e);
                    // Removing the failed task lets a later play call queue a fresh one, since
                    // addDownloadTask skips ids that already have a task.
                    removeDownloadTask(messageId);
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.paused(task, soFarBytes, totalBytes);
                    LogUtil.verbose(TAG, "download:paused");
                    notifyPaused(task, soFarBytes, totalBytes);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    super.completed(task);
                    int messageId = (int) task.getTag();
                    LogUtil.verbose(TAG, "download:completed messageId = " + messageId);
                    // Only a download whose task id still equals currentMessageId starts playback.
                    // fakePauseCurrentMessage sets currentMessageId to -1, so an item paused while downloading
                    // finishes without playing. The new file always starts from position 0.
                    if (messageId == currentMessageId) { // 当前没有播放其他语音
                        setProgress(-1);
                        setResetOnPrepare(true);
                        startPlayerWith(task.getPath()); // 自动播放下载的音频
                    }
                    notifyCompleted(task);
                    removeDownloadTask(messageId);
                    // Once this helper has no downloads left, the other downloads paused in
                    // downloadAudio may resume.
                    if (downloadTasks != null && downloadTasks.size() == 0) {
                        DownloadManager.getInstance().resumeIfNetworkAllowed();
                    }
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    super.warn(task);
                    LogUtil.verbose(TAG, "download:warn");
                    notifyWarn(task);
                }
            };
        }
        return downloader;
    }

    /**
     * 是否支持加速播放
     */
    public void setSpeedSupport(boolean supportSpeedRate, int lectureId) {
        // false forces playSpeed to 1 in memory only, and true keeps the current value. Listeners
        // learn of the change through a bundle with the lecture id and the flag.
        playSpeed = supportSpeedRate ? playSpeed : 1F;
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putBoolean("support_speed_rate", supportSpeedRate);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(321, bundle));
    }

    /**
     * 设置播放倍速
     */
    public void setPlaySpeedRate(float speed, boolean toastError) {
        LogUtil.debug(TAG, "setCurSpeedRate = " + speed);

        // Only while playing: on Android M exactly, the file is paused and prepared again so
        // onPrepared applies the new speed, resuming from the paused position or from 0. On later
        // versions the speed is set on the running player, and a failure returns without storing
        // it. When nothing plays, the speed is only stored.
        if (isPlaying()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                pausePlayback();
                notifySpeedChanged(speed, currentMessageId);
                setPlaySpeed(speed);
                String audioPath = buildAudioPath(currentMessageId);
                resetOnPrepare = progress > 0 ? false : true;
                startPlayerWith(audioPath);
                return;
            } else {
                if (!applyPlaybackSpeed(speed, toastError, "setCurSpeedRate")) {
                    return;
                }
            }
        }

        setPlaySpeed(speed);
    }

    public float getPlaySpeed() {
        return playSpeed;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(320, this.playSpeed));
        PreferenceHelper.putFloat("key_video_player_speed", this.playSpeed);
    }

    private boolean applyPlaybackSpeed(float speed, boolean toastError, String tracePoint) {
        // setPlaybackParams exists only from Android M, so older versions always report failure.
        // tracePoint names the caller in the reports. Returns true only when the speed was set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (mediaPlayer == null) {
            if (toastError) {
                ToastUtil.showWarning(getAppContext(), "数据异常，请重启APP再试试");
            }
            return false;
        }
        boolean set = true;

        try {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        } catch (IllegalStateException e) {
            set = false;
            if (toastError) {
                ToastUtil.showWarning(getAppContext(), "播放器异常，请重启APP再试试");
            }
            MTA.reportIllegalState(this, tracePoint, getCurrentLectureId() + "|" + speed + "|" + toastError + "|" + e.getMessage());
            CrashReport.postCatchedException(e);
        } catch (IllegalArgumentException e) {
            set = false;
            if (toastError) {
                ToastUtil.showWarning(getAppContext(), "因手机系统限制，不支持该倍数");
            }
            MTA.reportIllegalArgument(this, tracePoint, getCurrentLectureId() + "|" + speed + "|" + toastError + "|" + e.getMessage());
            CrashReport.postCatchedException(e);
        }
        return set;
    }

    public int getSpeedIcon(boolean isClassRoom) {
        // The speed times 100 is truncated to an int: 1.25 gives 125 and 0.75 gives 75. Any value
        // not listed, such as 1.1 giving 110, falls back to the 1x icon.
        int speed = (int) (playSpeed * 100);
        int resId = R.drawable.ic_audio_speed_1;
        switch (speed){
            case 50:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_5 : R.drawable.ic_audio_speed_0_5;
                break;
            case 75:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_75 : R.drawable.ic_audio_speed_0_7_5;
                break;
            case 100:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_10 : R.drawable.ic_audio_speed_1;
                break;
            case 125:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_125 : R.drawable.ic_audio_speed_1_2_5;
                break;
            case 150:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_15 : R.drawable.ic_audio_speed_1_5;
                break;
            case 175:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_175 : R.drawable.ic_audio_speed_1_7_5;
                break;
            case 200:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_20 : R.drawable.ic_audio_speed_2;
                break;
            default:
                resId = isClassRoom ? R.drawable.ic_audio_speed_classroom_10 : R.drawable.ic_audio_speed_1;
                break;
        }
        return resId;
    }

    public int getVideoSpeedIcon(){
        // Unlisted speeds keep the 1.0 icon set before the switch.
        int speed = (int) (playSpeed * 100);
        int resId = R.drawable.video_player_1_0_speed;
        switch (speed){
            case 50:
                resId = R.drawable.video_player_0_5_speed;
                break;
            case 75:
                resId = R.drawable.video_player_0_75_speed;
                break;
            case 100:
                resId = R.drawable.video_player_1_0_speed;
                break;
            case 125:
                resId = R.drawable.video_player_1_25_speed;
                break;
            case 150:
                resId = R.drawable.video_player_1_5_speed;
                break;
            case 175:
                resId = R.drawable.video_player_1_75_speed;
                break;
            case 200:
                resId = R.drawable.video_player_2_0_speed;
                break;
        }
        return resId;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtil.debug(TAG, "focusChange = " + focusChange);
        // audioFocusState keeps the loss that last made this helper act. A gain after a transient
        // loss tells listeners to continue the same model and message, and a gain after ducking
        // restores full volume. Losses while not playing return without recording anything, so the
        // later gain does nothing.
        switch (focusChange) {
            // 获取到焦点
            case AudioManager.AUDIOFOCUS_GAIN:
                switch (audioFocusState) {
                    // 之前暂时失去焦点而暂停
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        LogUtil.verbose(TAG, "player:onContinue");
                        BgPlayerModel model = new BgPlayerModel();
                        model.setLectureId(getCurrentLectureId());
                        model.setAudio(getCurrentAudio());
                        model.setAudioList(getAudioList());
                        model.setLiveAudio(getLiveAudio());
                        notifyContinue(model, currentMessageId);
                        break;
                    // 之前降低了音量，恢复音量
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                }
                audioFocusState = 0;
                break;
            // 失去焦点，停止播放
            case AudioManager.AUDIOFOCUS_LOSS:
                if (!isPlaying()) {
                    return;
                }
                // A full loss stops and releases the player. The gain switch has no case for this
                // state, so nothing resumes on its own.
                stopPlayback();
                audioFocusState = focusChange;
                break;
            // 暂时失去焦点，暂停播放
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (!isPlaying()) {
                    return;
                }
                pausePlayback();
                audioFocusState = focusChange;
                break;
            // 暂时失去焦点，音量减低播放
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (!isPlaying()) {
                    return;
                }
                mediaPlayer.setVolume(0.1f, 0.1f);
                audioFocusState = focusChange;
                break;
        }
    }

    /**
     * 0 means no loss is pending. Only the three loss cases set it.
     */
    private int audioFocusState = 0;

    /**
     * Every notify method walks from the newest listener to the oldest, and isLast is true only
     * for the newest. Going backwards lets a listener remove itself inside its callback without
     * skipping the ones still to be called.
     */
    private void notifyPrepared() {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onPrepare(isLast);
            }
        }
    }

    private void notifyStart(long max) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onStart(isLast, max);
            }
        }
    }

    private void notifyPause(long progress) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onPause(isLast, progress);
            }
        }
    }

    private void notifyStop(long progress) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onStop(isLast, progress);
            }
        }
    }

    private void notifyCompletion() {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onCompletion(isLast);
            }
        }
    }

    private void notifyMsgCompletion() {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onMsgCompletion(isLast, currentMessageId);
            }
        }
    }

    private void notifyProgress(long progress, long max) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onProgress(isLast, progress, max);
            }
        }
    }

    private void notifyError(ApiException exception) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onError(isLast, exception);
            }
        }
    }

    private void notifyContinue(BgPlayerModel model, int messageId) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onContinue(isLast, model, messageId);
            }
        }
    }

    private void notifyWaiting(BgPlayerModel model, int messageId) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onWaiting(isLast, model, messageId);
            }
        }
    }

    private void notifySpeedChanged(float speed, int messageId) {
        if (stateListeners != null && stateListeners.size() > 0) {
            int last = stateListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnPlayerStateListener stateListener = stateListeners.get(i);
                stateListener.onFuckChangeSpeedUpdateUI(isLast, speed, messageId);
            }
        }
    }

    private void notifyModeChanged() {
        // Type listeners get the current playMode, with no isLast flag.
        if (modeListeners != null && modeListeners.size() > 0) {
            int last = modeListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                OnTypeChangeListener modeListener = modeListeners.get(i);
                modeListener.onTypeChanged(playMode);
            }
        }
    }

    /**
     * Timer mode changes and ticks need no action here; only the fired state matters.
     */
    @Override
    public void onChangeModel(int mode) {

    }

    @Override
    public void onTick(long seconds) {

    }

    @Override
    public void onStateChange(int state) {
        // STATE_FIRED is also what onCompletion sets for stop-after-current.
        if (state == TimerConfigure.STATE_FIRED) {
            pausePlayback();
        }
    }

    private void notifyPending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.pending(isLast, task, soFarBytes, totalBytes);
            }
        }
    }

    private void notifyDownloadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.progress(isLast, task, soFarBytes, totalBytes);
            }
        }
    }

    private void notifyCompleted(BaseDownloadTask task) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.completed(isLast, task);
            }
        }
    }

    private void notifyPaused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.paused(isLast, task, soFarBytes, totalBytes);
            }
        }
    }

    private void notifyDownloadError(BaseDownloadTask task, Throwable e) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.error(isLast, task, e);
            }
        }
    }

    private void notifyWarn(BaseDownloadTask task) {
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.warn(isLast, task);
            }
        }
    }

    private void notifyFakePause(int messageId) {
        // Sent only through download listeners, since no download event occurs for a fake pause.
        if (downloadListeners != null && downloadListeners.size() > 0) {
            int last = downloadListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnDownloadListener downloadListener = downloadListeners.get(i);
                downloadListener.fakePause(isLast, messageId);
            }
        }
    }

    private void notifyNextAudio(BgPlayerModel model, int messageId, int audioIndex) {
        // Lecture switch events go to audioListeners, the same list that addLectureSwitchListener
        // fills.
        if (audioListeners != null && audioListeners.size() > 0) {
            int last = audioListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnLectureSwitchListener audioListener = audioListeners.get(i);
                audioListener.onNextAudio(isLast, model, messageId, audioIndex);
            }
        }
    }

    private void notifyNextLecture(BgPlayerModel model, int lectureIndex) {
        if (audioListeners != null && audioListeners.size() > 0) {
            int last = audioListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnLectureSwitchListener audioListener = audioListeners.get(i);
                audioListener.onNextLecture(isLast, model, lectureIndex);
            }
        }
    }

    private void notifyAssignLecture(BgPlayerModel model, int playerMode) {
        if (audioListeners != null && audioListeners.size() > 0) {
            int last = audioListeners.size() - 1;
            for (int i = last; i >= 0; i--) {
                boolean isLast = i == last;
                OnLectureSwitchListener audioListener = audioListeners.get(i);
                audioListener.onPlayAssignLecture(isLast, model, playerMode);
            }
        }
    }

    public void setAutoNextLecture(boolean auto) {
        autoNextLecture = auto;
    }

    /**
     * isLast is true for the most recently added listener, so the newest listener can tell it is
     * the first one called.
     */
    public interface OnPlayerStateListener {
        void onPrepare(boolean isLast);

        void onStart(boolean isLast, long max);

        void onPause(boolean isLast, long progress);

        void onStop(boolean isLast, long progress);

        void onCompletion(boolean isLast);

        void onMsgCompletion(boolean isLast, int messageId);

        void onProgress(boolean isLast, long progress, long max);

        void onError(boolean isLast, ApiException error);

        void onContinue(boolean isLast, BgPlayerModel model, int messageId);

        void onWaiting(boolean isLast, BgPlayerModel model, int messageId);

        void onFuckChangeSpeedUpdateUI(boolean isLast, float speed, int messageId);
    }

    /**
     * Mirrors the download callbacks, and adds fakePause for a message paused while its file still
     * downloads.
     */
    public interface OnDownloadListener {
        void pending(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes);

        void progress(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes);

        void completed(boolean isLast, BaseDownloadTask task);

        void paused(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes);

        void error(boolean isLast, BaseDownloadTask task, Throwable e);

        void warn(boolean isLast, BaseDownloadTask task);

        void fakePause(boolean isLast, int messageId);
    }

    /**
     * onNextAudio comes just before the helper plays the next message itself. onNextLecture is
     * only a notice, and the helper does not start that lecture. onPlayAssignLecture comes after
     * playMode is resolved and before playByMode.
     */
    public interface OnLectureSwitchListener {
        void onNextAudio(boolean isLast, BgPlayerModel model, int messageId, int audioIndex);

        void onNextLecture(boolean isLast, BgPlayerModel model, int lectureIndex);

        void onPlayAssignLecture(boolean isLast, BgPlayerModel model, int playerMode);
    }

    public interface OnTypeChangeListener {
        void onTypeChanged(int mode);
    }

    /**
     * Set by resolvePlayMode and applyLectureMode, or directly by setPlayMode. -1 when unknown, 1
     * when a paid lecture or channel has no access, 2 when a password lecture has no access, and 3
     * to 8 for the content kinds that applyLectureMode maps.
     */
    private int playMode = -1;

    public class HeadsetDetectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // The state extra of a headset broadcast is 1 when plugged in and 0 when unplugged,
            // and broadcasts without it are ignored.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {
                    LogUtil.debug(TAG, "插入耳机");
                } else if (state == 0) {
                    LogUtil.debug(TAG, "拔出耳机");
                    // Unplugging pauses playback, or fake-pauses a download still loading so it
                    // does not start on completion. Plugging in only logs.
                    if (isPlaying()) {
                        pausePlayback();
                    } else if (hasDownloadTask(currentMessageId)) {
                        fakePauseCurrentMessage();
                    }
                }
            }
        }
    }

}
