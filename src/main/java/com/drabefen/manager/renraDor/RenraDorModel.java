/*
 * Keeps the one link to the pen's bound communication service and passes its events on to app
 * listeners. bindRenraDorService stores the RenraDorNotify and a weak Activity reference, then
 * binds. serviceConnection wraps the binder, registers the notify object, reads the current device
 * and links the notify object to binder death. RenraDorNotify calls back into the notify methods,
 * which update connectedRobotDevice and toConnectAddress and then deliver to listeners, either on
 * the main looper or as RenraDorPositionRunnable messages. Switching pens spans two calls:
 * connectDevice stores the new address while a device is connected, and the state-0 handler
 * connects to it later.
 */
package com.drabefen.manager.renraDor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import cn.renrador.pen.RenraDorServiceImpl;
import cn.renrador.pen.a_2;
import cn.renrador.pen.c;
import cn.renrador.pen.model.RobotDevice;

import com.drabefen.log.Logger;
import com.drabefen.manager.application.BaseApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 蓝牙点阵笔
 */
public class RenraDorModel {
    private static final String TAG = "RenraDorModel";
    private static RenraDorModel instance;

    /* 待连接设备地址 */
    private String toConnectAddress = "";
    /* 笔状态改变监听 */
    private ArrayList<IPenStateChangedListener> penStateChangedListeners;
    /* 笔位置改变监听 */
    private ArrayList<IPenPositionChangedListener> penPositionChangedListeners;
    /* 电量改变监听 */
    private IPenBatteryChangerListener penBatteryChangerListener;
    /* 服务绑定 */
    private a_2 robotServiceBinder;
    /* 服务连接 */
    private c renraDorService;
    /* 服务通知 */
    private RenraDorNotify renraDorNotify;
    /* 所连接的设备 */
    private RobotDevice connectedRobotDevice;
    /* 通信服务绑定时传入的activity */
    private WeakReference<Activity> weakReference;
    /* 服务连接回调 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.info("RenraDorModel", ">>>>>>>>>>>>>>>>>>>>>>> onServiceConnected");
            robotServiceBinder = a_2.a.a(iBinder);
            try {
                // 注册接口
                robotServiceBinder.a(renraDorNotify);
                // connectedRobotDevice is filled here as well as on state 6, so the model has a
                // value for it as soon as the service connects.
                connectedRobotDevice = robotServiceBinder.e();
                // Registers the notify object as death recipient so its binderDied rebinds;
                // linkToDeath throws RemoteException if the binder is already dead, which lands in
                // the catch below.
                iBinder.linkToDeath(renraDorNotify, 0);

            } catch (RemoteException e) {
                // getMessage() may return null, so a fixed text is logged in that case.
                if (e.getMessage() != null) {
                    Logger.error(TAG, e.getMessage());
                } else {
                    Logger.error(TAG, "Romote connected fail,cannot catch exception message!");
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the binder is cleared and connectedRobotDevice keeps its value; connectDevice
            // then sees no binder and calls serviceReconnect.
            robotServiceBinder = null;
            Logger.info("RenraDorModel", ">>>>>>>>>>>>>>>>>>>>>>> onServiceDisconnected");
        }
    };

    public interface IPenStateChangedListener {
        void onPenStateChanged(int state, String deviceAddress);
    }

    public interface IPenPositionChangedListener {
        void onPenPositionChanged(int xValue, int yValue, int value, int angle, byte state);
    }

    public interface IPenBatteryChangerListener {
        void onBatteryChange(int power);
    }

    /**
     * 获取单例实例
     */
    public static RenraDorModel getInstance() {
        // The instance is created lazily on first call, with no locking.
        if (instance == null) {
            instance = new RenraDorModel();
        }
        return instance;
    }

    private RenraDorModel() {
        penStateChangedListeners = new ArrayList<>();
        penPositionChangedListeners = new ArrayList<>();
        // Uses the application context, so the service object does not hold an Activity;
        // serviceReconnect replaces it.
        renraDorService = new RenraDorServiceImpl(BaseApplication.getContext());
    }

