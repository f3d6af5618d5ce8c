/*
 * Signs a user in through RunningApp and checks the main shell that opens: which fragment each
 * bottom tab shows, how the tabs are drawn, and what the agreement dialog of a new install leads
 * to. Each test starts its own RunningApp, puts any answers it needs on app.server before the
 * screens ask for them, and reads app.server.requests() back to see which startup calls went out
 * before and after the agreement was accepted. The agreement's state is read and driven through
 * AgreementManager and AppCache directly.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.account.agreement.AgreementManager;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.fragment.SuperHomeFragment;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.main.fragment.startlearning.BaseStartLearningFragment;
import com.calvonia.settings.activity.GeneralSettingWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** Jobs of the main shell after sign-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainShellJobsTest {

    /** Waits for the agreement dialog that a new install shows over the main screen. */
    private static Dialog agreementDialog(RunningApp app) {
        // Polls the latest dialog until it is showing and holds the agreement view, within 5000;
        // another dialog shown first does not match, since it lacks that view.
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogAgreement) != null, 5000);
        // The latest dialog is read again after the wait, so the caller gets the one that met the
        // condition.
        return ShadowDialog.getLatestDialog();
    }

    /** The colour a bottom tab's placeholder is drawn in now (it follows the tab's selected state). */
    private static int tabColour(Activity main, int id) {
        // getCurrent() returns the layer the tab's drawable shows for the view's present state, so
        // the colour follows selection; the cast holds only while that layer is a
        // GradientDrawable.
        return ((GradientDrawable) ((ImageView) main.findViewById(id)).getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    /**
     * Before the agreement is answered the shell already shows the home tab and has asked for the
     * beta check; after acceptance the start-position operation and the device info go out, and
     * tab clicks and chooseTab move currentFragment.
     */
    @Test
    public void tabsSwitchAndTheStartupChecksRunOnceTheAgreementIsAccepted() throws Exception {
        RunningApp app = RunningApp.start();
        // Put before signIn, so the home fragment's first category request gets an empty list.
        app.server.put("/v1/index/get_first_categories", "{\"category\": []}");
        MainActivity main = (MainActivity) app.signIn("13500135000");
        assertTrue(main.currentFragment instanceof SuperHomeFragment);
        assertTrue(main.findViewById(R.id.tv_bottom_tab_home).isSelected());
        // Each tab shows its placeholder and its word; the selected one is drawn apart from the others.
        for (String word : new String[] {"首页", "学习", "开课", "我的"}) {
            assertTrue(RunningApp.screen(main), RunningApp.find(main.getWindow().getDecorView(), word::equals) != null);
        }
        // The selected home tab's colour differs from an unselected one, and the next two checks
        // show the three unselected tabs share one colour.
        assertNotEquals(tabColour(main, R.id.tv_bottom_tab_home), tabColour(main, R.id.tv_bottom_tab_recommend));
        assertEquals(tabColour(main, R.id.tv_bottom_tab_recommend), tabColour(main, R.id.tv_bottom_tab_me));
        assertEquals(tabColour(main, R.id.tv_bottom_tab_recommend), tabColour(main, R.id.tv_bottom_tab_create));
        // Checked while the agreement dialog is still open, so the beta request does not wait for
        // acceptance.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app/app_beta")));

        agreementDialog(app).findViewById(R.id.dialogPositive).performClick();
        // Both requests go out after the click, not at once, so both are waited for; the next
        // check then ties the position=start query to the /v1/app/operation path.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> "position=start".equals(r.query))
                && app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app/upload_device_info")), 5000);
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app/operation") && "position=start".equals(r.query)));
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app/upload_device_info")));

        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        // The condition never holds, so the fragment switch gets the full 300 to run.
        app.runUntil(() -> false, 300);
        assertTrue(main.currentFragment instanceof BaseStartLearningFragment);
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> false, 300);
        assertTrue(main.currentFragment instanceof UserCenterFragment);
        assertTrue(main.findViewById(R.id.tv_bottom_tab_me).isSelected());
        assertFalse(main.findViewById(R.id.tv_bottom_tab_home).isSelected());
        assertNotEquals(tabColour(main, R.id.tv_bottom_tab_me), tabColour(main, R.id.tv_bottom_tab_home));

        // A tab name the shell does not know leaves the shown tab as it is; a known one switches to it.
        MainActivity.chooseTab(main, "tab_unknown");
        // The unknown name is given the same 300 a real switch would need before the fragment is
        // checked unchanged.
        app.runUntil(() -> false, 300);
        assertTrue(main.currentFragment instanceof UserCenterFragment);
        MainActivity.chooseTab(main, "tab_home");
        // A known name's switch is waited for by the condition itself, up to 2000.
        app.runUntil(() -> main.currentFragment instanceof SuperHomeFragment, 2000);
        assertTrue(main.currentFragment instanceof SuperHomeFragment);
        assertTrue(main.findViewById(R.id.tv_bottom_tab_home).isSelected());
    }

    /**
     * The second agreement link opens the web settings screen with the privacy page in its "url"
     * extra; declining then returns to phone login and AppCache holds no account.
     */
    @Test
    public void decliningTheAgreementSignsOutAndItsLinksOpenTheTexts() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135001");
        Dialog dialog = agreementDialog(app);
        dialog.findViewById(R.id.dialogAgreement2).performClick();
        Activity privacy = app.runUntil(() -> app.current() instanceof GeneralSettingWebActivity, 3000);
        assertEquals("https://www.app.example/secondary/privacy.html", privacy.getIntent().getStringExtra("url"));
        // Finishing the web screen leaves the dialog open for the decline below.
        privacy.finish();

        dialog.findViewById(R.id.dialogNegative).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 5000) instanceof PhoneLoginActivity);
        assertNull(AppCache.getAccount());
    }

    /**
     * After acceptance the check is false; a config agreement newer than that acceptance makes it
     * true and shows the change dialog, and accepting that one makes it false again.
     */
    @Test
    public void anAcceptedAgreementIsAskedAgainOnlyWhenTheConfigBringsANewerOne() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135002");
        agreementDialog(app).findViewById(R.id.dialogPositive).performClick();
        assertFalse(AgreementManager.shouldShowAgreement());

        // A newer privacy policy in the app config asks again, with the policy's own dialog.
        AppCache.getAppConfig().agreement = new com.calvonia.main.model.AgreementModel();
        AppCache.getAppConfig().agreement.url = "https://www.app.example/secondary/privacy.html";
        // One minute past now, so the policy is newer than the acceptance just made.
        AppCache.getAppConfig().agreement.update_time = System.currentTimeMillis() + 60000;
        assertTrue(AgreementManager.shouldShowAgreement());
        MainActivity main = (MainActivity) app.current();
        // Both callbacks return null; the true result means the dialog was shown.
        assertTrue(AgreementManager.showAgreementDialog(main, () -> null, () -> null));
        Dialog changed = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.weike_dialog_base_agreement_change_title),
                ((android.widget.TextView) changed.findViewById(R.id.dialogTitle)).getText().toString());
        // Accepting the changed policy records it, so the check turns false again.
        changed.findViewById(R.id.dialogPositive).performClick();
        assertFalse(AgreementManager.shouldShowAgreement());
    }
}
