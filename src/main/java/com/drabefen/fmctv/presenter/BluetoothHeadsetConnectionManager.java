package com.drabefen.fmctv.presenter;

import android.content.Context;

/**
 * The headset manager under the name MicEnergyActivity imports; the class itself is
 * com.drabefen.fmctv.bluetooth.BluetoothHeadsetConnectionManager.
 */
public class BluetoothHeadsetConnectionManager extends com.drabefen.fmctv.bluetooth.BluetoothHeadsetConnectionManager {

    public BluetoothHeadsetConnectionManager(Context context) {
        super(context);
    }
}
