/*
 * Runs the meeting screen on a remote-driven device. It builds the share and video fragments, the
 * menu popup and the meeting dialogs, wires meeting, connection and user-state listeners, and
 * tears the room down on exit. onCreate runs setup in a fixed order: initViews, then initValues,
 * then initListeners, then a delayed layout reset. Remote keys pass through dispatchKeyEvent and
 * onKeyUp, which move focus between the video layout, the menu button and the share fragment, or
 * open the menu and quit dialogs. Both finish and onDestroy lead into quitRoom, and the isQuitRoom
 * flag keeps onDestroy from repeating it after finish.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.bluetooth.BluetoothHeadsetConnectionManager;
import com.drabefen.fmctv.dialog.CameraPreviewDialog;
import com.drabefen.fmctv.dialog.OkDialog;
import com.drabefen.fmctv.dialog.QuitRoomDialog;
import com.drabefen.fmctv.mediashare.MeetingShareFragment;
import com.drabefen.fmctv.mediashare.VideoFragment;
import com.drabefen.fmctv.model.MeetingStateManager;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.fmctv.popupwindow.FilesPopupWindow;
import com.drabefen.fmctv.popupwindow.MenuPopupWindow;
import com.drabefen.fmctv.receiver.USBStateReceiver;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.MainSpeakerDialog;
import com.drabefen.fmctv.view.RollCallDialog;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.manager.config.ConfigEntity;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.MeetingRoomNotify;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.renraDor.RenraDorNotify;
import com.drabefen.manager.share.VncSendModel;
import com.drabefen.manager.util.ScreenDeskUtil;
import com.drabefen.nativeapi.interfaces.AudioEnergy;
import com.drabefen.nativeapi.interfaces.UserManager;
import com.drabefen.nativeapi.interfaces.VideoDevice;
import com.wbtech.ums.UmsAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the menu button and for both OkDialog submit buttons. It is
 * also MeetingModel's init listener, so the menu can pop up once the meeting is ready.
 */
public class MeetingActivity extends BaseActivity implements View.OnClickListener, MeetingModel.IInitMeetingListener {

    private static final String TAG = "MeetingActivity";

    /**
     * Message code that asks the handler to show the menu popup. It is re-sent every 100 ms until
     * the window has a size and a token.
     */
    private static final int HANDLER_MENU_SHOW = 1;

    /**
     * Top-most container that receives the local camera view taken out of the video fragment;
     * quitRoom clears it.
     */
    private FrameLayout localVideoLayout;

    /**
     * Hidden whenever the menu popup opens, and used as the focus target when the remote moves
     * down or left out of the video layout.
     */
    public ImageButton meetingMenuButton;

    private FrameLayout meetingShareLayout;
    private FrameLayout meetingVideoLayout;

    // 点名对话框
    private RollCallDialog rollCallDialog;

    private MeetingRoomNotify meetingRoomNotify;
    private RenraDorNotify renraDorNotify;

    /**
     * Set before quitRoom runs from finish, or when a restored instance closes itself, so
     * onDestroy skips a second teardown.
     */
    private boolean isQuitRoom = false;

    private MenuPopupWindow menuPopupWindow;

    /**
     * 监听USB设备插拔
     */
    private USBStateReceiver usbStateReceiver;
    private OkDialog reconnectServerDialog = null;
    private QuitRoomDialog quitRoomDialog = null;
    private OkDialog kickedRoomDialog = null;
    private MainSpeakerDialog applyMainSpeakerDialog = null;
    private BluetoothHeadsetConnectionManager bluetoothHeadsetConnectionManager;

    /**
     * dispatchKeyEvent and onActivityResult call this directly, so both rely on initValues having
     * run.
     */
    public MeetingShareFragment shareFragment;
    private VideoFragment videoFragment;

    /**
     * Holds the activity only weakly, so queued delayed messages cannot keep a finished activity
     * alive. It is also given to the USB receiver to post device and storage changes.
     */
    private Handler handler = new MeetingActivityHandler(this);


