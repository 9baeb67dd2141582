// Stand-in for the pen kit's RobotScanCallback (the pen maker's kit, not in src): wraps the
// platform's Bluetooth LE scan callback (API 21 and up) and hands each result on as onResult. The
// third argument tells whether the result came with a scan record. The stand-in does not know the
// kit's pen filter, so every LE device found is handed on.
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public abstract class RobotScanCallback {
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result.getDevice(), result.getRssi(), result.getScanRecord() != null);
        }

        @Override
        public void onScanFailed(int errorCode) {
            onFailed(errorCode);
        }
    };

    /** The same callback object every time, so the scan it starts can be stopped with it. */
    public Object getScanCallback() {
        return scanCallback;
    }

    public abstract void onResult(BluetoothDevice device, int rssi, boolean scanRecord);

    public abstract void onFailed(int errorCode);
}
