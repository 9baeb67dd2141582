/*
 * Exercises sharing in a meeting: whiteboards, server documents, uploads from storage, storage
 * devices, sending and watching screens, and media shares. It all runs on a MeetingActivity opened
 * fresh for each test through ShareTestRoom. Each test acts through the UI with performClick, list
 * item clicks or Touch sequences, then idles. It compares the app's WhiteBoardManager,
 * ShareBeanManager, VncSendModel and UserModel with what ShareEngine and MeetingRoom recorded.
 * Remote users are added and driven through MeetingRoom calls, and screen sending uses a
 * Robolectric-built VncSendService bound by hand. The share menu's rows are used by position: 0 a
 * new whiteboard, 1 the screen, 2 server documents, 3 storage devices.
 */
package com.drabefen.fmctv.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.engine.MeetingRoom;
import com.drabefen.engine.ShareEngine;
import com.drabefen.fmctv.popupwindow.FilesPopupWindow;
import com.drabefen.fmctv.popupwindow.PenToolsPopupWindow;
import com.drabefen.fmctv.popupwindow.WhiteboardGuidePopup;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.MarkButtonView;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.VncSendService;
import com.drabefen.manager.share.VncShareBean;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.manager.share.MarkZoomWbView;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.fmctv.view.MainSpeakerDialog;
import com.drabefen.manager.share.WhiteBoard;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.host.Devices;
import com.drabefen.host.ScreenCapture;
import com.drabefen.host.Touch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Reassigned in setUp, so every test works on its own activity.
     */
    private MeetingActivity activity;

    @Before
    public void setUp() {
        // The activity is opened after the reset; tests act as main speaker only after calling
        // becomeMainSpeaker.
        ShareTestRoom.reset();
        activity = ShareTestRoom.open("Alice");
    }

    @Test
    public void shareMenuAsksNonSpeakerToApply() {
        FilesPopupWindow files = ShareTestRoom.shareMenu(activity);
        ListView list = files.getContentView().findViewById(R.id.files_share_listview);
        // Four rows, each used by position in the tests below.
        assertEquals(4, list.getAdapter().getCount());
        ShareTestRoom.clickItem(files, R.id.files_share_listview, 0);
        // Without main-speaker rights, picking a share opens the apply dialog instead of sharing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainSpeakerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private MarkZoomWbView boardView() {
        LinearLayout show = activity.findViewById(R.id.wb_show_layout);
        // The board view is the first child of the show layout; any other first child fails the
        // cast.
        return (MarkZoomWbView) show.getChildAt(0);
    }

    /** A stroke on the touch panel across the board view, from (x0, y) to (x1, y). */
    private void stroke(float x0, float x1, float y) {
        // Three points at one height: start, midpoint and end, so stroke(100, 200, 150) sends
        // (100,150), (150,150) and (200,150).
        touch(boardView(), x0, y, (x0 + x1) / 2, y, x1, y);
    }

    private static void touch(View view, float... xy) {
        // xy holds x, y pairs, as stroke and the single-point calls pass them.
        Touch.touch(view, ShareTestRoom::idleFor, xy);
    }

    private static List<ShareEngine.Page> pages(long wbId) {
        // The engine's pages for the board, as opposed to the app's own copy reached through
        // getPwbData; both are checked after drawing.
        return ShareEngine.board(wbId).pages;
    }

    @Test
    public void newBlankWhiteboardDrawEraseRotateFitClose() {
        ShareTestRoom.becomeMainSpeaker();
        FilesPopupWindow files = ShareTestRoom.shareMenu(activity);
        // chosen on the touch panel, the whiteboard opens for marking, with the marking guide
        AbsListView items = files.getContentView().findViewById(R.id.files_share_listview);
        // The row is touched rather than clicked, and idleFor lets the popup and board appear.
        touch(items.getChildAt(0), 10, 10);
        ShareTestRoom.idleFor(500);
        assertFalse(files.isShowing());
        PopupWindow guide = ShareTestRoom.latestPopup();
        assertTrue(guide instanceof WhiteboardGuidePopup && guide.isShowing());
        guide.getContentView().findViewById(R.id.wb_guide_end_btn).performClick();
        assertFalse(guide.isShowing());
        WhiteBoard board = WhiteBoardManager.getActive();
        assertEquals("Whiteboard 1", board.getTitle());
        TextView title = activity.findViewById(R.id.wb_title_textview);
        assertEquals("Whiteboard 1", title.getText().toString());
        assertTrue(title.isShown());

        // marking, the pen button shows the pen tools (the widest pen in blue)
        MarkButtonView markButton = activity.findViewById(R.id.wb_mark_button);
        // Marking is already on when the board opens.
        assertTrue(markButton.isOpen());
        touch(markButton, 5, 5);
        PopupWindow pen = ShareTestRoom.latestPopup();
        assertTrue(pen instanceof PenToolsPopupWindow);
        pen.getContentView().findViewById(R.id.penMaxWidthView).performClick();
        // Index 3 of the colour grid is blue, saved to settings at once.
        ShareTestRoom.clickItem(pen, R.id.penColorGridView, 3);
        pen.dismiss();
        int blue = activity.getResources().getColor(R.color.penBlue);
        assertEquals(blue, AppSettings.getPaintColor(activity));

        stroke(100, 200, 150);
        stroke(100, 200, 300);
        List<WBGraphics.WBPointGraphics> marks = pages(board.getId()).get(0).marks;
        assertEquals(2, marks.size());
        assertEquals(blue, marks.get(0).color);
        // The widest pen shows up as width 8 on each mark.
        assertEquals(8, marks.get(0).width);
        // The same two marks exist in the app's own document, on page 0.
        assertEquals(2, board.getPwbData().document.pageVector[0].graphicsobjList.size());

        // the eraser takes the mark it touches
        touch(activity.findViewById(R.id.wb_erase_button), 5, 5);
        // The eraser stroke from 150 to 160 at height 150 crosses the first mark (100 to 200 at
        // 150) but not the second one at 300, so one mark is left.
        stroke(150, 160, 150);
        assertEquals(1, pages(board.getId()).get(0).marks.size());
        // erase all
        touch(activity.findViewById(R.id.wb_erase_button), 5, 5);
        PopupWindow erase = ShareTestRoom.latestPopup();
        erase.getContentView().findViewById(R.id.erase_all_textview).performClick();
        ShareTestRoom.idle();
        assertEquals(0, pages(board.getId()).get(0).marks.size());

        // a blank board has one page
        activity.findViewById(R.id.wb_next_button).performClick();
        // Next on a one-page board stays put and shows last_page.
        assertEquals(activity.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.wb_rotate_button).performClick();
        // One rotate turns the board by 90 degrees.
        assertEquals(90, board.getDegrees());
        int mode = board.getScaleMode();
        activity.findViewById(R.id.wb_change_button).performClick();
        // Change flips the scale mode: from 2 the test expects 3, from any other mode 2.
        assertEquals(mode == 2 ? 3 : 2, board.getScaleMode());

        activity.findViewById(R.id.wb_close_button).performClick();
        ShareTestRoom.idle();
        // Closing the only board empties both the app's and the engine's board lists and shows the
        // empty layout.
        assertTrue(WhiteBoardManager.isEmpty());
        assertTrue(ShareEngine.boards().isEmpty());
        assertTrue(activity.findViewById(R.id.wb_empty_layout).isShown());
    }

    private String titleText() {
        return ((TextView) activity.findViewById(R.id.wb_title_textview)).getText().toString();
    }

    @Test
    public void openServerDocumentAndTurnPages() {
        ShareTestRoom.becomeMainSpeaker();
        // The test expects these 100 lines to open as three pages.
        ShareEngine.addTextDocument("Plan", ShareTestRoom.lines(100));
        FilesPopupWindow files = ShareTestRoom.shareMenu(activity);
        // Row 2 lists the server's documents, here only this one.
        ShareTestRoom.clickItem(files, R.id.files_share_listview, 2);
        AbsListView list = files.getContentView().findViewById(R.id.files_info_listview);
        assertEquals(1, list.getAdapter().getCount());
        ShareTestRoom.clickItem(files, R.id.files_info_listview, 0);
        ShareTestRoom.idleFor(500);
        WhiteBoard board = WhiteBoardManager.getActive();
        assertEquals(3, board.getTotalPage());
        // The title reads name(page/total), counted from one.
        assertEquals("Plan(1/3)", titleText());
        assertEquals(activity.getString(R.string.opening_documents_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.wb_show_layout).isShown());

        activity.findViewById(R.id.wb_next_button).performClick();
        ShareTestRoom.idle();
        assertEquals("Plan(2/3)", titleText());
        // The engine's page counter also counts from one: page 2 of 3 reads 2.
        assertEquals(2, ShareEngine.board(board.getId()).currentPage);
        activity.findViewById(R.id.wb_preview_button).performClick();
        activity.findViewById(R.id.wb_preview_button).performClick();
        // The first preview goes back to page 1; the second has nowhere to go and shows
        // first_page.
        assertEquals(activity.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
        assertEquals("Plan(1/3)", titleText());
    }

    private File storageFile(String name) {
        // The tests call ShareTestRoom.mountDrive before writing here.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    @Test
    public void uploadPictureThenDocument() throws Exception {
        ShareTestRoom.becomeMainSpeaker();
        ShareTestRoom.mountDrive();
        // A 64 by 48 pixel image, written as PNG.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(storageFile("photo.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(storageFile("notes.txt").toPath(), ShareTestRoom.lines(50).getBytes(StandardCharsets.UTF_8));

        ShareTestRoom.upload(activity, "photo.png");
        ShareTestRoom.idleFor(500);
        WhiteBoard photo = WhiteBoardManager.getActive();
        // A picture opens as a board titled with its full file name, and its page points at the
        // file itself.
        assertEquals("photo.png", photo.getTitle());
        assertEquals(storageFile("photo.png").getAbsolutePath(),
                ShareEngine.board(photo.getId()).pages.get(0).imagePath);

        ShareTestRoom.upload(activity, "notes.txt");
        ProgressBar progress = activity.findViewById(R.id.upload_progressBar);
        TextView convert = activity.findViewById(R.id.convert_title_textView);
        boolean sawUpload = false;
        boolean sawConvert = false;
        // Up to 20 steps of STEP_MS, stopping early once the upload model is no longer started.
        // Each view shows for only part of the run, so each flag is OR-ed in on every step.
        for (int step = 0; step < 20 && UploadFileModel.getInstance().isStart(); step++) {
            ShareTestRoom.idleFor(ShareEngine.STEP_MS);
            sawUpload |= progress.isShown() && progress.getProgress() == 100;
            sawConvert |= convert.isShown() && convert.getText().toString().contains("notes");
        }
        // Extra time for the converted document to open.
        ShareTestRoom.idleFor(500);
        assertTrue(sawUpload);
        assertTrue(sawConvert);
        WhiteBoard notes = WhiteBoardManager.getActive();
        // The document's title drops the extension, and these 50 lines give two pages.
        assertEquals("notes", notes.getTitle());
        assertEquals(2, notes.getTotalPage());
        assertEquals("notes(1/2)", titleText());
        assertEquals(activity.getString(R.string.opening_documents_success_local), ShadowToast.getTextOfLatestToast());
        // The picture's board stays open, so there are two boards.
        assertEquals(2, WhiteBoardManager.size());
    }

    @Test
    public void uploadFileWithoutDotShowsItsQuotedName() throws Exception {
        ShareTestRoom.becomeMainSpeaker();
        ShareTestRoom.mountDrive();
        // A file named txt, with no dot and so no extension.
        Files.write(storageFile("txt").toPath(), ShareTestRoom.lines(10).getBytes(StandardCharsets.UTF_8));

        ShareTestRoom.upload(activity, "txt");
        ShareTestRoom.idleFor(ShareEngine.STEP_MS);
        TextView title = activity.findViewById(R.id.upload_title_textView);
        assertTrue(title.isShown());
        // The upload title shows the whole name in curly quotes.
        assertEquals("Uploading “txt”", title.getText().toString());
    }

    @Test
    public void usbDrivePluggedInDuringUploadIsListed() throws Exception {
        ShareTestRoom.becomeMainSpeaker();
        FilesPopupWindow files = ShareTestRoom.shareMenu(activity);
        // Row 3 lists storage devices.
        ShareTestRoom.clickItem(files, R.id.files_share_listview, 3);
        AbsListView devices = files.getContentView().findViewById(R.id.storage_devices_listview);
        int before = devices.getAdapter().getCount();

        Devices.plugDrive(RuntimeEnvironment.getApplication(), Files.createTempDirectory("usb").toFile());
        ShareTestRoom.idle();
        // Plugging a drive adds one row at the end, labelled u_pan; unplugging removes it again.
        assertEquals(before + 1, devices.getAdapter().getCount());
        // Index before is the newly added last row.
        TextView label = devices.getAdapter().getView(before, null, devices).findViewById(R.id.name_text_view);
        assertEquals(activity.getString(R.string.u_pan), label.getText().toString());

        Devices.unplugDrive(RuntimeEnvironment.getApplication());
        ShareTestRoom.idle();
        assertEquals(before, devices.getAdapter().getCount());
    }

    @Test
    public void switchBetweenOpenBoards() {
        ShareTestRoom.becomeMainSpeaker();
        ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 0);
        // The first board's id is kept to check the switch back to it.
        long first = WhiteBoardManager.getActive().getId();
        ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 0);
        ShareTestRoom.idle();
        // Blank boards are numbered in the order they are opened.
        assertEquals("Whiteboard 2", titleText());

        activity.findViewById(R.id.wb_switch_button).performClick();
        ShareTestRoom.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareSwitchDialog && dialog.isShowing());
        AbsListView list = dialog.findViewById(R.id.share_switch_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 of the switch dialog is the first board opened.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShareTestRoom.idle();
        assertFalse(dialog.isShowing());
        assertEquals(first, WhiteBoardManager.getActive().getId());
        assertEquals("Whiteboard 1", titleText());
    }

    /** The presenter picks "share screen" and allows the capture. */
    private VncSendService startSendingScreen() {
        ShareTestRoom.becomeMainSpeaker();
        // the platform binds the screen-sharing service
        VncSendService service = Robolectric.buildService(VncSendService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, VncSendService.class), service.onBind(null));
        ShareTestRoom.clickItem(ShareTestRoom.shareMenu(activity), R.id.files_share_listview, 1);
        // Choosing row 1 asks for capture consent through startActivityForResult with
        // PERMISSION_CODE.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VncSendModel.PERMISSION_CODE, consent.requestCode);
        // RESULT_OK with ScreenCapture's consent data stands for the user allowing the capture.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.consent());
        ShareTestRoom.idle();
        return service;
    }

    @Test
    public void sendOwnScreenAndStop() {
        VncSendService service = startSendingScreen();
        // the system hands a projection only to a foreground service
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        ShareEngine.Host host = ShareEngine.host();
        assertNotNull(host);
        // The host has a screen size once capture starts.
        assertTrue(host.width > 0 && host.height > 0);
        // the system draws the screen into the capture, and the frames reach the engine
        ScreenCapture.drawFrames(activity.getWindow().getDecorView());
        ShareTestRoom.idle();
        // One drawFrames call gives one frame of width times height times 4 bytes, so 1280 by 720
        // would be 3,686,400 bytes.
        assertEquals(1, host.frames);
        assertEquals(host.width * host.height * 4, host.lastFrame.length);
        assertTrue(VncSendModel.getInstance().isVnc());
        assertTrue(UserModel.getInstance().getLocalUser().isVncDone());
        // Bean 2 is the local screen share, by the checks here and in the caster test.
        assertTrue(ShareBeanManager.getById(2L).isShow());
        // then the app steps aside for the home screen
        ShareTestRoom.idleFor(1000);
        // After a second of idling, the activity has started the home intent.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        activity.findViewById(R.id.vnc_stop_button).performClick();
        ShareTestRoom.idle();
        // Stopping clears the engine host, the send model, the user's share state and bean 2.
        assertNull(ShareEngine.host());
        assertFalse(VncSendModel.getInstance().isVnc());
        assertTrue(UserModel.getInstance().getLocalUser().isVncNone());
        assertNull(ShareBeanManager.getById(2L));
    }

    @Test
    public void turningTheScreenWhileSendingKeepsTheCapture() {
        VncSendService service = startSendingScreen();
        RuntimeEnvironment.setQualifiers("+port");
        // The service is told of the portrait configuration by calling its callback directly.
        service.onConfigurationChanged(activity.getResources().getConfiguration());
        ShareTestRoom.idle();
        ShareEngine.Host host = ShareEngine.host();
        // The capture takes the new orientation and is now taller than wide.
        assertTrue(host.height > host.width);
        ScreenCapture.drawFrames(activity.getWindow().getDecorView());
        ShareTestRoom.idle();
        assertEquals(1, host.frames);
        // Frames still match the new size.
        assertEquals(host.width * host.height * 4, host.lastFrame.length);

        activity.findViewById(R.id.vnc_stop_button).performClick();
        ShareTestRoom.idle();
        assertNull(ShareEngine.host());
    }

    @Test
    public void stoppingTheShareWithinASecondCancelsTheJumpHome() {
        startSendingScreen();
        assertTrue(VncSendModel.getInstance().isVnc());

        activity.findViewById(R.id.vnc_stop_button).performClick();
        // 1500 ms is past the one-second point at which sendOwnScreenAndStop sees the home intent.
        ShareTestRoom.idleFor(1500);
        assertFalse(VncSendModel.getInstance().isVnc());
        // Every started intent is drained, and none may be the home one.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.hasCategory(Intent.CATEGORY_HOME));
        }
    }

    @Test
    public void watchRemoteSharedScreen() {
        // A remote user joins as an attender.
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        ShareTestRoom.idle();
        MeetingRoom.vnc(bob, (byte) 2, (byte) 5);
        ShareTestRoom.idle();
        VncShareBean bean = ShareBeanManager.getVncRecvBean();
        // Watching a remote user's screen uses bean 3, and the engine's viewer is tied to that
        // user.
        assertEquals(3L, bean.getId());
        assertEquals(bob, bean.getUserId());
        assertEquals(bob, ShareEngine.viewer().userId);
        assertTrue(ShareEngine.viewer().firstFrameShown);
        assertTrue(activity.findViewById(R.id.vnc_title_textview).isShown());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        // The loading dialog was shown and is gone once the first frame is up.
        assertFalse(loading.isShowing());

        // The same user's call with zeros ends the viewing: viewer and bean are gone, and the
        // empty layout shows.
        MeetingRoom.vnc(bob, (byte) 0, (byte) 0);
        ShareTestRoom.idle();
        assertNull(ShareEngine.viewer());
        assertNull(ShareBeanManager.getVncRecvBean());
        assertTrue(activity.findViewById(R.id.wb_empty_layout).isShown());
    }

    @Test
    public void castingDeviceTakesOverWhileTheTvSendsItsScreen() {
        // A joined user with the caster terminal type.
        long cast = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Cast", MeetingRoom.RIGHT_ATTENDER,
                MeetingRoom.TERMINAL_CASTER);
        startSendingScreen();
        assertTrue(VncSendModel.getInstance().isVnc());
        MeetingRoom.vnc(cast, (byte) 2, (byte) 0);
        ShareTestRoom.idle();
        // virtual_user_vnc_started is shown and the local send stops fully, while bean 1 is the
        // caster's received screen.
        assertEquals(activity.getString(R.string.virtual_user_vnc_started), ShadowToast.getTextOfLatestToast());
        assertFalse(VncSendModel.getInstance().isVnc());
        assertNull(ShareEngine.host());
        assertNull(ShareBeanManager.getById(2L));
        assertEquals(1L, ShareBeanManager.getVncRecvBean().getId());
        assertEquals(cast, ShareEngine.viewer().userId);
    }

    @Test
    public void mediaSharePlaysPausesAndCloses() {
        ShareTestRoom.becomeMainSpeaker();
        long bob = MeetingRoom.join(MeetingTestRoom.ROOM_ID, "Bob", MeetingRoom.RIGHT_ATTENDER);
        ShareTestRoom.idle();
        // The last byte comes back as the render's media id, 8.
        MeetingRoom.mediaShare(bob, (byte) 2, (byte) 7, (byte) 8);
        ShareTestRoom.idle();
        assertEquals(1, ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE).size());
        assertTrue(activity.findViewById(R.id.media_share_layout).isShown());
        // The newest render is the one opened for this share.
        MeetingRoom.Render render = MeetingRoom.renders().get(MeetingRoom.renders().size() - 1);
        assertEquals(bob, render.userId);
        assertEquals(8, render.mediaId);
        assertTrue(render.receiving);
        // No dialog is left showing once the media plays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second call with a different first byte shows the pause image.
        MeetingRoom.mediaShare(bob, (byte) 1, (byte) 7, (byte) 8);
        ShareTestRoom.idle();
        assertTrue(activity.findViewById(R.id.pause_image_view).isShown());

        activity.findViewById(R.id.media_share_close_button).performClick();
        ShareTestRoom.idle();
        assertTrue(ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE).isEmpty());
        // Closing removes the bean and the render, and stops receiving on the render object kept
        // from before.
        assertFalse(MeetingRoom.renders().contains(render));
        assertFalse(render.receiving);
    }
}
