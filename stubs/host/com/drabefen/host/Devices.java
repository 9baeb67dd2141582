// Stand-in for the TV's plug-in devices, as the system reports them to the app: a USB drive (a
// removable storage volume, -Dhost.usb=DIR, in at start), a USB camera (one more camera id) and a
// Bluetooth headset (the TV has Bluetooth LE). Plugging and unplugging send the system's
// broadcasts; the headset's connection takes the call audio to the SCO link when the app asks.
package com.drabefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Plugging and unplugging change only Robolectric's shadow state (storage volumes, storage state,
 * camera infos) and send broadcasts; unlike Android, UsbManager.getDeviceList is not given the USB
 * drive or the camera, so the app learns of them only through the attach and detach intents.
 */
public final class Devices {

    /** The USB camera's class: miscellaneous device (interface association), as UVC cameras report. */
    private static final int CLASS_MISC = 0xEF;
    private static final String HEADSET_ADDRESS = "00:1A:7D:DA:71:13";

    private static Application owner;
    private static File drive;
    private static UsbDevice driveDevice;
    private static int cameraId = -1;

    private Devices() {
    }

    /** The devices' state belongs to one run of the app. */
    private static void of(Application app) {
        if (owner != app) {
            owner = app;
            drive = null;
            driveDevice = null;
            cameraId = -1;
        }
    }

    /** What the TV has from the start: Bluetooth LE, and the USB drive that -Dhost.usb names. */
    public static void install(Application app) throws IOException {
        of(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        String folder = System.getProperty("host.usb");
        if (folder != null && !folder.isEmpty()) {
            plugDrive(app, new File(folder));
        }
    }

    /** usb drive|camera plug|unplug, headset connect|disconnect */
    static boolean command(Application app, String[] words, PrintStream out) throws IOException {
        switch (String.join(" ", words)) {
            case "usb drive plug":
                of(app);
                plugDrive(app, drive != null ? drive : Files.createTempDirectory("usb").toFile());
                out.println("system: USB drive in, " + drive);
                return true;
            case "usb drive unplug":
                unplugDrive(app);
                out.println("system: USB drive out");
                return true;
            case "usb camera plug":
                out.println("system: USB camera in, camera " + plugCamera(app));
                return true;
            case "usb camera unplug":
                unplugCamera(app);
                out.println("system: USB camera out");
                return true;
            case "headset connect":
            case "headset disconnect":
                headset(app, words[1].equals("connect"));
                out.println("system: headset " + words[1] + "ed");
                return true;
            default:
                return false;
        }
    }

    /** The line the screen adds while the call audio goes to the headset. */
    static String audioRoute(Application app) {
        return app.getSystemService(AudioManager.class).isBluetoothScoOn() ? "system: call audio on the Bluetooth headset" : null;
    }

    // ---- USB drive ----

    private static void mountDrive(Application app, File folder) {
        of(app);
        folder.mkdirs();
        drive = folder.getAbsoluteFile();
        StorageManager storage = app.getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", drive, "USB drive",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowEnvironment.setExternalStorageRemovable(drive, true);
        // No ACTION_MEDIA_MOUNTED broadcast goes out here, whereas Android sends one when a
        // removable volume mounts.
        ShadowEnvironment.setExternalStorageState(drive, Environment.MEDIA_MOUNTED);
    }

    /** The drive goes in: its volume is mounted, then the system tells of the USB device. */
    public static void plugDrive(Application app, File folder) {
        of(app);
        if (driveDevice != null) {
            return;
        }
        mountDrive(app, folder);
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        driveDevice = usbDevice("/dev/bus/usb/001/003", 0, "USB drive", storage);
        usbBroadcast(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, driveDevice);
    }

    public static void unplugDrive(Application app) {
        of(app);
        if (drive == null) {
            return;
        }
        StorageManager storage = app.getSystemService(StorageManager.class);
        List<StorageVolume> others = new ArrayList<>();
        for (StorageVolume volume : storage.getStorageVolumes()) {
            if (!drive.equals(volume.getDirectory())) {
                others.add(volume);
            }
        }
        shadowOf(storage).resetStorageVolumeList();
        others.forEach(shadowOf(storage)::addStorageVolume);
        // No media broadcast such as ACTION_MEDIA_REMOVED follows the unplug either, as Android
        // would send.
        ShadowEnvironment.setExternalStorageState(drive, Environment.MEDIA_REMOVED);
        if (driveDevice != null) {
            usbBroadcast(app, UsbManager.ACTION_USB_DEVICE_DETACHED, driveDevice);
            driveDevice = null;
        }
    }

    // ---- USB camera ----

    /** The camera goes in: one more camera id, then the system tells of the USB device. */
    public static int plugCamera(Application app) {
        of(app);
        if (cameraId < 0) {
            cameraId = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(cameraId, info);
            usbBroadcast(app, UsbManager.ACTION_USB_DEVICE_ATTACHED, camera());
        }
        return cameraId;
    }

    public static void unplugCamera(Application app) {
        of(app);
        if (cameraId < 0) {
            return;
        }
        List<Camera.CameraInfo> kept = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (i != cameraId) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                kept.add(info);
            }
        }
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < kept.size(); i++) {
            ShadowCamera.addCameraInfo(i, kept.get(i));
        }
        cameraId = -1;
        usbBroadcast(app, UsbManager.ACTION_USB_DEVICE_DETACHED, camera());
    }

    private static UsbDevice camera() {
        return usbDevice("/dev/bus/usb/001/004", CLASS_MISC, "USB Camera",
                new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0));
    }

    private static UsbDevice usbDevice(String name, int deviceClass, String product, UsbInterface face) {
        UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {face});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, deviceClass, 0, 0, "Host", product, "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    private static void usbBroadcast(Application app, String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    // ---- Bluetooth headset ----

    public static void headset(Application app, boolean connected) {
        // Only this broadcast is sent: the adapter's bonded devices and the headset profile's
        // connected devices stay as they were, whereas on Android
        // BluetoothHeadset.getConnectedDevices lists a connected headset.
        int state = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        int before = connected ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED;
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, before)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET_ADDRESS)));
    }
}
