/*
 * Tests of the settings screens' branches and error paths: camera denial with and without a
 * rationale, the text the export dialog gives for each failure reason, which USB devices the
 * camera receiver tracks, a missing microphone, and stopping a running speaker test when the
 * screen is left. They reuse the click, permission, wait and USB intent helpers from
 * SettingsJobsTest. Each test builds its screen with Robolectric and checks dialogs, button
 * states, toasts and handler messages.
 */
package com.drabefen.fmctv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.AVTestActivity;
import com.drabefen.fmctv.activity.MicEnergyActivity;
import com.drabefen.fmctv.activity.SettingActivity;
import com.drabefen.fmctv.dialog.ExportLogDialog;
import com.drabefen.fmctv.receiver.USBCameraReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Rules, branches and error paths of the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void deniedCameraAsksAgainOnlyWhileARationaleIsAllowed() {
        Cameras.install(1);
        AVTestActivity avTest = Robolectric.buildActivity(AVTestActivity.class).setup().get();
        // The first denial, with no rationale allowed, shows no dialog.
        avTest.findViewById(R.id.rl_video_test).performClick();
        SettingsJobsTest.answerPermissions(avTest, PackageManager.PERMISSION_DENIED);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Once a rationale is allowed, a second denial shows the explanation dialog, and its
        // positive button asks again with request code 2001.
        shadowOf(avTest.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        avTest.findViewById(R.id.rl_video_test).performClick();
        SettingsJobsTest.answerPermissions(avTest, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The camera test needs access to the camera. Allow it?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2001, shadowOf(avTest).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(avTest).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void exportDialogTellsEachFailureReason() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ExportLogDialog dialog = new ExportLogDialog(settings);
        dialog.show();
        TextView message = dialog.findViewById(R.id.ok_message_textview);
        Button button = dialog.findViewById(R.id.ok_submit_button);
        assertEquals("Cancel", button.getText().toString());
        String[] expected = {"Exporting logs failed", "The USB drive is not mounted", "Please connect a USB drive",
                "Exporting logs failed", "Copying the logs to the USB drive failed",
                "Not enough space on the USB drive", "Copying the logs to the USB drive failed"};
        // The array index is the reason code, so reason 2 shows "Please connect a USB drive".
        // Reasons 0 and 3 share a text, and so do reasons 4 and 6.
        for (int reason = 0; reason < expected.length; reason++) {
            dialog.setStateAndReason(2, reason);
            assertEquals("reason " + reason, expected[reason], message.getText().toString());
        }
        // One of the reasons 0 to 6 also raises this toast, and it is the latest toast once the
        // loop ends.
        assertEquals("Writing to removable storage is not allowed", ShadowToast.getTextOfLatestToast());
        // After a failure state the button reads OK instead of Cancel.
        assertEquals("OK", button.getText().toString());
        dialog.setState(1);
        assertEquals("Logs exported to the USB drive", message.getText().toString());
    }

    @Test
    public void onlyUsbCamerasAreTrackedAndOnlyKnownOnesReportADetach() {
        USBCameraReceiver receiver = new USBCameraReceiver();
        List<Message> messages = new ArrayList<>();
        receiver.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies each message, because the looper recycles the original
                // once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        Intent stick = SettingsJobsTest.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "USB stick");
        // Gives the stick a class value other than the helper's default 239.
        ReflectionHelpers.setField(stick.getParcelableExtra(UsbManager.EXTRA_DEVICE), "mClass", 8);
        // The stick's attach and the later detach of the same name add no messages. Only the Cam A
        // and Cam B attaches and the Cam A detach post, which makes three messages.
        receiver.onReceive(RuntimeEnvironment.getApplication(), stick);
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                SettingsJobsTest.usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "USB stick"));
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                SettingsJobsTest.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Cam A"));
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                SettingsJobsTest.usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, "Cam B"));
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                SettingsJobsTest.usb(UsbManager.ACTION_USB_DEVICE_DETACHED, "Cam A"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, messages.size());
        assertEquals(65536, messages.get(0).what);
        assertEquals(0, messages.get(2).what);
        // Only Cam B is still attached.
        assertEquals(List.of("Cam B"), receiver.getCameraNames());
    }

    @Test
    public void noMicrophoneIsShownAndDisablesTheMicTest() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails as if the recording device were gone.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        MicEnergyActivity screen = Robolectric.buildActivity(MicEnergyActivity.class).setup().get();
        Button mic = screen.findViewById(R.id.audio_test_mic_btn);
        Thread.sleep(350);
        mic.performClick();
        // The failure is handled off the main thread, so the test polls until the mic button is
        // disabled.
        SettingsJobsTest.await(() -> !mic.isEnabled());
        assertEquals("No microphone found", ((TextView) screen.findViewById(R.id.audio_test_mic_tip_tv)).getText().toString());
        // The speaker test stays usable when there is no microphone.
        assertTrue(screen.findViewById(R.id.audio_test_play_btn).isEnabled());
        // The source is cleared so that later tests read audio normally.
        ShadowAudioRecord.clearSource();
        // The label is saved so the test can check that the volume broadcast below leaves it
        // unchanged.
        String idleText = mic.getText().toString();

        // A volume change afterwards leaves the mic test stopped, so Back still leaves the screen.
        screen.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(idleText, mic.getText().toString());
        assertEquals("No microphone found", ((TextView) screen.findViewById(R.id.audio_test_mic_tip_tv)).getText().toString());
        screen.onBackPressed();
        // Back finishes the screen because no mic test is running.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsARunningSpeakerTest() {
        // Every media source reports 60000 ms, so the sound is still playing when the screen is
        // left.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<MicEnergyActivity> controller = Robolectric.buildActivity(MicEnergyActivity.class).setup();
        Button play = controller.get().findViewById(R.id.audio_test_play_btn);
        play.performClick();
        assertEquals("Stop", play.getText().toString());
        // Back while the sound plays does not finish the screen.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        // Pausing and stopping the screen ends playback, puts back the play label and enables the
        // mic button again.
        controller.pause().stop();
        assertEquals("Play test sound", play.getText().toString());
        assertTrue(controller.get().findViewById(R.id.audio_test_mic_btn).isEnabled());
    }
}
