/*
 * Keeps a list of attached USB camera names and a separate camera count. On an attach broadcast, a
 * device whose class is 239 has its name added to the list. On a detach broadcast, the device's
 * name is removed. After each change the handler, if one is set, is sent the shared list: what
 * 65536 for an attach, and what 0 for a detach, but only when a name was actually removed. The
 * count is filled in asynchronously at construction from CameraDeviceController, and
 * setCameraCount can override it.
 */
package com.drabefen.fmctv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//接收USB设备插拔广播，记录已连接的USB摄像头名称并通知handler
public class USBCameraReceiver extends BroadcastReceiver{
    private int cameraCount;
    // Incremented on each count update; guarded by this, like cameraCount.
    private int countVersion;
    private List<String> cameraNames = new ArrayList<>();
    private Handler handler;

    public USBCameraReceiver() {
        // The query runs on a pool thread, so getCameraCount returns 0 until it finishes.
        ThreadPoolManager.getInstance().executeOnCoreExecutor(() -> refreshCameraCount());
    }

    /**
     * Reads the version under the lock and queries the controller without holding it. It stores
     * the result only if no setCameraCount ran in between. For example, it reads version 0, then
     * setCameraCount(2) bumps the version to 1, so the stale query result is dropped and 2 stays.
     */
    public void refreshCameraCount() {
        //返回可用的摄像头个数
        final int version;
        synchronized (this) {
            version = countVersion;
        }
        // When checkCameraEnable is false, the count is 0 without asking for the number of
        // cameras.
        final int count = CameraDeviceController.getInstance().checkCameraEnable() ? CameraDeviceController.getInstance().getNumberOfCameras() : 0;
        synchronized (this) {
            if (version == countVersion) {
                cameraCount = count;
                countVersion++;
            }
        }
    }
    //更改摄像头个数
    public synchronized void setCameraCount(final int count) {
        cameraCount = count;
        countVersion++;
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    public synchronized int getCameraCount() {
        return cameraCount;
    }

    public List<String> getCameraNames() {
        // Returns the live list, the same object sent in handler messages, so later attach or
        // detach changes show up in it.
        return cameraNames;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);//获取设备信息
        // This fallback name stays in use if the lookup below throws.
        String cameraName = "camera";
        String action  = intent.getAction();
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED://设备连接
                if (device.getDeviceClass() == 239) {
                    try {
                        // On API 23 and above the name is the product name; below that it is
                        // "Camera" plus the device id. Detach uses the same rule, so the removed
                        // string matches the added one.
                        cameraName = Build.VERSION.SDK_INT >= 23 ? device.getProductName() : "Camera" + device.getDeviceId();
                    } catch (Exception e) {
                        Log.d("useDeviceAttached", "onReceive: ");
                    }
                    // The list accepts duplicates, so two devices with the same product name give
                    // two entries, and a detach removes one of them.
                    cameraNames.add(cameraName);
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 65536;
                        msg.obj = cameraNames;
                        handler.sendMessage(msg);
                    }
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED://设备移除
                try {
                    cameraName = Build.VERSION.SDK_INT >= 23 ? device.getProductName() : "Camera" + device.getDeviceId();
                } catch (Exception e) {
                    Log.d("useDeviceAttached", "onReceive: ");
                }
                // remove returns false when the name is not in the list, for example for a device
                // that was not class 239, and then no message is sent.
                boolean removeResult = cameraNames.remove(cameraName);
                if (handler != null && removeResult) {
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = cameraNames;
                    handler.sendMessage(msg);
                }
                break;
            default:
                break;
        }
        Log.d("USBCameraReceiver", "onReceive: " + intent.getAction() + Arrays.toString(this.cameraNames.toArray()));
    }
}
