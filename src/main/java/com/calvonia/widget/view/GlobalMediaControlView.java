/*
 * Implements a floating mini-player bar that mirrors the app-wide background player held by the
 * BgPlayerHelper singleton, and lets the user play or pause, dismiss the bar, or open the
 * lecture's page. initView inflates the layout, wires the click targets and an upward-fling
 * gesture, and sets up a throttled show/hide stream. refresh() redraws from the singleton, fetches
 * lecture details if no play type has been resolved yet, and registers this view as a player-state
 * and lecture-switch listener; onDetach() is the matching unregister. Fetched lecture data is
 * reduced to an integer playType from access rights and lecture mode, and that value then decides
 * speed support, whether to post a player update or start the chat socket, which audio-list call
 * is made and which detail screen opens. Player callbacks drive the play, spinner and delete
 * widgets and the elapsed/total labels, and for playType 5–7 the labels span the whole audio list
 * rather than one clip.
 */
package com.calvonia.widget.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.XuanwuTracker;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.util.AudioUtil;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.classroom.audio.SimpleAudioPlayer;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.utils.BgPlayerController;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.notification.MediaNotificationHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.calvonia.player.model.BgPlayerModel;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GlobalMediaControlView extends FrameLayout implements View.OnClickListener, BgPlayerHelper.OnLectureSwitchListener, BgPlayerHelper.OnPlayerStateListener {
    private RelativeLayout rootLayout;
    private TextView timeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageView coverImage;
    private ImageView deleteButton;
    private ImageView playButton;
    private ProgressBar loadingBar;
    private RequestOptions requestOptions;
    private PublishSubject<Boolean> progressSubject;
    /**
     * Cached total length in ms of the whole audio list for playType 5–7; -1 or 0 means unknown,
     * and the next progress tick recomputes it.
     */
    private long totalLength = -1;
    /**
     * Set only when a root tap has to fetch the lecture first, so that a 404 from that fetch shows
     * the deleted-lecture toast; cleared on success or on that 404.
     */
    private boolean waitingForLecture = false;
    /**
     * -1 means no type resolved yet, and getInfo and onRootClick fetch the lecture only in that
     * case; resolvePlayType and resolveModeType set the values 1 to 8.
     */
    private int playType = -1;

    /**
     * Every constructor ends in initView, so the child layout and listeners exist however the view
     * is created.
     */
    public GlobalMediaControlView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public GlobalMediaControlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GlobalMediaControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The layout is inflated with attachToRoot false and then added once by addView; the
        // holder is used only to look up children by id.
        View view = LayoutInflater.from(context).inflate(R.layout.globla_media_control_layout, this, false);
        BaseViewHolder holder = new BaseViewHolder(view);
        addView(view);
        rootLayout = holder.getView(R.id.rl_root);
        timeText = holder.getView(R.id.tv_time);
        totalTimeText = holder.getView(R.id.tv_all_time);
        titleText = holder.getView(R.id.tv_title_edit);
        coverImage = holder.getView(R.id.iv_lecture);
        deleteButton = holder.getView(R.id.iv_del);
        playButton = holder.getView(R.id.iv_play);
        loadingBar = holder.getView(R.id.audioLoading);

        // The delete icon and the play area go through onClick, while a tap on the root goes to
        // onRootClick.
        deleteButton.setOnClickListener(this);
        findViewById(R.id.audioBtnLayout).setOnClickListener(this);
        holder.getView(R.id.rl_root).setOnClickListener(view1 -> onRootClick());
        // An upward swipe acts like tapping the root: the finger must rise more than 50 px and
        // move faster than 30 px/s vertically, so a drag from y=300 to y=240 (60 px) at speed
        // qualifies, but one to y=260 (40 px) does not.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private int flingDistance = 50;
            private int flingVelocity = 30;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1.getY() - e2.getY() > flingDistance && Math.abs(velocityY) > flingVelocity) {
                    onRootClick();
                }
                // Returning false leaves the touch unconsumed, so rootLayout's own click handling
                // still receives it.
                return false;
            }
        });
        rootLayout.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        // Show and hide requests pass through a subject that keeps only the first event in each
        // 200 ms window and applies it on the main thread, so a hide at 0 ms followed by a show at
        // 50 ms leaves only the hide applied.
        progressSubject = PublishSubject.create();
        progressSubject.throttleFirst(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(visible -> {
                    // Showing slides in only from INVISIBLE and hiding only from VISIBLE, so
                    // repeated requests don't restart the animation and a GONE root is left alone
                    // by both.
                    if (visible) {
                        if (rootLayout.getVisibility() == View.INVISIBLE) {
                            rootLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in));
                            rootLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rootLayout.getVisibility() == View.VISIBLE) {
                            rootLayout.setVisibility(INVISIBLE);
                            rootLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_out));
                        }
                    }
                });
    }

    /**
     * Order matters: the widgets are redrawn from the helper's current state first, then a lecture
     * fetch is started if needed, and only then are the callbacks registered.
     */
    public void refresh() {
        refreshAll();
        getInfo();
        registerListeners();
    }

    /**
     * Action 1 matches no case in handlePlayType, so this fetch only resolves and applies the play
     * type without starting playback or opening a screen.
     */
    private void getInfo() {
        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        if (model != null && playType == -1) {
            loadLecture(model.getLectureId(), 1);
        }
    }

    /**
     * Action 4 routes to openRecordOrDetail; when the type is still unknown the lecture is fetched
     * first and the routing happens in the fetch callback.
     */
    public void onRootClick() {
        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        if (model != null) {
            if (playType == -1) {
                waitingForLecture = true;
                loadLecture(model.getLectureId(), 4);
            } else {
                handlePlayType(4);
            }
        } else {
            LogUtil.info("curPlayType", "点击不到了");
        }
    }

    /**
     * 开始播放
     */
    public void startPlayback(int audioIndex) {
        // When a lecture is loaded, playType is refreshed even when the guards below return early.
        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        // The guards that follow let playback start only for a "default"-mode lecture that is not
        // playing, is not waiting on a download for the current message, and is not paused partway
        // through.
        LectureAudioModel lectureAudioModel = BgPlayerHelper.getInstance().getCurrentLecture();
        if (lectureAudioModel != null) {
            resolvePlayType();
        }
        if (model == null || lectureAudioModel == null || lectureAudioModel.getLecture() == null) {
            return;
        }

        if (!"default".equals(model.getLectureMode())) {
            return;
        }

        if (BgPlayerHelper.getInstance().isPlaying()) {
            return;
        }

        if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            return;
        }

        // A visible play button with a positive position means playback was stopped mid-way, so
        // this method returns and leaves resuming to the user; audioIndex is passed on to
        // playAudioList as the index to continue from.
        if (playButton.getVisibility() == View.VISIBLE && BgPlayerHelper.getInstance().getCurrentPosition() > 0) {
            return;
        }

        playAudioList(true, audioIndex);
    }

    /**
     * Both visibility entry points go through the throttled subject rather than changing
     * rootLayout directly.
     */
    public void onPlayerVisible() {
        progressSubject.onNext(true);
    }

    public void hideView() {
        progressSubject.onNext(false);
    }

    /**
     * Only the list-based types 5–7 use the cached total, so only they drop it and let the next
     * progress tick recompute it.
     */
    public void resetProgress() {
        if (playType == 7 || playType == 6 || playType == 5) {
            totalLength = -1;
        }
    }

    /**
     * This is the counterpart of refresh(); without it the helper keeps calling back into this
     * view after it leaves the screen.
     */
    public void onDetach() {
        unregisterListeners();
    }

    private void registerListeners() {
        BgPlayerHelper.getInstance().addPlayerStateListener(this);
        BgPlayerHelper.getInstance().addLectureSwitchListener(this);
    }

    private void unregisterListeners() {
        BgPlayerHelper.getInstance().removePlayerStateListener(this);
        BgPlayerHelper.getInstance().removeLectureSwitchListener(this);
    }

    protected boolean isCurrentLecture() {
        return isCurrentPlaying(BgPlayerHelper.getInstance().getCurrentMessageId());
    }

    protected BgPlayerModel getBgPlayerModel() {
        return BgPlayerHelper.getInstance().getCurrentModel();
    }

    /**
     * Any current audio counts as current whatever msgId is. With none, an image-mode model
     * counts, a live audio counts only for msgId -1000, and otherwise a video lecture does not
     * count while anything else does. For example, with no audio, no image mode and a live audio
     * set, message id 5 gives false, so every player-state callback is ignored.
     */
    protected boolean isCurrentPlaying(int msgId) {
        BgPlayerAudio audio = BgPlayerHelper.getInstance().getCurrentAudio();
        if (audio == null) {
            if (getBgPlayerModel() != null && !TextUtils.isEmpty(getBgPlayerModel().getImageMode())) {
                return true;
            }

            if (BgPlayerHelper.getInstance().getLiveAudio() != null) {
                return msgId == -1000;
            }

            if (BgPlayerHelper.getInstance().isVideoLecture()) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * The delete path clears the helper, posts tag 272 on the default EventBus, hides the bar
     * through the throttle and switches the media notification to type 4.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.audioBtnLayout) {
            onPlayClick();
        } else if (i == R.id.iv_del) {
            BgPlayerHelper.getInstance().clearAll();
            org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(272, null));
            hideView();
            MediaNotificationHelper.instance.showNotificationType(getContext(), 4);
        }
    }

    public void onPlayClick() {
        // The simple player is stopped first so that its audio does not play over the background
        // player.
        SimpleAudioPlayer.getInstance().stop();

        // The do/while(false) lets break skip the remaining checks. It pauses if playing,
        // fake-pauses if a download is pending, fetches the lecture if none is loaded (action 2
        // then plays from the callback), and otherwise plays at once.
        do {
            BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
            if (model == null) {
                ToastUtil.showWarning(getContext(), "数据为空");
                return;
            }

            if (BgPlayerHelper.getInstance().isPlaying()) {
                BgPlayerHelper.getInstance().pausePlayback();
                break;
            }

            if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                BgPlayerHelper.getInstance().fakePauseCurrentMessage();
                break;
            }

            if (BgPlayerHelper.getInstance().getCurrentLecture() == null) {
                loadLecture(model.getLectureId(), 2);
                return;
            }

            handlePlayType(2);
        } while (false);
    }

    /**
     * The params map is sent empty. On success the lecture is stored in the helper before
     * handlePlayType reads it back from there, and the view report is sent after dispatch so it
     * carries the freshly resolved playType.
     */
    private void loadLecture(int lectureId, int action) {
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().getLectureAudio(lectureId, params)
                .subscribe(new ToastDialogObserver<LectureAudioModel>(getContext(), false) {
                    @Override
                    protected void onResult(LectureAudioModel result) {
                        BgPlayerHelper.getInstance().setCurrentLecture(result);
                        waitingForLecture = false;
                        updateInfo();
                        handlePlayType(action);
                        if (result.getLecture() != null) {
                            BgPlayerHelper.getInstance().reportLectureView(playType, result.getLecture().getId());
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // A 404 shows the deleted toast only for a root-tap fetch, delayed 100 ms
                        // and posted on the main thread; any other code shows the server's
                        // message. Both paths end in onPlayError, which returns the bar to its
                        // idle look.
                        if (e.getCode() == 404) {
                            if (waitingForLecture) {
                                Observable.timer(100, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext(aLong -> ToastUtil.showError(GlobalMediaControlView.this.getContext(), "课程被删除了~", Toast.LENGTH_SHORT))
                                        .subscribe();
                                waitingForLecture = false;
                            }
                        } else {
                            ToastUtil.showError(GlobalMediaControlView.this.getContext(), e.getMsg(), Toast.LENGTH_SHORT);
                        }
                        onPlayError(e);
                    }
                });
    }

    /**
     * Action 2 plays, 3 opens the detail page and 4 routes through openRecordOrDetail; any other
     * value, such as 1 from getInfo, only prepares the type. Tracking is sent only for lectures
     * whose mode is "audio".
     */
    public void handlePlayType(int action) {
        LectureAudioModel lectureAudioModel = BgPlayerHelper.getInstance().getCurrentLecture();
        if (lectureAudioModel == null) {
            return;
        }

        String lectureMode = lectureAudioModel.getLecture() == null ? null : lectureAudioModel.getLecture().getLecture_mode();
        if ("audio".equals(lectureMode)) {
            //日志
            XuanwuTracker.trackLecturePlayFromView(this,"audio",lectureAudioModel.getLecture().getId());
        }

        // The type is prepared before the switch, so each action works from the playType of the
        // lecture just stored in the helper.
        prepareType();
        switch (action) {
            case 2:
                play(true);
                break;
            case 3:
                openDetail();
                break;
            case 4:
                openRecordOrDetail();
                break;
        }
    }

    /**
     * Does nothing until a lecture is loaded. The order is fixed because playByType and
     * applyPlayState both read the playType that resolvePlayType has just written.
     */
    private void prepareType() {
        if (BgPlayerHelper.getInstance().getCurrentLecture() == null) {
            return;
        }

        resolvePlayType();

        playByType();

        applyPlayState();
    }

    /**
     * Its whole effect is the helper's postPlayerUpdate call.
     */
    private void stopPlayer() {
        BgPlayerHelper.getInstance().postPlayerUpdate();
    }

    /**
     * 根据类型初始化播放器
     */
    private void applyPlayState() {
        // Below Android M speed control is turned off for every type.
        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        if (model == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BgPlayerHelper.getInstance().setSpeedSupport(false, model.getLectureId());
            return;
        }

        // From Android M, speed control is on for types 3 and 7 and off for 1, 2, 4, 5 and 6; -1
        // and 8 leave the helper's setting unchanged.
        switch (playType) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                BgPlayerHelper.getInstance().setSpeedSupport(false, model.getLectureId());
                break;
            case 3:
            case 7:
                BgPlayerHelper.getInstance().setSpeedSupport(true, model.getLectureId());
                break;
        }
    }

    /**
     * Callers reach this only after prepareType has confirmed that a lecture is loaded, so
     * lectureAudio is not null here.
     */
    private void joinChatroom() {
        int lectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
        LectureAudioModel lectureAudio = BgPlayerHelper.getInstance().getCurrentLecture();
        String chatroomId;
        // Without lecture details the chatroom id is built from the lecture id, so lecture 42
        // gives "v1_42".
        if (lectureAudio.getLecture() == null) {
            chatroomId = "v1_" + lectureId;
        } else {
            chatroomId = lectureAudio.getLecture().getChatroom();
        }

        BgPlayerHelper.getInstance().startSocketService(lectureId, chatroomId);

    }

    /**
     * Types 1–4 post a player update, 5–7 start the socket service for the chatroom, and -1 and 8
     * do neither.
     */
    private void playByType() {
        // 默认的类型分发
        switch (playType) {
            case 1:
            case 2:
            case 3:
            case 4:
                stopPlayer();
                break;

            case 5:
            case 6:
            case 7:
                joinChatroom();
                break;

        }
    }

    /**
     * 计算当前的类型
     */
    private void resolvePlayType() {
        // The caller must have a current lecture loaded, because its role and lecture are read
        // without a null check on the model itself.
        LogUtil.wtf("processPlayType", "processPlayType");
        LectureAudioModel model = BgPlayerHelper.getInstance().getCurrentLecture();
        LectureRoleModel role = model.getRole();
        LectureModel lecture = model.getLecture();

        // Missing role or lecture data shows an error toast and resets the type to -1, so the next
        // refresh or root tap fetches the lecture again.
        if (role == null || lecture == null) {
            ToastUtil.showError(getContext(), "数据异常2");
            playType = -1;
            return;
        }

        // Managers skip the access checks and get the mode-based type directly; the
        // do/while(false) lets that case break out early.
        do {
            if (role.isIs_manager()) {
                resolveModeType(lecture);
                break;
            }

            // Live-room VIP status does not unlock relayed lectures.
            boolean isLiveVip = role.isIs_liveroom_vip() && !lecture.isIs_relay();
            boolean hasLectureAccess = hasLectureAccess();
            boolean hasChannelAccess = hasChannelAccess();

            String type = lecture.getLecture_type();
            // A password lecture without lecture access becomes 2, and a paid lecture or channel
            // with none of VIP, lecture access or channel access becomes 1; unknown lecture types
            // become -1. For example, "pay_channel" with no VIP, no lecture access, channel access
            // granted and mode "audio" resolves to 3.
            switch (type) {
                case "open_lecture":
                    resolveModeType(lecture);
                    break;
                case "password_lecture":
                    if(hasLectureAccess){
                        resolveModeType(lecture);
                    }else {
                        playType = 2;
                    }
                    break;
                case "pay_lecture":
                    // 直播间 vip
                    if (isLiveVip) {
                        resolveModeType(lecture);
                        break;
                    }

                    // 已购买讲座
                    if (hasLectureAccess) {
                        resolveModeType(lecture);
                        break;
                    }

                    // 已购买频道
                    if (hasChannelAccess) {
                        resolveModeType(lecture);
                        break;
                    }

                    playType = 1;
                    break;

                case "pay_channel":
                    // 直播间 vip
                    if (isLiveVip) {
                        resolveModeType(lecture);
                        break;
                    }

                    // 已购买讲座
                    if (hasLectureAccess) {
                        resolveModeType(lecture);
                        break;
                    }

                    // 已购买频道
                    if (hasChannelAccess) {
                        resolveModeType(lecture);
                        break;
                    }

                    playType = 1;
                    break;

                default:
                    playType = -1;
                    break;
            }
        } while (false);
    }

    /**
     * Mode "audio" gives 3, "video" gives 4 and "live_v" gives 8; any other mode falls back to the
     * image mode.
     */
    private void resolveModeType(LectureModel lecture) {
        String mode = lecture.getLecture_mode();
        switch (mode) {
            case "audio":
                playType = 3;
                break;
            case "video":
                playType = 4;
                break;
            case "live_v":
                playType = 8;
                break;
            default:
                // 按图文模式区分
                String imageMode = lecture.getImage_mode();
                // For example, mode "default" with image mode "video" gives 6, and an image mode
                // other than "audio" or "video" gives 7.
                switch (imageMode) {
                    case "audio":
                        playType = 5;
                        break;
                    case "video":
                        playType = 6;
                        break;
                    default:
                        playType = 7;
                        break;
                }
                break;
        }
    }

    /**
     * Both access checks return false when no lecture is loaded or the access object is missing,
     * so missing data counts as no access.
     */
    private boolean hasLectureAccess() {
        LectureAudioModel model = BgPlayerHelper.getInstance().getCurrentLecture();
        if (model == null) {
            return false;
        }

        if (model.getLecture_access() != null && model.getLecture_access().isGranted()) {
            return true;
        }

        return false;
    }

    private boolean hasChannelAccess() {
        LectureAudioModel model = BgPlayerHelper.getInstance().getCurrentLecture();
        if (model == null) {
            return false;
        }

        if (model.getChannel_access() != null && model.getChannel_access().isGranted()) {
            return true;
        }

        return false;
    }

    /**
     * Reads the loaded lecture's mode without null checks, and the params map is sent empty.
     */
    private void openDetail() {

        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        String lectureMode = BgPlayerHelper.getInstance().getCurrentLecture().getLecture().getLecture_mode();

        HashMap<String, Object> params = new HashMap<>();

        // 根据类型分发不同的页面
        if ("default".equals(lectureMode)) {
            // In "default" mode the locked types 1 and 2 open the live detail page and every other
            // type opens the recorded page; "live_v" always opens the live page and other modes
            // open the recorded page.
            switch (playType) {
                case 1:
                case 2:
                    LectureDetailActivity.start(getContext(), model.getLectureId(), params);
                    break;
                default:
                    RecordLectureDetailActivity.start(getContext(), model.getLectureId(), params);
                    break;
            }

        } else if ("live_v".equals(lectureMode)) {
            LectureDetailActivity.start(getContext(), model.getLectureId(), params);
        } else {
            RecordLectureDetailActivity.start(getContext(), model.getLectureId(), params);
        }
    }

    /**
     * When fromClick is false, as from onPlayAssignLecture, types 1, 2 and 4 do nothing, types 3
     * and 5–7 only show the loading look, and type 8 still opens a page.
     */
    private void play(boolean fromClick) {
        // 默认的类型分发
        switch (playType) {
            case 1:
                if (fromClick) {
                    openRecordDetailWithMap();
                }
                break;

            case 2:
                if (fromClick) {
                    openRecordDetailWithMap();
                }
                break;

            case 3:
                playAudios(fromClick);
                break;

            case 4:
                if (fromClick) {
                    openRecordDetail();
                }
                break;

            // Type 5 uses the live-audio call while live audio is playing and the plain list call
            // otherwise.
            case 5:
                if (isSpecialPlay()) {
                    playLiveAudios(fromClick);
                } else {
                    playDefault(fromClick);
                }
                break;

            case 6:
                playDefault(fromClick);
                break;

            case 7:
                playDefault(fromClick);
                break;
            case 8:
                openRecordOrDetail();
                break;
            default:
                if (fromClick) {
                    ToastUtil.showNormal(getContext(), getContext().getString(R.string.audio_play_unknown));
                }
                break;
        }
    }

    private boolean isSpecialPlay() {
        return BgPlayerHelper.getInstance().isLiveAudioPlaying();
    }

    /**
     * Root-tap routing: type 3 opens the recorded page with inviter params, 4 opens the recorded
     * page, 1, 2 and 5–8 go through openDetail's mode checks, and -1 shows a toast.
     */
    private void openRecordOrDetail() {
        switch (playType) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
                openDetail();
                break;

            case 3:
                openRecordDetailWithMap();
                break;

            case 4:
                openRecordDetail();
                break;

            default:
                ToastUtil.showNormal(getContext(), getContext().getString(R.string.audio_play_unknown));
                break;
        }
    }

    /**
     * Starts the recorded page from the fetched lecture's own id rather than the helper's current
     * id.
     */
    private void openRecordDetail() {
        LectureAudioModel lectureAudio = BgPlayerHelper.getInstance().getCurrentLecture();
        if (lectureAudio != null) {
            RecordLectureDetailActivity.start(getContext(), lectureAudio.getLecture().getId());
        }

    }

    /**
     * Requires a non-empty list whose first item has a URL; the loading look is shown before the
     * list is handed to the helper, and the list is started only on a user click.
     */
    private void playAudios(boolean fromClick) {
        List<BgPlayerAudio> audios = BgPlayerHelper.getInstance().getCurrentLecture().getAudios();
        if (AudioUtil.hasAudios(audios) && AudioUtil.hasUrl(audios.get(0))) {
            showStoppedState();
            if (fromClick) {
                BgPlayerHelper.getInstance().playAudios(audios);
            }

        } else {
            ToastUtil.showNormal(getContext(), "当前课程暂无音频");
        }
    }

    /**
     * The same checks as playAudios, but the list goes to the helper's live-audio player.
     */
    private void playLiveAudios(boolean fromClick) {
        List<BgPlayerAudio> audios = BgPlayerHelper.getInstance().getCurrentLecture().getAudios();
        if (AudioUtil.hasAudios(audios) && AudioUtil.hasUrl(audios.get(0))) {
            showStoppedState();
            if (fromClick) {
                BgPlayerHelper.getInstance().playLiveAudios(audios);
            }
        } else {
            ToastUtil.showNormal(getContext(), "当前课程暂无音频");
        }
    }

    private void playDefault(boolean fromClick) {
        playAudioList(fromClick, -1);
    }

    /**
     * Unlike playAudios it checks only that the list is non-empty. lastAudioIndex is -1 from
     * playDefault and the caller's index from startPlayback.
     */
    private void playAudioList(boolean fromClick, int lastAudioIndex) {
        List<BgPlayerAudio> audios = BgPlayerHelper.getInstance().getCurrentLecture().getAudios();
        if (AudioUtil.hasAudios(audios)) {
            showStoppedState();
            if (fromClick) {
                BgPlayerHelper.getInstance().playAudioList(audios, lastAudioIndex);
            }
        } else {
            ToastUtil.showNormal(getContext(), "当前课程暂无音频");
        }
    }

    public void refreshView() {
        refreshAll();
    }

    /**
     * With no current model the title and cover are cleared.
     */
    private void updateInfo() {
        BgPlayerModel model = BgPlayerHelper.getInstance().getCurrentModel();
        if (model == null) {
            clearInfo();
            return;
        }

        loadCover(model.getCover());
        setTitle(model.getLectureName());

        if (BgPlayerHelper.getInstance().getLatestAudioIndex() != -1) {
            playType = BgPlayerHelper.getInstance().getLatestAudioIndex();
        }

        // While idle the elapsed label holds a prompt and the total label is hidden; updateTime
        // shows the total label again on the next time update.
        if (!BgPlayerHelper.getInstance().isPlaying()) {
            timeText.setText("点击进入课程");
            totalTimeText.setVisibility(View.GONE);
        }
    }

    private void clearInfo() {
        setTitle("");
        loadCover("");
    }

    private void setTitle(String title) {
        if (titleText == null) {
            return;
        }
        titleText.setText(title);
    }

    /**
     * The same placeholder is shown while loading and on error, and the request is tied to this
     * view through Glide.with(this).
     */
    private void loadCover(String url) {
        if (coverImage == null) {
            return;
        }
        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_detail_default_cover).error(R.drawable.placeholder_detail_default_cover))
                .into(coverImage);
    }

    /**
     * Visibility is changed only when it differs from the wanted state; the spinner helper below
     * follows the same rule.
     */
    private void setPlayVisible(boolean visible) {
        if (playButton == null) {
            return;
        }

        if (visible && playButton.getVisibility() != VISIBLE) {
            playButton.setVisibility(VISIBLE);
        }

        if (!visible && playButton.getVisibility() != GONE) {
            playButton.setVisibility(GONE);
        }
    }

    private void setLoadingVisible(boolean visible) {
        if (loadingBar == null) {
            return;
        }
        if (visible && loadingBar.getVisibility() != VISIBLE) {
            loadingBar.setVisibility(VISIBLE);
        }

        if (!visible && loadingBar.getVisibility() != GONE) {
            loadingBar.setVisibility(GONE);
        }
    }

    /**
     * Despite the name this draws the idle look: play button shown and unselected, spinner hidden
     * and delete shown. Pause, stop, completion, error and waiting callbacks all land here, and
     * notification type 3 is sent only when hosted in MainActivity.
     */
    private void showPlayingState() {
        TransitionManager.beginDelayedTransition(rootLayout);
        setPlayVisible(true);
        setLoadingVisible(false);
        setDeleteVisible(true);
        if (playButton != null) {
            playButton.setSelected(false);
        }


        if (getContext() instanceof MainActivity) {
            MediaNotificationHelper.instance.showNotificationType(getContext().getApplicationContext(), 3);
        }
    }

    /**
     * The look used while the helper reports playing: play button shown and selected, and delete
     * hidden, with notification type 1 when hosted in MainActivity.
     */
    private void showPausedState() {
        TransitionManager.beginDelayedTransition(rootLayout);
        setDeleteVisible(false);
        setPlayVisible(true);
        setLoadingVisible(false);
        if (playButton != null) {
            playButton.setSelected(true);
        }

        if (getContext() instanceof MainActivity) {
            MediaNotificationHelper.instance.showNotificationType(getContext().getApplicationContext(), 1);
        }
    }

    private void setDeleteVisible(boolean visible) {
        deleteButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The loading look: the spinner replaces the play button and delete is hidden, with
     * notification type 2 when hosted in MainActivity.
     */
    private void showStoppedState() {
        setPlayVisible(false);
        setLoadingVisible(true);

        // The transition starts after the button and spinner swap, so only the delete button's
        // change is animated.
        TransitionManager.beginDelayedTransition(rootLayout);

        setDeleteVisible(false);

        if (getContext() instanceof MainActivity) {
            MediaNotificationHelper.instance.showNotificationType(getContext().getApplicationContext(), 2);
        }
    }

    /**
     * Priority is playing first, then a pending download for msgId, then idle, so a download is
     * never shown while the helper reports playing.
     */
    private void updateViews(int lectureId, int msgId) {
        if (BgPlayerHelper.getInstance().isPlaying()) {
            // 播放状态
            showPausedState();
            return;
        }

        if (BgPlayerHelper.getInstance().hasDownloadTask(msgId)) {
            showStoppedState();
            return;
        }

        showPlayingState();
    }

    private void refreshAll() {
        int lectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
        int msgId = BgPlayerHelper.getInstance().getCurrentMessageId();
        updateViews(lectureId, msgId);
        updateInfo();
    }

    /**
     * Switches to the playing look 300 ms after prepare and drops the cached total so the start
     * and progress callbacks recompute it.
     */
    private void delayedPlay() {
        postDelayed(() -> showPausedState(), 300);
        totalLength = -1;
    }

    /**
     * For types 5–7 with a positive list total, the total label shows the whole list instead of
     * the single clip's duration; for example, clips of 60 s and 90 s give 150000 ms and "/02:30".
     * Passing -1 as progress leaves the elapsed label untouched.
     */
    private void onStartProgress(long maxProgress) {
        long total = computeTotalLength();
        if (total > 0) {
            totalLength = total;
            maxProgress = totalLength;
        } else {
            totalLength = -1;
        }
        updateTime(-1, maxProgress);
    }

    /**
     * Milliseconds become mm:ss with minutes not wrapped at 60, so 3725000 ms shows as "62:05".
     */
    @SuppressLint("DefaultLocale")
    private void updateTime(long progress, long maxProgress) {

        if (totalTimeText.getVisibility() == View.GONE) {
            totalTimeText.setVisibility(View.VISIBLE);
        }

        // A progress of 0 or below leaves the elapsed label as it was, so switchLecture's (0, 0)
        // call sets only the total to "/00:00".
        if (progress > 0) {
            String pos = String.format("%02d:%02d", (progress / 1000) / 60, (progress / 1000) % 60);
            timeText.setText(String.format("%s", pos));
        }

        if (maxProgress >= 0) {
            String max = String.format("%02d:%02d", (maxProgress / 1000) / 60, (maxProgress / 1000) % 60);
            totalTimeText.setText(String.format("/%s", max));
        }

    }

    private void onPauseProgress(long position) {
        showPlayingState();
    }

    private void onStopProgress(long position) {
        showPlayingState();
    }

    private void onCompletionState() {
        showPlayingState();
    }

    /**
     * Ticks with progress beyond the duration are dropped. For types 5–7 the list-wide elapsed
     * time is used, clamped to the total, and the total is computed lazily; other types get 0 from
     * computeElapsed and show the raw values.
     */
    private void onProgressUpdate(long progress, long maxProgress) {
        if (progress <= maxProgress) {
            long totalProgress = computeElapsed(progress, maxProgress);
            if (totalProgress > 0) {
                if (totalLength <= 0) {
                    totalLength = computeTotalLength();
                }
                // For example, with clips of 60 s and 90 s and the second one current, a tick of
                // 30000 of 90000 gives 60000 + 30000 = 90000 ms, so the labels read "01:30" and
                // "/02:30".
                if (totalLength > 0) {
                    if (totalProgress > totalLength) {
                        progress = totalLength;
                    } else {
                        progress = totalProgress;
                    }
                    maxProgress = totalLength;
                }
            }

            updateTime(progress, maxProgress);
        }
    }

    private void onPlayError(ApiException e) {
        showPlayingState();
    }

    private void onWaitingState() {
        showPlayingState();
    }

    /**
     * Returns 0 for types outside 5–7. Live audio uses its length as stored, while list items are
     * treated as seconds and multiplied by 1000.
     */
    private long computeTotalLength() {
        long totalProgress = 0;
        if ((playType == 7 || playType == 6 || playType == 5)) {
            if (isSpecialPlay()) {
                totalProgress = BgPlayerHelper.getInstance().getLiveAudio().getLength();
            } else {
                List<BgPlayerAudio> audios = BgPlayerHelper.getInstance().getAudioList();
                if (audios != null && audios.size() > 0) {
                    for (int i = 0; i < audios.size(); i++) {
                        totalProgress += (long) (audios.get(i).getLength() * 1000);
                    }
                }
            }

        }

        return totalProgress;
    }

    /**
     * Returns 0 for types outside 5–7 and for live audio.
     */
    private long computeElapsed(long progress, long maxProgress) {
        long totalProgress = 0;
        if ((playType == 7 || playType == 6 || playType == 5)) {
            if (isSpecialPlay()) {
                totalProgress = 0;
            } else {
                List<BgPlayerAudio> audios = BgPlayerHelper.getInstance().getAudioList();
                if (audios != null && audios.size() > 0) {
                    int msgId = BgPlayerHelper.getInstance().getCurrentMessageId();

                    // Walks the list adding the full length of each clip before the current
                    // message, plus the played fraction of the current clip, and stops after it;
                    // if the current message id is not found, every clip's full length is summed.
                    boolean beforeCurrent = true;
                    for (int i = 0; i < audios.size(); i++) {
                        BgPlayerAudio mediaContent = audios.get(i);
                        if (!beforeCurrent) {
                            break;
                        }

                        if (msgId == mediaContent.getMsgId()) {
                            totalProgress += (progress / (double) maxProgress) * 1000 * mediaContent.getLength();
                            beforeCurrent = false;
                        } else {
                            totalProgress += (long) (mediaContent.getLength() * 1000);
                        }
                    }
                }
            }
        }

        return totalProgress;
    }

    /*
     * 音频播放状态
     */
    @Override
    public void onPrepare(boolean top) {
        // Each of the state callbacks from here through onError first drops events for anything
        // isCurrentPlaying does not accept.
        if (!isCurrentLecture()) {
            return;
        }
        delayedPlay();
    }

    @Override
    public void onStart(boolean top, long duration) {
        if (!isCurrentLecture()) {
            return;
        }
        onStartProgress(duration);
    }

    @Override
    public void onPause(boolean top, long progress) {
        if (!isCurrentLecture()) {
            return;
        }
        onPauseProgress(progress);
    }

    @Override
    public void onStop(boolean top, long progress) {
        if (!isCurrentLecture()) {
            return;
        }
        onStopProgress(progress);
    }

    @Override
    public void onCompletion(boolean top) {
        if (!isCurrentLecture()) {
            return;
        }
        onCompletionState();
    }

    @Override
    public void onProgress(boolean top, long progress, long duration) {
        if (!isCurrentLecture()) {
            return;
        }

        onProgressUpdate(progress, duration);

    }

    @Override
    public void onError(boolean top, ApiException e) {
        if (!isCurrentLecture()) {
            return;
        }
        onPlayError(e);
    }

    /**
     * Acts only when top is true, and turns off reset-on-prepare before asking the helper to play
     * the model from messageId.
     */
    @Override
    public void onContinue(boolean top, BgPlayerModel model, int messageId) {
        if (top) {
            BgPlayerHelper.getInstance().setResetOnPrepare(false);
            BgPlayerHelper.getInstance().playModel(model, messageId);
        }
    }

    /**
     * Unlike the state callbacks above, waiting is not filtered by the current-lecture check.
     */
    @Override
    public void onWaiting(boolean top, BgPlayerModel model, int messageId) {
        onWaitingState();
    }

    /**
     * Acts only when top is true, and clears the previous lecture's play state before starting the
     * next one.
     */
    @Override
    public void onNextLecture(boolean top, BgPlayerModel model, int lectureIndex) {
        LogUtil.info("globalMediaControl", "onNextLecture");
        if (top) {
            switchLecture(model);
        }
    }

    @Override
    public void onFuckChangeSpeedUpdateUI(boolean top, float speed, int messageId) {
    }

    /**
     * Runs regardless of top: it resolves the type, redraws, and prepares the UI without starting
     * playback, since play(false) does not start it.
     */
    @Override
    public void onPlayAssignLecture(boolean top, BgPlayerModel model, int playerMode) {
        LogUtil.info("globalMediaControl", "onPlayAssignLecture");
        prepareType();
        refreshAll();
        play(false);
    }

    /**
     * The play state is cleared and the total label reset before the helper starts the new
     * lecture, so old times don't carry over.
     */
    private void switchLecture(BgPlayerModel model) {
        // 清理上一次的状态
        BgPlayerHelper.getInstance().clearPlayState();
        updateTime(0, 0);
        BgPlayerHelper.getInstance().playLecture(getContext(), model);

    }

    @Override
    public void onMsgCompletion(boolean top, int msgId) {

    }

    @Override
    public void onNextAudio(boolean top, BgPlayerModel model, int messageId, int audioIndex) {
    }

    /**
     * Created lazily on first cover load and then reused for later loads.
     */
    protected RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }

    private void openRecordDetailWithMap() {
        // Inviter id -1 opens the page without inviter params.
        if (BgPlayerController.getInstance().getInviterId() == -1) {
            RecordLectureDetailActivity.start(getContext(), BgPlayerHelper.getInstance().getCurrentLectureId());
        } else {
            HashMap<String, Object> params = InviteParamsUtil.buildInviterParams(BgPlayerController.getInstance().getInviterId());
            RecordLectureDetailActivity.start(getContext(), BgPlayerHelper.getInstance().getCurrentLectureId(), params);
        }
    }
}
