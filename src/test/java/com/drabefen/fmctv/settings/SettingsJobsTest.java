/*
 * Robolectric tests that drive the settings screens from their own intents and check what each job
 * leaves behind: started screens, toasts, dialogs, saved settings, camera state, audio routing and
 * exported or uploaded log zips. Each test builds its activities, acts through their views, and
 * idles the main looper so that posted work runs before it asserts. Work that runs on the app's
 * pool threads is polled with await, which keeps idling the looper. Saved settings, the camera
 * controller singleton and the meeting room carry state from one screen to the next within a test.
 * The static helpers near the end are also called from SettingsRulesTest.
 */
package com.drabefen.fmctv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.AVTestActivity;
import com.drabefen.fmctv.activity.AboutActivity;
import com.drabefen.fmctv.activity.HelpActivity;
import com.drabefen.fmctv.activity.LoginActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.dialog.CameraPreviewDialog;
import com.drabefen.manager.crash.CrashHandler;
import com.drabefen.manager.model.MeetingTestRoom;
import com.drabefen.server.PlatformServer;
import com.drabefen.fmctv.activity.MicEnergyActivity;
import com.drabefen.fmctv.activity.ServerSettingActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.activity.VideoPreviewActivity;
import com.drabefen.fmctv.activity.WallpaperActivity;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.host.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs, each from the screen's own intent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsMenuRowsLeadToTheirScreens() {
        // setup() takes the activity through create, start and resume, so the list adapter is
        // filled before it is read.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lv_setting_item);
        // The row positions used in this class are 0 server, 1 login, 2 AV test, 3 wallpaper, 4
        // log export, 5 log report and 6 about.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Wallpaper", row(list, 3, R.id.tv_name));
        assertEquals("Starry sky", row(list, 3, R.id.tv_value));
        // In this starting state the login row shows no value.
        assertEquals("", row(list, 1, R.id.tv_value));

        // Each call consumes the intent that its click started, so the next call sees only its own
        // intent.
        assertStarts(settings, list, 0, ServerSettingActivity.class);
        assertStarts(settings, list, 1, LoginActivity.class);
        assertStarts(settings, list, 2, AVTestActivity.class);
        assertStarts(settings, list, 3, WallpaperActivity.class);
        assertStarts(settings, list, 6, AboutActivity.class);
    }

    @Test
    public void wallpaperChoiceIsKeptAndShown() {
        // The controller is kept so that the settings screen can be paused and resumed later,
        // which makes it read the wallpaper again.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        AdapterView<?> grid = wallpaper.findViewById(R.id.wallpaper_grid_view);
        // Before any choice, the first wallpaper is the one marked as selected.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.selected_image_view).getVisibility());
        // Picks the third wallpaper, which is position 2.
        click(grid, 2);
        assertEquals("Wallpaper changed", ShadowToast.getTextOfLatestToast());
        assertEquals(2, AppSettings.getWallpaperPosition(wallpaper));
        // cell() builds a new view each time, so these visibilities come from the selection the
        // adapter holds and not from a view that was already drawn.
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.selected_image_view).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.selected_image_view).getVisibility());

        // Resuming the settings screen refreshes row 3, which now names the wallpaper at position
        // 2.
        settings.pause().resume();
        assertEquals("Grassland", row(settings.get().findViewById(R.id.lv_setting_item), 3, R.id.tv_value));
        // A new wallpaper screen starts with position 2 marked, so the choice was saved and not
        // only kept in the old screen's views.
        WallpaperActivity again = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        AdapterView<?> grid2 = again.findViewById(R.id.wallpaper_grid_view);
        assertEquals(View.VISIBLE, cell(grid2, 2).findViewById(R.id.selected_image_view).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndHelpPagesOpenFromItsIntent() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The check is contains and not equals, so the label may add other text around the
        // version.
        assertTrue(((TextView) about.findViewById(R.id.tv_version_name)).getText().toString().contains("1.0.0"));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(about, HelpActivity.class)).setup().get();
        ViewPager pager = help.findViewById(R.id.help_viewpager);
        assertEquals("Invite", text(pager, R.id.tip_title_textview));
        assertEquals("1/6", text(pager, R.id.page_number_textview));
        pager.setCurrentItem(1);
        assertEquals("Mark", text(pager, R.id.tip_title_textview));
        // No toast is shown while the pager is on a page before the last one.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // ViewPager clamps an index past the end to the last page, which is index 5 of the 6
        // pages, and the screen then shows its last-page toast.
        pager.setCurrentItem(99);
        assertEquals(5, pager.getCurrentItem());
        assertEquals("6/6", text(pager, R.id.page_number_textview));
        assertEquals("This is the last page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avTestAsksForTheCameraThenOpensThePreviewAndTheMicTest() {
        // One camera is installed and the camera permission is not granted yet.
        Cameras.install(1);
        AVTestActivity avTest = Robolectric.buildActivity(AVTestActivity.class).setup().get();
        // The mic test needs no permission request and starts its screen at once.
        avTest.findViewById(R.id.rl_mic_test).performClick();
        assertEquals(MicEnergyActivity.class.getName(), shadowOf(avTest).getNextStartedActivity().getComponent().getClassName());

        // Without the camera permission, the click requests it with code 2001 and shows the toast.
        avTest.findViewById(R.id.rl_video_test).performClick();
        assertEquals(2001, shadowOf(avTest).getLastRequestedPermission().requestCode);
        assertEquals("Camera permission is needed", ShadowToast.getTextOfLatestToast());
        // The permission is granted in the shadow application before the result arrives, so a
        // permission check inside the callback sees it as granted.
        shadowOf(avTest.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermissions(avTest, PackageManager.PERMISSION_GRANTED);
        assertEquals(VideoPreviewActivity.class.getName(), shadowOf(avTest).getNextStartedActivity().getComponent().getClassName());
        // With the permission already held, the next started intent is the preview itself.
        // answerPermissions would otherwise have found a request intent first.
        avTest.findViewById(R.id.rl_video_test).performClick();
        assertEquals(VideoPreviewActivity.class.getName(), shadowOf(avTest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewListsCamerasAndAppliesTheResolutionPicked() {
        // Two cameras are installed and three preview sizes are given to camera 0.
        Cameras.install(2);
        Cameras.addSizes(0, 1920, 1080, 1280, 720, 800, 600);
        // The permission is granted before the screen is built, so the preview opens a camera
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class).setup().get();
        AdapterView<?> cameras = preview.findViewById(R.id.camera_group);
        AdapterView<?> sizes = preview.findViewById(R.id.resolution_group);
        // The camera list has one row per installed camera, and the rows are labelled from 1.
        assertEquals(2, cameras.getAdapter().getCount());
        assertEquals("Camera 1", text(cell(cameras, 0), R.id.video_preview_item_tv));
        // 1920*1080, 1280*720, 640*480 exactly; 352*288 by the next smaller size
        String[] shown = {"1920*1080", "1280*720", "640*480", "320*240"};
        assertEquals(shown.length, sizes.getAdapter().getCount());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], text(cell(sizes, i), R.id.video_preview_item_tv));
        }
        // The preview opens camera 0 first.
        assertEquals(0, CameraDeviceController.getInstance().getOpenedCameraId());

        // Row 1 of the size list is 1280*720, and that size is applied to the open camera.
        click(sizes, 1);
        Camera.Size applied = CameraDeviceController.getInstance().getCameraPreviewSize();
        assertEquals(1280, applied.width);
        assertEquals(720, applied.height);
        assertTrue(((CheckBox) cell(sizes, 1).findViewById(R.id.video_preview_item_cb)).isChecked());

        // Choosing the second camera opens id 1 and saves it under the config name
        // "android_camera_config".
        click(cameras, 1);
        assertEquals(1, CameraDeviceController.getInstance().getOpenedCameraId());
        assertEquals(1, ConfigService.getSavedCameraId("android_camera_config", preview));
        assertTrue(((CheckBox) cell(cameras, 1).findViewById(R.id.video_preview_item_cb)).isChecked());
    }

    @Test
    public void usbCameraAttachAndDetachReachThePreview() {
        Cameras.install(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class).setup().get();
        AdapterView<?> cameras = preview.findViewById(R.id.camera_group);
        assertEquals(1, cameras.getAdapter().getCount());

        // plugCamera returns 1 here. The receiver's update reaches the preview only after the main
        // looper runs.
        assertEquals(1, Devices.plugCamera(preview.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cameras.getAdapter().getCount());
        // The USB camera is added after the built-in one, at row 1.
        assertEquals("USB Camera", text(cell(cameras, 1), R.id.video_preview_item_tv));

        Devices.unplugCamera(preview.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cameras.getAdapter().getCount());
        // After the detach, the receiver keeps no camera names.
        assertTrue(HstApplication.getInstance().getCameraReceiver().getCameraNames().isEmpty());
    }

    @Test
    public void cameraPickedInTheMeetingIsUsedInTheNextMeeting() {
        // The room is reset and a second, front-facing camera is added as id 1, so both meetings
        // in this test start from the same setup.
        MeetingTestRoom.reset();
        Cameras.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MeetingTestRoom.enter("Alice");
        ActivityController<MeetingActivity> meeting = Robolectric.buildActivity(MeetingActivity.class).setup();
        MeetingTestRoom.idle();
        // With both cameras present, the first meeting opens camera id 1.
        assertEquals(1, CameraDeviceController.getInstance().getOpenedCameraId());

        CameraPreviewDialog dialog = new CameraPreviewDialog(meeting.get());
        dialog.show();
        ListView list = dialog.findViewById(R.id.menu_video_select_list);
        assertEquals(2, list.getAdapter().getCount());
        // The dialog labels cameras from 1, so "Camera 2" is id 1, the camera that is open.
        assertEquals("Camera 2", dialog.getSelectedCameraName());
        // Choosing row 0 switches the meeting to camera 0.
        click(list, 0);
        assertEquals(0, CameraDeviceController.getInstance().getOpenedCameraId());
        dialog.dismiss();
        meeting.pause().stop().destroy();

        // The second meeting repeats the same setup. It opens camera 0, so the choice made in the
        // first meeting was kept.
        MeetingTestRoom.reset();
        Cameras.add(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MeetingTestRoom.enter("Alice");
        Robolectric.buildActivity(MeetingActivity.class).setup();
        MeetingTestRoom.idle();
        assertEquals(0, CameraDeviceController.getInstance().getOpenedCameraId());
    }

    @Test
    public void bluetoothHeadsetTakesTheMeetingsAudio() throws Exception {
        MeetingTestRoom.reset();
        MeetingTestRoom.enter("Alice");
        Devices.install(RuntimeEnvironment.getApplication());
        ActivityController<MeetingActivity> meeting = Robolectric.buildActivity(MeetingActivity.class).setup();
        // Each idle lets the room's pending events reach the meeting before the audio state is
        // read.
        MeetingTestRoom.idle();
        AudioManager audio = meeting.get().getSystemService(AudioManager.class);
        assertFalse(audio.isBluetoothScoOn());
        // Connecting the headset turns Bluetooth SCO on for the meeting's audio, and disconnecting
        // it turns SCO off.
        Devices.headset(meeting.get().getApplication(), true);
        MeetingTestRoom.idle();
        assertTrue(audio.isBluetoothScoOn());
        Devices.headset(meeting.get().getApplication(), false);
        MeetingTestRoom.idle();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void usbLogExportCopiesTheZippedLogsToTheDrive() throws Exception {
        // A crash file gives the export something to put in the zip.
        File crash = new File(CrashHandler.HSTLOG_CRASH_DIR, "crash1.txt");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "boom".getBytes());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no drive plugged, the export dialog asks for one.
        exportLogs(settings);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.ok_message_textview);
        assertEquals("Please connect a USB drive", message.getText().toString());

        // A temporary directory is plugged as the drive, and the export writes its zip there.
        File drive = Files.createTempDirectory("usb").toFile();
        Devices.plugDrive(settings.getApplication(), drive);
        exportLogs(settings);
        TextView exporting = ShadowDialog.getLatestDialog().findViewById(R.id.ok_message_textview);
        // The export runs off the main thread, so the test polls until the dialog shows success.
        await(() -> exporting.getText().toString().equals("Logs exported to the USB drive"));
        // The file name is HST_TVLOG followed by exactly 14 digits and .zip, and exactly one such
        // file must be there.
        File[] zips = drive.listFiles((dir, name) -> name.matches("HST_TVLOG\\d{14}\\.zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            // Entries are stored with a leading slash, under /crash/.
            assertNotNull(zip.getEntry("/crash/crash1.txt"));
        }
    }

    @Test
    public void reportLogsSendsThemToThePlatform() throws Exception {
        File crash = new File(CrashHandler.HSTLOG_CRASH_DIR, "crash2.txt");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "boom".getBytes());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lv_setting_item);
        // The server runs only inside the try block, so the click after finally finds no server.
        PlatformServer server = PlatformServer.startWhenFree();
        try {
            // Row 5 reports the logs, and a loading dialog is shown while it works.
            click(list, 5);
            TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.loading_tips_textview);
            assertEquals("Reporting logs…", tip.getText().toString());
            await(() -> "Logs reported".equals(ShadowToast.getTextOfLatestToast()));
            // When the report succeeds, the loading dialog is dismissed.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            Map<String, byte[]> uploads = server.logUploads();
            // There is exactly one upload. Its key starts with HST_TVLOG and its bytes are a zip
            // that must contain this test's crash file.
            assertEquals(1, uploads.size());
            assertTrue(uploads.keySet().iterator().next().startsWith("HST_TVLOG"));
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploads.values().iterator().next()));
            boolean found = false;
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                found |= e.getName().equals("/crash/crash2.txt");
            }
            assertTrue(found);
        } finally {
            server.stop();
        }
        // The same click with the server stopped ends in the failure toast.
        click(list, 5);
        await(() -> "Reporting logs failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Row 4; the export starts once the storage permission request is answered. */
    static void exportLogs(SettingActivity settings) {
        click(settings.findViewById(R.id.lv_setting_item), 4);
        answerPermissions(settings, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the pending permission request as the system does, every permission alike. */
    static void answerPermissions(Activity activity, int result) {
        // The request is answered with the same names it asked for, in the same order, each with
        // the given result.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, result);
        Intent request;
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The loop removes every started intent before that one, so
        // callers cannot read those intents afterwards.
        do {
            request = shadowOf(activity).getNextStartedActivity();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        // receiveResult sends the names and results back, and the activity passes them to its
        // permission callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs whatever the callback posted, such as starting the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the app's pool threads, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. A condition that is already true returns at once without
        // idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Between checks it sleeps 20 ms so the pool threads can make progress, then runs what
            // they posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds the intent a USB attach or detach broadcast would carry. UsbDevice is created through
     * Shadow.newInstanceOf, and its private fields are set by reflection.
     */
    static Intent usb(String action, String product) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // Every device from this helper has the class value 239 unless a caller sets another one.
        ReflectionHelpers.setField(device, "mClass", 239);
        ReflectionHelpers.setField(device, "mProductName", product);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /**
     * A null convertView makes the adapter build a new row, so the text reflects the adapter's
     * current data.
     */
    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View cell(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Clicks the item with a fresh row view (the no-repeat guard is kept per row view). */
    static void click(AdapterView<?> list, int position) {
        // The position is passed as the row id too, then the looper is idled so that any screen
        // start or toast is in place for the caller.
        list.performItemClick(cell(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarts(Activity from, ListView list, int position, Class<?> screen) {
        click(list, position);
        // getNextStartedActivity removes the oldest started intent. A click that starts nothing
        // fails the assertNotNull, with the screen's simple name as the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
