/*
 * Shared setup and helpers for the rooms tests. Before each test, a PlatformServer is started, the
 * engine's room passwords are cleared, and the admin account alice is added. After each test, the
 * server is stopped and the static login state the tests set is reset: runtime flags, the current
 * user and the HTTP session, since statics outlive a test instance. login runs the same HTTP login
 * and user-info calls the app makes and copies the results into the app's singletons and settings.
 * Activities are driven by starting them from intents, following the intents a screen fires,
 * clicking with spacing and polling the main looper until asynchronous replies arrive.
 */
package com.drabefen.fmctv.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.engine.ShadowStartupRoomConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingInfoActivity;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.server.PlatformServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Meeting rooms tests: the platform server stand-in on network.xml's port, an admin account
 * "alice" (and the engine's room passwords cleared); helpers to wait, click, type and follow the
 * activities a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomsTestBase {

    /**
     * A new server is started for each test in startServer.
     */
    protected PlatformServer server;
    /**
     * Time of this helper's last click on each view, used to space repeated clicks; JUnit builds a
     * new instance per test, so it starts empty each time.
     */
    private final Map<View, Long> lastClicks = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        System.setProperty("engine.stepMillis", "20");
        ShadowStartupRoomConfState.clearRoomPasswords();
        server = PlatformServer.startWhenFree();
        server.addUser("alice", "pw1234", true);
    }

    @After
    public void stopServer() {
        // If startServer failed before assigning the server, teardown still resets the shared
        // static state below.
        if (server != null) {
            server.stop();
        }
        System.clearProperty("engine.stepMillis");
        ShadowStartupRoomConfState.clearRoomPasswords();
        // These statics were set by login; they are reset so the next test starts logged out.
        RuntimeFlags.setLoggedIn(false);
        UserInfoManager.getInstance().setCurrentUserInfo(null);
        BaseHttpRequest.loginInfo = null;
    }

    /** Logs in through the app's HTTP client and keeps what the login screen keeps. */
    protected void login(String user, String password) {
        // Slot 0 takes the response body and slot 1 the failure text; the wait ends on either, and
        // the assertion message then carries the failure text.
        final String[] token = new String[2];
        new HttpRequest().login(new Result(token), user, password);
        waitFor(() -> token[0] != null || token[1] != null);
        assertNotNull("login " + token[1], token[0]);
        final String[] info = new String[2];
        new HttpRequest().getUserInfo(new Result(info));
        waitFor(() -> info[0] != null || info[1] != null);
        // The user-info body is parsed with Gson; its company id is copied into RuntimeFlags next
        // to the logged-in flag.
        CurrentUserInfo userInfo = new Gson().fromJson(info[0], CurrentUserInfo.class);
        UserInfoManager.getInstance().setUserInfo(userInfo);
        RuntimeFlags.setCompanyId(userInfo.getCompanyId());
        RuntimeFlags.setLoggedIn(true);
        // The credentials are saved as well; the join test later overwrites the saved password to
        // make verification fail.
        AppSettings.setLoginUsername(RuntimeEnvironment.getApplication(), user);
        AppSettings.setLoginPassword(RuntimeEnvironment.getApplication(), password);
    }

    /** Logged in as alice with one room of hers: its info screen, opened from the created list. */
    protected MeetingInfoActivity openInfo(String roomName) {
        // The room is added before login; the created tab lists it, and the wait for exactly one
        // row guards the click on item 0.
        server.addRoom("alice", roomName);
        login("alice", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        click(list, R.id.created_button);
        ListView created = list.findViewById(R.id.created_room_list_view);
        waitFor(() -> created.getAdapter().getCount() == 1);
        shadowOf(created).performItemClick(0);
        MeetingInfoActivity info = follow(list, MeetingInfoActivity.class);
        waitFor(() -> visible(info, R.id.content_linear_layout));
        return info;
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds (engine and HTTP answer on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline of 15 s. Each pass first idles the main looper so that callbacks posted from
        // HTTP or engine threads run, then checks, then sleeps 10 ms. On timeout the failure
        // message includes the latest toast, showing what the screen last reported.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clicks like a user would: the screens drop a second click on a view within a second of the
     * time they stamp inside onClick, so the wait is counted from just after the click.
     */
    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        Long last = lastClicks.get(view);
        // While the last click on this view is at most 1000 ms old, the helper sleeps in 50 ms
        // steps. Example: a click stamped at t=0 delays a repeat click until t is just past 1000.
        while (last != null && System.currentTimeMillis() - last <= 1000) {
            sleep(50);
        }
        view.performClick();
        // The stamp is taken after performClick, so it is never earlier than the time the screen
        // records inside onClick.
        lastClicks.put(view, System.currentTimeMillis());
        // Runs whatever the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be queried at once.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits until the activity starts another one, checks which and returns the intent. */
    protected static Intent startedBy(Activity activity, Class<?> expected) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores the first
        // non-null one for the checks below.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Opens the activity that the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        // The activity is started with the exact intent the screen fired, so its extras reach the
        // new activity.
        return start(expected, startedBy(activity, expected));
    }

    protected static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Callback that writes the body to out[0] on success or "code message" to out[1] on failure;
     * callers wait until one of them is set.
     */
    private static final class Result implements BaseHttpRequest.HttpResult {
        private final String[] out;

        Result(String[] out) {
            this.out = out;
        }

        @Override
        public void onSuccess(String url, String result) {
            out[0] = result;
        }

        @Override
        public void onFailure(String url, int code, String message) {
            out[1] = code + " " + message;
        }
    }
}
