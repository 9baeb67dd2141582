/*
 * Shows the meeting's toolbar as a popup and keeps its buttons in step with the local user's role,
 * devices and request state. The constructor inflates the layout, then setupContent binds the
 * buttons, attachActivity applies role and device limits and creates the child popups and preview
 * dialog, and initViews wires the listeners. That order is required: initViews uses the chat popup
 * that attachActivity creates. Clicks become model requests or open child popups, while
 * UserStateListener turns user-state updates into icon changes, enabled states and toasts. The
 * flags speechApplying, mainSpeakApplying, shareStopPending and tipsEnabled carry what happened
 * earlier into the handling of later updates and clicks.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.dialog.CameraPreviewDialog;
import com.drabefen.fmctv.model.MeetingStateManager;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.AudioModel;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.NetUtils;
import com.wbtech.ums.UmsAgent;

public class MenuPopupWindow extends BasePopupWindow implements View.OnClickListener, View.OnKeyListener, ChatPopupWindow.ChatScrollListener {
    /**
     * Bound in setupContent from the inflated layout. Each one later gets this popup as its click
     * and key listener.
     */
    private Button meeting_menu_close_btn;
    private Button meeting_menu_audio_btn;
    private Button meeting_menu_camera_btn;
    private Button meeting_menu_users_btn;
    private Button meeting_menu_chat_btn;
    private Button meeting_menu_speaker_btn;
    private Button meeting_menu_share_btn;
    private Button meeting_menu_layout_btn;
    private Button meeting_menu_more_btn;

    /**
     * Child popups are created once in attachActivity and reused on every show. Each is opened
     * from its toolbar button, and dismiss closes all of them.
     */
    private ChatPopupWindow chatPopupWindow;
    private UserListPopupWindow usersPopupWindow;
    private FilesPopupWindow filesPopupWindow;
    private LayoutPopupWindow layoutPopupWindow;
    private MorePopupWindow morePopupWindow;

    /**
     * This one preview dialog is handed to morePopupWindow and moved to that popup's offsets on
     * each click of the more button.
     */
    private CameraPreviewDialog moreDialog;

    //界面关闭共享
    private boolean shareStopPending = false;
    //用户申请发言
    private boolean speechApplying = false;
    //用户申请讲课
    private boolean mainSpeakApplying = false;
    //Toast提示
    private boolean tipsEnabled = true;
    /**
     * Posts the delayed enableTips call that turns toasts back on 50 ms after the local user's own
     * main-speaker request is granted. A no-argument Handler uses the looper of the thread that
     * constructs the popup.
     */
    private Handler handler = new Handler();


    public MenuPopupWindow(Activity activity) {
        View root = LayoutInflater.from(activity)
                .inflate(R.layout.popupwindow_menu, null);
        setContentView(root);

        setupContent(root);
        attachActivity(activity);
        initViews();
    }

    /**
     * Moves the dialog window to the given offsets. The START|BOTTOM gravity written into params
     * is the one setAttributes applies last, so x counts from the left edge and y from the bottom
     * edge.
     */
    private void setWindowPosition(Dialog dialog, int popupwindow_optimize_location_x, int popupwindow_optimize_location_y) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.x = popupwindow_optimize_location_x;
        params.y = popupwindow_optimize_location_y;
        params.gravity = Gravity.START | Gravity.BOTTOM;
        window.setAttributes(params);
    }


    @Override
    protected void initViews() {
        // All nine buttons send clicks and keys here, so onClick dispatches on view id and onKey
        // watches the menu key on whichever button has focus.
        meeting_menu_close_btn.setOnClickListener(this);
        meeting_menu_audio_btn.setOnClickListener(this);
        meeting_menu_camera_btn.setOnClickListener(this);
        meeting_menu_users_btn.setOnClickListener(this);
        meeting_menu_chat_btn.setOnClickListener(this);
        meeting_menu_speaker_btn.setOnClickListener(this);
        meeting_menu_share_btn.setOnClickListener(this);
        meeting_menu_layout_btn.setOnClickListener(this);
        meeting_menu_more_btn.setOnClickListener(this);

        meeting_menu_close_btn.setOnKeyListener(this);
        meeting_menu_audio_btn.setOnKeyListener(this);
        meeting_menu_camera_btn.setOnKeyListener(this);
        meeting_menu_users_btn.setOnKeyListener(this);
        meeting_menu_chat_btn.setOnKeyListener(this);
        meeting_menu_speaker_btn.setOnKeyListener(this);
        meeting_menu_share_btn.setOnKeyListener(this);
        meeting_menu_layout_btn.setOnKeyListener(this);
        meeting_menu_more_btn.setOnKeyListener(this);

        // Chat scroll callbacks reach onNeedScroll, which refreshes the chat icon. The user-state
        // listener registered next drives every other icon, enabled-state and toast change in this
        // class.
        chatPopupWindow.setScrollListener(this);

        //设置根据数据监听更改菜单
        UserModel.getInstance().addUserStateUpdateListener(new UserStateListener());


    }

    @Override
    protected void attachActivity(Activity activity) {
        // Stored first because the child popups below and all later handlers use it. dismiss,
        // onNeedScroll and the state handlers cast it to MeetingActivity, so it must be one.
        this.activity = activity;
        // The camera button starts visible only if at least one camera is reported. An audio-only
        // meeting then hides it and the layout button either way.
        meeting_menu_camera_btn.setVisibility(Camera.getNumberOfCameras() > 0 ? View.VISIBLE : View.GONE);
        if (MeetingModel.getInstance().isAudioMeeting()) {
            meeting_menu_camera_btn.setVisibility(View.GONE);
            meeting_menu_layout_btn.setVisibility(View.GONE);
        }

        // 通过用户的角色，设置可用按钮。Listener禁用相应按钮。
        BaseUser baseUser = UserModel.getInstance().getLocalUser();
        // Listeners lose the audio, camera, speaker, share and layout buttons, while users, chat,
        // more and close stay usable. A null local user leaves every button enabled.
        if (baseUser != null && baseUser.isListener()) {
            meeting_menu_audio_btn.setEnabled(false);
            meeting_menu_camera_btn.setEnabled(false);
            meeting_menu_speaker_btn.setEnabled(false);
            meeting_menu_share_btn.setEnabled(false);
            meeting_menu_layout_btn.setEnabled(false);
        }
        // attender 不可开启摄像头
        if (baseUser != null && baseUser.isAttender()) {
            // Attenders start with the camera disabled. handleMainSpeakerState or
            // updateCameraEnabled can enable it again later.
            meeting_menu_camera_btn.setEnabled(false);
        }

        // Sized to its content and given the popup animation style.
        setupPopup(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, R.style.PopupAnimation);

        chatPopupWindow = new ChatPopupWindow(activity);
        usersPopupWindow = new UserListPopupWindow(activity);
        filesPopupWindow = new FilesPopupWindow(activity);
        layoutPopupWindow = new LayoutPopupWindow(activity);
        morePopupWindow = new MorePopupWindow(activity);

        moreDialog = new CameraPreviewDialog(activity);
        // The more popup and dismiss refer to the same dialog instance.
        morePopupWindow.setCameraPreview(moreDialog);
    }

    @Override
    protected void setupContent(View container) {
        // Every id must exist in the layout, or the later calls on these fields fail with a
        // NullPointerException.
        meeting_menu_close_btn = (Button) container.findViewById(R.id.menu_close_button);
        meeting_menu_audio_btn = (Button) container.findViewById(R.id.menu_audio_button);
        meeting_menu_camera_btn = (Button) container.findViewById(R.id.menu_camera_button);
        meeting_menu_users_btn = (Button) container.findViewById(R.id.menu_users_button);
        meeting_menu_chat_btn = (Button) container.findViewById(R.id.menu_chat_button);
        meeting_menu_speaker_btn = (Button) container.findViewById(R.id.menu_speaker_button);
        meeting_menu_share_btn = (Button) container.findViewById(R.id.menu_share_button);
        meeting_menu_layout_btn = (Button) container.findViewById(R.id.menu_layout_button);
        meeting_menu_more_btn = (Button) container.findViewById(R.id.menu_more_button);
    }

    @Override
    public void dismiss() {
        // After the base dismiss, the meeting activity's menu button is shown again and its share
        // fragment made focusable. Then every child popup and the preview dialog are closed, so no
        // sub-window stays open without the toolbar.
        super.dismiss();
        ((MeetingActivity) activity).meetingMenuButton.setVisibility(View.VISIBLE);
        ((MeetingActivity) activity).shareFragment.setFocusable(true);
        //dismiss关闭所有窗口。
        chatPopupWindow.dismiss();
        usersPopupWindow.destroy();
        filesPopupWindow.closeWindow();
        layoutPopupWindow.dismiss();
        morePopupWindow.dismissPopup();
        moreDialog.dismiss();
    }

    /**
     * 显示PopupWindow，计算位置后显示。
     */
    public void showMenu() {
        // The offsets are dimension resources truncated to whole pixels. They are measured from
        // the bottom-start corner of the decor view, matching the START|BOTTOM gravity.
        int popupwindow_optimize_location_x = (int) activity.getResources().getDimension(R.dimen.popwindow_menu_location_x);
        int popupwindow_optimize_location_y = (int) activity.getResources().getDimension(R.dimen.popwindow_menu_location_y);
        showAtLocation(getDecorView(),
                Gravity.START | Gravity.BOTTOM, popupwindow_optimize_location_x, popupwindow_optimize_location_y);
    }

    @Override
    public void onNeedScroll() {
        // The chat icon shows its badge while the global new-message flag is true. The activity's
        // own icon is refreshed afterwards, unless no activity is attached.
        setMessageIcon(MeetingStateManager.getInstance().isGlobalFlag());
        if (activity == null)
            return;
        ((MeetingActivity) activity).updateMsgIcon();
    }

    public CameraPreviewDialog getMoreDialog() {
        return moreDialog;
    }

    public FilesPopupWindow getFilesPopupWindow() {
        return filesPopupWindow;
    }

    /**
     * Every update first passes through handleMessageUpdate, which tracks pending requests from
     * any user. Only updates about the local user go on to the speech, video, main-speaker or
     * camera handlers.
     */
    private class UserStateListener extends UserHelper.UserStateUpdateListener {

        UserStateListener() {
            super(8308, UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        /**
         * For types 64 and 16 it mirrors a user's pending requests into MeetingStateManager and,
         * when the local user is main speaker, toasts a new request. Type 4 clears that user's
         * entry, and any other type leaves the shared state as it is.
         */
        private void handleMessageUpdate(int userState, BaseUser user) {
            BaseUser localUser;

            switch (userState) {
                case 64:
                case 16:
                    localUser = UserModel.getInstance().getLocalUser();
                    // Without a local user, nothing is stored and no icon is refreshed for this
                    // update.
                    if (localUser == null) {
                        return;
                    }

                    //远端用户申请发言权限
                    boolean mainSpeakRequest = user.isMainSpeakerWait();
                    boolean speechRequest = user.isSpeechWait();
                    BaseUser requestUser = user;
                    Logger.info("noticeManagerRequest", "mainSpeakerWait:" + mainSpeakRequest + "\tspeechWait:" + speechRequest
                            + "\tupdateType:" + userState);
                    //如果只是远端用户停止申请，本地需要将此状态同步。
                    if (!mainSpeakRequest && !speechRequest) {
                        // With neither request flag set, the user's entry is cleared, which covers
                        // a withdrawn request.
                        MeetingStateManager.getInstance().updateState(user.getUserID(), mainSpeakRequest, speechRequest);
                    } else {
                        // 讲课者收到相应申请的提示。
                        if (localUser.isMainSpeakerDone()) {
                            // Only a local main speaker is told of requests. checkFirstFlag is
                            // asked first, so a user with both requests pending gets the
                            // main-speak toast and the speech check is skipped for this update.
                            if (MeetingStateManager.getInstance().checkFirstFlag(requestUser.getUserID(), mainSpeakRequest)) {
                                ToastUtils.showShort(activity, activity.getResources().getString(R.string.menu_users_mainspeak_request_tip, requestUser.getNickName()));
                            } else if (MeetingStateManager.getInstance().checkSecondFlag(requestUser.getUserID(), speechRequest)) {
                                ToastUtils.showShort(activity, activity.getResources().getString(R.string.menu_users_speech_request_tip, requestUser.getNickName()));
                            }
                        }
                        // The local user's own requests are never stored, so the users badge
                        // reflects other users' requests only.
                        if (user.getUserID() != localUser.getUserID()) {
                            MeetingStateManager.getInstance().setState(user.getUserID(), mainSpeakRequest, speechRequest);
                        }

                    }
                    // The users icon shows its badge while any stored request remains.
                    updateUsersIcon();
                    if (activity == null)
                        return;
                    ((MeetingActivity) activity).updateMsgIcon();
                    break;
                // A departing user has both request flags cleared, so a stale request does not
                // keep the users badge lit.
                case 4:
                    //用户退出
                    MeetingStateManager.getInstance().updateState(user.getUserID(), false, false);
                    updateUsersIcon();
                    if (activity == null)
                        return;
                    ((MeetingActivity) activity).updateMsgIcon();
                    break;
            }
        }

        /**
         * The toast is chosen before speechApplying changes, because the give-up message depends
         * on the previous state. For example, waiting (speechApplying true) followed by an update
         * with neither flag set shows the give-up toast and then resets the flag.
         */
        void handleSpeechState(BaseUser user) {
            boolean speechAvailable = user.isSpeechDone();
            boolean speechWaitable = user.isSpeechWait();
            if (tipsEnabled) {
                if (speechAvailable) {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_mike_opened));
                } else if (speechWaitable) {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_waiting_speak));
                } else if (speechApplying) {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_give_up_speak));
                } else {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_mike_closed));
                }
            }
            // speechApplying stays true only while a speech request waits. The audio icon shows
            // open, pending or idle to match.
            if (speechAvailable) {
                speechApplying = false;
                meeting_menu_audio_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_speak_open, 0, 0);
            } else if (speechWaitable) {
                speechApplying = true;
                meeting_menu_audio_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_speak_apply, 0, 0);
            } else {
                speechApplying = false;
                meeting_menu_audio_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_speak_drawable, 0, 0);
            }
        }

        /**
         * The camera icon always follows the video flag. The toast is skipped while tips are off,
         * or when the local user has no camera.
         */
        void handleVideoState(BaseUser user) {
            boolean videoAvailable = user.isVideoDone();
            if (videoAvailable) {
                meeting_menu_camera_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_video_open, 0, 0);
            } else {
                meeting_menu_camera_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_video_drawable, 0, 0);
            }
            //开启/关闭摄像头时弹出Toast提示
            if (!tipsEnabled) {
                return;
            }
            if (user.isLocalUser() && CameraDeviceController.getInstance().getNumberOfCameras() < 1) {
                return;
            }
            if (videoAvailable) {
                ToastUtils.showShort(activity, activity.getString(R.string.meeting_camera_opened));
            } else {
                ToastUtils.showShort(activity, activity.getString(R.string.meeting_camera_closed));
            }
        }

        /**
         * Unlike the speech and video handlers, these toasts do not check tipsEnabled. Gaining the
         * role enables the camera button; losing or withdrawing it disables the camera unless the
         * user is chair.
         */
        void handleMainSpeakerState(BaseUser user) {
            if (user.isMainSpeakerDone()) {
                meeting_menu_camera_btn.setEnabled(true);
                meeting_menu_speaker_btn.setText(activity.getString(R.string.cancel_main_speak));
                ToastUtils.showShort(activity, activity.getString(R.string.meeting_become_speaker));
            } else if (user.isMainSpeakerWait()) {
                meeting_menu_speaker_btn.setText(activity.getString(R.string.cancel_main_speak));
                ToastUtils.showShort(activity, activity.getString(R.string.meeting_waiting_speak));
            } else {
                if (!user.isChair()) {
                    meeting_menu_camera_btn.setEnabled(false);
                }
                meeting_menu_speaker_btn.setText(activity.getString(R.string.request_main_speak));
                // mainSpeakApplying still holds the previous state here, which tells a withdrawn
                // request apart from a lost role.
                if (mainSpeakApplying) {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_cancel_apply_speak));
                } else {
                    ToastUtils.showShort(activity, activity.getString(R.string.meeting_cancel_speaker));
                }
            }

            //踢下讲课权限时，停止上传。Toast提示。
            if (!UserModel.getInstance().getLocalUser().isMainSpeakerDone()
                    && UploadFileModel.getInstance().isStart()) {
                // A running upload is cancelled once the local user no longer holds the role.
                // shareStopPending, set when the user gave the role up from the speaker button,
                // suppresses the lost-role toast once and is then reset.
                UploadFileModel.getInstance().cancel(true);
                if (shareStopPending) {
                    shareStopPending = false;
                } else {
                    ToastUtils.showShort(activity, activity.getString(R.string.lost_speaker_cancel_share));
                }

            }
            if (user.isMainSpeakerDone()) {
                // When the user's own request is granted, tips are switched off and back on 50 ms
                // later. Speech or video updates arriving in that window therefore show no toast.
                if (mainSpeakApplying) {
                    //自己申请讲课
                    tipsEnabled = false;
                    handler.postDelayed(() -> enableTips(), 50);
                }
                mainSpeakApplying = false;
                meeting_menu_speaker_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_host_open, 0, 0);
            } else if (user.isMainSpeakerWait()) {
                mainSpeakApplying = true;
                meeting_menu_speaker_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_host_apply, 0, 0);
            } else {
                // Leaving the role also clears shareStopPending, so the suppression cannot carry
                // over to a later loss of the role.
                mainSpeakApplying = false;
                shareStopPending = false;
                meeting_menu_speaker_btn.setCompoundDrawablesWithIntrinsicBounds(
                        0, R.drawable.menu_host_drawable, 0, 0);
            }
        }

        /**
         * handleMessageUpdate runs before the local-user check, so other users' requests still
         * update the users badge.
         */
        @Override
        public void onUserStateUpdate(int userState, BaseUser user, BaseUser[] users) {
            handleMessageUpdate(userState, user);

            if (!user.isLocalUser()) {
                return;
            }

            // Types 64, 16 and 32 each go to their own handler. Any other type re-evaluates only
            // the camera button.
            switch (userState) {
                case 64:
                    handleMainSpeakerState(user);
                    break;
                case 16:
                    handleSpeechState(user);
                    break;
                case 32:
                    handleVideoState(user);
                    break;
                default:
                    // 其他状态更新时，刷新摄像头按钮
                    updateCameraEnabled(user);
                    break;
            }
        }

        /**
         * Chairs always get the camera enabled, and users with no main-speaker state lose it.
         * Anyone else keeps the current enabled state.
         */
        private void updateCameraEnabled(BaseUser user) {
            if (user.isChair()) {
                //主持人
                meeting_menu_camera_btn.setEnabled(true);
            } else if (user.isMainSpeakerNone()) {
                //非讲课者
                meeting_menu_camera_btn.setEnabled(false);
            }
        }

        private void enableTips() {
            tipsEnabled = true;
        }
    }

    /**
     * Swaps the chat button's top drawable between the badge and plain versions.
     */
    private void setMessageIcon(boolean hasNewMsg) {
        if (hasNewMsg) {
            meeting_menu_chat_btn.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.menu_has_message_drawable, 0, 0);
        } else {
            meeting_menu_chat_btn.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.menu_message_drawable, 0, 0);
        }
    }

    /**
     * Shows the badge while MeetingStateManager holds any pending request, and the plain icon
     * otherwise. It is called after each change to that state.
     */
    private void updateUsersIcon() {
        if (MeetingStateManager.getInstance().hasStates()) {
            meeting_menu_users_btn.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.menu_user_msg_drawable, 0, 0);
        } else {
            meeting_menu_users_btn.setCompoundDrawablesWithIntrinsicBounds(
                    0, R.drawable.menu_user_drawable, 0, 0);
        }
    }

    /**
     * Sends the named toolbar event through UmsAgent, with the attached activity as context.
     */
    private void reportToolbarEvent(String name) {
        UmsAgent.onEvent(activity, name);
    }

    @Override
    public void onClick(View v) {

        //网络判断
        if (!NetUtils.isNetworkAvailable()) {
            switch (v.getId()) {
                case R.id.menu_audio_button:
                case R.id.menu_speaker_button:
                case R.id.menu_camera_button:
                    ToastUtils.showShort(activity, R.string.global_network_disable);
                    return;
            }
        }
        // The speaker branch checks this value for null before reading the user's role.
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        switch (v.getId()) {
            // 关闭PopupWindow
            case R.id.menu_close_button:
                dismiss();
                break;
            // 发言：申请、结束发言
            case R.id.menu_audio_button:
                reportToolbarEvent("toolbar_audio");
                AudioModel.getInstance().broadcastAudio(localUser);
                break;
            // 摄像头：开启、关闭摄像头
            case R.id.menu_camera_button:
                reportToolbarEvent("toolbar_video");
                VideoModel.getInstance().broadcastVideoByUser(localUser);
                break;
            // 用户列表
            case R.id.menu_users_button:
                reportToolbarEvent("toolbar_attendees");
                usersPopupWindow.showAtAnchor(v);
                break;
            // 文本聊天
            case R.id.menu_chat_button:
                reportToolbarEvent("toolbar_chat");
                chatPopupWindow.showAtAnchor(v);
                // The global flag is cleared before onNeedScroll reads it, so opening chat removes
                // the badge from both the chat icon and the activity's icon.
                MeetingStateManager.getInstance().setGlobalFlag(false);
                onNeedScroll();
                break;
            // 讲课：申请、结束讲课
            case R.id.menu_speaker_button:
                reportToolbarEvent("toolbar_present");
                // A current main speaker clicking here is giving the role up. Full-screen video is
                // turned off first, and shareStopPending is set so the upload cancel in
                // handleMainSpeakerState shows no lost-role toast. Event 9 is sent before the
                // request toggle.
                if (localUser != null && localUser
                        .isMainSpeakerDone()) {
                    if (VideoModel.getInstance().hasVideoFullScreen()) {
                        //取消全屏视频
                        VideoInfo fullScreenVideoInfo = VideoModel.getInstance().getFullScreenVideoInfo();
                        VideoModel.getInstance().broadcastVideoFullScreen(fullScreenVideoInfo, false);
                    }
                    shareStopPending = true;
                    EventUtil.sendEvent(9, null);
                }
                UserModel.getInstance().requestOrGiveUpLocalMainSpeaker();
                break;
            // 共享文件
            case R.id.menu_share_button:
                reportToolbarEvent("toolbar_share");
                filesPopupWindow.showAtAnchor(v);
                break;
            // 布局管理
            case R.id.menu_layout_button:
                reportToolbarEvent("toolbar_layout");
                layoutPopupWindow.showAtAnchor(v);
                break;
            // 更多功能布局
            case R.id.menu_more_button:
                morePopupWindow.showAtAnchor(v);
                // The dialog is placed at the more popup's offsets, which are read after that
                // popup has been shown.
                setWindowPosition(moreDialog, morePopupWindow.getXOffset(), morePopupWindow.getYOffset());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a menu-key release while the menu is showing dismisses it and consumes the event.
        // Key-down events and other keys return false, so normal focus and click handling
        // continue.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (isShowing()) {
                    dismiss();
                    return true;
                }
            }
        }
        return false;
    }
}
