/*
 * Runs the live classroom screen. It loads the lecture's info and its whole message list through
 * ApiService, shows the messages in a RecyclerView through ClassroomAdapter, and keeps that list
 * in step with EventBus events for new, sent, updated and deleted messages. Startup runs in a
 * fixed order: onCreate reads the extras, loadClassroomInfo stores the info, initClassroom sets
 * roles, status, media area, input bar, danmaku and header, and loadMessages runs last. The first
 * result of loadMessages adds the header rows, restores the play state and hands the voice
 * messages to the shared BgPlayerHelper. The activity listens to that player's state, download and
 * lecture-switch callbacks and maps each one either to the row of the current voice message or,
 * for message id -1000, to the lecture's audio fragment. Music messages play through
 * ClassroomAudioLoader and are downloaded to a per-song file when no cached file exists.
 */
package com.calvonia.classroom.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.CustomerLogo;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.HighlightOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.XuanwuTracker;
import com.calvonia.R;
import com.calvonia.account.fragment.BindPhoneDialogFragment;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.base.util.AudioUtil;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.cache.base.FileDownloadHolder;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.base.RecyclerViewNoBugLinearLayoutManager;
import com.calvonia.cache.base.CacheNotificationHelper.CacheNotificationItem;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.activity.ComplainWebActivity;
import com.calvonia.channel.model.PushStateModel;
import com.calvonia.classroom.adapter.ClassroomAdapter;
import com.calvonia.classroom.adapter.QuestionChoiceListener;
import com.calvonia.classroom.audio.ClassroomAudioLoader;
import com.calvonia.classroom.audio.SimpleAudioPlayer;
import com.calvonia.classroom.fragment.AudioPlayFragment;
import com.calvonia.classroom.fragment.CheckInFragment;
import com.calvonia.classroom.fragment.DanmakuFragment;
import com.calvonia.classroom.fragment.LiveDialogFragment;
import com.calvonia.classroom.fragment.LiveroomCardFragment;
import com.calvonia.classroom.fragment.PPTFragment;
import com.calvonia.classroom.fragment.RedpacketFragment;
import com.calvonia.classroom.fragment.RewardFragment;
import com.calvonia.classroom.fragment.StudentInputFragment;
import com.calvonia.classroom.fragment.TeacherInputFragment;
import com.calvonia.classroom.fragment.VideoPlayFragment;
import com.calvonia.classroom.helper.CallReceiver;
import com.calvonia.classroom.helper.CheckInCache;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.helper.ClassroomMessageHelper;
import com.calvonia.classroom.helper.MessageFactory;
import com.calvonia.classroom.helper.TimeHelper;
import com.calvonia.classroom.model.CheckInfo;
import com.calvonia.classroom.model.ClassroomInfo;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Like;
import com.calvonia.classroom.model.LiveCardInfoModel;
import com.calvonia.classroom.model.LiveMessageModel;
import com.calvonia.classroom.model.NoteMsg;
import com.calvonia.classroom.model.Option;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.classroom.tips.MaterialTipPopup;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.database.LocalDataManager;
import com.calvonia.util.AppUtilsKt;
import com.calvonia.util.IMMessageKt;
import com.calvonia.ext.ViewExtKt;
import com.calvonia.lecture.activity.CreateLectureActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.lecture.model.ChannelLectureListModel;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.lecture.model.ShareRankModel;
import com.calvonia.main.fragment.FirstTakeNoteFragment;
import com.calvonia.main.fragment.NoteInputPopup;
import com.calvonia.main.utils.LectureOpener;
import com.calvonia.media.player.AudioItem;
import com.calvonia.media.player.AudioPlayer;
import com.calvonia.network.ApiExceptionMapper;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.download.DownloadTaskFactory;
import com.calvonia.network.download.OkHttpClients;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.activity.VideoPlayerActivity;
import com.calvonia.player.model.BgPlayerAudio;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.record.utils.MediaUtils;
import com.calvonia.redpacket.model.RedpacketInfo;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.share.ShareManager;
import com.calvonia.share.activity.ShareCardActivity;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.utils.ActivityBackgroundWatcher;
import com.calvonia.utils.FollowTips;
import com.calvonia.utils.mode.LectureModeKt;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.widget.ItemTouchMenuPopupWindow;
import com.calvonia.widget.dialog.FullPicturePreviewDialog;
import com.calvonia.widget.dialog.LectureListDialog;
import com.calvonia.widget.message.LongPressPosition;
import com.calvonia.widget.view.HaloTextView;
import com.calvonia.widget.view.LikeButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tencent.bugly.crashreport.CrashReport;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.file.FileUtil;
import com.util.log.LogUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.GsonKit;
import com.util.string.SpanStringUtil;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;
import com.widget.popupwindow.FirstShowPopupWindow;
import com.widget.popupwindow.MoreServicePopupWindow;
import com.widget.toolbar.ToolbarConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.shetj.qmui.layout.QMUIButton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.parceler.Parcels;
import io.reactivex.Observable;

/**
 * 课堂界面
 */

