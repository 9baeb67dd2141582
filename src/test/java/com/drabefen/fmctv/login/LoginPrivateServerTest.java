package com.drabefen.fmctv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.engine.Engine;
import com.drabefen.engine.ShadowLoginConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.fmctv.activity.ServerSettingActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.pteActivity.LoginActivity;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.server.PlatformServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue [private server]: the server setting, and login on a user-set server: through the engine
 * on a private platform (a second platform stand-in on its own port), over HTTP on a public one.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPrivateServerTest {
    static PlatformServer server;
    static PlatformServer privateServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens s = new Screens();

    @BeforeClass
    public static void startServers() throws Exception {
        server = PlatformServer.startWhenFree();
        server.addUser("alice", "alice123", true);
        privateServer = PlatformServer.start(0);
        privateServer.addUser("bob", "bob1234", false);
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        privateServer.stop();
    }

    @After
    public void forget() {
        RuntimeFlags.setFlagOne(false);
        RuntimeFlags.setFlagTwo(false);
        UserInfoManager.getInstance().setUserInfo(null);
        BaseHttpRequest.loginInfo = null;
        ShadowLoginConfState.resetSession();
    }

    /** Home, settings' login-server row: sets host and port and saves. */
    private void setServer(String host, String port) {
        s.start(PremeetingActivity.class, null);
        s.click(R.id.setting_linearlayout);
        s.awaitTop(SettingActivity.class);
        s.item(R.id.lv_setting_item, 0);
        s.awaitTop(ServerSettingActivity.class);
        s.click(R.id.cb_server);
        s.type(R.id.edt_host, host);
        s.type(R.id.edt_port, port);
        s.click(R.id.btn_save);
        s.awaitToast(R.string.ser_success_save);
        s.awaitTop(SettingActivity.class);
        s.top().onBackPressed();
        s.awaitTop(PremeetingActivity.class);
    }

    private void login(String user, String password) {
        s.click(R.id.login_linearlayout);
        s.awaitTop(LoginActivity.class);
        s.type(R.id.edt_username, user);
        s.type(R.id.edt_password, password);
        s.click(R.id.btn_login);
    }

    @Test
    public void serverSettingIsKeptAndHandedToTheEngine() {
        String port = String.valueOf(privateServer.getPort());
        setServer("127.0.0.1", port);
        assertEquals("127.0.0.1", AppSettings.getServerHost(app));
        assertEquals(port, AppSettings.getServerPort(app));
        assertFalse(ServerManager.getInstance().isCurFMServer());
        assertEquals("127.0.0.1", Engine.getLoginCache().lastServerAddr);
        assertEquals(privateServer.getPort(), Engine.getNetworkCache().serverPort);
    }

    @Test
    public void emptyHostIsRefused() {
        s.start(ServerSettingActivity.class, null);
        s.click(R.id.cb_server);
        s.type(R.id.edt_port, "1089");
        s.click(R.id.btn_save);
        s.awaitToast(R.string.ser_server_err);
        assertFalse(AppSettings.isServerFlag(app));
        assertTrue(ServerManager.getInstance().isCurFMServer());
    }

    @Test
    public void privatePlatformLogsInThroughTheEngine() {
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        s.await("logged in", () -> RuntimeFlags.isFlagOne() && s.top() instanceof PremeetingActivity);
        assertEquals("bob", AppSettings.getPteUsername(app));
        assertEquals("bob", Engine.getLoginCache().lastUserName);
        assertTrue(privateServer.requests().contains("POST /fmapi/servers/addresses"));
        s.start(LoginActivity.class, null);
        assertEquals("bob", ((TextView) s.view(R.id.edt_username)).getText().toString());
    }

    @Test
    public void privateRoomListComesFromTheEngine() {
        privateServer.addRoom("bob", "Weekly");
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        s.await("logged in", () -> RuntimeFlags.isFlagOne() && s.top() instanceof PremeetingActivity);
        s.click(R.id.my_meeting_linearlayout);
        s.awaitTop(NewRoomListActivity.class);
        ListView list = s.view(R.id.join_room_list_view);
        s.await("room list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Weekly", ((RoomInfo) list.getAdapter().getItem(0)).roomName);
    }

    @Test
    public void privatePlatformWrongPasswordShowsTheError() {
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "nope");
        s.awaitToast(R.string.error_verify_failed);
        assertFalse(RuntimeFlags.isFlagOne());
        assertTrue(s.top() instanceof LoginActivity);
    }

    @Test
    public void publicPlatformOnASetServerLogsInOverHttp() {
        setServer("127.0.0.1", String.valueOf(server.getPort()));
        login("alice", "alice123");
        s.await("logged in", () -> RuntimeFlags.isFlagOne() && s.top() instanceof PremeetingActivity);
        assertTrue(ServerManager.getInstance().isCurFMServer());
        assertEquals("alice", UserInfoManager.getInstance().getCurrentUserInfo().getDisplayName());
        assertEquals("alice", AppSettings.getLoginUsername(app));
    }
}
