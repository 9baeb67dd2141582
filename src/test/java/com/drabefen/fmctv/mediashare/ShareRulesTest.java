/*
 * Tests of the sharing rules, each driving the meeting screen through ShareTestRoom and then
 * checking the latest toast, the upload and whiteboard singletons and the engine's document, board
 * and viewer lists. setUp resets every shared singleton and the engine, opens the screen as Alice
 * and makes her main speaker, so each test starts from the same state. Work posted by clicks and
 * engine steps runs only when a test idles the main looper, so every action is followed by an idle
 * or timed idle before its asserts.
 */
package com.drabefen.fmctv.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drabefen.engine.MeetingRoom;
import com.drabefen.engine.ShareEngine;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.GuideActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.receiver.ScreencapReceiver;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.DocManager;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.nativeapi.adaptor.FileListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The sharing rules and error paths, from the meeting screen in a room of the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    private MeetingActivity activity;

    @Before
    public void setUp() {
        // The reset has to run before open, since the engine and the sharing models are static and
        // would otherwise carry the previous test's uploads, boards and viewer into the new
        // screen.
        ShareTestRoom.reset();
        activity = ShareTestRoom.open("Alice");
        ShareTestRoom.becomeMainSpeaker();
    }

    /**
     * setLength extends the new file to length bytes without writing them, so a 101 MiB file costs
     * no data writes and a length of 0 gives an empty file.
     */
    private static File sized(File dir, String name, long length) throws IOException {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /**
     * Only the newest toast is readable, so each expected message has to be checked straight after
     * the step that raises it.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadRefusesEmptyLargeAndSecondFiles() throws IOException {
        File drive = ShareTestRoom.mountDrive();
        sized(drive, "empty.pdf", 0);
        // 5L * 1024 * 1024 is 5 MiB, which must be refused as a too-big text file, while the 101
        // MiB PDF must get the general too-big message.
        sized(drive, "big.txt", 5L * 1024 * 1024);
        sized(drive, "huge.pdf", 101L * 1024 * 1024);
        Files.write(new File(drive, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(drive, "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));

        ShareTestRoom.upload(activity, "empty.pdf");
        assertEquals(activity.getString(R.string.can_not_share_empty_file), toast());
        ShareTestRoom.upload(activity, "big.txt");
        assertEquals(activity.getString(R.string.txt_file_too_big), toast());
        ShareTestRoom.upload(activity, "huge.pdf");
        assertEquals(activity.getString(R.string.file_too_big), toast());
        // None of the three refused files may have started an upload.
        assertFalse(UploadFileModel.getInstance().isStart());

        ShareTestRoom.upload(activity, "a.txt");
        assertTrue(UploadFileModel.getInstance().isStart());
        // A second file chosen while the first upload is still running is refused, not queued.
        ShareTestRoom.upload(activity, "b.txt");
        assertEquals(activity.getString(R.string.sharing_local_file), toast());
        // Three seconds of looper time let the first upload finish, leaving exactly one document
        // whose title is the file name without its extension.
        ShareTestRoom.idleFor(3000);
        assertEquals(1, ShareEngine.documents().size());
        assertEquals("a", WhiteBoardManager.getActive().getTitle());
    }

    @Test
    public void serverRefusesFileOverItsLimit() throws IOException {
        // One byte past the engine's limit passes the local checks, so the refusal arrives from
        // the server side after the looper runs.
        sized(ShareTestRoom.mountDrive(), "scan.pdf", ShareEngine.MAX_UPLOAD + 1);
        ShareTestRoom.upload(activity, "scan.pdf");
        ShareTestRoom.idleFor(1000);
        assertEquals(activity.getString(R.string.upload_server_file_too_big), toast());
        assertFalse(UploadFileModel.getInstance().isStart());
        assertTrue(ShareEngine.documents().isEmpty());
    }

    @Test
    public void closeButtonCancelsUpload() throws IOException {
        Files.write(new File(ShareTestRoom.mountDrive(), "notes.txt").toPath(),
                ShareTestRoom.lines(10).getBytes(StandardCharsets.UTF_8));
        ShareTestRoom.upload(activity, "notes.txt");
        // One engine step leaves the upload in progress, so its panel is showing when the close
        // button is clicked.
        ShareTestRoom.idleFor(ShareEngine.STEP_MS);
        assertTrue(activity.findViewById(R.id.upload_title_textView).isShown());
        activity.findViewById(R.id.upload_close_button).performClick();
        ShareTestRoom.idleFor(3000);
        assertFalse(UploadFileModel.getInstance().isStart());
        assertTrue(ShareEngine.documents().isEmpty());
        assertTrue(WhiteBoardManager.isEmpty());
    }

    @Test
    public void fileServerDownRefusesDocument() {
        ShareEngine.addTextDocument("Plan", "one");
        ShareEngine.setFileServerReachable(false);
        // Share menu item 2 opens the popup whose info list holds "Plan"; choosing it while the
        // file server is unreachable must raise the disconnect toast and open no board.
        ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 2);
        ShareTestRoom.clickItem(ShareTestRoom.latestPopup(), R.id.files_info_listview, 0);
        assertEquals(activity.getString(R.string.file_server_disconnect), toast());
        assertTrue(WhiteBoardManager.isEmpty());
    }

    @Test
    public void documentListPutsSpecialNamesLast() {
        // In plain character order "#draft" would come first, since '#' is 0x23 and sorts below
        // letters, so the list is expected to move it behind "Alpha" and "zeta".
        ShareEngine.addTextDocument("zeta", "z");
        ShareEngine.addTextDocument("#draft", "d");
        ShareEngine.addTextDocument("Alpha", "a");
        List<FileListItem> list = DocManager.getCurDocList(DocManager.getRootDirGuid());
        assertEquals(3, list.size());
        assertEquals("Alpha", list.get(0).fileDisplayName);
        assertEquals("zeta", list.get(1).fileDisplayName);
        assertEquals("#draft", list.get(2).fileDisplayName);
    }

    @Test
    public void boardLimitAndDrawingNeedsMainSpeaker() {
        // Share menu item 0 adds a whiteboard; five clicks fill the allowed boards.
        for (int i = 0; i < 5; i++) {
            ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 0);
        }
        assertTrue(WhiteBoardManager.isFull());
        // A sixth board request is refused with a toast and the engine still holds 5 boards.
        ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 0);
        assertEquals(activity.getString(R.string.open_file_over_count), toast());
        assertEquals(5, ShareEngine.boards().size());

        assertTrue(WhiteBoardModel.getInstance().isMainSpeakerOrMark());
        // Alice already holds the role, so this call gives it up, and she then loses board marking
        // and the board close button.
        UserModel.getInstance().requestOrGiveUpLocalMainSpeaker();
        ShareTestRoom.idle();
        assertFalse(WhiteBoardModel.getInstance().isMainSpeakerOrMark());
        assertFalse(activity.findViewById(R.id.wb_close_button).isShown());
    }

    @Test
    public void mainSpeakerEndsRemoteScreen() {
        // Bob joins as an attender and starts a screen share, which gives the local side a viewer.
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        ShareTestRoom.idle();
        MeetingRoom.vnc(bob, (byte) 2, (byte) 0);
        ShareTestRoom.idle();
        assertNotNull(ShareEngine.viewer());
        // The main speaker's close button ends Bob's share: his state returns to none and both the
        // viewer and the receive bean are cleared.
        activity.findViewById(R.id.vnc_close_button).performClick();
        ShareTestRoom.idle();
        assertTrue(UserModel.getInstance().getUserById(bob).isVncNone());
        assertNull(ShareEngine.viewer());
        assertNull(ShareBeanManager.getVncRecvBean());
    }

    /** The external recorder asks whether the app runs, then reports its recording. */
    @Test
    public void recorderHandshake() {
        Application app = RuntimeEnvironment.getApplication();
        ScreencapReceiver receiver = new ScreencapReceiver();
        receiver.onReceive(app, new Intent("device.START_RECORD"));
        // The newest broadcast is the reply to START_RECORD, whose action depends on whether
        // GuideActivity reports the app as started.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(GuideActivity.isAppStarted() ? "com.drabefen.fmctv.HST_RUNNING" : "com.drabefen.fmctv.HST_STOPPED",
                sent.get(sent.size() - 1).getAction());
        receiver.onReceive(app, new Intent("device.RECORDING_SCREEN"));
        assertTrue(ScreencapReceiver.isDeviceRecording());
        receiver.onReceive(app, new Intent("device.RECORD_STOPPED"));
        assertFalse(ScreencapReceiver.isDeviceRecording());
    }
}
