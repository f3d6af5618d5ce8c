/*
 * Screen that binds a phone number to the account through an SMS code. The phone field and the
 * agreement checkbox both call updateSubmitEnabled, which decides whether the submit button is
 * enabled. All four buttons share one click handler that dispatches on the view id. Requesting a
 * code starts a shared 30 second CountDownTimer that locks the code button, and a failed request
 * ends it early. A successful bind posts a TaggedValueSlot on the default EventBus and closes the
 * screen, while any failure only shows a toast.
 */
package com.calvonia.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.network.ApiService;
import com.calvonia.network.HttpResult;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import org.greenrobot.eventbus.EventBus;

public class BindPhoneActivity extends BaseActivity {
    /**
     * Assigned in initViews, so these are null until onCreate has run it; the listeners and the
     * timer callbacks rely on them being set.
     */
    EditText phoneNumberInput;
    EditText captchaInput;
    Button captchaButton;
    CheckBox agreementCheckBox;
    Button agreementButton;
    Button submitButton;
    Button notReceiveButton;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, BindPhoneActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initViews();
        setupToolbar();
    }

    private void initViews() {
        phoneNumberInput = findView(R.id.phoneNumberEditText);
        // Every edit of the phone field re-evaluates the submit button; only onTextChanged does
        // any work.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        captchaInput = findView(R.id.captchaEditText);
        captchaButton = findView(R.id.captchaButton);

        agreementCheckBox = findView(R.id.agreementCheckBox);
        // Toggling the agreement also re-evaluates submit, so both inputs to updateSubmitEnabled
        // stay current.
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitEnabled();
            }
        });

        agreementButton = findView(R.id.agreementButton);
        submitButton = findView(R.id.submitButton);
        notReceiveButton = findView(R.id.notReceiveButton);

        // The four buttons share onButtonClick, which picks the action from the clicked view's id.
        captchaButton.setOnClickListener(this::onButtonClick);
        agreementButton.setOnClickListener(this::onButtonClick);
        submitButton.setOnClickListener(this::onButtonClick);
        notReceiveButton.setOnClickListener(this::onButtonClick);
    }

    @Override
    protected void onDestroy() {
        hideKeyboard();
        super.onDestroy();
        // Cancelling stops further onTick calls, which would otherwise keep writing to
        // captchaButton.
        countDownTimer.cancel();
    }

    void setupToolbar() {
        initToolbar();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    void initToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.title = "绑定手机号";
        setToolBar(R.id.toolbar, config);
    }

    void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.captchaButton:
                requestCaptcha();
                break;
            case R.id.agreementButton:
                BaseX5WebActivity.start(this, getString(R.string.url_procotol));
                break;
            case R.id.submitButton:
                submitBinding();
                break;
            case R.id.notReceiveButton:
                // The feedback URL resource is a format string filled in with ApiConfig.baseUrl,
                // so the page follows the configured server.
                BaseX5WebActivity.start(this, getString(R.string.url_feedback_web, ApiConfig.baseUrl));
                break;
            default:
                break;
        }
    }

    void requestCaptcha() {
        String phoneNumber = phoneNumberInput.getText().toString();
        // isGlobalPhoneNumber rejects an empty string, so an empty field ends here with a warning
        // and no timer is started.
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            ToastUtil.showWarning(this, "请输入正确的手机号");
            return;
        }

        // The countdown starts before the request is sent, so the code button is locked from the
        // first tick and cannot trigger a second SMS while this one is pending.
        countDownTimer.start();
        ApiService.getInstance()
                .sendBindPhoneSms(phoneNumber, "86")
                .subscribe(new ToastDialogObserver<HttpResult<Object>>(this) {
                    @Override
                    protected void onResult(HttpResult<Object> result) {
                        if (result.isSuccess()) {
                            ToastUtil.showSuccess(BindPhoneActivity.this, "验证码已发送，请查看手机短信");
                        } else {
                            ToastUtil.showError(BindPhoneActivity.this, result.getMsg());
                            // cancel does not call onFinish, so it is called by hand to re-enable
                            // the button and restore its label at once.
                            countDownTimer.cancel();
                            countDownTimer.onFinish();
                            hideKeyboard();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(BindPhoneActivity.this, e.getMsg());
                        countDownTimer.cancel();
                        countDownTimer.onFinish();
                    }
                });
    }

    void submitBinding() {
        String phoneNumber = phoneNumberInput.getText().toString().trim();
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            ToastUtil.showWarning(this, "请输入正确的手机号");
            return;
        }
        String captcha = captchaInput.getText().toString().trim();
        // After trimming, a blank code has length 0 and is rejected; any non-empty code is sent
        // unchanged for the server to judge.
        if (captcha.length() <= 0) {
            ToastUtil.showWarning(this, "请输入正确的验证码");
            return;
        }
        // Checked again here, although updateSubmitEnabled already requires it before submit is
        // enabled.
        if (!agreementCheckBox.isChecked()) {
            ToastUtil.showWarning(this, "请同意《星河学苑用户协议》");
            return;
        }

        ApiService.getInstance()
                .bindPhone(phoneNumber, captcha, "86")
                .subscribe(new ToastDialogObserver<HttpResult<Object>>(this) {
                    @Override
                    protected void onResult(HttpResult<Object> result) {
                        if (result.isSuccess()) {
                            hideKeyboard();
                            // Subscribers on the default EventBus receive this event only after a
                            // successful bind, just before the screen closes.
                            EventBus.getDefault().post(new TaggedValueSlot(3073, 0));
                            finish();
                        } else {
                            ToastUtil.showError(BindPhoneActivity.this, result.getMsg());
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(BindPhoneActivity.this, e.getMsg());
                    }
                });
    }

    // 手机号合法且已勾选协议时才允许提交
    void updateSubmitEnabled() {
        // The captcha field plays no part here; it is checked only when submit is tapped.
        submitButton.setEnabled(PhoneNumberUtils.isGlobalPhoneNumber(phoneNumberInput.getText().toString()) && agreementCheckBox.isChecked());
    }

    /**
     * Runs 30 seconds with one tick per second. As a field initializer it exists before onCreate,
     * but its callbacks touch captchaButton, so it may only be started after initViews.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, e.g. 29400 ms left gives 29 and the label
            // 29秒后刷新.
            int remainder = (int) (millisUntilFinished / 1000);
            // Disabling and fading on every tick keeps the button locked for the whole run.
            captchaButton.setEnabled(false);
            captchaButton.setAlpha(0.5f);
            captchaButton.setText(remainder + "秒后刷新");
        }

        @Override
        public void onFinish() {
            // Restores an enabled, opaque button with its original label, whether the timer ran
            // out or was ended early after a failed request.
            captchaButton.setEnabled(true);
            captchaButton.setAlpha(1f);
            captchaButton.setText("获取验证码");
        }
    };
}
