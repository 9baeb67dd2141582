/*
 * Tracks whether the device is screen recording and answers app-state requests through broadcasts.
 * onReceive dispatches on three action strings. A state request is answered with a running or
 * stopped broadcast, chosen by GuideActivity.isAppStarted. A recording-started action sets the
 * static flag and shows a toast if the app is started, and a stopped action clears the flag. The
 * flag is static, so every receiver instance and every static caller of isDeviceRecording share
 * one value.
 */
package com.drabefen.fmctv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.GuideActivity;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.application.BaseApplication;

/**
 * BroadcastReceiver to handle CKScreen Broadcast.
 *
 */

public class ScreencapReceiver extends BroadcastReceiver {

    private static final String runningAction = "com.drabefen.fmctv.HST_RUNNING";
    private static final String stoppedAction = "com.drabefen.fmctv.HST_STOPPED";
    // record of video screencap is started
    private static boolean deviceRecording = false;

    // send app state
    private static void sendStateBroadcast(final String act) {
        // send runningAction or stoppedAction Broadcast
        Intent intent = new Intent(act);
        // Without this flag, packages in the stopped state would not receive the broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Only receivers holding this permission get the state broadcast.
        BaseApplication.getContext().sendBroadcast(intent, "com.drabefen.fmctv.permission.HST_APP_STATE");
        Logger.info("CKScreenReceiver", "already send action = " + act);
    }
    //返回设备是否正在录屏，正在录屏时提示用户
    public static boolean isDeviceRecording() {
        // The check has a side effect: it shows a long toast every time it reports true, so a
        // caller that checks before acting also warns the user.
        if (deviceRecording) {
            ToastUtils.showLong(BaseApplication.getContext(), HstApplication.getContext().getString(R.string.device_recording));
        }

        Logger.info("CKScreenReceiver", "isDeviceRecording = " + deviceRecording);

        return deviceRecording;
    }
    //发送应用程序启动的广播
    public static void sendStartedBroadcast() {
        sendStateBroadcast("com.drabefen.fmctv.HST_STRATED");
    }

    /**
     * Screencap stopped
     */
    private void clearRecording() {
        deviceRecording = false;
    }

    /**
     * Screencap started
     */
    private void onRecordingStarted() {
        deviceRecording = true;

        // When the app is not started, the flag is recorded silently and the warning waits for a
        // later isDeviceRecording call.
        if (GuideActivity.isAppStarted()) {
            isDeviceRecording();
        }
    }

    /**
     * send app state
     */
    private void sendAppState() {
        // The answer reflects whether GuideActivity reports the app as started at the moment of
        // the request.
        sendStateBroadcast(GuideActivity.isAppStarted() ? runningAction : stoppedAction);
    }

    /**
     * 接收广播
     * @param context Context.
     * @param intent Intent.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // These null checks matter because a switch on a null String throws NullPointerException.
        if (intent == null) {
            Logger.error("CKScreenReceiver", "intent is null!!!!!!");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Logger.error("CKScreenReceiver", "action is null!!!!!!");
            return;
        }

        Logger.info("CKScreenReceiver", "action = " + action);
        switch (action) {

            // receive APP STATE REQUEST
            case "device.START_RECORD":
                sendAppState();
                break;

            // Screencap started
            case "device.RECORDING_SCREEN":
                onRecordingStarted();
                break;

            // Screencap stopped
            case "device.RECORD_STOPPED":
                clearRecording();
                break;

            // Any other action is logged above and otherwise ignored.
            default:
                break;
        }
    }
}
