/*
 * Starts and stops sending the local screen through a bound VncSendService. Event 6 on the
 * EventUtil bus calls startShare, which binds the service, and onServiceConnected stores the
 * binder and calls requestVnc. A later result with PERMISSION_CODE in onActivityResult starts
 * sending and, after a second, opens the home screen. stopShare does the teardown and is reached
 * from the stop button, onDestroy, remote or virtual-user state changes, video or standard layout
 * changes and the local user losing main speaker. These paths share the binder field, the hidden
 * flag and the handler's pending home jump.
 */
package com.drabefen.fmctv.mediashare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.VncRecvModel;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.VncSendService;
import com.drabefen.manager.share.VncShareBean;
import com.drabefen.manager.util.AppUtils;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.ScreenDeskUtil;
import com.drabefen.manager.util.ServiceNotificationUtils;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.wbtech.ums.UmsAgent;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ShareVncSendFragment extends BaseFragment implements View.OnClickListener,
        VncRecvModel.VNCStateChangeListener, VncSendModel.SendVncStateChangeListener {

    private ImageButton stopButton;

    private ImageButton switchButton;

    /**
     * Starts true and follows onHiddenChanged; stopShare reads it so event 5 is sent only while
     * the fragment is visible.
     */
    private boolean hidden = true;

    private ShareSwitchDialog switchDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.fragment_share_vnc_send, null);

        bindViews(view);
        initData();
        initListeners();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request PERMISSION_CODE with RESULT_OK and non-null data starts sending. Any virtual-user
        // receive is stopped first, then the data layout is broadcast, not full screen. Every
        // other result unbinds the service and reports the failure.
        if (requestCode == VncSendModel.PERMISSION_CODE && resultCode == Activity.RESULT_OK && data != null) {
            VncRecvModel.getInstance().stopRecvVirtualUserVnc();
            startSending(resultCode, data);
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            onShareFailed();
            UmsAgent.onEvent(HstApplication.getContext(), "Toolbar_sharing_screen_failure");
        }
    }

    public void startSending(int resultCode, Intent data) {
        // With no bound service nothing happens, not even onShareStarted. Otherwise the send-state
        // listener is added before startVnc.
        if (binder != null) {
            VncSendModel.getInstance().addSendVncStateChangeListener(this);
            // Sharpness is read from settings again here, so a change made after
            // onServiceConnected is applied.
            binder.setVncSharpness(AppSettings.getVncResolution(BaseApplication.getContext()));
            binder.startVnc(resultCode, data,
                    BaseApplication.getContext().getString(R.string.hst_screen_sharing),
                    ServiceNotificationUtils.buildNotify(
                getActivity(),
                R.mipmap.ic_launcher,
                R.mipmap.launcher_notification,
                AppUtils.getAppName() + getString(R.string.share_screen_notification),
                getString(R.string.sharing_screen_if_stop) + AppUtils.getAppName()
            ));
            onShareStarted();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (hidden) {
            if (switchDialog != null && switchDialog.isShowing()) {
                switchDialog.dismiss();
            }
        } else {
            // Focus is requested 500 ms later through the switch button's own queue, after the
            // fragment is shown again.
            requestSwitchFocusDelayed();
        }
    }

    @Override
    protected void initData() {
        switchDialog = new ShareSwitchDialog(getActivity());
    }

    @Override
    protected void initListeners() {
        stopButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        // Event 6 from this observer starts sharing, and event 7 restarts it with current
        // settings.
        EventUtil.register(new ShareEventObserver());

        // Stops sending when the meeting switches to video or standard layout.
        MeetingModel.getInstance().addObserver(new MeetingLayoutObserver());

        // Passed as the receive-state listener so that a virtual user starting to share can end
        // local sending.
        VncRecvModel.getInstance().setVncStateChangeListener(this);
    }

    @Override
    protected void bindViews(View v) {
        stopButton = v.findViewById(R.id.vnc_stop_button);
        switchButton = v.findViewById(R.id.vnc_switch_button);
    }

    public void setFocusableState(boolean focusable) {
        switchButton.setFocusable(focusable);
        stopButton.setFocusable(focusable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vnc_switch_button:
                switchDialog.show();
                break;
            case R.id.vnc_stop_button:
                stopShare();
                break;
            default:
                break;
        }
    }

    /**
     * Created on the thread that builds the fragment; it only carries the delayed goToHome posts,
     * which stopShare cancels.
     */
    private Handler handler = new Handler();

    private void requestSwitchFocusDelayed() {
        switchButton.postDelayed(() -> requestSwitchFocus(), 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestSwitchFocusDelayed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sending when the fragment is destroyed; stopShare skips its work if nothing is
        // being sent.
        stopShare();
    }

    private UserStateListener userStateListener = new UserStateListener();

    public void stopShare() {
        // The pending home jump is cancelled first, even when the early return below is taken.
        handler.removeCallbacksAndMessages(null);
        // Apart from cancelling the pending jump home, this does nothing unless the service is
        // bound and sending.
        if (binder == null || !VncSendModel.getInstance().isVnc()) {
            return;
        }
        // The send listener is removed before stopVnc, so send-state changes after this point no
        // longer reach vncSendStateChange.
        VncSendModel.getInstance().removeSendVncStateChangeListener();
        binder.stopVnc();
        if (switchDialog != null && switchDialog.isShowing()) {
            switchDialog.dismiss();
        }
        if (getActivity() != null) {
            // Unbinding uses the same connection object that startShare bound with; when the
            // fragment is detached, this step is skipped.
            getActivity().unbindService(serviceConnection);
        }

        updateLayoutAfterShare(false);

        if (!hidden && ShareBeanManager.isEmpty() && UploadFileModel.getInstance().isStart()) {
            EventUtil.sendEvent(5, null);
        }

        // Pairs with the add in startShare, so main-speaker changes stop being watched once
        // sending ends.
        UserModel.getInstance().removeUserStateUpdateListener(userStateListener);
    }

    /**
     * 停止本地桌面共享，并返回应用
     */
    private void stopShareAndReturn() {
        stopShare();
        // The app is brought back to MeetingActivity only when ScreenDeskUtil.isBackDesk is set
        // and the fragment is still attached.
        if (ScreenDeskUtil.isBackDesk && getActivity() != null) {
            ScreenDeskUtil.returnApp(getActivity(), "com.drabefen.fmctv.activity.MeetingActivity");
        }
    }

    /**
     * 触发共享桌面
     */
    private void startShare() {
        // Without a bound, sending service, the flow goes through binding. When already sending,
        // the data type is set to app share, the layout is reapplied and the home jump is
        // scheduled again.
        if (binder == null || !VncSendModel.getInstance().isVnc()) {
            Intent intent = new Intent(getActivity(), VncSendService.class);
            // 开启服务
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            ShareBeanManager.setShowByType(RoomWndState.DataType.DATA_TYPE_APPSHARE);
            updateLayoutAfterShare(true);
            onShareStarted();
        }
        UserModel.getInstance().addUserStateUpdateListener(userStateListener);
    }

    /**
     * 更新共享开始或结束后的界面布局
     *
     * @param layoutFull true 为开始共享，false 为结束共享
     */
    private void updateLayoutAfterShare(boolean layoutFull) {
        // In CULTIVATE_LAYOUT with data full screen, both start and stop broadcast data layout and
        // clear full screen. In VIDEO_LAYOUT, stopping returns to video layout while starting
        // switches to normal, not full. Every other layout gets normal, not full, in both cases.
        if (MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                && MeetingModel.getInstance().getFullType() == MeetingModel.FullType.DATA_FULL_SCREEN) {
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            if (MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.VIDEO_LAYOUT && !layoutFull) {
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_VIDEO);
            } else {
                MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
                MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
            }
        }
    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is kept for startSending, stopShare and the event 7 restart;
                // sharpness and quality are applied before requestVnc.
                binder = (VncSendService.MyBinder) service;
                binder.setVncSharpness(AppSettings.getVncResolution(getActivity()));
                binder.setCurQualityType(AppSettings.getVncQualityType(getActivity()));
                // A false result only shows a not-supported toast; the service stays bound.
                if (!binder.requestVnc(getActivity())) {
                    ToastUtils.showShort(getActivity(),
                            BaseApplication.getContext().getString(R.string.hst_not_support_share));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // When the service is lost, sending is stopped and the binder cleared, so a later
                // startShare binds again and stopShare returns early.
                binder.stopVnc();
                binder = null;
            }
        };
    }

    /**
     * A single connection object, so every bindService and unbindService call here refers to the
     * same binding.
     */
    private ServiceConnection serviceConnection = getServiceConnection();

    private void onShareFailed() {
        if (getActivity() != null) {
            // Does nothing when the fragment is detached; otherwise it unbinds the shared
            // connection and shows the missing-permission toast.
            getActivity().unbindService(serviceConnection);
            ToastUtils.showShort(getActivity(), AppUtils.getAppName() + getString(R.string.has_no_share_permission));
        }
    }

    private void onShareStarted() {
        UmsAgent.onEvent(HstApplication.getContext(), "Toolbar_sharing_screen_OK");
        // Home is opened 1000 ms later through handler, so stopShare can still cancel it.
        handler.postDelayed(this::goToHome, 1000);
    }

    private void goToHome() {
        try {
            // A device without a home activity only logs the exception, and sending continues.
            Intent mHomeIntent = new Intent("android.intent.action.MAIN");
            mHomeIntent.addCategory("android.intent.category.HOME");
            mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mHomeIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void requestSwitchFocus() {
        switchButton.requestFocus();
    }

    @Override
    public void vncStateChange(BaseUser user) {
        BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
        // A virtual user starting to share while the local main speaker is sending ends local
        // sending and returns to the app.
        if (vncVirtualUser != null && vncVirtualUser.isVncDone()
                && UserModel.getInstance().getLocalUser().isMainSpeakerDone()
                && VncSendModel.getInstance().isVnc()) {
            stopShareAndReturn();
            ToastUtils.showShort(HstApplication.getContext(), getString(R.string.virtual_user_vnc_started));
        }
    }

    @Override
    public void vncSendStateChange(BaseUser user) {
        // This listener is only added in startSending, and stopShare removes it before stopping,
        // so only changes during an active send arrive here.
        if (UserModel.getInstance().getVncVirtualUser() == null  && user.isVncNone()
                && UserModel.getInstance().getLocalUser().isMainSpeakerDone()
                && VncSendModel.getInstance().isVnc()) {
            stopShareAndReturn();
            ToastUtils.showShort(HstApplication.getContext(), R.string.meeting_share_remote_close_send);
        }
    }

    @Override
    public void vncViewMPNotify() {

    }

    /**
     * 主页面布局监听
     */
    private class MeetingLayoutObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            // Layout changes are ignored unless the local user is sending, and while a virtual
            // user is sharing.
            if (!VncSendModel.getInstance().isVnc()) {
                return;
            }
            BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
            if (vncVirtualUser != null && vncVirtualUser.isVncDone()) {
                return;
            }
            MeetingInfo info = (MeetingInfo) arg;
            // Video or standard layout stops sending, with a different toast for each; other
            // layouts leave sending running.
            if (info.layoutType == MeetingModel.LayoutType.VIDEO_LAYOUT
                    || info.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT) {
                ToastUtils.showShort(getActivity(),getString(info.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT
                        ? R.string.share_screen_has_stopped_dv : R.string.share_screen_has_stopped));
                stopShare();
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; a null value sends
     * startShare down the binding path.
     */
    private VncSendService.MyBinder binder;

    /**
     * 用户状态监听
     */
    private class UserStateListener extends UserHelper.UserStateUpdateListener {

        UserStateListener() {
            super(64, ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int type, BaseUser user, BaseUser[] affectList) {
            // Any update while sending and no longer main speaker stops sending and returns to the
            // app; other updates are ignored.
            if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()
                    && VncSendModel.getInstance().isVnc()) {
                stopShareAndReturn();
            }
        }
    }

    /**
     * 事件触发监听
     */
    private class ShareEventObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            Map map = (Map) arg;
            int notifyKey = (int) map.get("notify_event");
            if (6 == notifyKey) {
                // Before sending starts, any screen currently being received has its sharer's
                // state set to 0 and passed to the receive model.
                VncShareBean bean = ShareBeanManager.getVncRecvBean();
                if (bean != null) {
                    BaseUser user = UserModel.getInstance().getUserById(bean.getUserId());
                    user.setVncState((byte) 0);
                    VncRecvModel.getInstance().updateVncState(user);
                }
                startShare();
            } else if (7 == notifyKey) {
                // Event 7 applies current sharpness and quality settings and restarts only while
                // sending through a bound service.
                if (binder == null || !VncSendModel.getInstance().isVnc()) {
                    return;
                }
                binder.setVncSharpness(AppSettings.getVncResolution(getActivity()));
                binder.setCurQualityType(AppSettings.getVncQualityType(getActivity()));
                binder.restartVnc();
            }
        }
    }

}
