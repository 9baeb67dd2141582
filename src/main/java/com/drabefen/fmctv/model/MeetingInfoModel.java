/*
 * Drives the meeting details screen: it shows the room name, a greeting with the invitation code,
 * the code's expiry and a QR code for the room's invite URL, and it lets the user join, rename or
 * delete the meeting or renew the invite code. The room comes from the launching intent, and each
 * successful room query replaces it; onResume starts that query. Joining goes through the
 * StartupRoomManager singleton, whose callbacks arrive in sessionListener. Those callbacks update
 * the state and isBackClicked fields that onKeyDown reads to decide whether Back cancels. The
 * password and rename screens report back through onActivityResult.
 */
package com.drabefen.fmctv.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.InputPasswordActivity;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.activity.ModifyMeetingActivity;
import com.drabefen.fmctv.fsutils.ChannelUtils;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.receiver.ScreencapReceiver;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.QrCodeEncoder;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.DeleteMeetingDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ResInviteInfo;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.util.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MeetingInfoModel {

    /**
     * Receives join progress from StartupRoomManager. Each callback that ends an attempt (create
     * failure, session closed, action result, user cancel) sets isBackClicked, so a later Back
     * press no longer sends a cancel. The listener is registered in init, onResume and
     * startMeeting.
     */
    private StartupRoomManager.StartupListener sessionListener = new StartupRoomManager.StartupListener() {
        @Override
        public void onTimeout() {
            // Only logs: the loading indicator and isBackClicked are left as they are.
            Logger.info(TAG, "onTimeout()");
        }

        @Override
        public void onSessionCreateFailed() {
            Logger.info(TAG, "onSessionCreateFailed()");
            isBackClicked = true;
            view.stopLoading();
            view.showToast(activity.getString(R.string.join_activity_session_fail));
        }

        @Override
        public void inputRoomPassword(boolean passwordError) {
            Logger.info(TAG, "inputRoomPassword() password:" + passwordError);
            Intent intent = new Intent(activity, InputPasswordActivity.class);
            view.join2ActivityForResult(intent, REQUEST_FOR_INPUT_PASSWORD);
            view.stopLoading();
        }

        @Override
        public void onNeedUpdate(boolean mustUpdate, String version, String[] urls) {
            Logger.info(TAG, "onNeedUpdate() isMustUpdate:" + mustUpdate + " version:" + version);
        }

        @Override
        public void onState(int stateID) {
            // The stored state is what onKeyDown compares against 5. For example, after state 3
            // Back cancels, and after state 6 it does not.
            Logger.info(TAG, "onState() state:" + stateID);
            state = stateID;
            view.setLoadingMsg(ProgressStrings.getProgressText(activity, stateID));
        }

        @Override
        public void onActionResult(int result) {
            Logger.info(TAG, "onActionResult() result:" + result);
            isBackClicked = true;
            if (result == 0) {
                Intent intent = new Intent(activity, MeetingActivity.class);
                view.join2Activity(intent);
                view.finishActivity();
            } else {
                view.showToast(ErrorMessages.getErrorMessage(activity, result));
            }
            view.stopLoading();
        }

        @Override
        public boolean isInterfaceActive() {
            // Lets the startup manager ask the hosting view whether its interface is active.
            return view.isInterfaceActive();
        }

        @Override
        public void onSessionClosed() {
            Logger.info(TAG, "onSessionClosed()");
            isBackClicked = true;
            view.stopLoading();
            view.showToast(activity.getString(R.string.join_activity_session_fail));
        }

        @Override
        public void onUserCancel() {
            Logger.info(TAG, "onUserCancel()");
            isBackClicked = true;
            view.stopLoading();
        }
    };

    private static final String TAG = "MeetingInfoModel";

    /**
     * 进入输入密码界面
     */
    private static final int REQUEST_FOR_INPUT_PASSWORD = 1001;
    /**
     * 更新会议信息
     */
    private static final int REQUEST_FOR_UPDATE_MEETING_INFO = 1000;

    /**
     * Stays true until the window first gains focus, when onFocusChanged moves focus to the join
     * button. While it is true, a successful room query also makes the content layout visible.
     */
    private boolean isFirstEnter = true;
    /**
     * 点击返回后不在执行其他操作
     */
    private boolean isBackClicked = true;

    /**
     * 会议室信息
     */
    private ResRoomInfo roomInfo;
    /**
     * 用于判断是否连接，以及在哪一步取消
     */
    private int state = 0;

    /**
     * 删除会议的对话框
     */
    private DeleteMeetingDialog meetingNameDialog;
    private final Activity activity;
    private final MeetingInfoView view;

    /**
     * Screen operations the model calls, including from HTTP and startup callbacks.
     */
    public interface MeetingInfoView {
        void updateMeetingName(String name);

        void hideQRCodeView();

        void updateMeetingInfo(String info);

        void updateCodeExpires(String expires);

        void updateQRCode(Bitmap qrBitmap);

        void setContentLinearLayoutVisibility(int visibility);

        void showToast(String msg);

        void startLoading();

        void setLoadingMsg(String msg);

        void stopLoading();

        void finishActivity();

        void joinButtonFocus();

        void join2Activity(Intent intent);

        void join2ActivityForResult(Intent intent, int requestCode);

        boolean isInterfaceActive();

        int getScanQRCodeTipWidth();
    }

    public MeetingInfoModel(Activity activity, MeetingInfoView view) {
        this.activity = activity;
        this.view = view;
        // The launching intent must carry a serializable "roomInfo" extra, because init reads the
        // room name from it straight away.
        roomInfo = (ResRoomInfo) activity.getIntent().getSerializableExtra("roomInfo");
        init();
    }

    /**
     * 将邀请信息的时间格式化
     *
     * @param inviteInfo 邀请信息
     */
    private String buildExpiresText(ResInviteInfo inviteInfo) {
        // new Date(long) treats getExpires as milliseconds since the epoch. The date is printed as
        // yyyy-MM-dd HH:mm:ss in the device's default time zone, on the line after the validity
        // label.
        return activity.getString(R.string.activity_meeting_info_invite_code_valid_period) +
                '\n' + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(inviteInfo.getExpires()));
    }

    /**
     * 构建邀请信息
     *
     * @param inviteInfo 邀请信息
     */
    private String buildInviteText(ResInviteInfo inviteInfo) {
        // Returns the literal "Unknown" when no user is signed in. Otherwise it builds four lines:
        // the greeting, the user's display name followed by the invite phrase, the meeting name,
        // and the invitation code.
        CurrentUserInfo currentUserInfo = UserInfoManager.getInstance().getCurrentUserInfo();
        if (currentUserInfo == null) {
            return "Unknown";
        }
        return activity.getString(R.string.activity_meeting_info_hi) + '\n' + currentUserInfo.getDisplayName()
                + activity.getString(R.string.activity_meeting_info_invite_you) + '\n' +
                activity.getString(R.string.activity_meeting_info_meeting_name) + ' ' + roomInfo.getRoomName() +
                '\n' + activity.getString(R.string.activity_meeting_info_invitation_code) + ' ' + inviteInfo.getInviteCode();
    }

    private void init() {
        view.updateMeetingName(roomInfo.getRoomName());
        // The delete dialog is built once, with the room name at that moment. onActivityResult
        // later updates its tip text after a rename.
        meetingNameDialog = new DeleteMeetingDialog(activity, roomInfo.getRoomName(), this);
        StartupRoomManager.getInstance().setCallback(sessionListener);

        // On the neutral channel the QR area is hidden. updateMeetingViews still builds a bitmap
        // and passes it to the view.
        if (ChannelUtils.getChannel() == ChannelUtils.Channel.NEUTRAL) {
            view.hideQRCodeView();
        }

    }

    /**
     * 根据会议id更新邀请码、邀请码有效期、二维码
     *
     * @param roomsId 会议id
     */
    private void queryRoomInfo(int roomsId){
        // Unlike the public actions, this network failure is shown through ToastUtils, not through
        // the view.
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(activity, R.string.global_network_disable);
            return;
        }

        if (view != null) {
            view.setLoadingMsg(activity.getString(R.string.activity_meeting_info_updating_meeting_info));
            view.startLoading();
        }

        new HttpRequest().queryRoomInfo(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String method, String result) {
                // The parsed response replaces roomInfo, so later rename, delete, invite and join
                // calls use the refreshed room id and data.
                roomInfo = new Gson().fromJson(result, ResRoomInfo.class);
                updateMeetingViews(roomInfo);

                if (view != null) {
                    view.stopLoading();

                    // Content is made visible only if the window has not yet gained focus. If
                    // focus arrives before the first query finishes, this branch is skipped.
                    if (isFirstEnter) {
                        view.setContentLinearLayoutVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(String method, int errorCode, String msg) {
                if (view == null){
                    return;
                }
                view.stopLoading();
                // An empty message or error code -47 is replaced by the generic request-failed
                // text. Code -1 also closes the screen. updateInviteCode and deleteMeeting handle
                // failures the same way.
                if (TextUtils.isEmpty(msg) || errorCode == BaseHttpRequest.ERROR_NET){
                    msg = activity.getString(R.string.global_request_failed);
                }
                view.showToast(msg);
                if (errorCode == -1){
                    view.finishActivity();
                }
            }
        }, roomsId);
    }

    private void updateMeetingViews(ResRoomInfo roomInfo) {
        // Returns early without touching any view when no invite has user right 2. The name,
        // invite text, expiry and QR then keep their earlier values.
        if (roomInfo == null || view == null){
            return;
        }
        //绘制二维码
        ResInviteInfo inviteInfo = findValidInvite(roomInfo);
        //没有二维码直接返回
        if (inviteInfo == null) {
            return;
        }
        view.updateMeetingName(roomInfo.getRoomName());

        String info = buildInviteText(inviteInfo);
        view.updateMeetingInfo(info);

        String expires = buildExpiresText(inviteInfo);
        view.updateCodeExpires(expires);

        // The QR is square and 24 larger than the tip width the view reports. For example, a width
        // of 300 gives a 324 by 324 bitmap.
        int qrCodeSize = view.getScanQRCodeTipWidth() + 24;
        Bitmap qrcodeBitmap = QrCodeEncoder.createQrBitmap(roomInfo.getAttendInviteURL(),
                qrCodeSize, qrCodeSize);

        // If encoding fails and returns null, the previous QR image stays on screen.
        if (qrcodeBitmap != null) {
            view.updateQRCode(qrcodeBitmap);
        }
    }

    /**
     * 查找权限为2的邀请信息，没有则返回null
     */
    private ResInviteInfo findValidInvite(ResRoomInfo roomInfo) {
        // Scans in list order and returns the first invite with user right 2. A null or empty
        // list, or no match, gives null.
        ResInviteInfo inviteInfo = null;
        ArrayList<ResInviteInfo> list = roomInfo.getInviteList();
        if (null != list && list.size() > 0) {
            for (int n = 0; n < list.size(); ++n) {
                ResInviteInfo info = list.get(n);
                if (info.getUserRight() == 2) {
                    inviteInfo = info;
                    break;
                }
            }
        }
        return inviteInfo;
    }

    /**
     * Asks the server for a new invite code for this room, passing 2 and 7 as the other two
     * arguments. On success it shows a toast and reloads the room, so the new code, expiry and QR
     * are displayed.
     */
    public void updateInviteCode() {
        if (!NetUtils.isNetworkAvailable()) {
            view.showToast(activity.getString(R.string.global_network_disable));
            return;
        }

        view.startLoading();
        view.setLoadingMsg(activity.getString(R.string.activity_meeting_info_updating_invite_code));

        // On success the loading indicator is left running. The follow-up queryRoomInfo shows its
        // own message and stops it when that request completes.
        new HttpRequest().updateInviteCode(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String method, String result) {
                view.showToast(activity.getString(R.string.activity_meeting_info_success_updated_invite_code));
                queryRoomInfo(roomInfo.getRoomId());
            }

            @Override
            public void onFailure(String method, int errorCode, String msg) {
                view.stopLoading();
                if (TextUtils.isEmpty(msg) || errorCode == BaseHttpRequest.ERROR_NET){
                    msg = activity.getString(R.string.global_request_failed);
                }
                view.showToast(msg);
                if (errorCode == -1){
                    view.finishActivity();
                }
            }
        }, roomInfo.getRoomId(), 2, 7);
    }

    /**
     * Handles the two request codes this model starts: 1000 from the rename screen and 1001 from
     * the password screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_FOR_UPDATE_MEETING_INFO && resultCode == Activity.RESULT_OK && data != null) {
            ResRoomInfo tempRoomInfo = (ResRoomInfo) data.getSerializableExtra("meeting_info");

            // Only the room data and the name-related views change here. The invite text and QR
            // keep their values until the next room query.
            if (tempRoomInfo != null){
                roomInfo = tempRoomInfo;
                //更新界面上会议名字
                view.updateMeetingName(tempRoomInfo.getRoomName());
                meetingNameDialog.setTipText(tempRoomInfo.getRoomName());
            }
        }

        // A confirmed password closes this screen. The join itself continues in the startup
        // manager.
        if (requestCode == REQUEST_FOR_INPUT_PASSWORD && resultCode == Activity.RESULT_OK) {
            view.finishActivity();
        }
    }

    public void onFocusChanged(boolean hasFocus){
        // Acts only on the first focus gain. Later gains do nothing because isFirstEnter stays
        // false.
        if (hasFocus && isFirstEnter) {
            if (null != view){
                view.joinButtonFocus();
                isFirstEnter = false;
            }
        }
    }

    /**
     * 如果点返回键在加入会议的过程中，就发送取消，否则不处理
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape are consumed only when they cancel a join; otherwise default back
        // handling applies. Cancel is sent at most once per join attempt.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果是第0步到第五步之间，就可以点击返回
            if (state <= 5 && !isBackClicked) {
                isBackClicked = true;
                StartupRoomManager.getInstance().cancelStartup();
                return true;
            }
        }
        return false;
    }

    /**
     * 修改会议信息
     */
    public void modifyMeeting() {
        // Sends the current room as "modify_meeting", the extra ModifyMeetingModel reads. The
        // edited room comes back as "meeting_info" under request code 1000.
        Intent intent = new Intent(activity, ModifyMeetingActivity.class);
        intent.putExtra("modify_meeting", roomInfo);
        view.join2ActivityForResult(intent, REQUEST_FOR_UPDATE_MEETING_INFO);
    }

    /**
     * 显示对话框
     */
    public void showNameDialog(){
        // Shows the dialog built in init; it was created with this model as an argument.
        meetingNameDialog.show();
    }

    /**
     * 加入会议
     */
    public void startMeeting() {
        // 先判断网络是否可达，不可达则不进行后续操作
        if (!NetUtils.isNetworkAvailable()) {
            view.showToast(activity.getString(R.string.global_network_disable));
            return;
        }

        // 如果当前已在录屏状态，则不进行加入会议的操作
        if (ScreencapReceiver.isDeviceRecording()) {
            return;
        }

        // Clearing isBackClicked before the startup call lets Back cancel from the very first
        // reported state.
        view.startLoading();
        isBackClicked = false;

        int inRoomID = roomInfo.getRoomId();
        // The stored login name and password are sent with the room id.
        String name = AppSettings.getLoginUsername(activity);
        String passwd = AppSettings.getLoginPassword(activity);
        // Registers this screen's listener again right before starting, so this join's callbacks
        // arrive here.
        StartupRoomManager.getInstance().setCallback(sessionListener);
        StartupRoomManager.getInstance().startupWithCredentials(inRoomID, name, passwd);
    }

    /**
     * 删除会议
     */
    public void deleteMeeting() {
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(activity, R.string.global_network_disable);
            return;
        }

        view.startLoading();

        // On success the activity is closed directly, and no result is set for the caller.
        new HttpRequest().deleteRoom(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String method, String result) {
                view.stopLoading();
                view.showToast(activity.getString(R.string.activity_meeting_info_delete_meeting_success));
                activity.finish();
            }

            @Override
            public void onFailure(String method, int errorCode, String msg) {
                view.stopLoading();
                if (TextUtils.isEmpty(msg) || errorCode == BaseHttpRequest.ERROR_NET){
                    msg = activity.getString(R.string.global_request_failed);
                }
                view.showToast(msg);
                if (errorCode == -1){
                    view.finishActivity();
                }
            }
        }, roomInfo.getRoomId());
    }

    /**
     * Re-registers the listener and refreshes the room only when it has a positive id. A room with
     * id 0 or less is never queried.
     */
    public void onResume(){
        StartupRoomManager.getInstance().setCallback(sessionListener);
        if (roomInfo != null && roomInfo.getRoomId() > 0) {
            queryRoomInfo(roomInfo.getRoomId());
        }
    }

    public void onDestroy(){
        // Drops this model's reference to the startup listener.
        sessionListener = null;
    }
}
