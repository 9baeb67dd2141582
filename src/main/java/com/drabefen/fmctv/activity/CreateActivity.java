/*
 * Lets the user create a meeting room from a name, a room password and a maximum user count, then
 * opens the room's info screen. One watcher on all three fields enables the create button only
 * when the name has non-blank text, the password is non-empty and the count parses as a positive
 * int. A click checks the network first, then sends a create request that mixes the field values
 * with fixed flags, and shows a loading dialog. On success the JSON reply is parsed into a
 * MeetingRoomInfo and stored in the RoomInfoManager singleton, and MeetInfoActivity then reads it
 * from there.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.model.MeetingRoomInfo;
import com.drabefen.fmctv.model.RoomInfoManager;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqRoomInfo;

public class CreateActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CreateActivity";

    private EditText mNameEditText;
    private EditText mPwdEditText;
    private EditText mNumEditText;
    private Button mCreateButton;

    /**
     * Built in initValues; shown once the create request is sent and dismissed by either callback.
     */
    private LoadingDialog loadingDialog;

    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


        }

        @Override
        public void afterTextChanged(Editable arg0) {
            try {

                // Only the name is trimmed, so a name of "  " keeps the button disabled while a
                // password of " " counts. For the count, "12" enables the button, "0" disables it,
                // and "abc" goes to the catch below.
                boolean isEnable = (mNameEditText.getText().toString().trim().length() > 0
                        && mPwdEditText.length() > 0 && mNumEditText.length() > 0 && Integer
                        .parseInt(mNumEditText.getText().toString()) > 0);
                // Focusability is switched together with enabled state, so key and D-pad
                // navigation cannot land on a disabled button.
                mCreateButton.setFocusable(isEnable);
                mCreateButton.setEnabled(isEnable);

            } catch (Exception e) {

                // A count that is not an integer, or is too large for an int, throws here. The
                // button is then disabled.
                e.printStackTrace();
                mCreateButton.setFocusable(false);
                mCreateButton.setEnabled(false);
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs on both gaining and losing focus and moves the cursor to the end of the focused
            // field's text.
            switch (v.getId()) {
                case R.id.edt_name:
                    mNameEditText.setSelection(mNameEditText.getText().toString().length());
                    break;
                case R.id.edt_pwd:
                    mPwdEditText.setSelection(mPwdEditText.getText().toString().length());
                    break;
                case R.id.edt_num:
                    mNumEditText.setSelection(mNumEditText.getText().toString().length());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before initValues and initListeners, because both use the view fields
        // it assigns.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_room);

        initViews();

        initValues();

        initListeners();

    }

    @Override
    protected void initViews() {

        mNameEditText = (EditText) findViewById(R.id.edt_name);
        mPwdEditText = (EditText) findViewById(R.id.edt_pwd);
        mNumEditText = (EditText) findViewById(R.id.edt_num);
        mCreateButton = (Button) findViewById(R.id.btn_create);
    }

    @Override
    protected void initValues() {

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.create_loging));
    }

    @Override
    protected void initListeners() {

        mCreateButton.setOnClickListener(this);
        mNameEditText.addTextChangedListener(editTextWatcher);
        mPwdEditText.addTextChangedListener(editTextWatcher);
        mNumEditText.addTextChangedListener(editTextWatcher);
        mNameEditText.setOnFocusChangeListener(focusChangeListener);
        mPwdEditText.setOnFocusChangeListener(focusChangeListener);
        mNumEditText.setOnFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_create:
                dealCreate();
                break;
            default:
                break;
        }
    }

    public void dealCreate() {
        if (hasNet()) {

            /**
             * 创建会议室
             */
            BaseHttpRequest.HttpResult httpResult = new BaseHttpRequest.HttpResult() {

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    Log.i(TAG, "onFailure():" + strMsg);
                    // The dialog is closed on both failure and success, so it never outlives the
                    // request.
                    dissmissDialog();
                    ToastUtils.showToast(getApplicationContext(), R.string.create_failure);
                }

                @Override
                public void onSuccess(String url, String strResult) {

                    dissmissDialog();

                    // The raw response body is mapped field by field onto MeetingRoomInfo.
                    Gson gson = new Gson();
                    MeetingRoomInfo roomInfo = gson.fromJson(strResult, MeetingRoomInfo.class);
                    Log.i(TAG, roomInfo.toString());

                    /**
                     * 将房间信息交给管理者
                     */
                    RoomInfoManager.getInstance().setRoomInfo(roomInfo);

                    // Reached only after the room info is stored, so MeetInfoActivity finds it
                    // when its initValues runs.
                    laucher();
                }
            };

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.createRoom(httpResult, getRoomInfo());
            showDialog();
        }
    }

    public void laucher() {

        Intent intent = new Intent(this, MeetInfoActivity.class);
        startActivity(intent);
        // Finishing removes this form from the back stack, so Back on the info screen does not
        // return to it.
        finish();
    }

    public ReqRoomInfo getRoomInfo() {

        // An empty count gives 0. Otherwise the text is parsed, so "8" sends 8. The create button
        // is enabled only while this parse gives a positive value.
        String strNum = getEditTextView(mNumEditText);
        int maxCount = 0;
        if (!TextUtils.isEmpty(strNum)) {
            maxCount = Integer.parseInt(strNum);
        }

        ReqRoomInfo createInfo = new ReqRoomInfo();
        createInfo.setRoomName(getEditTextView(mNameEditText));
        // Only name, count and room password come from the form. Verify mode and both password
        // flags are fixed literals, and the chair password is always empty.
        createInfo.setVerifyMode("3");
        createInfo.setMaxUserCount(maxCount);
        createInfo.setIfChairPwd("0");
        createInfo.setChairPassword("");
        createInfo.setIfRoomPwd("1");
        createInfo.setPassword(getEditTextView(mPwdEditText));
        Log.i(TAG, createInfo.toString());
        return createInfo;
    }

    public String getEditTextView(EditText view) {
        // Returns the raw text without trimming, so "  A " is sent with its spaces. Null comes
        // back only if the view or its editable is null.
        if (view != null && view.getEditableText() != null) {
            return view.getEditableText().toString();
        }
        return null;
    }

    public boolean hasNet() {
        // When offline, a long toast explains why and false stops dealCreate before any request or
        // dialog.
        boolean result = NetUtils.isNetworkAvailable();
        if (!result)
            ToastUtils.showLongToast(this, R.string.global_network_disable);
        return result;
    }

    public void showDialog() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    public void dissmissDialog() {
        // Checking isShowing makes a second call, or a call after the dialog is gone, a no-op.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }
}
