/*
 * Discovers nearby pen devices over Bluetooth LE and keeps a list of them with no repeated
 * address, passing the whole list to one registered listener whenever it changes. Callers first
 * run checkPermission, which may open the enable-Bluetooth screen or a permission request, and
 * which returns a code saying whether scanning can start. startScan stops any running scan, drops
 * entries whose connect state is 0, re-adds the device RenraDorModel reports as connected, and
 * then registers the inner callback with the LE scanner that matches the API level. The callback
 * appends each newly seen address and notifies the listener; stopScan unregisters the callback and
 * can clear the list.
 */
package com.drabefen.manager.renraDor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.scan.RobotScanCallback;

import com.drabefen.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 扫描并获取RobotPen设备
 */
public class RenraDorScanner {
    private static final String TAG = "RenraDorScanner";

    /**
     * These are the return codes of checkPermission. REQUEST_OPEN_BLUETOOTH is also the request
     * code given to startActivityForResult, so the activity's result for the enable dialog arrives
     * with code 6.
     */
    public static final int NOT_SUPPORT_BLUETOOTH = -1;
    public static final int NOT_SUPPORT_SDK       = -2;
    public static final int CAN_SCAN_BLUETOOTH    = 1;
    public static final int REQUEST_BLUETOOTH_ADMIN = 2; // 请求权限
    public static final int REQUEST_OPEN_BLUETOOTH  = 6; // 请求打开蓝牙
    
    public interface IScanResultListener {
        void updateRobotDevices(List<RenraDorDevice> robotDevices);
    }

    /**
     * Stays null when getDefaultAdapter finds no adapter; isBluetoothEnable and checkPermission
     * treat null as no Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private IScanResultListener scanResultListener;
    /**
     * This one list is changed by the scan callback, by the pruning in startScan and by
     * stopScan(true). getDevices returns this same instance and the listener receives it too, so
     * callers see it change in place. An address appears at most once, because every add first
     * checks for it.
     */
    private List<RenraDorDevice> robotDevices = new ArrayList<>();
    private RenraDorScanCallback robotScanCallback = new RenraDorScanCallback();

    public RenraDorScanner() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setScanResultListener(IScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    public List<RenraDorDevice> getDevices() {
        return robotDevices;
    }

    /**
     * Compares each entry's address with equals, so the match is exact and case-sensitive; returns
     * null when no entry matches.
     */
    public RenraDorDevice getDevice(String address) {
        for (int i = 0; i < robotDevices.size(); i++) {
            if (robotDevices.get(i).getAddress().equals(address)) {
                return robotDevices.get(i);
            }
        }
        return null;
    }

    /**
     * 检查权限
     * @return -1:设备不支持蓝牙, -2: SDK版本不支持, 1:可以开启扫描, 2:没有权限, 6:请求打开蓝牙
     */
    public int checkPermission(Activity activity) {
        // The checks run in a fixed order, and the first one that fails decides the result. An API
        // level of 17 or below gives -2 before the adapter is looked at. A null adapter gives -1.
        // A disabled adapter launches the system enable dialog and gives 6 without checking
        // permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return NOT_SUPPORT_SDK;
        } else if (bluetoothAdapter == null) {
            return NOT_SUPPORT_BLUETOOTH;
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_OPEN_BLUETOOTH);
            return REQUEST_OPEN_BLUETOOTH;
        } else {
            boolean isNeedRequest = false;
            // 任一权限缺失时，两项权限一起请求
            String[] requestPermissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            // BLUETOOTH_ADMIN is checked first, and the location check is skipped once it is found
            // missing. Either gap requests both permissions together with request code 0 and
            // returns 2; only when both are granted is 1 returned.
            int hasP = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN);
            if (hasP != PackageManager.PERMISSION_GRANTED) {
                isNeedRequest = true;
            } else {
                hasP = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (hasP != PackageManager.PERMISSION_GRANTED) {
                    isNeedRequest = true;
                }
            }

            if (isNeedRequest) {
                ActivityCompat.requestPermissions(activity, requestPermissions, 0);
                return REQUEST_BLUETOOTH_ADMIN;
            } else {
                // 可以开始扫描了，已经具备权限
                return CAN_SCAN_BLUETOOTH;
            }
        }
    }

    public boolean isBluetoothEnable() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * The callback is unregistered before it is registered again, so a repeated call restarts the
     * scan instead of adding a second one. The list is kept, and pruning notifies the listener
     * before new results arrive.
     */
    public void startScan() {
        stopScan(false);
        removeDisconnectedDeviceAndNotify();
        // The runtime type of this Object must match the branch taken below: ScanCallback on API
        // 21 and up, LeScanCallback on API 18 to 20. Otherwise the cast throws.
        Object scanCallback = robotScanCallback.getScanCallback();
        // If Bluetooth is off or there is no callback, nothing is registered and an error is only
        // logged; the caller gets no result.
        if (isBluetoothEnable() && scanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().startScan((ScanCallback) scanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        } else {
            Logger.e(TAG, "startScan fail, isBluetoothEnable: " + isBluetoothEnable());
        }
    }

    /**
     * With true, the list is emptied before unregistering, but the listener is not told. With
     * false, the list stays for the next startScan to prune.
     */
    public void stopScan(boolean clearDevices) {
        if (clearDevices) {
            robotDevices.clear();
        }

        Object scanCallback = robotScanCallback.getScanCallback();
        // Unregistering also needs Bluetooth to be on; if it was switched off in the meantime,
        // only the failure is logged.
        if (isBluetoothEnable() && scanCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) scanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        } else {
            Logger.e(TAG, "stopScan fail, isBluetoothEnable: " + isBluetoothEnable());
        }
    }

    private void removeDisconnectedDeviceAndNotify() {
        // 将已断开连接的设备移除
        Iterator<RenraDorDevice> iterator = robotDevices.iterator();
        while (iterator.hasNext()) {
            int deviceState = iterator.next().getConnectState();
            // Only connect state 0 counts as disconnected and is dropped; entries in any other
            // state stay.
            if (deviceState == 0) {
                // 断开连接
                iterator.remove();
            }
        }

        // 将已连接的设备添加到设备列表
        RobotDevice connectedDevice = RenraDorModel.getInstance().getConnectedDevice();
        // The connected device is looked up by e() and, if absent, added with b() and e() as
        // constructor arguments and state 6. So a connected pen stays listed even when the new
        // scan does not report it.
        if (connectedDevice != null) {
            if (getDevice(connectedDevice.e()) == null) {
                robotDevices.add(new RenraDorDevice(connectedDevice.b(),
                        connectedDevice.e(), 6));
            }
        }

        // The listener is called here even when nothing changed, so it gets the pruned list before
        // any scan result.
        if (scanResultListener != null) {
            scanResultListener.updateRobotDevices(robotDevices);
        }
    }

    /**
     * Each advertisement reaches onResult, and one address can report many times. Only the first
     * report adds an entry, with state 0, and notifies the listener; rssi and scanRecord are not
     * used.
     */
    private class RenraDorScanCallback extends RobotScanCallback {
        @Override
        public void onResult(BluetoothDevice device, int rssi, boolean scanRecord) {
            for (int i = 0; i < robotDevices.size(); i++) {
                if (robotDevices.get(i).getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            robotDevices.add(new RenraDorDevice(device.getName(), device.getAddress(), 0));
            if (scanResultListener != null) {
                scanResultListener.updateRobotDevices(robotDevices);
            }
        }

        @Override
        public void onFailed(int errorCode) {
            // ignore
        }
    }

}
