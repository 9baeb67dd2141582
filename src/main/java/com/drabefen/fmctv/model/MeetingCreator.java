/*
 * Drives the create-meeting screen through a MeetingCreatorView. On construction it prefills a
 * meeting name made from the signed-in user's display name, a fixed string and a random
 * three-digit suffix, capped at 64 characters. createRoom checks the network, shows loading and
 * sends a room request with fixed settings. On success it opens MeetingInfoActivity with the
 * parsed room and closes the current screen; on failure it shows a toast.
 */
package com.drabefen.fmctv.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingInfoActivity;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqRoomInfo;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.util.NetUtils;

import java.util.Locale;

public class MeetingCreator {

    private MeetingCreatorView view;
    private Context context;

    public interface MeetingCreatorView {
        void changeCreatedMeetingButtonEnable(boolean enable);

        void setMeetingNameInput(String text);

        void setMeetingNameEditTextSelection2End();

        void join2Activity(Intent intent);

        void finishActivity();

        void createButtonRequestFocus();

        void showToast(String text);

        void startLoading();

        void stopLoading();
    }

    public MeetingCreator(Context context, MeetingCreatorView view) {

        this.view = view;

        this.context = context;

        prefillMeetingName();

    }

    private void prefillMeetingName() {
        CurrentUserInfo currentUserInfo = UserInfoManager.getInstance().getCurrentUserInfo();

        // With no user or no display name, the field stays as it is and the button state is not
        // updated.
        if (null == currentUserInfo
                || TextUtils.isEmpty(currentUserInfo.getDisplayName())) {
            return;
        }

        String displayName = currentUserInfo.getDisplayName();

        // Math.random() * 1000 truncates to 0..999 and is padded to three digits, e.g. 7 becomes
        // 007.
        String randSuffix = String.format(Locale.CHINA, "%03d",
                (int) (Math.random() * 1000));

        String meetingName = displayName
                + context.getString(R.string.activity_created_the_meeting)
                + randSuffix;

        int allowedLen = 64;
        if (meetingName.length() > allowedLen) {
            // subLen keeps as much of the display name as fits in 64 characters alongside the
            // three-character ellipsis and the fixed tail. Example: a 70-character name and a
            // 10-character tail make 80, so subLen = 61 - 10 = 51, giving 51 + 3 + 10 = 64.
            int subLen = (allowedLen - 3) - (meetingName.length() - displayName.length());
            meetingName = displayName.substring(0, subLen) + "···"
                    + displayName.substring(displayName.length())
                    + context.getString(R.string.activity_created_the_meeting)
                    + randSuffix;
        }

        view.setMeetingNameInput(meetingName);
        // The prefilled name decides whether the create button is enabled, and focus then moves to
        // it.
        updateCreateButton(meetingName);
        view.createButtonRequestFocus();
    }

    private ReqRoomInfo buildRoomRequest(String roomName) {
        ReqRoomInfo roomInfo = new ReqRoomInfo();
        // Fixed request values: at most 30 users, verify mode "3" and chair password flag "0".
        roomInfo.setMaxUserCount(30);
        roomInfo.setVerifyMode(String.valueOf(3));
        roomInfo.setIfChairPwd("0");
        roomInfo.setRoomName(roomName);
        return roomInfo;
    }

    public void createRoom(String roomName) {
        // With no network only a toast is shown; no loading indicator or request starts.
        if (!NetUtils.isNetworkAvailable()) {
            view.showToast(context.getString(R.string.global_network_disable));
            return;
        }
        view.startLoading();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.createRoom(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String tag, String message) {

                view.stopLoading();
                // The success toast is shown before the reply is parsed, so a reply that parses to
                // null shows both toasts.
                view.showToast(
                        context.getString(R.string.activity_created_succeed_created));

                // Gson returns null for an empty body, which the branch below handles.
                ResRoomInfo resRoomInfo = new Gson().fromJson(message, ResRoomInfo.class);
                if (null == resRoomInfo) {
                    view.stopLoading();
                    view.showToast(
                            context.getString(R.string.activity_created_failed_created));
                    return;
                }

                Intent intent = new Intent(context, MeetingInfoActivity.class);

                // The parsed room is passed to MeetingInfoActivity under the key roomInfo.
                intent.putExtra("roomInfo",
                        resRoomInfo);

                view.join2Activity(intent);

                view.finishActivity();

            }

            @Override
            public void onFailure(String tag, int errorType, String message) {

                view.stopLoading();
                view.showToast(
                        context.getString(R.string.activity_created_failed_created));

            }
        }, buildRoomRequest(roomName));

    }


    public void moveCursorToEnd(boolean isFinish) {

        if (isFinish) {
            view.setMeetingNameEditTextSelection2End();
        }

    }

    /**
     * Enabled only when the name has a non-whitespace character: "  " disables the button, " a "
     * enables it.
     */
    public void updateCreateButton(String meetingName) {

        // Control whether the creation button is enabled
        boolean enable = !TextUtils.isEmpty(meetingName)
                && meetingName.trim().length() > 0;

        view.changeCreatedMeetingButtonEnable(enable);

    }

    public void focusCreateButton(boolean hasFocus) {

        if (hasFocus) {
            view.createButtonRequestFocus();
        }

    }
}
