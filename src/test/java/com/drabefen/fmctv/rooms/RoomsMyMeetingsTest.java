/*
 * Drives the "my meetings" screens end to end against the PlatformServer that RoomsTestBase
 * starts, seeding rooms for alice or another account in each test. The list pages twenty rooms at
 * a time and shows toasts at the first and last page. The tests also cover the created-rooms tab,
 * an account with no rooms, creating a room, and the info screen's invite code and QR image.
 * Renaming is checked by handing an activity result back by hand, and deleting through a
 * confirmation dialog. Server replies arrive on other threads, so every check on screen or server
 * state follows a click or a waitFor that has run the main looper.
 */
package com.drabefen.fmctv.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.CreateMeetingActivity;
import com.drabefen.fmctv.activity.MeetingInfoActivity;
import com.drabefen.fmctv.activity.ModifyMeetingActivity;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.activity.PremeetingActivity;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ResLoginInfo;
import com.drabefen.server.PlatformServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My meetings: list, create, info, rename, delete. */
public class RoomsMyMeetingsTest extends RoomsTestBase {

    /**
     * Row count of the list's adapter; pages load asynchronously, so tests poll this through
     * waitFor rather than reading it once.
     */
    private static int count(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    @Test
    public void myMeetingsPagesTwentyWithFirstAndLastPageTips() {
        // 45 rooms split into pages of 20, 20 and 5, so the third page is the short last one.
        for (int i = 1; i <= 45; i++) {
            server.addRoom("alice", "Room " + i);
        }
        login("alice", "pw1234");
        PremeetingActivity home = start(PremeetingActivity.class);
        click(home, R.id.my_meeting_linearlayout);
        NewRoomListActivity list = follow(home, NewRoomListActivity.class);

        assertEquals(string(R.string.room_list_can_join_meeting), text(list, R.id.title_text_view));
        waitFor(() -> count(list, R.id.join_room_list_view) == 20);
        click(list, R.id.next_button);
        // Page two also holds 20 rows, so the count alone cannot show the page changed; the
        // previous button becoming enabled marks that page two is on screen.
        waitFor(() -> count(list, R.id.join_room_list_view) == 20 && list.findViewById(R.id.previous_button).isEnabled());
        click(list, R.id.next_button);
        // 45 − 40 leaves 5 rows on page three, which ends paging: the last-page toast shows and
        // next is disabled.
        waitFor(() -> count(list, R.id.join_room_list_view) == 5);
        assertEquals(string(R.string.room_list_last_page), ShadowToast.getTextOfLatestToast());
        assertFalse(list.findViewById(R.id.next_button).isEnabled());
        click(list, R.id.previous_button);
        waitFor(() -> count(list, R.id.join_room_list_view) == 20);
        // This second previous lands on page one, whose 20 rows look like page two's, so the wait
        // is on the first-page toast instead of a count.
        click(list, R.id.previous_button);
        waitFor(() -> string(R.string.room_list_first_page).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.findViewById(R.id.previous_button).isEnabled());

        // All 45 rooms were created by alice, so the created tab also fills its first page of 20;
        // the tab swaps the title and which list is visible.
        click(list, R.id.created_button);
        assertEquals(string(R.string.room_list_my_create_meeting), text(list, R.id.title_text_view));
        waitFor(() -> count(list, R.id.created_room_list_view) == 20);
        assertTrue(visible(list, R.id.created_room_list_view));
        assertFalse(visible(list, R.id.join_room_list_view));
    }

    @Test
    public void secondOfTwoFullPagesShowsTheLastPageTip() {
        // 40 rooms make two full pages and no short one, so the last page has to be recognised
        // even though it holds a full 20.
        for (int i = 1; i <= 40; i++) {
            server.addRoom("alice", "Room " + i);
        }
        login("alice", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        waitFor(() -> count(list, R.id.join_room_list_view) == 20);
        click(list, R.id.next_button);
        // The count stays at 20 across the page change, so the enabled previous button is the sign
        // that page two loaded.
        waitFor(() -> list.findViewById(R.id.previous_button).isEnabled());
        assertEquals(20, count(list, R.id.join_room_list_view));
        assertEquals(string(R.string.room_list_last_page), ShadowToast.getTextOfLatestToast());
        assertFalse(list.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void nextAfterAFailedNextShowsTheSecondPage() {
        for (int i = 1; i <= 45; i++) {
            server.addRoom("alice", "Room " + i);
        }
        login("alice", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        waitFor(() -> count(list, R.id.join_room_list_view) == 20);
        // the session is lost for one request: the server refuses it
        ResLoginInfo session = BaseHttpRequest.loginInfo;
        BaseHttpRequest.loginInfo = null;
        click(list, R.id.next_button);
        waitFor(() -> string(R.string.global_request_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The saved session is put back before the retry; the retry must show page two, not page
        // three, which proves the refused request did not move the page counter.
        BaseHttpRequest.loginInfo = session;

        click(list, R.id.next_button);
        waitFor(() -> list.findViewById(R.id.previous_button).isEnabled());
        assertEquals(20, count(list, R.id.join_room_list_view));
        // 45 rooms still leave a third page, so next stays enabled here.
        assertTrue(list.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void emptyListShowsItsMessage() {
        // carol owns no rooms, so the no-meeting layout shows and the join list is hidden.
        server.addUser("carol", "pw1234", true, 7);
        login("carol", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        waitFor(() -> visible(list, R.id.no_meeting_relative_layout));
        assertFalse(visible(list, R.id.join_room_list_view));
    }

    @Test
    public void createShowsTheNewRoomAndEmptyNameDisablesCreate() {
        login("alice", "pw1234");
        PremeetingActivity home = start(PremeetingActivity.class);
        click(home, R.id.create_linearlayout);
        CreateMeetingActivity create = follow(home, CreateMeetingActivity.class);
        String prefilled = text(create, R.id.meeting_name_edittext);
        // The prefilled name is the user name, then the created-the-meeting string, then exactly
        // three digits.
        assertTrue(prefilled, prefilled.matches("alice" + string(R.string.activity_created_the_meeting) + "\\d{3}"));

        // A name of spaces only must disable create just as an empty one does.
        type(create, R.id.meeting_name_edittext, "   ");
        assertFalse(create.findViewById(R.id.created_meeting_button).isEnabled());
        type(create, R.id.meeting_name_edittext, "");
        assertFalse(create.findViewById(R.id.created_meeting_button).isEnabled());
        type(create, R.id.meeting_name_edittext, "Board meeting");
        assertTrue(create.findViewById(R.id.created_meeting_button).isEnabled());
        click(create, R.id.created_meeting_button);

        MeetingInfoActivity info = follow(create, MeetingInfoActivity.class);
        // Creating starts the info screen and finishes the create screen; the server then holds
        // exactly that one room.
        assertTrue(create.isFinishing());
        assertEquals(1, server.rooms().size());
        assertEquals("Board meeting", server.rooms().get(0).roomName);
        waitFor(() -> visible(info, R.id.content_linear_layout));
        assertEquals("Board meeting", text(info, R.id.meeting_name_textview));
    }

    @Test
    public void infoShowsInviteExpiryAndQrAndRefreshChangesTheCode() {
        MeetingInfoActivity info = openInfo("Weekly");
        PlatformServer.Room room = server.rooms().get(0);
        // The code from before the refresh is kept to detect when the server issues a new one.
        String oldCode = room.invite(2).inviteCode;
        assertEquals("Weekly", text(info, R.id.meeting_name_textview));
        assertTrue(text(info, R.id.meeting_info_textview).contains(oldCode));
        assertTrue(text(info, R.id.code_expires_textview)
                .startsWith(string(R.string.activity_meeting_info_invite_code_valid_period)));
        assertTrue(((ImageView) info.findViewById(R.id.qr_code_imageview)).getDrawable() instanceof BitmapDrawable);

        click(info, R.id.update_code_button);
        // The server's code changes first; the screen shows it only after its reply is handled,
        // hence the second wait.
        waitFor(() -> !server.rooms().get(0).invite(2).inviteCode.equals(oldCode));
        String newCode = server.rooms().get(0).invite(2).inviteCode;
        waitFor(() -> text(info, R.id.meeting_info_textview).contains(newCode));
    }

    @Test
    public void renameReturnsToInfoWithTheNewName() {
        MeetingInfoActivity info = openInfo("Old name");
        click(info, R.id.modify_button);
        // The info screen starts the modify screen for a result. Robolectric does not deliver
        // results between activities, so the test starts ModifyMeetingActivity from that intent
        // and returns the result with receiveResult.
        Intent modifyIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        ModifyMeetingActivity modify = start(ModifyMeetingActivity.class, modifyIntent);
        assertEquals("Old name", text(modify, R.id.meeting_name_edittext));
        type(modify, R.id.meeting_name_edittext, "New name");
        click(modify, R.id.submit_button);
        waitFor(modify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        shadowOf(info).receiveResult(modifyIntent, Activity.RESULT_OK, shadowOf(modify).getResultIntent());
        assertEquals("New name", text(info, R.id.meeting_name_textview));
        // The rename reaches the server as well as the info screen.
        assertEquals("New name", server.rooms().get(0).roomName);
    }

    @Test
    public void deleteRemovesTheRoomFromTheList() {
        MeetingInfoActivity info = openInfo("Doomed");
        click(info, R.id.delete_button);
        // Deleting asks first, in a dialog whose tip names the room.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.delete_tip_textview))
                .getText().toString().contains("Doomed"));
        dialog.findViewById(R.id.sure_button).performClick();
        // Confirming finishes the info screen once the delete has gone through; a fresh list then
        // shows the created tab empty.
        waitFor(info::isFinishing);
        assertTrue(server.rooms().isEmpty());

        NewRoomListActivity list = start(NewRoomListActivity.class);
        click(list, R.id.created_button);
        waitFor(() -> visible(list, R.id.no_meeting_relative_layout));
    }
}