    /**
     * Gives focus back to the video area when the menu closes; each path that opens the menu turns
     * that focus off first.
     */
    PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            if (videoFragment != null) {
                videoFragment.setVideoFocusable(true);
            }
        }
    };

    /**
     * When the video fragment has built the local view, moves it into localVideoLayout except in
     * audio-only meetings. A view may have only one parent, so removeView must run before addView
     * or Android throws IllegalStateException.
     */
    VideoFragment.VideoFragmentListener initCompleteListener = new VideoFragment.VideoFragmentListener() {
        @Override
        public void videoFragmentInitComplete(VideoScreenView localVideoView) {
            if (!MeetingModel.getInstance().isAudioMeeting()) {
                ViewGroup parent = (ViewGroup) localVideoView.getParent();
                if (parent != null) {
                    parent.removeView(localVideoView);
                }
                localVideoLayout.addView(localVideoView);
            }
        }
    };


    /**
     * Asks MeetingModel to reset its layout info 700 ms after setup, posted through the menu
     * button so it runs on the main thread.
     */
    private void firstEnterRefreshView() {
        meetingMenuButton.postDelayed(() -> MeetingModel.getInstance().resetLayoutInfo(), 700);
    }

    /**
     * Teardown runs before super.finish, and the finally block still closes the activity if a
     * release step throws. The flag is set first so onDestroy will not repeat quitRoom.
     */
    @Override
    public void finish() {
        try {
            isQuitRoom = true;
            quitRoom();
        } catch (Exception e) {
            Logger.error(TAG, e);
        } finally {
            super.finish();
        }
    }

    /**
     * Releases the meeting in this order: overlays, the pending reconnect timeout, uploads, local
     * views, all video, audio energy, the preview camera, the fragment's videos, the room, then
     * the notify objects and shared meeting state. Removing reconnectFailRunnable here stops a
     * queued timeout from calling finish again.
     */
    private void quitRoom() {
        if (rollCallDialog != null && rollCallDialog.isShowing()) {
            rollCallDialog.finishRollCall();
        }

        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            menuPopupWindow.dismiss();
        }
        handler.removeCallbacks(reconnectFailRunnable);
        if (shareFragment != null) {
            shareFragment.releaseUpload();
        }
        localVideoLayout.removeAllViews();
        // 关闭所有视频
        VideoController.getInstance(this).release();
        if (AudioEnergy.getInstance().isStart()) {
            AudioEnergy.getInstance().stopAudioEnergy();
        }
        // 关闭当前摄像头
        CameraDeviceController.getInstance().closePreviewCamera();
        if (videoFragment != null) {
            videoFragment.releaseVideos();
        }
        MeetingModel.getInstance().quitRoom();

        if (meetingRoomNotify != null) {
            meetingRoomNotify.releaseObj();
        }
        if (renraDorNotify != null) {
            renraDorNotify.releaseObj();
        }

        MeetingStateManager.getInstance().reset();
    }

    /**
     * When VNC sharing has sent the user to the desktop, brings this activity back to the front
     * and returns true; otherwise it does nothing and returns false. Callers use it before showing
     * the reconnect or kicked dialogs.
     */
    private boolean returnApp() {
        if (VncSendModel.getInstance().isVnc() && ScreenDeskUtil.isBackDesk) {
            ScreenDeskUtil.returnApp(MeetingActivity.this, MeetingActivity.class.getName());
            return true;
        }
        return false;
    }

    /**
     * Handles focus moves on key release before the share fragment may consume the event. The
     * three DPAD checks do not return, so the same event still reaches the share fragment and the
     * default dispatch. Back with no full-screen video opens the quit dialog; with a full-screen
     * video it falls through to onKeyUp, which leaves full screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //KeyEvent: KEYCODE_DPAD_DOWN (对应值为 20)
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_UP) {
            if (videoFragment.isLayoutFull() && videoFragment.hasLayoutFocus()) {
                meetingMenuButton.requestFocus();
            }
        }

        //KeyEvent: KEYCODE_DPAD_UP (对应值为 19)
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_UP) {
            if (meetingMenuButton.hasFocus()) {
                if (videoFragment.isPhotoInPhotoStyle()) {
                    videoFragment.resumeLayout();
                } else {
                    videoFragment.stopLayout();
                }
            }

        }

        //KeyEvent: KEYCODE_DPAD_LEFT (对应值为 21)
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT &&
                event.getAction() == KeyEvent.ACTION_UP) {
            if (videoFragment.isPhotoInPhotoStyle() && videoFragment.hasLayoutFocus()) {
                meetingMenuButton.requestFocus();
            }
        }

        // When the share fragment returns true, dispatch ends here, so neither the Back handling
        // below nor the default dispatch sees the event.
        if (shareFragment.handleKeyEvent(event)) {
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // A repeat count of 0 ignores auto-repeated Back; the case has no break and
                    // simply falls out of the switch.
                    if (event.getRepeatCount() == 0 && !VideoModel.getInstance().hasVideoFullScreen()) {
                        quitRoomDialog.show();
                        return true;
                    }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Must run after initViews and initValues, because every target here is created there;
     * onCreate keeps that order.
     */
    @Override
    protected void initListeners() {
        meetingMenuButton.setOnClickListener(this);
        kickedRoomDialog.setSubmitListener(this);
        reconnectServerDialog.setSubmitListener(this);
        MeetingModel.getInstance().setInitMeetingListener(this);
        MeetingModel.getInstance().addConnectStateListener(new MySimpleConnectStateListener());
        UserModel.getInstance().addUserStateUpdateListener(new MainSpeakListener());
        videoFragment.setListener(initCompleteListener);
        menuPopupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * Shows the menu 100 ms after the meeting is ready, through HANDLER_MENU_SHOW. When there is
     * no camera it also clears the remote and native camera device lists.
     */
    @Override
    public void initMeetingCompleted(MeetingModel.ProductType productType) {
        handler.sendEmptyMessageDelayed(HANDLER_MENU_SHOW, 100);

        if (!CameraDeviceController.getInstance().hasCamera()) {
            CameraDeviceController.getInstance().cleanRemoteCameraDevice();
            VideoDevice.getInstance().clearVideoDevice();
        }

    }

    /**
     * Creates the menu popup first because its more-dialog is handed to the video fragment. It
     * then commits the fragments, prepares the dialogs (the kicked dialog cannot be cancelled) and
     * saves the room id. It also creates the USB receiver and, on BLE-capable devices, a Bluetooth
     * headset manager; onDestroy releases both.
     */
    @Override
    protected void initValues() {
        // 禁止右滑关闭
        setSwipeBackEnable(false);
        menuPopupWindow = new MenuPopupWindow(this);
        CameraPreviewDialog cameraPreviewDialog = menuPopupWindow.getMoreDialog();

        meetingRoomNotify = new MeetingRoomNotify(new WeakReference<MeetingActivity>(this));
        renraDorNotify = new RenraDorNotify(this);

        videoFragment = new VideoFragment();
        videoFragment.setDialog(cameraPreviewDialog);
        shareFragment = new MeetingShareFragment();
        turnToFragment(R.id.meeting_share_layout, shareFragment);
        turnToFragment(R.id.meeting_video_layout, videoFragment);
        rollCallDialog = new RollCallDialog(this);

        kickedRoomDialog = new OkDialog(this);
        kickedRoomDialog.setCancelable(false);
        kickedRoomDialog.setTopImage(getResources().getDrawable(R.drawable.dialog_top_image_error));
        quitRoomDialog = new QuitRoomDialog(this);

        reconnectServerDialog = new OkDialog(this);
        applyMainSpeakerDialog = new MainSpeakerDialog(this);
        reconnectServerDialog.setMessage(R.string.reconnecting_server_dialog);
        reconnectServerDialog.setTopImage(getResources().getDrawable(R.drawable.dialog_top_image_waiting));


        saveRoomIDToSharePreference();

        // Only warns when the device reports no cameras; the meeting still starts.
        if (Camera.getNumberOfCameras() <= 0) {
            ToastUtils.showShort(this, getString(R.string.global_has_no_camera));
        }

        usbStateReceiver = new USBStateReceiver(handler);
        IntentFilter intentFilter = usbStateReceiver.getIntentFilter();
        registerReceiver(usbStateReceiver, intentFilter);

        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothHeadsetConnectionManager = new BluetoothHeadsetConnectionManager(this);
            Logger.info(TAG, "bluetooth feature supported");
        }

    }


    /**
     * Marks the stored video config valid only when it already belongs to the current meeting id.
     * Otherwise it stores the new id and marks the config invalid. For example, stored 1001 with
     * current 1001 keeps the id and sets isConfigValid to true, while stored 1001 with current
     * 2002 writes 2002 and sets it to false.
     */
    private void saveRoomIDToSharePreference() {
        String configName = "android_video_config";
        ConfigEntity config = ConfigService.loadConfig(configName, this);
        boolean isConfigValid;
        Logger.debug(TAG, "save : " + config.roomID + " get : " + MeetingModel.getInstance().getMeetingId());
        if (config.roomID == MeetingModel.getInstance().getMeetingId()) {
            isConfigValid = true;
        } else {
            config.roomID = MeetingModel.getInstance().getMeetingId();
            isConfigValid = false;
        }
        config.isConfigValid = isConfigValid;
        Logger.debug(TAG, "isConfigValid : " + config.isConfigValid);
        // Saves under the same name that was loaded, after the id and flag were changed on the
        // loaded entity.
        ConfigService.saveConfig(configName, this);
    }


    /**
     * Finds the containers that initValues and turnToFragment use, so it has to run first.
     */
    @Override
    protected void initViews() {
        meetingMenuButton = (ImageButton) findViewById(R.id.meeting_menu_button);

        meetingShareLayout = (FrameLayout) findViewById(R.id.meeting_share_layout);
        meetingVideoLayout = (FrameLayout) findViewById(R.id.meeting_video_layout);
        localVideoLayout = (FrameLayout) findViewById(R.id.local_video_layout);


        //设置local_video_layout在最上层
        localVideoLayout.bringToFront();

    }


    /**
     * Passes every result on to the share fragment without filtering by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both OkDialogs share the submit id, so the handler checks which one is showing: the kicked
     * dialog leaves the meeting, while the reconnect dialog only closes. Opening the menu hides
     * the button and takes focus from the share and video areas, the same as onKeyUp and the
     * handler's menu path.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_submit_button:
                if (kickedRoomDialog != null && kickedRoomDialog.isShowing()) {
                    kickedRoomDialog.dismiss();
                    finish();
                }
                if (reconnectServerDialog != null && reconnectServerDialog.isShowing()) {
                    reconnectServerDialog.dismiss();
                }
                break;
            case R.id.meeting_menu_button:
                meetingMenuButton.setVisibility(View.GONE);
                shareFragment.setFocusable(false);
                menuPopupWindow.showMenu();
                videoFragment.setVideoFocusable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Removes fragment state saved by the support library before super.onCreate, so old fragments
     * are not restored. A recreated activity does not rebuild the meeting: it marks itself quit
     * and calls super.finish directly, which skips quitRoom.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Logger.info(TAG, "remove all fragment savedInstanceState");
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);

        if (savedInstanceState == null) {
            initViews();
            initValues();
            initListeners();
            firstEnterRefreshView();
        } else {
            Logger.info(TAG, "MeetingActivity onCreate savedInstanceState is not null, quit room");
            isQuitRoom = true;
            super.finish();
        }
    }

    /**
     * Tears down only if finish has not already done so, then unregisters the USB receiver and
     * sets it to null so unregisterReceiver runs once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isQuitRoom) {
            quitRoom();
        }
        if (usbStateReceiver != null) {
            unregisterReceiver(usbStateReceiver);
            usbStateReceiver = null;
        }
        if (bluetoothHeadsetConnectionManager != null) {
            bluetoothHeadsetConnectionManager.release();
        }
    }

    /**
     * The Menu key opens the menu when it is hidden. Back or Escape while a video is full screen
     * broadcasts the end of full screen and consumes the key, even when no full-screen info is
     * found.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //菜单未显示时按菜单键显示菜单
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && menuPopupWindow != null && !menuPopupWindow.isShowing()) {
            menuPopupWindow.showMenu();
            videoFragment.setVideoFocusable(false);
            meetingMenuButton.setVisibility(View.GONE);
            shareFragment.setFocusable(false);
            return true;

        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) && VideoModel.getInstance().hasVideoFullScreen()) {
            VideoInfo fullVideoInfo = VideoModel.getInstance().getFullScreenVideoInfo();
            if (fullVideoInfo != null) {
                VideoModel.getInstance().broadcastVideoFullScreen(fullVideoInfo, false);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    /**
     * Leaves the meeting when the native user manager or its local user is missing, before any
     * analytics resume is recorded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (UserManager.getInstance() == null || UserManager.getInstance().getLocalUser() == null) {
            finish();
            return;
        }
        UmsAgent.onResume(this);
    }

    /**
     * Reopens the last camera, which onStop closed. If any screen view shows the same user id as
     * the local view's video, the local view is reset; with several matches it is reset once per
     * match.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CameraDeviceController.getInstance().openLastCamera(this);
        VideoScreenView localVideoView = VideoController.getInstance(this).getLocalScreenView();
        if (localVideoView != null) {
            VideoInfo info = localVideoView.getVideoInfo();
            if (info != null) {
                ArrayList<VideoScreenView> videoViews = VideoController.getInstance(this).getScreenViews();
                if (videoViews != null && videoViews.size() > 0) {
                    for (VideoScreenView mItem : videoViews) {
                        VideoInfo mInfo = mItem.getVideoInfo();
                        if (mInfo != null && mInfo.getVideoUser() != null && info.getVideoUser() != null) {
                            if (mInfo.getVideoUser().getUserID() == info.getVideoUser().getUserID()) {
                                localVideoView.resetVideo();
                            }
                        }
                    }
                }
            }
        }
        // While any of these dialogs is up, the menu button gives up focus so focus does not stay
        // on it behind the dialog.
        if ((applyMainSpeakerDialog != null && applyMainSpeakerDialog.isShowing())
                || (kickedRoomDialog != null && kickedRoomDialog.isShowing())
                || (quitRoomDialog != null && quitRoomDialog.isShowing())
                || (reconnectServerDialog != null && reconnectServerDialog.isShowing())) {
            if (meetingMenuButton != null) {
                meetingMenuButton.clearFocus();
            }
        }
    }

    /**
     * Releases the camera while the activity is hidden and closes the menu and the reconnect
     * dialog; a posted reconnect timeout stays queued.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CameraDeviceController.getInstance().closeCamera();
        if (menuPopupWindow != null && menuPopupWindow.isShowing()) {
            menuPopupWindow.dismiss();
        }
        if (reconnectServerDialog != null && reconnectServerDialog.isShowing()) {
            reconnectServerDialog.dismiss();
        }
    }


    /**
     * commit is asynchronous, so the fragment's views do not exist yet when setContentView hands
     * it the container. The instanceof branches act on the videoFragment and shareFragment fields,
     * so those fields must already hold displayFragment when this is called.
     */
    private void turnToFragment(int contianerId, Fragment displayFragment) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(contianerId, displayFragment);
        transaction.commit();

        if (displayFragment instanceof VideoFragment) {
            videoFragment.setContentView(meetingVideoLayout);
        }

        if (displayFragment instanceof MeetingShareFragment) {
            shareFragment.setContentView(meetingShareLayout);
        }

    }


    /**
     * Static, holding a weak reference, so queued messages do not hold the activity; messages that
     * arrive after it has been collected are dropped.
     */
    private static class MeetingActivityHandler extends Handler {
        private WeakReference<MeetingActivity> activity;

        MeetingActivityHandler(MeetingActivity pActivity) {
            activity = new WeakReference<>(pActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MeetingActivity meetingActivity = activity.get();
            if (meetingActivity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MENU_SHOW:
                    View decorView = meetingActivity.getWindow().getDecorView();
                    // Waits until the decor view is laid out and attached, because a popup shown
                    // without a window token would fail; otherwise it retries every 100 ms.
                    if (decorView != null && decorView.getWidth() > 0 && decorView.getHeight() > 0 &&
                            decorView.getWindowToken() != null) {
                        meetingActivity.menuPopupWindow.showMenu();
                        meetingActivity.videoFragment.setVideoFocusable(false);
                        meetingActivity.meetingMenuButton.setVisibility(View.GONE);
                        meetingActivity.shareFragment.setFocusable(false);
                        // Clears any duplicate menu messages queued in the meantime.
                        meetingActivity.handler.removeMessages(HANDLER_MENU_SHOW);
                    } else {
                        meetingActivity.handler.sendEmptyMessageDelayed(HANDLER_MENU_SHOW, 100);
                    }
                    break;
                // USB 状态变化消息
                case USBStateReceiver.MSG_DEVICES_CHANGED:
                case USBStateReceiver.MSG_STORAGE_CHANGED:
                    FilesPopupWindow filesPopupWindow = meetingActivity.menuPopupWindow.getFilesPopupWindow();
                    if (filesPopupWindow != null) {
                        if (msg.what == USBStateReceiver.MSG_DEVICES_CHANGED) {
                            filesPopupWindow.refreshDevicesIfShowing();
                        } else if (msg.what == USBStateReceiver.MSG_STORAGE_CHANGED) {
                            filesPopupWindow.onStorageChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posted 60000 ms (60 s) after reconnecting starts. If RECONNECTED has not removed it by then,
     * the activity finishes and the dialog closes.
     */
    Runnable reconnectFailRunnable = () -> {
        finish();
        if (reconnectServerDialog != null && reconnectServerDialog.isShowing()) {
            reconnectServerDialog.dismiss();
        }
    };

    /**
     * Every callback except onUserKicked ignores events once the activity is finishing or
     * destroyed.
     */
    private class MySimpleConnectStateListener implements MeetingModel.IConnectStateListener {

        @Override
        public void onRoomClosed(int reason) {
            if (MeetingActivity.this.isFinishing() || MeetingActivity.this.isDestroyed()) {
                return;
            }
            // Stops an active upload before telling the user the room closed.
            if (UploadFileModel.getInstance().isStart()) {
                UploadFileModel.getInstance().cancel(true);
            }

            showKickedRoomDialog(getString(R.string.meeting_room_closed));
        }

        @Override
        public void onSessionStateChanged(MeetingModel.SessionState sessionState, long userId) {
            if (MeetingActivity.this.isFinishing() || MeetingActivity.this.isDestroyed()) {
                return;
            }
            // Any state other than RECONNECTED or RECONNECTING is treated as a timeout and shows
            // the kicked dialog with the timeout message.
            if (sessionState == MeetingModel.SessionState.RECONNECTED) {
                if (reconnectServerDialog != null && reconnectServerDialog.isShowing()) {
                    reconnectServerDialog.dismiss();
                }
                handler.removeCallbacks(reconnectFailRunnable);
                ToastUtils.showShort(MeetingActivity.this, getString(R.string.reconnected_server_dialog));
            } else if (sessionState == MeetingModel.SessionState.RECONNECTING) {
                // Only the first RECONNECTING starts the timeout; repeats while the dialog is
                // visible post no further runnable.
                if (!reconnectServerDialog.isShowing()) {
                    returnApp();
                    reconnectServerDialog.show();
                    handler.postDelayed(reconnectFailRunnable, 60000);
                }
            } else {
                showKickedRoomDialog(getString(R.string.roomlist_timeout_prompt));
            }
        }

        @Override
        public void onUserKicked(long userId) {
            if (UploadFileModel.getInstance().isStart()) {
                ToastUtils.showShort(MeetingActivity.this, getString(R.string.lost_speaker_cancel_share));
                UploadFileModel.getInstance().cancel(true);
            }
            // Builds the message from two strings placed around the nickname of the given user id.
            showKickedRoomDialog(getString(R.string.meeting_kicked) +
                    UserModel.getInstance().getUserById(userId).getNickName() + getString(R.string.meeting_kicked_room));
        }


    }

    /**
     * Brings the app back from the VNC desktop first. If the dialog is already showing, the new
     * message is dropped and the first one stays.
     */
    private void showKickedRoomDialog(String message) {
        returnApp();
        if (kickedRoomDialog != null && !kickedRoomDialog.isShowing()) {
            kickedRoomDialog.setMessage(message);
            kickedRoomDialog.show();
        }
    }

    /**
     * Picks the prompt by share type; any value other than deskTop or document gets the
     * share_wb_request_main text.
     */
    public void showApplyMainDialog(String shareType) {
        switch (shareType) {
            case "deskTop":
                applyMainSpeakerDialog.setMessageRes(R.string.share_desk_request_main);
                break;
            case "document":
                applyMainSpeakerDialog.setMessageRes(R.string.share_file_request_main);
                break;
            default:
                applyMainSpeakerDialog.setMessageRes(R.string.share_wb_request_main);
                break;
        }

        applyMainSpeakerDialog.show();
    }

    /**
     * Uses one fixed prompt and reuses the same dialog instance, replacing any message set by
     * showApplyMainDialog.
     */
    public void showMoreApplyMainDialog() {
        applyMainSpeakerDialog.setMessageRes(R.string.more_request_main);
        applyMainSpeakerDialog.show();
    }

    public void showQuitRoomDialog() {
        quitRoomDialog.show();
    }

    /**
     * Uses the has-message background when the global flag is set or any state is pending, and the
     * plain background otherwise.
     */
    public void updateMsgIcon() {
        if (MeetingStateManager.getInstance().isGlobalFlag() || MeetingStateManager.getInstance().hasStates()) {
            meetingMenuButton.setBackgroundResource(R.drawable.menu_button_open_has_msg_drawable);
        } else {
            meetingMenuButton.setBackgroundResource(R.drawable.menu_button_open_drawable);
        }
    }

    /**
     * Registered with UserModel in initListeners and delivered on the main thread.
     */
    private class MainSpeakListener extends UserHelper.UserStateUpdateListener {

        MainSpeakListener() {
            super(64,
                    UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        /**
         * Ignores which user changed and the state type; any delivered update closes a showing
         * apply dialog.
         */
        @Override
        public void onUserStateUpdate(int stateType, BaseUser user, BaseUser[] users) {
            if (applyMainSpeakerDialog != null && applyMainSpeakerDialog.isShowing()) {
                applyMainSpeakerDialog.dismiss();
            }
        }
    }
}
