/*
 * Login screen that takes a username and password, logs in through LoginHelper and reports the
 * outcome through LoginHelper.Callback. onCreate finds the views, then sets initial values, then
 * attaches listeners. initValues prefills the saved credentials and may log in at once when the
 * launching action asks for auto-login. login() checks the network, shows the loading dialog and
 * hands off to LoginHelper. On success the credentials are saved, the room list is opened if the
 * screen came from the premeeting flow, and the activity finishes. On failure an error toast is
 * shown and the session is cleared.
 */
package com.drabefen.fmctv.pte_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.logic.LoginHelper;
import com.drabefen.fmctv.logic.LoginStateUtils;
import com.drabefen.fmctv.logic.ServerErrorUtils;
import com.drabefen.fmctv.utils.ErrorMessageUtils;
import com.drabefen.fmctv.utils.InputUtils;
import com.drabefen.fmctv.utils.NetworkUtils;
import com.drabefen.fmctv.utils.ToastUtils;
import com.drabefen.fmctv.utils.NetworkUtils2;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.view.LoadingDialog;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener, LoginHelper.Callback {
    private final String TAG = "LoginActivity";

    private LinearLayout forgetPwdLayout;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private LoadingDialog loadingDialog;

    /**
     * Action of the launching intent, read once in initValues; onLoginSuccess compares it with
     * "ACTION_PREMEETING_2_LOGIN" to decide whether to open RoomListActivity.
     */
    private String startAction;
    /**
     * Created in initValues; it is released and nulled either in onLoginSuccess, when the room
     * list is opened, or in onDestroy.
     */
    private LoginHelper loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_pte);

        // initValues needs the views found by initViews. Listeners are attached last, so the
        // prefill in initValues does not fire afterTextChanged.
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        forgetPwdLayout = (LinearLayout)findViewById(R.id.ll_register_forget_pwd);
        usernameEdit = (EditText) findViewById(R.id.edt_username);
        passwordEdit = (EditText) findViewById(R.id.edt_password);
        loginButton = (Button) findViewById(R.id.btn_login);
    }

    @Override
    protected void initValues() {
        // INVISIBLE hides the forgot-password row but keeps its layout space.
        forgetPwdLayout.setVisibility(View.INVISIBLE);
        loadingDialog = new LoadingDialog(this, getString(R.string.login_loading_login));

        Intent intent = getIntent();
        startAction = intent.getAction();

        loginHelper = new LoginHelper();
        loginHelper.setCallback(this);

        // The saved values fill the fields here so that handleAutoLogin below can read them.
        usernameEdit.setText(NetworkUtils2.getSavedUsername(this));
        passwordEdit.setText(NetworkUtils2.getSavedPassword(this));

        InputUtils.setupInputs(new EditText[]{usernameEdit, passwordEdit});

        // Called directly because the text watchers are not attached yet and would not react to
        // the prefill.
        updateLoginButton();

        // Must follow the prefill, since the auto-login reads whatever text the fields now hold.
        handleAutoLogin();
    }

    @Override
    protected void initListeners() {
        usernameEdit.addTextChangedListener(this);
        usernameEdit.setOnFocusChangeListener(focusListener);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener(focusListener);
        loginButton.setOnClickListener(this);
    }

    /**
     * 以自动登录的action启动时，用已填入的账号密码直接登录
     */
    private void handleAutoLogin() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();

            // Only this exact action string logs in at once; any other action, or none, leaves the
            // form waiting for a button press.
            if (!TextUtils.isEmpty(action) && action.equals("ACTION_AUTO_LOGIN")) {
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                login(username, password);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                login(username, password);
                break;
            default:
                break;
        }
    }

    /**
     * Without network only a toast appears, and neither the dialog nor the helper is started.
     * Otherwise the dialog stays up until onLoginSuccess or onLoginFailed dismisses it.
     */
    private void login(String username, String password) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.global_network_disable);
        } else {
            loadingDialog.show();
            loginHelper.login(username, password);
        }
    }

    @Override
    public void onLoginSuccess() {
        // Stores the field contents so that the next launch of this screen prefills them in
        // initValues.
        NetworkUtils2.saveUsername(this, usernameEdit.getText().toString());
        NetworkUtils2.savePassword(this, passwordEdit.getText().toString());
        LoginStateUtils.setLoggedIn(true);
        // Every successful login clears the saved auto-login flag.
        NetworkUtils2.setAutoLogin(this, false);

        // 若是从预约会议列表过来的，登陆成功直接跳到房间列表
        loadingDialog.dismiss();
        // In the premeeting case the helper is released here and nulled, so the null check in
        // onDestroy skips a second release.
        if (!TextUtils.isEmpty(startAction) && startAction.equals("ACTION_PREMEETING_2_LOGIN")) {
            startActivity(new Intent(this, RoomListActivity.class));
            loginHelper.release();
            loginHelper = null;
        }

        // Reached on every success, so the screen closes whether or not the room list was started.
        finish();
    }

    @Override
    public void onLoginFailed(int errcode) {
        loadingDialog.dismiss();

        // The ServerErrorUtils text for the code is preferred; the ErrorMessageUtils text is used
        // only when that one is empty or null.
        ToastUtils.show(this,
                TextUtils.isEmpty(ServerErrorUtils.getErrorMessage(this, errcode)) ?
                        ErrorMessageUtils.getErrorMessage(this, errcode) : ServerErrorUtils.getErrorMessage(this, errcode));
        // The static session is cleared after every failed attempt, so the next try starts fresh.
        LoginHelper.clearSession();
    }

    @Override
    public void onCloudUpdate(boolean bMustUpdate, String strUpgradeVersion, String[] lsDownloadUrl) {
        // Nothing on this screen acts on the update itself; it re-sends the three values as extras
        // of a local "ACTION_PTE_CLOUD_UPDATE" broadcast for receivers in the same app.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent = new Intent("ACTION_PTE_CLOUD_UPDATE");
        intent.putExtra("bMustUpdate", bMustUpdate);
        intent.putExtra("strUpgradeVersion", strUpgradeVersion);
        intent.putExtra("lsDownloadUrl", lsDownloadUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    //region 监听输入框焦点变化
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edt_username:
                    usernameEdit.setSelection(usernameEdit.getText().toString().length());
                    break;
                case R.id.edt_password:
                    passwordEdit.setSelection(passwordEdit.getText().toString().length());
                    break;
            }
        }
    };
    //endregion

    //region 监听TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateLoginButton();
    }
    //endregion

    private void updateLoginButton() {
        // Enabled only when both fields hold at least one character; username "a" with an empty
        // password leaves it disabled.
        loginButton.setEnabled(usernameEdit.length() >= 1 && passwordEdit.length() >= 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check is needed because onLoginSuccess may already have released and nulled the
        // helper.
        if (loginHelper != null) {
            loginHelper.release();
            loginHelper = null;
        }
    }
}
