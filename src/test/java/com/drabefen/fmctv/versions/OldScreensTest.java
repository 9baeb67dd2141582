/*
 * Tests of the older room screens, each opened from its own intent against PlatformServer, using
 * RoomsTestBase's login, start, typing, clicking and waiting helpers and its server field. The
 * covered paths are creating a room and entering it from its info screen, guarding the participant
 * count, renaming a room, listing and entering rooms, cancelling an entry with Back, and the room
 * manager's attend and create tabs. Assertions read both the screens and the server's stored
 * rooms, so a passing test shows that the change reached the server.
 */
package com.drabefen.fmctv.versions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.CreateActivity;
import com.drabefen.fmctv.activity.EditMeetActivity;
import com.drabefen.fmctv.activity.MeetInfoActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.activity.RoomListMangerActivity;
import com.drabefen.fmctv.activity.RoomlistActivity;
import com.drabefen.fmctv.model.RoomInfoManager;
import com.drabefen.fmctv.rooms.RoomsTestBase;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.server.PlatformServer;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older room screens, each opened from its own intent against the platform server stand-in
 * and the engine stand-in: create a room and enter it from its info screen, rename a room, list
 * rooms and enter one, and the two-tab room manager.
 */
public class OldScreensTest extends RoomsTestBase {

    @Test
    public void createRoomShowsItsInfoAndEntersIt() {
        login("alice", "pw1234");
        CreateActivity create = start(CreateActivity.class);
        // The create button stays disabled until name, password and count are all filled in.
        assertFalse(create.findViewById(R.id.btn_create).isEnabled());
        type(create, R.id.edt_name, "Old weekly");
        type(create, R.id.edt_pwd, "9999");
        type(create, R.id.edt_num, "12");
        assertTrue(create.findViewById(R.id.btn_create).isEnabled());
        click(create, R.id.btn_create);

        MeetInfoActivity info = follow(create, MeetInfoActivity.class);
        assertTrue(create.isFinishing());
        // The room is found on the server by name, and its stored maximum user count must be the
        // 12 that was typed.
        PlatformServer.Room room = roomNamed("Old weekly");
        assertEquals(12, room.maxUserCount);
        assertEquals("Old weekly", text(info, R.id.create_name_value_textview));
        assertEquals(String.valueOf(room.roomId), text(info, R.id.create_id_value_textview));

        click(info, R.id.btn_enter);
        startedBy(info, MeetingActivity.class);
        // The info screen finishes only after the meeting has started, so the test waits for it.
        waitFor(info::isFinishing);
    }

    @Test
    public void createRoomDisablesTheButtonForACountTooLarge() {
        CreateActivity create = start(CreateActivity.class);
        type(create, R.id.edt_name, "Old weekly");
        type(create, R.id.edt_pwd, "9999");
        type(create, R.id.edt_num, "12");
        assertTrue(create.findViewById(R.id.btn_create).isEnabled());
        // 99999999999 is larger than Integer.MAX_VALUE, and that count disables the button again.
        type(create, R.id.edt_num, "99999999999");
        assertFalse(create.findViewById(R.id.btn_create).isEnabled());
    }

    @Test
    public void meetInfoWithNoRoomIgnoresEnter() {
        // Clears the shared room info so the info screen has no room. Enter then starts nothing
        // and keeps the screen open.
        RoomInfoManager.getInstance().setRoomInfo(null);
        MeetInfoActivity info = start(MeetInfoActivity.class);
        click(info, R.id.btn_enter);
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(info.isFinishing());
    }

    @Test
    public void editMeetRenamesTheRoom() {
        login("alice", "pw1234");
        int roomId = server.addRoom("alice", "Old name");
        // The room info is built from JSON with Gson and passed under the "roomInfo" extra, the
        // way the rename screen expects it.
        ResRoomInfo roomInfo = new Gson().fromJson(
                "{\"roomId\":" + roomId + ",\"roomName\":\"Old name\",\"verifyMode\":\"3\"}", ResRoomInfo.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMeetActivity.class);
        intent.putExtra("roomInfo", roomInfo);
        EditMeetActivity edit = start(EditMeetActivity.class, intent);
        assertEquals(String.valueOf(roomId), text(edit, R.id.edit_id_value_textview));
        assertEquals("Old name", text(edit, R.id.edit_name_value_textview));

        type(edit, R.id.edit_name_value_textview, "New name");
        click(edit, R.id.edit_sure_button);
        // The rename finishes the screen, and the server then holds the new name and the success
        // toast is shown.
        waitFor(edit::isFinishing);
        assertEquals("New name", server.room(roomId).roomName);
        assertEquals(string(R.string.edit_meet_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomlistListsTheRoomsAndEntersOne() {
        // Without a login the room list closes during setup.
        assertTrue("no login: the screen closes", start(RoomlistActivity.class).isFinishing());

        login("alice", "pw1234");
        server.addRoom("alice", "Room A");
        RoomlistActivity list = start(RoomlistActivity.class);
        ListView listView = list.findViewById(R.id.roomlist_info_listview);
        // The list fills after the server answers, so the test polls the adapter count.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        assertEquals("Room A", rowName(listView, 0));

        clickRow(listView, 0);
        startedBy(list, MeetingActivity.class);
    }

    @Test
    public void roomlistBackCancelsASecondEntry() {
        login("alice", "pw1234");
        server.addRoom("alice", "Room A");
        RoomlistActivity list = start(RoomlistActivity.class);
        ListView listView = list.findViewById(R.id.roomlist_info_listview);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        clickRow(listView, 0);
        startedBy(list, MeetingActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is hidden once the first entry is done, so it can be reused for the
        // second entry.
        waitFor(() -> !loading.isShowing());

        // back on the list: enter again and press back before the engine reports a state
        System.setProperty("engine.stepMillis", "400");
        clickRow(listView, 0);
        assertTrue(loading.isShowing());
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> !loading.isShowing());
        // The cancelled entry starts no meeting.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void roomManagerShowsBothTabsAndEntersARoom() {
        // Bob's room is one that Alice attends but did not create, so the attend tab lists 2 rooms
        // and the create tab lists 1.
        server.addUser("bob", "pw5678", true);
        server.addRoom("bob", "Bob's room");
        server.addRoom("alice", "Alice's room");
        login("alice", "pw1234");
        RoomListMangerActivity manager = start(RoomListMangerActivity.class);

        ListView attend = tabList(manager, "attend");
        waitFor(() -> attend.getAdapter().getCount() == 2);
        // Waits for the loading dialog to close before switching tabs.
        waitFor(() -> !manager.loadingIsShowing());

        click(manager, R.id.meetmanager_create_button);
        ListView created = tabList(manager, "create");
        waitFor(() -> created.getAdapter().getCount() == 1);
        assertEquals("Alice's room", rowName(created, 0));

        clickRow(created, 0);
        startedBy(manager, MeetingActivity.class);
    }

    private PlatformServer.Room roomNamed(String name) {
        // Returns the first room with that exact name, or fails the test if none matches.
        for (PlatformServer.Room room : server.rooms()) {
            if (room.roomName.equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    private static ListView tabList(Activity activity, String tag) {
        // The list lives in the fragment added under that tag. A missing tag throws a
        // NullPointerException.
        return activity.getFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.meeting_list_listview);
    }

    private static String rowName(ListView listView, int position) {
        return text(listView.getAdapter().getView(position, null, listView));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.item_attend_name_textview)).getText().toString();
    }

    private static void clickRow(ListView listView, int position) {
        // Unlike SettingsJobsTest.click, this does not idle the looper. Callers follow it with
        // startedBy or waitFor.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }
}
