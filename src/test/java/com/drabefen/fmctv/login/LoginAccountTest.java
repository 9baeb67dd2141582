package com.drabefen.fmctv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabefen.engine.ShadowLoginConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.LoginActivity;
import com.drabefen.fmctv.activity.RegSuccessActivity;
import com.drabefen.fmctv.activity.RegisterActivity;
import com.drabefen.fmctv.activity.RegisterHintActivity;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.server.PlatformServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue [account]: registration, login, auto-login, logout and update check on the public server. */
@RunWith(RobolectricTestRunner.class)
public class LoginAccountTest {
    static PlatformServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens s = new Screens();

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
        server.addUser("alice", "alice123", true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forget() {
        RuntimeFlags.setFlagOne(false);
        RuntimeFlags.setFlagTwo(false);
        UserInfoManager.getInstance().setUserInfo(null);
        BaseHttpRequest.loginInfo = null;
        ShadowLoginConfState.resetSession();
    }

    @Test
    public void registerThenAutoLogin() {
        s.start(LoginActivity.class, null);
        s.click(R.id.register_button);
        s.awaitTop(RegisterHintActivity.class);
        s.click(R.id.registerhint_submit_button);
        s.awaitTop(RegisterActivity.class);
        s.type(R.id.register_phone_edittext, "13900000001");
        s.click(R.id.register_verify_button);
        s.awaitToast(app.getString(R.string.register_password_prompt));
        s.type(R.id.register_password_edittext, server.lastVerifyCode("13900000001"));
        s.click(R.id.register_submit_button);
        s.awaitTop(RegSuccessActivity.class);
        s.click(R.id.start_button);
        s.await("logged in", RuntimeFlags::isFlagOne);
        s.await("login screen closed", () -> s.top() == null);
        assertEquals("13900000001", UserInfoManager.getInstance().getUserInfo().getDisplayName());
        assertEquals("13900000001", AppSettings.getLoginUsername(app));
    }
}
