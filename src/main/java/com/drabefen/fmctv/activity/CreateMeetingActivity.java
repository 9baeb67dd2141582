/*
 * Screen where the user types a meeting name and creates a meeting. The work is delegated to a
 * MeetingCreator, which reports back through the MeetingCreatorView methods implemented here.
 * onCreate finds the views, builds the creator and the loading dialog, and then attaches
 * listeners; that order matters because every listener forwards straight to createdMeetingModel.
 * Text edits, field focus and window focus are each passed to the creator. The creator drives the
 * UI in return: it toggles the button, shows toasts, fills the name, starts another activity and
 * finishes this one.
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
import com.drabefen.fmctv.model.MeetingCreator;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.util.UiHelper;

public class CreateMeetingActivity extends BaseActivity implements
        TextWatcher, View.OnFocusChangeListener, MeetingCreator.MeetingCreatorView {
    private Button createdMeetingButton;
    private EditText meetingNameEditText;
    private MeetingCreator createdMeetingModel;
    private LoadingDialog loadingDialog;
    /**
     * The field text goes to createRoom exactly as typed. This class performs no checks on it.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.created_meeting_button:
                    createdMeetingModel.createRoom(meetingNameEditText.getText()
                            .toString());
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        initViews();
        initValues();
        initListeners();
    }

    protected void initViews() {
        meetingNameEditText = (EditText) findViewById(R.id.meeting_name_edittext);
        createdMeetingButton = (Button) findViewById(R.id.created_meeting_button);
    }

    protected void initValues() {
        // This activity is passed twice; because it implements MeetingCreatorView, the creator can
        // call back into it.
        createdMeetingModel = new MeetingCreator(this,this);
        loadingDialog = new LoadingDialog(this);
    }

    protected void initListeners() {
        createdMeetingButton.setOnClickListener(noDoubleClickListener);
        meetingNameEditText.addTextChangedListener(this);
        meetingNameEditText.setOnFocusChangeListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        createdMeetingModel.updateCreateButton(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        createdMeetingModel.moveCursorToEnd(hasFocus);
    }

    /**
     * Window focus is forwarded so the creator can decide whether to move focus onto the create
     * button.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        createdMeetingModel.focusCreateButton(hasFocus);
    }

    // 设置加载中对话框内容
    public void setLoadingMsg(String msg) {
        loadingDialog.setTips(msg);
    }

    public void startLoading() {
        loadingDialog.show();
    }

    public void stopLoading() {
        loadingDialog.dismiss();
    }

    @Override
    public void changeCreatedMeetingButtonEnable(boolean enable) {
        createdMeetingButton.setEnabled(enable);
        createdMeetingButton.setFocusable(enable);
    }

    @Override
    public void showToast(String msg) {
        ToastUtils.showShort(this, msg);
    }

    @Override
    public void finishActivity() {
        finish();

    }

    @Override
    public void createButtonRequestFocus() {
        createdMeetingButton.requestFocus();
    }

    @Override
    public void setMeetingNameInput(String meetingName) {
        meetingNameEditText.setText(meetingName);
    }

    @Override
    public void join2Activity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void setMeetingNameEditTextSelection2End() {
        // Places the cursor after the last character, typically after setMeetingNameInput has
        // filled the field.
        UiHelper.setSelection2End(meetingNameEditText);
    }
}
