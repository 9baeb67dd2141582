/*
 * Checks how the rooms list and the info screen react when the server's data changes under them or
 * a request is refused. deleteOnServer removes rooms through the app's own HttpRequest while a
 * screen stays open, so the next refresh or join meets the changed server. One test empties pages
 * and checks which page the list falls back to. The other two check the toasts shown when a join
 * fails and that no activity starts.
 */
package com.drabefen.fmctv.rooms;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingInfoActivity;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.server.PlatformServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules and error paths of the rooms screens and the engine's startup. */
public class RoomsRulesTest extends RoomsTestBase {

    /**
     * Blocks until either callback fires; a failed delete also ends the wait, so it shows up in a
     * later assertion rather than as a timeout.
     */
    private void deleteOnServer(int roomId) {
        final boolean[] done = new boolean[1];
        new HttpRequest().deleteRoom(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String url, String result) {
                done[0] = true;
            }

            @Override
            public void onFailure(String url, int code, String message) {
                done[0] = true;
            }
        }, roomId);
        waitFor(() -> done[0]);
    }

    /** A page that became empty goes back to the last page holding rooms, never below page 1. */
    @Test
    public void emptiedPageFallsBackToTheLastPageAndStopsAtPageOne() {
        // Room ids are kept so the rooms can be deleted in creation order.
        int[] ids = new int[45];
        for (int i = 0; i < 45; i++) {
            ids[i] = server.addRoom("alice", "Room " + i);
        }
        login("alice", "pw1234");
        NewRoomListActivity list = start(NewRoomListActivity.class);
        ListView rooms = list.findViewById(R.id.join_room_list_view);
        waitFor(() -> rooms.getAdapter().getCount() == 20);
        click(list, R.id.next_button);
        waitFor(() -> list.findViewById(R.id.previous_button).isEnabled());
        click(list, R.id.next_button);
        waitFor(() -> rooms.getAdapter().getCount() == 5);

        // With 10 of 45 rooms gone, 35 remain: page three is empty and page two holds 35 − 20 =
        // 15, so the refresh must fall back to page two's 15 rows.
        for (int i = 0; i < 10; i++) {
            deleteOnServer(ids[i]);
        }
        click(list, R.id.refresh_button);
        waitFor(() -> rooms.getAdapter().getCount() == 15);

        // Deleting the other 35 empties every page, so the list falls back to its empty state.
        for (int i = 10; i < 45; i++) {
            deleteOnServer(ids[i]);
        }
        click(list, R.id.refresh_button);
        waitFor(() -> list.findViewById(R.id.no_meeting_relative_layout).getVisibility() == View.VISIBLE);
        // back on page 1 (not 0): a new room shows on the next refresh
        server.addRoom("alice", "Fresh");
        click(list, R.id.refresh_button);
        // The single new room shows on page one.
        waitFor(() -> rooms.getAdapter().getCount() == 1);
    }

    @Test
    public void joiningARoomThatWasDeletedReportsRoomNotFound() {
        MeetingInfoActivity info = openInfo("Gone soon");
        PlatformServer.Room room = server.rooms().get(0);
        // The room disappears after its info screen opened, so the join meets a missing room and
        // starts nothing.
        deleteOnServer(room.roomId);
        click(info, R.id.join_button);
        waitFor(() -> string(R.string.error_room_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void joiningWithARefusedAccountReportsVerifyFailed() {
        MeetingInfoActivity info = openInfo("Mine");
        // The saved login password no longer matches alice's account on the server; the join is
        // expected to stop with the verify-failed toast and start no activity.
        AppSettings.setLoginPassword(RuntimeEnvironment.getApplication(), "wrong");
        click(info, R.id.join_button);
        waitFor(() -> string(R.string.error_verify_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
