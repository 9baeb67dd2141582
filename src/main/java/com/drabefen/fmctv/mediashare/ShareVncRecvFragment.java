/*
 * Shows a remote screen share on a SurfaceView that is built in code and handed to the
 * VncRecvModel singleton. The model reports sharing changes to VncStateListener. When the given
 * user is sharing, the fragment registers its user and meeting listeners, shows a loading dialog
 * over a black surface and starts receiving; vncViewMPNotify later hides the dialog and clears the
 * background. When that user stops, stopShareReceive unregisters those listeners, stops receiving
 * and restores a layout. The surface reaches VncViewMP through the holder callbacks, and it is
 * only in the layout while the fragment is not hidden.
 */
package com.drabefen.fmctv.mediashare;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.application.HstApplication;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.VncRecvModel;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.share.VncShareBean;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.HandlerUtils;
import com.drabefen.nativeapi.interfaces.VncViewMP;
import com.wbtech.ums.UmsAgent;

import java.util.Observable;
import java.util.Observer;

public class ShareVncRecvFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback {

    private static final String TAG = "ShareVncRecvFragment";

    private BaseUser sharingUser;

    private ImageButton closeButton;

    private ImageButton switchButton;

    private ShareSwitchDialog switchDialog;

    private TextView titleView;
    private RelativeLayout contentLayout;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;

    private RelativeLayout recvLayout;

    private SurfaceView surfaceView;

    private VncRecvModel recvModel = null;

    private LoadingDialog loadingDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before initData because initData already changes closeButton. initData
        // runs before initListeners because the listeners are set on the recvModel it fetches.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.fragment_share_vnc_recv, null);

        bindViews(view);
        initData();
        initListeners();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged: " + hidden);
        super.onHiddenChanged(hidden);

        // Hidden-state changes can arrive before onCreateView has bound the layout and built the
        // surface; without this guard both branches below would fail.
        if (recvLayout == null || surfaceView == null) {
            return;
        }

