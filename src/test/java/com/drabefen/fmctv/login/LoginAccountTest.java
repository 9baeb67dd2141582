/*
 * Drives the account screens end to end under Robolectric against a local platform server started
 * once for the class. Every step goes through Screens, so activities the app starts and finishes
 * form a real back stack. Each test types, clicks and waits for a toast or a top activity. It then
 * checks the process-wide login state the screens leave in RuntimeFlags, UserInfoManager and
 * AppSettings. The server keeps one registered account for all tests, and forget clears the
 * session globals and any update offer after each test.
 */
package com.drabefen.fmctv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabefen.engine.ShadowLoginConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.AboutActivity;
import com.drabefen.fmctv.activity.LoginActivity;
import com.drabefen.fmctv.activity.LogoutActivity;
import com.drabefen.fmctv.activity.PactActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.fmctv.activity.RegSuccessActivity;
import com.drabefen.fmctv.activity.RegisterActivity;
import com.drabefen.fmctv.activity.RegisterHintActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.DownloadDialog;
import com.drabefen.fmctv.view.UpdateDialog;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.server.PlatformServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Accounts: registration, agreement, login, auto-login, logout, update check. */
@RunWith(RobolectricTestRunner.class)
public class LoginAccountTest {
    static PlatformServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Screens per test instance, so each test begins with an empty activity stack and an
     * empty list of outside intents.
     */
    private final Screens s = new Screens();

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.startWhenFree();
        // The tests that log in use this account and its password; wrongPasswordShowsFailure
        // relies on any other password for it being refused.
        server.addUser("alice", "alice123", true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forget() {
        // The flags, the user singleton, the HTTP login info and the engine session are
        // process-wide statics, not per-activity state; without these resets a login from one test
        // would carry into the next.
        server.clearUpdate();
        RuntimeFlags.setLoggedIn(false);
        UserInfoManager.getInstance().setUserInfo(null);
        BaseHttpRequest.loginInfo = null;
        ShadowLoginConfState.resetSession();
    }

    /** Home with alice's saved credentials: it logs in by itself. */
    private void loggedInHome() {
        // The settings are written before the home activity starts, so they are what it finds when
        // it is created.
        AppSettings.setLoginUsername(app, "alice");
        AppSettings.setLoginPassword(app, "alice123");
        AppSettings.setExitStatus(app, false);
        s.start(PremeetingActivity.class, null);
        // The wait needs both the login flag and the home still on top, so a login that opened
        // another screen would time out.
        s.await("auto-login", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
    }

    @Test
    public void registerThenAutoLogin() {
        s.start(LoginActivity.class, null);
        // The stack starts with the login form alone.
        s.click(R.id.register_button);
        s.awaitTop(RegisterHintActivity.class);
        s.click(R.id.registerhint_submit_button);
        s.awaitTop(RegisterActivity.class);
        s.type(R.id.register_phone_edittext, "13900000001");
        s.click(R.id.register_verify_button);
        s.awaitToast(R.string.register_password_prompt);
        // The code the server last issued for this number goes into register_password_edittext; a
        // wrong one is refused, as registerNeedsPhoneAndPassword shows.
        s.type(R.id.register_password_edittext, server.lastVerifyCode("13900000001"));
        s.click(R.id.register_submit_button);
        s.awaitTop(RegSuccessActivity.class);
        s.click(R.id.start_button);
        // The stack began with LoginActivity alone, so an empty stack means every login and
        // registration screen has finished.
        s.await("logged in, login screens closed", () -> RuntimeFlags.isLoggedIn() && s.top() == null);
        // The new account's display name is the phone number it registered with.
        assertEquals("13900000001", UserInfoManager.getInstance().getUserInfo().getDisplayName());
    }

    @Test
    public void registerNeedsPhoneAndPassword() {
        s.start(RegisterActivity.class, null);
        assertFalse(s.view(R.id.register_submit_button).isEnabled());
        s.type(R.id.register_phone_edittext, "13900000002");
        // A phone number alone enables the verify button but not submit, so submit needs a second
        // field filled as well.
        assertTrue(s.view(R.id.register_verify_button).isEnabled());
        assertFalse(s.view(R.id.register_submit_button).isEnabled());
        // a click that gets through anyway is refused by the platform, whose reason is shown
        s.click(R.id.register_submit_button);
        // performClick runs the click listener even on a disabled view, which is how the request
        // reaches the platform. The refusal text comes from the server, not a string resource, so
        // it is compared literally.
        s.await("refusal", () -> "The verification code is wrong or has expired".equals(s.toast()));
    }

    @Test
    public void agreementArrowsFollowScroll() {
        s.start(RegisterActivity.class, null);
        s.click(R.id.register_protocol_button);
        s.awaitTop(PactActivity.class);
        TextView content = s.view(R.id.tv_content);
        assertTrue(content.getText().toString().startsWith("User agreement"));
        ScrollView scroll = s.view(R.id.csv_content);
        // ScrollView.scrollTo clamps to the scroll range, so scrolling by the whole content height
        // lands at the bottom; settle then lets the scroll callbacks update the arrows.
        scroll.scrollTo(0, content.getHeight());
        s.settle();
        assertEquals(View.VISIBLE, s.view(R.id.iv_top).getVisibility());
        assertEquals(View.GONE, s.view(R.id.iv_bottom).getVisibility());
        scroll.scrollTo(0, 0);
        s.settle();
        assertEquals(View.GONE, s.view(R.id.iv_top).getVisibility());
        assertEquals(View.VISIBLE, s.view(R.id.iv_bottom).getVisibility());
    }

    @Test
    public void loginFromHomeShowsLoggedInTiles() {
        s.start(PremeetingActivity.class, null);
        s.click(R.id.login_linearlayout);
        s.awaitTop(LoginActivity.class);
        s.type(R.id.login_username_edittext, "alice");
        s.type(R.id.login_password_edittext, "alice123");
        s.click(R.id.login_button);
        s.awaitTop(PremeetingActivity.class);
        assertTrue(RuntimeFlags.isLoggedIn());
        // The company recorded after login equals the server's default company constant.
        assertEquals(PlatformServer.DEFAULT_COMPANY, RuntimeFlags.getCompanyId());
        // Logged in, the home shows the create tile and hides the login tile.
        assertEquals(View.VISIBLE, s.view(R.id.create_linearlayout).getVisibility());
        assertEquals(View.GONE, s.view(R.id.login_linearlayout).getVisibility());
    }

    @Test
    public void wrongPasswordShowsFailure() {
        s.start(LoginActivity.class, null);
        s.type(R.id.login_username_edittext, "alice");
        s.type(R.id.login_password_edittext, "wrong-pw");
        s.click(R.id.login_button);
        s.awaitToast(R.string.login_failure);
        // A refused login sets no flag and leaves the form on top for another try.
        assertFalse(RuntimeFlags.isLoggedIn());
        assertTrue(s.top() instanceof LoginActivity);
    }

    @Test
    public void loginNeedsNameAndFourCharacterPassword() {
        s.start(LoginActivity.class, null);
        assertFalse(s.view(R.id.login_button).isEnabled());
        s.type(R.id.login_username_edittext, "alice");
        s.type(R.id.login_password_edittext, "abc");
        // Three characters keep login disabled and a fourth enables it, so the shortest accepted
        // password has four characters.
        assertFalse(s.view(R.id.login_button).isEnabled());
        s.type(R.id.login_password_edittext, "abcd");
        assertTrue(s.view(R.id.login_button).isEnabled());
    }

    @Test
    public void autoLoginOnNextStart() {
        loggedInHome();
        assertEquals("alice", UserInfoManager.getInstance().getUserInfo().getDisplayName());
        assertEquals(View.VISIBLE, s.view(R.id.my_meeting_linearlayout).getVisibility());
    }

    @Test
    public void logoutFromSettingsBackToLoggedOutHome() {
        loggedInHome();
        s.click(R.id.setting_linearlayout);
        s.awaitTop(SettingActivity.class);
        // Row 1 of the settings list leads to the logout screen.
        s.item(R.id.lv_setting_item, 1);
        s.awaitTop(LogoutActivity.class);
        assertEquals("alice", ((TextView) s.view(R.id.tv_nickname)).getText().toString());
        s.click(R.id.btn_logout);
        // Logging out opens a fresh login form above settings and clears the saved username to an
        // empty string.
        s.awaitTop(LoginActivity.class);
        assertFalse(RuntimeFlags.isLoggedIn());
        assertEquals("", AppSettings.getLoginUsername(app));
        // The stack is now home, settings, login, so two back presses return to the home, which
        // shows the login tile again.
        s.top().onBackPressed();
        s.awaitTop(SettingActivity.class);
        s.top().onBackPressed();
        s.awaitTop(PremeetingActivity.class);
        assertEquals(View.VISIBLE, s.view(R.id.login_linearlayout).getVisibility());
    }

    @Test
    public void updateCheckDownloadsAndHandsApkToInstaller() {
        // Storage is reported as mounted before the app checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loggedInHome();
        // The true flag is the one the private-server tests pair with an offer that has a later
        // button.
        server.setUpdate("9.9.9", true, "Faster meetings");
        s.click(R.id.setting_linearlayout);
        // Row 6 of the settings list opens About.
        s.item(R.id.lv_setting_item, 6);
        s.awaitTop(AboutActivity.class);
        s.click(R.id.btn_check_update);
        UpdateDialog update = s.awaitDialog(UpdateDialog.class);
        s.click(update.findViewById(R.id.btn_update_now));
        // Screens.settle puts any started intent not aimed at this app's package into outside, so
        // the installer request is found there.
        s.await("installer", () -> !s.outside.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        Intent install = s.outside.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // A content URI hands the package to the installer through this app, not as a raw file
        // path.
        assertEquals("content", install.getData().getScheme());
        // the package waits in the app's own folder, out of other apps' reach
        assertTrue(new File(app.getFilesDir(), "FsMeeting.apk").length() > 0);
        // The external copy must not exist, so the download is checked to go only to the app's
        // files folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "FsMeeting.apk").exists());
    }
}
