/*
 * Form screen that creates a channel and hands its id back to the caller. The startForResult
 * methods launch it with liveRoomId and isJump extras, and initViews wires the title, type radios,
 * price, reward switch and buttons. The radio listener keeps channelType, which the submit handler
 * reads to decide which checks and request parameters apply. A valid submit calls
 * ApiService.addChannel. On success it returns channel_id, optionally opens ChannelDetailActivity,
 * reports the event and finishes. creatingFlag rejects taps while a request is in flight.
 */
package com.calvonia.channel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.util.MoneyUtil;
import com.util.display.DateUtil;
import com.util.watcher.DecimalTextWatcher;
import com.util.string.PriceFormatter;
import com.widget.popupwindow.TipPopupWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CreateChannelActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_channel);
        initViews();
        // Focus is requested on the container only after initViews has found it and set the
        // default title.
        createChannelLayout.requestFocus();
    }

    Button createChannelButton;

    EditText paymentChannelInviteRewardEditText;
    LinearLayout paymentChannelContainer;
    EditText titleEditText;
    RadioGroup channelTypeRadioGroup;
    RadioButton freeChannelRadioButton;
    RadioButton paymentChannelRadioButton;
    EditText paymentChannelPriceEditText;
    SwitchCompat paymentChannelInviteRewardSwitch;
    LinearLayout createChannelLayout;
    TextView numberOfWordsTextView;

    /**
     * Read from the intent in initDefaultTitleAndExtras; it is 0 when the caller passed no extra.
     */
    private int liveRoomId;
    /**
     * Set just before the create request and cleared when the request succeeds or fails, so a
     * second tap meanwhile only shows a warning.
     */
    private AtomicBoolean creatingFlag = new AtomicBoolean(false);
    /**
     * Either "open_channel" or "pay_channel", switched by the radio listener; only "pay_channel"
     * makes submit validate and send price and reward.
     */
    private String channelType = "open_channel";
    /**
     * When true, a successful create also opens the new channel's detail page before finishing.
     */
    private boolean isJump = true;
    ImageButton cleanAllButton;

    /**
     * The request code is fixed at 2 here. The tracker extra carries the fragment's own name for
     * BaseFragment, or its class name otherwise.
     */
    public static void startForResult(Fragment fragment, int liveRoomId, boolean isJump) {
        Intent intent = new Intent(fragment.getContext(), CreateChannelActivity.class);
        intent.putExtra("liveRoomId", liveRoomId);
        intent.putExtra("isJump", isJump);
        if (fragment instanceof BaseFragment) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseFragment) fragment).getFragmentName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", fragment.getClass().getSimpleName());
        }
        fragment.startActivityForResult(intent, 2);
    }

    public static void startForResult(Activity context, int liveRoomId, boolean isJump) {
        startForResult(context, liveRoomId, isJump, 2);
    }

    /**
     * returnCode is the request code the caller's onActivityResult will receive; the
     * two-argument-less overload passes 2.
     */
    public static void startForResult(Activity context, int liveRoomId, boolean isJump, int returnCode) {
        Intent intent = new Intent(context, CreateChannelActivity.class);
        intent.putExtra("liveRoomId", liveRoomId);
        intent.putExtra("isJump", isJump);
        if (context instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) context).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        context.startActivityForResult(intent, returnCode);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        titleEditText = findView(R.id.channelTitleEditText);
        titleEditText.setOnTouchListener(this::onTitleTouch);
        titleEditText.addTextChangedListener(new TextWatcher() {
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
        // The clear button follows focus alone, so it shows even when a focused title is empty.
        titleEditText.setOnFocusChangeListener((view, hasFoucs) -> updateCleanButton(hasFoucs));

        freeChannelRadioButton = findView(R.id.freeChannelRadioButton);
        // Both radios and the reward switch route to one handler, passing the view itself so the
        // handler can branch on its id.
        freeChannelRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> OnCheckedChangeListener(freeChannelRadioButton, isChecked));

        paymentChannelRadioButton = findView(R.id.paymentChannelRadioButton);
        paymentChannelRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> OnCheckedChangeListener(paymentChannelRadioButton, isChecked));

        numberOfWordsTextView = findView(R.id.numberOfWordsTextView);

        numberOfWordsTextView = findView(R.id.numberOfWordsTextView);

        // This id comes from com.shifang.edu.R rather than the app's R, and onClick compares
        // against the same id.
        cleanAllButton = findView(com.shifang.edu.R.id.btn_clean_all);
        cleanAllButton.setOnClickListener(this);


        paymentChannelPriceEditText = findView(R.id.paymentChannelPriceEditText);
        paymentChannelInviteRewardSwitch = findView(R.id.paymentChannelInviteRewardSwitch);
        paymentChannelInviteRewardSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> OnCheckedChangeListener(paymentChannelInviteRewardSwitch, isChecked));

        paymentChannelInviteRewardEditText = findView(R.id.paymentChannelInviteRewardEditText);

        paymentChannelContainer = findView(R.id.paymentChannelContainer);
        channelTypeRadioGroup = findView(R.id.ChannelTypeRadioGroup);


        createChannelButton = findView(R.id.createChannelButton);
        createChannelButton.setOnClickListener(this);

        createChannelLayout = findView(R.id.ll_create_channel_activity);

        // Order matters: initDefaultTitleAndExtras uses titleEditText and cleanAllButton, so
        // those views must be found first.
        initToolbar();

        initDefaultTitleAndExtras();
        initPriceInput();

    }

    private void initToolbar() {
        setToolBar(R.id.toolbar, new com.widget.toolbar.ToolbarConfig());
        setTitle("创建专栏");
    }

    private void initDefaultTitleAndExtras() {
        // With the pattern "M月d日 HH:mm", a time of 5 March 09:07 gives "3月5日 09:07", placed
        // between the account nickname and " 的专栏".
        String defaultTitle = AppCache.getAccount().getNickname() + " 在 " + DateUtil.formatNow("M月d日 HH:mm") + " 的专栏";
        // setText fires onTitleTextChanged, which makes the clear button visible for the non-empty
        // text, so the next line hides it again.
        titleEditText.setText(defaultTitle);
        cleanAllButton.setVisibility(View.GONE);

        liveRoomId = getIntent().getIntExtra("liveRoomId", 0);
        // A missing extra means jumping to the detail page is the default.
        isJump = getIntent().getBooleanExtra("isJump", true);
    }

    void initPriceInput() {
        // 价格输入：最多 5 位整数、2 位小数
        paymentChannelPriceEditText.addTextChangedListener(new DecimalTextWatcher(paymentChannelPriceEditText, 5, 2));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Two ids are handled; clicks from any other view are ignored.
        if (id == com.shifang.edu.R.id.btn_clean_all) {
            clearTitle();
        } else if (id == R.id.createChannelButton) {
            createChannelButtonClick();
        }
    }

    /**
     * The empty text reaches onTitleTextChanged, which hides the clear button and shows "0/40".
     */
    void clearTitle() {
        titleEditText.setText("");
    }

    boolean onTitleTouch(View v, MotionEvent event) {
        if (titleEditText.hasFocus()) {
            // While editing, stops the parent from taking the touch so the title field can scroll
            // its own text; lifting the finger gives the touch back to the parent.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // Masking drops the pointer index bits, so ACTION_UP is matched whatever pointer it
            // reports.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false leaves the touch to the EditText, so cursor placement and focus still
        // work.
        return false;
    }

    void onTitleTextChanged(CharSequence s) {
        // Pasting "ab\ncd" yields "abcd". The setText call re-enters this method with the cleaned
        // text, which then updates the counter to "4/40", so this pass returns early.
        if (s.toString().contains("\n")) {
            s = s.toString().replaceAll("\n", "");
            titleEditText.setText(s);
            titleEditText.setSelection(s.length());
            return;
        }
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used at start.
        if (s.length() == 0) {
            cleanAllButton.setVisibility(View.INVISIBLE);
        } else {
            cleanAllButton.setVisibility(View.VISIBLE);
        }
        // Only the displayed count is produced here; this method does not cut text longer than 40.
        String text = s.length() + "/40";
        numberOfWordsTextView.setText(text);
    }

    void updateCleanButton(boolean hasFocus) {
        if (hasFocus) {
            cleanAllButton.setVisibility(View.VISIBLE);
        } else {
            cleanAllButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both radio buttons fire on every switch; only the newly checked one acts. The reward field
     * is shown only if the reward switch is on.
     */
    public void OnCheckedChangeListener(CompoundButton buttonView, boolean isChecked) {

        // On a type switch, the newly unchecked radio also fires with isChecked false and does
        // nothing. Hiding reward input on the free branch while leaving the switch checked lets
        // the pay branch restore it later.
        int id = buttonView.getId();
        if (id == R.id.freeChannelRadioButton) {
            if (isChecked) {
                channelType = "open_channel";
                // beginDelayedTransition must run before the visibility changes so the transition
                // can capture both states and animate them.
                animateLayoutChange(Gravity.BOTTOM);
                paymentChannelPriceEditText.setVisibility(View.GONE);
                paymentChannelInviteRewardSwitch.setVisibility(View.GONE);
                if (paymentChannelInviteRewardSwitch.isChecked()) {
                    paymentChannelInviteRewardEditText.setVisibility(View.GONE);
                }
            }
        } else if (id == R.id.paymentChannelRadioButton) {
            if (isChecked) {
                channelType = "pay_channel";
                animateLayoutChange(Gravity.BOTTOM);
                paymentChannelPriceEditText.setVisibility(View.VISIBLE);
                paymentChannelInviteRewardSwitch.setVisibility(View.VISIBLE);
                if (paymentChannelInviteRewardSwitch.isChecked()) {
                    paymentChannelInviteRewardEditText.setVisibility(View.VISIBLE);
                }

            }
        } else if (id == R.id.paymentChannelInviteRewardSwitch) {
            // The switch changes the reward field independently of the channel type, since it is
            // only visible while the pay radio is checked.
            animateLayoutChange(Gravity.BOTTOM);
            if (isChecked) {
                paymentChannelInviteRewardEditText.setVisibility(View.VISIBLE);
            } else {
                paymentChannelInviteRewardEditText.setVisibility(View.GONE);
            }
        }

    }


    public void createChannelButtonClick() {

        if (creatingFlag.get()) {
            showTipMessage(TipPopupWindow.Tip.WARNING, "正在努力创建专栏中，请稍后哦...");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // Trimming means a title of only spaces counts as empty and is rejected.
        String title = titleEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            showTipMessage(TipPopupWindow.Tip.WARNING, "标题不能为空");
            return;
        }
        params.put("name", title);
        // Every request asks for 10 lectures; nothing on the form changes it.
        params.put("expected_lectures", 10);

        String paymentChannelPriceEditTextStr = paymentChannelPriceEditText.getText().toString().trim();
        // Price and reward are parsed even for free channels but only sent for paid ones. The
        // 2000000 limit below matches the message's 20000, so the converted value is the entered
        // amount times 100.
        int paymentChannelPrice = MoneyUtil.yuanToFen(paymentChannelPriceEditTextStr);
        int paymentChannelInviteRewardPercentage = PriceFormatter.parseInt(paymentChannelInviteRewardEditText.getText().toString().trim());

        if (channelType.equals("pay_channel")) {
            if (TextUtils.isEmpty(paymentChannelPriceEditTextStr)) {
                showTipMessage(TipPopupWindow.Tip.WARNING, "付费专栏必须设置价格");
                return;
            }

            // Input such as "0" or "0.00" converts to 0 and is rejected.
            if (paymentChannelPrice == 0) {
                showTipMessage(TipPopupWindow.Tip.WARNING, "价格不能为 0 元");
                return;
            }

            // 20000 converts to 2000000 and passes; 20000.01 converts to 2000001 and fails.
            if (paymentChannelPrice > 2000000) {
                showTipMessage(TipPopupWindow.Tip.WARNING, "价格不能超过 20000 元");
                return;
            }
            params.put("need_money", true);
            params.put("money", paymentChannelPrice);

            if (paymentChannelInviteRewardSwitch.isChecked()) {

                // Together with the next check, the accepted reward range is 1 to 49 inclusive.
                if (paymentChannelInviteRewardPercentage <= 0) {
                    showTipMessage(TipPopupWindow.Tip.WARNING, "请输入正确的邀请奖励分成");
                    return;
                }
                if (paymentChannelInviteRewardPercentage > 49) {
                    showTipMessage(TipPopupWindow.Tip.WARNING, "邀请奖励分成不能超过49");
                    return;
                }
                params.put("resell_enabled", true);
                params.put("resell_percent", paymentChannelInviteRewardPercentage);
            }

        }


        // The flag is raised only after every check passes, so a rejected form never blocks a
        // later tap.
        creatingFlag.compareAndSet(false, true);
        ApiService.getInstance()
                .addChannel(liveRoomId, params)
                .subscribe(new ToastDialogObserver<Map>(this, false) {
                    @Override
                    protected void onResult(Map result) {
                        try {
                            // The id arrives as a Double and is truncated to int. A missing or
                            // non-Double value throws, is caught below, and leaves the activity
                            // open with the flag cleared.
                            int channelId = ((Double) result.get("channel_id")).intValue();
                            Intent intent = new Intent();
                            intent.putExtra("channel_id", channelId);
                            setResult(Activity.RESULT_OK, intent); // 新建专栏，返回上个页面，并接收返回信息
                            // Clearing here happens before navigation; the finally block's second
                            // compareAndSet finds the flag already false and does nothing.
                            creatingFlag.compareAndSet(true, false);
                            if (isJump) ChannelDetailActivity.start(CreateChannelActivity.this, channelId);

                            LectureEventReporter.reportChannelCreated(channelId);
                            CreateChannelActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            creatingFlag.compareAndSet(true, false);
                        }

                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // Clearing the flag after the error tip lets the user edit and submit
                        // again.
                        showTipMessage(TipPopupWindow.Tip.ERROR, e.getMsg());
                        creatingFlag.compareAndSet(true, false);
                    }
                });
    }

    private void animateLayoutChange(int gravity) {
        // Below API 21 the visibility changes apply at once without animation; otherwise the
        // container slides for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(gravity);
            slide.setDuration(500);
            TransitionManager.beginDelayedTransition(paymentChannelContainer, slide);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The keyboard is hidden after super.onBackPressed has handled the back press.
        hideKeyboard();
    }



    @Override
    protected void onDestroy() {
        setResult(RESULT_OK); //回到被context的onActivityResult方法
        super.onDestroy();
    }
}
