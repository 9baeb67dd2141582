package com.drabefen.fmctv.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.drabefen.log.Logger;

/**
 * Routes call audio to a Bluetooth headset while one is connected: it follows the headset
 * connection broadcasts and switches the SCO link on and off. release() stops following and
 * gives the audio back to the device.
 */
public class BluetoothHeadsetConnectionManager {

    private static final String TAG = "BluetoothHeadset";

    private final Context context;
    private final AudioManager audioManager;
    private boolean scoOn;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            Logger.info(TAG, "headset state " + state);
            setSco(state == BluetoothProfile.STATE_CONNECTED);
        }
    };

    public BluetoothHeadsetConnectionManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.context.registerReceiver(receiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    private void setSco(boolean on) {
        if (audioManager == null || on == scoOn) {
            return;
        }
        scoOn = on;
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        audioManager.setBluetoothScoOn(on);
    }

    public void release() {
        context.unregisterReceiver(receiver);
        setSco(false);
    }
}
