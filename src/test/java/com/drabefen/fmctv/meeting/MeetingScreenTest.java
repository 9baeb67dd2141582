/*
 * Drives MeetingActivity under Robolectric and checks what the screen shows as other participants
 * act in the room. setUp resets MeetingTestRoom and enters as Alice. Each test then calls start(),
 * drives the room through MeetingRoom (join, leave, audio, video, chat, kick, session, roll call)
 * and inspects popups, dialogs, toasts and models. The popups are private, so the helpers reach
 * them by reflection: menu() reads the activity's menu popup, and child() reads the sub-popups
 * held on it. Every click is followed by settle() so that posted work and timers run before the
 * assertions. await() polls with settle() for results that arrive on other threads, and tearDown
 * tears the activity down unless it is already destroyed.
 */
package com.drabefen.fmctv.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.model.MeetingStateManager;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.VariableLayout;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UserModel;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.server.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The meeting screen's jobs, with MeetingActivity started by its own intent in the room the engine
 * stand-in holds after a startup. The test acts as the other participants through MeetingRoom.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreenTest {

    /**
     * Null until a test calls start(); tearDown checks for that before driving the lifecycle.
     */
    private ActivityController<MeetingActivity> controller;
    private MeetingActivity activity;

    @Before
    public void setUp() {
        MeetingTestRoom.reset();
        MeetingTestRoom.enter("Alice");
    }

    @After
    public void tearDown() {
        // The null check covers tests that fail or return before start(); the isDestroyed check
        // skips activities the test already took to the end.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup() takes the activity through create, start and resume; the settle afterwards lets
        // the menu popup, which the activity opens by itself, actually show.
        controller = Robolectric.buildActivity(MeetingActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Runs the main looper, timers included, for half a second. */
    private static void settle() {
        // idleFor moves the main looper's clock forward 500 ms, so delayed runnables due within
        // that window run too, not only those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private PopupWindow menu() {
        // The activity keeps its menu popup in this private field; every other popup is reached
        // from it.
        return field(activity, "menuPopupWindow");
    }

    private PopupWindow child(String name) {
        // The users, chat, layout and more popups are fields of the menu popup object, not of the
        // activity, so they are read from menu().
        return field(menu(), name);
    }

    private static <T extends View> T view(PopupWindow popup, int id) {
        return popup.getContentView().findViewById(id);
    }

    private void click(PopupWindow popup, int id) {
        // Settling right after the click lets handlers and toasts posted by the click finish
        // before the caller asserts.
        view(popup, id).performClick();
        settle();
    }

    private static int topIcon(TextView button) {
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon above the
        // text; the shadow reports which drawable resource it was inflated from, for comparison
        // with R.drawable ids.
        Drawable top = button.getCompoundDrawables()[1];
        return shadowOf(top).getCreatedFromResId();
    }

    private static BaseUser local() {
        return UserModel.getInstance().getLocalUser();
    }

    private static RoomUserInfo engineUser(long id) {
        // Linear scan of the room's current users; returning null when the id is absent is what
        // lets the removal test assert that a user is gone.
        for (RoomUserInfo user : MeetingRoom.users()) {
            if (user.userID == id) {
                return user;
            }
        }
        return null;
    }

    /** Settles until the condition holds; HTTP answers come from the platform's own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fifteen-second deadline; each round sleeps 20 ms so other threads can post their
        // results, then settles so those posts run on the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            settle();
        }
    }

    private static Dialog dialog() {
        // The latest dialog created, whether or not it is still showing, so tests check isShowing
        // themselves.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithMenuAndShowsSessionDialogs() {
        start();
        // The menu popup opens as soon as the screen starts, and the separate menu button stays
        // hidden while it is open.
        assertTrue(menu().isShowing());
        assertEquals(View.GONE, activity.meetingMenuButton.getVisibility());

        // A reconnecting session state raises an OK dialog, and the reconnected state then
        // dismisses that same dialog instance and replaces it with a toast.
        MeetingRoom.session(MeetingRoom.SESSION_RECONNECTING);
        settle();
        Dialog reconnecting = dialog();
        assertTrue(reconnecting.isShowing());
        assertEquals(activity.getString(R.string.reconnecting_server_dialog),
                ((TextView) reconnecting.findViewById(R.id.ok_message_textview)).getText().toString());
        MeetingRoom.session(MeetingRoom.SESSION_RECONNECTED);
        settle();
        assertFalse(reconnecting.isShowing());
        assertEquals(activity.getString(R.string.reconnected_server_dialog), ShadowToast.getTextOfLatestToast());

        // Bob joins with the chair right so that he is allowed to kick Alice; the kick dialog's
        // message has to name him.
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_CHAIR);
        settle();
        MeetingRoom.kick(bob, local().getUserID());
        settle();
        Dialog kicked = dialog();
        assertTrue(kicked.isShowing());
        assertTrue(((TextView) kicked.findViewById(R.id.ok_message_textview)).getText().toString().contains("Bob"));
        // Confirming the kick dialog both finishes the activity and takes the local user out of
        // the room.
        kicked.findViewById(R.id.ok_submit_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MeetingRoom.isPresent());
    }

    @Test
    public void menuTogglesMicAndCamera() {
        start();
        Button audio = view(menu(), R.id.menu_audio_button);
        Button camera = view(menu(), R.id.menu_camera_button);
        assertEquals(View.VISIBLE, camera.getVisibility());

        // Opening the mic is checked in three places: the local user's speech state, the room's
        // audio channel state for that user, and the menu icon with its toast.
        click(menu(), R.id.menu_audio_button);
        assertTrue(local().isSpeechDone());
        assertEquals(2, engineUser(local().getUserID()).audioChannel.state);
        assertEquals(R.drawable.menu_speak_open, topIcon(audio));
        assertEquals(activity.getString(R.string.meeting_mike_opened), ShadowToast.getTextOfLatestToast());

        click(menu(), R.id.menu_camera_button);
        assertTrue(local().isVideoDone());
        assertEquals(R.drawable.menu_video_open, topIcon(camera));
        assertEquals(activity.getString(R.string.meeting_camera_opened), ShadowToast.getTextOfLatestToast());

        // The second click on each button turns it off again, so both icons go back to their
        // closed drawables.
        click(menu(), R.id.menu_audio_button);
        click(menu(), R.id.menu_camera_button);
        assertTrue(local().isSpeechNone());
        assertFalse(local().isVideoDone());
        assertEquals(R.drawable.menu_speak_drawable, topIcon(audio));
        assertEquals(R.drawable.menu_video_drawable, topIcon(camera));
    }

    @Test
    public void userListSortsUsersAndLetsTheChairManageThem() throws InterruptedException {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        long carol = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Carol", MeetingRoom.RIGHT_ATTENDER);
        // Only Carol's audio is opened before the list is shown. The expected order is Alice at 0,
        // then Carol at 1, then Bob at 2, so the local user comes first and the user with open
        // audio precedes the one without.
        MeetingRoom.audio(carol, (byte) 0, (byte) 2);
        settle();
        click(menu(), R.id.menu_users_button);
        PopupWindow users = child("usersPopupWindow");
        assertTrue(users.isShowing());
        settle();
        ListView list = view(users, R.id.users_list_listview);
        // Three rows, Alice, Bob and Carol, which also gives the title "Participants(3)".
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(local().getUserID(), ((BaseUser) list.getAdapter().getItem(0)).getUserID());
        assertEquals(carol, ((BaseUser) list.getAdapter().getItem(1)).getUserID());
        assertEquals(bob, ((BaseUser) list.getAdapter().getItem(2)).getUserID());
        assertEquals("Participants(3)", ((TextView) view(users, R.id.users_title_textview)).getText().toString());

        // Bob: microphone, camera, main speaker and, for the chair, remove
        list.performItemClick(null, 2, 2);
        // Alice entered as chair, so Bob's action list has four entries; the same list for a
        // dial-in user has two.
        ListView more = view(users, R.id.users_more_listview);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(4, more.getAdapter().getCount());
        // Each action is tapped once by position, and its effect is read back from the room's
        // state for Bob rather than from the UI.
        more.performItemClick(null, 0, 0);
        settle();
        assertEquals(2, engineUser(bob).audioChannel.state);
        more.performItemClick(null, 1, 1);
        settle();
        assertEquals(2, engineUser(bob).vclmgr.getChannelState(0));
        more.performItemClick(null, 2, 2);
        settle();
        assertEquals(2, engineUser(bob).dataState);
        // Removal goes through a background thread, so the list is only checked after await sees
        // it visible again.
        more.performItemClick(null, 3, 3);
        // the list is refreshed from a background thread
        await(() -> list.getVisibility() == View.VISIBLE);
        // Bob must be gone from both the room and UserModel, and the list drops from 3 to 2 rows.
        assertNull(engineUser(bob));
        assertNull(UserModel.getInstance().getUserById(bob));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void userListFollowsJoinsAndLeavesAndShowsADialInUser() throws InterruptedException {
        start();
        click(menu(), R.id.menu_users_button);
        PopupWindow users = child("usersPopupWindow");
        ListView list = view(users, R.id.users_list_listview);
        TextView title = view(users, R.id.users_title_textview);
        // Both join after the users popup is already open, so the list must follow room
        // notifications; the count is awaited because the refresh comes from another thread.
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        long dan = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Dan", MeetingRoom.RIGHT_ATTENDER,
                MeetingRoom.TERMINAL_TELEPHONE);
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Participants(3)", title.getText().toString());
        assertEquals(dan, ((BaseUser) list.getAdapter().getItem(2)).getUserID());
        // Dan joined with the telephone terminal type, is sorted last at index 2, and his row's
        // head icon is the phone drawable.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(R.drawable.user_list_phone_drawable,
                shadowOf(((ImageView) row.findViewById(R.id.head_imageview)).getDrawable()).getCreatedFromResId());
        // a dial-in user has no camera and can't present: microphone and remove only
        list.performItemClick(null, 2, 2);
        // Two entries, microphone and remove, against four for a user with a camera.
        assertEquals(2, ((ListView) view(users, R.id.users_more_listview)).getAdapter().getCount());
        // Back closes the action list before Bob leaves, so the main list is what refreshes.
        click(users, R.id.users_back_button);

        MeetingRoom.leave(bob);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Participants(2)", title.getText().toString());
    }

    @Test
    public void chatMessageFromAnotherUserShowsAndSetsTheBadge() {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        settle();
        // A message from another user lands in the chat popup's list even though the popup was
        // never opened.
        MeetingRoom.chat(bob, 0, "hello all");
        settle();
        PopupWindow chat = child("chatPopupWindow");
        ListView messages = view(chat, R.id.chat_message_listview);
        assertEquals(View.VISIBLE, messages.getVisibility());
        assertEquals(1, messages.getAdapter().getCount());
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.chat_name_textview)).getText().toString());
        assertEquals("hello all", ((TextView) row.findViewById(R.id.chat_message_textview)).getText().toString());
        // The unread state shows in three places: the global flag, the chat button's top icon and
        // the background of the separate menu button.
        assertTrue(MeetingStateManager.getInstance().isGlobalFlag());
        assertEquals(R.drawable.menu_has_message_drawable, topIcon(view(menu(), R.id.menu_chat_button)));
        assertEquals(R.drawable.menu_button_open_has_msg_drawable,
                shadowOf(activity.meetingMenuButton.getBackground()).getCreatedFromResId());

        // Opening the chat popup clears the flag and restores the plain chat icon.
        click(menu(), R.id.menu_chat_button);
        assertTrue(chat.isShowing());
        assertFalse(MeetingStateManager.getInstance().isGlobalFlag());
        assertEquals(R.drawable.menu_message_drawable, topIcon(view(menu(), R.id.menu_chat_button)));
    }

    @Test
    public void layoutChooserChangesTheLayoutOfTheMainSpeaker() {
        start();
        // The local user becomes main speaker first, since the layout chooser changes the main
        // speaker's layout.
        click(menu(), R.id.menu_speaker_button);
        assertTrue(local().isMainSpeakerDone());
        click(menu(), R.id.menu_layout_button);
        PopupWindow layout = child("layoutPopupWindow");
        assertTrue(layout.isShowing());
        GridView grid = view(layout, R.id.layout_select_gridview);
        // Seven layouts are offered. Picking the first closes the popup, puts 1 in the room
        // layout's userData and gives the video layout type with one video, which the tile
        // container shows as StyleOne.
        assertEquals(7, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        settle();
        assertFalse(layout.isShowing());
        assertEquals(1, MeetingRoom.layout().splitArea.userData);
        assertEquals(MeetingModel.LayoutType.VIDEO_LAYOUT, MeetingModel.getInstance().getLayoutType());
        assertEquals(1, MeetingModel.getInstance().getMeetingInfo().videoNumber);
        VariableLayout tiles = activity.findViewById(R.id.fragment_video_layout);
        assertEquals(VariableLayout.LayoutStyle.StyleOne, tiles.getLayoutStyle());
    }

    @Test
    public void shareOnlyLayoutOfThePresenterHidesTheVideo() {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        // Bob's camera is opened so there is video that the share-only layout can hide.
        MeetingRoom.video(bob, (byte) 0, (byte) 2);
        click(menu(), R.id.menu_speaker_button);
        click(menu(), R.id.menu_layout_button);
        GridView grid = view(child("layoutPopupWindow"), R.id.layout_select_gridview);
        // Position 5 selects the share-only layout, giving the data full-screen type, a hidden
        // video layout and a visible share layout.
        grid.performItemClick(null, 5, 5);
        settle();
        assertEquals(MeetingModel.FullType.DATA_FULL_SCREEN, MeetingModel.getInstance().getMeetingInfo().fullType);
        assertEquals(View.GONE, activity.findViewById(R.id.meeting_video_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.meeting_share_layout).getVisibility());
    }

    @Test
    public void voiceMotivationMovesTheSpeakerToTheFirstWindow() {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        long carol = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Carol", MeetingRoom.RIGHT_ATTENDER);
        // Bob's video opens before Carol's, so Bob holds the first tile before voice motivation is
        // turned on.
        MeetingRoom.video(bob, (byte) 0, (byte) 2);
        MeetingRoom.video(carol, (byte) 0, (byte) 2);
        settle();
        VideoController tiles = VideoController.getInstance(activity);
        assertEquals(bob, tiles.getScreenViews().get(0).getVideoInfo().getUserId());
        // the chair turns voice motivation on (becoming presenter), then Carol talks
        click(menu(), R.id.menu_more_button);
        click(child("morePopupWindow"), R.id.more_voice_checkbox);
        MeetingRoom.audio(carol, (byte) 0, (byte) 2);
        MeetingRoom.speak(carol);
        // One second of looper time lets the switch after Carol speaks take place; she then holds
        // tile 0 and data block 0 of the room layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(carol, tiles.getScreenViews().get(0).getVideoInfo().getUserId());
        assertEquals(carol, MeetingRoom.layout().splitArea.dataBlockList[0].dataID);
    }

    @Test
    public void moreShowsRoomInfoMediaSettingsAndVoiceMotivation() throws Exception {
        // A live platform server gives the room a real name, owner and invite code for the room
        // info page.
        PlatformServer server = PlatformServer.startWhenFree();
        try {
            server.addUser("alice", "secret", true);
            int roomId = server.addRoom("alice", "Weekly");
            // One-element array so the anonymous callback, which runs on another thread, can hand
            // its result back; onFailure stores text too, so await ends either way.
            String[] token = new String[1];
            new HttpRequest().login(new BaseHttpRequest.HttpResult() {
                @Override
                public void onSuccess(String tag, String result) {
                    token[0] = result;
                }

                @Override
                public void onFailure(String tag, int errorCode, String errorMsg) {
                    token[0] = "failed " + errorCode;
                }
            }, "alice", "secret");
            await(() -> token[0] != null);
            // Enters the server's room as the user alice, who created it and is therefore chair,
            // replacing the entry made in setUp.
            MeetingTestRoom.enter(roomId, "Alice", "alice");
            start();
            click(menu(), R.id.menu_more_button);
            PopupWindow more = child("morePopupWindow");
            assertTrue(more.isShowing());
            click(more, R.id.more_roominfo_button);
            assertEquals("Weekly", ((TextView) view(more, R.id.room_name_textview)).getText().toString());
            assertEquals(activity.getString(R.string.room_info_chair),
                    ((TextView) view(more, R.id.room_right_textview)).getText().toString());
            TextView code = view(more, R.id.room_code_textview);
            // The invite code is fetched after the page opens, so the test waits until the text is
            // filled in before comparing it with the server's code.
            await(() -> code.getText().length() > 0);
            assertEquals(server.room(roomId).invite(2).inviteCode, code.getText().toString());
            assertNotNull(((ImageView) view(more, R.id.room_code_imageview)).getDrawable());
            assertEquals(View.VISIBLE, view(more, R.id.more_invite_code_layout).getVisibility());
        } finally {
            server.stop();
        }
        PopupWindow more = child("morePopupWindow");
        // Each settings sub-page is left with back before the next is opened; the final two backs
        // return to the top of the more popup.
        click(more, R.id.more_back_button);
        click(more, R.id.more_media_setting_button);
        click(more, R.id.camera_resolution_menu);
        click(more, R.id.hd_item_relativelayout);
        // The HD item stores camera resolution 1, closing auto focus stores false, and quality F
        // stores VNC quality 1, each read back through AppSettings.
        assertEquals(1, AppSettings.getCameraResolution(activity));
        click(more, R.id.more_back_button);
        click(more, R.id.auto_focus_menu);
        click(more, R.id.auto_focus_close_relativelayout);
        assertFalse(AppSettings.isAutoFocus(activity));
        click(more, R.id.more_back_button);
        click(more, R.id.vnc_first_type_menu);
        click(more, R.id.vnc_quality_F_textview);
        assertEquals(1, AppSettings.getVncQualityType(activity));
        click(more, R.id.more_back_button);
        click(more, R.id.more_back_button);

        // no main speaker yet: asking for voice motivation makes the chair main speaker first
        CheckBox voice = view(more, R.id.more_voice_checkbox);
        // Checking the box sets the room's voice motivation flag to 1, keeps the box checked and
        // shows the opened toast.
        click(more, R.id.more_voice_checkbox);
        assertTrue(local().isMainSpeakerDone());
        assertEquals(1, ConfDataContainer.getInstance().getCurrentRoomInfo().enableVoiceMotivation);
        assertTrue(voice.isChecked());
        assertEquals(activity.getString(R.string.more_has_opened_voice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainSpeakerRequestRollCallAndCloseRoom() {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        // Bob holds main speaker state 2 before Alice asks for it, so taking it has to move it
        // away from him.
        MeetingRoom.mainSpeaker(bob, (byte) 2);
        settle();
        activity.showApplyMainDialog("document");
        Dialog apply = dialog();
        assertEquals(activity.getString(R.string.share_file_request_main),
                ((TextView) apply.findViewById(R.id.okcancel_message_textview)).getText().toString());
        // Accepting the request makes Alice main speaker, and Bob's dataState drops to 0.
        apply.findViewById(R.id.okcancel_ok_button).performClick();
        settle();
        assertTrue(local().isMainSpeakerDone());
        assertEquals(0, engineUser(bob).dataState);

        // A 30-second roll call with 2 seconds of looper time leaves 30 - 2 = 28, which the
        // sign-in button shows through the sign_in format.
        long id = MeetingRoom.startRollCall(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog rollCall = dialog();
        assertTrue(rollCall.isShowing());
        assertEquals(String.format(activity.getString(R.string.sign_in), 28),
                ((Button) rollCall.findViewById(R.id.ok_submit_button)).getText().toString());
        rollCall.findViewById(R.id.ok_submit_button).performClick();
        assertFalse(rollCall.isShowing());
        // Signing in dismisses the dialog and records exactly one acknowledgement, from the local
        // user.
        assertEquals(List.of(local().getUserID()), MeetingRoom.rollCallAcks());
        assertTrue(id > 0);

        // Back on the screen opens the quit dialog, and the chair sees the finish-room button in
        // it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog quit = dialog();
        assertTrue(quit.isShowing());
        assertEquals(View.VISIBLE, quit.findViewById(R.id.quit_room_finish_button).getVisibility());
        quit.findViewById(R.id.quit_room_finish_button).performClick();
        // Two seconds let the room-closed notice arrive; confirming it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog closed = dialog();
        assertEquals(activity.getString(R.string.meeting_room_closed),
                ((TextView) closed.findViewById(R.id.ok_message_textview)).getText().toString());
        closed.findViewById(R.id.ok_submit_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attenderCanOnlyLeaveAndNotCloseTheRoom() {
        // Bob joins as chair before Alice enters with no account, so Alice ends up an attender.
        MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_CHAIR);
        MeetingTestRoom.enter(MeetingTestRoom.ROOM_ID, "Alice", null);
        start();
        assertTrue(local().isAttender());
        assertFalse(view(menu(), R.id.menu_camera_button).isEnabled());
        // closeRoom from an attender leaves the room in place, which the assertion just below
        // confirms.
        MeetingModel.getInstance().closeRoom();
        settle();
        assertTrue(MeetingRoom.isPresent());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog quit = dialog();
        // The finish button is hidden for an attender; quitting finishes the activity and leaves
        // the room.
        assertEquals(View.GONE, quit.findViewById(R.id.quit_room_finish_button).getVisibility());
        quit.findViewById(R.id.quit_room_quit_button).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(MeetingRoom.isPresent());
    }

    @Test
    public void remoteVideoShowsInATileAndGoesFullScreen() {
        start();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        MeetingRoom.video(bob, (byte) 0, (byte) 2);
        settle();
        VideoScreenView tile = null;
        // Finds Bob's tile by scanning every screen view; if several matched, the last one would
        // win.
        for (VideoScreenView view : VideoController.getInstance(activity).getScreenViews()) {
            if (view.getVideoInfo() != null && view.getVideoInfo().getUserId() == bob) {
                tile = view;
            }
        }
        assertNotNull(tile);
        VariableLayout tiles = activity.findViewById(R.id.fragment_video_layout);
        assertSame(tiles, tile.getParent());
        // The first render the room reports must be Bob's, and it must be receiving, while the
        // tile shows his name and no loading state.
        MeetingRoom.Render render = MeetingRoom.renders().get(0);
        assertEquals(bob, render.userId);
        assertTrue(render.receiving);
        assertEquals("Bob", ((TextView) field(tile, "infoView")).getText().toString());
        assertFalse((Boolean) field(tile, "loading"));

        // DPAD_CENTER on the tile switches it to full screen and registers it as the container's
        // full-screen view; back through onKeyUp undoes both.
        tile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        settle();
        assertTrue(tile.getVideoInfo().isFullScreen());
        assertSame(tile, field(tiles, "fullScreenView"));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertNull(field(tiles, "fullScreenView"));
        assertFalse(tile.getVideoInfo().isFullScreen());
    }
}
