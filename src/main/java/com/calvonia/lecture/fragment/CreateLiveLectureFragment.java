/*
 * Collects a live lecture's title, start time, pricing type and audio or video mode, then creates
 * the lecture through one of three server calls and opens the next screen. onCreateView reads the
 * fragment arguments into a LectureDraft, binds the views, then fills in the default pricing type,
 * title and start time. Radio and switch listeners write the user's choices into the draft as they
 * change. createLecture validates the form, builds the request from the draft and the fields, and
 * picks the call from the liveroom and channel ids. The shared creating flag is set before the
 * request and cleared by the failure or success handling, so only one request runs at a time.
 */
package com.calvonia.lecture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvonia.AnalyticsTracker;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.event.ContentItem;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.util.ViewUtilsKt;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.channel.model.ChannelCreatedResponseModel;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.LiveLectureActivity;
import com.calvonia.lecture.model.FirstCreateLectureModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.widget.dialog.PicturePreviewDialog;
import com.util.ViewClickObservable;
import com.util.MoneyUtil;
import com.util.display.DateUtil;
import com.util.string.PriceFormatter;
import com.util.watcher.DecimalTextWatcher;
import com.widget.popupwindow.TipPopupWindow;
import com.ycuwq.datepicker.datetime.DateTimePickerDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class CreateLiveLectureFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the "from" argument unchanged; it is sent as "fromPage" in every analytics event body
     * built here, and stays "" when no arguments were passed.
     */
    private String fromPage = "";
    /**
     * Form state shared by the listeners, createLecture and the response callbacks; see
     * LectureDraft for the defaults used when arguments are missing.
     */
    private LectureDraft draft = new LectureDraft();
    /**
     * True from just before a create request is sent until its failure handler or onLectureCreated
     * clears it; createLecture refuses to start another request while it is set.
     */
    private AtomicBoolean creating = new AtomicBoolean(false);
    /**
     * Held as fields so updateLectureMode can tell by identity which mode button fired.
     */
    private RadioButton audioLiveRadioButton;
    private RadioButton videoLiveRadioButton;

    public CreateLiveLectureFragment() {
        setContainerId(R.id.createLectureContainer);
    }

    /**
     * Stores the arguments under the keys readArguments reads back. When from equals
     * LiveroomDetailActivity's simple name, the channelId passed here is ignored and the draft
     * keeps -1.
     */
    public static CreateLiveLectureFragment newInstance(int liveroomId, int channelId, boolean needShowPay, String localUrl, String mp3Url, String from) {
        CreateLiveLectureFragment fragment = new CreateLiveLectureFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("liveroomId", liveroomId);
        bundle.putInt("channelId", channelId);
        bundle.putBoolean("need_show_pay", needShowPay);
        bundle.putString("from", from);
        bundle.putString("localUrl", localUrl);
        bundle.putString("mp3url", mp3Url);
        fragment.setArguments(bundle);
        return fragment;
    }

    ScrollView scrollView;
    TextView sampleButton;
    EditText lectureTitleEditText;
    TextView numberOfWordsTextView;
    TextView lectureStartTimeTextView;
    RadioGroup lectureTypeRadioGroup;
    ImageView cleanAllButton;

    RadioButton payChannelRadioButton;
    RadioButton freeLectureRadioButton;
    RadioButton paymentLectureRadioButton;
    LinearLayout paymentLectureContainer;
    EditText paymentLecturePriceEditText;
    SwitchCompat inviteRewardSwitch;
    EditText inviteRewardEditText;
    RadioButton passwordLectureRadioButton;
    EditText passwordLectureEditText;
    TextView createLectureButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the window gets focus, even though the title field
        // is prefilled and focusable.
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // 读取参数
        readArguments();

        // 布局
        final View view = inflater.inflate(R.layout.fragment_create_live_lecture, container, false);
        // Order matters: readArguments runs first because initViews checks draft.localUrl and
        // initPaymentDefaults checks draft.needShowPay, and initViews must come before the two
        // init calls because both use the views it binds.
        initViews(view);
        initPaymentDefaults();
        initDefaultTitleAndTime();

        return view;
    }

    /**
     * fragment 的显示和隐藏状态发生变化时调用，参数 hidden 表示隐藏状态
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again the form starts scrolled to the top.
        if (!hidden) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Unchecked events are ignored because the button being checked in the same group fires its
     * own event. "live_v" later turns the reported type into "live_video" and also opens the
     * anchor screen after creation.
     */
    private void updateLectureMode(RadioButton button, boolean checked) {
        if (checked) {
            if (button == audioLiveRadioButton) {
                draft.lectureMode = "default";
            } else if (button == videoLiveRadioButton) {
                draft.lectureMode = "live_v";
            }
        }
    }

    @SuppressLint("CheckResult")
    private void initViews(View root) {
        scrollView = root.findViewById(R.id.scrollView);

        sampleButton = root.findViewById(R.id.sampleButton);
        sampleButton.setOnClickListener(this);

        lectureTitleEditText = root.findViewById(R.id.lectureTitleEditText);
        // The focus and text listeners keep the clear button and the word counter in step with the
        // title; the touch listener keeps the scroll view from taking drags inside the field.
        lectureTitleEditText.setOnFocusChangeListener(this::onTitleFocusChanged);
        lectureTitleEditText.setOnTouchListener(this::onTitleTouch);
        lectureTitleEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTitleTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        numberOfWordsTextView = root.findViewById(R.id.numberOfWordsTextView);

        lectureStartTimeTextView = root.findViewById(R.id.lectureStartTimeTextView);
        lectureStartTimeTextView.setOnClickListener(this);

        lectureTypeRadioGroup = root.findViewById(R.id.lectureTypeRadioGroup);
        cleanAllButton = root.findViewById(com.shifang.edu.R.id.btn_clean_all);
        cleanAllButton.setOnClickListener(this);
        payChannelRadioButton = root.findViewById(R.id.payChannelLectureRadioButton);
        freeLectureRadioButton = root.findViewById(R.id.freeLectureRadioButton);
        paymentLectureRadioButton = root.findViewById(R.id.paymentLectureRadioButton);
        paymentLectureContainer = root.findViewById(R.id.paymentLectureContainer);
        paymentLecturePriceEditText = root.findViewById(R.id.paymentLecturePriceEditText);
        inviteRewardSwitch = root.findViewById(R.id.paymentLectureInviteRewardSwitch);
        // The listener reads inviteRewardEditText only when the switch changes, so binding that
        // field on the next line is enough.
        inviteRewardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inviteRewardEditText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        inviteRewardEditText = root.findViewById(R.id.paymentLectureInviteRewardEditText);
        passwordLectureRadioButton = root.findViewById(R.id.passwordLectureRadioButton);
        passwordLectureEditText = root.findViewById(R.id.passwordLectureEditText);
        createLectureButton = root.findViewById(R.id.createLectureButton);
        // throttleFirst lets the first click through and drops any further clicks in the next 1200
        // ms; the creating flag covers clicks that arrive after that while a request is still
        // running.
        Observable.create(new ViewClickObservable(createLectureButton))
                .throttleFirst(1200L, TimeUnit.MILLISECONDS)
                .subscribe((v) -> createLecture());

        // All four pricing buttons go through onLectureTypeChecked, which sets draft.lectureType
        // and the visibility of the pricing fields.
        payChannelRadioButton.setOnCheckedChangeListener((button, checked) -> onLectureTypeChecked(payChannelRadioButton, checked));
        freeLectureRadioButton.setOnCheckedChangeListener((button, checked) -> onLectureTypeChecked(freeLectureRadioButton, checked));
        paymentLectureRadioButton.setOnCheckedChangeListener((button, checked) -> onLectureTypeChecked(paymentLectureRadioButton, checked));
        passwordLectureRadioButton.setOnCheckedChangeListener((button, checked) -> onLectureTypeChecked(passwordLectureRadioButton, checked));

        audioLiveRadioButton = root.findViewById(R.id.rb_audio_live);
        audioLiveRadioButton.setOnCheckedChangeListener((button, checked) -> {
            updateLectureMode(audioLiveRadioButton, checked);
        });

        videoLiveRadioButton = root.findViewById(R.id.rb_video_live);
        videoLiveRadioButton.setOnCheckedChangeListener((button, checked) -> {
            updateLectureMode(videoLiveRadioButton, checked);
        });

        // With a local recording only the audio mode is offered, so draft.lectureMode stays
        // "default" unless it was already changed.
        if (!TextUtils.isEmpty(draft.localUrl)) {
            videoLiveRadioButton.setVisibility(View.GONE);
            root.findViewById(R.id.tv_live_tips).setVisibility(View.GONE);
        }
    }

    /**
     * Runs only for the button that became checked. Price and invite-reward fields appear only for
     * the paid lecture; any other choice hides them and unchecks the switch, so resell_enabled is
     * sent as false. The password field shows only for the password lecture.
     */
    void onLectureTypeChecked(RadioButton button, boolean checked) {
        if (!checked) {
            return;
        }
        animateSlide(48, paymentLectureContainer);

        if (button.getId() == R.id.paymentLectureRadioButton) {
            paymentLecturePriceEditText.setVisibility(View.VISIBLE);
            inviteRewardSwitch.setVisibility(View.VISIBLE);
            scrollToBottom();
        } else {
            paymentLecturePriceEditText.setVisibility(View.GONE);
            inviteRewardSwitch.setVisibility(View.GONE);
            inviteRewardEditText.setVisibility(View.GONE);
            // Unchecking fires the switch listener, which also hides the reward percent field.
            inviteRewardSwitch.setChecked(false);
        }

        ViewUtilsKt.setVisibleOrGone(passwordLectureEditText, button == passwordLectureRadioButton);
        if (button == payChannelRadioButton) {
            draft.lectureType = "pay_channel";
        }
        if (button == freeLectureRadioButton) {
            draft.lectureType = "open_lecture";
        }
        if (button == paymentLectureRadioButton) {
            draft.lectureType = "pay_lecture";
        }
        if (button == passwordLectureRadioButton) {
            draft.lectureType = "password_lecture";
            scrollToBottom();
        }
    }

    @Override
    public void onClick(View v) {
        // The create button case calls createLecture directly, outside the 1200 ms throttle set up
        // in initViews.
        switch (v.getId()) {
            case R.id.sampleButton:
                showExampleImages();
                break;
            case R.id.lectureStartTimeTextView:
                showStartTimePicker();
                break;
            case com.shifang.edu.R.id.btn_clean_all:
                clearTitle();
                break;
            case R.id.createLectureButton:
                createLecture();
                break;
        }
    }

    /**
     * Missing ids default to -1. When the caller is the liveroom detail screen, channelId is left
     * at -1, so createLecture can never pick the channel branch for that caller.
     */
    void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            draft.liveroomId = args.getInt("liveroomId", -1);
            draft.needShowPay = args.getBoolean("need_show_pay", false);
            draft.fromLiveroom = args.getString("from", "").equals(LiveroomDetailActivity.class.getSimpleName());
            if (!draft.fromLiveroom) {
                draft.channelId = args.getInt("channelId", -1);
            }
            draft.localUrl = args.getString("localUrl");
            draft.mp3Url = args.getString("mp3url");
            fromPage = args.getString("from");
        }
    }

    /**
     * Each pricing button is checked and then also passed to onLectureTypeChecked directly,
     * because setChecked fires no listener when the button is already checked, and the draft type
     * and field visibility must still be applied.
     */
    void initPaymentDefaults() {
        paymentLecturePriceEditText.addTextChangedListener(new DecimalTextWatcher(paymentLecturePriceEditText, 5, 2));

        // 初始化收费类型
        if (draft.needShowPay) {
            payChannelRadioButton.setVisibility(View.VISIBLE);
            payChannelRadioButton.setChecked(true);
            onLectureTypeChecked(payChannelRadioButton, true);
        } else {
            payChannelRadioButton.setVisibility(View.GONE);
            freeLectureRadioButton.setChecked(true);
            onLectureTypeChecked(freeLectureRadioButton, true);
        }
        inviteRewardSwitch.setChecked(false);
    }

    /**
     * setText fires onTitleTextChanged, which shows the clear button for a non-empty title, so the
     * button is hidden again right after to match the unfocused field.
     */
    void initDefaultTitleAndTime() {
        // 初始化标题
        String name = AppCache.getAccount().getNickname();
        String time = DateUtil.formatNow("M月d日 HH:mm:ss");
        lectureTitleEditText.setText(name + " 在 " + time + " 的直播课");
        cleanAllButton.setVisibility(View.INVISIBLE);

        // 初始化时间：向上取整到 15 分钟，离现在不足 2 分钟则再推后 15 分钟
        Calendar now = Calendar.getInstance();
        // Rounds the minute up to the next quarter hour. At 10:07 ceil(7/15) is 1, giving 10:15,
        // over 2 minutes away, so kept. At 10:14:30 it gives 10:15, only 30 s away, so 10:30. At
        // 10:50 it gives 60, so the hour moves on and the time is 11:00. At 10:00:20 it gives
        // 10:00:00, already past, so 10:15.
        int minute = (int) Math.ceil((float) now.get(Calendar.MINUTE) / 15) * 15;
        if (minute == 60) {
            now.add(Calendar.HOUR, 1);
            minute = 0;
        }
        now.set(Calendar.MINUTE, minute);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (now.getTime().getTime() - System.currentTimeMillis() < 2 * 60 * 1000) {
            now.add(Calendar.MINUTE, 15);
        }
        draft.startTime = now.getTime();
        updateStartTimeText();
    }

    void updateStartTimeText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(draft.startTime);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the array
        // that starts with Sunday; a Wednesday gives 4 - 1 = 3.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        String weekday = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[weekIndex];
        // The weekday text is placed into the pattern as literal characters, as SimpleDateFormat
        // reserves only ASCII letters.
        String timeString = new SimpleDateFormat("yyyy年MM月dd日 " + weekday + " HH:mm").format(draft.startTime);
        lectureStartTimeTextView.setText(timeString);
    }

    /**
     * Shows two bundled drawables in a preview dialog; nothing in the draft changes.
     */
    void showExampleImages() {
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.createlecture_example_live_video);
        images.add(R.drawable.createlecture_example_live_audio);
        PicturePreviewDialog dialog = new PicturePreviewDialog(getContext(), "", images);
        dialog.show();
    }

    void onTitleFocusChanged(View v, boolean hasFocus) {
        // The focus listener is registered before cleanAllButton is bound in initViews, so a focus
        // change in between finds it still null.
        if (cleanAllButton == null) {
            return;
        }

        if (hasFocus) {
            cleanAllButton.setVisibility(View.VISIBLE);
        } else {
            cleanAllButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returning false leaves normal EditText touch handling in place. Lifting the finger
     * (ACTION_UP) hands interception back to the parent.
     */
    boolean onTitleTouch(View view, MotionEvent event) {
        // 标题输入框有焦点时，阻止父视图拦截触摸事件
        if (lectureTitleEditText.hasFocus()) {
            // Requested on every event while the field has focus, so the scroll view does not take
            // over drags meant for the text.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            // Masking removes the pointer-index bits so the action can be compared with ACTION_UP
            // alone.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }

    /**
     * Input such as "ab\ncd" is replaced with "abcd" and the cursor moved to 4; setText re-enters
     * this method with the clean text, and that second call updates the button and counter, which
     * is why this pass returns early.
     */
    void onTitleTextChanged(CharSequence s) {
        // 过滤掉回车
        if (s.toString().contains("\n")) {
            CharSequence newString = s.toString().replaceAll("\n", "");
            lectureTitleEditText.setText(newString);
            //设置新的光标所在位置
            lectureTitleEditText.setSelection(newString.length());
            return;
        }

        // 样式同步
        if (s.length() == 0) {
            cleanAllButton.setVisibility(View.INVISIBLE);
        } else {
            cleanAllButton.setVisibility(View.VISIBLE);
        }
        // Shows the current length against 40, such as "12/40"; this method only displays the
        // count and does not cut the text.
        String words = s.length() + "/40";
        numberOfWordsTextView.setText(words);
    }

    void clearTitle() {
        // Goes through onTitleTextChanged, which hides the clear button and shows "0/40".
        lectureTitleEditText.setText("");
    }

    /**
     * The picker starts from the draft's start time. Its callback accepts a pick only when it is
     * strictly later than now; otherwise a warning is shown and the previous start time is passed
     * back to the picker.
     */
    void showStartTimePicker() {
        DateTimePickerDialogFragment timePickerDialogFragment = DateTimePickerDialogFragment.a("开课时间");
        timePickerDialogFragment.a(draft.startTime);
        timePickerDialogFragment.a((calendar) -> {
            if (System.currentTimeMillis() < calendar.getTime()) {
                draft.startTime = calendar;
                updateStartTimeText();
            } else {
                showTip(TipPopupWindow.Tip.WARNING, "开课时间不能小于当前时间");
                timePickerDialogFragment.a(draft.startTime);
            }
        });
        timePickerDialogFragment.a(getFragmentManager(), "DateTimePickerDialogFragment");
    }

    /**
     * Waits 550 ms, then scrolls smoothly to the bottom of the scroll view's first child.
     */
    private void scrollToBottom() {
        // Does nothing when there is no scroll view.
        if (scrollView == null) {
            return;
        }
        scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getBottom()), 550);
    }

    void createLecture() {
        // Tracked before the in-flight check, so every tap on create is counted, including
        // rejected ones.
        MTA.trackCreateLectureStart("live");

        // Blocks a second request while one is in flight. The flag is cleared in showCreateError
        // and in onLectureCreated's finally block.
        if (creating.get()) {
            showTip(TipPopupWindow.Tip.WARNING, "正在努力创建课程，请稍后...");
            return;
        }

        // 读取输入
        String title = lectureTitleEditText.getText().toString().trim();
        // Checks run in order and the first failure shows a warning and stops; nothing is sent
        // until all pass.
        if (TextUtils.isEmpty(title)) {
            showTip(TipPopupWindow.Tip.WARNING, "标题不能为空");
            return;
        }
        // The default or picked time may have passed while the form was open, so it is checked
        // again here.
        if (draft.startTime.getTime() < new Date().getTime()) {
            showTip(TipPopupWindow.Tip.WARNING, "开课时间已过，请重新选择");
            return;
        }

        // 限制价格不能大于2万元
        String paymentLecturePrice = paymentLecturePriceEditText.getText().toString().trim();
        // Price and reward percent are parsed for every type and always sent, but only checked for
        // the paid lecture. 20000 yuan is 2,000,000 fen, the upper bound below.
        int priceInFen = MoneyUtil.yuanToFen(paymentLecturePrice);
        int resellPercent = PriceFormatter.parseInt(inviteRewardEditText.getText().toString().trim());
        if ("pay_lecture".equals(draft.lectureType)) {
            if (TextUtils.isEmpty(paymentLecturePrice)) {
                showTip(TipPopupWindow.Tip.WARNING, "付费课程必须设置价格");
                return;
            } else if (priceInFen == 0) {
                showTip(TipPopupWindow.Tip.WARNING, "价格不能为 0 元");
                return;
            } else if (priceInFen > 2000000) {
                showTip(TipPopupWindow.Tip.WARNING, "价格不能超过 20000 元");
                return;
            }
            if (inviteRewardSwitch.isChecked()) {
                // With the reward switch on, only percentages from 1 to 49 are accepted.
                if (resellPercent <= 0) {
                    showTip(TipPopupWindow.Tip.WARNING, "请输入正确的邀请奖励分成");
                    return;
                }
                if (resellPercent > 49) {
                    showTip(TipPopupWindow.Tip.WARNING, "邀请奖励分成不能超过49");
                    return;
                }
            }
        }
        // Not trimmed, so only an empty password is rejected.
        String passwordLecture = passwordLectureEditText.getText().toString();
        if ("password_lecture".equals(draft.lectureType)) {
            if (passwordLecture.length() == 0) {
                showTip(TipPopupWindow.Tip.WARNING, "请输入密码");
                return;
            }
        }

        // 创建
        final ApiService.CreateLectureParams params = new ApiService.CreateLectureParams();
        params.liveroom_id = draft.liveroomId;
        params.channel_id = draft.channelId;
        params.lecture_type = draft.lectureType;
        params.name = title;
        params.start_time = DateUtil.formatIso(draft.startTime.getTime());
        params.price = priceInFen;
        params.resell_enabled = inviteRewardSwitch.isChecked();
        params.resell_percent = resellPercent;
        params.password = passwordLecture;
        params.lecture_mode = draft.lectureMode;

        // Set here, after all checks pass, so a rejected form never leaves the flag set.
        creating.compareAndSet(false, true);
        ApiService service = ApiService.getInstance();
        // Branch choice: liveroomId 5 with channelId 8 creates in the channel; liveroomId 5 with
        // channelId -1 creates in the liveroom; liveroomId -1 makes a first creation, whose
        // response also carries the new liveroom id.
        if (params.liveroom_id > 0 && params.channel_id > 0) {
            // 在频道内创建课程
            service.createChannelLecture(params).subscribe(new ToastDialogObserver<ChannelCreatedResponseModel>(getContext(), false) {
                @Override
                protected void onResult(ChannelCreatedResponseModel data) {
                    int lectureId = data.getLecture().getId();
                    onLectureCreated(lectureId);
                }

                @Override
                protected void onFailure(ApiException e) {
                    showCreateError(e);
                }
            });
        } else if (params.liveroom_id > 0) {
            // 在直播间内创建课程
            service.createLecture(params).subscribe(new ToastDialogObserver<ChannelCreatedResponseModel>(getContext(), false) {
                @Override
                protected void onResult(ChannelCreatedResponseModel model) {
                    int lectureId = model.getLecture().getId();
                    onLectureCreated(lectureId);
                }

                @Override
                protected void onFailure(ApiException e) {
                    showCreateError(e);
                }
            });
        } else {
            // 首次创建
            service.createFirstLecture(params).subscribe(new ToastDialogObserver<FirstCreateLectureModel>(getContext(), false) {
                @Override
                protected void onResult(FirstCreateLectureModel model) {
                    // Analytics and record updates are wrapped so an exception there is only
                    // printed and the event post and navigation below still happen.
                    try {
                        HashMap<String, String> eventBody = new HashMap<>();
                        String lectureType;
                        if ("live_v".equals(params.lecture_mode)) {
                            lectureType = "live_video";
                        } else {
                            lectureType = "live";
                        }
                        eventBody.put("type", "liveRoom");
                        eventBody.put("lecture_type", lectureType);
                        eventBody.put("liveroom_id", "" + model.getLiveroom_id());
                        eventBody.put("fromPage", fromPage);
                        if (null != draft.localUrl) {
                            eventBody.put("no_luyin_type", "yes");
                            AnalyticsTracker.trackEvent("luyin_create_liveroom_andriod", eventBody);
                            // Marks the local recording as released under the new lecture id;
                            // onLectureCreated repeats this with the same id.
                            RecordDbUtils.getInstance().updateRelease(draft.localUrl, model.getLecture_id(), lectureType);
                        } else {
                            eventBody.put("no_luyin_type", "no");
                            AnalyticsTracker.trackEvent("luyin_create_liveroom_andriod", eventBody);
                            eventBody.put("lecture_type", lectureType);
                            MTA.trackCreateLecture(eventBody);
                        }
                        MTA.trackCreateLiveroom(model.getLiveroom_id(), lectureType, draft.localUrl != null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posts tag 1541 with the new liveroom id before the shared success handling
                    // runs.
                    EventBus.getDefault().post(new TaggedValueSlot(1541, model.getLiveroom_id()));
                    onLectureCreated(model.getLecture_id());
                }

                @Override
                protected void onFailure(ApiException e) {
                    showCreateError(e);
                }
            });
        }
    }

    /**
     * Shared success path for all three branches. Without a local recording it opens the lecture
     * detail screen, with the second argument true only for a first creation, and for video mode
     * also opens the anchor screen; with a recording it opens the classroom with the local and mp3
     * paths. Then it sets RESULT_OK and finishes the host activity.
     */
    private void onLectureCreated(int lectureId) {
        try {
            HashMap<String, String> eventBody = new HashMap<>();
            String lectureType;
            // Same mapping as in the first-creation callback: "live_v" is reported as
            // "live_video", any other mode as "live".
            if ("live_v".equals(draft.lectureMode)) {
                lectureType = "live_video";
            } else {
                lectureType = "live";
            }
            eventBody.put("lecture_type", lectureType);
            eventBody.put("lecture_id", String.valueOf(lectureId));
            eventBody.put("fromPage", fromPage);
            if (null != draft.localUrl) {
                LectureEventReporter.reportAudioUpload(lectureId, "record");
                AnalyticsTracker.trackEvent("create_luyin_success_android", eventBody);//录音创建成功
                RecordDbUtils.getInstance().updateRelease(draft.localUrl, lectureId, lectureType);
            } else {
                AnalyticsTracker.trackEvent("create_lubo_lecture_success", eventBody);
                eventBody.put("lecture_type", lectureType);
                MTA.trackCreateLecture(eventBody);
            }
            LectureEventReporter.reportLectureCreated(lectureId, lectureType, fromPage);
            EventBus.getDefault().post(new ContentItem(1, new Bundle()));
            getActivity().setResult(Activity.RESULT_OK);
            if (TextUtils.isEmpty(draft.localUrl)) {
                LectureDetailActivity.start(getContext(), lectureId, draft.liveroomId == -1);
                if ("live_v".equals(draft.lectureMode)) {
                    LiveLectureActivity.startAsAnchor(getActivity(), lectureId);
                }
            } else {
                ClassroomActivity.startFromCreate(getActivity(), lectureId, draft.localUrl, draft.mp3Url);
            }
            creating.compareAndSet(true, false);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            creating.compareAndSet(true, false);
        }
    }

    private void showCreateError(final ApiException e) {
        // Cleared before the tip is shown so the user can retry at once; the tip itself is posted
        // to the main thread.
        creating.compareAndSet(true, false);
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                showTip(TipPopupWindow.Tip.ERROR, e.getMsg());
            }
        });
    }

    /**
     * -1 ids mean none given. fromLiveroom and startTime are replaced by readArguments and
     * initDefaultTitleAndTime; localUrl being null or not decides between the normal and the
     * recording flows after creation.
     */
    private class LectureDraft {
        String lectureType = "open_lecture";
        int liveroomId = -1;
        int channelId = -1;
        Date startTime = new Date();
        boolean needShowPay = false;
        String localUrl;
        String mp3Url;
        boolean fromLiveroom = true;
        String lectureMode = "default";
    }
}