public class ClassroomActivity extends BaseActivity implements
        BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemChildLongClickListener, ClassroomAdapter.VoiceSeekListener,
        QuestionChoiceListener, LiveDialogFragment.DismissListener,
        BgPlayerHelper.OnDownloadListener, BgPlayerHelper.OnLectureSwitchListener,
        BgPlayerHelper.OnPlayerStateListener, MoreServicePopupWindow.MoreServiceListener {

    /**
     * Log tag; onResume adds "::onResume" and countRepeatPlay adds "::checkRepeatPlayDialog" to it
     * so their debug lines can be told apart.
     */
    private static final String TAG = "ClassroomActivity";


    // 媒体区域、底部输入区域、弹幕区域
    private View mediaLayout, bottomLayout, danmakuLayout;
    /**
     * Volume indicator; handleVolumeHide hides it for events of this lecture and onDestroy drops
     * its drawable.
     */
    private ImageView volumeLevel;
    private FrameLayout actionLayout;
    // 消息列表
    private RecyclerView messageList;
    /**
     * Built in initMessageList over the messages list, and loadMessages later hands it each new
     * list through setNewData. Every index helper below searches messages and then uses that index
     * with the adapter, so the adapter's data and messages must stay the same list; header rows
     * are added on top through the header count.
     */
    private ClassroomAdapter adapter;
    /**
     * The RecyclerView's own layout manager, cast once; isItemVisible and isItemFullyVisible read
     * its visible range, which is in layout positions and so includes the header rows.
     */
    private LinearLayoutManager layoutManager;

    // 直播间信息栏
    private View subscribeLayout;
    /**
     * Liveroom name; tapping it opens the liveroom detail page, as tapping the avatar does.
     */
    private TextView subscribeName;
    private RoundedImageView subscribeAvatar;
    /**
     * Follow button; refreshSubscribeState hides it and removes its click listener once the user
     * is a fan or is a manager.
     */
    private QMUIButton subscribeStatus;
    /**
     * Shows or hides the media area through toggleMediaLayout; its selected state and icon are
     * kept in step by setFloatingVisible and setupLiveroomHeader.
     */
    private QMUIButton subscribeMediaToggle;
    /**
     * Invite button; it opens the share card through goShareCard and is the view built into the
     * first guide page.
     */
    private QMUIButton subscribeInvite;

    // 返回正在播放位置的按钮
    private View goBackToPlaying;

    // 滑动辅助按钮
    private ImageView scrollTopButton;
    private ImageView scrollBottomButton;

    /**
     * Student-only note buttons; setupNoteButtons hides both for managers and lecturers and moves
     * the scroll buttons up to fill the space.
     */
    private TextView takeNoteButton;
    private TextView noteButton;

    // 更多弹出菜单
    private MoreServicePopupWindow shareMenuWindow;
    /**
     * Created on the first showMaterialTip call with that call's text; later calls reuse the same
     * popup, so a different text is not applied.
     */
    private MaterialTipPopup inputHelper;
    // 播放器
    private VideoPlayFragment videoFragment;
    /**
     * Set only when the lecture's image mode is "audio". Every player callback for message id
     * -1000 is routed to it, and those callbacks return early while it is null.
     */
    private AudioPlayFragment audioFragment;
    // 消息列表
    private ArrayList<IMMessage> messages = new ArrayList<>();
    // 消息列表中所有图片消息
    private ArrayList<IMMessage> imageMessages = new ArrayList<>();
    // 课程id
    private int lectureId;
    /**
     * True for the "ppt" mode and for any unrecognised image mode, forced false below Android M;
     * it is passed to StudentInputFragment when the input bar is built.
     */
    private boolean isPptMode;
    /**
     * Created by setupMediaPlayer for "ppt" and any unrecognised image mode; tapping a message and
     * auto-advancing to the next voice scroll it to the slide tied to that message.
     */
    private PPTFragment pptFragment;
    // 老师录音按钮
    private ImageView voiceIcon;
    /**
     * Label beside the teacher's record icon; TeacherInputFragment receives it together with the
     * icon, the dimming layer and the header helper.
     */
    private HaloTextView voiceText;
    // 按下说话的时候背景变暗
    private View layer;
    /**
     * Exactly one of teacherInput and studentInput is created by setupInputBar, chosen by whether
     * the user is a manager or lecturer; code that touches one checks it for null first.
     */
    private TeacherInputFragment teacherInput;
    private StudentInputFragment studentInput;
    // 来电监听
    private CallReceiver callReceiver;
    // 直播未结束时为 true
    private boolean canSendMessage = true;
    // 正在播放的语音消息是否已滚出可见区域
    private boolean listScrolledUp = false;
    // 直播状态：257 未开始，258 直播中，259 已结束
    private int lectureStatus;
    // 是否允许自动滚动消息列表
    private boolean autoScrollEnabled = true;
    /**
     * Null until the first getClassroomInfo result arrives; most setup methods dereference it
     * without a check and so run only from that result onward. A later refresh with reloadMessage
     * true reads the new info but does not replace this field.
     */
    private ClassroomInfo classroomInfo;
    /**
     * Set when the options menu is inflated; showPopupTip only shows its toolbar tip, and only
     * clears its flag, once this is non-null.
     */
    private MenuItem shareMenuItem;
    // 用户角色
    private boolean isRelay, isManager, isLecturer;
    /**
     * Registered in initMessageList and removed in onDestroy; it keeps listScrolledUp and
     * autoScrollEnabled current and arms the delayed hiding of the scroll buttons.
     */
    private OnMessageScrollListener scrollListener = new OnMessageScrollListener();
    // 第一次加载消息
    private boolean firstLoad = true;
    /**
     * True once a PPT is shown in the media area; it is passed to the input fragment and to the
     * PPT picker, and hideAddPPT only hides the upload entry while it is true.
     */
    private boolean isPptShown;
    /**
     * Created in initViews with the lecture id; it handles the header views, image preview,
     * sharing, clipboard and discussion loading, and is released in onDestroy.
     */
    private ClassroomHeaderHelper classroomHelper;
    /**
     * Upper bound sent as limit in each getLiveMessages call; the whole list is requested in one
     * call, with no paging.
     */
    private final int messageLimit = 2500;
    /**
     * Ids read from LocalDataManager for this lecture. mergeLectureMessages gives these messages
     * status 260, the value playMessage sets and saves when a message is played, and every other
     * message 261. The reload branch of loadMessages reads it again.
     */
    private List<Integer> sentMessageIds;
    /**
     * Message id from AudioUtil.getLectureProgress, read once in onCreate. When it equals -1 the
     * ended-lecture dialog is opened with isOwn true, and dismissing it starts from the first
     * voice message instead of this one.
     */
    private int pendingMessageId;
    /**
     * Captured by the guide listener's first callback; the highlight handlers of the guide pages
     * call it and do nothing while it is null.
     */
    private Controller guideController;
    /**
     * Long-press menu for a message row; a new window is built on each long press, and any scroll
     * of the list dismisses the current one.
     */
    private ItemTouchMenuPopupWindow messageMenu;
    // 添加PPT
    private View pptAddLayout;
    // 创建直播间按钮
    private FrameLayout createLectureLayout;
    /**
     * Black placeholder sized to 16:9; it is shown to students while a PPT fragment is visible and
     * hidden for teachers and whenever hideAddPPT runs.
     */
    private TextView blackBackground;
    /**
     * Created in setupDanmaku; its position value follows the media area's visibility, and its own
     * visibility decides whether discussions are loaded when a message of an ended lecture is
     * first played.
     */
    private DanmakuFragment danmakuFragment;
    /**
     * While true, onMessageFinished shows no note prompt. It starts true for managers, and after
     * each prompt attempt it holds whether the note dialog actually opened.
     */
    private boolean voiceMarked;
    /**
     * One notification-backed listener shared by every music download, built lazily in
     * getDownloadQueue; it reads back the IMMessage stored as each task's tag.
     */
    private FileDownloadListener downloadQueue;
    // 创建界面直接传过来的音频地址
    private String localUrl;
    /**
     * Uploaded as play_url by sendAudioMessage; set only through startFromCreate, otherwise null.
     */
    private String mp3Url;
    /**
     * Same rule as voiceMarked, for the repeat-play prompt in countRepeatPlay; managers start with
     * it set, so their plays are never counted.
     */
    private boolean repeatPlayMarked;
    /**
     * Built on first use and then reused; onBackPressed asks it to close before any other part of
     * the screen may handle back.
     */
    private NoteInputPopup takeNoteDialog;
    /**
     * True when opened through startFromCreate; it turns the guide off and, together with a
     * non-empty localUrl, makes the first message load call sendAudioMessage.
     */
    private boolean fromCreate = false;
    /**
     * Read from the isFirst extra; it turns on the first-entry tips and turns off the guide.
     */
    private boolean isFirstEntry = false;
    /**
     * Queue of pending music downloads, at most one task per message id; a task is removed when
     * its download completes or fails.
     */
    private List<BaseDownloadTask> downloadTasks = new ArrayList<>();
    /**
     * One-shot flags: each tip sets its flag false when it shows, so each appears at most once per
     * screen instance.
     */
    private boolean firstInTip = true;
    private boolean recordTipShown = true;
    private boolean keyTipShown = true;
    /**
     * From the isKeyCreate extra; for teachers without the guide it shows the key-create share tip
     * at startup.
     */
    private boolean isKeyCreate = false;
    /**
     * Shared helper for long-press actions and resends; bind must be called with the current row
     * before each use because the helper works on the message, position and roles given last.
     */
    private ClassroomMessageHelper classroomMessageHelper = new ClassroomMessageHelper(this);

    //课程列表
    private List<BaseLectureModel> channelLectures;
    /**
     * Built once from channelLectures as they are at that moment and then reused; event 257
     * dismisses it.
     */
    private LectureListDialog lectureListDialog;
    /**
     * Share-sheet entries built on the first share call; the reward state at that moment fixes the
     * invite icon for the life of the screen.
     */
    private CustomerLogo inviteLogo, copyLogo;

    /**
     * Reused buffer for buildVoiceUrl; it is emptied on every call, so each returned string is
     * built from scratch.
     */
    private StringBuilder urlBuilder = new StringBuilder();
    /**
     * Play-start count per message id, fed by onStart through countRepeatPlay and emptied after a
     * repeat prompt opens.
     */
    private HashMap<Integer, Integer> repeatPlayCounts = new HashMap<>();
    /**
     * Phone-state listener handed to the CallReceiver. On an incoming call it switches an active
     * teacher voice input off and resets the voice entry; for students, or when nothing is being
     * recorded, it returns without effect.
     */
    private CallReceiver.CallListener callListener = new CallReceiver.CallListener() {
        @Override
        public void onIncomingCall() {
            if (teacherInput == null ||
                    teacherInput.getVoiceFragment() == null ||
                    !teacherInput.getVoiceFragment().isVoiceInputActive()) {
                return;
            }
            teacherInput.getVoiceFragment().setVoiceState(false, false);
            teacherInput.resetVoiceEntry();
        }
    };

    /**
     * Entry used right after a lecture is created; the local file path and the mp3 URL travel as
     * extras so the recording can be sent once the message list has loaded.
     */
    public static void startFromCreate(Activity activity, int lectureId, String localUrl, String mp3Url) {
        Intent intent = new Intent(activity, ClassroomActivity.class);
        intent.putExtra("lecture_id", lectureId);
        intent.putExtra("isFromCreate", true);
        intent.putExtra("localUrl", localUrl);
        intent.putExtra("mp3Url", mp3Url);
        // The page name for tracking comes from BaseActivity.getFromName when the caller is one,
        // else from the caller's simple class name; every start variant repeats this rule.
        if (activity instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) activity).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", activity.getClass().getSimpleName());
        }
        activity.startActivity(intent);
    }

    /**
     * Plain entry; map is stored as an extra under "map".
     */
    public static void start(Activity activity, int lectureId, HashMap map) {
        Intent intent = new Intent(activity, ClassroomActivity.class);
        intent.putExtra("lecture_id", lectureId);
        intent.putExtra("map", map);
        if (activity instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) activity).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", activity.getClass().getSimpleName());
        }
        activity.startActivity(intent);
    }

    /**
     * Overloads chain down to the five-argument form with a null map and isFirst false; the caller
     * receives a result for requestCode.
     */
    public static void startForResult(Activity activity, int lectureId, int requestCode) {
        startForResult(activity, lectureId, requestCode, null);
    }

    public static void startForResult(Activity activity, int lectureId, int requestCode, HashMap map) {
        startForResult(activity, lectureId, requestCode, map, false);
    }

    /**
     * isFirst marks a first entry, which turns on the first-entry tips and turns off the guide.
     */
    public static void startForResult(Activity activity, int lectureId, int requestCode, HashMap map, boolean isFirst) {
        Intent intent = new Intent(activity, ClassroomActivity.class);
        intent.putExtra("lecture_id", lectureId);
        intent.putExtra("isFirst", isFirst);
        intent.putExtra("map", map);
        if (activity instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) activity).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", activity.getClass().getSimpleName());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * isKeyCreate turns on the key-create share tip for teachers when the guide is not shown.
     */
    public static void start(Activity activity, int lectureId, HashMap map, boolean isKeyCreate) {
        Intent intent = new Intent(activity, ClassroomActivity.class);
        intent.putExtra("lecture_id", lectureId);
        intent.putExtra("isKeyCreate", isKeyCreate);
        intent.putExtra("map", map);
        if (activity instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) activity).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", activity.getClass().getSimpleName());
        }
        activity.startActivity(intent);
    }

    /**
     * Exposed so other parts can reach the players; either may be null depending on the lecture's
     * image mode.
     */
    public VideoPlayFragment getVideoPlayFragment() {
        return videoFragment;
    }

    public AudioPlayFragment getAudioPlayFragment() {
        return audioFragment;
    }

    /**
     * Called only from the teacher branch of setupInputBar, where teacherInput is set; the popup
     * is anchored to that fragment's material button.
     */
    private void showMaterialTip(String text) {
        if (inputHelper == null) {
            inputHelper = new MaterialTipPopup(this, text);
        }
        inputHelper.showAt(teacherInput.getMaterialButton());
    }

    /**
     * A second tap on the More item while the popup shows dismisses it. The window is built once,
     * so the three flags of the first call stay in effect for later taps.
     */
    private void showMoreMenu(boolean showInvite, boolean showBind, boolean showMediaSwitch) {
        if (shareMenuWindow == null) {
            shareMenuWindow = new MoreServicePopupWindow(this, showInvite, showBind, showMediaSwitch);
            shareMenuWindow.setListener(this);
        }
        if (shareMenuWindow.isShowing()) {
            shareMenuWindow.dismiss();
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar == null) return;

            // Distance from the top is the toolbar height plus the status bar: for example 168 px
            // plus 72 px places the popup 240 px down, right under the toolbar, 2 dp from the end
            // edge.
            int paddingTop = toolbar.getHeight() + ScreenUtil.getStatusBarHeight();
            shareMenuWindow.showAtLocation(toolbar, Gravity.END | Gravity.TOP, ScreenUtil.dp2px(2.0F), paddingTop);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Handler message 257 is sent by the scroll listener 3 s after the list comes to rest, so
        // the scroll buttons disappear once the user stops scrolling.
        if (msg.what == 257) {
            hideScrollButtons();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: readIntentExtras must set lectureId before initViews builds
        // ClassroomHeaderHelper with it and before requestClassroomInfo asks for this lecture.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom);
        // Paired with stop in onDestroy; onResume asks it whether the screen stayed in the
        // background long enough to need a reload.
        ActivityBackgroundWatcher.start();
        registerEventBus();
        readIntentExtras();

        // 272 is the request code for the storage permission request.
        userRequestPermissions(272,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"});
        initViews();
        requestClassroomInfo();

        // Read once here; the reload branch of loadMessages reads sentMessageIds again, but
        // pendingMessageId stays as read at creation.
        sentMessageIds = LocalDataManager.getInstance().getMessageIds(lectureId);
        pendingMessageId = AudioUtil.getLectureProgress(lectureId);
        // Paired with the release call at the end of onDestroy.
        DownloadManager.getInstance().reset();

    }

    private boolean shouldShowGuide() {
        // Both role flags are false until initClassroom runs, so a call before classroomInfo
        // arrives returns false. Once the guide has been finished the stored preference is false
        // and it never shows again; it also stays off for screens opened from creation and on
        // first entry.
        return PreferenceHelper.getBoolean("isNeedGuide", true) && (isManager || isLecturer) && !fromCreate && !isFirstEntry;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a manager returning from binding a phone gets the dialog
        // closed and the list reloaded.
        if (classroomInfo != null) checkBindPhone(classroomInfo);

        this.runOnUiThread(() -> {
            // After a long background stay the whole list is fetched again, since live messages
            // may have arrived meanwhile; loadMessages then takes its reload branch because
            // firstLoad is already false.
            if (ActivityBackgroundWatcher.isBackgroundTimeout(ClassroomActivity.this)) {
                LogUtil.debug(TAG + "::onResume", "重新加载消息列表，避免 socekt 断了之后消息列表");
                // 重新加载消息列表
                loadMessages();
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground.
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        // Cleanup covers what the screen set up: the background watcher, two preference resets,
        // the lecture timer, sharing, EventBus, the player listeners, the call receiver, the
        // scroll listener, the header helper, the adapter's player and DownloadManager.
        super.onDestroy();
        ActivityBackgroundWatcher.stop();
        PreferenceHelper.putBoolean("key_material_all_fragment_show_img", false);
        PreferenceHelper.putInt("key_DEFAULT_NOTE_TAB", 0);
        TimeHelper.getInstance().onLectureDestroyed(lectureId);
        ShareManager.getInstance().release();
        unregisterEventBus();
        // Drawables are dropped from the three image views before the rest is released.
        if (volumeLevel != null) volumeLevel.setImageDrawable(null);
        if (scrollTopButton != null) scrollTopButton.setImageDrawable(null);
        if (scrollBottomButton != null) scrollBottomButton.setImageDrawable(null);
        stopVoicePlayer();
        touchImageMode();
        // BgPlayerHelper is a shared singleton, so it must drop this screen from its three
        // listener lists or it would keep calling back into a destroyed activity.
        unregisterBgPlayerListeners();
        if (callReceiver != null) {
            // Set to null so the receiver is never unregistered twice.
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }

        if (messageList != null && scrollListener != null) messageList.removeOnScrollListener(scrollListener);
        if (classroomHelper != null) classroomHelper.release();
        if (adapter != null) adapter.releasePlayer();
        DownloadManager.getInstance().release();
    }


    /**
     * 添加播放监听
     */
    private void registerBgPlayerListeners() {
        // Called only on the first message load, right after restorePlayState;
        // unregisterBgPlayerListeners in onDestroy removes the same three.
        BgPlayerHelper.getInstance().addPlayerStateListener((BgPlayerHelper.OnPlayerStateListener) this);
        BgPlayerHelper.getInstance().addDownloadListener((BgPlayerHelper.OnDownloadListener) this);
        BgPlayerHelper.getInstance().addLectureSwitchListener((BgPlayerHelper.OnLectureSwitchListener) this);
    }

    private void unregisterBgPlayerListeners() {
        BgPlayerHelper.getInstance().removePlayerStateListener((BgPlayerHelper.OnPlayerStateListener) this);
        BgPlayerHelper.getInstance().removeDownloadListener((BgPlayerHelper.OnDownloadListener) this);
        BgPlayerHelper.getInstance().removeLectureSwitchListener((BgPlayerHelper.OnLectureSwitchListener) this);
    }

    /**
     * BaseActivity already registers every screen with EventBus in onCreate and unregisters it in
     * onDestroy, so the classroom's subscribers are registered at most once: each call acts only
     * when the state would change.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_light, menu);
        shareMenuItem = menu.findItem(R.id.share);
        // isLecturer is forced false for managers in initClassroom, so this adds the More item for
        // every manager. Before classroomInfo loads both flags are false; initClassroom
        // invalidates the menu so it is inflated again with the real roles.
        if (isManager && (!isLecturer || lectureStatus == 259)) {
            getMenuInflater().inflate(R.menu.menu_more_light, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                share();
                break;
            case R.id.more:
                // Invite shows while the lecture has not ended and the user is neither lecturer
                // nor relay; bind shows unless the user is a lecturer; the media switch follows
                // isMoreMenuVisible.
                showMoreMenu(lectureStatus != 259 && !isLecturer && !isRelay, !isLecturer, isMoreMenuVisible());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isMoreMenuVisible() {
        // True only for an ended lecture (259) whose mode is none of voice, star, PPT-star or
        // webinar; initClassroom passes the same value to the header helper's synthetic-audio
        // switch.
        boolean isVoiceSwitch = LectureModeKt.isVoiceMode(classroomInfo);
        boolean isStarModeSwitch = LectureModeKt.isStarMode(classroomInfo);
        boolean isPPTStarModeSwitch = LectureModeKt.isPptStarMode(classroomInfo);
        boolean isWebinarModeSwitch = LectureModeKt.isWebinarMode(classroomInfo);
        boolean isLecturerCall = lectureStatus == 259;
        boolean isHide = isWebinarModeSwitch || isStarModeSwitch || isVoiceSwitch || isPPTStarModeSwitch;
        return isLecturerCall && !isHide;
    }


    private void readIntentExtras() {
        // Without an intent nothing can be read, so the screen shows an error and finishes.
        if (getIntent() == null) {
            ToastUtil.showError(ClassroomActivity.this, getString(R.string.intent_is_null));
            finish();
            return;
        }
        // A missing extra gives 0, which the check below treats as invalid, with a warning and
        // finish.
        lectureId = getIntent().getIntExtra("lecture_id", 0);
        localUrl = getIntent().getStringExtra("localUrl");
        mp3Url = getIntent().getStringExtra("mp3Url");
        fromCreate = getIntent().getBooleanExtra("isFromCreate", false);
        if (lectureId <= 0) {
            ToastUtil.showWarning(ClassroomActivity.this, getString(R.string.lecture_id_invalid, Integer.valueOf(lectureId)));
            finish();
        }
        isFirstEntry = getIntent().getBooleanExtra("isFirst", false);
        isKeyCreate = getIntent().getBooleanExtra("isKeyCreate", false);
        // Page-view tracking event carrying the lecture id.
        XuanwuTracker.trackLectureEvent(this, "cr_page_v", lectureId);
    }

    private void initViews() {
        // initMessageList runs before the other lookups so the adapter exists before headers or
        // messages are added; ClassroomHeaderHelper is created last because it needs lectureId.
        initToolbar();
        initSubscribeViews();
        initMessageList();
        mediaLayout = findViewById(R.id.media_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        danmakuLayout = findViewById(R.id.danmaku_layout);
        volumeLevel = findViewById(R.id.volume_level);
        actionLayout = findViewById(R.id.action_layout);
        scrollTopButton = findViewById(R.id.scroll_top_button);
        scrollBottomButton = findViewById(R.id.scroll_bottom_button);
        takeNoteButton = findViewById(R.id.iv_student_take_note);
        noteButton = findViewById(R.id.iv_student_note);
        voiceIcon = findViewById(R.id.iv_voice);
        voiceText = findViewById(R.id.tv_voice);
        createLectureLayout = findViewById(R.id.ll_create_lecture);
        layer = findViewById(R.id.layer);
        blackBackground = findViewById(R.id.bg_black);
        // Sized to 16:9 so it matches the media area, which setupMediaPlayer sizes the same way.
        ViewExtKt.sizeTo16x9(blackBackground);
        pptAddLayout = findViewById(R.id.rl_add_ppt);
        classroomHelper = new ClassroomHeaderHelper(this, lectureId);
    }

    private void initToolbar() {
        setToolBar(R.id.toolbar, new ToolbarConfig());
    }

    private void initSubscribeViews() {
        // 直播间信息栏的视图
        subscribeLayout = findViewById(R.id.subscribeLayout);
        subscribeAvatar = findViewById(R.id.subscribeAvatar);
        subscribeName = findViewById(R.id.subscribeName);
        subscribeStatus = findViewById(R.id.subscribeStatus);
        subscribeMediaToggle = findViewById(R.id.subscribeMediaToggle);
        subscribeInvite = findViewById(R.id.subscribeInvite);
        // Avatar and name both open the liveroom detail; the toggle and invite buttons route to
        // the media area and to the share card.
        subscribeAvatar.setOnClickListener(view -> openLiveroomDetail());
        subscribeName.setOnClickListener(view -> openLiveroomDetail());
        subscribeMediaToggle.setOnClickListener(view -> toggleMediaLayout());
        subscribeInvite.setOnClickListener(view -> goShareCard());
    }

    private void initMessageList() {
        // 初始化消息列表
        messageList = findViewById(R.id.message_layout);
        //取消Item动画
        messageList.setItemAnimator(null);
        // The scroll listener tracks whether the playing voice row is off screen and arms the
        // scroll-button timer; onDestroy removes it again.
        messageList.addOnScrollListener(scrollListener);
        messageList.setLayoutManager(new RecyclerViewNoBugLinearLayoutManager(this));
        // Read back from the RecyclerView so the field is the instance actually doing the layout.
        layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
        // The adapter wraps the messages field and reports child clicks, long clicks, voice seeks
        // and question choices back to this activity.
        adapter = new ClassroomAdapter(messages);
        adapter.setOnItemChildLongClickListener(this);
        adapter.setOnItemChildClickListener(this);
        adapter.setVoiceSeekListener(this);
        adapter.setQuestionChoiceListener(this);
        // Attaches the adapter to messageList; header rows are added later by addHeaderViews.
        adapter.bindToRecyclerView(messageList);
    }


    private void requestClassroomInfo() {
        // First, full load of the classroom info; refreshIfCurrent uses the reload form instead.
        loadClassroomInfo(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox event) {
        Bundle bundle;
        switch (event.getIndex()) {
            case 37:
                // Event 37 refreshes the info of the lecture it names, only when that is this
                // lecture.
                refreshIfCurrent(((Integer) event.getValue()).intValue());
                break;
            case 1:
                bundle = (Bundle) event.getValue();
                handleRecordVolume(bundle);
                break;
            case 2:
                bundle = (Bundle) event.getValue();
                handleVolumeHide(bundle);
                break;
            case 3:
                bundle = (Bundle) event.getValue();
                handleFansJoined(bundle);
                break;
            case 4:
                bundle = (Bundle) event.getValue();
                handleFansLeft(bundle);
                break;
            case 5:
                bundle = (Bundle) event.getValue();
                handleInputing(bundle);
                break;
            case 272:
                // Event 272 closes the screen whichever lecture posted it.
                finish();
                break;
            case 22: {
                bundle = (Bundle) event.getValue();
                handleNewMessage(bundle);
                break;
            }
            case 23: {
                bundle = (Bundle) event.getValue();
                handleMessageDeleted(bundle);
                break;
            }
            case 257: {
                // This screen posts 257 from postMessagesLoaded; receiving it closes an open
                // lecture list dialog.
                if (lectureListDialog != null)
                    lectureListDialog.dismiss();
                break;
            }
            case 33: {
                // 33 is posted by postSendingEvent and 35 by postFailedEvent and postSuccessEvent,
                // so the screen's own sends come back through these handlers.
                bundle = (Bundle) event.getValue();
                handleMessageAdded(bundle);
                break;
            }
            case 35: {
                bundle = (Bundle) event.getValue();
                handleMessageUpdated(bundle);
                break;
            }
            case 16: {
                bundle = (Bundle) event.getValue();
                handleOptionEvent(bundle);
                break;
            }
            case 24: {
                bundle = (Bundle) event.getValue();
                handleMediaVisibility(bundle);
                break;
            }
            case 38: {
                bundle = (Bundle) event.getValue();
                handleLikeChanged(bundle);
                break;
            }
            case 39: {
                bundle = (Bundle) event.getValue();
                handleMarkChanged(bundle);
                break;
            }
            case 40: {
                bundle = (Bundle) event.getValue();
                handleChoiceEvent(bundle);
                break;
            }
            default:
                break;
        }
    }

    private void handleChoiceEvent(Bundle bundle) {
        // A missing bundle gives -1 everywhere; since lectureId is positive past readIntentExtras,
        // the lecture check rejects it.
        int optionId = bundle == null ? -1 : bundle.getInt("msg_choice_option_id", -1);
        long targetLecutre = bundle == null ? -1 : bundle.getLong("lecture_id", -1);
        long messageId = bundle == null ? -1 : bundle.getLong("message_id", -1);
        long accountId = bundle == null ? -1 : bundle.getLong("msg_account_id", -1);
        if (lectureId != targetLecutre) return;
        // Searched from the end of messages; -1 when the message is not listed, and that value
        // goes to the adapter as it is.
        int index = indexOfMessageIdLong(messageId);
        adapter.updateChoice(index, accountId, optionId);
    }

    private void handleMarkChanged(Bundle bundle) {
        // No lecture id is read here; the message id alone picks the row.
        long messageId = bundle != null ? bundle.getLong("message_id", -1) : -1;
        boolean messageMark = bundle != null && bundle.getBoolean("msg_mark", false);
        int updateIndex = indexOfMessageIdLong(messageId);
        adapter.setMarked(updateIndex, messageMark);
    }

    private void handleLikeChanged(Bundle bundle) {
        boolean isLiked = bundle != null && bundle.getBoolean("msg_like", false);
        long targetLecutre = bundle == null ? -1 : bundle.getLong("lecture_id", -1);
        long messageId = bundle == null ? -1 : bundle.getLong("message_id", -1);
        long accountId = bundle != null ? bundle.getLong("msg_account_id", -1) : -1;
        if (lectureId != targetLecutre) return;
        int updateIndex = indexOfMessageIdLong(messageId);
        // Layout position is the header count plus the message index: with a header count of 1,
        // message 5 is row 6. The holder is null when that row is off screen, and the adapter then
        // updates only its data so the row shows the change when bound again.
        RecyclerView.ViewHolder holder = messageList.findViewHolderForLayoutPosition(
                adapter.getHeaderLayoutCount() + updateIndex);
        if (holder != null) {
            LikeButton likeButton = holder.itemView.findViewById(R.id.msg_like);
            adapter.updateLike(likeButton, updateIndex, isLiked, accountId);
        } else {
            adapter.updateLike(null, updateIndex, isLiked, accountId);
        }
    }

    private void handleMediaVisibility(Bundle bundle) {
        // A bundle without keys is dropped before any lookup.
        if (bundle == null) return;
        int targetLecture = bundle.getInt("lecture_id", -1);
        boolean isShow = bundle.getBoolean("media_show_hide", false);
        if (lectureId != targetLecture) return;
        if (isShow) {
            showMediaLayout();
        } else {
            hideMediaLayout();
        }
    }

    /**
     * The option replaces the lecture's options but only the reward flag reaches the adapter; the
     * full redraw updates the reward button on every visible row.
     */
    private void handleOptionEvent(Bundle bundle) {
        int targetLecture = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        Option option = bundle == null ? null : (Option) Parcels.unwrap(bundle.getParcelable("set_option"));
        if (lectureId != targetLecture) return;
        if (option == null) return;
        if (classroomInfo != null) classroomInfo.setOptions(option);
        if (adapter != null) {
            adapter.setEnableReward(option.isCan_reward());
            adapter.notifyDataSetChanged();
        }
    }

    private void handleMessageUpdated(Bundle bundle) {
        IMMessage imMessage = null;
        int targetLecture = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        // The key "meassge" is the one every post helper in this activity writes; the sending and
        // receiving sides must keep the same spelling.
        if (bundle != null) imMessage = GsonKit.jsonToBean(bundle.getString("meassge"), IMMessage.class);
        if (lectureId != targetLecture) return;
        if (imMessage == null) return;
        applyMessageUpdate(imMessage);
    }

    private void handleMessageAdded(Bundle bundle) {
        // Event 33 carries a message built on this device, as sendAudioMessage posts; it is
        // appended as a copy, so fields copyMessage does not list keep their defaults.
        IMMessage imMessage = null;
        int targetLecture = bundle != null ? bundle.getInt("lecture_id", -1) : -1;
        if (bundle != null) imMessage = GsonKit.jsonToBean(bundle.getString("meassge"), IMMessage.class);
        if (lectureId != targetLecture) return;
        if (imMessage == null) return;
        adapter.addData(copyMessage(imMessage));
        // The 200 ms delay lets the new row be laid out before scrolling to the bottom and trying
        // the first-entry tip.
        messageList.postDelayed(() -> {
            scrollToBottom();
            showFirstInTip();
        }, 200L);
    }

    /**
     * 收到新消息：已在列表中的本地消息按时间戳合并，否则追加到列表
     */
    private void handleNewMessage(Bundle bundle) {
        // A message whose timestamp already exists in the list is the server's copy of a row sent
        // from here. Example: a local row with ts 1700.5 and id 0; an incoming id 88 with ts
        // 1700.5 turns that row into id 88 in place. If the incoming id is not positive the local
        // row is removed instead.
        IMMessage imMessage = bundle == null ? null : GsonKit.jsonToBean(bundle.getString("meassge"), IMMessage.class);
        int targetLecture = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        if (imMessage == null) return;
        if (targetLecture != lectureId) return;
        int index = indexOfTimestamp(imMessage.getTimestamp());
        if (index != -1) {
            IMMessage target = messages.get(index);
            if (imMessage.getId() > 0) {
                // The merge is skipped when id 88 is already listed under another timestamp, so
                // the same message never shows twice.
                if (indexOfMessageId(imMessage.getId()) == -1) {
                    messageList.stopScroll();
                    mergeMessage(target, imMessage, index);
                }
            } else {
                messageList.stopScroll();
                adapter.remove(index);
            }
            return;
        }
        // A plain duplicate by id is ignored.
        if (indexOfMessageId(imMessage.getId()) != -1) return;
        imMessage.setLecture_id(lectureId);
        adapter.addData(imMessage);
        // scheduleScrollTo does nothing while the user drags or the list settles, so an arriving
        // message never pulls the list away from a user's scroll.
        scheduleScrollTo(messages.size() - 1);
        if ("image".equals(imMessage.getType())) {
            imageMessages.add(imMessage);
        }
        // While video or a recording plays, nothing more happens for the new message.
        if (videoFragment != null && videoFragment.isPlaying()) return;
        if (audioFragment != null && SimpleAudioPlayer.getInstance().isPlaying()) return;
        // Only voice messages, while the shared player neither plays nor downloads its current
        // message. For students, after 300 ms: if the newest row is fully visible, the player's
        // current message is the last row and the music loader is not active, the loader is
        // stopped and the music selection cleared.
        if ("voice".equals(imMessage.getType()) && !BgPlayerHelper.getInstance().isPlaying()
                && !BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            if (!isManager && !isLecturer) {
                getHandler().postDelayed(() -> {
                    if (isItemFullyVisible(messages.size() - 1)
                            && indexOfMessageId(BgPlayerHelper.getInstance().getCurrentMessageId()) > messages.size() - 2) {
                        if (ClassroomAudioLoader.getInstance().isActive()) return;
                        ClassroomAudioLoader.getInstance().stop();
                        adapter.setSelectedPosition(-1);
                    }
                }, 300L);
            } else {
                LogUtil.debug(TAG, "onReceive: ");
            }
        }
    }

    private void handleMessageDeleted(Bundle bundle) {
        int targetLecture = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        // -1 means the key was missing; a message that is not listed also ends the handler below.
        int messageId = bundle == null ? -1 : bundle.getInt("message_id", -1);
        if (lectureId != targetLecture) return;
        if (messageId == -1) return;
        int index = indexOfMessageId(messageId);
        if (index == -1) return;
        // Deleting the message the shared player is on pauses it first so it does not keep playing
        // a row that is gone.
        if (messageId == BgPlayerHelper.getInstance().getCurrentMessageId()) {
            pauseBgPlayback();
        }
        messageList.stopScroll();
        adapter.remove(index);
        // Removing a row shifts every later index, so the stored voice position is reset rather
        // than left on another row.
        adapter.setVoicePosition(-1);
        int imageIndex = indexOfImageMessage(messageId);
        if (imageIndex >= 0) {
            imageMessages.remove(imageIndex);
        }
        // The cached voice file is kept at buildVoicePath(messageId) and is deleted together with
        // the row.
        File file = new File(buildVoicePath(messageId));
        if (file.exists()) {
            file.delete();
        }
    }

    private void refreshIfCurrent(int targetLecture) {
        // Refresh only for this lecture, in the reload form that reapplies the verify type.
        if (lectureId != targetLecture) return;
        loadClassroomInfo(true);
    }

    /**
     * 仅在绑定手机号弹窗需要时显示，已绑定则关闭弹窗并刷新消息
     */
    private void checkBindPhone(ClassroomInfo info) {
        // Only managers whose liveroom's is_pass is false are checked. The dialog is looked up by
        // tag so a second check never stacks another copy; once the phone is validated an open
        // dialog is dismissed and the list reloaded.
        if (info == null || !info.getRole().isIs_manager()) return;
        if (info.getLiveroom().isIs_pass()) return;
        ApiService.getInstance().getAccountInfo().subscribe(new ToastDialogObserver<BaseAccountModel>(this) {
            @Override
            protected void onResult(BaseAccountModel data) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                BindPhoneDialogFragment fragment =
                        (BindPhoneDialogFragment) fragmentManager.findFragmentByTag("BindPhoneDialogFragment");
                if (!data.telephone_validate) {
                    if (fragment == null) {
                        new BindPhoneDialogFragment().show(fragmentManager, "BindPhoneDialogFragment");
                    }
                } else if (fragment != null) {
                    fragment.dismiss();
                    loadMessages();
                }
            }

            // Failures are silent; the next onResume tries again.
            @Override
            protected void onFailure(ApiException e) {
            }
        });
    }

    /**
     * Copies a fixed set of fields; anything not listed here, such as the like state, keeps its
     * default on the copy.
     */
    private IMMessage copyMessage(IMMessage message) {
        IMMessage copy = new IMMessage();
        copy.setAccount(message.getAccount());
        copy.setTimestamp(message.getTimestamp());
        copy.setContent(message.getContent());
        copy.setType(message.getType());
        copy.setId(message.getId());
        copy.setMeta(message.getMeta());
        copy.setPpt(message.getPpt());
        copy.setLecture_id(message.getLecture_id());
        copy.setMsgStatus(message.getMsgStatus());
        copy.setAttachment(message.getAttachment());
        copy.setReplyMsgId(message.getReplyMsgId());
        copy.setSavePath(message.getSavePath());
        copy.setAllowReward(message.isAllowReward());
        copy.setPosition(message.getPosition());
        return copy;
    }

    private void handleVolumeHide(Bundle bundle) {
        int targetLecture = bundle != null ? bundle.getInt("lecture_id", -1) : -1;
        if (lectureId != targetLecture) return;
        // Hides the volume indicator for this lecture only.
        volumeLevel.setVisibility(View.GONE);
    }

    private void handleFansLeft(Bundle bundle) {
        int targetLecture = bundle != null ? bundle.getInt("lecture_id", -1) : -1;
        if (lectureId != targetLecture) return;
        // classroomInfo must already be loaded; the role's fan flag is changed in place and the
        // header buttons are redrawn from it.
        classroomInfo.getRole().setIs_fans(false);
        refreshSubscribeState();
    }

    private void handleFansJoined(Bundle bundle) {
        int targetLecture = bundle != null ? bundle.getInt("lecture_id", -1) : -1;
        if (lectureId != targetLecture) return;
        classroomInfo.getRole().setIs_fans(true);
        refreshSubscribeState();
        // Becoming a fan also shows the follow tips.
        showFollowTips();
    }

    private void showFollowTips() {
        FollowTips.show(this);
    }

    private void handleInputing(Bundle bundle) {
        // getInt without a default gives 0 when the key is missing, which cannot match a valid
        // lecture id.
        int targetLecture = bundle == null ? -1 : bundle.getInt("lecture_id");
        String status = bundle == null ? null : bundle.getString("inputing");
        if (lectureId != targetLecture) return;
        if (TextUtils.isEmpty(status)) return;
        // The typing status replaces the title; each event posts its own restore of the lecture
        // title, and later events do not cancel earlier ones.
        setTitle(status);
        // 4 秒后恢复课程标题
        getHandler().postDelayed(() -> setTitleFromLecture(), 4000L);
    }

    private void handleRecordVolume(Bundle bundle) {
        if (bundle != null) {
            bundle.getInt("lecture_id", -1);
        }
        if (bundle != null) {
            bundle.getInt("record_volume", -1);
        }
    }


    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        // Slot 2305 with value 2 pauses the video when there is one; the base class sees the event
        // first.
        if (event.getIndex() == 2305 && ((Integer) event.getValue()).intValue() == 2 &&
                videoFragment != null) {
            videoFragment.pause();
        }
    }


    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter argument is the same adapter; this.adapter is used for the typed getItem.
        IMMessage imMessage = this.adapter.getItem(position);
        if (imMessage == null) return false;
        // A long press while the menu is open only closes it and reports the press as not
        // consumed.
        if (messageMenu != null && messageMenu.isShowing()) {
            messageMenu.dismiss();
            return false;
        }

        // The helper is bound to this row and the current roles before its menu items are read,
        // since the items depend on them; the callback routes resends and note prompts back to
        // this activity.
        classroomMessageHelper.bind(this.adapter, lectureId, imMessage, isManager, isLecturer, position, messageList);
        classroomMessageHelper.setCallback(new ClassroomMessageHelper.MessageActionCallback() {
            @Override
            public void resendMessage(@NotNull IMMessage message, int position) {
                ClassroomActivity.this.resendMessage(message, position);
            }

            @Override
            public void showManualMsgList(@NotNull IMMessage message, @NotNull String scene) {
                showTakeNoteDialog(message, scene);
            }
        });
        ArrayList<ItemTouchMenuPopupWindow.MenuItem> items = classroomMessageHelper.getMenuItemList();
        ItemTouchMenuPopupWindow.OnMenuItemClickListener listener = classroomMessageHelper::handleMenuItem;
        messageMenu = new ItemTouchMenuPopupWindow(this, items, listener, false);
        // Views that record the press point open the menu at those coordinates over root_layout;
        // other views anchor it at the middle of the pressed view.
        if (view instanceof LongPressPosition) {
            LongPressPosition lpp = (LongPressPosition) view;
            int x = (int) lpp.getLongPressX();
            int y = (int) lpp.getLongPressY();
            messageMenu.showAtPosition(findViewById(R.id.root_layout), x, y);
        } else {
            messageMenu.showAtAnchor(messageList, view, Gravity.TOP | Gravity.START,
                    view.getWidth() / 2, view.getHeight() / 2, true);
        }

        return true;
    }


    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Dispatches by the id of the tapped child view; a null item ends the click.
        IMMessage imMessage = this.adapter.getItem(position);

        if (imMessage == null) return;
        switch (view.getId()) {
            // 图片
            case R.id.iv_image:
                // The tag holds the image URL, so the preview contains just this picture at index
                // 0; the video is paused so it does not keep playing under the viewer.
                if (view.getTag() != null) {
                    if (videoFragment != null) videoFragment.pause();
                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(view.getTag().toString());
                    previewImage((ImageView) view, urls, 0);
                }
                break;

            case R.id.msg_container:
            case R.id.msg_voice_status:
                // Status 257, set before a send starts, ignores the tap; 259, a failed send,
                // resends; any other status plays the message.
                switch (imMessage.getMsgStatus()) {
                    case 257:
                        return;

                    case 259:
                        resendMessage(imMessage, position);
                        break;

                    default:
                        playMessage(position, imMessage);
                        MTA.trackIntentEvent(getIntent(), "cl_item_vm_ck");
                        break;
                }
                break;

            // 头像 打赏
            case R.id.msg_avatar:
            case R.id.msg_reward:
                // Avatar and reward button both open the reward dialog for the sender of the
                // message; classroomInfo and its options must be loaded.
                RewardFragment.newInstance(
                        lectureId,
                        imMessage.getAccount().getId(),
                        imMessage.getAccount().getNickname(),
                        imMessage.getAccount().getAvatar_url(),
                        classroomInfo.getOptions().getRewards()
                ).showDialog(getSupportFragmentManager());
                break;

            // 点赞
            case R.id.msg_like_root: {
                // The typed adapter is passed so likeMessage can read the row's data.
                likeMessage(view, (ClassroomAdapter) adapter, position);
                break;
            }

            // 长按菜单
            case R.id.msg_sending_tips:
            // Both buttons open the same menu as a long press.
            case R.id.msg_menu:
                onItemChildLongClick(adapter, view, position);
                break;

            // 文字消息，切换到对应的PPT
            case R.id.msg_text_text:
            case R.id.msg_text_reply:
                // Only rows tied to a slide with a positive id move the PPT; others do nothing.
                if (pptFragment == null ||
                        imMessage.getPpt() == null ||
                        imMessage.getPpt().getId() <= 0) {
                    break;
                }
                pptFragment.scrollToPpt(imMessage.getPpt().getId());
                break;

            // 打开文件
            case R.id.tv_open_file:
            case R.id.msg_file_layout: {
                // Files need both meta and a non-empty document URL; otherwise the tap is dropped.
                if (imMessage.meta == null || TextUtils.isEmpty(imMessage.meta.doc_url)) {
                    return;
                }
                FilePreviewActivity.Companion.start(this, imMessage.meta.doc_url, imMessage.meta.doc_name, imMessage.meta.doc_ext);
                break;
            }

            // 摘抄
            case R.id.tv_quotation: {
                // The tag is the row's NoteMsg. The callback records the excerpt result, disables
                // the button once excerpted and switches its label and icon; it returns null
                // because the callback type expects a Unit result.
                if (view.getTag() == null) return;
                TextView textView = (TextView) view;
                NoteMsg noteMsg = (NoteMsg) view.getTag();
                ClassroomHeaderHelper.Companion.excerptMessage(this, lectureId, imMessage.id, excerpted -> {
                    noteMsg.setQuotation(excerpted);
                    textView.setText(excerpted ? "已摘抄" : "摘抄");
                    textView.setEnabled(!excerpted);
                    AppUtilsKt.setCompoundDrawable(textView, noteMsg.isQuotation() ?
                            R.drawable.icon_classroom_zhaichao_50 : R.drawable.icon_classroom_zhaichao, 3);
                    return null;
                });
                break;
            }

            // 签到
            case R.id.msg_checkin_layout: {
                // Check-in rows carry their check-in id in meta.
                int checkinId = imMessage.getMeta().getCheck_in_id();
                loadCheckIn(checkinId, position);
                break;
            }
            case R.id.msg_lecture_card_layout: {
                // A missing meta shows a help toast instead of opening a page.
                if (imMessage.getMeta() == null) {
                    ToastUtil.showWarning(this, "恭喜你发现了一个问题:)\n关注“示例课堂”公众号，回复“客服”，扫码添加客服微信咨询说\nAndroid课程卡片出问题啦");
                    return;
                }
                // Modes "default" and "live_v" open the live lecture detail and every other mode
                // opens the recorded lecture detail; the lecture list dialog uses the same split.
                if ("default".equals(imMessage.getMeta().getLecture_mode()) ||
                        "live_v".equals(imMessage.getMeta().getLecture_mode())) {
                    if (videoFragment != null) videoFragment.pause();
                    LectureDetailActivity.start(this, imMessage.getMeta().getId());
                } else {
                    if (videoFragment != null) videoFragment.pause();
                    RecordLectureDetailActivity.start(this, imMessage.getMeta().getId());
                }
                break;
            }
            case R.id.msg_channel_card_layout: {
                if (imMessage.getMeta() == null) {
                    ToastUtil.showWarning(this, "恭喜你发现了一个问题:)\n关注“示例课堂”公众号，回复“客服”，扫码添加客服微信咨询说Android专栏卡片出问题了");
                    return;
                }
                if (videoFragment != null) videoFragment.pause();
                ChannelDetailActivity.start(this, imMessage.getMeta().getId());
                break;
            }

            // 直播间卡片
            case R.id.msg_liveroom_card_layout:
                // The card shows this classroom's own liveroom and the user's fan state, not data
                // from the message.
                LiveroomCardFragment.newInstance(lectureId, classroomInfo.getLiveroom().getId(),
                        classroomInfo.getLiveroom().getName(), classroomInfo.getLiveroom().getSmall_avatar_url(),
                        classroomInfo.getLiveroom().getDescription(), classroomInfo.getRole().isIs_fans())
                        .showDialog(getSupportFragmentManager());
                break;

            // 点击红包
            case R.id.msg_redpacket_layout: {
                // The red packet id comes from meta; the grab result opens the dialog.
                loadRedpacket(imMessage.getMeta().getRedpack_id(), imMessage);
                break;
            }

            // 点击优惠券
            case R.id.msg_coupon_layout:
                // No request while the coupon is loading or already usable; otherwise just this
                // coupon is checked again in single mode.
                if (this.adapter.isCouponLoading(imMessage)) return;
                if (this.adapter.isCouponUsable(imMessage)) {
                    return;
                }

                ArrayList<IMMessage> list = new ArrayList<>();
                list.add(imMessage);
                checkCouponCards(list, true);
                return;

            // 点击图片
            case R.id.msg_image_image: {
                // The index in imageMessages equals the index in collectImageUrls, so the viewer
                // opens on the tapped picture with every image of the lecture around it.
                int index = indexOfImageMessage(imMessage.getId());
                if (index >= 0) {
                    if (videoFragment != null) videoFragment.pause();
                    previewImage((ImageView) view, collectImageUrls(), index);
                }
                break;
            }
            case R.id.tv_share_note:
            case R.id.tv_translate_share:
                // Both share buttons open the share card for this message.
                ClassroomHeaderHelper.Companion.shareCard(this, lectureId, imMessage.id);
                break;

            // 外链视频
            case R.id.msg_iframe_background: {
                // All other audio stops and the go-back button hides before the link opens; an
                // empty link only shows a warning.
                stopVoicePlayer();
                stopVoiceRecorder();
                pauseBgPlayback();
                hideGoBackView();
                String url = imMessage.getMeta().getSrc();
                if (TextUtils.isEmpty(url)) {
                    ToastUtil.showWarning(this, "视频链接为空");
                    return;
                }
                ToastUtil.showNormal(this, "正在为您处理视频链接");
                Intent i = PlayInX5WebActivity.newIntent(this, url);
                startActivity(i);
                break;
            }
            // 音乐消息
            case R.id.msg_music_cover:
            case R.id.msg_music_status:
                // Cover and status button both start or stop the song through playCachedAudio.
                playCachedAudio(position, imMessage);
                break;

            // 视频消息
            case R.id.msg_video_cover:
                // All classroom audio stops before the video URL and thumbnail go to the
                // full-screen player, with the tapped view passed along.
                stopVoicePlayer();
                stopVoiceRecorder();
                pauseBgPlayback();
                hideGoBackView();
                VideoPlayerActivity.start(this, imMessage.getMeta().getVideo_url(), imMessage.getMeta().getThumb_url(), view);
                break;

            // 点击空白处
            default:
                // A tap anywhere else collapses the teacher panel and clears the student input.
                if (teacherInput != null) teacherInput.hidePanel();
                if (studentInput != null) studentInput.clearInput();
                break;
        }
    }

    private void likeMessage(View view, ClassroomAdapter adapter, int position) {
        // A missing Like is created so is_like can be read; the request asks for the opposite of
        // the current state. The row itself is not changed here.
        IMMessage data = adapter.getData().get(position);
        if (data == null) return;

        if (data.like == null) {
            data.like = new Like();
        }
        ApiService.getInstance()
                .likeMessage(lectureId, data.id, !data.like.is_like)
                .subscribe();
    }


    /**
     * reloadMessage 为 true 时只刷新认证类型
     */
    private void loadClassroomInfo(boolean reloadMessage) {
        // With reloadMessage true only the verify type is reapplied and the stored info kept.
        // Otherwise the info is stored, then phone binding, verify type, server time offset, call
        // receiver, classroom views and record mode are set up, and the message list is loaded
        // last because it reads the roles and status just set.
        ApiService.getInstance().getClassroomInfo(lectureId).subscribe(new LoadingObserver<ClassroomInfo>(this, false, false) {
            @Override
            protected void onResult(ClassroomInfo info) {
                if (reloadMessage) {
                    applyVerifyType(info);
                    return;
                }
                ClassroomActivity.this.classroomInfo = info;
                checkBindPhone(ClassroomActivity.this.classroomInfo);
                applyVerifyType(info);
                // Offset in seconds between server and device: ts 1700000100 with a device clock
                // of 1700000000500 ms gives 1700000100 minus 1700000000, so 100.
                ServerTime.serverTimeOffset = info.getTs() - System.currentTimeMillis() / 1000L;
                // 注册来电接收器
                registerCallReceiver();
                // 初始化视图、弹幕等
                initClassroom();
                // false turns earpiece mode off for the classroom audio loader.
                setRecordMode(false);
                // 拉消息列表
                loadMessages();
            }

            @Override
            protected void onFailure(ApiException e) {
                // 404 shows a deleted-lecture toast and finishes after 300 ms on the main thread;
                // 403 opens the lecture detail page and finishes; other errors get the observer's
                // default handling.
                if (e.getCode() == 404) {
                    Observable.timer(300L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(r -> {
                                ToastUtil.showError(ClassroomActivity.this, "课程被删除了~");
                                finish();
                            })
                            .subscribe();
                } else if (e.getCode() == 403) {
                    if (videoFragment != null) videoFragment.pause();
                    LectureDetailActivity.start(ClassroomActivity.this, lectureId);
                    finish();
                } else {
                    super.onFailure(e);
                }
            }
        });
    }

    private void registerCallReceiver() {
        // A previous receiver is unregistered first, so repeated info loads never leave two
        // PHONE_STATE receivers.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
        }
        callReceiver = new CallReceiver();
        callReceiver.setListener(callListener);
        registerReceiver(callReceiver, filter);
    }


    private void loadMessages() {
        // is_reverse 0 and limit 2500 request the whole list in one call; the same request serves
        // the first load and every reload.
        HashMap<String, Object> params = new HashMap<>();
        params.put("is_reverse", 0);
        params.put("limit", messageLimit);
        ApiService.getInstance()
                .getLiveMessages(lectureId, params)
                .subscribe(new LoadingObserver<LiveMessageModel>(this, false) {
                    @Override
                    protected void onResult(LiveMessageModel data) {
                        // First load order: headers and data go in, restorePlayState reads the
                        // playing message against the new list, the player listeners are attached,
                        // the player receives the voice list, event 257 announces the list, the
                        // image list is built, a recording from creation is sent and the guide
                        // starts.
                        if (firstLoad) {
                            firstLoad = false;
                            scrollTopButton.setOnClickListener(view -> scrollToTop());
                            scrollBottomButton.setOnClickListener(view -> scrollToBottom());
                            setupMessages(data.getMessages());
                            restorePlayState();
                            registerBgPlayerListeners();
                            // 准备播放器
                            setupBgPlayer(data.getMessages());
                            postMessagesLoaded();
                            loadImageMessages();
                            if (fromCreate && !TextUtils.isEmpty(localUrl)) {
                                sendAudioMessage();
                            }
                            startGuide();
                        } else {
                            // Reload: the player room and played ids are refreshed, then the list
                            // object is replaced and handed to the adapter so both refer to the
                            // same data.
                            updateBgPlayerRoom();
                            sentMessageIds = LocalDataManager.getInstance().getMessageIds(lectureId);
                            messages = mergeLectureMessages(data.getMessages());

                            // When the reloaded list has the same size as the adapter's old data,
                            // the background timeout is extended.
                            if (messages.size() == adapter.getData().size()) {
                                ActivityBackgroundWatcher.extendTimeout();
                            }

                            adapter.setNewData(messages);
                            setupBgPlayer(data.getMessages());
                            postMessagesLoaded();
                            loadImageMessages();
                        }
                        // Coupon rows are checked after every load, first or later.
                        checkCouponCards(data.getMessages(), false);
                    }
                });
    }

    private void checkCouponCards(ArrayList<IMMessage> messages, boolean single) {
        // The scan runs on the computation scheduler. Coupon ids go into a set, so two rows for
        // coupon 12 add one id to the request. In single mode the row is refreshed on the UI
        // thread; when the list given is not the adapter's own, the row is found again by message
        // id.
        Disposable disposable = Schedulers.computation().scheduleDirect(() -> {
            HashSet<Integer> couponIds = null;
            for (IMMessage message : messages) {
                if (!"coupon_card".equals(message.type)) {
                    continue;
                }
                if (couponIds == null) couponIds = new HashSet<>(2);
                couponIds.add(message.meta.id);
                if (single) {
                    if (adapter.getData().equals(messages)) {
                        int index = adapter.getData().indexOf(message);
                        ClassroomActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isDestroyed stops the posted refresh when the screen closed in
                                // the meantime.
                                if (isDestroyed()) return;
                                adapter.refreshCoupon(index, message);
                            }
                        });
                    } else {
                        IMMessage listedMessage = IMMessageKt.findById(adapter.getData(), message.id);
                        int index = adapter.getData().indexOf(listedMessage);
                        ClassroomActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isDestroyed()) return;
                                adapter.refreshCoupon(index, listedMessage);
                            }
                        });
                    }
                }
            }
            // No coupon rows means no request.
            if (couponIds == null || couponIds.isEmpty()) return;
            // One request covers all ids; a failure passes null to the adapter's coupon update.
            ApiService.getInstance().getLiveCardInfo(classroomInfo.getLiveroom().getId(), classroomInfo.getLecture().getId(),
                    new ArrayList<Integer>(couponIds)).subscribe(new ToastDialogObserver<LiveCardInfoModel>(ClassroomActivity.this) {
                @Override
                protected void onResult(LiveCardInfoModel data) {
                    adapter.updateCoupons(data);
                }

                @Override
                protected void onFailure(ApiException e) {
                    adapter.updateCoupons((LiveCardInfoModel) null);
                }
            });
        });
        // Kept in compositeDisposable with the screen's other background work.
        compositeDisposable.add(disposable);
    }

    private void setupMessages(ArrayList<IMMessage> messages) {
        // Headers first, then the merged messages are inserted at data position 0.
        addHeaderViews();
        setupAdapterData(messages);
    }

    private void showFirstInTip() {
        // At most once and only on first entry; closing the picture dialog shows the share tip.
        if (isFirstEntry && firstInTip) {
            firstInTip = false;
            ArrayList<Integer> resIds = new ArrayList<>();
            resIds.add(R.drawable.class_room_first_in_know);
            FullPicturePreviewDialog pictureTipDialog = new FullPicturePreviewDialog(this, resIds);
            pictureTipDialog.show();
            pictureTipDialog.setOnDismissListener(dialog -> showPopupTip(R.drawable.lecuture_first_share_tip));
        }
    }

    private void startGuide() {
        // Checked once to skip building the pages; the same value is also handed to the builder.
        if (!shouldShowGuide()) return;
        NewbieGuide.a(this)
                .a("guide1")
                .a(shouldShowGuide())
                .a(new OnGuideChangedListener() {
                    @Override
                    public void a(Controller controller) {
                        // Stored so the highlight handlers of the pages below can call the
                        // controller.
                        guideController = controller;
                    }

                    @Override
                    public void b(Controller controller) {
                        // Hides the teacher panel and stores isNeedGuide false, so shouldShowGuide
                        // returns false afterwards; without a teacher input nothing is stored.
                        if (teacherInput == null) return;
                        teacherInput.hidePanel();
                        PreferenceHelper.putBoolean("isNeedGuide", false);
                    }
                })
                .a(buildGuideStep(1))
                .a(buildGuideStep(2))
                .a(buildGuideStep(3))
                .a();
    }

    private GuidePage buildGuideStep(int step) {
        // All three pages use one layout and cancel button, and each makes its own guide image
        // visible. Page 1 is built on subscribeInvite, page 2 on the interact button, page 3 on
        // voiceIcon with the cancel label changed; any other step returns null.
        switch (step) {
            case 1: {
                // The handler given to the options builder passes 1 to the controller when it
                // runs; page 2 passes 2 and page 3 calls the controller's other method.
                HighlightOptions highlight = new HighlightOptions.Builder().a(view -> {
                    if (guideController != null)
                        guideController.a(1);
                }).a();
                return GuidePage.a()
                        .a(subscribeInvite, HighLight.Shape.ROUND_RECTANGLE, ScreenUtil.dp2px(16.0F), 1, highlight)
                        .a(R.layout.classroom_guide_page1, R.id.tv_cancel)
                        .a((view, controller) ->
                                view.findViewById(R.id.iv_guide1).setVisibility(View.VISIBLE)
                        ).a(true)
                        .a(getResources().getColor(R.color.transparent_68));
            }
            case 2: {
                HighlightOptions highlight = new HighlightOptions.Builder().a(view -> {
                    if (guideController != null)
                        guideController.a(2);
                }).a();
                return GuidePage.a()
                        .a(teacherInput.getInteractButton(), HighLight.Shape.OVAL, 0, ScreenUtil.dp2px(9.0F), highlight)
                        .a(R.layout.classroom_guide_page1, R.id.tv_cancel)
                        .a((view, controller) ->
                                view.findViewById(R.id.iv_guide2).setVisibility(View.VISIBLE)
                        ).a(true)
                        .a(getResources().getColor(R.color.transparent_68));

            }
            case 3: {
                HighlightOptions highlight = new HighlightOptions.Builder().a(view -> {
                    if (guideController != null)
                        guideController.b();
                }).a();
                return GuidePage.a()
                        .a(voiceIcon, HighLight.Shape.CIRCLE, 0, ScreenUtil.dp2px(9.0F), highlight)
                        .a(R.layout.classroom_guide_page1, R.id.tv_cancel)
                        .a((view, controller) -> {
                            view.findViewById(R.id.iv_guide3).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.tv_cancel)).setText("开始上课");
                        }).a(true)
                        .a(getResources().getColor(R.color.transparent_68));
            }
        }
        return null;
    }

    private void addHeaderViews() {
        // setupPptHeader wires the PPT entry already in the layout and is not added as a header
        // itself; the three headers are inserted at indexes 0, 1 and 2.
        setupPptHeader();
        adapter.addHeaderView(createSpaceHeader(), 0);
        adapter.addHeaderView(createTipsHeader(), 1);
        adapter.addHeaderView(createRankHeader(), 2);
    }


    private void setupAdapterData(ArrayList<IMMessage> messages) {
        // setTeacher receives isManager and setAdmin receives isLecturer. Reward stays on when
        // options are absent, and timestamps show while the lecture has not ended.
        adapter.setTeacher(isManager);
        adapter.setAdmin(isLecturer);
        adapter.setEnableReward(classroomInfo.getOptions() == null || classroomInfo.getOptions().isCan_reward());
        adapter.setShowTimestamp(canSendMessage);
        // Inserted at position 0, so the server messages and the appended local ones come before
        // anything already held.
        adapter.addData(0, mergeLectureMessages(messages));
    }


    /**
     * 更新播放状态
     */
    private void restorePlayState() {
        // Same lecture in the shared player: a playing or downloading message is highlighted again
        // and the live-state dialog is skipped. Another lecture: its playback is paused or its
        // download fake-paused, and the dialog or autoplay follows.
        int currentLectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
        int currentMessageId = BgPlayerHelper.getInstance().getCurrentMessageId();
        updateBgPlayerRoom();

        if (lectureId == currentLectureId) {
            if (BgPlayerHelper.getInstance().isPlaying()) {
                updatePlayingState(true, currentMessageId);
            } else if (BgPlayerHelper.getInstance().hasDownloadTask(currentMessageId)) {
                updatePlayingState(false, currentMessageId);
            } else {
                showLiveStateDialog();
            }
        } else {
            if (BgPlayerHelper.getInstance().isPlaying()) {
                BgPlayerHelper.getInstance().pausePlayback();
            } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                BgPlayerHelper.getInstance().fakePauseCurrentMessage();
            }
            showLiveStateDialog();
        }
    }

    private void setupBgPlayer(ArrayList<IMMessage> messages) {

        // The same voice list feeds both models. Mode 7 and the current speed, reapplied with
        // false, are set before anything plays.
        List<BgPlayerAudio> models = toBgPlayerAudios(messages);
        BgPlayerModel playerModel = buildPlayerModel(models);
        LectureAudioModel audioModel = buildAudioModel(models);

        BgPlayerHelper.getInstance().setPlayMode(7);
        BgPlayerHelper.getInstance().setCurrentLecture(audioModel);
        BgPlayerHelper.getInstance().setCurrentLectureModel(playerModel);
        BgPlayerHelper.getInstance().setPlaySpeedRate(BgPlayerHelper.getInstance().getPlaySpeed(), false);
        // A single lecture starts its model now; a channel lecture plays only after the channel's
        // lecture list arrives.
        if (classroomInfo.getChannel() == null) { // 单节课程
            playModel(playerModel);
        } else { // 专栏课程
            loadChannelLectures(false, false);
        }
    }


    private void postMessagesLoaded() {
        // Event 257 with an empty value; this screen's own handler closes the lecture list dialog
        // on it.
        EventBus.getDefault().post(new TaggedValueBox(257, ""));
    }

    private void playAudioIfNeeded() {
        // Needs an audio URL; the 200 ms delay gives the audio fragment time to attach before
        // togglePlay.
        if (classroomInfo == null || classroomInfo.getAudio_info() == null
                || TextUtils.isEmpty(classroomInfo.getAudio_info().getAudio_url())) {
            return;
        }

        getHandler().postDelayed(() -> {
            if (audioFragment != null) audioFragment.togglePlay();
        }, 200L);
    }


    private void pauseBgPlayback() {
        // A playing player is paused; one still downloading its current message is fake-paused;
        // otherwise nothing happens.
        int currentMessageId = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(currentMessageId)) {
            BgPlayerHelper.getInstance().fakePauseCurrentMessage();
        }
    }


    private void touchImageMode() {
        if (classroomInfo == null || classroomInfo.getLecture() == null || classroomInfo.getLecture().getImage_mode() == null) return;
        switch (classroomInfo.getLecture().getImage_mode()) {
            default:
                break;
        }
    }


    private void stopVoicePlayer() {
        // stopVoicePlayer stops the music loader and stopVoiceRecorder the simple audio player,
        // each only while active.
        if (ClassroomAudioLoader.getInstance().isActive()) {
            ClassroomAudioLoader.getInstance().stop();
        }
    }

    private void stopVoiceRecorder() {
        if (SimpleAudioPlayer.getInstance().isPlaying()) {
            SimpleAudioPlayer.getInstance().stop();
        }
    }


    // 更新后台播放器当前的房间信息

    private void updateBgPlayerRoom() {
        if (classroomInfo == null) return;
        // The chatroom falls back to "v1_" plus the lecture id when the lecture is missing:
        // lecture 42 gives "v1_42".
        String chatroom = classroomInfo.getLecture() == null ? "v1_" + lectureId : classroomInfo.getLecture().getChatroom();
        BgPlayerHelper.getInstance().setRoom(lectureId, chatroom);
    }

    private BgPlayerAudio buildLiveAudio() {
        // Audio-mode lectures get an extra track with message id -1000; every player callback that
        // sees -1000 routes to the audio fragment instead of a row.
        if ("audio".equals(classroomInfo.getLecture().getImage_mode())) {
            return new BgPlayerAudio(-1000, classroomInfo.getLecture().getAudio_play_url(), classroomInfo.getLecture().getAudio_length());
        }
        return null;
    }

    private BgPlayerModel buildPlayerModel(List<BgPlayerAudio> audioList) {
        // Returns null while info or lecture is missing; playModel then does nothing.
        if (classroomInfo == null || classroomInfo.getLecture() == null) return null;

        BgPlayerModel model = new BgPlayerModel();
        model.setLectureName(classroomInfo.getLecture().getName());
        model.setLectureId(classroomInfo.getLecture().getId());
        model.setCover(classroomInfo.getLecture().getCover_url());
        // ts is the build time in milliseconds.
        model.setTs(System.currentTimeMillis());
        model.setLectureType(classroomInfo.getLecture().getLecture_type());
        model.setLectureMode(classroomInfo.getLecture().getLecture_mode());
        model.setImageMode(classroomInfo.getLecture().getImage_mode());
        model.setAudio(null);
        model.setAudioList(audioList);
        model.setLiveAudio(buildLiveAudio());

        return model;
    }

    private LectureAudioModel buildAudioModel(List<BgPlayerAudio> audioList) {
        // Null while info is missing; otherwise wraps access, role, share and resell data with the
        // same voice list.
        if (classroomInfo == null) return null;
        LectureAudioModel model = new LectureAudioModel();
        model.setLecture(classroomInfo.getLecture());
        model.setChannel_access(classroomInfo.getChannel_access());
        model.setLecture_access(classroomInfo.getLecture_access());
        model.setRole(classroomInfo.getRole());
        model.setShare_info(classroomInfo.getShare_info());
        model.setResell(classroomInfo.getResell());
        model.setAudios(audioList);
        return model;
    }

    /**
     * Passes -1 as the second argument, where onContinue passes the message to resume.
     */
    private void playModel(BgPlayerModel model) {
        // A class without voice messages has nothing to play (the player would report index 1016).
        if (model == null || model.getAudioList() == null || model.getAudioList().isEmpty()) return;
        BgPlayerHelper.getInstance().playModel(model, -1);
    }

    private void playFromList(int startId) {
        // An empty or missing list leaves the player untouched; loadChannelLectures passes the
        // channel id as startId.
        if (channelLectures == null || channelLectures.size() == 0) {
            return;
        }
        BgPlayerHelper.getInstance().setLectureList(channelLectures, startId);
        playModel(BgPlayerHelper.getInstance().getCurrentModel());
    }

    public void goComplain() {
        // Complaint URL built from the base URL, the type "lecture" and this lecture id; the video
        // pauses before leaving.
        String complainUrl = getString(R.string.url_complain_web, ApiConfig.baseUrl, "lecture", Integer.valueOf(lectureId));
        if (videoFragment != null) videoFragment.pause();
        ComplainWebActivity.start(this, complainUrl);
    }

    public void goLectureList() {
        // Only lectures in a channel. Without a cached list it is fetched with a loading dialog
        // and then shown; with one, the dialog opens at once.
        if (classroomInfo == null || classroomInfo.getChannel() == null) {
            return;
        }
        if (channelLectures == null || channelLectures.size() <= 0) {
            loadChannelLectures(true, true);
        } else {
            showLectureList();
        }
    }

    private LectureListDialog createLectureListDialog() {

        // The dialog holds channelLectures as they are now; later loads do not rebuild it.
        LectureListDialog dialog = new LectureListDialog(this, channelLectures, classroomInfo.getChannel().getId(), lectureId, InviteParamsUtil.getMapExtra(getIntent()));
        dialog.setCallback(new LectureListDialog.Callback() {
            @Override
            public void onLectureIdSelected(int selectedId) {
                // Picking a lecture id pauses playback and reloads the list.
                updatePlayData();
            }

            @Override
            public void onLectureSelected(BaseLectureModel lecture) {
                if ("default".equals(lecture.getLecture_mode()) ||
                        "live_v".equals(lecture.getLecture_mode())) {
                    if (videoFragment != null) videoFragment.pause();
                    LectureDetailActivity.start(ClassroomActivity.this, lecture.getId(), InviteParamsUtil.getMapExtra(getIntent()));
                } else {
                    if (videoFragment != null) videoFragment.pause();
                    RecordLectureDetailActivity.start(ClassroomActivity.this, lecture.getId(), InviteParamsUtil.getMapExtra(getIntent()));
                }
                // In video mode the classroom closes after opening the other lecture.
                if (classroomInfo != null && classroomInfo.getLecture() != null) {
                    if ("video".equals(classroomInfo.getLecture().getImage_mode())) {
                        finish();
                    }
                }
            }

            @Override
            public void onChannelOpened(int channelId) {
                if (videoFragment != null) {
                    videoFragment.pause();
                }
            }
        });

        return dialog;
    }

    private void showLectureList() {
        if (lectureListDialog == null) {
            lectureListDialog = createLectureListDialog();
        }
        lectureListDialog.show();

    }

    private void loadChannelLectures(boolean dialog, final boolean isShow) {
        // dialog shows a loading indicator; isShow picks between showing the list, with a warning
        // when empty, and starting playback from it. channelLectures is replaced on every result.
        final int channelId = classroomInfo.getChannel().getId();
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance()
                .getChannelLectures(channelId, params)
                .subscribe(new LoadingObserver<ChannelLectureListModel>(this, dialog) {
                    @Override
                    protected void onResult(ChannelLectureListModel data) {
                        channelLectures = data.getLectures();
                        if (isShow) {
                            if (channelLectures == null || channelLectures.size() <= 0) {
                                ToastUtil.showWarning(ClassroomActivity.this, "课程列表为空");
                                return;
                            }
                            showLectureList();
                        } else {
                            playFromList(channelId);
                        }
                    }
                });
    }

    private void updatePlayingState(boolean isPlaying, int continuePlayId) {
        // Id -1000 is the lecture's own audio, whose fragment state is set after 200 ms. Otherwise
        // the row is highlighted: duration is the player's max position while playing and -1 while
        // only downloading, and the loading flag is the opposite of isPlaying.
        if (continuePlayId == -1000) {
            getHandler().postDelayed(() -> {
                if (audioFragment == null) return;
                if (isPlaying) {
                    audioFragment.onPlayResumed();
                } else {
                    audioFragment.onPaused(0L);
                }
            }, 200L);
        } else {
            int index = indexOfMessageId(continuePlayId);
            // A message not in this list is left alone.
            if (index == -1) return;

            adapter.setDuration(isPlaying
                    ? BgPlayerHelper.getInstance().getMaxPosition()
                    : -1L);
            adapter.setVoicePosition(index);
            adapter.setPlayingPositionAndLoading(continuePlayId, !isPlaying);
            // The scroll is delayed and skipped while the go-back button shows.
            scheduleScrollToDelayed(index);
        }
    }


    private void reportListen(int messageId) {
        // Fire-and-forget listen report: a GET with action, lecture, message, server time and
        // account. The response is closed to free the connection, and failures are ignored.
        HttpUrl.Builder httpUrl = HttpUrl.parse("https://stat.classroom.example/__t.gif")
                .newBuilder();

        httpUrl.addQueryParameter("action", "listen_audio");
        httpUrl.addQueryParameter("lecture_id", String.valueOf(lectureId));
        httpUrl.addQueryParameter("message_id", String.valueOf(messageId));
        httpUrl.addQueryParameter("ts", ServerTime.formatServerTime());
        // Logged-out users send an empty account id.
        httpUrl.addQueryParameter("account_id", AppCache.getAccount() == null ? "" : String.valueOf(AppCache.getAccount().getId()));

        Request request = new Request.Builder()
                .get()
                .url(httpUrl.build())
                .build();

        OkHttpClients.get()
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

    private void subscribeLecture() {
        HashMap<String, Object> params = new HashMap<>();
        // Subscribes the user to the lecture; failures are silent.
        ApiService.getInstance()
                .subscribeLecture(classroomInfo.getLecture().getId(), params)
                .subscribe(new ToastDialogObserver<Object>(this) {
                    @Override
                    protected void onResult(Object data) {
                        ToastUtil.showSuccess(ClassroomActivity.this, getString(R.string.subscribe_lecture_success));
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                    }
                });
    }

    private void loadCheckIn(int checkInId, int position) {
        HashMap<String, Object> params = new HashMap<>();
        // On success the dialog shows rank and count, the check-in is cached and the row redrawn
        // at position plus header count so it shows the cached state.
        ApiService.getInstance().checkIn(lectureId, checkInId, params).subscribe(
                new ToastDialogObserver<CheckInfo>(ClassroomActivity.this) {
                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(ClassroomActivity.this, "恭喜你发现了一个问题:)\n关注“示例课堂”公众号，回复“客服”，添加客服微信说\nAndroid签到卡片出问题了");
                    }

                    @Override
                    protected void onResult(CheckInfo data) {
                        CheckInFragment.newInstance(
                                lectureId,
                                checkInId,
                                data.getRank(),
                                data.getCheckin().getCheck_in_count()
                        ).showDialog(getSupportFragmentManager());
                        CheckInCache.saveCheckIn(lectureId, checkInId);
                        adapter.notifyItemChanged(position + adapter.getHeaderLayoutCount());
                    }
                });
    }

    private void loadRedpacket(int redpacketId, IMMessage message) {
        HashMap<String, Object> params = new HashMap<>();
        // The dialog shows the sender of the red-packet message alongside the grab result.
        ApiService.getInstance().grabRedpacket(lectureId, redpacketId, params).subscribe(
                new ToastDialogObserver<RedpacketInfo>(ClassroomActivity.this) {
                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(ClassroomActivity.this, "恭喜你发现了一个问题:)\n关注“示例课堂”公众号，回复“客服”，扫码添加客服微信咨询说\nAndroid红包卡片出问题了");
                    }

                    @Override
                    protected void onResult(RedpacketInfo data) {
                        RedpacketFragment.newInstance(
                                lectureId,
                                redpacketId,
                                message.getAccount().getAvatar_url(),
                                message.getAccount().getNickname(),
                                data
                        ).showDialog(getSupportFragmentManager());
                    }
                });
    }

    private void followLiveroom() {
        HashMap<String, Object> params = new HashMap<>();
        // fr "room" and chatid, the lecture id, go with the follow request. Success posts event 3,
        // which handleFansJoined turns into the fan flag and follow tips.
        params.put("fr", "room");
        params.put("chatid", lectureId);
        ApiService.getInstance()
                .followLiveroom(classroomInfo.getLiveroom().getId(), params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object data) {
                        ToastUtil.showSuccess(ClassroomActivity.this, getString(R.string.followed_liveroom_tips));
                        notifyFollowed();
                    }
                });
    }

    private void notifyFollowed() {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        EventBus.getDefault().post(new TaggedValueBox(3, bundle));
    }


    /**
     * 按时间戳找到本地消息并用服务端结果更新
     *
     * @param imMessage 消息体
     */
    private void applyMessageUpdate(IMMessage imMessage) {
        // The local row is found by timestamp, as in handleNewMessage; an update with no matching
        // row is dropped.
        int index = indexOfTimestamp(imMessage.getTimestamp());
        if (index < 0) return;

        IMMessage target = messages.get(index);
        messageList.stopScroll(); // 停止滚动
        // A failed send changes only the status, so the row can offer a resend.
        if (imMessage.getMsgStatus() == 259) { // 发送失败
            target.setMsgStatus(imMessage.getMsgStatus());
            adapter.notifyItemChanged(index + adapter.getHeaderLayoutCount());
        } else {
            if (imMessage.getId() > 0) {
                // 尚未收到过该消息时才合并
                if (indexOfMessageId(imMessage.getId()) == -1) {
                    mergeMessage(target, imMessage, index);
                }
            } else {
                adapter.remove(index);
            }
            // Every other update is re-posted as event 34 with this lecture id.
            postMessageUpdate(imMessage);
        }
    }

    private void postMessageUpdate(IMMessage imMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("meassge", GsonKit.objectToJson(imMessage));
        EventBus.getDefault().post(new TaggedValueBox(34, bundle));
    }

    private void mergeMessage(IMMessage old, IMMessage replace, int index) {
        // Keeps the local row and its position; id and status always come from the server copy,
        // meta and slide only when present, content only for voice messages.
        old.setId(replace.getId());
        old.setMsgStatus(replace.getMsgStatus());
        if (replace.getMeta() != null) old.setMeta(replace.getMeta());
        if ("voice".equals(replace.getType())) old.setContent(replace.getContent());
        if (replace.getPpt() != null) old.setPpt(replace.getPpt());
        // Layout position is the index plus the header count.
        adapter.notifyItemChanged(index + adapter.getHeaderLayoutCount());
    }

    public void share() {
        // Nothing to share until the info and its share info are loaded.
        if (classroomInfo == null || classroomInfo.getShare_info() == null) return;

        // 分享描述
        String description;
        // The subtitle wins over the share description; anything shorter than 5 characters, such
        // as "abc", is replaced by the default text.
        if (TextUtils.isEmpty(classroomInfo.getLecture().getSubtitle())) {
            description = classroomInfo.getShare_info().getShare_description();
        } else {
            description = classroomInfo.getLecture().getSubtitle();
        }
        if (description.length() < 5) {
            description = getString(R.string.share_default_text);
        }

        // 没有分销奖励（不足 0.01）时使用普通邀请卡
        boolean noResellReward;
        // Reward is money times percent divided by 10000. money 990 with percent 20 gives 1.98, so
        // the reward title is used; money 1 with percent 50 gives 0.005, below 0.01, so the plain
        // invite card is used. A missing resell counts as no reward.
        if (classroomInfo.getResell() != null
                && !(classroomInfo.getResell().getMoney() * classroomInfo.getResell().getPercent() / 10000.0F < 0.01F)) {
            noResellReward = false;
        } else {
            noResellReward = true;
        }

        if (inviteLogo == null) {
            inviteLogo = buildShareLogo(1, classroomInfo.getShare_info(), noResellReward);
        }
        if (copyLogo == null) {
            copyLogo = buildShareLogo(2, classroomInfo.getShare_info(), noResellReward);
        }

        // The custom title appears only with a reward; title, links, image and site all come from
        // the lecture and its share info.
        ShareOptions options = new ShareOptions.ShareBuilder()
                .setDiyShareTitle(noResellReward
                        ? null
                        : getString(R.string.invite_resell,
                        Float.valueOf(classroomInfo.getResell().getMoney() *
                                classroomInfo.getResell().getPercent() / 10000.0F)))
                .setTitle(classroomInfo.getLecture().getName())
                .setTitleUrl(classroomInfo.getShare_info().getShare_url())
                .setText(description)
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(classroomInfo.getShare_info().getShare_icon())
                .setUrl(classroomInfo.getShare_info().getShare_url())
                .setSiteUrl(classroomInfo.getShare_info().getShare_url())
                .addCustomLogo(inviteLogo)
                .addCustomLogo(copyLogo)
                .builder();
        ShareManager.getInstance().share(options);
    }

    private CustomerLogo buildShareLogo(int type, BaseShareInfoModel shareInfo, boolean noResellReward) {

        // Type 1 opens the share card for this lecture and type 2 copies the share URL; any other
        // type returns a logo with nothing set.
        CustomerLogo logo = new CustomerLogo();

        switch (type) {
            case 1:
                logo.setLabel(getString(R.string.invite_card));
                logo.setLogo(BitmapFactory.decodeResource(getResources(), noResellReward ? R.drawable.ic_invite_card : R.drawable.ic_invite_card_high));
                logo.setListener(view -> startActivity(ShareCardActivity.newIntent(ClassroomActivity.this, "lecture", lectureId)));
                break;
            case 2:
                logo.setLabel(getString(R.string.copy_link));
                logo.setLogo(BitmapFactory.decodeResource(getResources(), R.drawable.ic_copy_link));
                logo.setListener(view -> {
                    // 复制链接到剪切板
                    ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
                    // "clipboard" is the system service name; the toast shows only when the
                    // clipboard was obtained.
                    if (clipboard != null) {
                        clipboard.setText(shareInfo.getShare_url());
                        ToastUtil.showSuccess(ClassroomActivity.this, getString(R.string.copy_2_pasteboard));
                    }
                });
                break;
            default:
                break;
        }

        return logo;
    }

    private void resendMessage(IMMessage data, int position) {
        // Without a network connection nothing is changed.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showWarning(this, getString(R.string.network_is_not_available));
            return;
        }
        // The helper is bound to this row before sending.
        classroomMessageHelper.bind(adapter, lectureId, data, isManager, isLecturer, position, messageList);

        if (data == null || teacherInput == null) return;
        // Only text and voice can be resent; other types fall through.
        switch (data.getType()) {
            case "text":
                if (teacherInput.getTextFragment() == null) return;
                // 重发文字
                messageList.stopScroll(); // 停止滚动
                // Status 257 before the send, so taps on the row are ignored while it is in
                // flight.
                data.setMsgStatus(257);
                // The timestamp's string form goes to the helper; parsing it back leaves the same
                // value, so the row keeps the timestamp that handleNewMessage and
                // applyMessageUpdate match on.
                String timestamp = String.valueOf(data.timestamp);
                data.setTimestamp(Double.parseDouble(timestamp));
                adapter.notifyItemChanged(position + adapter.getHeaderLayoutCount());
                // A non-empty reply in meta sends it as a reply.
                classroomMessageHelper.sendTextMessage(data, data.getMeta() != null && !TextUtils.isEmpty(data.getMeta().getReply()), timestamp);
                break;
            case "voice": {
                // 重发语音
                messageList.stopScroll(); // 停止滚动
                data.setMsgStatus(257);
                String timeString = String.valueOf(data.timestamp);
                // A voice resend needs the original recording path; without one a warning shows
                // and nothing is sent.
                String path = data.getAttachment().getPath();
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showWarning(this, "该语音文件数据已丢失o(╥﹏╥)o");
                    return;
                }
                adapter.notifyItemChanged(position + adapter.getHeaderLayoutCount());

                File file = new File(path);
                // checkFileOk rejects a missing or too-short recording before upload.
                if (!checkFileOk(file, "resendMessage")) return;

                classroomMessageHelper.sendVoiceMessage(data, data.getMeta() != null && !TextUtils.isEmpty(data.getMeta().getReply()), timeString);

                break;
            }
            default:
                break;
        }
    }

    private boolean checkFileOk(File file, String source) {
        // True only for an existing file of at least 1000 bytes. A missing file also deletes its
        // record entry by file name; a file under 1000 bytes, say 640, is reported with lecture id
        // and length and then deleted.
        if (file == null) {
            ToastUtil.showError(ClassroomActivity.this, "文件数据异常");
            CrashReport.postCatchedException(new NullPointerException("checkFileOk, file is null"));
            return false;
        } else if (!file.exists()) {
            ToastUtil.showWarning(ClassroomActivity.this, getString(R.string.audio_file_not_exist));
            LocalDataManager.getInstance().deleteRecordMessage(file.getName());
            CrashReport.postCatchedException(new FileNotFoundException("checkFileOk, file not exists"));
            return false;
        } else if (file.length() < 1000L) {
            ToastUtil.showError(this, "录音文件损坏，请重启应用后再试");
            MTA.reportRecording(this, source, lectureId + "|" + file.length());
            CrashReport.postCatchedException(
                    new IOException("file length < 1000, length = " + file.length()));
            FileUtil.deleteRecursive(file);
            return false;
        } else {
            return true;
        }
    }

    private FileDownloadListener getDownloadQueue() {
        if (downloadQueue == null) {
            // Shared by every music download: create builds the notification item, while error and
            // completed map the task back to its row.
            downloadQueue = new FileDownloadNotificationListener(FileDownloadHolder.Companion.getInstance()) {

                @Override
                protected BaseNotificationItem create(BaseDownloadTask task) {
                    return new CacheNotificationItem(task.getId(), "示例课堂", "正在缓存音视...");
                }

                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.pending(task, soFarBytes, totalBytes);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.progress(task, soFarBytes, totalBytes);
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    super.error(task, e);

                    // The task's tag is the IMMessage given when the task was created.
                    IMMessage message = (IMMessage) task.getTag();
                    if (message == null) return;

                    // Taken off the queue so a later tap can add a fresh task.
                    removeDownloadTask(message);

                    // 下载失败时停止当前音乐的状态
                    if (message.getPosition() == adapter.getSelectedPosition()) {
                        // Only when this row is still the selected one; the error toast needs a
                        // mapped exception.
                        adapter.setSelectedPosition(-1);
                        ApiException exception = ApiExceptionMapper.toDownloadException(e);
                        if (exception != null) {
                            ToastUtil.showError(ClassroomActivity.this, exception.getMsg());
                        }
                    }
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    super.paused(task, soFarBytes, totalBytes);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    super.completed(task);

                    IMMessage message = (IMMessage) task.getTag();
                    if (message == null) return;

                    removeDownloadTask(message);

                    // 只有仍是当前选中的音乐时才播放
                    if (message.getPosition() == adapter.getSelectedPosition()) {
                        // Plays only while the user has not picked another row; the file path
                        // comes from the task.
                        message.setSavePath(task.getPath());
                        playAudioFile(message.getPosition(), message);
                    }
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    super.warn(task);
                }
            };
        }
        return downloadQueue;
    }

    private void addDownloadTask(IMMessage message) {
        // Adds a task unless one for the same message id is queued; the list is created on demand.
        if (downloadTasks == null) {
            downloadTasks = new ArrayList<>();
            downloadTasks.add(
                    DownloadTaskFactory.INSTANCE.createDownloadTask(
                            getDownloadUrl(message),
                            getDownloadPath(message),
                            message));
            return;
        }
        for (int i = downloadTasks.size() - 1; i >= 0; i--) {
            BaseDownloadTask task = downloadTasks.get(i);
            // Scanned from the end; the tags are IMMessage.
            if (task != null && ((IMMessage) task.getTag()).getId() == message.getId()) {
                return;
            }
        }

        downloadTasks.add(
                DownloadTaskFactory.INSTANCE.createDownloadTask(
                        getDownloadUrl(message),
                        getDownloadPath(message),
                        message));
    }

    private void removeDownloadTask(IMMessage message) {
        // Removes the first task for this message id found from the end.
        if (downloadTasks == null) return;
        for (int i = downloadTasks.size() - 1; i >= 0; i--) {
            BaseDownloadTask task = downloadTasks.get(i);
            if (task != null && ((IMMessage) task.getTag()).getId() == message.getId()) {
                downloadTasks.remove(i);
                return;
            }
        }
    }

    private String buildVoiceUrl(IMMessage message) {
        // The URL is the content plus account and message ids: content C, account 7, message 88
        // give "C?account_id=7&message_id=88". A logged-in account is required.
        if (urlBuilder == null) {
            urlBuilder = new StringBuilder();
        } else {
            urlBuilder.delete(0, urlBuilder.length());
        }
        urlBuilder.append(message.getContent())
                .append("?account_id=").append(AppCache.getAccount().getId())
                .append("&").append("message_id=").append(message.getId());
        return urlBuilder.toString();
    }

    private String buildVoicePath(int messageId) {
        // Audio directory, then the lecture id, then the encoded "<id>.mp3"; message 88 encodes
        // "88.mp3".
        return StorageUtil.getDirPath(DirTypes.AUDIO)
                + File.separator + lectureId
                + File.separator + StringEncoder.encode(messageId + ".mp3");
    }


    private String buildMusicPath(IMMessage message) {
        // Song id 0 when meta is missing; the lecture id is not in the path, so a song's file
        // serves every lecture.
        int songId = message.getMeta() == null ? 0 : message.getMeta().getSongid();
        return StorageUtil.getDirPath(DirTypes.MUSIC)
                + File.separator + StringEncoder.encode(songId + ".m4a");
    }

    private String getDownloadUrl(IMMessage message) {
        // Voice messages use the built URL and per-lecture path; everything else uses meta's play
        // URL and the music path.
        return "voice".equals(message.getType()) ?
                buildVoiceUrl(message) : message.getMeta().getPlay_url();
    }

    private String getDownloadPath(IMMessage message) {
        return "voice".equals(message.getType()) ?
                buildVoicePath(message.getId()) : buildMusicPath(message);
    }

    private void downloadAudio(int position, IMMessage message) {
        // Progress callbacks off and one automatic retry. The whole downloadTasks list is started
        // in sequence, so tasks queued by earlier taps run before this one.
        FileDownloadQueueSet set = new FileDownloadQueueSet(getDownloadQueue());
        set.disableCallbackProgressTimes();
        set.setAutoRetryTimes(1);
        // Position stored on the message so the download callbacks can compare it with the
        // selected row.
        message.setPosition(position);
        addDownloadTask(message);
        set.downloadSequentially(downloadTasks);
        set.start();
    }

    private void playMessage(int position, IMMessage message) {

        // Before playing: hide go-back, pause video, move the PPT to the message's slide and stop
        // the music and recording players.
        hideGoBackView();
        if (videoFragment != null && videoFragment.isPlaying()) {
            videoFragment.pause();
        }
        if (pptFragment != null && message.getPpt() != null && message.getPpt().getId() > 0) {
            pptFragment.scrollToPpt(message.getPpt().getId());
        }
        stopVoicePlayer();
        stopVoiceRecorder();

        // 如果不是同一个课程，重新加载播放数据
        if (BgPlayerHelper.getInstance().getCurrentLectureId() != lectureId) {
            updatePlayData();
            return;
        }

        int currentMessageId = BgPlayerHelper.getInstance().getCurrentMessageId();
        int targetMessageId = message.getId();
        // Tapping the current message pauses it, or fake-pauses it while it still downloads.
        if (currentMessageId == targetMessageId) {
            if (BgPlayerHelper.getInstance().isPlaying()) {
                BgPlayerHelper.getInstance().pausePlayback();
                return;
            } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                BgPlayerHelper.getInstance().fakePauseCurrentMessage();
                return;
            }
        }

        pauseBgPlayback();

        // The row is highlighted in loading state before the player reports back.
        adapter.setVoicePosition(position);
        adapter.setPlayingPositionAndLoading(targetMessageId, true);

        // 从上次播放的进度继续
        int latestMessageId = AudioUtil.getLectureProgress(lectureId);
        // Resumes only when the saved lecture progress points at this message and its saved time
        // is positive; otherwise progress is -1 and the player resets on prepare.
        int latestTime = latestMessageId == targetMessageId ? AudioUtil.getMessageProgress(targetMessageId) : -1;
        BgPlayerHelper.getInstance().setProgress(latestTime > 0 ? latestTime : -1);
        BgPlayerHelper.getInstance().setResetOnPrepare(!(latestTime > 0));
        BgPlayerHelper.getInstance().playMessage(targetMessageId);

        // First play only: status 260 is saved, a listen is reported and, for ended lectures with
        // danmaku showing, discussions for the message are loaded.
        if (message.getMsgStatus() != 260) {
            message.setMsgStatus(260);
            LocalDataManager.getInstance().saveIMMessage(message);
            reportListen(message.getId());
            if (lectureStatus == 259) {
                if (danmakuFragment != null && danmakuFragment.isDanmakuVisible()) {
                    classroomHelper.loadDiscusses(lectureId, message.getId());
                }
            }
        }
    }

    /**
     * 暂停后台播放并重新载入消息列表
     */
    public void updatePlayData() {
        pauseBgPlayback();
        loadMessages();
    }

    @Override
    public void onBackPressed() {
        // While the adapter's divider is visible, back does nothing.
        if (adapter != null) {
            if (adapter.isDividerVisible()) return;
        }
        // An open note popup gets a close request first; only then does back reach the other
        // components.
        if (takeNoteDialog != null && takeNoteDialog.isShowing()) {
            takeNoteDialog.requestClose();
            return;
        }
        if (canExit()) {
            super.onBackPressed();
        }
    }


    /**
     * 输入区、视频和头部辅助类都允许时才可以退出
     */
    private boolean canExit() {
        // With none of the three components back always leaves; otherwise any of teacher input,
        // video or header helper can refuse.
        if ((teacherInput == null) && videoFragment == null && classroomHelper == null) {
            return true;
        } else if ((teacherInput != null && !teacherInput.handleBackPressed())
                || (videoFragment != null && !videoFragment.canExit())
                || (classroomHelper != null && !classroomHelper.canExit())
                ) {
            return false;
        }
        return true;
    }

    private void playCachedAudio(int position, IMMessage message) {
        // Music starts only after video, shared player and recording are paused or stopped.
        hideGoBackView();

        if (videoFragment != null && videoFragment.isPlaying()) {
            videoFragment.pause();
        }

        pauseBgPlayback();
        stopVoiceRecorder();
        // Tapping the selected row stops an active song or cancels a loading one, leaving nothing
        // selected.
        if (position == adapter.getSelectedPosition()) {
            if (ClassroomAudioLoader.getInstance().isActive()) {
                ClassroomAudioLoader.getInstance().stop();
                adapter.setSelectedPosition(-1);
                return;
            } else if (adapter.isLoading()) {
                // 正在下载音频
                adapter.setSelectedPosition(-1);
                return;
            }
        }

        // Selected in loading state, then played from the cached file or downloaded; a finished
        // download plays through playAudioFile while the row is still selected.
        adapter.setSelectedPositionAndLoading(position, true);
        File file = new File(buildMusicPath(message));
        if (file.exists()) {
            message.setSavePath(file.getAbsolutePath());
            playAudioFile(position, message);
        } else {
            stopVoicePlayer();
            downloadAudio(position, message);
        }
    }

    private void playAudioFile(final int position, IMMessage message) {
        // Each callback acts only while this row is still the selected one.
        ClassroomAudioLoader.getInstance().playWithDefaultStream(300L, message, new AudioPlayer.Listener() {
            @Override
            public void onPrepared() {
                if (position == adapter.getSelectedPosition()) {
                    adapter.setLoading(false);
                }
            }

            @Override
            public void onStop(AudioItem item) {
                if (position == adapter.getSelectedPosition()) {
                    adapter.setSelectedPosition(-1);
                }
            }

            @Override
            public void onStart(AudioItem item) {
            }

            @Override
            public void onProgress(AudioItem item, long progress) {
            }
        });
    }


    private void initClassroom() {
        //初始化用户角色
        isManager = classroomInfo.getRole().isIs_manager();
        isLecturer = classroomInfo.getRole().isIs_lecturer() && !isManager;
        isRelay = classroomInfo.getLecture().isIs_relay();
        // Then title, status, send permission, menu, media, input, danmaku, header, create entry
        // and note buttons, each reading classroomInfo.
        setTitleFromLecture();
        computeLectureStatus();
        updateCanSendMessage();
        invalidateMenu();
        setupMediaPlayer();
        setupInputBar();
        setupDanmaku();
        setupLiveroomHeader();
        setupCreateLectureEntry();
        setupNoteButtons();
        classroomHelper.setTeacher(isLecturer);
        classroomHelper.setSyntheticEnabled(isMoreMenuVisible());
    }

    private void setupNoteButtons() {
        // 学生显示笔记按钮；老师和管理员隐藏笔记按钮并调整滚动按钮位置
        if (isManager || isLecturer) {
            takeNoteButton.setVisibility(View.GONE);
            noteButton.setVisibility(View.GONE);
            // The top button moves below the media area with a 45 dp top and 10 dp end margin; the
            // bottom button goes right under it.
            RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) scrollTopButton.getLayoutParams();
            topLayoutParams.removeRule(RelativeLayout.BELOW);
            topLayoutParams.addRule(RelativeLayout.BELOW, R.id.media_layout);
            topLayoutParams.setMargins(0, ScreenUtil.dp2px(45.0F), ScreenUtil.dp2px(10.0F), 0);
            scrollTopButton.setLayoutParams(topLayoutParams);
            RelativeLayout.LayoutParams buttomLayoutParams = (RelativeLayout.LayoutParams) scrollBottomButton.getLayoutParams();
            buttomLayoutParams.removeRule(RelativeLayout.BELOW);
            buttomLayoutParams.addRule(RelativeLayout.BELOW, R.id.scroll_top_button);
            scrollBottomButton.setLayoutParams(buttomLayoutParams);
            // Managers get both note prompts marked done; lecturers keep them on.
            voiceMarked = isManager;
            repeatPlayMarked = isManager;
        } else {
            takeNoteButton.setVisibility(View.VISIBLE);
            noteButton.setVisibility(View.VISIBLE);
            noteButton.setOnClickListener(v -> {
                // A liveroom id of -1 opens nothing.
                if (classroomInfo == null || classroomInfo.getLiveroom() == null) return;
                if (classroomInfo.getLiveroom().getId() == -1) return;
                NoteListActivity.start(this, lectureId, isManager || isLecturer, false, classroomInfo.getLiveroom().getId());
            });
            // Manual notes open with no message attached.
            takeNoteButton.setOnClickListener(v -> showTakeNoteDialog(null, "nt_show_from_classroom_manual_btn"));
        }
    }

    public boolean showTakeNoteDialog(IMMessage message, String scene) {
        // Created once; a second call while it shows returns false. The save callback shows a
        // first-time fragment the first time and a toast on later saves.
        if (takeNoteDialog == null) {
            takeNoteDialog = new NoteInputPopup(ClassroomActivity.this, (ViewGroup) findViewById(R.id.root_layout), this.lectureId,
                    () -> {
                        if (PreferenceHelper.getBoolean("key_first_take_note", true)) {
                            PreferenceHelper.putBoolean("key_first_take_note", false);
                            showFirstTakeNote();
                        } else {
                            ToastUtil.showSuccess(ClassroomActivity.this, "笔记保存成功");
                        }
                        return null;
                    });
        } else if (takeNoteDialog.isShowing()) {
            return false;
        }
        // The return value is whether the popup opened; the voice and repeat prompts store it in
        // their flags.
        return takeNoteDialog.show(null, message, null, null, null, scene);
    }

    public void showFirstTakeNote() {
        FirstTakeNoteFragment.newInstance().show(getSupportFragmentManager(), "dialog_first_takeNote");
    }

    private void setupCreateLectureEntry() {
        // Students only.
        if (isManager || isLecturer) return;

        LectureOpener.fetchAndCallback(this, data -> {
            // Nothing happens until has_liveroom arrives; the entry shows only when the user has
            // no liveroom.
            if (createLectureLayout == null || data.get("has_liveroom") == null) {
                return null;
            }
            Boolean showCreateLecture = !(Boolean) data.get("has_liveroom");
            createLectureLayout.setVisibility(showCreateLecture ? View.VISIBLE : View.GONE);

            if (!showCreateLecture) {
                return null;
            }
            // 埋点
            MTA.trackEvent("show_want_create");

            TextView start = findViewById(R.id.tv_start_create);
            start.setOnClickListener(v -> {
                MTA.trackEvent("want_create");
                CreateLectureActivity.start(this, -1, -1);
            });

            // An extra scroll listener slides the button 40 dp past the start edge and dims it to
            // 0.3 while scrolling, and restores it when the list rests.
            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        TransitionManager.beginDelayedTransition(createLectureLayout);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) start.getLayoutParams();
                        params.setMarginStart(0);
                        start.setAlpha(1.0F);
                        start.setLayoutParams(params);
                    } else {
                        TransitionManager.beginDelayedTransition(createLectureLayout);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) start.getLayoutParams();
                        params.setMarginStart(-ScreenUtil.dp2px(40.0F));
                        start.setLayoutParams(params);
                        start.setAlpha(0.3F);
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            return null;
        });
    }

    private void setTitleFromLecture() {
        if (classroomInfo == null || classroomInfo.getLecture() == null) return;
        setTitle(classroomInfo.getLecture().getName());
    }

    /**
     * 计算直播状态
     */
    private void computeLectureStatus() {
        // approved: not started while the start time is after server time. Start 1000 s with
        // server time 900 s gives 257; server time 1000 s gives 258. Closed, deleted, draft and
        // any other value mean ended, 259.
        switch (classroomInfo.getLecture().getStatus()) {
            case "approved":
                // Both sides are multiplied by 1000, which leaves the comparison unchanged.
                if (classroomInfo.getLecture().getStart_timestamp()
                        * 1000.0 > Double.parseDouble(ServerTime.formatServerTime()) * 1000.0) {
                    lectureStatus = 257;
                } else {
                    lectureStatus = 258;
                }
                break;
            case "closed":
            case "deleted":
            case "draft":
                lectureStatus = 259;
                break;
            default:
                // 未知状态按直播已结束处理
                lectureStatus = 259;
                break;
        }
    }

    /**
     * 直播未结束时可以发送消息
     */
    private void updateCanSendMessage() {
        // Ended lectures (259) cannot send; this also decides whether the adapter shows
        // timestamps.
        canSendMessage = lectureStatus != 259;
    }

    private void invalidateMenu() {
        // Rebuilds the options menu with the roles just set.
        supportInvalidateOptionsMenu();
    }

    /**
     * 初始化底部输入区域
     */
    private void setupInputBar() {
        if (isManager || isLecturer) {
            // Teacher input gets the liveroom, roles, discuss and reward options, verify type and
            // name; the floating record controls are bound right after.
            teacherInput = TeacherInputFragment.newInstance(
                    lectureId,
                    isPptShown,
                    classroomInfo.getLiveroom().getId(),
                    isRelay,
                    isManager,
                    isLecturer,
                    classroomInfo.getOptions().isCan_discuss(),
                    classroomInfo.getOptions().isCan_reward(),
                    classroomInfo.getLiveroom().getVerify_type(),
                    classroomInfo.getLecture().getName());
            addFragment(R.id.bottom_layout, teacherInput);
            teacherInput.bindFloatingControls(voiceIcon, voiceText, layer, classroomHelper);

            if (fromCreate) {
                // Material tip after 500 ms, once the input bar has been laid out.
                compositeDisposable.add(Flowable.timer(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(r -> showMaterialTip("点击【课堂素材】-【我的录音】\n可继续发送录音"))
                        .subscribe());
            }
            // Key-create without the guide hides the panel and shows the key-create tip; otherwise
            // a first entry shows the record tip after 500 ms.
            if (isKeyCreate && !shouldShowGuide()) {
                AndroidSchedulers.mainThread()
                        .scheduleDirect(() -> {
                                    if (teacherInput != null) {
                                        teacherInput.hidePanel();
                                    }
                                    showPopupTip(R.drawable.lecuture_first_share_one_keytip);
                                }
                        );

            } else {
                // 首次开课的新手引导
                if (isFirstEntry) {
                    compositeDisposable.add(Flowable.timer(500L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(r -> showRecordTip())
                            .subscribe());
                }
            }
        } else {
            // Student input gets the channel flag, PPT mode and invite map.
            studentInput = StudentInputFragment.newInstance(lectureId,
                    classroomInfo.getLiveroom().getId(),
                    isRelay, isManager, isLecturer,
                    classroomInfo.getOptions().isCan_discuss(),
                    classroomInfo.getChannel() != null,
                    isPptMode,
                    InviteParamsUtil.getMapExtra(getIntent()));
            addFragment(R.id.bottom_layout, studentInput);
        }
    }

    private void showRecordTip() {

        // Once per screen, only on first entry, anchored above the record icon.
        if (isFirstEntry && recordTipShown) {
            recordTipShown = false;
            FirstShowPopupWindow pop = new FirstShowPopupWindow(
                    this, R.drawable.lecuture_first_record_tip);
            pop.showAbove(voiceIcon);
        }
    }

    private void showPopupTip(@DrawableRes int resId) {
        // The flag is cleared only when the menu exists, so a call before the menu is inflated
        // shows nothing and keeps the tip available.
        if ((isFirstEntry && keyTipShown) || (isKeyCreate && keyTipShown)) {
            FirstShowPopupWindow pop = new FirstShowPopupWindow(
                    this, resId);
            if (shareMenuItem != null) {
                keyTipShown = false;
                pop.showBelowTrailing((Toolbar) findViewById(R.id.toolbar));
            }
        }
    }

    private void sendAudioMessage() {
        // Sends the recording passed from creation. The row is added through event 33 with status
        // 257, the upload reuses the same server-time string as ts, and the result returns as
        // event 35 with 258 or 259, which handleMessageUpdated matches by that timestamp.
        File file = new File(localUrl);
        if (!checkFileOk(file, "sendAudioMessage")) return;
        IMMessage message = MessageFactory.createVoiceMessage(file, MediaUtils.getDurationSeconds(this, localUrl));
        message.setLecture_id(lectureId);
        String serverTime = ServerTime.formatServerTime();
        message.setTimestamp(Double.parseDouble(serverTime));
        message.setMsgStatus(257);

        // 把音频消息添加到列表中
        postSendingEvent(message);

        HashMap<String, RequestBody> parts = new HashMap<>();
        // Every form part is sent as multipart/form-data text.
        parts.put("id", RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(lectureId)));
        parts.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "voice"));
        parts.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        parts.put("status", RequestBody.create(MediaType.parse("multipart/form-data"), "send"));
        parts.put("play_url", RequestBody.create(MediaType.parse("multipart/form-data"), mp3Url));
        parts.put("length", RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(MediaUtils.getDurationSeconds(this, localUrl))));
        parts.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), serverTime));
        ApiService.getInstance()
                .sendMessage(lectureId, null, parts)
                .subscribe(new ToastDialogObserver<SendMessageModel>(ClassroomActivity.this) {
                    @Override
                    protected void onResult(SendMessageModel data) {
                        // When the server returns no message the local one is posted instead,
                        // keeping the timestamp match.
                        IMMessage imMessage = data.getMessage();
                        if (imMessage != null) {
                            imMessage.setLecture_id(lectureId);
                        } else {
                            imMessage = message;
                        }

                        postSuccessEvent(imMessage);

                        LectureEventReporter.reportLecture(lectureId, imMessage.type);
                        // The local recording is marked as released live for this lecture.
                        RecordDbUtils.getInstance().updateRelease(localUrl, lectureId, "live");
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        postFailedEvent(message);
                    }
                });
    }

    private void postSendingEvent(IMMessage imMessage) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("meassge", GsonKit.objectToJson(imMessage));
        EventBus.getDefault().post(new TaggedValueBox(33, bundle));
    }

    private void postFailedEvent(IMMessage imMessage) {
        // The status is set before serialising so the receiving handler sees it.
        imMessage.setMsgStatus(259);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("meassge", GsonKit.objectToJson(imMessage));
        EventBus.getDefault().post(new TaggedValueBox(35, bundle));
    }

    private void postSuccessEvent(IMMessage imMessage) {
        imMessage.setMsgStatus(258);
        Bundle bundle = new Bundle();
        // The lecture id is taken from the message itself.
        bundle.putInt("lecture_id", imMessage.lecture_id);
        bundle.putString("meassge", GsonKit.objectToJson(imMessage));
        EventBus.getDefault().post(new TaggedValueBox(35, bundle));
        MTA.trackEvent("cl_send_ok");
    }

    /**
     * 按课程的图片模式初始化视频、音频或PPT区域
     */
    private void setupMediaPlayer() {
        // An empty mode hides the media area. Video and audio fragments are created on the first
        // call and rebound on later ones; "ppt" and unknown modes create a new PPTFragment each
        // call.
        String image_mode = classroomInfo.getLecture().getImage_mode();
        if (TextUtils.isEmpty(image_mode)) {
            isPptMode = false;
            hideMediaLayout();
            return;
        }

        switch (image_mode) {
            case "video":
                isPptMode = false;
                showMediaLayout();
                if (videoFragment == null) {
                    // 16:9 sizing before the fragment is attached.
                    ViewExtKt.sizeTo16x9(mediaLayout);
                    videoFragment = VideoPlayFragment.newInstance(classroomInfo.getLecture() == null ? "" : classroomInfo.getLecture().getQcloud_video_file_id(), lectureStatus, false, classroomInfo.getLecture(), classroomInfo.getRole(), true, true, classroomInfo.getShare_info());
                    addFragment(R.id.media_layout, videoFragment);
                } else {
                    videoFragment.bindData(classroomInfo.getLecture().getQcloud_video_file_id(), lectureStatus, false, classroomInfo.getLecture(), classroomInfo.getRole(), true, true, classroomInfo.getShare_info());
                }
                break;

            case "audio":
                isPptMode = false;
                showMediaLayout();
                if (audioFragment == null) {
                    ViewExtKt.sizeTo16x9(mediaLayout);
                    audioFragment = AudioPlayFragment.newInstance(classroomInfo.getAudio_info(), lectureStatus, false, classroomInfo.getLecture(), classroomInfo.getRole(), true, true, classroomInfo.getAudio_info().getAudio_status(), false);
                    addFragment(R.id.media_layout, audioFragment);
                } else {
                    audioFragment.updateData(classroomInfo.getAudio_info(), lectureStatus, false, classroomInfo.getLecture(), classroomInfo.getRole(), true, true, classroomInfo.getAudio_info().getAudio_status());
                }
                break;


            case "ppt":
                isPptMode = true;
                showMediaLayout();
                pptFragment = PPTFragment.newInstance(classroomInfo.getLecture().getId(), isRelay, isManager, isLecturer, classroomInfo.getLiveroom().getName(), classroomInfo.getLiveroom().getAvatar_url());
                addFragment(R.id.media_layout, pptFragment);
                isPptShown = true;
                pptFragment.setMediaShown(true);
                break;
            default:
                // Unknown modes, "picture" among them, still get a PPT fragment, kept hidden.
                pptFragment = PPTFragment.newInstance(classroomInfo.getLecture().getId(), isRelay, isManager, isLecturer, classroomInfo.getLiveroom().getName(), classroomInfo.getLiveroom().getAvatar_url());
                addFragment(R.id.media_layout, pptFragment);
                pptFragment.setMediaShown(false);
                isPptMode = true;
                hideMediaLayout();
                break;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android M PPT mode is off whatever the image mode.
            isPptMode = false;
        }
    }


    private void setupDanmaku() {
        danmakuFragment = DanmakuFragment.newInstance(classroomInfo.getLecture().getId(), classroomInfo.getLiveroom().getId(), isRelay, isManager, isLecturer, classroomInfo.getOptions().isCan_discuss(), classroomInfo.getStats().getPopular());
        addFragment(R.id.danmaku_layout, danmakuFragment);
        final boolean shown = mediaLayout != null && mediaLayout.getVisibility() == View.VISIBLE;
        // Position 3 when the media area is visible and 5 otherwise; setDanmakuVisible applies the
        // same pair on toggles.
        danmakuFragment.setDanmakuPosition(shown ? 3 : 5);
    }

    /**
     * 设置直播间信息(头像+名字+关注状态+媒体切换按钮)
     */
    private void setupLiveroomHeader() {
        subscribeLayout.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(classroomInfo.getLiveroom().getAvatar_url())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(subscribeAvatar);
        subscribeName.setText(classroomInfo.getLiveroom().getName());
        refreshSubscribeState();

        // Every mode but "picture" shows the toggle selected; in picture mode teachers get the
        // add-PPT icon and students lose the toggle.
        if (shouldShowAddPPT()) {
            subscribeMediaToggle.setVisibility(View.VISIBLE);
            subscribeMediaToggle.setSelected(true);
        } else {
            if (isManager || isLecturer) {
                Drawable drawableAdd = ContextCompat.getDrawable(this, R.drawable.icon_class_add_ppt);
                drawableAdd.setBounds(0, 0,
                        drawableAdd.getMinimumWidth(), drawableAdd.getMinimumHeight());
                subscribeMediaToggle.setCompoundDrawables(drawableAdd, null, null, null);
            } else {
                subscribeMediaToggle.setVisibility(View.GONE);
            }
        }
    }


    private boolean shouldShowAddPPT() {
        if (classroomInfo == null || classroomInfo.getLecture() == null) {
            return false;
        }
        String imageMode = classroomInfo.getLecture().getImage_mode();
        // Only "picture" counts as no media to toggle.
        return !"picture".equals(imageMode);
    }

    /**
     * 标记已播放状态，并把本地未发送成功的消息追加到列表末尾
     */
    private ArrayList<IMMessage> mergeLectureMessages(ArrayList<IMMessage> messages) {
        // A null input gives a new empty list.
        if (messages == null) {
            return new ArrayList<>();
        }
        // Every message gets this lecture id and status 260 or 261.
        for (IMMessage message : messages) {
            message.setLecture_id(lectureId);
            if (sentMessageIds != null && sentMessageIds.contains(message.getId())) {
                message.setMsgStatus(260);
            } else {
                message.setMsgStatus(261);
            }
        }
        // Local records are appended unless their timestamp matches one of the last 20 server
        // messages; matched ones are deleted from the local store. E.g. 50 server messages and 3
        // records, one matching message 48: that record is deleted and the other 2 are appended.
        ArrayList<IMMessage> hasMessage = LocalDataManager.getInstance().getRecordMessages(lectureId);
        ArrayList<IMMessage> sendError = new ArrayList<>();
        if (!hasMessage.isEmpty()) {
            int messageSize = messages.size();
            int hasMessageSize = hasMessage.size();
            int compareToNum = 20;
            for (int i = 0; i < hasMessageSize; i++) {
                // The window is the last 20 messages, or all of them when there are 20 or fewer.
                if (messageSize > compareToNum) {
                    for (int j = 0; j < compareToNum; j++) {
                        if (hasMessage.get(i).getTimestamp() == messages.get(messageSize - j - 1).getTimestamp()) {
                            sendError.add(hasMessage.get(i));
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < messageSize; j++) {
                        if (hasMessage.get(i).getTimestamp() == messages.get(messageSize - j - 1).getTimestamp()) {
                            sendError.add(hasMessage.get(i));
                            break;
                        }
                    }
                }
            }
            // 移除本地消息中已出现在服务端列表里的
            int sendErrorSize = sendError.size();
            for (int i = 0; i < sendErrorSize; i++) {
                hasMessage.remove(sendError.get(i));
            }
            LocalDataManager.getInstance().deleteRecordMessagesByTimestamp(sendError);
            messages.addAll(hasMessage);
        }

        return messages;
    }

    private void showLiveStateDialog() {
        // Teachers get no dialog. Audio mode only autoplays. Otherwise 257 shows the not-started
        // dialog with subscription and start time, 258 plays the last voice message after 500 ms,
        // and 259 shows the ended dialog.
        if (isManager || isLecturer) {
            return;
        }
        if ("audio".equals(classroomInfo.getLecture().getImage_mode())) {
            playAudioIfNeeded();
            return;
        }
        switch (lectureStatus) {
            case 257:
                showLiveDialog(false, false, classroomInfo.getLecture_access().isSubscribed(), classroomInfo.getLecture().getStart_timestamp());
                break;
            case 258: {
                int position = lastVoiceIndex();
                if (position < 0) break;
                getHandler().postDelayed(() -> {
                    scheduleScrollTo(position);
                    if (messages.size() > position) {
                        playMessage(position, messages.get(position));
                    }
                }, 500L);
                break;
            }
            case 259:
                showLiveDialog(true, pendingMessageId == -1, false, 0.0);
                break;
            default:
                break;
        }
    }

    private void showLiveDialog(boolean isPlaying, boolean isOwn, boolean isFollow, double startTimeStamp) {
        // Added by tag through a transaction; its dismissal calls onDismiss.
        LiveDialogFragment fragment = LiveDialogFragment.newInstance(isPlaying, isOwn, isFollow, startTimeStamp);
        fragment.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, LiveDialogFragment.class.getName())
                .commit();
    }

    @Override
    public void onDismiss(boolean isLiveOvered, boolean isFollow, boolean fromOwner, boolean isPlaying) {

        // Ended and not playing: from owner starts at the first voice message, otherwise at
        // pendingMessageId. Not ended: a follow choice subscribes the user.
        if (isLiveOvered) {
            if (!isPlaying) {
                if (fromOwner) {
                    int position = firstVoiceIndex();
                    if (position < 0) return;
                    getHandler().postDelayed(() -> {
                        scheduleScrollTo(position);
                        playMessage(position, messages.get(position));
                    }, 500L);
                } else {
                    int position = indexOfMessageById(pendingMessageId);
                    if (position < 0) return;
                    getHandler().postDelayed(() -> {
                        scheduleScrollTo(position);
                        playMessage(position, messages.get(position));
                    }, 500L);
                }
            }
        } else {
            if (isFollow) {
                subscribeLecture();
            }
        }
    }


    private void setRecordMode(boolean canStartRecord) {
        // Earpiece mode of the classroom audio loader follows the argument.
        ClassroomAudioLoader.getInstance().setEarpieceMode(canStartRecord);
    }


    /**
     * 添加fragment
     *
     * @param target   目标区域
     * @param fragment 碎片
     */
    private void addFragment(int target, BaseFragment fragment) {
        // replace removes whatever fragment the container held.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(target, fragment);
        transaction.commit();
    }

    /**
     * 打开直播间详情
     */
    private void openLiveroomDetail() {
        // Needs the liveroom; the video pauses before leaving.
        if (classroomInfo == null || classroomInfo.getLiveroom() == null) return;
        if (videoFragment != null) videoFragment.pause();

        LiveroomDetailActivity.start(this, classroomInfo.getLiveroom().getId());
    }

    /**
     * 刷新关注按钮和邀请按钮的状态
     */
    private void refreshSubscribeState() {
        if (subscribeStatus == null) return;
        // Fans and managers: follow button hidden and listener removed, invite button white.
        // Everyone else: follow button shown and invite button grey.
        boolean shouldMenuGroupHide = classroomInfo.getRole().isIs_fans() || isManager;
        subscribeStatus.setVisibility(shouldMenuGroupHide ? View.GONE : View.VISIBLE);
        subscribeStatus.setOnClickListener(shouldMenuGroupHide ? null : v -> followLiveroom());

        if (!shouldMenuGroupHide) {
            subscribeInvite.setTextColor(Color.parseColor("#777A8B"));
            subscribeInvite.setBackgroundResource(R.drawable.bg_class_invite_no_fans);
        } else {
            subscribeInvite.setTextColor(Color.WHITE);
            subscribeInvite.setBackgroundResource(R.drawable.weike_base_main_btn_bg_selector2_global_player);
        }
    }


    /**
     * @return 头部空白
     */
    private View createSpaceHeader() {
        // Blank spacer at header index 0.
        return getLayoutInflater().inflate(R.layout.classroom_header_space, messageList, false);
    }

    /**
     * 设置ppt上传入口和复制网址按钮
     *
     * @return 黑色背景
     */
    private View setupPptHeader() {
        // The add-PPT button opens the material picker with request 2002, which onActivityResult
        // handles.
        findViewById(R.id.btn_add_ppt)
                .setOnClickListener(v -> MaterialPPTActivity.startForResult(this, lectureId, classroomInfo.getLecture().getName(), 2002, isPptShown));

        TextView text = findViewById(R.id.tv_2);
        text.setText(SpanStringUtil.highlight(this, getString(R.string.upload_ppt_tip)
                , "复制网址", R.color.weike_main_color_orange));
        // 复制
        findViewById(com.shifang.edu.R.id.copy).setOnClickListener(v -> classroomHelper.copyToClipboard("https://admin.classroom.example"));

        // Teachers see the PPT upload entry; students see the black background only while a PPT
        // fragment is visible.
        if (isManager || isLecturer) {
            pptAddLayout.setVisibility(View.VISIBLE);
            blackBackground.setVisibility(View.GONE);
        } else {
            pptAddLayout.setVisibility(View.GONE);
            if (pptFragment != null && pptFragment.isVisible()) {
                blackBackground.setVisibility(View.VISIBLE);
            }
        }
        return blackBackground;
    }

    private View createTipsHeader() {
        // Students get a closable tips header; everyone else gets the lecture state header.
        boolean isStudent = !classroomInfo.getRole().isIs_lecturer() && !isManager && !isLecturer;
        if (!isStudent) {
            return createLectureStateHeader();
        }

        View header = getLayoutInflater().inflate(R.layout.classroom_header_tips, messageList, false);
        ((ImageView) header.findViewById(R.id.close)).setOnClickListener(v -> {
            // Closing stops any scroll first, then removes the header from the adapter.
            messageList.stopScroll();
            adapter.removeHeaderView(header);
        });
        ((TextView) header.findViewById(R.id.title)).setText(getString(isStudent ? R.string.attend_a_lecture_tips : R.string.give_a_lecture_tips));
        ((TextView) header.findViewById(R.id.content)).setText(getString(isStudent ? R.string.classroom_attend_a_lecture_tips : R.string.classroom_give_a_lecture_tips));
        return header;
    }


    private View createLectureStateHeader() {
        View header = getLayoutInflater().inflate(R.layout.classroom_header_lecture_state, messageList, false);
        // The header helper fills this layout from the lecture status and info.
        ViewGroup layout = header.findViewById(R.id.rl_room);
        // 课程状态布局
        classroomHelper.showHeader(layout, header.findViewById(R.id.show_line), lectureStatus, classroomInfo);
        return header;
    }


    private View createRankHeader() {
        // Shows at most the top three sharers; with none, a placeholder image, and a tap opens the
        // share card.
        View header = getLayoutInflater().inflate(R.layout.classroom_header_rank, messageList, false);
        ImageView close = header.findViewById(R.id.close);
        ImageView rank = header.findViewById(R.id.iv_rank);
        TextView text = header.findViewById(R.id.tv_go_rank);
        close.setOnClickListener(v -> {
            messageList.stopScroll();
            adapter.removeHeaderView(header);
        });
        text.setOnClickListener(v -> goShareCard());

        LinearLayout layout = header.findViewById(R.id.contentLayout);
        layout.setGravity(Gravity.CENTER);
        ArrayList<ShareRankModel> shareRankList = classroomInfo == null ? null : classroomInfo.getShare_rank();
        // Any views already in the layout are removed first.
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        if (shareRankList != null && shareRankList.size() > 0) {
            rank.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            // i below 3 caps the row at three entries.
            for (int i = 0; i < shareRankList.size() && i < 3; i++) {
                addRankItem(shareRankList.get(i), layout, i);
            }
            header.setOnClickListener(view -> showShareRankPage());
        } else {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(R.drawable.bg_classroom_rank_no_user);
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(iv);
            header.setOnClickListener(view -> goShareCard());
        }
        return header;
    }


    private void addRankItem(ShareRankModel shareRank, LinearLayout layout, int position) {
        // Positions 0, 1 and 2 get the first, second and third hats; a missing rank shows 0; each
        // item takes equal width.
        View header = getLayoutInflater().inflate(R.layout.include_rank_layout, layout, false);
        ImageView userAvatar = header.findViewById(R.id.avatar);
        final ImageView hat = header.findViewById(R.id.hat);
        final TextView invite = header.findViewById(R.id.number);
        header.setOnClickListener(view -> showShareRankPage());
        Glide.with(this)
                .load(shareRank != null && shareRank.getAccount() != null
                        ? shareRank.getAccount().getSmall_avatar_url()
                        : null)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(userAvatar);

        switch (position) {
            case 0: {
                hat.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(Integer.valueOf(R.drawable.ic_hat_new_one))
                        .into(hat);
                break;
            }
            case 1: {
                hat.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(Integer.valueOf(R.drawable.ic_hat_new_two))
                        .into(hat);
                break;
            }
            case 2: {
                hat.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(Integer.valueOf(R.drawable.ic_hat_new_three))
                        .into(hat);
                break;
            }
            default: {
                hat.setVisibility(View.GONE);
                break;
            }
        }

        invite.setText((shareRank != null ? String.valueOf(shareRank.getCount()) : "0") + "人");
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        header.setLayoutParams(linearParams);
        layout.addView(header);
    }


    public void goShareCard() {
        // Sharing goes through the header helper once it exists.
        if (classroomHelper != null) {
            classroomHelper.share();
        }
    }

    private void showShareRankPage() {
        // The video pauses before the rank page opens.
        if (videoFragment != null) videoFragment.pause();

        BaseX5WebActivity.start(this, getString(
                R.string.url_lecture_detail_share_rank, ApiConfig.baseUrl, Integer.valueOf(lectureId)));
    }

    public void goInvite() {
        if (videoFragment != null) videoFragment.pause();
        BaseX5WebActivity.start(this, getString(
                R.string.url_lecture_detail_guest_management_card, ApiConfig.baseUrl, Integer.valueOf(lectureId)));
    }

    private void setFloatingVisible(boolean visable) {
        // Acts only when the visibility actually changes, keeping the toggle's selected state, its
        // icon and the danmaku position in step.
        if (mediaLayout == null) {
            return;
        }
        if (visable && mediaLayout.getVisibility() != View.VISIBLE) {
            mediaLayout.setVisibility(View.VISIBLE);
            if (subscribeMediaToggle != null) {
                subscribeMediaToggle.setSelected(true);
            }
            updateToggleIcon(true);
            setDanmakuVisible(true);
        } else if (!visable && mediaLayout.getVisibility() != View.GONE) {
            mediaLayout.setVisibility(View.GONE);
            if (subscribeMediaToggle != null) {
                subscribeMediaToggle.setSelected(false);
            }
            updateToggleIcon(false);
            setDanmakuVisible(false);
        }
    }

    private void setDanmakuVisible(boolean isVisable) {
        if (danmakuFragment != null) danmakuFragment.setDanmakuPosition(isVisable ? 3 : 5);
    }

    private void updateToggleIcon(boolean mediaVisiable) {
        // Close icon while the media area shows, open icon while it is hidden.
        Drawable drawableAdd = ContextCompat.getDrawable(this, mediaVisiable ?
                R.drawable.icon_class_is_show_couse_close : R.drawable.icon_class_is_show_couse);
        drawableAdd.setBounds(0, 0,
                drawableAdd.getMinimumWidth(), drawableAdd.getMinimumHeight());
        subscribeMediaToggle.setCompoundDrawables(drawableAdd, null, null, null);
    }

    public void showMediaLayout() {
        // A GONE toggle is the state setupLiveroomHeader leaves for students in picture mode;
        // showing media then marks the PPT as shown, which expects a PPT fragment, and brings the
        // toggle back.
        setFloatingVisible(true);
        if (subscribeMediaToggle.getVisibility() == View.GONE) {
            isPptShown = true;
            pptFragment.setMediaShown(true);
            subscribeMediaToggle.setVisibility(View.VISIBLE);
        }
    }

    private void hideMediaLayout() {
        // Hiding the media area also pauses the video.
        setFloatingVisible(false);
        if (videoFragment != null) {
            videoFragment.pause();
        }
    }


    private void toggleMediaLayout() {
        if (mediaLayout == null) {
            return;
        }
        // Hiding in picture mode puts back the add-PPT icon that setupLiveroomHeader set.
        if (mediaLayout.getVisibility() != View.VISIBLE) {
            showMediaLayout();
        } else {
            hideMediaLayout();
            if (!shouldShowAddPPT()) {
                Drawable drawableAdd = ContextCompat.getDrawable(this, R.drawable.icon_class_add_ppt);
                drawableAdd.setBounds(0, 0,
                        drawableAdd.getMinimumWidth(), drawableAdd.getMinimumHeight());

                subscribeMediaToggle.setCompoundDrawables(drawableAdd, null, null, null);
            }
        }
    }


    private void scheduleScrollTo(int position) {
        // No scroll while the user drags or the list settles; the position is shifted by the
        // header count.
        if (!autoScrollEnabled || messageList == null) return;
        messageList.scrollToPosition(position + adapter.getHeaderLayoutCount());
    }

    private void scrollToTop() {
        if (messageList == null) return;
        // Position 0 is the first header.
        messageList.scrollToPosition(0);
    }

    private void scrollToBottom() {
        // The last message sits at size minus 1 plus the header count: with 10 messages and a
        // header count of 1, that is 10.
        if (messages == null || messages.size() < 1 ||
                messageList == null || adapter == null) {
            return;
        }
        int bottomIndex = messages.size() - 1 + adapter.getHeaderLayoutCount();
        messageList.scrollToPosition(bottomIndex);
    }

    private void scheduleScrollToDelayed(final int position) {
        // Skipped while the go-back button shows; the 200 ms delay lets new rows lay out first.
        if (!autoScrollEnabled) return;
        if ((goBackToPlaying != null) && (goBackToPlaying.getVisibility() == View.VISIBLE)) return;
        getHandler().postDelayed(() -> scrollToItem(position), 200L);
    }

    private void scrollToItem(int position) {
        // The go-back button hides even when there is no row to scroll to.
        hideGoBackView();
        if (position == -1) return;
        scheduleScrollTo(position);
    }

    private void showGoBackView() {
        if (goBackToPlaying == null) {
            // Inflated from the ViewStub on first use; it scrolls back to the row being played.
            goBackToPlaying = ((ViewStub) findView(R.id.goBackToPlaying)).inflate();
            goBackToPlaying.setOnClickListener(view -> scrollToItem(adapter.getVoicePosition()));
        } else {
            goBackToPlaying.setVisibility(View.VISIBLE);
        }
    }

    private void hideGoBackView() {
        // Nothing to hide before the stub is inflated.
        if (goBackToPlaying == null || goBackToPlaying.getVisibility() == View.GONE) {
            return;
        }
        goBackToPlaying.setVisibility(View.GONE);
    }

    private void showScrollButtons() {
        // Both buttons must exist.
        if (scrollTopButton == null || scrollBottomButton == null) return;
        if (scrollTopButton.getVisibility() != View.VISIBLE) {
            scrollTopButton.setVisibility(View.VISIBLE);
        }
        if (scrollBottomButton.getVisibility() != View.VISIBLE) {
            scrollBottomButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideScrollButtons() {
        if (scrollTopButton == null || scrollBottomButton == null) return;
        if (scrollTopButton.getVisibility() != View.GONE) {
            scrollTopButton.setVisibility(View.GONE);
        }
        if (scrollBottomButton.getVisibility() != View.GONE) {
            scrollBottomButton.setVisibility(View.GONE);
        }
    }

    private boolean isItemFullyVisible(int adapterPosition) {
        if (layoutManager == null || adapter == null) return false;
        // Index plus header count is checked against the completely visible range: with a header
        // count of 1, message 5 checks layout position 6.
        int position = adapterPosition + adapter.getHeaderLayoutCount();
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        return !((position < firstVisibleIndex) || position > lastVisibleIndex);
    }

    private boolean isItemVisible(int adapterPosition) {
        if (layoutManager == null || adapter == null) return false;
        // As isItemFullyVisible, but partly visible rows count.
        int position = adapterPosition + adapter.getHeaderLayoutCount();
        int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
        return !((position < firstVisibleIndex) || position > lastVisibleIndex);
    }


    @Override
    public void pending(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // Download callbacks matter only for this lecture and the player's current message; the
        // tag here is the message id as an Integer.
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        int downloadID = (Integer) task.getTag();
        if (messageID != downloadID) return;

        // -1000 is the lecture's own audio track.
        if (-1000 == downloadID) {
            if (audioFragment == null) return;
            audioFragment.onBuffering();
        } else {
            if (adapter == null) return;
            int index = indexOfMessageId(messageID);
            if (index == -1) return;
            adapter.setVoicePosition(index);
            adapter.setPlayingPositionAndLoading(messageID, true);
        }
    }

    @Override
    public void paused(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        int downloadID = (Integer) task.getTag();
        if (messageID != downloadID) return;

        if (-1000 == downloadID) {
            if (audioFragment == null) return;
            audioFragment.onIdle();
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }

    @Override
    public void error(boolean isLast, BaseDownloadTask task, Throwable e) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        int downloadID = (Integer) task.getTag();
        if (messageID != downloadID) return;

        if (-1000 == downloadID) {
            if (audioFragment == null) return;
            audioFragment.onReleased();
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }


    @Override
    public void onVoiceSeekTo(int messageId, long progress) {
        // Seeking replays the message through the player by id.
        BgPlayerHelper.getInstance().playMessage(messageId);
    }

    public void startToPPT(PPTFragment pptFragment) {
        // Request code 1002, with the fragment as the caller.
        MaterialPPTActivity.startForResult(pptFragment, lectureId, classroomInfo.getLecture().getName(), 1002, isPptShown);
    }

    public void previewImage(ImageView imageView, ArrayList<String> list, int position) {
        // Previews go through the header helper once it exists.
        if (classroomHelper != null)
            classroomHelper.showImages(imageView, list, position);

    }

    public void hideAddPPT() {
        if (pptAddLayout != null) {
            // The upload entry hides only once a PPT is shown; the black background always goes.
            if (isPptShown && (pptAddLayout.getVisibility() == View.VISIBLE))
                pptAddLayout.setVisibility(View.GONE);
        }
        if (blackBackground != null) {
            blackBackground.setVisibility(View.GONE);
        }

    }

    public void showAddPPT() {
        if (pptAddLayout != null) {
            // Teachers see the upload entry, students the black background; the media area is
            // hidden either way.
            if (isManager || isLecturer) {
                if ((pptAddLayout.getVisibility() == View.GONE)) {
                    pptAddLayout.setVisibility(View.VISIBLE);
                }
                blackBackground.setVisibility(View.GONE);
            } else {
                pptAddLayout.setVisibility(View.GONE);
                blackBackground.setVisibility(View.VISIBLE);
            }
        }
        hideMediaLayout();

    }

    @Override
    public void onQuestionChoice(IMMessage message, int choice, boolean isSubmit) {
        // An answered question only shows a toast; otherwise the choice is sent and only failures
        // are reported.
        if (isSubmit) {
            ToastUtil.showWarning(ClassroomActivity.this, "您已选择");
            return;
        }
        ApiService.getInstance().chooseOption(lectureId, message.id, choice).subscribe(new ToastDialogObserver<Object>(this, false) {
            @Override
            protected void onResult(Object data) {
            }

            @Override
            protected void onFailure(ApiException e) {
                e.printStackTrace();
                ToastUtil.showError(ClassroomActivity.this, e.getMsg());
            }
        });
    }

    private class OnMessageScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
            // Any scroll closes the long-press menu.
            if (messageMenu != null) messageMenu.dismiss();
            if (adapter == null) {
                listScrolledUp = false;
                return;
            }
            int current = BgPlayerHelper.getInstance().getCurrentMessageId();
            // listScrolledUp is true only while a voice row plays or downloads and is not even
            // partly visible; the lecture audio, -1000, never counts.
            if (current == -1000) {
                listScrolledUp = false;
                return;
            }
            if (BgPlayerHelper.getInstance().isPlaying() ||
                    BgPlayerHelper.getInstance().hasDownloadTask(current)) {
                if (adapter.getVoicePosition() < 0) {
                    listScrolledUp = false;
                } else {
                    listScrolledUp = !isItemVisible(adapter.getVoicePosition());
                }
            } else {
                listScrolledUp = false;
            }
        }

        @Override
        public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // At rest the go-back button follows listScrolledUp, auto scroll resumes and
                    // message 257 is re-armed so the scroll buttons hide 3 s after the last
                    // scroll.
                    if (listScrolledUp) {
                        showGoBackView();
                    } else {
                        hideGoBackView();
                    }
                    autoScrollEnabled = true;
                    // 停止滚动 3 秒后隐藏滚动按钮
                    getHandler().removeMessages(257);
                    getHandler().sendEmptyMessageDelayed(257, 3000L);
                    break;

                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // Dragging shows the scroll buttons and stops auto scroll; settling keeps it
                    // off.
                    showScrollButtons();
                    autoScrollEnabled = false;
                    break;

                case RecyclerView.SCROLL_STATE_SETTLING:
                    autoScrollEnabled = false;
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void onPrepare(boolean isLast) {

        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        // Only for the lecture the player holds.
        if (lectureId != lectureID) return;

        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onPlayReady();
            return;
        }

        if (adapter == null) return;

        int index = indexOfMessageId(messageID);

        if (index == -1) return;
        IMMessage message = adapter.getItem(index);
        // First play of the row sets 260 and, for ended lectures with danmaku, loads discussions;
        // this status is not saved or reported here.
        if (message.getMsgStatus() != 260) {
            message.setMsgStatus(260);

            if ((lectureStatus == 259) && danmakuFragment != null && danmakuFragment.isDanmakuVisible()) {
                classroomHelper.loadDiscusses(lectureId, message.getId());
            }
        }

        // The player is ready, so the row leaves loading state.
        adapter.setVoicePosition(index);
        adapter.setPlayingPositionAndLoading(messageID, false);
    }

    @Override
    public void onStart(boolean isLast, long duration) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        // Play starts are counted per message for the repeat-play prompt. The loading reset runs
        // even when the player holds another lecture.
        if (lectureId == lectureID) {
            int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
            if (-1000 == messageID) {
                if (audioFragment == null) return;
                audioFragment.onDurationChanged(duration);
            } else {
                if (adapter == null) return;
                adapter.setDuration(duration);
            }
            countRepeatPlay(messageID);
        }
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    @Override
    public void onPause(boolean isLast, long progress) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onPaused(progress);
        } else {
            if (adapter == null) return;
            // Pausing clears the row's playing mark.
            adapter.setPlayingPosition(-1);
        }
    }

    @Override
    public void onStop(boolean isLast, long progress) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onStopped(progress);
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }

    @Override
    public void onCompletion(boolean isLast) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;

        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onPlayCompleted();
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }

    @Override
    public void onMsgCompletion(boolean isLast, int messageId) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        // A finished message feeds the note prompt.
        onMessageFinished(messageId);
    }

    @Override
    public void onProgress(boolean isLast, long progress, long duration) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;

        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onProgressUpdate(progress, duration);
        } else {
            if (adapter == null) return;
            // Progress goes to the adapter, which tracks the playing row.
            adapter.setPlayProgress(progress);
        }
    }

    @Override
    public void onError(boolean isLast, ApiException e) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;

        int messageID = BgPlayerHelper.getInstance().getCurrentMessageId();
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onPlayError(e);
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }


    /**
     * @param isLast whether this is the most recently added listener
     * @param model        音频播放列表
     * @param messageID    音频对应的消息ID
     */
    @Override
    public void onContinue(boolean isLast, BgPlayerModel model, int messageID) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;

        if (-1000 == messageID) {
            if (audioFragment == null) return;
            // Only the isLast call acts, so with several listeners registered the model is played
            // once.
            if (isLast) {
                audioFragment.togglePlay();
            }
        } else {
            if (adapter == null) return;
            int index = indexOfMessageId(messageID);
            if (index == -1) return;
            adapter.setVoicePosition(index);
            adapter.setPlayingPositionAndLoading(messageID, true);
            if (isLast) {
                // Resumes at messageID without a reset on prepare.
                BgPlayerHelper.getInstance().setResetOnPrepare(false);
                BgPlayerHelper.getInstance().playModel(model, messageID);
            }
        }
    }

    @Override
    public void onWaiting(boolean isLast, BgPlayerModel model, int messageID) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        if (adapter == null) return;
        adapter.startPlayingAt(-1);
    }

    @Override
    public void onFuckChangeSpeedUpdateUI(boolean isLast, float currentSpeed, int messageID) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;

        if (adapter == null) return;
        // After a speed change the row is shown again in loading state.
        adapter.setVoicePosition(indexOfMessageId(messageID));
        adapter.setPlayingPositionAndLoading(messageID, true);
    }


    @Override
    public void completed(boolean isLast, BaseDownloadTask task) {

    }


    @Override
    public void fakePause(boolean isLast, int messageID) {
        int lectureID = BgPlayerHelper.getInstance().getCurrentLectureId();
        if (lectureId != lectureID) return;
        if (-1000 == messageID) {
            if (audioFragment == null) return;
            audioFragment.onIdle();
        } else {
            if (adapter == null) return;
            adapter.startPlayingAt(-1);
        }
    }

    /**
     * 自动播放下一条语音时，高亮并滚动到该消息
     */
    @Override
    public void onNextAudio(boolean isLast, BgPlayerModel model, int messageId, int audioIndex) {
        // Checks the model's lecture, not the helper's. The next row is the first voice after the
        // highlighted one. If there is none, the index of messageId is used. If that is
        // also -1, nothing changes.
        if (adapter == null) return;
        if (lectureId != model.getLectureId()) return; // 只更新当前课程的列表

        // Example: highlighted row 4, row 5 text, row 6 voice: next is 6. With no voice after 4,
        // the index of messageId is used.
        int playedIndex = adapter.getVoicePosition();
        int nextIndex = findNextVoiceIndex(playedIndex);
        if (nextIndex == -1) nextIndex = indexOfMessageId(messageId);
        if (nextIndex == -1) return;

        IMMessage nextMessage = adapter.getItem(nextIndex);
        if (nextMessage != null) {
            if (pptFragment != null && nextMessage.getPpt() != null && nextMessage.getPpt().getId() > 0) {
                pptFragment.scrollToPpt(nextMessage.getPpt().getId());
            }

            if (nextMessage.getMsgStatus() != 260) {
                nextMessage.setMsgStatus(260);
                if (lectureStatus == 259) {
                    if (danmakuFragment != null && danmakuFragment.isDanmakuVisible()) {
                        classroomHelper.loadDiscusses(lectureId, nextMessage.getId());
                    }
                }
            }
        }
        // The adapter then shows the row in loading state and scrolls to it after 200 ms.
        adapter.setVoicePosition(nextIndex);
        adapter.setPlayingPositionAndLoading(messageId, true);
        scheduleScrollToDelayed(nextIndex);
    }

    @Override
    public boolean needShowMediaControl() {
        // This screen asks for no player media control.
        return false;
    }

    @Override
    public void onNextLecture(boolean isLast, BgPlayerModel model, int lectureIndex) {
    }

    @Override
    public void onPlayAssignLecture(boolean isLast, BgPlayerModel model, int playerMode) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void progress(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    public void warn(boolean isLast, BaseDownloadTask task) {
    }

    /**
     * 查找当前位置之后的下一条语音消息
     */
    private int findNextVoiceIndex(int currentIndex) {
        // Starts at currentIndex plus 1, so -1 checks row 0 first; returns -1 when the end comes
        // without a voice row.
        if (adapter == null) return -1;
        List<IMMessage> list = adapter.getData();
        do {
            ++currentIndex;
            if (currentIndex >= list.size()) return -1;
        } while (!isVoiceMessage(list.get(currentIndex)));
        return currentIndex;
    }

    private boolean isVoiceMessage(IMMessage message) {
        if (message == null) return false;
        return "voice".equals(message.getType());
    }


    /**
     * 语音播放完成后，弹出一次记笔记的提示
     */
    private void onMessageFinished(int messageId) {
        // At most one prompt attempt at a time: the flag is set before the background search. With
        // no note message the flag resets to isManager; otherwise it holds whether the dialog
        // opened.
        if (!voiceMarked) {
            voiceMarked = true;
            Disposable disposable = Schedulers.computation().scheduleDirect(() -> {
                IMMessage last = IMMessageKt.findNoteMessage(adapter.getData(), messageId);
                if (last == null) {
                    voiceMarked = isManager;
                    return;
                }
                ClassroomActivity.this.runOnUiThread(() -> voiceMarked = showTakeNoteDialog(last, "nt_show_from_mark_voice"));
            });
            compositeDisposable.add(disposable);
        }
    }

    /**
     * 同一条语音播放 3 次后弹出记笔记的提示
     */
    private void countRepeatPlay(int tag) {
        // Play starts per message: 1, 2, then 3 starts the prompt search. Counts are cleared only
        // when the dialog opens; a failed search resets the flag to isManager.
        if (repeatPlayMarked) return;
        if (repeatPlayCounts.containsKey(tag)) {
            int value = repeatPlayCounts.get(tag);
            repeatPlayCounts.put(tag, ++value);
        } else {
            repeatPlayCounts.put(tag, 1);
        }
        if (repeatPlayCounts.containsKey(tag) && repeatPlayCounts.get(tag) != null) {
            if (repeatPlayCounts.get(tag) >= 3) {
                repeatPlayMarked = true;
                Disposable disposable = Schedulers.computation().scheduleDirect(() -> {
                    IMMessage repeat = IMMessageKt.findById(adapter.getData(), tag);
                    if (repeat == null) {
                        repeatPlayMarked = isManager;
                    } else {
                        ClassroomActivity.this.runOnUiThread(() -> {
                            repeatPlayMarked = showTakeNoteDialog(repeat, "nt_show_from_repeat_play_voice");
                            if (repeatPlayMarked) repeatPlayCounts.clear();
                        });
                    }
                });
                // Logs how many disposables are held before adding this one.
                LogUtil.debug(TAG + "::checkRepeatPlayDialog", "mCompositeDisposable size = " + compositeDisposable.size());
                compositeDisposable.add(disposable);
            }
        }
    }

    @Override
    public void onSyntheticAudioClick() {
        // All four parts of the info must be present.
        if (classroomInfo == null) return;
        if (classroomInfo.getLecture() == null) return;
        if (classroomInfo.getLiveroom() == null) return;
        if (classroomInfo.getShare_info() == null) return;
        if (videoFragment != null) videoFragment.pause();

        PackAudioActivity.start(this,
                classroomInfo.getLecture(),
                classroomInfo.getLiveroom(),
                classroomInfo.getShare_info());
    }

    @Override
    public void onInviteGuestClick() {
        if (videoFragment != null) videoFragment.pause();
        // The video pauses before the invite page opens.
        BaseX5WebActivity.start(this, getString(
                R.string.url_lecture_detail_invite_card,
                ApiConfig.baseUrl, Integer.valueOf(lectureId)));
    }

    @Override
    public void onPushLectureClick() {
        showPushDialog();
    }

    /**
     * 推送课程
     */
    private void showPushDialog() {
        // Pushable: a confirm dialog with push time and message, whose positive button calls
        // pushLecture. Otherwise a one-button dialog shows the server's message.
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance()
                .getPushState(lectureId, params)
                .subscribe(new LoadingObserver<PushStateModel>(this) {
                    @Override
                    protected void onResult(PushStateModel data) {
                        if (data.isCan_push()) {
                            new CustomDialog.Builder(ClassroomActivity.this)
                                    .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                                    .setTitle(getString(R.string.lecture_push_state, Integer.valueOf(data.getPush_time())))
                                    .setCustomView(R.layout.classroom_push_msg, (d, view) ->
                                            ((TextView) view.findViewById(R.id.tv_tip)).setText(data.getMsg()))
                                    .setNegativeText(R.string.cancel)
                                    .setPositiveText(R.string.push)
                                    .setPositiveListener((d, withWhat) -> pushLecture())
                                    .show();
                        } else {
                            new CustomDialog.Builder(ClassroomActivity.this)
                                    .setTitle(data.getMsg())
                                    .setPositiveText(R.string.close)
                                    .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                                    .show();
                        }
                    }
                });
    }

    private void pushLecture() {
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance()
                .pushLecture(lectureId, params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object data) {
                        // The header refresh is posted only after a successful push.
                        ClassroomHeaderHelper.refresh();
                        // Success toast after the header refresh.
                        ToastUtil.showSuccess(ClassroomActivity.this, getString(R.string.push_success));
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the PPT picker returns OK for 2002: reload info, show the media area and broadcast
        // the chosen slide position as event 17, -1 when absent.
        if (resultCode == RESULT_OK && requestCode == 2002) {
            requestClassroomInfo();
            showMediaLayout();
            notifyPptPosition(data);
        }
    }

    private void notifyPptPosition(Intent data) {
        int position = data != null ? data.getIntExtra("position", -1) : -1;
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("ppt_position", position);
        EventBus.getDefault().post(new TaggedValueBox(17, bundle));
    }

    // region 工具方法区域

    private int indexOfMessageId(int messageId) {
        // Scans from the end, so the last of duplicated ids wins; when nothing matches the loop
        // leaves index at -1.
        int index = messages.size() - 1;
        for (; index >= 0; index--) {
            if (messageId == messages.get(index).getId()) {
                break;
            }
        }
        return index;
    }

    private int indexOfMessageIdLong(long messageId) {
        // Long form for ids read from bundles as longs; the int ids widen for the comparison.
        int index = messages.size() - 1;
        for (; index >= 0; index--) {
            if (messageId == messages.get(index).getId()) {
                break;
            }
        }
        return index;
    }


    private void loadImageMessages() {
        // Rebuilt from scratch in list order, which keeps preview indexes aligned with
        // collectImageUrls.
        imageMessages.clear();
        for (IMMessage item : messages) {
            if ("image".equals(item.getType())) {
                imageMessages.add(item);
            }
        }
    }

    private int indexOfImageMessage(int messageId) {
        // Returns -1 when the loop runs to the end without a match.
        int index = 0;
        int length = imageMessages.size();
        for (; index < length; index++) {
            if (messageId == imageMessages.get(index).getId()) {
                break;
            }
        }
        return index < length ? index : -1;
    }

    // 找到某条消息的位置，没找到返回 -1
    private int indexOfMessageById(int messageId) {
        // Non-positive ids, including -1, return -1 without scanning; otherwise scans from the
        // front.
        if (messageId <= 0) return -1;
        int index = 0;
        for (int length = messages.size(); index < length; ++index) {
            if (messages.get(index).getId() == messageId) {
                break;
            }
        }
        return (index < messages.size()) ? index : -1;
    }

    private int lastVoiceIndex() {
        // Scans from the end; -1 when no voice message exists.
        int index = messages.size() - 1;
        for (; index >= 0; index--) {
            if ("voice".equals(messages.get(index).getType())) {
                break;
            }
        }
        return index;
    }

    private int firstVoiceIndex() {
        // Scans from the front; -1 when no voice message exists.
        int index = 0;
        int length = messages.size();
        for (; index < length; index++) {
            if ("voice".equals(messages.get(index).getType())) {
                break;
            }
        }
        return index < length ? index : -1;
    }

    private int indexOfTimestamp(double timestamp) {
        // Exact double equality; it matches when both sides carry the same value, as the send
        // paths do by reusing one timestamp string. Leaving the loop returns -1.
        int index = messages.size() - 1;
        for (; index >= 0; index--) {
            if (timestamp == messages.get(index).getTimestamp()) {
                return index;
            }
        }
        return index;
    }


    private ArrayList<String> collectImageUrls() {
        // URLs in imageMessages order, so indexOfImageMessage gives the start position.
        ArrayList<String> list = new ArrayList<>();
        for (IMMessage item : imageMessages) {
            list.add(item.getContent().toString());
        }
        return list;
    }

    private void applyVerifyType(ClassroomInfo classroomInfo) {
        // Stores the liveroom's verify type in AppCache as the tab index; nothing happens without
        // a liveroom.
        if (classroomInfo.getLiveroom() != null) AppCache.setTabIndex(classroomInfo.getLiveroom().getVerify_type());
    }
    // endregion

}
