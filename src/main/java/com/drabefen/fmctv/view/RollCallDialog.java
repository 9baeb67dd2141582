/*
 * Dialog for a timed sign-in driven by meeting events. A start event stores the roll call's id and
 * code and shows the dialog with a seconds countdown on its button. A stop event, a button press
 * or reaching zero closes it. A handler message repeats once per second to update the button
 * label. On the lock screen a notification is posted and an unlock receiver registered;
 * finishRollCall or an unlock removes both. Only a button press sends an acknowledgement, carrying
 * the local user id together with the stored id and code.
 */
package com.drabefen.fmctv.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.dialog.OkDialog;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.ScreenDeskUtil;
import com.drabefen.manager.util.ServiceNotificationUtils;
import com.drabefen.manager.util.UiHelper;
import com.wbtech.ums.UmsAgent;

import java.lang.ref.WeakReference;

/**
 * 签到对话框
 */
public class RollCallDialog extends OkDialog {

    private long rollCallId;
    private String rollCallCode;
    private long countdown;

    private UnlockReceiver unlockReceiver;
    private CountdownHandler handler = new CountdownHandler(this);

    public RollCallDialog(final Context context) {
        super(context);
        setCancelable(false);
        // Registering here routes start and stop events to this instance from construction on.
        MeetingModel.getInstance().setQuickRollCallListener(new RollCallListener());
        setMessage(R.string.click_sign_in);
        // The button starts blank, and the first countdown tick fills it in.
        setSubmitText("");
        setSubmitListener(view -> onSignInClick(context, view));
    }

    private void onSignInClick(Context context, View view) {
        // Uses the id and code stored by the most recent start event.
        long userId = UserModel.getInstance().getLocalUser().getUserID();
        MeetingModel.getInstance().ackQuickRollCall(userId, rollCallId, rollCallCode);
        UmsAgent.onEvent(context, "Sign_in_Button_click");

        finishRollCall();
    }

    /**
     * 显示签到对话框，并开始签到计时器
     *
     * @param countdown 倒计时总长(秒)
     */
    private void showWithCountdown(long countdown) {
        // The context is cast to Activity, so the dialog must be built with an Activity context.
        // If that activity is not active, the event is ignored and no countdown starts.
        if (!UiHelper.isActivityActive((Activity) context)) {
            return;
        }

        // If the app was sent behind the desktop, the meeting activity is brought forward before
        // the dialog shows.
        if (ScreenDeskUtil.isBackDesk) {
            ScreenDeskUtil.returnApp(context, "com.drabefen.fmctv.activity.MeetingActivity");
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The reminder is only used while the keyguard restricts input.
        if (null != keyguardManager && keyguardManager.inKeyguardRestrictedInputMode()) {
            startRollCallReminder();
        }

        this.countdown = countdown;
        // The first tick runs immediately, so a countdown of 30 shows 29 at once, then 28 a second
        // later, and so on down to 0.
        handler.sendEmptyMessage(1);
        UmsAgent.onEvent(context, "Sign_in_PV");
        super.show();
    }


    // 开启锁屏状态后签到的消息提示
    private void startRollCallReminder() {
        String title = AppUtils.getAppName() + context.getString(R.string.taking_roll_call);
        ServiceNotificationUtils.startNotification(context, R.mipmap.ic_launcher, R.mipmap.launcher_notification,
                title, context.getString(R.string.go_back_meeting_sing_in));
        // 注册解锁广播，为解锁时停止签到提醒做准备
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The guard stops a repeated start event from registering the receiver twice, though the
        // notification is posted again each time.
        if (unlockReceiver == null) {
            unlockReceiver = new UnlockReceiver();
            context.registerReceiver(unlockReceiver, filter);
        }
    }

    private void stopRollCallReminder() {
        // The notification is stopped only when the receiver exists, which means only after a
        // lock-screen start.
        if (unlockReceiver != null) {
            ServiceNotificationUtils.stopNotification(context);
            context.unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
    }

    /**
     * 停止签到计时器，关闭对话框
     */
    public void finishRollCall() {
        stopRollCallReminder();
        // Removing pending message 1 halts the countdown; otherwise a later tick would reach zero
        // and call finishRollCall again.
        handler.removeMessages(1);
        super.dismiss();
    }

    private class RollCallListener implements MeetingModel.IQuickRollCallListener {

        @Override
        public void startQuickRollCall(long rollCallId, String rollCallCode, long countTime) {
            RollCallDialog.this.rollCallId = rollCallId;
            RollCallDialog.this.rollCallCode = rollCallCode;
            showWithCountdown(countTime);
        }

        @Override
        public void stopQuickRollCall(long rollCallId, String rollCallCode) {
            // The arguments are ignored, so any stop event closes whichever roll call is showing.
            finishRollCall();
        }
    }

    /**
     * 解锁后的广播接收，用于在解锁时停止签到状态提示
     */
    private class UnlockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // This clears the notification and unregisters the receiver, but the countdown
                // keeps running.
                stopRollCallReminder();
            }
        }
    }

    /**
     * The handler is static and holds the dialog only weakly, so pending delayed messages don't
     * keep the dialog reachable.
     */
    private static class CountdownHandler extends Handler {

        private WeakReference<RollCallDialog> dialogRef;

        CountdownHandler(RollCallDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        private void tick(RollCallDialog dialog) {
            // Each tick decrements and reschedules itself. At zero the roll call ends with no
            // acknowledgement sent, and the lock-screen reminder goes with it.
            if (dialog.countdown > 0) {
                dialog.countdown--;
                // The sign_in format string receives the remaining seconds as a long.
                dialog.setSubmitText(String.format(dialog.context.getString(R.string.sign_in), dialog.countdown));
                sendEmptyMessageDelayed(1, 1000);
            } else {
                dialog.finishRollCall();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            RollCallDialog dialog = dialogRef.get();
            switch (msg.what) {
                case 1:
                    tick(dialog);
            }
        }
    }
}
