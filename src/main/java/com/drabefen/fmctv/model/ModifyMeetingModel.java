/*
 * Backs the rename-meeting screen. The constructor reads the room from the "modify_meeting" extra
 * and fills the name field with the cursor at the end. Each text change toggles the submit button.
 * submitRoomName sends the room id with the new name; on success the server's returned room goes
 * back to the caller as "meeting_info" with RESULT_OK and the screen closes. On failure the screen
 * stays open and shows a message.
 */
package com.drabefen.fmctv.model;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqRoomInfo;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.util.NetUtils;

public class ModifyMeetingModel {

    public interface ModifyMeetingView {
        void setMeetingNameEditText(String name);

        void setSubmitButtonEnable(boolean enable);

        void setMeetingNameEditTextSelectionEnd();

        void showToast(String msg);

        void startLoading();

        void stopLoading();

        void finishActivity();

        void setFinishResult(int resultCode, Intent data);
    }

    /**
     * 会议信息
     */
    private ResRoomInfo roomInfo;
    private Activity activity;
    private ModifyMeetingView view;

    public ModifyMeetingModel(Activity activity, ModifyMeetingView view) {
        this.activity = activity;
        this.view = view;
        loadRoomInfo();
    }

    /**
     * 读取会议信息
     */
    private void loadRoomInfo() {
        // The extra must be present: roomInfo is used on the next line without a null check.
        roomInfo = (ResRoomInfo) activity.getIntent().getSerializableExtra("modify_meeting");
        String roomName = roomInfo.getRoomName();
        view.setMeetingNameEditText(roomName);
        view.setMeetingNameEditTextSelectionEnd();
        // This first check does not trim, but onNameChanged does. A stored name of "  " therefore
        // enables submit on load and disables it after any edit.
        view.setSubmitButtonEnable(!TextUtils.isEmpty(roomName) && roomName.length() > 0);
    }

    /**
     * The name is sent exactly as given, untrimmed. The only gate on content is the submit
     * button's enabled state.
     */
    public void submitRoomName(String roomName) {
        if (!NetUtils.isNetworkAvailable()) {
            view.showToast(activity.getString(R.string.global_network_disable));
            return;
        }
        view.startLoading();
        ReqRoomInfo reqRoomInfo = new ReqRoomInfo();
        reqRoomInfo.setRoomId(roomInfo.getRoomId());
        reqRoomInfo.setRoomName(roomName);
        new HttpRequest().modifyRoom(new BaseHttpRequest.HttpResult() {
            @Override
            public void onSuccess(String method, String result) {
                view.stopLoading();
                view.showToast(activity.getString(R.string.activity_modify_succeed));
                // The room returned to the caller is parsed from the server response, not rebuilt
                // from the local request.
                ResRoomInfo tempRoomInfo = new Gson().fromJson(result, ResRoomInfo.class);
                Intent intent = new Intent();
                intent.putExtra("meeting_info", tempRoomInfo);
                //设置回调返回值
                view.setFinishResult(Activity.RESULT_OK, intent);
                view.finishActivity();
            }

            @Override
            public void onFailure(String method, int errorCode, String msg) {
                view.stopLoading();
                // An empty message becomes the generic modify-failed text. No error code closes
                // the screen here.
                if (TextUtils.isEmpty(msg)) {
                    view.showToast(activity.getString(R.string.activity_modify_failed));
                } else {
                    view.showToast(msg);
                }
            }
        }, reqRoomInfo);
    }

    public void onNameChanged(String text) {
        // 如果会议名字为空就不可以点击提交按钮
        view.setSubmitButtonEnable(!TextUtils.isEmpty(text) && text.trim().length() > 0);
    }

}
