/*
 * Covers joining a meeting from the join form, the room list and the meeting info screen. It uses
 * the base class's helpers for starting activities, typing, clicking, following started intents
 * and waiting. Rooms are created on the server as alice, passwords are set through
 * ShadowStartupRoomConfState, and each test checks which activity gets started, which toast is
 * shown and what the engine's login cache holds.
 */
package com.drabefen.fmctv.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.drabefen.engine.Engine;
import com.drabefen.engine.ShadowStartupRoomConfState;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.InputPasswordActivity;
import com.drabefen.fmctv.activity.JoinActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.activity.MeetingInfoActivity;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining a meeting and enter the room through the engine. */
public class RoomsJoinTest extends RoomsTestBase {

    /**
     * Starts at the home screen and taps join, returning the join screen that this opens.
     */
    private JoinActivity joinScreen() {
        PremeetingActivity home = start(PremeetingActivity.class);
        click(home, R.id.join_linearlayout);
        return follow(home, JoinActivity.class);
    }

    /**
     * Fills in the number and nickname, then presses join, which starts the room startup.
     */
    private void join(JoinActivity join, String number, String nickname) {
        type(join, R.id.edt_meeting_num, number);
        type(join, R.id.edt_nickname, nickname);
        click(join, R.id.btn_join_meeting);
    }

