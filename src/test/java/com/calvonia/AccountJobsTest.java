/*
 * Robolectric tests that drive the whole program through its sign-in, refusal, token and sign-out
 * screens, and check both what the screens show and which requests reach the local test server.
 * Each test starts its own RunningApp. Its server records the requests and can be given or refused
 * answers for each path. runUntil lets the program run until a condition holds or a limit in
 * milliseconds passes, and returns the screen on top. RunningApp.signIn is the shared way to get a
 * signed-in account stored in AppCache.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.TokenManager;
import com.calvonia.search.activity.SearchActivity;
import com.calvonia.settings.activity.GeneralSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

/** Jobs of signing in and staying signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountJobsTest {

    @Test
    public void phoneAndSmsCodeLoginEndsOnMainWithTheAccountStored() throws Exception {
        RunningApp app = RunningApp.start();
        // signIn goes through the phone and code login and returns the screen it ends on, which
        // must be the main page.
        Activity reached = app.signIn("13800138000");
        assertTrue(reached instanceof MainActivity);
        // The expected nickname ends in the number's last four digits, 8000.
        assertEquals("用户8000", AppCache.getAccount().nickname);
        assertTrue(AppCache.getToken().length() > 0);
    }

    @Test
    public void anEmptyNumberOrAWrongCodeIsRefused() throws Exception {
        RunningApp app = RunningApp.start();
        app.launch();
        Activity login = app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 5000);
        // The number field is still empty here, so asking for a code may only toast the hint. The
        // next assertion checks that no phone auth request was sent.
        login.findViewById(R.id.get_verify_code).performClick();
        assertEquals(login.getString(R.string.hint_enter_phone_number), RunningApp.lastToast());
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.startsWith("/oauth2/auth/phone")));

        ((EditText) login.findViewById(R.id.enter_phone_number)).setText("13800138000");
        login.findViewById(R.id.get_verify_code).performClick();
        // Waiting until the server has issued a code for this number means the wrong code below is
        // checked against a code that is really pending.
        app.runUntil(() -> app.server.smsCode("13800138000") != null, 5000);
        ((EditText) login.findViewById(R.id.enter_verify_code)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/oauth2/auth/phone")), 5000);
        // A condition that is never true just lets the program run for 500 ms. The login screen
        // must still be on top, with no account stored.
        assertTrue(app.runUntil(() -> false, 500) instanceof PhoneLoginActivity);
        assertNull(AppCache.getAccount());
    }

    @Test
    public void tokenFetchAndHeadersOnEveryRequestThenLogout() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13900139000");
        String idToken = AppCache.getToken();
        String[] token = new String[1];
        // The token arrives through a subscription, so it is written into a one-slot array and
        // waited for.
        TokenManager.getInstance().getToken().subscribe(t -> token[0] = t);
        app.runUntil(() -> token[0] != null, 5000);
        // The token must contain at least one dot, so splitting on dots gives two or more parts.
        assertTrue(token[0].split("\\.").length >= 2);
        boolean signedIn = false;
        // Requests are checked in the order they were recorded. The flag turns true only after the
        // phone auth request, so that request itself is expected with an empty authorization
        // header and every later one with the id token.
        for (ApiServer.Recorded r : app.server.requests()) {
            // Every request carries the user agent and the token of the moment: none before sign-in.
            assertEquals(r.path, signedIn ? idToken : "", r.headers.get("authorization"));
            assertTrue(r.path, r.headers.get("user-agent").length() > 0);
            // The path is passed as the assertion message, so a failure names the request that
            // broke the rule.
            signedIn |= r.path.equals("/oauth2/auth/phone");
        }
        // The token is kept until it nears expiry: asking again sends no second request.
        TokenManager.getInstance().getToken().subscribe(t -> token[0] = t);
        // Only one access-token request may be recorded, even after the second subscription.
        assertEquals(1, app.server.requests().stream().filter(r -> r.path.equals("/oauth2/access_token")).count());

        Activity settings = app.start(new android.content.Intent(app.app, GeneralSettingActivity.class));
        settings.findViewById(R.id.logout_layout).performClick();
        // The test confirms the logout with the confirm dialog's negative button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegative).performClick();
        // Logging out clears the session and goes back to the login screen (UserLoginActivity.start opens phone login).
        Activity reached = app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 5000);
        assertTrue(reached instanceof PhoneLoginActivity);
        // After logout no account may be left in AppCache.
        assertNull(AppCache.getAccount());
    }

    @Test
    public void aSessionTheServerRefusesOffersLoginAndItsButtonLogsOut() throws Exception {
        RunningApp app = RunningApp.start();
        // From now on every search request is answered 401 with this message, while sign-in itself
        // still works.
        app.server.refuse("/v1/board/search", 401, "登录已失效");
        Activity main = app.signIn("13900139001");
        main.findViewById(R.id.search).performClick();
        Activity search = app.runUntil(() -> app.current() instanceof SearchActivity, 3000);
        ((EditText) search.findViewById(R.id.searchBar)).setText("理财");
        // Idling the main looper lets the typed text be handled before the search button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // This search button's id comes from another package's R class, unlike the other ids in
        // this file.
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        String expiredTitle = search.getString(R.string.cookies_fail);
        // The session-expired dialog is recognised by its title text, since other dialogs, such as
        // the loading one, can also be the latest.
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle) != null
                && expiredTitle.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString()), 5000);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(expiredTitle, ((TextView) expired.findViewById(R.id.dialogTitle)).getText().toString());
        // The loading dialog of the refused request closes meanwhile; the user then taps "去登录".
        app.runUntil(() -> false, 1500);
        expired.findViewById(R.id.dialogPositive).performClick();
        Activity reached = app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 5000);
        assertTrue(RunningApp.screen(reached), reached instanceof PhoneLoginActivity);
        assertNull(AppCache.getAccount());
    }
}
