/*
 * Builds the form for creating a recorded (audio or video) lecture and sends the create requests.
 * Bundle arguments are copied into one mutable Data holder, which decides how the channel field
 * behaves and which payment option starts checked; radio listeners then write the lecture type and
 * mode back into it. submitCreate validates the title, channel, price and invite reward, then
 * picks one of three request chains by the liveroom and channel ids: a one-shot create,
 * create-in-channel followed by a finance update, or add-channel followed by those two. An
 * AtomicBoolean set before the first request and cleared in the callbacks blocks a second
 * submission while a chain is running. The last chosen channel is stored as JSON per user and
 * liveroom, and restored when the channel picker reports a non-empty list.
 */
package com.calvonia.lecture.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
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
import com.calvonia.base.event.ContentItem;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.channel.model.ChannelBasicListModel;
import com.calvonia.channel.model.ChannelCreatedResponseModel;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.lecture.model.FirstCreateLectureModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.GsonFactory;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.widget.dialog.PicturePreviewDialog;
import com.shifang.edu.R;
import com.util.MoneyUtil;
import com.util.ViewClickObservable;
import com.util.display.DateUtil;
import com.util.string.PriceFormatter;
import com.util.watcher.DecimalTextWatcher;
import com.widget.dialog.CustomDialog;
import com.widget.popupwindow.TipPopupWindow;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the click listener for the channel row, the sample link and the clear button. It is
 * also the channel picker's listener: the picker reports a chosen channel, and whether the user's
 * channel list is empty, which switches the form to NO_CHANNEL or restores the last channel.
 */
public class CreateRecordLectureFragment extends BaseFragment implements View.OnClickListener, ChannelPickerDialog.ChannelPickerListener {

    /**
     * 当前选择的专栏来源情况
     */
    @Keep
    public enum SelectChannelTypeEnum {
        /**
         * Chosen when liveroomId and channelId are both -1, or later when the picker reports an
         * empty list; the channel name then becomes editable text instead of a picker.
         */
        NO_CHANNEL {
            @Override
            public String toString() {
                return "NO_CHANNEL";
            }
        },
        /**
         * Chosen when a concrete channel id and a non-empty channel name are passed in; the name
         * is shown but cannot be changed.
         */
        FROM_SPECIFIC_CHANNEL {
            @Override
            public String toString() {
                return "FROM_SPECIFIC_CHANNEL";
            }
        },
        /**
         * Chosen when a liveroom exists but no channel is fixed; tapping the channel row opens the
         * picker.
         */
        CHANNEL_CAN_CHANGE {
            @Override
            public String toString() {
                return "CHANNEL_CAN_CHANGE";
            }
        }
    }

    /**
     * Gson serializes this holder into preferences in saveLastChannelInfo and reads it back in
     * restoreLastChannel, so its field names are the stored JSON keys.
     */
    @Keep
    private class Data {
        /**
         * -1 means no liveroom yet; together with channelId -1 this routes submission to
         * createLecture.
         */
        int liveroomId = -1;                 //直播间id
        /**
         * -1 means no channel and -2 means "liveroom exists, let the user pick"; only a positive
         * id sends submission straight to createLectureInChannel.
         */
        int channelId = -1;                  //专栏id
        /**
         * Controls whether the pay-channel radio button is shown and pre-checked in
         * setupPaymentOptions and onChannelSelected.
         */
        boolean needPayChannel = false;      // 专栏是否需要付费
        String channelName = null; //专栏名称
        /**
         * onPaymentTypeChecked sets this to one of pay_channel, open_lecture or pay_lecture; the
         * default open_lecture matches the free button that setupPaymentOptions checks when no
         * paid channel is needed.
         */
        String lectureType = "open_lecture"; //付费类型, 包含: 加入专栏, 免费讲座, 付费讲座
        /**
         * Holds "audio" or "video" as set by onRecordModeChecked; the callbacks map it to
         * audio_record or video_record for tracking and the detail screen.
         */
        String lectureMode = "audio";        //讲座形式:[audio, video]

        /**
         * A non-empty value hides the record-mode selector. A non-null value marks the lecture as
         * made from an existing recording in tracking, and is passed on to the detail activity.
         */
        String mp3Url;
        /**
         * Passed to RecordDbUtils.updateRelease with the new lecture id to tie the local recording
         * to it.
         */
        String localUrl;

        /**
         * Stays null only when the fragment has no arguments; in that case initDefaultTitle
         * returns before rendering the channel area.
         */
        SelectChannelTypeEnum selectChannelTypeEnum = null;
    }

    /**
     * Gives BaseFragment the container id this fragment is placed into.
     */
    public CreateRecordLectureFragment() {
        setContainerId(com.calvonia.R.id.createLectureContainer);
    }

    public static CreateRecordLectureFragment newInstance(int liveroomId, int channelId, String channelName, boolean channelPrice, String mp3Url) {
        // Delegates to the full factory with null for its fifth and sixth arguments.
        return newInstance(liveroomId, channelId, channelName, channelPrice, null, null,mp3Url);
    }

