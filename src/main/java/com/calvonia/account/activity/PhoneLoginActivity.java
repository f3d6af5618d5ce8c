/*
 * Logs in with a phone number and an SMS verification code, then opens MainActivity and returns
 * RESULT_OK to the caller. Requesting a code records the number in lastPhoneNumber and starts a 60
 * second countdown carried by Handler messages with code 1638, which relabel the code button each
 * second and finally restore it. submitLogin checks the fields, refuses a number that differs from
 * the one the code was sent to, then sends the login request and shows a loading dialog that both
 * result callbacks dismiss.
 */
package com.calvonia.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.account.model.LoginModel;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.HttpResult;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.settings.activity.GeneralSettingWebActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.widget.dialog.LoadingDialog;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.HashMap;
import java.util.Map;

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "com.calvonia.account.activity.PhoneLoginActivity";

    /**
     * Prefilled into the zone field; the user may replace it, and the field's trimmed text is what
     * both requests send.
     */
    public static final String CHINA_ZONE_CODE = "86";

    /**
     * Created lazily by getLoadingDialog and reused for every login attempt.
     */
    private LoadingDialog loadingDialog;

    private EditText zoneCodeInput;
    private EditText phoneNumberInput;
    private EditText verifyCodeInput;
    private TextView getVerifyCodeView;

    /**
     * Next value to display during the countdown; handleMessage decrements it each second and
     * resetVerifyCodeButton sets it back to 60.
     */
    private int countdownSeconds = 60;

    /**
     * Number the last code was requested for; it stays null until the first request, and while
     * null submitLogin skips the match check.
     */
    private String lastPhoneNumber;

    /**
     * The caller gets RESULT_OK only after a successful login; leaving any other way sets no
     * result here.
     */
    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PhoneLoginActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);

        ToolbarConfig config = new ToolbarConfig();
        config.showBack = true;
        config.titleRes = R.string.login_phone;
        setToolBar(R.id.toolbar, config);

        zoneCodeInput = findView(R.id.enter_zone_code);
        zoneCodeInput.setText(CHINA_ZONE_CODE);
        phoneNumberInput = findView(R.id.enter_phone_number);
        verifyCodeInput = findView(R.id.enter_verify_code);
        getVerifyCodeView = findView(R.id.get_verify_code);

        getVerifyCodeView.setOnClickListener(this);
        findView(R.id.login).setOnClickListener(this);

        findView(R.id.loginProtocol).setOnClickListener(v -> GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_SERVICE_AGREEMENT));
        findView(R.id.loginPolicy).setOnClickListener(v -> startActivity(BaseX5WebActivity.newIntent(this,
                getString(R.string.login_privacy))));

        // Focus goes to the phone field so typing can start without a tap.
        phoneNumberInput.setFocusable(true);
        phoneNumberInput.setFocusableInTouchMode(true);
        phoneNumberInput.requestFocus();
    }

    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        return loadingDialog;
    }

    private void showLoadingDialog() {
        LogUtil.info(LOG_TAG, "showLoadingDialog");
        getLoadingDialog().showSafely();
    }

    private void dismissLoadingDialog() {
        LogUtil.info(LOG_TAG, "dismissLoadingDialog");
        getLoadingDialog().dismissSafely();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verify_code: {
                String zoneCode = zoneCodeInput.getText().toString().trim();
                // Empty zone or phone fields return before any state changes, so neither the
                // request nor the countdown starts.
                if (zoneCode.isEmpty()) {
                    ToastUtil.showWarning(this, getString(R.string.hint_enter_zone));
                    return;
                }
                String phoneNumber = phoneNumberInput.getText().toString().trim();
                if (phoneNumber.isEmpty()) {
                    ToastUtil.showWarning(this, getResources().getString(R.string.hint_enter_phone_number));
                    return;
                }
                // Saved before the request so submitLogin can later compare the number being
                // submitted.
                lastPhoneNumber = phoneNumber;
                requestVerifyCode(zoneCode, phoneNumber);

                // Blocking clicks keeps a second countdown chain from starting while one runs;
                // resetVerifyCodeButton makes it clickable again.
                getVerifyCodeView.setClickable(false);

                // Queues the first countdown message at once with arg1 equal to countdownSeconds,
                // normally 60; later messages are sent with a one second delay.
                Message message = Message.obtain();
                message.what = 1638;
                message.arg1 = countdownSeconds;
                getHandler().sendMessage(message);

                verifyCodeInput.requestFocus();
                break;
            }
            case R.id.login: {
                submitLogin();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1638:
                // arg1 holds the counter value from when the message was sent, matching the number
                // shown. Trace: arg1 60 shows 60s and queues 59, and so on until arg1 1 shows 1s
                // and queues 0, and arg1 0 resets the button about 60 seconds after the tap.
                if (msg.arg1 > 0) {
                    getVerifyCodeView.setText(countdownSeconds + "s");
                    countdownSeconds--;

                    Message message = Message.obtain();
                    message.what = 1638;
                    message.arg1 = countdownSeconds;
                    getHandler().sendMessageDelayed(message, 1000);
                } else {
                    resetVerifyCodeButton();
                }
                break;
            default:
                break;
        }
    }

    private void resetVerifyCodeButton() {
        // Removing pending 1638 messages drops any chain still queued before the counter is reset.
        getHandler().removeMessages(1638);
        countdownSeconds = 60;
        getVerifyCodeView.setText(getString(R.string.get_verify_code));
        getVerifyCodeView.setClickable(true);
    }

    private void requestVerifyCode(String zoneCode, String phoneNumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("country_code", zoneCode);
        params.put("phone_number", phoneNumber);
        params.put("device_id", AppCache.getDeviceId());

        ApiService.getInstance()
                .sendVerifyCode(params)
                .subscribe(new ToastDialogObserver<HttpResult<Object>>(this) {
                    @Override
                    protected void onResult(HttpResult<Object> result) {
                        // Only a non-zero code counts as an error; success shows nothing, and the
                        // countdown keeps running either way.
                        if (result.getCode() != 0) {
                            ToastUtil.showError(PhoneLoginActivity.this, result.getMsg());
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(PhoneLoginActivity.this, e.getMsg());
                    }
                });
    }

    private void submitLogin() {
        String zoneCode = zoneCodeInput.getText().toString().trim();
        if (zoneCode.isEmpty()) {
            ToastUtil.showWarning(this, getString(R.string.hint_enter_zone));
            return;
        }
        String phoneNumber = phoneNumberInput.getText().toString().trim();
        if (phoneNumber.isEmpty()) {
            ToastUtil.showWarning(this, getResources().getString(R.string.hint_enter_phone_number));
            return;
        }
        // A code is tied to the number it was sent to: if a code was requested for one number and
        // the field now holds another, login is refused with a warning.
        if (lastPhoneNumber != null && !lastPhoneNumber.equals(phoneNumber)) {
            ToastUtil.showWarning(this, getResources().getString(R.string.wrong_phone_format));
            return;
        }

        String verifyCode = verifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.showWarning(this, getResources().getString(R.string.hint_enter_code));
            return;
        }
        // The dialog is shown after the request is subscribed; both callbacks dismiss it, so it
        // closes on success and on failure.
        loginWithCode(zoneCode, phoneNumber, verifyCode);

        showLoadingDialog();
    }

    private void loginWithCode(String zoneCode, String phoneNumber, String verifyCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("country_code", zoneCode);
        params.put("phone_number", phoneNumber);
        params.put("verify_code", verifyCode);
        params.put("device_id", AppCache.getDeviceId());

        ApiService.getInstance()
                .login(params)
                .subscribe(new ToastDialogObserver<LoginModel>(this) {

                    @Override
                    protected void onResult(LoginModel result) {
                        dismissLoadingDialog();

                        // The result is saved first, then MainActivity starts, RESULT_OK is set
                        // for the startForResult caller, and this screen finishes.
                        saveLoginInfo(result);

                        MainActivity.start(PhoneLoginActivity.this);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // Failure only closes the dialog; the user stays on the form with the
                        // entered values kept.
                        dismissLoadingDialog();
                    }
                });
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
