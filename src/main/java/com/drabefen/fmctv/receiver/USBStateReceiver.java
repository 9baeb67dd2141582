/*
 * Turns USB attach and detach broadcasts into empty handler messages. A device is reported as
 * storage when any of its interfaces is mass-storage. Attach and detach give the same code, so the
 * message does not say which of the two happened. Register the receiver with the filter from
 * getIntentFilter.
 */
package com.drabefen.fmctv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Follows USB devices being plugged in and out and tells the handler: message 5001 for a storage
 * device (mass-storage interface), 5000 for any other device.
 */
public class USBStateReceiver extends BroadcastReceiver {

    public static final int MSG_DEVICES_CHANGED = 5000;
    public static final int MSG_STORAGE_CHANGED = 5001;

    private final Handler handler;

    public USBStateReceiver(Handler handler) {
        this.handler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    /**
     * Scans every interface and stops at the first mass-storage one, so a composite device with,
     * say, a HID interface and a storage interface still counts as storage.
     */
    private static boolean isStorage(UsbDevice device) {
        // A broadcast without EXTRA_DEVICE gives null here, and that case is reported as
        // MSG_DEVICES_CHANGED.
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        handler.sendEmptyMessage(isStorage(device) ? MSG_STORAGE_CHANGED : MSG_DEVICES_CHANGED);
    }
}