    /**
     * Writes the keys that readArguments reads back; channelPrice is stored under need_show_pay.
     */
    public static CreateRecordLectureFragment newInstance(int liveroomId, int channelId, String channelName, boolean channelPrice, String mp3Url, String localUrl,String from) {
        CreateRecordLectureFragment fragment = new CreateRecordLectureFragment();
        Bundle args = new Bundle();
        args.putInt("liveroomId", liveroomId);
        args.putString("channelName", channelName);
        args.putInt("channelId", channelId);
        args.putBoolean("need_show_pay", channelPrice);
        args.putString("mp3Url", mp3Url);
        args.putString("localUrl",localUrl);
        args.putString("from",from);
        fragment.setArguments(args);
        return fragment;
    }

    ScrollView scrollView;

    ConstraintLayout channelSelectLayout;
    EditText titleEditText;
    TextView wordCountTextView;
    RadioGroup lectureTypeGroup;
    TextView sampleButton;
    ImageView cleanAllButton;

    EditText channelNameEditText;
    ImageView channelEditIcon;

    RadioGroup recordTypeGroup;
    TextView recordTypeLabel;
    RadioButton audioRecordButton; //音频
    RadioButton videoRecordButton; //视频
    RadioButton payChannelButton; //付费专栏
    RadioButton freeLectureButton; //免费讲座
    RadioButton paymentLectureButton; //付费讲座
    LinearLayout paymentContainer;
    EditText priceEditText;
    SwitchCompat inviteRewardSwitch;
    EditText inviteRewardEditText;
    TextView createLectureButton;
    LinearLayout recordContainer;

    /**
     * The one piece of form state that the listeners, the validation, the request callbacks and
     * the preference persistence all share.
     */
    private Data lectureData = new Data();
    /**
     * submitCreate sets this after validation passes, and the success or failure callbacks clear
     * it; while it is true a further submit only shows a wait tip.
     */
    private AtomicBoolean isCreating = new AtomicBoolean(false);
    /**
     * Added to every tracking map and passed to reportLectureCreated.
     */
    private String fromPage;// 标记从那个页面过来的

