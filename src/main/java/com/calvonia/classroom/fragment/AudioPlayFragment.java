/*
 * Shows one lecture's audio player and picks its layout: a buy prompt, a hint or upload text,
 * upload-status tips, or the play controls. The choice depends on role, lecture type and audio
 * status, and the fragment drives the shared BgPlayerHelper singleton for playback. Data comes
 * from the arguments read in onCreate, or later from updateData, and refreshPlayerView lays out
 * the views once onCreateView has created them. Player callbacks set the playing, stopped and
 * firstPlay flags and the button, spinner and seek-bar state, and togglePlay reads these to decide
 * whether a tap starts, resumes or pauses. First-entry tips show once each, and only while isFirst
 * is set and the fragment is in the foreground.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.transition.TransitionManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.util.AudioUtil;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.lecture.model.AudioInfo;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;
import com.calvonia.network.audio.AudioStatusUtil;
import com.calvonia.network.exception.ApiException;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.widget.dialog.FullPicturePreviewDialog;
import com.calvonia.widget.dialog.VideoSpeedDialog;
import com.util.display.DateUtil;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.popupwindow.FirstShowPopupWindow;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the play, hint, status, buy and speed views, and as the seek
 * bar's listener.
 */
public class AudioPlayFragment extends BaseMediaFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private ImageView coverView;
	private View playButtonLayout;
	private ImageView playButton;
	private ProgressBar loadingView;
	private TextView hintView;
	private TextView statusTipsView;
	private ImageView statusTipsIcon;
	private TextView buyView;
	private TextView progressTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageView speedRateView;
	private VideoSpeedDialog speedDialog;
	/**
	 * Set only by updateSpeedRateSupport, and only for a bundle whose lecture id matches
	 * lectureId.
	 */
	private boolean supportSpeedRate;
	private boolean isPrivileged = false;

	private String audioUrl;
	/**
	 * In seconds; updateDuration multiplies it by 1000 before formatting.
	 */
	private int audioLength;
	private int lectureStatus;
	private int lectureId;
	/**
	 * In seconds; formatLectureTime multiplies it by 1000 to get milliseconds.
	 */
	private double startTime;
	private String coverUrl;
	private boolean isManager;
	private boolean isLecturer;
	/**
	 * Classified by AudioStatusUtil in updateStateForAccess; onCreate falls back to "normal" when
	 * the argument is missing.
	 */
	private String audioStatus;
	private boolean isLiveroomVip;
	private boolean isLectureGranted;
	private boolean isChannelGranted;

	private String lectureType;
	private boolean isRecordLecture;

	/**
	 * Gates showFirstInDialog, showShareTip and showUploadTip together with each tip's own enabled
	 * flag.
	 */
	private boolean isFirst = false;

	// 首次进入时的提示各只显示一次
	private boolean uploadTipEnabled = true;
	private boolean shareTipEnabled = true;
	private boolean firstInDialogEnabled = true;

	/**
	 * Target of the current drag in milliseconds: cleared on touch start, set by user moves, then
	 * sent to seekTo on release.
	 */
	private int seekProgress = 0;

	/**
	 * playing true always comes with stopped false. The paused state is playing false with stopped
	 * false, and stop, completion, error, idle and release set stopped true.
	 */
	private boolean playing = false;
	private boolean isForeground = true;
	private boolean stopped = true;
	/**
	 * Cleared by togglePlay's first branch or by onPlayReady and onPlayLoading, so the
	 * saved-progress restore runs at most once.
	 */
	private boolean firstPlay = true;

	/**
	 * Cache filled by buildPlayerModel and cleared only by updateData.
	 */
	private BgPlayerModel playerModel = null;

	/**
	 * info may be null, which gives an empty URL and zero length; lectureModel and
	 * lectureRoleModel are dereferenced and must be non-null.
	 */
	public static AudioPlayFragment newInstance(AudioInfo info, int status,
			boolean isRecordLecture, LectureModel lectureModel,
			LectureRoleModel lectureRoleModel, boolean isLectureGranted,
			boolean isChannelGranted, String audioStatus, boolean isFirstIn) {
		AudioPlayFragment fragment = new AudioPlayFragment();
		Bundle bundle = new Bundle();
		bundle.putString("audioUrl", info == null ? "" : info.getAudio_url());
		bundle.putInt("audioLength", info == null ? 0 : info.getAudio_length());
		bundle.putInt("lectureStatus", status);
		bundle.putInt("lectureId", lectureModel.getId());
		bundle.putDouble("startTime", lectureModel.getStart_timestamp());
		bundle.putString("coverUrl", lectureModel.getCover_url());
		bundle.putBoolean("isManager", lectureRoleModel.isIs_manager());
		bundle.putBoolean("isLecturer", lectureRoleModel.isIs_lecturer());
		// The VIP flag counts only when the lecture is not a relay; updateData applies the same
		// rule.
		bundle.putBoolean("isLiveroomVip",
				lectureRoleModel.isIs_liveroom_vip()
						&& !lectureModel.isIs_relay());
		bundle.putBoolean("isRecordLecture", isRecordLecture);
		bundle.putBoolean("isLectureGranted", isLectureGranted);
		bundle.putBoolean("isChannelGranted", isChannelGranted);
		bundle.putString("lectureType", lectureModel.getLecture_type());
		bundle.putBoolean("isFirst", isFirstIn);
		bundle.putString("audio_status", audioStatus);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on arguments being set, which newInstance always does; the other keys fall back
		// to empty, zero or false.
		audioUrl = getArguments().getString("audioUrl", "");
		audioLength = getArguments().getInt("audioLength", 0);
		lectureStatus = getArguments().getInt("lectureStatus", 0);
		lectureId = getArguments().getInt("lectureId", 0);
		startTime = getArguments().getDouble("startTime");
		coverUrl = getArguments().getString("coverUrl", "");
		isManager = getArguments().getBoolean("isManager");
		isLecturer = getArguments().getBoolean("isLecturer");
		isLiveroomVip = getArguments().getBoolean("isLiveroomVip");

		isRecordLecture = getArguments().getBoolean("isRecordLecture");
		isLectureGranted = getArguments().getBoolean("isLectureGranted");
		isChannelGranted = getArguments().getBoolean("isChannelGranted");
		lectureType = getArguments().getString("lectureType", "");

		isFirst = getArguments().getBoolean("isFirst");
		audioStatus = getArguments().getString("audio_status", "normal");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio_play, container,
				false);
		coverView = view.findViewById(R.id.audio_conver);
		playButtonLayout = view.findViewById(R.id.audio_btn_layout);
		playButton = view.findViewById(R.id.audio_btn);
		loadingView = view.findViewById(R.id.audio_loading);
		hintView = view.findViewById(R.id.audio_hint);
        statusTipsView = view.findViewById(R.id.tv_audio_status_tips);
        statusTipsIcon = view.findViewById(R.id.iv_audio_status_tips);
        buyView = view.findViewById(R.id.audio_buy);
        progressTimeView = view.findViewById(R.id.time_progress);
        seekBar = view.findViewById(R.id.time_seekbar);
        totalTimeView = view.findViewById(R.id.time_total);
		speedRateView = view.findViewById(R.id.tv_speed_rate);
		speedRateView.setOnClickListener(this);
		// The icon starts from the shared player's current speed, because the speed is player-wide
		// and not kept per fragment.
		speedRateView.setImageResource(BgPlayerHelper.getInstance().getVideoSpeedIcon());

		playButtonLayout.setOnClickListener(this);
        hintView.setOnClickListener(this);
        statusTipsView.setOnClickListener(this);
        buyView.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here and not in onCreate because the layout helpers need the views found in
		// onCreateView.
		refreshPlayerView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void updateData(AudioInfo info, int status, boolean isRecordLecture,
			LectureModel lectureModel, LectureRoleModel lectureRoleModel,
			boolean isLectureGranted, boolean isChannelGranted, String audioStatus) {
		// Unlike newInstance, this requires a non-null info. isFirst and firstPlay are left as
		// they were; the cached player model is cleared so the next play uses the new data.
		playerModel = null;
		audioUrl = info.getAudio_url();
		audioLength = info.getAudio_length();
		lectureStatus = status;
		lectureId = lectureModel.getId();
		startTime = lectureModel.getStart_timestamp();
		coverUrl = lectureModel.getCover_url();
		isManager = lectureRoleModel.isIs_manager();
		isLecturer = lectureRoleModel.isIs_lecturer();
		isLiveroomVip = lectureRoleModel.isIs_liveroom_vip() && !lectureModel.isIs_relay();

		this.isRecordLecture = isRecordLecture;
		this.isLectureGranted = isLectureGranted;
		this.isChannelGranted = isChannelGranted;
		lectureType = lectureModel.getLecture_type();
		this.audioStatus = audioStatus;
		refreshPlayerView();
	}

	@Override
	public void onPause() {
		// Cleared before super so tips and the completion event stop firing as soon as the
		// fragment leaves the foreground.
		isForeground = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audio_btn_layout:
			togglePlay();
			break;
		case R.id.audio_hint:
			// Opens the upload flow only when there is no audio URL and the host is a
			// RecordLectureDetailActivity; other hosts ignore the tap.
			if (((audioUrl == null || audioUrl.isEmpty()) && getActivity() != null && getActivity() instanceof RecordLectureDetailActivity)) {
				((RecordLectureDetailActivity) getActivity()).goUploadAudio();
			}
			break;
		case R.id.audio_buy:
			// Password lectures open the password dialog, and every other type goes to the
			// cashier; either action needs a RecordLectureDetailActivity host.
			if ("password_lecture".equals(lectureType)) {
				if (getActivity() != null && getActivity() instanceof RecordLectureDetailActivity) {
					((RecordLectureDetailActivity) getActivity()).showCheckPasswordDialog();
				}
			} else {
				if (getActivity() != null && getActivity() instanceof RecordLectureDetailActivity) {
					((RecordLectureDetailActivity) getActivity()).goCashier();
				}
			}
			break;
		case R.id.tv_speed_rate:
			// Created lazily and reused, so onSpeedChanged can keep its selected speed current.
			if (speedDialog == null) {
				speedDialog = createSpeedDialog();
			}
			speedDialog.show();
			break;
		default:
			break;
		}
	}

	private VideoSpeedDialog createSpeedDialog() {
		VideoSpeedDialog dialog = new VideoSpeedDialog(getContext());
		// The adapter item is cast to float. Choosing the speed that is already active only
		// dismisses the dialog, with no change and no toast.
		dialog.setItemClickListener((adapter, view, position) -> {
			float rate = (float) adapter.getItem(position);
			if (rate != BgPlayerHelper.getInstance().getPlaySpeed()) {
				BgPlayerHelper.getInstance().setPlaySpeedRate(rate, true);
				ToastUtil.showSuccess(getContext(), "已切换到" + rate + "倍速播放",
						Toast.LENGTH_SHORT);
			}
			dialog.dismiss();
		});
		dialog.setSpeed(BgPlayerHelper.getInstance().getPlaySpeed());
		return dialog;
	}

	public void updateSpeedRateSupport(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// A missing id reads as -1, and a bundle for another lecture is ignored, so one lecture's
		// support flag never shows on another.
		int id = bundle.getInt("lecture_id", -1);
		if (lectureId != id) {
			return;
		}
		supportSpeedRate = bundle.getBoolean("support_speed_rate");
		// Animates the visibility change within the speed icon's parent.
		TransitionManager.beginDelayedTransition((ViewGroup) speedRateView.getParent());
		speedRateView.setVisibility(supportSpeedRate ? View.VISIBLE : View.GONE);
	}

	/**
	 * The icon is read back from the helper instead of being derived from rate; the dialog, if it
	 * has been created, moves its selection to rate.
	 */
	public void onSpeedChanged(float rate) {
		if (speedRateView != null) {
			speedRateView.setImageResource(BgPlayerHelper.getInstance().getVideoSpeedIcon());
		}
		if (speedDialog != null) {
			speedDialog.setSpeed(rate);
		}
	}

	/**
	 * Checks run in order: missing URL, tap during loading, another lecture in the shared player,
	 * first play, then stopped, playing or paused.
	 */
	public void togglePlay() {
		if (TextUtils.isEmpty(audioUrl)) {
			ToastUtil.showWarning(getActivity(), "音频链接丢失，请返回到上一个页面重新进入");
			return;
		}

		// Taps are ignored while the loading spinner shows, which avoids starting a second play
		// request.
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			return;
		}

		// When the shared player holds another lecture, the host activity reloads the play data,
		// and no flag here changes.
		if (BgPlayerHelper.getInstance().getCurrentLectureId() != lectureId) {
			// 不是当前播放音频，则调用外部进行刷新
			updateActivityPlayData();
			return;
		}

		// The first tap resumes from the progress AudioUtil saved for this URL when it is above 0;
		// for example, a saved 45000 goes to playFromProgress(45000).
		if (firstPlay) {
			stopOtherPlayback();
			int progress = AudioUtil.getAudioProgress(audioUrl);
			if (progress > 0) {
				playFromProgress(progress);
			} else {
				startPlayback();
			}
			firstPlay = false;
			return;
		}

		// Stopped means start over: startPlayback asks the player to reset on prepare and sets no
		// start position.
		if (stopped) {
			stopOtherPlayback();
			startPlayback();
		} else {
			// While playing, a tap reaches pausePlayback, which calls pausePlayback on the shared
			// player, so here the button acts as pause.
			if (playing) {
				pausePlayback();
			} else {
				// Paused resumes from the seek bar position, or from the saved progress when the
				// bar is at 0.
				stopOtherPlayback();
				int progress = AudioUtil.getAudioProgress(audioUrl);
				playFromProgress(progress);
			}
		}
	}

	private void updateActivityPlayData() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Only these two host types can refresh play data; any other activity makes this a no-op.
		if (activity instanceof ClassroomActivity) {
			((ClassroomActivity) activity).updatePlayData();
		} else if (activity instanceof RecordLectureDetailActivity) {
			((RecordLectureDetailActivity) activity).updatePlayData();
		}
	}

	/**
	 * 停止其他关联的播放
	 */
	private void stopOtherPlayback() {
		// Acts only when the shared player holds a message id other than -1000: it pauses the
		// player if it is playing, or calls fakePauseCurrentMessage if that message is still loading.
		int messageId = BgPlayerHelper.getInstance().getCurrentMessageId();
		if (messageId != -1000) {
			if (BgPlayerHelper.getInstance().isPlaying()) {
				BgPlayerHelper.getInstance().pausePlayback();
			} else if (BgPlayerHelper.getInstance().hasDownloadTask(messageId)) {
				BgPlayerHelper.getInstance().fakePauseCurrentMessage();
			}
		}
	}

	private void initPlayerView() {
		loadCover();
		updateDuration();
		updateStateForAccess(false);
	}

	private void initRecordPlayerView() {
		loadCover();
		updateDuration();
		updateStateForAccess(true);
	}

	private void loadCover() {
		// Uses the same drawable for loading and failure, so an empty or broken coverUrl still
		// shows a cover.
		Glide.with(this)
				.load(coverUrl)
				.apply(getRequestOptions()
						.placeholder(R.drawable.placeholder_detail_default_cover)
						.error(R.drawable.placeholder_detail_default_cover))
				.into(coverView);
	}

	private void updateDuration() {
		// Passes -1 as progress so only the total text changes. For example, audioLength 125
		// becomes 125000 ms and shows "02:05", while a length of 0 leaves the total text as it
		// was.
		updateTimeText(-1, audioLength * 1000L);
	}

	/**
	 * 根据访问权限更新界面
	 *
	 * @param forRecordLecture 是否为回顾课程
	 */
	private void updateStateForAccess(boolean forRecordLecture) {
		// Listeners who are not managers or lecturers on a live lecture may always try it out. For
		// a recorded lecture, access depends on lectureType, which must be non-null because a
		// switch on a null String throws NullPointerException.
		if (!isManager && !isLecturer) {
			if (!forRecordLecture) {
				showPurchaseHint(true);
				return;
			} else {
				switch (lectureType) {
					case "open_lecture":
						showPurchaseHint(true);
						break;
					case "pay_lecture":
					case "pay_channel":
						showPurchaseHint(isLiveroomVip || isLectureGranted || isChannelGranted);
						break;
					case "password_lecture":
						showPurchaseHint(isLectureGranted);
						break;
					// An unknown lecture type leaves every view as it already was.
					default:
						break;
				}
			}
		}  else {
            // Managers and lecturers get the play controls for normal audio, status tips for
            // processing or failed audio, and the upload hint for any other status.
            if (AudioStatusUtil.Companion.isNormal(audioStatus)) {
                showPlayReady();
                showShareTip();
            } else if(AudioStatusUtil.Companion.isProcessing(audioStatus)){
                showStatusTips(AudioStatusUtil.Companion.getStatusMessage(audioStatus), false);
                showFirstInDialog();
            } else if (AudioStatusUtil.Companion.isFailed(audioStatus)){
                showStatusTips(AudioStatusUtil.Companion.getStatusMessage(audioStatus), true);
                showHintText("上传音频课件");
                showUploadTip();
            } else {
                showHintText("上传音频课件");
                showUploadTip();
            }
        }

		isPrivileged = isLiveroomVip || isChannelGranted || isManager || isLecturer;
	}

	/**
	 * Shows at most once per fragment, and its dismissal chains into the share tip, so the two
	 * never overlap.
	 */
	private void showFirstInDialog() {
		if (isFirst && firstInDialogEnabled && isForeground) {
			firstInDialogEnabled = false;
			ArrayList<Integer> imageIndexList = new ArrayList<>();
			imageIndexList.add(R.drawable.class_room_first_in_know);
			FullPicturePreviewDialog previewDialog = new FullPicturePreviewDialog(getActivity(), imageIndexList);
			previewDialog.show();
			previewDialog.setOnDismissListener(dialog -> showShareTip());
		}
	}

	private void showShareTip() {
		// The flag is cleared only when the popup is shown under the toolbar of a
		// RecordLectureDetailActivity, so other hosts leave the tip pending.
		if (isFirst && shareTipEnabled && isForeground) {
			if (getActivity() instanceof RecordLectureDetailActivity) {
				View ivShare = getActivity().findViewById(R.id.toolbar);
				FirstShowPopupWindow popupWindow = new FirstShowPopupWindow(getActivity(), R.drawable.lecuture_first_share_tip2);
				shareTipEnabled = false;
				popupWindow.showBelowTrailingTight(ivShare);
			}
		}
	}

	/**
	 * 显示上传音频提示
	 */
	private void showUploadTip() {
		// The flag is cleared only once hintView exists and the popup is shown, so a call before
		// onCreateView can still show the tip later.
		if (isFirst && uploadTipEnabled && isForeground) {
			FirstShowPopupWindow popupWindow = new FirstShowPopupWindow(getActivity(), R.drawable.lecuture_first_upload_tip);
			if (hintView != null) {
				uploadTipEnabled = false;
				popupWindow.showBelowCentered(hintView);
			}
		}
	}

	/**
	 * 可试听时显示可试听提示
	 *
	 * @param canTryout    是否可试听
	 */
	private void showPurchaseHint(boolean canTryout) {
		// A listener who is allowed in but has no audio URL gets a text hint. Status 257 uses the
		// variant that includes the formatted start time, and any other status uses the plain one.
		if (canTryout) {
			if (TextUtils.isEmpty(audioUrl)) {
				String hint = lectureStatus == 257
						? getString(R.string.audio_student_hint2,
						formatLectureTime())
						: getString(R.string.audio_student_hint1);
				showHintText(hint);
			} else {
				showPlayReady();
			}
		} else {
			// A listener who is not allowed gets the buy view, with the password text for password
			// lectures and the purchase text for all others.
			String text;
			if ("password_lecture".equals(lectureType)) {
				text = getString(R.string.media_student_password);
			} else {
				text = getString(R.string.media_student_buy);
			}
			showBuyText(text);
		}
	}

	/**
	 * 初始化播放界面：若为回顾课程，则走回顾课程初始化流程
	 */
	private void refreshPlayerView() {
		if (isRecordLecture) {
			initRecordPlayerView();
		} else {
			initPlayerView();
		}
	}

	/**
	 * 显示非会员购买音频提示
	 */
	private void showBuyText(String text) {
		// Also hides the status tips and disables the seek bar, so only the buy prompt remains.
		setButtonLayoutVisible(false);
		setBuyVisible(true);
		setHintVisible(false);
        setStatusTipsVisible(false);
		setSeekBarEnabled(false);
		if (buyView != null) {
			buyView.setText(text);
		}
	}

	/**
	 * 显示如下音频提示：
	 * 1、只直播未上传音频
	 * 2、上传音频
	 */
	private void showHintText(String text) {
		// Leaves the status tips as they are, so on the failed-status path the tips from
		// showStatusTips stay visible beside the upload hint.
		setButtonLayoutVisible(false);
		setBuyVisible(false);
		setHintVisible(true);
		setSeekBarEnabled(false);
		if (hintView != null) {
			hintView.setText(text);
		}
	}

    /**
     * 显示音频上传状态
     */
    private void showStatusTips(String text, boolean showHint) {
        // statusTipsView and statusTipsIcon are used without null checks, so this must only run
        // after onCreateView.
        setButtonLayoutVisible(false);
        setBuyVisible(false);
        setSeekBarEnabled(false);
        // 处理音频
        setStatusTipsVisible(true);
        if (showHint) {
            setHintVisible(true);
        } else {
            setHintVisible(false);
        }
        statusTipsView.setText(text);
        // Processing shows the review icon with a 20dp top margin on the text; other statuses
        // clear the icon and use 30dp.
        if (AudioStatusUtil.Companion.isProcessing(audioStatus)) {
            statusTipsIcon.setImageResource(R.drawable.img_record_lecture_review);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusTipsView.getLayoutParams();
            params.setMargins(0, ScreenUtil.dp2px(20.0F), 0, 0);
            statusTipsView.setLayoutParams(params);
        } else {
            statusTipsIcon.setImageResource(R.color.transparent);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusTipsView.getLayoutParams();
            params.setMargins(0, ScreenUtil.dp2px(30.0F), 0, 0);
            statusTipsView.setLayoutParams(params);
        }
        statusTipsIcon.setScaleType(ImageView.ScaleType.CENTER);
    }

	/**
	 * 显示播放时ready样式
	 */
	private void showPlayReady() {
		// Differs from showPlayingState only in the play button's selected state, which is false
		// here and true while playing.
		setButtonLayoutVisible(true);
		setBuyVisible(false);
		setHintVisible(false);
		setStatusTipsVisible(false);
		setPlayButtonVisible(true);
		setLoadingVisible(false);
		setSeekBarEnabled(true);
		if (playButton == null) {
			return;
		}
		playButton.setSelected(false);
	}

	/**
	 * 显示播放暂停样式
	 */
	private void showPlayingState() {
		setButtonLayoutVisible(true);
		setBuyVisible(false);
		setHintVisible(false);
        setStatusTipsVisible(false);
		setPlayButtonVisible(true);
		setLoadingVisible(false);
		setSeekBarEnabled(true);
		if (playButton == null) {
			return;
		}
		playButton.setSelected(true);
	}

	/**
	 * 显示音频加载样式
	 */
	private void showLoadingState() {
		// Hides the play button in favour of the spinner; togglePlay and onStopTrackingTouch treat
		// a visible spinner as busy.
		setButtonLayoutVisible(true);
		setBuyVisible(false);
		setHintVisible(false);
        setStatusTipsVisible(false);
		setPlayButtonVisible(false);
		setLoadingVisible(true);
		setSeekBarEnabled(true);
	}

	/**
	 * Each visibility setter returns early while its view is null and changes visibility only when
	 * it differs, so it is safe to call before onCreateView.
	 */
	private void setBuyVisible(boolean visible) {
		if (buyView == null) {
			return;
		}
		if (visible && buyView.getVisibility() != View.VISIBLE) {
			buyView.setVisibility(View.VISIBLE);
		}
		if (!visible && buyView.getVisibility() != View.GONE) {
			buyView.setVisibility(View.GONE);
		}
	}

	private void setHintVisible(boolean visible) {
		if (hintView == null) {
			return;
		}
		if (visible && hintView.getVisibility() != View.VISIBLE) {
			hintView.setVisibility(View.VISIBLE);
		}
		if (!visible && hintView.getVisibility() != View.GONE) {
			hintView.setVisibility(View.GONE);
		}
	}

    private void setStatusTipsVisible(boolean visible) {
        if (statusTipsView == null) {
            return;
        }
        if (visible && statusTipsView.getVisibility() != View.VISIBLE) {
            statusTipsView.setVisibility(View.VISIBLE);
        }
        if (!visible && statusTipsView.getVisibility() != View.GONE) {
            statusTipsView.setVisibility(View.GONE);
        }

        // The icon follows the text's visibility, but it is only touched when statusTipsView
        // exists.
        if (statusTipsIcon == null) {
            return;
        }

        if (visible && statusTipsIcon.getVisibility() != View.VISIBLE) {
            statusTipsIcon.setVisibility(View.VISIBLE);
        }

        if (!visible && statusTipsIcon.getVisibility() != View.GONE) {
            statusTipsIcon.setVisibility(View.GONE);
        }

    }

	private void setButtonLayoutVisible(boolean visible) {
		if (playButtonLayout == null) {
			return;
		}
		if (visible && playButtonLayout.getVisibility() != View.VISIBLE) {
			playButtonLayout.setVisibility(View.VISIBLE);
		}
		if (!visible && playButtonLayout.getVisibility() != View.GONE) {
			playButtonLayout.setVisibility(View.GONE);
		}
	}

	private void setPlayButtonVisible(boolean visible) {
		if (playButton == null) {
			return;
		}
		if (visible && playButton.getVisibility() != View.VISIBLE) {
			playButton.setVisibility(View.VISIBLE);
		}
		if (!visible && playButton.getVisibility() != View.GONE) {
			playButton.setVisibility(View.GONE);
		}
	}

	private void setLoadingVisible(boolean visible) {
		if (loadingView == null) {
			return;
		}
		if (visible && loadingView.getVisibility() != View.VISIBLE) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (!visible && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	private void setSeekBarEnabled(boolean enabled) {
		if (seekBar == null) {
			return;
		}
		if (enabled && !seekBar.isEnabled()) {
			seekBar.setEnabled(true);
		}
		if (!enabled && seekBar.isEnabled()) {
			seekBar.setEnabled(false);
		}
	}

	/**
	 * @return 课程开始时间，格式为 yyyy-MM-dd HH:mm
	 */
	private String formatLectureTime() {
		// Converts seconds to milliseconds; for example, startTime 90.5 becomes 90500 ms.
		return DateUtil.formatMillis((long) (startTime * 1000.0),
				"yyyy-MM-dd HH:mm");
	}

	/**
	 * Takes milliseconds and skips any value of 0 or below, which is why callers pass -1 to update
	 * only one side. Minutes do not wrap, so 3725000 ms shows "62:05".
	 */
	private void updateTimeText(long progress, long max) {
		if (progress > 0 && progressTimeView != null) {
			progressTimeView.setText(String.format("%02d:%02d", progress / 1000 / 60,
					progress / 1000 % 60));
		}
		if (max > 0 && totalTimeView != null) {
			totalTimeView.setText(String.format("%02d:%02d", max / 1000 / 60, max / 1000 % 60));
		}
	}

	private void resetProgress() {
		if (progressTimeView != null) {
			// Written directly because updateTimeText would skip a progress of 0.
			progressTimeView.setText("00:00");
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
	}

	private void startPlayback() {
		playInternal(true, -1);
	}

	private void playFromProgress(int progress) {
		// A non-zero seek bar position wins over the saved progress; the seek bar must already
		// exist.
		if (seekBar.getProgress() != 0) {
			playInternal(false, seekBar.getProgress());
		} else {
			playInternal(false, progress);
		}
	}

	private void pausePlayback() {
		BgPlayerHelper.getInstance().pausePlayback();
	}

	/**
	 * Public, so other code can show the loading state and mark playback started before the player
	 * reports back.
	 */
	public void markPlayStarted() {
		showLoadingState();
		playing = true;
		stopped = false;
	}

	/**
	 * The UI and flags are updated first, and a start position is passed only when above 0. Record
	 * lectures play under their lecture id, and live audio plays under -1000.
	 */
	private void playInternal(boolean resetOnPrepare, int progress) {
		markPlayStarted();

		if (progress > 0) {
			BgPlayerHelper.getInstance().setProgress(progress);
		}

		BgPlayerHelper.getInstance().setResetOnPrepare(resetOnPrepare);

		BgPlayerHelper.getInstance().playModel(buildPlayerModel(), isRecordLecture ? lectureId : -1000);
	}

	/**
	 * Built once and then reused until updateData clears it, so the lecture id, URL and length
	 * stay those of the first play after the latest update.
	 */
	private BgPlayerModel buildPlayerModel() {
		// Record lectures get a single audio entry. Live lectures get the helper's current audio
		// list plus a live entry with id -1000.
		if (playerModel == null) {
			playerModel = new BgPlayerModel();
			playerModel.setLectureId(lectureId);
			if (isRecordLecture) {
				playerModel.setAudio(new BgPlayerAudio(lectureId, audioUrl, audioLength));
				playerModel.setAudioList(null);
				playerModel.setLiveAudio(null);
			} else {
				playerModel.setAudio(null);
				playerModel.setAudioList(BgPlayerHelper.getInstance().getAudioList());
				playerModel.setLiveAudio(new BgPlayerAudio(-1000, audioUrl, audioLength));
			}
		}
		return playerModel;
	}

	@Override
	public void onPlayReady() {
		showPlayingState();
		playing = true;
		stopped = false;
		// Clearing firstPlay here covers playback started from outside togglePlay, so a later tap
		// does not restore saved progress a second time.
		firstPlay = false;
	}

	@Override
	public void onPlayLoading() {
		showLoadingState();
		playing = true;
		stopped = false;
		firstPlay = false;
	}

	@Override
	public void onPlayResumed() {
		showPlayingState();
		playing = true;
		// Leaves firstPlay alone, unlike onPlayReady and onPlayLoading.
		stopped = false;
	}

	@Override
	public void onDurationChanged(long duration) {
		updateTimeText(-1, duration);
	}

	@Override
	public void onPaused(long position) {
		showPlayReady();
		playing = false;
		// stopped stays false, so the next tap reaches togglePlay's resume branch instead of
		// restarting.
		stopped = false;
	}

	@Override
	public void onStopped(long position) {
		showPlayReady();
		playing = false;
		stopped = true;
		resetProgress();
	}

	@Override
	public void onPlayCompleted() {
		showPlayReady();
		playing = false;
		stopped = true;
		resetProgress();
		// Posts a TaggedValueSlot tagged 2049 with the lecture id, but only for record lectures
		// and only in the foreground.
		if (isForeground && isRecordLecture) {
			EventBus.getDefault().post(new TaggedValueSlot<Integer>(2049, lectureId));
		}
	}

	@Override
	public void onProgressUpdate(long currentPosition, long totalDuration) {
		// Drops updates whose position exceeds the duration. Both values are cast to int, so
		// positions above Integer.MAX_VALUE milliseconds would overflow.
		if (currentPosition <= totalDuration) {
			if (seekBar != null) {
				seekBar.setProgress((int) currentPosition);
				seekBar.setMax((int) totalDuration);
			}
			updateTimeText(currentPosition, totalDuration);
		}
	}

	@Override
	public void onPlayError(ApiException error) {
		showPlayReady();
		// An error is treated like a stop, so the next tap restarts from the beginning.
		stopped = true;
		playing = false;
		resetProgress();
	}

	@Override
	public void onBuffering() {
		showLoadingState();
		stopped = false;
		playing = true;
	}

	@Override
	public void onIdle() {
		// Unlike onStopped, the progress text and seek bar are kept.
		showPlayReady();
		stopped = true;
		playing = false;
	}

	@Override
	public void onReleased() {
		showPlayReady();
		stopped = true;
		playing = false;
		resetProgress();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
	                              boolean fromUser) {
		// Only user drags update the time text and the seek target; progress set by
		// onProgressUpdate is ignored here.
		if (fromUser) {
			updateTimeText(progress, -1);
			seekProgress = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Disables the activity's swipe so a horizontal drag moves the bar and does not swipe the
		// page.
		seekProgress = 0;
		if (getActivity() != null && getActivity() instanceof RecordLectureDetailActivity) {
			((RecordLectureDetailActivity) getActivity()).setSwipeEnable(false);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Swipe is restored before the loading check so it comes back even when the seek is
		// dropped. A tap without a drag leaves seekProgress at 0 and seeks to the start.
		if (getActivity() != null && getActivity() instanceof RecordLectureDetailActivity) {
			((RecordLectureDetailActivity) getActivity()).setSwipeEnable(true);
		}

		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			return;
		}

		BgPlayerHelper.getInstance().seekTo(seekProgress);
	}
}