    @Test
    public void joinByNumberAndNicknameOpensTheMeeting() {
        // This test goes on into the meeting screen, so the room state is reset first.
        MeetingTestRoom.reset();
        int roomId = server.addRoom("alice", "Town hall");
        JoinActivity join = joinScreen();
        join(join, String.valueOf(roomId), "Guest");
        Intent meeting = startedBy(join, MeetingActivity.class);
        assertTrue(join.isFinishing());
        assertEquals("Town hall", Engine.peekCurrentRoom().roomName);
        assertEquals("Guest", Engine.getLoginCache().lastNickName);
        // A guest join by number stores login type 2, whereas the account join from the info
        // screen stores 1.
        assertEquals(2, Engine.getLoginCache().userLoginType);
        // the guest attends (alice, who created the room, is its chair) and sees no error
        start(MeetingActivity.class, meeting);
        // Gives the startup on other threads time to finish before the local user's right is
        // checked.
        sleep(500);
        waitFor(() -> true);
        assertTrue(UserModel.getInstance().getLocalUser().isAttender());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownNumberShowsTheErrorAndEmptyNumberCantJoin() {
        JoinActivity join = joinScreen();
        type(join, R.id.edt_meeting_num, "");
        type(join, R.id.edt_nickname, "Guest");
        // An empty number keeps the join button disabled; an unknown number shows the not-exist
        // toast and starts nothing.
        assertFalse(join.findViewById(R.id.btn_join_meeting).isEnabled());
        join(join, "99999999", "Guest");
        waitFor(() -> string(R.string.error_room_id_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(join).getNextStartedActivity());
    }

    @Test
    public void passwordFormAsksAgainAfterAWrongPassword() {
        int roomId = server.addRoom("alice", "Secret");
        ShadowStartupRoomConfState.setRoomPassword(roomId, "4321");
        JoinActivity join = joinScreen();
        join(join, String.valueOf(roomId), "Guest");
        // A protected room swaps the number form for the password form. A wrong password keeps
        // that form with an error toast, and the right one starts the meeting.
        waitFor(() -> visible(join, R.id.ll_meeting_password_form));
        assertFalse(visible(join, R.id.ll_meeting_num_form));

        type(join, R.id.edt_meeting_password, "1111");
        click(join, R.id.btn_submit_password);
        waitFor(() -> string(R.string.join_activity_password_err).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visible(join, R.id.ll_meeting_password_form));
        assertNull(shadowOf(join).getNextStartedActivity());

        type(join, R.id.edt_meeting_password, "4321");
        click(join, R.id.btn_submit_password);
        startedBy(join, MeetingActivity.class);
    }

    @Test
    public void typingAPasswordWithASymbolLeavesTheNicknameAlone() {
        int roomId = server.addRoom("alice", "Starred");
        // The password contains a symbol character; typing it must change only the password field
        // and leave the nickname as typed.
        ShadowStartupRoomConfState.setRoomPassword(roomId, "pass\u26051");
        JoinActivity join = joinScreen();
        join(join, String.valueOf(roomId), "Guest");
        waitFor(() -> visible(join, R.id.ll_meeting_password_form));

        type(join, R.id.edt_meeting_password, "pass\u26051");
        assertEquals("Guest", text(join, R.id.edt_nickname));
        assertEquals("pass\u26051", text(join, R.id.edt_meeting_password));
        click(join, R.id.btn_submit_password);
        startedBy(join, MeetingActivity.class);
    }

    @Test
    public void joinFromTheListAsksThePasswordOnItsOwnScreen() {
        int roomId = server.addRoom("alice", "Locked");
        ShadowStartupRoomConfState.setRoomPassword(roomId, "4321");
        // Logged in as alice, tapping a locked room in the list opens a separate password screen
        // instead of the join form.
        login("alice", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        ListView rooms = list.findViewById(R.id.join_room_list_view);
        waitFor(() -> rooms.getAdapter().getCount() == 1);
        shadowOf(rooms).performItemClick(0);

        Intent intent = startedBy(list, InputPasswordActivity.class);
        assertEquals("alice", Engine.getLoginCache().lastUserName);
        InputPasswordActivity password = start(InputPasswordActivity.class, intent);
        type(password, R.id.input_password_edittext, "0000");
        click(password, R.id.input_join_button);
        waitFor(() -> string(R.string.input_pwd_failure).equals(ShadowToast.getTextOfLatestToast()));
        type(password, R.id.input_password_edittext, "4321");
        click(password, R.id.input_join_button);
        startedBy(password, MeetingActivity.class);
        // A successful password join also sets RESULT_OK, which is what the info screen relies on
        // in the test below.
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());
    }

    @Test
    public void joinFromMeetingInfoWithTheAccount() {
        MeetingInfoActivity info = openInfo("Info room");
        click(info, R.id.join_button);
        startedBy(info, MeetingActivity.class);
        assertTrue(info.isFinishing());
        // Joining from the info screen enters the room the server created, with login type 1.
        assertEquals(server.rooms().get(0).roomId, Engine.peekCurrentRoom().roomID);
        assertEquals(1, Engine.getLoginCache().userLoginType);
    }

    @Test
    public void passwordJoinFromMeetingInfoClosesTheInfoScreen() {
        MeetingInfoActivity info = openInfo("Locked room");
        // The password is set after the info screen has loaded, so it only affects the join press.
        ShadowStartupRoomConfState.setRoomPassword(server.rooms().get(0).roomId, "4321");
        click(info, R.id.join_button);
        Intent asked = startedBy(info, InputPasswordActivity.class);

        InputPasswordActivity password = start(InputPasswordActivity.class, asked);
        type(password, R.id.input_password_edittext, "4321");
        click(password, R.id.input_join_button);
        startedBy(password, MeetingActivity.class);
        // Starting the meeting from the password screen does not by itself close the info screen.
        assertFalse(info.isFinishing());
        // the system hands the result back to the info screen, which then closes
        shadowOf(info).receiveResult(asked, shadowOf(password).getResultCode(),
                shadowOf(password).getResultIntent());
        assertTrue(info.isFinishing());
    }

    @Test
    public void backOnTheLoadingDialogCancelsTheStartup() {
        // Slows each engine startup step to 400 ms so the back key arrives while the loading
        // dialog is still up.
        System.setProperty("engine.stepMillis", "400");
        int roomId = server.addRoom("alice", "Slow");
        JoinActivity join = joinScreen();
        join(join, String.valueOf(roomId), "Guest");
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> Engine.getLoginCache().loginRoomID == roomId);
        waitFor(loading::isShowing);
        // Back on the loading dialog closes it and cancels the startup. Nothing is started, the
        // engine's current room never becomes Slow, and the join screen stays open on the number
        // form.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> !loading.isShowing());
        sleep(4000); // longer than the whole startup would take
        waitFor(() -> true);
        assertNull(shadowOf(join).getNextStartedActivity());
        assertFalse("Slow".equals(Engine.peekCurrentRoom().roomName));
        assertFalse(join.isFinishing());
        assertTrue(visible(join, R.id.ll_meeting_num_form));
    }
}