        if (hidden) {
            if (switchDialog != null && switchDialog.isShowing()) {
                switchDialog.dismiss();
            }
            // A surface ordered on top is drawn above the window, so while hidden it is lowered
            // and taken out of the layout rather than just being covered.
            surfaceView.setZOrderOnTop(false);
            recvLayout.removeView(surfaceView);
        } else {
            // Showing restores the ordering and re-adds the surface; initData never adds it, so
            // the share only becomes visible after the first unhide.
            surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);
            recvLayout.addView(surfaceView);
        }
    }

    @Override
    protected void initData() {

        recvModel = VncRecvModel.getInstance();

        // Built with the application context and kept for the fragment's whole life; the holder
        // callback registered next passes it to VncViewMP.
        surfaceView = new SurfaceView(HstApplication.getContext());

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        recvModel.setSurfaceView(surfaceView);

        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setTips(getString(R.string.opening_share_screen));

        switchDialog = new ShareSwitchDialog(getActivity());

        // The close button starts hidden unless the local user's main speaker state is done;
        // vncStateChange and UserStateListener change it later.
        if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        // 注册接收 VNC 的状态的回调
        recvModel.setVncStateChangeListener(new VncStateListener());

        closeButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

    }

    /**
     * Runs on every state change that reports sharing; the MeetingModel instance is stored so
     * unregisterListeners knows whether an observer was added.
     */
    private void registerListeners() {
        UserModel.getInstance().addUserStateUpdateListener(userStateListener);
        observedMeetingModel = MeetingModel.getInstance();
        observedMeetingModel.addObserver(meetingObserver);
    }

    private void unregisterListeners() {
        UserModel.getInstance().removeUserStateUpdateListener(userStateListener);
        // The null check makes a second call, or a call before any registration, skip the meeting
        // observer.
        if (observedMeetingModel != null) {
            observedMeetingModel.deleteObserver(meetingObserver);
            observedMeetingModel = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removes this fragment's listeners from the model singletons so they stop calling into a
        // destroyed fragment.
        unregisterListeners();
        super.onDestroy();
    }

    @Override
    protected void bindViews(View v) {
        recvLayout = v.findViewById(R.id.vnc_recv_layout);
        closeButton = v.findViewById(R.id.vnc_close_button);
        switchButton = v.findViewById(R.id.vnc_switch_button);

        titleView = v.findViewById(R.id.vnc_title_textview);
        contentLayout = v.findViewById(R.id.rl_content);
        loadingLayout = v.findViewById(R.id.rl_loading);
        loadingImage = v.findViewById(R.id.iv_loading);
    }

    public void setFocusableState(boolean focusable) {
        switchButton.setFocusable(focusable);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vnc_switch_button) {
            switchDialog.show();
        } else if (v.getId() == R.id.vnc_close_button) {
            // When a virtual user is sharing, closing stops that receive. Otherwise the user in
            // the current receive bean gets state 0, and with no bean the click does nothing.
            if (VncRecvModel.getInstance().isVirtualUserVncDone()) {
                VncRecvModel.getInstance().stopRecvVirtualUserVnc();
            } else {
                VncShareBean bean = ShareBeanManager.getVncRecvBean();
                if (bean != null) {
                    VncRecvModel.getInstance().userVncState(bean.getUserId(), (byte) 0);
                }
            }
        }
    }

    // VNC surfaceView 回调
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The surface is handed over on every size or format change rather than in surfaceCreated,
        // which is empty.
        VncViewMP.getInstance().setView(surfaceView);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VncViewMP.getInstance().setView(null);
    }

    /**
     * VNC 状态监听器
     */
    private class VncStateListener implements VncRecvModel.VNCStateChangeListener {

        // VNC 状态更新的回调
        @Override
        public void vncStateChange(BaseUser user) {
            Log.d(TAG, "vncStateChange: " + user.isVncDone());
            // A false state leads to stopShareReceive; in both branches the close-button check
            // below runs afterwards.
            if (user.isVncDone()) {
                registerListeners();
                sharingUser = user;
                showLoading(true);
                String userNickName = BaseApplication.getContext().getString(R.string.hst_screen_sharing);
                titleView.setText(userNickName);
                // The black background covers the surface until vncViewMPNotify makes it
                // transparent.
                surfaceView.setBackgroundColor(Color.BLACK);
                recvModel.startRecvShareScreen(user.getUserID(), userNickName);

                recvModel.setShareScreenIsShowing();

                // Event 3 is sent for every layout except a fixed video layout.
                if (MeetingModel.getInstance().getIsFastenLayout() == true &&
                        MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.VIDEO_LAYOUT) {
                    // 固定为视频布局时不发送事件
                } else {
                    EventUtil.sendEvent(3, null);
                }

                BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
                // The analytics event name depends on whether the virtual user is the one sharing.
                if (vncVirtualUser == null || !vncVirtualUser.isVncDone()) {
                    UmsAgent.onEvent(HstApplication.getContext(), "Receive_sharing_screen");
                } else {
                    UmsAgent.onEvent(HstApplication.getContext(), "Receive_casting_screen");
                }
            } else {
                stopShareReceive();
            }
            BaseUser vncVirtualUser = UserModel.getInstance().getVncVirtualUser();
            // The close button shows only when this user and the virtual user are both sharing and
            // the local user is main speaker. If that last check fails, the method returns and
            // leaves the button as it was; every other case hides it.
            if (user.isVncDone() && vncVirtualUser != null && vncVirtualUser.isVncDone()) {
                if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                    return;
                }
                closeButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void vncViewMPNotify() {
            Log.d(TAG, "vncViewMPNotify: ");
            showLoading(false);
            // Clearing the black background lets the received frames on the surface be seen.
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * 停止接收VNC
     */
    private void stopShareReceive() {
        // Undoes registerListeners, then stops receiving; the layout step below runs only when the
        // local user is not sending its own screen.
        unregisterListeners();
        sharingUser = null;
        showLoading(false);
        recvModel.stopRecvShareScreen();

        if (!VncSendModel.getInstance().isVnc()) {
            // if user's mainSpeaker is not done, do not broadcast.
            if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
                MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_WHITEBOARD);
            } else {
                EventUtil.sendEvent(2, null);
            }
        }
    }

    /**
     * VNC 状态提示框
     */
    private void showLoading(boolean show) {

        // Guards calls made before initData has created the dialog.
        if (null == loadingDialog) {
            return;
        }
        if (show) {
            // show is skipped while the dialog is already up; dismiss below is called whatever the
            // state.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Both fields are assigned once, so register and unregister always pass the same instances.
     */
    private UserStateListener userStateListener = new UserStateListener();
    private MeetingObserver meetingObserver = new MeetingObserver();
    private MeetingModel observedMeetingModel;

    /**
     * 用户状态监听
     */
    private class UserStateListener extends UserHelper.UserStateUpdateListener {

        UserStateListener() {
            // The listener is built with ThreadMode.POSTING, and both branches below post their
            // work to the main thread before touching views.
            super(68, ThreadMode.POSTING);
        }

        @Override
        public void onUserStateUpdate(int type, BaseUser user, BaseUser[] affectList) {
            Log.d(TAG, "onUserStateUpdate: " + type);
            // Type 64 for the local user refreshes the close button. Any other type for the user
            // currently being received checks whether that share has ended.
            if (type == 64) {
                if (user.isLocalUser()) {
                    new Handler(Looper.getMainLooper())
                            .post(() -> updateCloseVisibility(user));
                }
            } else {
                if (sharingUser != null && sharingUser.getUserID() == user.getUserID()) {
                    HandlerUtils.postToMain(() -> checkVncEnded());
                }
            }
        }

        private void checkVncEnded() {
            VncShareBean vncBean = ShareBeanManager.getVncRecvBean();
            // Only acts when a receive bean still exists and the local user is not sending; the
            // bean is removed before stopShareReceive runs.
            if (vncBean != null && !VncSendModel.getInstance().isVnc()) {
                ShareBeanManager.removeVncRecvBean();
                stopShareReceive();
            }
        }

        /**
         * 更新关闭按钮的显示与隐藏
         */
        private void updateCloseVisibility(BaseUser localUser) {
            closeButton.setVisibility(
                    localUser.isMainSpeakerDone() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 主页面布局监听
     */
    private class MeetingObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            MeetingInfo info = (MeetingInfo) data;

            // 标准布局或培训布局，数据区为共享桌面且视频非全屏时
            if ((info.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                    || info.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT)
                    && info.dataActive == MeetingModel.DataActive.DATA_SHARE_SCREEN) {
                // Marking the share as showing is skipped while a video is full screen.
                if (!VideoModel.getInstance().hasVideoFullScreen()) {
                    recvModel.setShareScreenIsShowing();
                }
            }

            VideoModel.getInstance().hasVideoFullScreen();
        }
    }
}
