/*
 * Shows one meeting's name, details, invite-code expiry and QR code, and acts as the passive view
 * for MeetingInfoModel. onCreate finds the views, then builds the model with this activity as both
 * its context and its view, then attaches the listeners. Button clicks, key presses on the loading
 * dialog, activity results and the resume, window-focus and destroy events are all forwarded to
 * the model. The model drives the screen back through the MeetingInfoView callbacks: these set
 * texts and the QR bitmap, show or hide the loading dialog, launch other activities and finish
 * this one.
 */
package com.drabefen.fmctv.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.model.MeetingInfoModel;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.util.UiHelper;

public class MeetingInfoActivity extends BaseActivity implements View.OnClickListener,
        MeetingInfoModel.MeetingInfoView {
    private LinearLayout contentLinearLayout;
    private TextView meetingNameTextView;
    private TextView meetingInfoTextView;
    private TextView codeExpiresTextView;
    private TextView scanQRCodeTextView;
    private ImageView qrCodeImageView;
    private Button updateCodeButton;
    private Button modifyButton;
    private Button deleteButton;
    private Button joinButton;
    private LoadingDialog loadingDialog;

    private MeetingInfoModel meetingInfoModel;

    /**
     * Sends keys pressed while the loading dialog is up to the model, and the model's return value
     * decides whether the dialog consumes the key. This field is built before meetingInfoModel
     * exists, but it reads the model only when a key arrives, so it works once initValues has run.
     */
    private DialogInterface.OnKeyListener dialogOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return meetingInfoModel.onKeyDown(keyCode, event);
        }
    };

    @Override
    protected void initViews() {
        contentLinearLayout = (LinearLayout) findViewById(R.id.content_linear_layout);
        meetingNameTextView = (TextView) findViewById(R.id.meeting_name_textview);
        meetingInfoTextView = (TextView) findViewById(R.id.meeting_info_textview);
        codeExpiresTextView = (TextView) findViewById(R.id.code_expires_textview);
        scanQRCodeTextView = (TextView) findViewById(R.id.scan_qr_code_textview);
        qrCodeImageView = (ImageView) findViewById(R.id.qr_code_imageview);
        updateCodeButton = (Button) findViewById(R.id.update_code_button);
        modifyButton = (Button) findViewById(R.id.modify_button);
        deleteButton = (Button) findViewById(R.id.delete_button);
        joinButton = (Button) findViewById(R.id.join_button);
    }

    @Override
    protected void initValues() {
        loadingDialog = new LoadingDialog(this);
        meetingInfoModel = new MeetingInfoModel(this, this);
        // A TextView set to marquee ellipsizing scrolls its text only while selected, and this
        // needs the view found in initViews.
        meetingNameTextView.setSelected(true);
    }

    @Override
    protected void initListeners() {
        updateCodeButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);

        loadingDialog.setOnKeyListener(dialogOnKeyListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_info);

        // The order matters: initValues touches meetingNameTextView, so the views must be found
        // first, and initListeners binds to loadingDialog, so the dialog must already exist.
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the model receives the results of activities it started
        // through join2ActivityForResult, with the request code it chose.
        meetingInfoModel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_code_button:
                meetingInfoModel.updateInviteCode();
                break;

            case R.id.modify_button:
                meetingInfoModel.modifyMeeting();
                break;

            case R.id.delete_button:
                // The delete button does not delete anything itself; it only asks the model to
                // show its name dialog.
                meetingInfoModel.showNameDialog();
                break;

            case R.id.join_button:
                meetingInfoModel.startMeeting();
                break;
        }
    }


    @Override
    public void setContentLinearLayoutVisibility(int visibility) {
        contentLinearLayout.setVisibility(visibility);
    }

    @Override
    public void updateQRCode(Bitmap bitmap) {
        qrCodeImageView.setImageBitmap(bitmap);
    }

    @Override
    public void updateMeetingName(String meetingName) {
        meetingNameTextView.setText(meetingName);
    }

    @Override
    public void updateMeetingInfo(String meetingInfo) {
        meetingInfoTextView.setText(meetingInfo);
    }

    @Override
    public void updateCodeExpires(String codeExpires) {
        codeExpiresTextView.setText(codeExpires);
    }

    @Override
    public void join2Activity(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void join2ActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Makes all four action buttons focusable and then moves focus to join, so D-pad navigation
     * among them works from this point on.
     */
    @Override
    public void joinButtonFocus() {
        updateCodeButton.setFocusable(true);
        modifyButton.setFocusable(true);
        deleteButton.setFocusable(true);
        joinButton.setFocusable(true);
        joinButton.requestFocus();
    }

    /**
     * The width is in pixels, and View.getWidth returns 0 until the first layout pass, so an early
     * call gets 0.
     */
    @Override
    public int getScanQRCodeTipWidth() {
        return scanQRCodeTextView.getWidth();
    }

    @Override
    public void hideQRCodeView() {
        // INVISIBLE rather than GONE keeps the space, so the rest of the layout does not shift
        // when the QR code is hidden.
        scanQRCodeTextView.setVisibility(View.INVISIBLE);
        qrCodeImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        meetingInfoModel.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        meetingInfoModel.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        meetingInfoModel.onFocusChanged(hasFocus);
    }

    @Override
    public void setLoadingMsg(String msg) {
        loadingDialog.setTips(msg);
    }

    @Override
    public boolean isInterfaceActive() {
        return UiHelper.isActivityActive(this);
    }

    @Override
    public void showToast(String toast) {
        ToastUtils.showShort(this, toast);
    }

    @Override
    public void startLoading() {
        loadingDialog.show();
    }

    @Override
    public void stopLoading() {
        loadingDialog.dismiss();
    }
}
