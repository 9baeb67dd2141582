/*
 * Lets a user enter a meeting number and nickname, then runs a chain of configuration steps off
 * the UI thread and hands the room start-up to StartupRoomManager. The join click checks the
 * network and fields, saves the inputs to SharedPreferences, shows the loading dialog and calls
 * enterRoom. JoinProcessCallback reacts to the config-center result by picking the public, new
 * private or old private flow; the first two are ProcessController chains of tagged tasks ending
 * in startupUnregisteredRoom. StartupRoomManager reports back through startupRoomCallback,
 * registered in onResume, which updates the dialog text, shows the password form or opens
 * MeetingActivity. The loading dialog is shared by every flow, and back or escape while it shows
 * cancels start-up.
 */
package com.drabefen.fmctv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.fsutils.UpdateManager;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.StartupRoomManager;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.http.AnalyticHttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.PreRoomInfo;
import com.drabefen.manager.Process.ProcessController;
import com.drabefen.manager.Process.ProcessTask;
import com.drabefen.manager.model.ConfigChannelModel;
import com.drabefen.manager.model.EntranceConfigModel;
import com.drabefen.manager.model.ThreadPoolManager;
import com.drabefen.manager.model.configCenter.ConfigCenterCallBack;
import com.drabefen.manager.model.configCenter.ConfigModel;
import com.drabefen.manager.model.configCenter.ConfigNetRequestDto;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.InputUtils;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.manager.util.StringUtils;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.wbtech.ums.UmsAgent;

