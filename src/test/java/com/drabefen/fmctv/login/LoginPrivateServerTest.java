/*
 * Tests login against a server address saved in the app's settings, using two local platform
 * servers, a public one and a private one whose port is known only once it has started. setServer
 * walks home, settings and the server screen to save an address and returns to the home. login
 * opens the private-server login form from there, so most tests call them in that order. Depending
 * on the server picked, login goes through the engine or over HTTP. The tests check the engine's
 * caches, the server's request log, rooms, update dialogs and the login flags, and forget resets
 * every static, server switch and the engine.stepMillis property a test may change.
 */
package com.drabefen.fmctv.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.engine.Engine;
import com.drabefen.engine.ShadowLoginConfState;
import com.drabefen.engine.ShadowStartupRoomConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.AboutActivity;
import com.drabefen.fmctv.activity.JoinActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.fmctv.activity.ServerSettingActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.pteActivity.LoginActivity;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.UpdateDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The private server: the server setting, and login on a user-set server: through the engine
 * on a private platform (a second platform stand-in on its own port), over HTTP on a public one;
 * joining its rooms, its update offers, and login when it runs no config centre.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPrivateServerTest {
    /**
     * Both servers are class-wide; privateServer is started with port 0, and the tests read its
     * port back through getPort before using it.
     */
    static PlatformServer server;
    static PlatformServer privateServer;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens s = new Screens();

    @BeforeClass
    public static void startServers() throws Exception {
        server = PlatformServer.startWhenFree();
        server.addUser("alice", "alice123", true);
        privateServer = PlatformServer.start(0);
        // Each server gets its own account, and each test logs in with the account on the server
        // it selected.
        privateServer.addUser("bob", "bob1234", false);
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        privateServer.stop();
    }

    @After
    public void forget() {
        RuntimeFlags.setLoggedIn(false);
        RuntimeFlags.setConfigCenterFailed(false);
        UserInfoManager.getInstance().setUserInfo(null);
        BaseHttpRequest.loginInfo = null;
        ShadowLoginConfState.resetSession();
        server.clearUpdate();
        privateServer.clearUpdate();
        // The config centre is switched back on because the config-centre test turns it off.
        privateServer.setConfigCentre(true);
        ShadowStartupRoomConfState.clearRoomPasswords();
        // Clearing the property drops the value the room tests set, so later tests run without it.
        System.clearProperty("engine.stepMillis");
    }

    /** Home, settings' login-server row: sets host and port and saves. */
    private void setServer(String host, String port) {
        // The helper starts a fresh home activity, so it needs no earlier screen and leaves the
        // home on top for login.
        s.start(PremeetingActivity.class, null);
        s.click(R.id.setting_linearlayout);
        s.awaitTop(SettingActivity.class);
        // Row 0 of the settings list is the login-server row.
        s.item(R.id.lv_setting_item, 0);
        s.awaitTop(ServerSettingActivity.class);
        // cb_server is clicked before the fields are typed; emptyHostIsRefused shows that saving
        // this way with no host is refused.
        s.click(R.id.cb_server);
        s.type(R.id.edt_host, host);
        s.type(R.id.edt_port, port);
        s.click(R.id.btn_save);
        // A good save shows ser_success_save and closes the server screen, leaving settings on
        // top.
        s.awaitToast(R.string.ser_success_save);
        s.awaitTop(SettingActivity.class);
        s.top().onBackPressed();
        s.awaitTop(PremeetingActivity.class);
    }

    private void login(String user, String password) {
        // Needs the home on top, as setServer leaves it. The form here is the private-server
        // LoginActivity from pteActivity, with its own field ids.
        s.click(R.id.login_linearlayout);
        s.awaitTop(LoginActivity.class);
        s.type(R.id.edt_username, user);
        s.type(R.id.edt_password, password);
        // The click only submits; each test waits for its own outcome.
        s.click(R.id.btn_login);
    }

    /** The update dialog shown now whose text holds this. */
    private UpdateDialog updateDialogFor(String text) {
        // Every shown dialog is scanned, not just the latest, because a login can show two update
        // dialogs at once, and they are told apart by their text.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateDialog && dialog.isShowing() && ((TextView) dialog.findViewById(R.id.tv_desc))
                    .getText().toString().contains(text)) {
                return (UpdateDialog) dialog;
            }
        }
        // null when no showing update dialog holds the text, which lets await poll on it.
        return null;
    }

    private static boolean shown(UpdateDialog dialog, int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both give false.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void serverSettingIsKeptAndHandedToTheEngine() {
        String port = String.valueOf(privateServer.getPort());
        setServer("127.0.0.1", port);
        assertEquals("127.0.0.1", AppSettings.getServerHost(app));
        assertEquals(port, AppSettings.getServerPort(app));
        // With a custom server saved, the current server no longer counts as the default one.
        assertFalse(ServerManager.getInstance().isCurFMServer());
        // Saving also passes host and port to the engine's caches, before any login.
        assertEquals("127.0.0.1", Engine.getLoginCache().lastServerAddr);
        assertEquals(privateServer.getPort(), Engine.getNetworkCache().serverPort);
    }

    @Test
    public void emptyHostIsRefused() {
        // The server screen is opened directly, and only a port is typed.
        s.start(ServerSettingActivity.class, null);
        s.click(R.id.cb_server);
        s.type(R.id.edt_port, "1089");
        s.click(R.id.btn_save);
        s.awaitToast(R.string.ser_server_err);
        // The refused save leaves the server flag unset and the default server current.
        assertFalse(AppSettings.isServerFlag(app));
        assertTrue(ServerManager.getInstance().isCurFMServer());
    }

    @Test
    public void privatePlatformLogsInThroughTheEngine() {
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        s.await("logged in", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
        // A private-platform login saves its user under the private-server username key, and the
        // engine sees the same user.
        assertEquals("bob", AppSettings.getPteUsername(app));
        assertEquals("bob", Engine.getLoginCache().lastUserName);
        // The request log shows the app asked the private server for its addresses during this
        // login.
        assertTrue(privateServer.requests().contains("POST /fmapi/servers/addresses"));
        s.start(LoginActivity.class, null);
        // A freshly started login form is prefilled with the saved private-server username.
        assertEquals("bob", ((TextView) s.view(R.id.edt_username)).getText().toString());
    }

    @Test
    public void privateRoomFromTheListIsEnteredOnThePrivateServer() {
        // Set before any screen starts; forget clears it after the test.
        System.setProperty("engine.stepMillis", "20");
        privateServer.addRoom("bob", "Weekly");
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        s.await("logged in", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
        s.click(R.id.my_meeting_linearlayout);
        s.awaitTop(NewRoomListActivity.class);
        ListView list = s.view(R.id.join_room_list_view);
        // The wait checks both that the adapter exists and that it holds the one room added on the
        // server.
        s.await("room list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Weekly", ((RoomInfo) list.getAdapter().getItem(0)).roomName);
        s.item(R.id.join_room_list_view, 0);
        s.awaitTop(MeetingActivity.class);
        // The engine's current room is the one picked from the list.
        assertEquals("Weekly", Engine.peekCurrentRoom().roomName);
    }

    @Test
    public void privateRoomByNumberWithItsPassword() {
        System.setProperty("engine.stepMillis", "20");
        // A second account owns the room; the test joins it without logging in.
        privateServer.addUser("carol", "carol123", true, 7);
        int roomId = privateServer.addRoom("carol", "Board");
        // The password is set on the engine side for the room id the server returned.
        ShadowStartupRoomConfState.setRoomPassword(roomId, "4321");
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        s.click(R.id.join_linearlayout);
        s.awaitTop(JoinActivity.class);
        s.type(R.id.edt_meeting_num, String.valueOf(roomId));
        s.type(R.id.edt_nickname, "Guest");
        s.click(R.id.btn_join_meeting);
        // Joining a room that has a password first shows the password form, not the meeting.
        s.await("password form", () -> s.view(R.id.ll_meeting_password_form).getVisibility() == View.VISIBLE);
        s.type(R.id.edt_meeting_password, "4321");
        s.click(R.id.btn_submit_password);
        s.awaitTop(MeetingActivity.class);
        assertEquals("Board", Engine.peekCurrentRoom().roomName);
        // The nickname typed on the join form is the one the engine joins with.
        assertEquals("Guest", Engine.getLoginCache().lastNickName);
    }

    @Test
    public void privateLoginOffersAnOptionalUpdateAndGoesOnLater() {
        // true gives an offer with a later button and no cancel button, as the checks below show.
        privateServer.setUpdate("9.0.0", true, "Faster");
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        // Two offers arrive: the engine's, found by the version in its text, and the config
        // centre's, found by the server's description.
        s.await("the engine's update offer", () -> updateDialogFor("9.0.0") != null);
        UpdateDialog offer = updateDialogFor("9.0.0");
        assertTrue(shown(offer, R.id.btn_update_later));
        assertFalse(shown(offer, R.id.btn_cancel_update));
        // the config centre's own update check offers it too, with the server's description
        s.await("config centre's offer", () -> updateDialogFor("Faster") != null);
        // Choosing later on the config centre's offer lets the login finish with the home on top.
        s.click(updateDialogFor("Faster").findViewById(R.id.btn_update_later));
        s.await("logged in", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
    }

    @Test
    public void privateLoginWithAForcedUpdateDownloadsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With false the offer is forced: later is hidden and cancel is shown.
        privateServer.setUpdate("9.0.0", false, "Required");
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        // The login session is closed with this toast, and the update offer follows.
        s.awaitToast(R.string.login_error_session_closed);
        s.await("the engine's update offer", () -> updateDialogFor("9.0.0") != null);
        UpdateDialog offer = updateDialogFor("9.0.0");
        assertFalse(shown(offer, R.id.btn_update_later));
        assertTrue(shown(offer, R.id.btn_cancel_update));
        s.click(offer.findViewById(R.id.btn_update_now));
        // The download ends in an install request, collected in outside as in the account tests.
        s.await("installer", () -> !s.outside.isEmpty());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, s.outside.get(0).getAction());
        // After a forced update the user is still logged out, on the login form.
        assertFalse(RuntimeFlags.isLoggedIn());
        assertTrue(s.top() instanceof LoginActivity);
    }

    @Test
    public void withoutAConfigCentreLoginAndAboutCheckUpdatesThroughTheEngine() {
        // This offer is on the public server, not on the one the app logs in to.
        server.setUpdate("9.0.0", false, "Only the public platform offers this");
        // Without the config centre, the login has to go on once the app stops waiting for it.
        privateServer.setConfigCentre(false);
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "bob1234");
        // Idling the main looper for five seconds of simulated time runs out that wait without
        // real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the config centre's wait runs out
        s.await("logged in", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
        // The failed flag records that the config centre was not reached; forget clears it.
        assertTrue(RuntimeFlags.isConfigCenterFailed());

        // The description is empty, so the About offer is found by its version, which the engine's
        // offer text holds.
        privateServer.setUpdate("9.1.0", true, "");
        s.start(AboutActivity.class, null);
        s.click(R.id.btn_check_update);
        s.await("the engine's update offer", () -> updateDialogFor("9.1.0") != null);
        assertTrue(shown(updateDialogFor("9.1.0"), R.id.btn_update_later));
    }

    @Test
    public void privatePlatformWrongPasswordShowsTheError() {
        setServer("127.0.0.1", String.valueOf(privateServer.getPort()));
        login("bob", "nope");
        // The engine's refusal shows error_verify_failed, and the form stays on top.
        s.awaitToast(R.string.error_verify_failed);
        assertFalse(RuntimeFlags.isLoggedIn());
        assertTrue(s.top() instanceof LoginActivity);
    }

    @Test
    public void publicPlatformOnASetServerLogsInOverHttp() {
        // The saved address points at the public server this time.
        setServer("127.0.0.1", String.valueOf(server.getPort()));
        login("alice", "alice123");
        s.await("logged in", () -> RuntimeFlags.isLoggedIn() && s.top() instanceof PremeetingActivity);
        // After this login the current server counts as the default one again. The user info and
        // the public username key are filled, not the private-server key.
        assertTrue(ServerManager.getInstance().isCurFMServer());
        assertEquals("alice", UserInfoManager.getInstance().getCurrentUserInfo().getDisplayName());
        assertEquals("alice", AppSettings.getLoginUsername(app));
    }
}
