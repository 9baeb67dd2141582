/*
 * Edits a meeting's name as the passive view for ModifyMeetingModel. Each text change goes to the
 * model through afterTextChanged, and the model answers by enabling or disabling the submit
 * button. A submit click sends the current text to submitRoomName. The model then drives the
 * loading dialog, toasts, the result intent and finishing through the ModifyMeetingView callbacks.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.ModifyMeetingModel;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.util.UiHelper;

public class ModifyMeetingActivity extends BaseActivity implements View.OnFocusChangeListener,
        TextWatcher, ModifyMeetingModel.ModifyMeetingView {
    private EditText meetingNameEditText;
    private Button submitButton;
    private LoadingDialog loadingDialog;

    private ModifyMeetingModel modifyMeetingModel;

    /**
     * Submit goes through NoRepeatClickListener's onNoRepeatClick instead of a plain click
     * listener. The text is read at click time, so the model gets whatever the field holds then.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.submit_button:
                    modifyMeetingModel.submitRoomName(meetingNameEditText.getText().toString());
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        meetingNameEditText = (EditText) findViewById(R.id.meeting_name_edittext);
        submitButton = (Button) findViewById(R.id.submit_button);
    }

    @Override
    protected void initValues() {
        modifyMeetingModel = new ModifyMeetingModel(this, this);
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void initListeners() {
        submitButton.setOnClickListener(noDoubleClickListener);
        meetingNameEditText.setOnFocusChangeListener(this);
        meetingNameEditText.addTextChangedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_meeting);

        // Views must be found before initListeners attaches to them, and the model must exist
        // before any text change reaches afterTextChanged.
        initViews();
        initValues();
        initListeners();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * This only records the result; the caller receives it once the model also calls
     * finishActivity.
     */
    @Override
    public void setFinishResult(int resultCode, Intent intent) {
        setResult(resultCode, intent);
    }

    @Override
    public void setMeetingNameEditText(String meetingName) {
        meetingNameEditText.setText(meetingName);
    }

    @Override
    public void setMeetingNameEditTextSelectionEnd() {
        UiHelper.setSelection2End(meetingNameEditText);
    }

    /**
     * Focusability follows the enabled state, so D-pad focus skips the button while it is
     * disabled.
     */
    @Override
    public void setSubmitButtonEnable(boolean isEnable) {
        submitButton.setEnabled(isEnable);
        submitButton.setFocusable(isEnable);
    }

    public void setLoadingMsg(String msg) {
        loadingDialog.setTips(msg);
    }

    @Override
    public void startLoading() {
        loadingDialog.show();
    }

    @Override
    public void stopLoading() {
        loadingDialog.dismiss();
    }

    @Override
    public void showToast(String toast) {
        ToastUtils.showShort(this, toast);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * This is the only TextWatcher callback with a body. It hands the model the full new text,
     * which can be an empty string.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        modifyMeetingModel.onNameChanged(editable.toString());
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }
}