public class JoinActivity extends BaseActivity implements DialogInterface.OnKeyListener,
        View.OnClickListener {

    /**
     * Used both as the log tag and as the name of the SharedPreferences file that saveInputInfo
     * and getInputInfo read and write.
     */
    private static final String TAG = "JoinActivity";

    /**
     * 记录上次输入的与会议号, 方便以后输入
     */
    private static final String SP_MEETING_NUM = "SP_MEETING_NUM";

    /**
     * 记录上次输入的昵称, 方便以后输入
     */
    private static final String SP_NICKNAME = "SP_NICKNAME";

    private EditText edtMeetingNum;
    private EditText edtNickname;
    private EditText edtMeetingPassword;
    private Button btnJoinMeeting;
    private Button btnSubmitPassword;
    private LinearLayout llMeetingNumForm;
    private LinearLayout llMeetingPassword;
    private LinearLayout rootLinearLayout;

    private StartupRoomManager startupRoomManager;
    private LoadingDialog loadingDialog;

    /**
     * Last state passed to onState; onKey only lets the user cancel while this is below 5.
     */
    private int startupState;

    /**
     * 记录输入与会密码的次数
     */
    private int inputPasswdCount = 0;

    /**
     * Set from the isPassword flag of inputRoomPassword and passed unchanged to
     * startupAfterPasswordInput when the password is submitted.
     */
    private boolean frontVerify = false;

    /**
     * Shared by both buttons through initListeners; it dispatches on the view id and logs a
     * UmsAgent event before acting.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.btn_join_meeting:
                    UmsAgent.onEvent(JoinActivity.this, "join_join");
                    InputUtils.hideSoftInput(JoinActivity.this, v);
                    dealJoinMeeting();
                    break;
                case R.id.btn_submit_password:
                    UmsAgent.onEvent(JoinActivity.this, "meeting_passwd_join");
                    submitPassword();
                    break;
                default:
                    break;
            }
        }
    };
    private View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        // 会议号和昵称的输入框获得焦点, 光标移动到末尾
        switch (v.getId()) {
            case R.id.edt_meeting_num:
                // A selection index equal to the length puts the caret after the last character,
                // e.g. "12345" gives index 5.
                edtMeetingNum.setSelection(edtMeetingNum.getText().toString().length());
                break;
            case R.id.edt_nickname:
                edtNickname.setSelection(edtNickname.getText().toString().length());
                break;
            default:
                break;
        }
    };

    /**
     * Attached to all three input fields, so every edit in any of them re-evaluates both buttons
     * through changeBtnStatus.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable edt) {

            // The watcher is shared by all three fields; only the nickname is cleaned.
            if (edt == edtNickname.getText() && StringUtils.containsEmoji(edt.toString())) {// 包含emoji  去除
                // setText fires this watcher again; the nested pass strips again only if the
                // cleaned text still holds emoji, then updates the buttons.
                String noEmoji = StringUtils.deleteEmojiChars(edt.toString());
                edtNickname.setText(noEmoji);
                // setText moves the caret, so it is put back at the end of the cleaned nickname.
                UiHelper.setSelection2End(edtNickname);
            }
            changeBtnStatus();
        }
    };

    private void changeBtnStatus() {

        // Join is enabled only when the number is non-empty and the nickname is non-empty, not all
        // spaces and emoji-free; for example a nickname of "   " disables it.
        boolean flag = edtMeetingNum.length() >= 1;
        flag = flag && edtNickname.length() >= 1;
        flag = flag && !StringUtils.isAllSpace(edtNickname.getText().toString());
        flag = flag && !StringUtils.containsEmoji(edtNickname.getText().toString());

        btnJoinMeeting.setEnabled(flag);
        // Focusability follows the enabled state, so a disabled button cannot take focus.
        btnJoinMeeting.setFocusable(flag);

        // The submit button needs only one character of password.
        boolean passwordFlag = edtMeetingPassword.length() >= 1;
        btnSubmitPassword.setEnabled(passwordFlag);
        btnSubmitPassword.setFocusable(passwordFlag);

    }

    /**
     * 点击加入会议按钮后的逻辑处理
     */
    private void dealJoinMeeting() {

        // Network is checked first, so no toast about empty fields appears while offline.
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(this, R.string.global_network_disable);
            return;
        }

        String meetingNum = edtMeetingNum.getText().toString();
        String nickName = edtNickname.getText().toString();
        // Each empty field stops the join with its own toast, checked in the order meeting number,
        // then nickname.
        if (TextUtils.isEmpty(meetingNum)){
            ToastUtils.showShort(this, getString(R.string.meeting_num_null));
            return;
        }

        if (TextUtils.isEmpty(nickName)){
            ToastUtils.showShort(this, getString(R.string.nickname_null));
            return;
        }

        // This text is replaced by ProgressStrings text once onState starts reporting while the
        // dialog is showing.
        loadingDialog.setTips(getString(R.string.update_checking_update));
        loadingDialog.show();
        // 保存输入的参数, 便于下次进入时直接使用
        saveInputInfo(SP_MEETING_NUM, edtMeetingNum.getText().toString());
        // Both values are written before any network step, so initEdtValue restores them even if
        // this join later fails.
        saveInputInfo(SP_NICKNAME, edtNickname.getText().toString());

        // enterRoom runs on a ThreadPoolManager thread, so this click handler returns at once with
        // the dialog showing.
        ThreadPoolManager.getInstance().execute(this::enterRoom);
    }

    /**
     * Receives results from every chain in this class and dispatches on the task tag:
     * configCenter, getAddress, getRoomInfo, update and getNetConfig.
     */
    class JoinProcessCallback implements ProcessController.ProcessCallback {

        @Override
        public void onSuccess(String tag, ProcessTask processTask, String executeTag, Object... params) {
            // Success clears the config-center failure flag and chooses the public or new private
            // flow from ServerManager; without a non-empty String[] of URLs no flow starts.
            if ("configCenter".equals(tag)) {
                RuntimeFlags.setConfigCenterFailed(false);
                //公网服务器
                if (ServerManager.getInstance().isCurFMServer()) {
                    // params is the varargs array, so this instanceof holds only when the caller
                    // passed a String[] as that array.
                    if (params instanceof String[] && ((String[]) params).length > 0) {
                        joinPublicServer((String[]) params);
                    }
                } else {
                    //私网服务器配置流程
                    if (params instanceof String[] && ((String[]) params).length > 0) {
                        joinNewPrivateServer((String[]) params);
                    }
                }
            }
            // The first param is stored as the message, which getLocalConfig and getNetConfig
            // later read through RuntimeFlags.getConfigCenterAddress().
            if ("getAddress".equals(tag)) {
                if (params[0] instanceof String) {
                    RuntimeFlags.setConfigCenterAddress((String) params[0]);
                }
            }

            // Parses the meeting number as a decimal long, e.g. "123456" gives 123456, so the
            // field must hold only digits within long range.
            if ("getNetConfig".equals(tag)) {
                String confId = edtMeetingNum.getText().toString();
                long rid = Long.parseLong(confId);
                String nickName = edtNickname.getText().toString();
                startupRoomManager.startupUnregisteredRoom(rid, nickName);
            }
        }

        @Override
        public void onFail(String tag, ProcessTask processTask, String executeTag) {
            // If the update check applies, the failure is flagged and the old private flow runs;
            // otherwise the join stops with a network toast.
            if ("configCenter".equals(tag)) {
                if (ServerConfigUtils.shouldCheckUpdate(JoinActivity.this)) {
                    RuntimeFlags.setConfigCenterFailed(true);
                    joinOldPrivateServer();
                } else {
                    loadingDialog.dismiss();
                    ToastUtils.showShort(JoinActivity.this, R.string.global_network_disable);
                }
            }

            if ("getAddress".equals(tag)) {
                loadingDialog.dismiss();
                ToastUtils.showShort(getApplicationContext(), R.string.global_network_disable);
            }

            // The dialog is dismissed here only when the task state is ProcessTask.ERROR; other
            // failures leave it showing.
            if ("getRoomInfo".equals(tag) && processTask.getState() == ProcessTask.ERROR) {
                loadingDialog.dismiss();
            }

            if ("update".equals(tag) && processTask.getState() == ProcessTask.ERROR) {
                loadingDialog.dismiss();
            }

            // A failed network config still starts the room with the same number and nickname as
            // the success branch.
            if ("getNetConfig".equals(tag)) {
                String confId = edtMeetingNum.getText().toString();
                long rid = Long.parseLong(confId);
                String nickName = edtNickname.getText().toString();
                startupRoomManager.startupUnregisteredRoom(rid, nickName);
            }
        }

        @Override
        public void onProgress(String tag, ProcessTask processTask, String progress, Object... params) {
            // Only getRoomInfo reports progress, which RoomInfoCallback uses for the
            // room-not-found text, shown here as a toast.
            if ("getRoomInfo".equals(tag)) {
                ToastUtils.showShort(JoinActivity.this, progress);
            }
        }
    }

    /**
     * Turns the UpdateManager result into the outcome of the chain's update task: completed when
     * the app may continue, errored otherwise.
     */
    class UpdateDismissCallback implements UpdateManager.UpdateCallback {

        private ProcessTask processTask;

        UpdateDismissCallback(ProcessTask processTask) {
            this.processTask = processTask;
        }

        @Override
        public void canContinueAfterDismiss(boolean canContinue, int buildVersion) {

            // A null task leaves the result unreported to any chain.
            if (processTask == null) {
                return;
            }

            if (canContinue) {
                processTask.complete(true, "");
                return;
            }
            processTask.error("");
            // With buildVersion equal to 2 the task still errors, but the must-update toast is
            // skipped.
            if (buildVersion == 2) {
                return;
            }
            ToastUtils.showShort(JoinActivity.this, R.string.login_utils_must_update);
        }
    }

    /**
     * Result of the room-info request in the public flow. It stores the company id as the mode,
     * next to the address stored by getAddress, before getNetConfig reads both.
     */
    class RoomInfoCallback implements BaseHttpRequest.HttpResult {

        /**
         * May be null; each use below checks it first.
         */
        ProcessTask processTask;

        RoomInfoCallback(ProcessTask processTask) {
            this.processTask = processTask;
        }

        @Override
        public void onSuccess(String info, String tag) {

            try {
                Logger.info(TAG, tag);
                // The JSON is read from the second argument; a null parse result, as Gson gives
                // for empty input, is replaced by an empty PreRoomInfo.
                PreRoomInfo roomInfo = new Gson().fromJson(tag, PreRoomInfo.class);
                roomInfo = roomInfo != null ? roomInfo : new PreRoomInfo();
                RuntimeFlags.setCompanyId(roomInfo.getCompanyId());

            } catch (Exception e) {
                // A parse error is only logged and the task still completes below.
                Logger.debug(TAG, e);
            }
            // The task completes as successful whether or not a company id was parsed, so update
            // and getNetConfig still run.
            if (processTask != null) {
                processTask.complete(true, "");
            }
        }

        @Override
        public void onFailure(String info, int result, String msg) {
            // 会议号不存在
            if (result == 20401) {
                if (processTask != null) {
                    // progress first, so JoinProcessCallback shows the message as a toast, then
                    // error ends the task with the same text.
                    processTask.progress(JoinActivity.this.getResources().getString(R.string.error_room_id_not_exist));
                    processTask.error(JoinActivity.this.getResources().getString(R.string.error_room_id_not_exist));
                }
                return;
            }
            // Every other failure code completes the task with a false flag and the server
            // message.
            if (processTask != null) {
                processTask.complete(false, msg);
            }

        }
    }

    /**
     * 旧的私网地址配置流程
     */
    private void joinOldPrivateServer() {
        // Only reached from a configCenter failure after this same check passed, so the update
        // callback is always set before checkUpdate.
        if (ServerConfigUtils.shouldCheckUpdate(this)) {
            // 连接服务前先要检查程序是否需要进行强制更新
            UpdateManager.getInstance().setCallback((canContinue, buildVersion) -> {

                if (canContinue) {
                    // On continue the room starts directly, skipping the address and config steps
                    // of the newer flows.
                    long rid = Long.parseLong(edtMeetingNum.getText().toString());
                    String nickName = edtNickname.getText().toString();
                    startupRoomManager.startupUnregisteredRoom(rid, nickName);
                } else {
                    loadingDialog.dismiss();
                    ToastUtils.showShort(JoinActivity.this, R.string.login_utils_must_update);
                }
            });
            UpdateManager.getInstance().checkUpdate(this);
        }
    }

    /**
     * 新的私网服务器配置流程
     *
     * @param urls 配置地址
     */
    private void joinNewPrivateServer(String[] urls) {
        // Each addAndLink names a task and the tag it follows: getAddress after beginTask,
        // getLocalConfig and update both after getAddress, getNetConfig after update.
        new ProcessController()
                .addAndLink("getAddress", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        //第一步获取配置地址
                        ConfigModel.getInstance().obtainConfigAddress(urls, this);
                        return false;
                    }
                }, "beginTask")
                .addAndLink("getLocalConfig", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第二步获取本地配置
                        ConfigModel.getInstance().obtainLocalConfig(RuntimeFlags.getConfigCenterAddress());
                        return true;
                    }
                }, "getAddress")
                .addAndLink("update", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第三步检测更新
                        UpdateManager.getInstance().setCallback(new UpdateDismissCallback(this));
                        // This flow has no getRoomInfo step, so the company id is whatever
                        // RuntimeFlags already holds.
                        UpdateManager.getInstance().checkUpdateByRoomId(JoinActivity.this, RuntimeFlags.getCompanyId());
                        return false;
                    }
                }, "getAddress")
                .addAndLink("getNetConfig", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第四步获取网络配置
                        ConfigModel.getInstance().obtainNetConfig(this, new ConfigNetRequestDto(RuntimeFlags.getCompanyId()), RuntimeFlags.getConfigCenterAddress());
                        return true;
                    }
                }, "update")
                .start(new JoinProcessCallback());
    }

    /**
     * 新版公网地址服务器配置流程
     *
     * @param urls 配置地址
     */
    private void joinPublicServer(String[] urls) {
        // Same as the private flow, but getRoomInfo is inserted between getAddress and update. Its
        // company id then becomes the mode that getNetConfig sends.
        new ProcessController()
                .addAndLink("getAddress", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        //第一步获取配置地址
                        ConfigModel.getInstance().obtainConfigAddress(urls, this);
                        return false;
                    }
                }, "beginTask")
                .addAndLink("getLocalConfig", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第二步获取本地配置
                        ConfigModel.getInstance().obtainLocalConfig(RuntimeFlags.getConfigCenterAddress());
                        return true;
                    }
                }, "getAddress")
                .addAndLink("getRoomInfo", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第三步获取房间信息
                        AnalyticHttpRequest analyticHttpRequest = new AnalyticHttpRequest();
                        // The raw meeting-number text is sent; RoomInfoCallback ends this task
                        // with success, failure or the room-not-found error.
                        analyticHttpRequest.getRoomInfo(new RoomInfoCallback(this), edtMeetingNum.getText().toString());
                        return false;
                    }
                }, "getAddress")
                .addAndLink("update", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第四步检测更新
                        UpdateManager.getInstance().setCallback(new UpdateDismissCallback(this));
                        // Linked after getRoomInfo, so the company id here is the one
                        // RoomInfoCallback just stored.
                        UpdateManager.getInstance().checkUpdateByRoomId(JoinActivity.this, RuntimeFlags.getCompanyId());
                        return false;
                    }
                }, "getRoomInfo")
                .addAndLink("getNetConfig", new ProcessTask(false, true) {
                    @Override
                    protected boolean task(Object... params) {
                        //第五步获取网络配置
                        ConfigModel.getInstance().obtainNetConfig(this, new ConfigNetRequestDto(RuntimeFlags.getCompanyId()), RuntimeFlags.getConfigCenterAddress());
                        return true;
                    }
                }, "update")
                .start(new JoinProcessCallback());
    }

    /**
     * 输入密码的布局
     *
     * @param isShow 是否显示输入密码布局 true 显示 false 不显示
     */
    private void showPasswordForm(boolean isShow) {
        // Clearing the field on every toggle makes a retry start empty and, through inputWatcher,
        // disables the submit button.
        edtMeetingPassword.setText("");
        llMeetingPassword.setVisibility(isShow ? View.VISIBLE : View.GONE);
        llMeetingNumForm.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * 提交与会密码
     */
    private void submitPassword() {
        // Results come back through startupRoomCallback: inputRoomPassword again on a rejected
        // password, or onActionResult.
        loadingDialog.show();
        String password = edtMeetingPassword.getText().toString();
        startupRoomManager.saveRoomPassword(password);
        startupRoomManager.startupAfterPasswordInput(frontVerify);
    }

    @Override
    protected void initListeners() {
        btnJoinMeeting.setOnClickListener(noDoubleClickListener);
        btnSubmitPassword.setOnClickListener(noDoubleClickListener);

        edtMeetingNum.addTextChangedListener(inputWatcher);
        edtMeetingNum.setOnFocusChangeListener(focusChangeListener);

        edtNickname.addTextChangedListener(inputWatcher);
        edtNickname.setOnFocusChangeListener(focusChangeListener);

        edtMeetingPassword.addTextChangedListener(inputWatcher);

        // loadingDialog is created in initValues, so this method must run after it, as onCreate
        // does.
        loadingDialog.setOnKeyListener(this);

    }

    @Override
    protected void initValues() {
        loadingDialog = new LoadingDialog(this);
        startupRoomManager = StartupRoomManager.getInstance();

        // With a server that is not the FM server, nickname and password are limited to 64
        // characters.
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            UiHelper.setMaxLength(edtNickname, 64);
            UiHelper.setMaxLength(edtMeetingPassword, 64);
        }

        WallpaperManager.getInstance().applyWallpaper(this, rootLinearLayout);
        initEdtValue();
    }

    private void initEdtValue() {
        // Saved values are restored only when both exist; otherwise the nickname is prefilled from
        // the cached login or the current user.
        if (TextUtils.isEmpty(getInputInfo(SP_NICKNAME)) || TextUtils.isEmpty(getInputInfo(SP_MEETING_NUM))) {
            if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
                LoginParam loginInfo = ConfDataContainer.getInstance().getLoginInfoFromCache();
                // An empty cached name leaves the nickname field as it is.
                if (!TextUtils.isEmpty(loginInfo.lastUserName)) {
                    edtNickname.setText(loginInfo.lastUserName);
                }
            } else {
                CurrentUserInfo currentUserInfo = UserInfoManager.getInstance().getCurrentUserInfo();
                if (currentUserInfo != null) {
                    edtNickname.setText(currentUserInfo.getDisplayName());
                    // Returning here skips moving the carets to the end.
                    return;
                }
            }
            UiHelper.setSelection2End(edtMeetingNum, edtNickname);
        } else {
            edtMeetingNum.setText(getInputInfo(SP_MEETING_NUM));
            edtNickname.setText(getInputInfo(SP_NICKNAME));
            UiHelper.setSelection2End(edtMeetingNum, edtNickname);
        }
    }

    @Override
    protected void initViews() {
        edtMeetingNum = (EditText) findViewById(R.id.edt_meeting_num);
        edtNickname = (EditText) findViewById(R.id.edt_nickname);
        edtMeetingPassword = (EditText) findViewById(R.id.edt_meeting_password);
        btnJoinMeeting = (Button) findViewById(R.id.btn_join_meeting);
        btnSubmitPassword = (Button) findViewById(R.id.btn_submit_password);

        llMeetingNumForm = (LinearLayout) findViewById(R.id.ll_meeting_num_form);
        llMeetingPassword = (LinearLayout) findViewById(R.id.ll_meeting_password_form);

        rootLinearLayout = (LinearLayout) findViewById(R.id.root_linear_layout);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views; initValues then needs those
        // views and initListeners needs the dialog made in initValues.
        setContentView(R.layout.activity_join);

        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        startupRoomCallback = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Only keys on the loading dialog are handled; any other dialog gets false.
        if (dialog != loadingDialog) {
            return false;
        }

        // 用户点击退出按钮, 取消本次开会操作
        if (loadingDialog != null && loadingDialog.isShowing() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && startupState < 5) {
            // Returning true consumes the key so the dialog stays up; from state 5 onward the key
            // falls through with false.
            Logger.debug(TAG, "User Cancel Startup Meeting.");
            startupRoomManager.cancelStartup();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);

        // Registered on every resume, so the manager reports to this activity's listener while it
        // is in front.
        startupRoomManager.setCallback(startupRoomCallback);

        // Refreshes both buttons in case the fields changed while paused.
        changeBtnStatus();
    }

    private StartupRoomManager.StartupListener startupRoomCallback = new StartupRoomManager.StartupListener() {
        @Override
        public void onState(int state) {
            Logger.debug(TAG, "onState() state:" + state);
            // Stored for onKey even when the dialog is hidden; the tip text only changes while it
            // is showing.
            startupState = state;
            if (loadingDialog.isShowing()) {
                String progressText = ProgressStrings.getProgressText(JoinActivity.this, state);
                loadingDialog.setTips(progressText);
            }
        }

        @Override
        public void inputRoomPassword(boolean isPassword) {
            Logger.debug(TAG, "inputRoomPassword() password:" + isPassword);
            dismissLoadingDialog();
            showPasswordForm(true);
            // The count lasts for the life of the activity: the first prompt is silent and each
            // later one, e.g. count 2 after a rejected password, shows the wrong-password toast.
            inputPasswdCount++;
            frontVerify = isPassword;

            if (inputPasswdCount > 1) {
                ToastUtils.showShort(JoinActivity.this, getString(R.string.join_activity_password_err));
            }
        }

        @Override
        public void onActionResult(int result) {
            Logger.debug(TAG, "onActionResult() result:" + result);

            // Result 0 opens MeetingActivity and finishes this one; any other result is turned
            // into a message by ErrorMessages.
            if (result == 0) {
                startActivity(new Intent(JoinActivity.this, MeetingActivity.class));
                try {
                    // Logs the config map as JSON; a serialization failure is only logged.
                    Logger.info("Config", "Config Get : " + new Gson().toJson(ConfigChannelModel.getInstance().getConfigMap()));
                } catch (Exception e) {
                    Logger.debug(TAG, e);
                }
                finish();
            } else {
                ToastUtils.showShort(JoinActivity.this, ErrorMessages.getErrorMessage(JoinActivity.this, result));
            }
            // Runs after both branches, so the dialog never stays up after a result.
            dismissLoadingDialog();
        }

        @Override
        public void onNeedUpdate(boolean isMustUpdate, String remoteVersion, String[] changeList) {
            Logger.debug(TAG, "onNeedUpdate() isMustUpdate:" + isMustUpdate + " version:" + remoteVersion);
            // Acts only when the update check applies and the update is mandatory; otherwise the
            // dialog stays and start-up carries on.
            if (!ServerConfigUtils.shouldCheckUpdate(JoinActivity.this) || !isMustUpdate) {
                return;
            }
            dismissLoadingDialog();
            ToastUtils.showShort(JoinActivity.this, R.string.login_utils_must_update);
        }

        @Override
        public void onTimeout() {
            Logger.debug(TAG, "onTimeout()");
            dismissLoadingDialog();
        }


        @Override
        public void onUserCancel() {
            Logger.debug(TAG, "onUserCancel()");
            dismissLoadingDialog();
        }

        @Override
        public void onSessionCreateFailed() {
            Logger.debug(TAG, "onSessionCreateFailed()");
            dismissLoadingDialog();
            ToastUtils.showShort(JoinActivity.this, R.string.login_utils_connect_fail);
        }

        @Override
        public void onSessionClosed() {
            Logger.debug(TAG, "onSessionClosed()");
            dismissLoadingDialog();
            ToastUtils.showShort(JoinActivity.this, R.string.login_utils_connect_fail);
        }

        @Override
        public boolean isInterfaceActive() {
            // Lets the manager ask whether this activity can still take UI callbacks.
            return UiHelper.isActivityActive(JoinActivity.this);
        }
    };

    private void dismissLoadingDialog() {

        // Checks for null and showing, so callbacks may call it at any time, including repeated
        // calls.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void enterRoom() {
        // A single-task chain: ConfigCenterCallBack wraps the task, and its result reaches
        // JoinProcessCallback under the configCenter tag.
        new ProcessController()
                .addAndLink("configCenter", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        //第一步开始配置
                        EntranceConfigModel.getInstance().requestEntranceConfig(new ConfigCenterCallBack(this));
                        return true;
                    }
                }, "beginTask")
                .start(new JoinProcessCallback());
    }

    /**
     * 在本地写入输入的参数, 方便下次直接使用
     *
     * @param key   存入的键值
     * @param value 存入的值
     */
    private void saveInputInfo(String key, String value) {
        SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString(key, value).apply();
    }

    /**
     * 读取本地存储的会议号或者昵称进行显示
     *
     * @param key 读取数据的键值
     * @return 读取的数据
     */
    private String getInputInfo(String key) {
        SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // An absent key gives "", which initEdtValue treats as nothing saved.
        return sp.getString(key, "");
    }
}
