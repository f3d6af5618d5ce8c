/*
 * Robolectric tests that drive the login, phone-login and phone-binding screens by clicking their
 * views and checking toasts, the screen in front and the requests a local API server records. Each
 * test starts its own RunningApp, which holds the app and that server. The test then polls with
 * runUntil for results that arrive later, and tests finish with server.requests() to prove what
 * was sent or not sent.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvonia.account.activity.BindPhoneActivity;
import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.account.activity.UserLoginActivity;
import com.calvonia.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import apiserver.ApiServer;

/** Signing in by other accounts and binding a phone number. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginOptionsJobsTest {

    /**
     * The two third-party buttons must fail with a toast and reach no auth endpoint; the phone
     * button leads to a real sign-in.
     */
    @Test
    public void otherAccountsFailWithoutTheirAppsAndThePhoneWayEndsOnMain() throws Exception {
        RunningApp app = RunningApp.start();
        // Nothing in the program opens this screen (its own start methods open phone login): start it as the system would.
        Activity login = app.start(new Intent(app.app, UserLoginActivity.class));
        login.findViewById(R.id.loginByWechat).performClick();
        // The first toast may arrive later, so the test polls for up to 2000 ms. The second toast
        // is checked at once, right after its click.
        app.runUntil(() -> RunningApp.lastToast() != null, 2000);
        assertTrue(RunningApp.lastToast().contains("Wechat"));
        login.findViewById(R.id.loginByWeibo).performClick();
        assertEquals("请安装微博客户端", RunningApp.lastToast());
        // Proves that neither refused button got as far as a request under /oauth2/auth/.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.startsWith("/oauth2/auth/")));

        login.findViewById(R.id.loginByPhone).performClick();
        Activity phone = app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 3000);
        ((EditText) phone.findViewById(R.id.enter_phone_number)).setText("13300133000");
        phone.findViewById(R.id.get_verify_code).performClick();
        // The server keeps the code it issued for each number, so the test waits for it and types
        // that value back.
        app.runUntil(() -> app.server.smsCode("13300133000") != null, 5000);
        ((EditText) phone.findViewById(R.id.enter_verify_code)).setText(app.server.smsCode("13300133000"));
        phone.findViewById(R.id.login).performClick();
        // The phone screen finishing is the sign that its login call succeeded.
        app.runUntil(() -> phone.isFinishing(), 5000);
        // The phone screen hands its result back to this one, which goes on to the main screen.
        org.robolectric.Shadows.shadowOf(login).receiveResult(new Intent(app.app, PhoneLoginActivity.class), Activity.RESULT_OK, null);
        // Receiving RESULT_OK must make the login screen close itself before the main screen
        // appears.
        assertTrue(login.isFinishing());
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity, 3000) instanceof MainActivity);
        // The expected nickname ends with the number's last four digits, 3000.
        assertEquals("用户3000", AppCache.getAccount().nickname);
    }

    /**
     * An account whose phone is unbound must be sent to binding instead of creating a lecture.
     */
    @Test
    public void creatingALiveLectureAsksAnUnboundAccountToBindItsPhone() throws Exception {
        RunningApp app = RunningApp.start();
        // telephone_validate false is what marks this account's phone as unbound.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 133001, \"telephone_validate\": false},"
                + " \"my_liveroom\": {\"id\": 71, \"is_pass\": false}}");
        MainActivity main = (MainActivity) app.signIn("13300133001");
        main.findViewById(R.id.tv_bottom_tab_create).performClick();
        // The dialog is looked up by its tag after it has appeared, since clicks are handled after
        // a delay.
        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("OneKeyCreateLectureDialogFragment") != null, 3000);
        DialogFragment create = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OneKeyCreateLectureDialogFragment");
        create.getView().findViewById(R.id.dialogPositive).performClick();

        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("BindPhoneDialogFragment") != null, 5000);
        DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BindPhoneDialogFragment");
        assertNotNull(ask);
        // The create request must not have been sent while the phone is still unbound.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.contains("/lectures/create")));
        ask.getView().findViewById(R.id.tv_bind_phone_go).performClick();
        Activity bind = app.runUntil(() -> app.current() instanceof BindPhoneActivity, 3000);

        // A number that is no phone number is refused before anything is sent.
        ((EditText) bind.findViewById(R.id.phoneNumberEditText)).setText("1330013300x");
        bind.findViewById(R.id.captchaButton).performClick();
        assertEquals("请输入正确的手机号", RunningApp.lastToast());
        ((EditText) bind.findViewById(R.id.phoneNumberEditText)).setText("13300133001");
        bind.findViewById(R.id.captchaButton).performClick();
        // This toast follows the server's reply, so the test polls rather than checking at once.
        app.runUntil(() -> "验证码已发送，请查看手机短信".equals(RunningApp.lastToast()), 5000);
        assertEquals("验证码已发送，请查看手机短信", RunningApp.lastToast());
        ((EditText) bind.findViewById(R.id.captchaEditText)).setText("4321");
        ((CheckBox) bind.findViewById(R.id.agreementCheckBox)).setChecked(true);
        // Submit goes through only with both a code and the checked agreement; the last test
        // covers each refusal.
        bind.findViewById(R.id.submitButton).performClick();
        app.runUntil(bind::isFinishing, 5000);
        assertTrue(bind.isFinishing());
        // get() throws if no bind request was recorded, which also fails the test.
        ApiServer.Recorded sent = app.server.requests().stream()
                .filter(r -> r.path.equals("/v1/account/telephone/bind")).findFirst().get();
        // The fields are the request body parsed as JSON, so both values must match exactly what
        // was typed.
        assertEquals("13300133001", sent.fields.get("phone_number").getAsString());
        assertEquals("4321", sent.fields.get("sms_code").getAsString());
    }

    /**
     * Validation order: an empty code is refused before the agreement is checked.
     */
    @Test
    public void bindingWaitsForTheCodeAndTheAgreement() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13300133002");
        Activity bind = app.start(new Intent(app.app, BindPhoneActivity.class));
        ((EditText) bind.findViewById(R.id.phoneNumberEditText)).setText("13300133002");
        bind.findViewById(R.id.submitButton).performClick();
        assertEquals("请输入正确的验证码", RunningApp.lastToast());
        ((EditText) bind.findViewById(R.id.captchaEditText)).setText("4321");
        bind.findViewById(R.id.submitButton).performClick();
        assertEquals("请同意《星河学苑用户协议》", RunningApp.lastToast());
        // Lets 300 ms pass so that any request the clicks had queued would have time to reach the
        // server's record.
        app.runUntil(() -> false, 300);
        // Neither refused submit may send anything under /v1/account/telephone/.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.startsWith("/v1/account/telephone/")));
    }
}
