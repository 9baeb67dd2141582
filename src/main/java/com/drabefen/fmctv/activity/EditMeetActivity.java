/*
 * Edits the name and password of an existing room that arrives as a Serializable "roomInfo" intent
 * extra. The password field starts with a six-asterisk mask instead of the real password. A
 * watcher turns a one-character change to that mask into a fresh entry, and getPwdEditToServer
 * sends a password only when the field holds something other than the mask. uiClick dispatches
 * cancel and save by view id. Save checks the network, sends a modify request that keeps the room
 * id and verify mode, and closes the screen on success. initValues runs before initViews because
 * initViews fills the fields from roomInfo.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ReqRoomInfo;
import com.drabefen.http.model.ResRoomInfo;

public class EditMeetActivity extends BaseActivity {

    /**
     * Mask shown in the password field; its length of 6 is the base for the add and delete checks
     * below.
     */
    public static final String PWD_DEAFAULT = "******";
    /**
     * 默认密码删除一位后的内容，用于识别删除按键
     */
    public static final String PWD_DEFAULT_DElETE = "*****";

    private String TAG = "EditMeetActivity";

    private TextView idTextView;
    private EditText nameEditText;
    private EditText pwdEditText;
    private Button saveButton;

    /**
     * Read from the intent in initValues; null when the extra is absent, in which case the id and
     * name stay blank.
     */
    private ResRoomInfo roomInfo;
    private LoadingDialog loadingDialog;

    /**
     * 会议室名称监听者
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            dealSaveButtonEnable();
        }
    };

    /**
     * 会议室密码输入监听者
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // One typed character after the mask, "******a" of length 7, gives buchang 1 and
            // leaves "a". One deletion, "*****" of length 5, gives -1 and clears the field. The
            // nested setText calls this watcher again, but "a" or "" never matches isAddOrDelete,
            // so it does not loop.
            if (isAddOrDelete(s.toString())) {

                int buchang = s.length() - PWD_DEAFAULT.length();
                Log.i(TAG, "size:" + buchang);
                String result = "";
                if (buchang > 0) {
                    result = s.subSequence(PWD_DEAFAULT.length(), s.length()).toString();
                }
                pwdEditText.setText(result);
                pwdEditText.setSelection(result.length());
                Log.i(TAG, "result:" + result);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Runs after the mask handling above has rewritten the text, so it sees the final
            // content.
            dealSaveButtonEnable();
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edit_name_value_textview:
                    nameEditText.setSelection(nameEditText.getText().toString().length());
                    break;
                case R.id.edit_pwd_value_textview:
                    pwdEditText.setSelection(pwdEditText.getText().toString().length());
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        initValues();
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        idTextView = (TextView) findViewById(R.id.edit_id_value_textview);
        nameEditText = (EditText) findViewById(R.id.edit_name_value_textview);
        pwdEditText = (EditText) findViewById(R.id.edit_pwd_value_textview);
        saveButton = (Button) findViewById(R.id.edit_sure_button);
        // saveButton is looked up before the watchers are added, because the setText calls below
        // fire them and they enable or disable it.
        nameEditText.addTextChangedListener(nameWatcher);
        pwdEditText.addTextChangedListener(pwdWatcher);

        if (roomInfo != null) {
            idTextView.setText("" + roomInfo.getRoomId());
            // This fires nameWatcher while the password field is still empty, so save is disabled
            // until the mask is set below.
            nameEditText.setText(roomInfo.getRoomName());
            nameEditText.setSelection(nameEditText.getText().toString().length());

            Log.i(TAG, roomInfo.toString());
        }

        // The six-character mask does not match isAddOrDelete, so it stays in place. Its
        // afterTextChanged enables save if the name is non-empty.
        pwdEditText.setText(PWD_DEAFAULT);
        pwdEditText.setSelection(PWD_DEAFAULT.length());
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.edit_loging));
    }

    @Override
    protected void initValues() {

        roomInfo = (ResRoomInfo) getIntent().getSerializableExtra("roomInfo");
    }

    @Override
    protected void initListeners() {
        nameEditText.setOnFocusChangeListener(focusChangeListener);
        pwdEditText.setOnFocusChangeListener(focusChangeListener);
    }


    /**
     * <p>处理保存按钮是否可用</p>
     */
    public void dealSaveButtonEnable() {
        // Both fields must be non-empty. The untouched mask counts as content, so an unchanged
        // form can still be saved.
        boolean result = getEditText(nameEditText).length() > 0
                && getEditText(pwdEditText).length() > 0;
        saveButton.setEnabled(result);
    }

    /**
     * <p>获取编辑框中的数据</p>
     */
    public String getEditText(EditText v) {
        if (v != null && v.getEditableText() != null) {
            return v.getEditableText().toString();
        }
        return null;
    }

    public boolean isAddOrDelete(String s) {
        boolean result = false;
        // True only for exactly mask plus one character ("*******" is included, leaving "*") or
        // exactly the five-asterisk prefix. A paste such as "******ab" of length 8 does not match
        // and stays as typed.
        if (!TextUtils.isEmpty(s)) {
            int addLength = PWD_DEAFAULT.length() + 1;
            int deleteLength = PWD_DEAFAULT.length() - 1;
            if ((s.length() == addLength && s.startsWith(PWD_DEAFAULT)) ||
                    (s.length() == deleteLength && s.startsWith(PWD_DEFAULT_DElETE))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * <p>处理取消按钮</p>
     */
    public void dealCancle() {
        finish();
    }

    /**
     * <p>处理确认按钮</p>
     */
    public void dealSure() {

        if (hasNet()) {
            /**
             * HTTP回调函数
             */
            BaseHttpRequest.HttpResult httpResult = new BaseHttpRequest.HttpResult() {

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    // Either callback closes the dialog through dismissUi with a toast; only
                    // success also finishes the screen.
                    dismissUi(getBaseContext().getString(R.string.edit_meet_failure));
                }

                @Override
                public void onSuccess(String url, String strResult) {

                    dismissUi(getBaseContext().getString(R.string.edit_meet_success));
                    dealCancle();
                }
            };


            // Null when the field is empty or still holds the mask. In that case the password and
            // its flag are left unset on the request, and only the name and verify mode change.
            String pwdEdit = getPwdEditToServer();


            ReqRoomInfo reqRoomInfo = new ReqRoomInfo();
            reqRoomInfo.setRoomId(roomInfo.getRoomId());
            reqRoomInfo.setRoomName(getEditText(nameEditText));
            // The verify mode is copied from the existing room, not from any field.
            reqRoomInfo.setVerifyMode(roomInfo.getVerifyMode());

            if (!TextUtils.isEmpty(pwdEdit)) {
                reqRoomInfo.setIfRoomPwd("1");
                reqRoomInfo.setPassword(pwdEdit);
            }


            loadingDialog.show();

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.modifyRoom(httpResult, reqRoomInfo);
        }
    }

    /**
     * <p>获取将要发送给服务器的密码数据</p>
     */
    public String getPwdEditToServer() {
        String result = null;

        String temp = getEditText(pwdEditText);

        // Typing "abc" over the mask sends "abc", while an untouched "******" sends nothing.
        if (!TextUtils.isEmpty(temp) && !temp.equals(PWD_DEAFAULT)) {
            result = temp;
        }
        return result;
    }

    /**
     * <p>关闭LoadingDialog，并显示提示信息</p>
     */
    public void dismissUi(String msg) {
        // Dismisses without checking isShowing, unlike CreateActivity.
        loadingDialog.dismiss();
        ToastUtils.showToast(getApplicationContext(), msg);
    }

    public boolean hasNet() {
        boolean result = NetUtils.isNetworkAvailable();
        if (!result)
            ToastUtils.showLongToast(this, R.string.global_network_disable);
        return result;
    }

    /**
     * <p>处理按钮事件</p>
     */
    public void uiClick(View view) {
        switch (view.getId()) {
            case R.id.edit_cancle_button:
                dealCancle();
                break;
            case R.id.edit_sure_button:
                dealSure();
                break;
            default:
                break;
        }
    }

    public String getEditTextView(EditText view) {
        if (view != null && view.getEditableText() != null) {
            return view.getEditableText().toString();
        }
        return null;
    }
}