    @Override
    public void onClick(View v) {
        // The channel row and the channel name field both lead to onChannelSelectClick, whose
        // effect depends on the current SelectChannelTypeEnum.
        switch (v.getId()) {
            case com.calvonia.R.id.cl_select_channel:
            case R.id.et_create_record_lecture:
                onChannelSelectClick();
                break;

            case com.calvonia.R.id.sampleButton:
                showExampleImages();
                break;

            case R.id.btn_clean_all:
                clearTitle();
                break;

            case com.calvonia.R.id.createLectureButton:
                submitCreate();
                break;

            default:
                break;
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
    private void initViews(View view) {
        scrollView = view.findViewById(com.calvonia.R.id.scrollView);
        channelSelectLayout = view.findViewById(com.calvonia.R.id.cl_select_channel);
        channelSelectLayout.setOnClickListener(this);
        sampleButton = view.findViewById(com.calvonia.R.id.sampleButton);
        sampleButton.setOnClickListener(this);
        channelNameEditText = view.findViewById(R.id.et_create_record_lecture);
        channelNameEditText.setOnClickListener(this);
        channelEditIcon = view.findViewById(R.id.iv_create_record_edit);
        recordTypeGroup = view.findViewById(com.calvonia.R.id.rg_record_type);
        recordTypeLabel = view.findViewById(com.calvonia.R.id.tv_record_type);
        audioRecordButton = view.findViewById(com.calvonia.R.id.rb_audio_record);
        // Both record-mode buttons share onRecordModeChecked, which ignores the unchecked half of
        // each RadioGroup toggle.
        audioRecordButton.setOnCheckedChangeListener((button, checked) -> onRecordModeChecked(audioRecordButton, checked));
        videoRecordButton = view.findViewById(com.calvonia.R.id.rb_video_record);
        videoRecordButton.setOnCheckedChangeListener((button, checked) -> onRecordModeChecked(videoRecordButton, checked));
        recordContainer = view.findViewById(com.calvonia.R.id.ll_create_record);
        titleEditText = view.findViewById(com.calvonia.R.id.lectureTitleEditText);
        // Focus changes show or hide the clear button; the touch handler lets the title field
        // scroll on its own inside the ScrollView.
        titleEditText.setOnFocusChangeListener(this::onTitleFocusChanged);
        titleEditText.setOnTouchListener(this::onTitleTouch);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTitleTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        wordCountTextView = view.findViewById(com.calvonia.R.id.numberOfWordsTextView);
        lectureTypeGroup = view.findViewById(com.calvonia.R.id.lectureTypeRadioGroup);
        cleanAllButton = view.findViewById(R.id.btn_clean_all);
        cleanAllButton.setOnClickListener(this);
        payChannelButton = view.findViewById(com.calvonia.R.id.payChannelLectureRadioButton);
        freeLectureButton = view.findViewById(com.calvonia.R.id.freeLectureRadioButton);
        paymentLectureButton = view.findViewById(com.calvonia.R.id.paymentLectureRadioButton);
        paymentContainer = view.findViewById(com.calvonia.R.id.paymentLectureContainer);
        priceEditText = view.findViewById(com.calvonia.R.id.paymentLecturePriceEditText);
        inviteRewardSwitch = view.findViewById(com.calvonia.R.id.paymentLectureInviteRewardSwitch);
        // This listener reads inviteRewardEditText, which is assigned just below; it only runs on
        // later toggles, so the field is set by then.
        inviteRewardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                inviteRewardEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        inviteRewardEditText = view.findViewById(com.calvonia.R.id.paymentLectureInviteRewardEditText);
        // The create button is not given this fragment as its click listener. Its clicks go
        // through the observable below, where throttleFirst passes the first click and drops the
        // rest for 1200 ms, so taps at 0, 500 and 1300 ms submit twice.
        createLectureButton = view.findViewById(com.calvonia.R.id.createLectureButton);
        // 防止重复点击创建按钮
        Observable.create(new ViewClickObservable(createLectureButton)).throttleFirst(1200L, TimeUnit.MILLISECONDS).subscribe(clickedView -> {
            submitCreate();
        });
        // Each payment button passes itself to onPaymentTypeChecked, which acts only on the button
        // that became checked.
        payChannelButton.setOnCheckedChangeListener((button, checked) -> onPaymentTypeChecked(payChannelButton, checked));
        freeLectureButton.setOnCheckedChangeListener((button, checked) -> onPaymentTypeChecked(freeLectureButton, checked));
        paymentLectureButton.setOnCheckedChangeListener((button, checked) -> onPaymentTypeChecked(paymentLectureButton, checked));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard closed when the form opens, even though the title field is
        // filled in.
        if(getActivity()!=null&&getActivity().getWindow()!=null){
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // readArguments must run before setupPaymentOptions, which reads needPayChannel, and
        // before initDefaultTitle, which reads selectChannelTypeEnum; initViews must run before
        // both because they touch the views.
        readArguments(); //对传入的参数解析一下
        View view = inflater.inflate(com.calvonia.R.layout.fragment_create_record_lecture, container, false);
        initViews(view);
        setupPaymentOptions(); //设置付费选项
        initDefaultTitle();
        return view;
    }

    void initDefaultTitle() {
        String defaultTitle = buildDefaultTitle();
        // Setting the text fires onTitleTextChanged, which shows the clear button for non-empty
        // text and updates the counter; the next line hides the button again until the title gains
        // focus.
        titleEditText.setText(defaultTitle);
        cleanAllButton.setVisibility(View.INVISIBLE);
        // A null type means no arguments were read, so the channel area and the record-mode
        // selector keep their layout defaults.
        if (lectureData.selectChannelTypeEnum == null) {
            return;
        }
        updateChannelState();
        // The mode selector appears only when no mp3Url was given; otherwise lectureMode keeps its
        // default of audio.
        if (lectureData.mp3Url != null && !lectureData.mp3Url.isEmpty()) {
            recordTypeLabel.setVisibility(View.GONE);
            recordTypeGroup.setVisibility(View.GONE);
        } else {
            recordTypeLabel.setVisibility(View.VISIBLE);
            recordTypeGroup.setVisibility(View.VISIBLE);
        }
    }

    @NotNull
    private String buildDefaultTitle() {
        // The title is the account nickname plus the current time in pattern M月d日 HH:mm, which
        // gives the month and day without leading zeros and a 24-hour time.
        return AppCache.getAccount().getNickname() + " 在 " + DateUtil.formatNow("M月d日 HH:mm") + " 的录播课";
    }

    void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to -1, false and null, which is the same state that a
            // first-time creation passes in explicitly.
            lectureData.liveroomId = args.getInt("liveroomId", -1);
            lectureData.channelId = args.getInt("channelId", -1);
            lectureData.needPayChannel = args.getBoolean("need_show_pay", false);
            lectureData.channelName = args.getString("channelName", null);
            lectureData.mp3Url = args.getString("mp3Url");
            lectureData.localUrl = args.getString("localUrl");
            // The chain below is checked in order. liveroomId and channelId both -1 gives
            // NO_CHANNEL; a liveroom with channelId -2 or -1 gives CHANNEL_CAN_CHANGE; otherwise a
            // non-empty channel name gives FROM_SPECIFIC_CHANNEL, and anything left over gives
            // CHANNEL_CAN_CHANGE. For example, liveroom 7 with channel 12 and a name is fixed,
            // while liveroom 7 with channel 12 and no name can change.
            fromPage = args.getString("from");
            //枚举判断当前限制情况
            if (lectureData.liveroomId == -1 && lectureData.channelId == -1) {
                //直播间id为-1, 专栏id为-1, 表示为用户的第一个专栏, 需要新建专栏
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.NO_CHANNEL;
            } else if (lectureData.liveroomId != -1 && lectureData.channelId == -2) {
                //直播间id存在且专栏id为-2
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.CHANNEL_CAN_CHANGE;
            } else if (lectureData.liveroomId != -1 && lectureData.channelId == -1) {
                //直播间存在且没有专栏,不影响 "选择专栏" 操作
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.CHANNEL_CAN_CHANGE;
            } else if (lectureData.channelName != null && !lectureData.channelName.isEmpty()) {
                // 从特定专栏进入, 专栏名不可更改
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.FROM_SPECIFIC_CHANNEL;
            } else {
                //其他情况
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.CHANNEL_CAN_CHANGE;
            }
        }
    }

    /**
     * 根据专栏来源情况渲染专栏区域
     */
    private void updateChannelState() {
        // Renders the channel area from the type. NO_CHANNEL makes the field editable with a
        // default name, CHANNEL_CAN_CHANGE turns it into a read-only picker trigger, and
        // FROM_SPECIFIC_CHANNEL greys it out with the given name.
        switch (lectureData.selectChannelTypeEnum) {
            //第一次创建专栏时
            case NO_CHANNEL:
                enableChannelInput();
                // The row stops taking clicks, so only a tap on the field itself reaches
                // onChannelSelectClick, which then focuses the field for editing.
                channelSelectLayout.setClickable(false);
                // Fills in the default name "<nickname> 的第一个专栏"; submitCreate later sends whatever
                // text the field holds as the channel title.
                channelNameEditText.setText(AppCache.getAccount().nickname+" 的第一个专栏");
                //专栏名是可编辑状态
                channelEditIcon.setVisibility(View.VISIBLE);
                channelEditIcon.setImageResource(com.calvonia.R.drawable.ic_create_record_edit_channel_name);
                // The picker is created here as well, so its later onEmptyChanged report can still
                // switch the state.
                ensureChannelPicker();
                break;
            //所有专栏
            case CHANNEL_CAN_CHANGE:
                enableChannelInput();
                channelNameEditText.setClickable(false);
                channelNameEditText.setFocusable(false);
                // submitCreate compares the field text with this placeholder string to detect that
                // no channel was picked.
                channelNameEditText.setText(com.calvonia.R.string.click_to_select_channel);
                //箭头向右  选择专栏
                channelEditIcon.setVisibility(View.VISIBLE);
                channelEditIcon.setImageResource(com.calvonia.R.drawable.ic_channel_arrow);
                ensureChannelPicker();
                break;
            //从特定专栏创建讲座时 , 专栏名固定不能更改
            case FROM_SPECIFIC_CHANNEL:
                channelNameEditText.setText(lectureData.channelName);
                disableChannelInput();
                // With no icon, and the field disabled, onChannelSelectClick has no branch for
                // this type, so the name stays fixed.
                channelEditIcon.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }


    /**
     * Builds the same key as saveLastChannelInfo: user id, then the constant text, then
     * liveroomId. For example, user 42 in liveroom 7 reads "42lecture_last_channel_info7".
     */
    private void restoreLastChannel() {
        String lastUid = "" + AppCache.getAccount().getId();
        String jsonStr = PreferenceHelper.getString(lastUid + "lecture_last_channel_info" + lectureData.liveroomId, "");

        // The saved channel is applied only when the caller did not fix one (channelId -1 or -2).
        // Otherwise, or when nothing is stored, the picker is asked to select its first channel.
        if (!TextUtils.isEmpty(jsonStr) && (lectureData.channelId == -1 || lectureData.channelId == -2)) { //上次已选专栏
            Data restoreData = GsonFactory.createGson().fromJson(jsonStr, Data.class);
            if (restoreData == null) {
                return;
            }
            lectureData.channelName = restoreData.channelName;
            lectureData.channelId = restoreData.channelId;

            channelNameEditText.setText(lectureData.channelName);

            //是否需要付费专栏
            lectureData.needPayChannel = restoreData.needPayChannel;
            // Keeps the picker's highlighted row in step with the restored channel.
            if (channelPicker != null) {
                channelPicker.setSelectedChannelId(restoreData.channelId);
            }
            // Runs again so that the pay-channel button's visibility and the checked payment type
            // follow the restored needPayChannel.
            setupPaymentOptions();
        } else if (channelPicker != null) {
            List<ChannelBasicListModel.ChannelsBean> channels = channelPicker.getChannels();
            if (channels != null && channels.size() > 0) { //默认选择列表第一个
                channelPicker.selectChannel(0);
            }
        }
    }

    private void enableChannelInput() {
        channelNameEditText.setEnabled(true);
        channelNameEditText.setAlpha(1f);
    }

    private void disableChannelInput() {
        channelNameEditText.setEnabled(false);
        channelNameEditText.setAlpha(0.5f);
    }

    private ChannelPickerDialog channelPicker;

    /**
     * Creates the picker at most once and binds it to the liveroomId held at that moment; later
     * calls reuse it.
     */
    private void ensureChannelPicker() {
        if (channelPicker != null) {
            return;
        }
        channelPicker = new ChannelPickerDialog(this, lectureData.liveroomId);
        channelPicker.setListener(this);
    }

    /**
     * Copies the chosen channel into lectureData and the field. A channel with price > 0 (for
     * example 990) shows and checks the pay-channel button, so onPaymentTypeChecked sets
     * pay_channel; a free channel hides it and checks the free button.
     */
    @Override
    public void onChannelSelected(ChannelBasicListModel.ChannelsBean channelBean, int position) {
        if (channelBean == null) {
            return;
        }
        lectureData.channelName = channelBean.getTitle();
        lectureData.channelId = channelBean.getId(); // 选择了一个已有专栏
        channelNameEditText.setText(lectureData.channelName);
        if (channelBean.getPrice() > 0) {
            payChannelButton.setVisibility(View.VISIBLE);
            payChannelButton.setChecked(true);
        } else {
            payChannelButton.setVisibility(View.GONE);
            freeLectureButton.setChecked(true);
        }
        lectureData.needPayChannel = channelBean.getPrice() > 0 ? true : false;
    }

    /**
     * An empty channel list forces NO_CHANNEL and re-renders, so the field becomes an editable
     * first-channel name; a non-empty list restores the last-used channel or picks the first one.
     */
    @Override
    public void onEmptyChanged(boolean isEmpty) {
        if (isEmpty) {
            if (isEmpty && lectureData.selectChannelTypeEnum != SelectChannelTypeEnum.NO_CHANNEL) {
                lectureData.selectChannelTypeEnum = SelectChannelTypeEnum.NO_CHANNEL;
            }
            updateChannelState();
        } else {
            //进入创建录播课默认跳转至最近一个专栏
            restoreLastChannel();
        }
    }

    /**
     * Shows the two example drawables in a preview dialog with an empty title.
     */
    void showExampleImages() {
        ArrayList<Integer> images = new ArrayList<Integer>();
        images.add(com.calvonia.R.drawable.createlecture_example_record1);
        images.add(com.calvonia.R.drawable.createlecture_example_record2);
        new PicturePreviewDialog(getContext(), "", images).show();
    }

    /**
     * NO_CHANNEL turns the name field into a focused, editable input; CHANNEL_CAN_CHANGE opens the
     * picker, creating it if needed; FROM_SPECIFIC_CHANNEL does nothing.
     */
    void onChannelSelectClick() {
        switch (lectureData.selectChannelTypeEnum) {
            case NO_CHANNEL:
                channelNameEditText.setFocusable(true);
                channelNameEditText.setFocusableInTouchMode(true);
                channelNameEditText.requestFocus();
                break;

            case CHANNEL_CAN_CHANGE:
                if (channelPicker == null) {
                    ensureChannelPicker();
                }
                channelPicker.show();
                break;

            default:
                break;
        }
    }

    /**
     * Attaches the decimal price watcher, then checks the default payment button.
     * onPaymentTypeChecked is also called directly, because setChecked on a button that is already
     * checked does not fire its listener, and the price and reward fields would otherwise stay
     * unsynced.
     */
    void setupPaymentOptions() {
        priceEditText.addTextChangedListener(new DecimalTextWatcher(priceEditText, 5, 2));

        if (lectureData.needPayChannel) { //需要付费专栏
            payChannelButton.setVisibility(View.VISIBLE);
            payChannelButton.setChecked(true);
            onPaymentTypeChecked(payChannelButton, true);
        } else {
            payChannelButton.setVisibility(View.GONE);
            //默认免费讲座
            freeLectureButton.setChecked(true);
            onPaymentTypeChecked(freeLectureButton, true);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the form scrolls back to the top.
        if (!hidden) { //onFragmentShow
            scrollView.scrollTo(0, 0);
        }
    }

    private CustomDialog tipDialog;

    /**
     * Builds the dialog once and reuses it. It cannot be dismissed from outside, so the user must
     * pick a button: the negative one switches back to audio, while the positive one just closes
     * the dialog and keeps video.
     */
    private void showVideoRecordWarning() {
        if (tipDialog == null) {
            CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setContent("视频录播课请到电脑端讲师后台上传视频\n网址：https://admin.teaching.example/");
            builder.setCancelableAndOutside(false);
            builder.setNegativeText("取消");
            builder.setPositiveText("继续创建");
            builder.setNegativeListener(new CustomDialog.ButtonClickListener() {
                @Override
                public void onClick(CustomDialog dialog, String btnText) {
                    if (null != audioRecordButton && null != videoRecordButton) {
                        audioRecordButton.setChecked(true);
                        videoRecordButton.setChecked(false);
                        lectureData.lectureMode = "audio";
                    }
                }
            });
            tipDialog = new CustomDialog(builder);
        }
        tipDialog.show();
    }

    /**
     * 讲座类型监听
     */
    void onPaymentTypeChecked(RadioButton button, boolean checked) {
        if (!checked) {
            return;
        }

        animateSlide(48, paymentContainer);

        if (button.getId() == com.calvonia.R.id.paymentLectureRadioButton) {
            priceEditText.setVisibility(View.VISIBLE);
            inviteRewardSwitch.setVisibility(View.VISIBLE);
            // Only the paid-lecture choice adds fields near the bottom, so only it scrolls them
            // into view.
            scrollToBottom();
        } else {
            priceEditText.setVisibility(View.GONE);
            inviteRewardSwitch.setVisibility(View.GONE);
            inviteRewardEditText.setVisibility(View.GONE);
            inviteRewardSwitch.setChecked(false);
        }

        if (button == payChannelButton) {
            lectureData.lectureType = "pay_channel";
        }
        if (button == freeLectureButton) {
            lectureData.lectureType = "open_lecture";
        }
        if (button == paymentLectureButton) {
            lectureData.lectureType = "pay_lecture";
        }
    }

    /**
     * Runs only for the button that became checked; choosing video also shows the warning dialog,
     * whose negative button reverts the choice to audio.
     */
    void onRecordModeChecked(RadioButton button, boolean checked) {
        if (!checked) {
            return;
        }

        if (button == audioRecordButton) {
            lectureData.lectureMode = "audio";
        } else if (button == videoRecordButton) {
            lectureData.lectureMode = "video";
            showVideoRecordWarning();
        }
    }

    /**
     * The delayed task reads the bottom of the ScrollView's first child 550 ms later, after the
     * visibility changes made by the caller.
     */
    private void scrollToBottom() {
        if (scrollView != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getBottom());
                }
            }, 550);
        }
    }

    /**
     * The text change fires onTitleTextChanged, which hides the clear button and sets the counter
     * to 0/40.
     */
    void clearTitle() {
        titleEditText.setText("");
    }

    /**
     * The null check covers focus events that could arrive before initViews has assigned the
     * button.
     */
    void onTitleFocusChanged(View view, boolean hasFocus) {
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
     * While the title has focus, the parent ScrollView is told not to intercept touches, so a
     * multi-line title can scroll itself; the block is lifted on ACTION_UP. Returning false leaves
     * normal EditText handling in place.
     */
    boolean onTitleTouch(View view, MotionEvent event) {
        if (titleEditText.hasFocus()) {
            view.getParent().requestDisallowInterceptTouchEvent(true);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }

    /**
     * A newline is stripped by setting the cleaned text, which re-enters this method and updates
     * the counter, so the early return avoids a second update. For example, "ab\ncd" becomes
     * "abcd" with the cursor at 4 and the counter showing 4/40. The 40 is only displayed here, not
     * enforced.
     */
    void onTitleTextChanged(CharSequence s) {
        if (s.toString().contains("\n")) {
            String newS = s.toString().replaceAll("\n", "");
            titleEditText.setText(newS);
            titleEditText.setSelection(newS.length());
            return;
        }
        if (s.length() == 0) {
            cleanAllButton.setVisibility(View.INVISIBLE);
        } else {
            cleanAllButton.setVisibility(View.VISIBLE);
        }
        String word = s.length() + "/40";
        wordCountTextView.setText(word);
    }

    /**
     * 提交创建讲座
     */

    void submitCreate() {
        final Context context = getContext();
        // Tracking happens before the guards, so taps that are rejected are counted too.
        MTA.trackCreateLectureStart("record");

        hideKeyboard(priceEditText);
        if (isCreating.get()) {
            showTip(TipPopupWindow.Tip.WARNING, "正在努力创建课程，请稍后...");
            return;
        }

        //首先检查需要监测的值  标题,专栏,价格,邀请分成
        final String title = titleEditText.getText().toString().trim();

        if (TextUtils.isEmpty(title)) {
            showTip(TipPopupWindow.Tip.WARNING, "标题不能为空");
            return;
        }

        // CHANNEL_CAN_CHANGE falls through into the NO_CHANNEL empty-name check after its
        // placeholder check; FROM_SPECIFIC_CHANNEL skips both.
        switch (lectureData.selectChannelTypeEnum) {
            case CHANNEL_CAN_CHANGE:
                String resultStr = context.getResources().getString(com.calvonia.R.string.click_to_select_channel);
                if (resultStr.equals(channelNameEditText.getText().toString())) {
                    showTip(TipPopupWindow.Tip.WARNING, "请选择专栏");
                    return;
                }

            case NO_CHANNEL:
                //检查专栏名称是否为空
                if (TextUtils.isEmpty(channelNameEditText.getText())) {
                    showTip(TipPopupWindow.Tip.WARNING, "专栏名字不能为空");
                    return;
                }
                break;

            default:
                break;
        }

        final String priceText = priceEditText.getText().toString().trim();
        // The 2000000 limit matches the 20000-yuan message, so price is in fen. For example,
        // "20000" gives 2000000 and passes, while "20000.01" gives 2000001 and is rejected.
        final int price = MoneyUtil.yuanToFen(priceText);
        // Parsed for every lecture type but validated only for paid lectures with the switch on,
        // where it must be between 1 and 49.
        final int resellPercent = PriceFormatter.parseInt(inviteRewardEditText.getText().toString().trim());

        if ("pay_lecture".equals(lectureData.lectureType)) { // 付费讲座
            if (TextUtils.isEmpty(priceText)) {
                showTip(TipPopupWindow.Tip.WARNING, "付费课程必须设置价格");
                return;
            }
            if (price == 0) {
                showTip(TipPopupWindow.Tip.WARNING, "价格不能为0元");
                return;
            }
            if (price > 2000000) {
                showTip(TipPopupWindow.Tip.WARNING, "价格不能超过20000元");
                return;
            }

            if (inviteRewardSwitch.isChecked()) {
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

        // Set only after every check has passed, so a rejected form never blocks a later attempt.
        isCreating.compareAndSet(false, true);

        //创建讲座
        final ApiService.CreateLectureParams params = new ApiService.CreateLectureParams();
        params.liveroom_id = lectureData.liveroomId;
        params.channel_id = lectureData.channelId;

        params.lecture_type = lectureData.lectureType;
        params.name = title;
        params.price = price;
        params.resell_enabled = inviteRewardSwitch.isChecked();
        params.resell_percent = resellPercent;
        // nedd_pay_channel is only ever set to true here, when the pay-channel button is checked.
        if (payChannelButton.isChecked()) {
            params.nedd_pay_channel = true;
        }
        params.lecture_mode = lectureData.lectureMode;

        // The title comes from the field, so in NO_CHANNEL it is the user's edited name, and it is
        // also what gets saved as the last channel.
        lectureData.channelName = channelNameEditText.getText().toString();
        params.channel.title = lectureData.channelName;

        // For example, ids -1/-1 create the liveroom, channel and lecture in one call; liveroom 7
        // with channel 12 goes straight to createLectureInChannel; liveroom 7 with channel -1 or
        // -2 first adds a channel.
        if (params.liveroom_id == -1 && params.channel_id == -1) { // 第一次创建，直播间不存在
            createLecture(params);
        } else if (params.channel_id > 0) { // 直播间、专栏都存在
            createLectureInChannel(params);
        } else { // 直播间存在，专栏不存在
            createChannelThenLecture(params);
        }
    }

    /**
     * 首次建课,请求这个接口
     */
    private void createLecture(final ApiService.CreateLectureParams params) {
        ApiService.getInstance()
                .createLectureWithStart(params, DateUtil.nowIsoString())
                .subscribe(new ToastDialogObserver<FirstCreateLectureModel>(getContext(), false) {
                    @Override
                    protected void onResult(FirstCreateLectureModel model) {
                        // A null model returns without clearing isCreating.
                        if (model == null) {
                            return;
                        }
                        final int lectureId = model.getLecture_id();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("type", "liveRoom");
                        map.put("lecture_type", params.lecture_mode.equals("audio") ? "audio_record" : "video_record");
                        map.put("liveroom_id", model.getLiveroom_id() + "");
                        map.put("fromPage", fromPage);
                        if (lectureData.mp3Url != null) {
                            map.put("no_luyin_type", "yes");
                            AnalyticsTracker.trackEvent("luyin_create_liveroom_andriod", map);
                            // Links the local recording to the new lecture id.
                            RecordDbUtils.getInstance().updateRelease(lectureData.localUrl, lectureId, "record");

                        } else {
                            // 正常创建直播间
                            map.put("no_luyin_type", "no");
                            AnalyticsTracker.trackEvent("luyin_create_liveroom_andriod", map);
                            map.put("lecture_type", "record");
                            MTA.trackCreateLecture(map);
                        }

                        MTA.trackCreateLiveroom(model.getLiveroom_id(), "record", lectureData.localUrl != null);
                        openLectureDetail(CreateRecordLectureFragment.this.getContext(), lectureId,
                                params.lecture_mode.equals("audio") ? "audio_record" : "video_record", true);

                        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueSlot(1541, model.getLiveroom_id()));

                        isCreating.compareAndSet(true, false);
                        // 数据缓存下,为下次进入默认选取做准备
                        lectureData.channelId = model.getChannel_id();
                        lectureData.liveroomId = model.getLiveroom_id();
                        saveLastChannelInfo(lectureData);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        isCreating.compareAndSet(true, false);
                        showTip(TipPopupWindow.Tip.ERROR, e.getMsg());
                    }
                });
    }

    /**
     * 没有专栏的情况,创建专栏,拿到专栏id之后再创建讲座
     */
    private void createChannelThenLecture(final ApiService.CreateLectureParams params) {
        ApiService.ChannelDetail channelDetail = new ApiService.ChannelDetail();
        channelDetail.name = params.channel.title;
        channelDetail.type = 10;
        channelDetail.channelId = params.liveroom_id;
        Map<String, Object> map = new HashMap<>();
        map.put("name", params.channel.title);
        map.put("expected_lectures", 10);
        ApiService.getInstance()
                .addChannel(params.liveroom_id, map)
                .subscribe(new ToastDialogObserver<Map>(getContext(), false) {
                    @Override
                    protected void onResult(Map map) {
                        // The response is an untyped Map, so Gson gives the number as a Double;
                        // for example, 345.0 becomes channel id 345.
                        params.channel_id = ((Double) map.get("channel_id")).intValue();
                        lectureData.channelId = params.channel_id;
                        createLectureInChannel(params);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        isCreating.compareAndSet(true, false);
                        showTip(TipPopupWindow.Tip.ERROR, e.getMsg());
                    }
                });
    }

    /**
     * createChannelThenLecture 的 followWork,创建讲座的同时更改讲座信息
     */
    private void createLectureInChannel(final ApiService.CreateLectureParams params) {
        ApiService.ChannelLectureParams channelParams = new ApiService.ChannelLectureParams();
        channelParams.liveroomId = params.liveroom_id;
        channelParams.channelId = params.channel_id;
        channelParams.title = params.name;
        channelParams.lectureMode = params.lecture_mode;
        channelParams.startTime = DateUtil.nowIsoString();
        ApiService.getInstance()
                .createLectureWithParams(channelParams)
                .subscribe(new ToastDialogObserver<ChannelCreatedResponseModel>(getContext(), false) {
                    @Override
                    protected void onResult(ChannelCreatedResponseModel model) {
                        //完成创建操作后缓存专栏信息
                        saveLastChannelInfo(lectureData);
                        if (model == null) {
                            return;
                        }
                        updateLectureOptions(params, model.getLecture().getId());
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        isCreating.compareAndSet(true, false);
                        // A 403 here gets a fixed message asking the user to reselect the channel.
                        if (e.getCode() == 403) {
                            showTip(TipPopupWindow.Tip.ERROR, "创建课程失败，专栏已经被删除，请重新选择专栏！");
                        } else {
                            showTip(TipPopupWindow.Tip.ERROR, e.getMsg());
                        }
                    }
                });
    }

    // 以json形式保存上次选择的专栏信息
    private void saveLastChannelInfo(Data data) {
        String lastUid = "" + AppCache.getAccount().getId();
        PreferenceHelper.putString(lastUid + "lecture_last_channel_info" + lectureData.liveroomId,
                GsonFactory.createGson().toJson(data));
    }

    /**
     * createLectureInChannel 的follow work, 更改讲座创建之后的付费设置
     */
    private void updateLectureOptions(final ApiService.CreateLectureParams params, final int liveroomId) {
        ApiService.MoneySettings settings = new ApiService.MoneySettings();
        if (params.price > 0) {
            settings.paid = true;
            settings.price = params.price;
        }
        if (params.resell_enabled) {
            settings.resellPercent = params.resell_percent;
        }
        settings.lectureId = liveroomId;
        settings.resellEnabled = params.resell_enabled;
        settings.needPayChannel = params.nedd_pay_channel;
        ApiService.getInstance()
                .updateLectureFinance(settings)
                .subscribe(new ToastDialogObserver<Object>(getContext(), false) {
                    @Override
                    protected void onResult(Object result) {
                        // Opens the detail screen with needPay false; isCreating is cleared only
                        // after this call returns.
                        openLectureDetail(CreateRecordLectureFragment.this.getContext(), liveroomId,
                                params.lecture_mode.equals("audio") ? "audio_record" : "video_record", false);

                        isCreating.compareAndSet(true, false);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        isCreating.compareAndSet(true, false);
                        showTip(TipPopupWindow.Tip.ERROR, e.getMsg());
                    }
                });
    }

    /**
     * Tracks a recording-based lecture (non-null mp3Url) or a plain recorded lecture and reports
     * the creation. Then, if the activity is still attached, it sets RESULT_OK, starts the detail
     * activity and finishes the current one.
     */
    private void openLectureDetail(Context context, int lectureId, String lectureModel, boolean needPay) {
        HashMap<String, String> map = new HashMap<>();
        map.put("lecture_type", lectureModel);
        map.put("lecture_id", String.valueOf(lectureId));
        map.put("fromPage", fromPage);
        if (lectureData.mp3Url != null) {
            LectureEventReporter.reportAudioUpload(lectureId, "record");
            AnalyticsTracker.trackEvent("create_luyin_success_android", map);
            // Links the local recording to the lecture id.
            RecordDbUtils.getInstance().updateRelease(lectureData.localUrl, lectureId, "record");
        } else {
            AnalyticsTracker.trackEvent("create_lubo_lecture_success", map);
            map.put("lecture_type", "record");
            MTA.trackCreateLecture(map);
        }

        LectureEventReporter.reportLectureCreated(lectureId, lectureModel.equals("audio_record") ? "audio" : "video", fromPage);
        org.greenrobot.eventbus.EventBus.getDefault().post(new ContentItem(1, new Bundle()));

        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            RecordLectureDetailActivity.start(context, lectureId, lectureData.mp3Url, null, needPay);
            getActivity().finish();
        }
    }

    /**
     * Does nothing until the picker exists.
     */
    public void refreshChannelPicker(int channelId) {
        if (channelPicker == null) {
            return;
        }
        channelPicker.refresh(channelId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 carries the id of a newly made channel, which is passed to
        // refreshChannelPicker.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) { //选择专栏后刷新列表
            // If the extra is missing, the picker is refreshed with -1.
            int channeId = data.getIntExtra("channel_id", -1);
            refreshChannelPicker(channeId);
        }
    }


}
