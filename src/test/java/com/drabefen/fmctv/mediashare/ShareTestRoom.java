/*
 * Test helper that opens the meeting screen in a fresh room and performs the share-menu steps a
 * user takes, such as opening the menu, clicking list rows and choosing a file from a mounted
 * drive. reset has to run before open, because the room, the engine and the sharing singletons are
 * static. Every click is followed by an idle of the main looper, so posted work has finished
 * before the caller asserts. The meeting menu popup is cached in a static field, which lets
 * repeated share-menu calls reuse it while it is still showing.
 */
package com.drabefen.fmctv.mediashare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drabefen.engine.ShareEngine;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.popupwindow.FilesPopupWindow;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.MediaShareModel;
import com.drabefen.manager.share.VncRecvModel;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.EventUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The meeting screen in a room of the engine stand-in, with the sharing singletons fresh, and the
 * steps a user takes through the share menu.
 */
final class ShareTestRoom {

    /**
     * Meeting menu popup kept between shareMenu calls; reset clears it so a new test never clicks
     * the previous activity's popup.
     */
    private static PopupWindow menu;

    private ShareTestRoom() {
    }

    static void reset() {
        MeetingTestRoom.reset();
        ShareEngine.reset();
        EventUtil.unregister();
        UploadFileModel.releaseObj();
        VncRecvModel.releaseObj();
        VncSendModel.releaseObj();
        WhiteBoardModel.releaseObj();
        MediaShareModel.releaseObj();
        menu = null;
    }

    /** Enters the room as nickName and opens the meeting screen on it. */
    static MeetingActivity open(String nickName) {
        MeetingTestRoom.enter(nickName);
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those steps posted.
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The local user takes the main speaker role (the chair gets it at once). */
    static void becomeMainSpeaker() {
        UserModel.getInstance().requestLocalMainSpeaker();
        idle();
    }

    static void idle() {
        // Runs only the tasks already due; idleFor also moves the looper clock forward, so delayed
        // engine steps and uploads run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The meeting menu's share button opens the share menu. */
    static FilesPopupWindow shareMenu(MeetingActivity activity) {
        // The meeting menu is opened only when no cached popup is still showing.
        if (menu == null || !menu.isShowing()) {
            activity.findViewById(R.id.meeting_menu_button).performClick();
            idle();
            menu = latestPopup();
        }
        menu.getContentView().findViewById(R.id.menu_share_button).performClick();
        idle();
        PopupWindow files = latestPopup();
        // Fails at once if the share click did not leave a files popup showing, instead of failing
        // later on a wrong cast.
        assertTrue(files instanceof FilesPopupWindow && files.isShowing());
        return (FilesPopupWindow) files;
    }

    static void clickItem(PopupWindow popup, int listId, int position) {
        AbsListView list = popup.getContentView().findViewById(listId);
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible position; a row scrolled off screen yields no child.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A mounted USB drive whose paths stay within the 64 characters an upload allows. */
    static File mountDrive() throws IOException {
        // A fresh temporary directory serves as mounted, removable external storage for each call.
        File drive = Files.createTempDirectory("usb").toFile();
        ShadowEnvironment.setExternalStorageDirectory(drive.toPath());
        ShadowEnvironment.setExternalStorageState(drive, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(drive, true);
        return drive;
    }

    /** Share menu, upload, the first storage device, then the scanned file called name. */
    static void upload(MeetingActivity activity, String name) {
        FilesPopupWindow files = shareMenu(activity);
        // Share menu item 3 is upload, and row 0 of the storage list is the first device.
        clickItem(files, R.id.files_share_listview, 3);
        clickItem(files, R.id.storage_devices_listview, 0);
        AbsListView scan = files.getContentView().findViewById(R.id.files_scan_listview);
        // Only rows that have views are searched, so a file beyond the visible rows ends in the
        // AssertionError below.
        for (int i = 0; i < scan.getChildCount(); i++) {
            TextView label = scan.getChildAt(i).findViewById(R.id.scan_name_textview);
            if (name.equals(label.getText().toString())) {
                clickItem(files, R.id.files_scan_listview, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            text.append("line ").append(i).append('\n');
        }
        return text.toString();
    }
}
