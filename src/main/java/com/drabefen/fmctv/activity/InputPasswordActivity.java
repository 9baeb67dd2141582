/*
 * Collects a room password and asks the shared StartupRoomManager to start the room with it,
 * showing a loading dialog while startup runs. The join button is enabled only while the field is
 * non-empty. A click is ignored while ScreencapReceiver reports recording; otherwise it sends the
 * text together with the isFrontVerify flag from the launching intent. The manager answers through
 * startupRoomCallback, which is installed in onResume. Success opens MeetingActivity and finishes
 * with RESULT_OK; other outcomes close the dialog and mostly show a toast. Progress states update
 * the dialog's text.
 */
package com.drabefen.fmctv.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.StartupRoomManager;
import com.drabefen.fmctv.receiver.ScreencapReceiver;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.util.UiHelper;

public class InputPasswordActivity extends BaseActivity {

    /**
     * Tag passed to Logger by the startup callbacks.
     */
    private final static String TAG = "InputPasswordActivity";

    private EditText pwdEditText;
    private Button joinButton;

    private StartupRoomManager startupRoomManager;

    private LoadingDialog loadingDialog;

    /** 是否正面过验证 */
    private boolean isFrontVerify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_pwd);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        pwdEditText = findViewById(R.id.input_password_edittext);
        joinButton = findViewById(R.id.input_join_button);
    }

    @Override
    protected void initValues() {
        startupRoomManager = StartupRoomManager.getInstance();
        loadingDialog = new LoadingDialog(this);
        // The tip text stays empty until onState supplies progress text.
        loadingDialog.setTips("");
        isFrontVerify = getIntent().getBooleanExtra("isFrontVerify", false);
    }

    @Override
    protected void initListeners() {
        joinButton.setOnClickListener(noDoubleClickListener);
        pwdEditText.addTextChangedListener(editTextWatcher);
        pwdEditText.setOnFocusChangeListener(focusChangeListener);
        // The key listener sits on the dialog, so Back or Esc while it is showing is handled by
        // dialogKeyListener.
        loadingDialog.setOnKeyListener(dialogKeyListener);
    }

    /**
     * 显示加载框并设置提示文字
     */
    private void showLoadingDialog(String tips) {
        // The dialog is shown first and its text is set after, so the text is updated whether or
        // not the dialog was already visible; onState relies on this when called repeatedly.
        showLoadingDialog();
        loadingDialog.setTips(tips);
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }

        // The isShowing check keeps repeated onState calls from calling show on a dialog that is
        // already up.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // Both checks let every callback and onDestroy call this even when no dialog exists or
        // nothing is showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 不能重复点击事件
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View arg0) {
            int viewID = arg0.getId();

            // Only the join button is handled; clicks on any other view id do nothing.
            if (viewID == R.id.input_join_button) {
                // 如果禁止点击，直接返回
                if (ScreencapReceiver.isDeviceRecording()) {
                    // While recording is reported, the click returns without a request, a dialog
                    // or a message.
                    return;
                }

                String inputPassword = pwdEditText.getText().toString();
                // The request is sent before the dialog is shown; its outcome arrives through
                // startupRoomCallback.
                startupRoomManager.startupWithRoomPassword(isFrontVerify, inputPassword);
                showLoadingDialog();
            }

        }
    };

    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = pwdEditText.getText().toString();
            // Any single character, including a space, enables the button; clearing the field
            // disables it again.
            boolean isEnable = password.length() > 0;
            joinButton.setEnabled(isEnable);
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean isFocus) {
            int id = view.getId();
            if (id == R.id.input_password_edittext) {
                // Runs on both gaining and losing focus and puts the cursor after the last
                // character.
                pwdEditText.setSelection(pwdEditText.getText().toString().length());
            }
        }
    };

    private DialogInterface.OnKeyListener dialogKeyListener = (dialog, keyCode, event) -> {
        // 监听点击返回键 或者 点击 ESC 键时
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            dismissLoadingDialog();
            // Returning true consumes the key. Closing the dialog makes no call to the manager, so
            // the startup request is not withdrawn.
            return true;
        }

        return false;
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The manager comes from getInstance, so the callback is installed again each time this
        // screen returns to the foreground.
        startupRoomManager.setCallback(startupRoomCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放
        startupRoomCallback = null;
        // Only this activity's field is cleared. The manager can still use isInterfaceActive to
        // check whether this screen is alive before it reports.
        dismissLoadingDialog();
    }

    /**
     * 启动房间的回调
     */
    private StartupRoomManager.StartupListener startupRoomCallback = new StartupRoomManager.StartupListener() {
        @Override
        public boolean isInterfaceActive() {
            return UiHelper.isActivityActive(InputPasswordActivity.this);
        }

        @Override
        public void onActionResult(int resultCode) {
            // Result code 0 means success; any other code is turned into text by ErrorMessages and
            // shown as a toast.
            if (resultCode == 0) {
                // 跳转会议界面
                Intent intent = new Intent(InputPasswordActivity.this,
                        MeetingActivity.class);
                startActivity(intent);
                // The result is set before finish so the activity that started this one receives
                // RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                dismissLoadingDialog();
                String errorMsg = ErrorMessages.getErrorMessage(InputPasswordActivity.this, resultCode);
                ToastUtils.showShort(InputPasswordActivity.this, errorMsg);
            }
        }

        @Override
        public void onSessionClosed() {
            Logger.debug(TAG, "onSessionClosed()");
            dismissLoadingDialog();
            // onSessionClosed, onTimeout and onSessionCreateFailed all show the same
            // join_activity_session_fail message.
            String message = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(InputPasswordActivity.this, message);
        }

        @Override
        public void onUserCancel() {
            Logger.debug(TAG, "onUserCancel()");
            dismissLoadingDialog();
        }

        @Override
        public void onTimeout() {
            Logger.debug(TAG, "onTimeout()");
            dismissLoadingDialog();
            String message = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(InputPasswordActivity.this, message);
        }

        @Override
        public void onSessionCreateFailed() {
            Logger.debug(TAG, "onSessionCreateFailed()");
            dismissLoadingDialog();
            String message = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(InputPasswordActivity.this, message);
        }

        @Override
        public void onState(int state) {
            String text = ProgressStrings.getProgressText(InputPasswordActivity.this, state);
            // The numeric state is mapped to text and the dialog is shown if hidden, so progress
            // can reopen a dialog the user closed with Back.
            showLoadingDialog(text);
        }

        @Override
        public void inputRoomPassword(boolean areParamsInvalid) {
            // Treated as a rejected password: the dialog closes and input_pwd_failure is shown;
            // areParamsInvalid is not read.
            dismissLoadingDialog();
            ToastUtils.showShort(InputPasswordActivity.this, R.string.input_pwd_failure);
        }

        @Override
        public void onNeedUpdate(boolean isMustUpdate, String currentVersion, String[] paramses) {
            Logger.debug(TAG, "onNeedUpdate() isMustUpdate:" + isMustUpdate + " version:" + currentVersion);
            dismissLoadingDialog();
            // A mandatory update shows a toast, while an optional one is only logged; in both
            // cases the dialog closes and this screen does not go on to the meeting.
            if (isMustUpdate) {
                ToastUtils.showShort(InputPasswordActivity.this, R.string.room_list_must_update);
            }
        }
    };

}