    /**
     * 释放资源
     */
    static void releaseObj() {

        // Release keeps the singleton, renraDorService, the activity reference and the battery
        // listener. Only the binder link, the device and the two listener lists are reset.
        if (instance == null) {
            return;
        }

        // connectedRobotDevice is cleared before the remote call, so it stays null even if that
        // call throws.
        if (instance.robotServiceBinder != null) {
            try {
                // 断开连接
                if (instance.connectedRobotDevice != null) {
                    instance.connectedRobotDevice = null;
                    instance.robotServiceBinder.a();
                }
                // 取消注册
                instance.robotServiceBinder.b(instance.renraDorNotify);
            } catch (RemoteException e) {
                Logger.error(TAG, e.getMessage());
            }
            // 取消服务死亡监听
            try {
                // Kept in its own try that catches any Exception, so a failure here still lets the
                // binder field be cleared.
                instance.robotServiceBinder.asBinder().unlinkToDeath(instance.renraDorNotify, 0);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
            instance.robotServiceBinder = null;

        }
        // 解绑蓝牙服务
        instance.unBindRenraDorService();
        // 清空监听器
        instance.penStateChangedListeners.clear();
        instance.penPositionChangedListeners.clear();
    }

    /**
     * 服务重连
     */
    private void serviceReconnect() {
        // Replaces the service object with a new one built on the application context.
        renraDorService = new RenraDorServiceImpl(BaseApplication.getContext());
        // 重启蓝牙服务
        try {
            // As in bindRenraDorService, the service only starts when both storage permissions are
            // granted. This method never binds, so the binder stays null until onServiceConnected.
            if (ActivityCompat.checkSelfPermission(BaseApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(BaseApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                renraDorService.startRenraDorService(BaseApplication.getContext(), false);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 解绑蓝牙服务
     */
    private void unBindRenraDorService() {
        try {
            // There is nothing to unbind when no Activity was ever stored or it has been
            // collected; an IllegalArgumentException from the unbind is logged and ignored.
            if (weakReference != null && weakReference.get() != null) {
                renraDorService.unBindRenraDorService(weakReference.get(), serviceConnection);
            }
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 设置电量监听器
     */
    public void addPenBatteryChangeListener(IPenBatteryChangerListener listener) {
        // A single slot, so each call replaces the previous listener, unlike the two lists.
        penBatteryChangerListener = listener;
    }

    /**
     * 设置笔位置监听器
     */
    public void addPenPositionChangedListener(IPenPositionChangedListener listener) {
        // contains() compares with equals, so adding the same listener twice leaves one entry and
        // it is notified once.
        if (!penPositionChangedListeners.contains(listener)) {
            penPositionChangedListeners.add(listener);
        }
    }

    /**
     * 设置笔状态监听器
     */
    public void addPenStateChangedListener(IPenStateChangedListener listener) {
        if (!penStateChangedListeners.contains(listener)) {
            penStateChangedListeners.add(listener);
        }
    }

    /**
     * 绑定笔通信服务
     */
    public void bindRenraDorService(Activity activity, RenraDorNotify renraDorNotify) {
        // The notify object and activity are stored even when a permission is missing; then no
        // bind happens and robotServiceBinder stays null.
        this.renraDorNotify = renraDorNotify;
        weakReference = new WeakReference<>(activity);
        // 开启蓝牙服务
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            renraDorService.bindRenraDorService(activity, serviceConnection);
        }

    }

    /**
     * 连接笔设备
     */
    public boolean connectDevice(String address) {
        try {
            // Without a binder the call only restarts the service and returns false, so the caller
            // has to try again once onServiceConnected has run.
            if (robotServiceBinder == null) {
                serviceReconnect();
                return false;
            }

            // A pen is already connected, so disconnect first and remember the address. The
            // connect itself happens when notifyRenraDorStateChanged sees state 0, so true only
            // means the request was sent.
            if (connectedRobotDevice != null) {
                // 断开连接
                robotServiceBinder.a();
                toConnectAddress = address;
            } else {
                // 连接
                robotServiceBinder.a(address);
            }

            return true;
        } catch (RemoteException e) {
            Logger.error(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * 断开笔连接
     */
    public void disConnectDevice() {
        // Returns without a remote call when no device is recorded or no service is bound.
        if (connectedRobotDevice == null || robotServiceBinder == null) {
            return;
        }
        try {
            robotServiceBinder.a();
        } catch (RemoteException e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    /**
     * 修改笔名称
     */
    public void editDeviceName(String name) {
        try {
            // Does nothing when no device is connected or no service is bound.
            if (connectedRobotDevice != null && robotServiceBinder != null) {
                robotServiceBinder.b(name);
            }
        } catch (RemoteException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 获取已连接设备
     */
    public RobotDevice getConnectedDevice() {
        return connectedRobotDevice;
    }

    /**
     * 电量改变消息
     */
    public void notifyRobotBatteryChange(int power) {
        // Delivered on the caller's thread, unlike position and state events.
        if (penBatteryChangerListener != null) {
            penBatteryChangerListener.onBatteryChange(power);
        }

    }

    /**
     * 笔实时坐标改变
     */
    public void notifyRenraDorPositionChanged(final int xValue, final int yValue,
                                              final int value, final int angle, final byte state) {
        for (IPenPositionChangedListener listener : penPositionChangedListeners) {
            // Each listener gets its own message from RenraDorPositionRunnable instead of being
            // called here.
            RenraDorPositionRunnable.obtain(xValue, yValue, value, angle, state, listener).sendToTarget();
        }

    }

    /**
     * 笔状态改变消息
     */
    public void notifyRenraDorStateChanged(int state, String deviceAddress) {
        // Only states 6 and 0 change model fields; every state, these two included, is then posted
        // to all state listeners.
        switch (state) {
            case 6:
                try {
                    // 连接成功,记录已连接设备
                    toConnectAddress = "";
                    connectedRobotDevice = robotServiceBinder.e();
                } catch (RemoteException e) {
                    Logger.error(TAG, e.getMessage());
                }
                break;
            case 0:
                try {
                    // 若当前所连接的设备即是该设备,赋值为null
                    if (connectedRobotDevice != null && connectedRobotDevice.e().equals(deviceAddress)) {
                        connectedRobotDevice = null;
                    }
                    // With the Bluetooth adapter off, the handler calls a() on the binder and
                    // breaks before the pending address is used; toConnectAddress keeps its value.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        robotServiceBinder.a();
                        break;
                    }
                    // Example: pen A is connected and connectDevice("B") stores B. State 0 for A
                    // clears the device, and connectDevice("B") then calls a("B"). A state 0
                    // reported for B itself does not retry.
                    if (!toConnectAddress.isEmpty() && !deviceAddress.equals(toConnectAddress)) {
                        connectDevice(toConnectAddress);
                    }
                } catch (RemoteException e) {
                    Logger.error(TAG, e.getMessage());
                }
                break;
            default:
                break;

        }

        final int state_ = state;

        final String deviceAddress_ = deviceAddress;
        // Each call makes a new main-looper Handler, so listeners run later on the main thread, in
        // registration order, after the field updates above.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final IPenStateChangedListener listener : penStateChangedListeners) {
            handler.post(() -> listener.onPenStateChanged(state_, deviceAddress_));
        }

    }

    /**
     * 移除笔位置改变监听器
     */
    public void removePenPositionChangedListener(IPenPositionChangedListener listener) {
        // remove() drops the first entry that equals the listener; nothing happens if it was never
        // added.
        penPositionChangedListeners.remove(listener);
    }

    /**
     * 移除笔状态改变监听器
     */
    public void removePenStateChangedListener(IPenStateChangedListener listener) {
        penStateChangedListeners.remove(listener);
    }
}
