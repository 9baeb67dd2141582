/*
 * Runs the server-account login screen. Two text fields control whether the login button is
 * enabled. A click on it, or an ACTION_AUTO_LOGIN intent, starts a ProcessController chain of
 * named tasks: fetch the entrance config, get the server address, send the login request, then
 * load user info, local config, an update check and the network config. Each task is reported on
 * through callbacks that call complete or error on the ProcessTask they hold. LoginProcessCallback
 * reacts by task name, storing the config address, dismissing the loading dialog and finishing the
 * activity once getNetConfig has run. Saved credentials prefill the fields, and a local broadcast
 * closes the screen after registration.
 */
package com.drabefen.fmctv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.ChannelUtils;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.UpdateManager;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.MainThreadHandler;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.ForgetPwdDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.Process.ProcessController;
import com.drabefen.manager.Process.ProcessTask;
import com.drabefen.manager.model.EntranceConfigModel;
import com.drabefen.manager.model.configCenter.ConfigCenterCallBack;
import com.drabefen.manager.model.configCenter.ConfigModel;
import com.drabefen.manager.model.configCenter.ConfigNetRequestDto;
import com.drabefen.manager.util.NetUtils;
import com.wbtech.ums.UmsAgent;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    /**
     * 密码最少长度
     */
    private static final int LOGIN_PWD_LESS = 4;

    /**
     * 根布局
     */
    private LinearLayout rootLinearLayout;
    /**
     * 用户名文本框
     */
    private EditText loginUsernameEditText;
    /**
     * 密码文本框
     */
    private EditText loginPasswordEditText;

    /**
     * 登录按钮
     */
    private Button loginButton;

    /**
     * 注册
     */
    private Button registerButton;

    /**
     * 忘记密码
     */
    private Button forgetPasswordButton;

    /**
     * 是否能登录的判断 ：用户名不为空且密码不少于最少长度时才能登录
     */
    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Re-evaluates the login button after every edit, because initListeners attaches this one
        // watcher to both the username and the password field.
        @Override
        public void afterTextChanged(Editable s) {
            checkCommit();
        }
    };

    /**
     * 加载框
     */
    private LoadingDialog loadingDialog;

    /**
     * 忘记密码窗口
     */
    private ForgetPwdDialog forgetPwdDialog;

    /**
     * 处理任务
     */
    private ProcessTask processTask;

    /**
     * 防重复点击
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            // One listener instance serves the login, register and forgot-password buttons, so it
            // dispatches on view id and logs a UmsAgent event before each action.
            switch (v.getId()) {
                case R.id.login_button:
                    UmsAgent.onEvent(LoginActivity.this, "login");
                    dealLogin();
                    break;
                case R.id.register_button:
                    UmsAgent.onEvent(LoginActivity.this, "login_signup");
                    Intent intent = new Intent(LoginActivity.this, RegisterHintActivity.class);
                    intent.putExtra("status", false);
                    startActivity(intent);
                    break;
                case R.id.forget_password_button:
                    UmsAgent.onEvent(LoginActivity.this, "login_forgot_password");
                    // forgetPwdDialog is built in initValues, which onCreate runs before
                    // initListeners, so it exists by the time this click can arrive.
                    forgetPwdDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On a focus change, moves the cursor to the end of that field's text so typing appends to it.
     * hasFocus is not checked, so this also runs when focus leaves the field.
     */
    private View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        switch (v.getId()) {
            case R.id.login_username_edittext:
                loginUsernameEditText.setSelection(loginUsernameEditText.getText().toString().length());
                break;
            case R.id.login_password_edittext:
                loginPasswordEditText.setSelection(loginPasswordEditText.getText().toString().length());
                break;
            default:
                break;
        }
    };

    /**
     * 注册页完成的广播，关闭登录页
     */
    private BroadcastReceiver finishSelfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action closes the screen. The receiver is registered for it in initValues
            // and unregistered in onDestroy.
            if ("ACTION_REGISTER_SUCCESSFUL".equals(action)) {
                LoginActivity.this.finish();
            }
        }
    };

    /**
     * 是否能登录的判断
     * 每次改变editText时，检测：用户名不为空且密码不少于最少长度时，提交按钮可点击
     */
    private void checkCommit() {
        // Lengths are taken from the raw text, so spaces count. For example, username "a" with
        // password "abc" (3 chars) gives false, and a fourth character makes it true.
        boolean enable = loginUsernameEditText.getText().toString().length() > 0
                && loginPasswordEditText.getText().toString().length() >= LOGIN_PWD_LESS;
        loginButton.setEnabled(enable);
        // Focusability follows enablement, so focus navigation does not land on a disabled login
        // button.
        loginButton.setFocusable(enable);
    }

    /**
     * 处理意图（是否自动登录）
     */
    private void dealIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Auto login runs from initValues after the fields are prefilled from saved settings, so
        // dealLogin reads the stored credentials.
        if (action.equals("ACTION_AUTO_LOGIN")) {
            dealLogin();
        }
    }

    /**
     * 处理登录事件
     */
    private void dealLogin() {
        //没有网络不能登录
        if (!hasNet()) {
            return;
        }
        // The credentials are captured once here and the login task sends these captured values.
        // LoginCallBack.onSuccess rereads the fields when it saves them.
        String username = loginUsernameEditText.getText().toString();
        String password = loginPasswordEditText.getText().toString();
        // Empty input returns without a toast. Only emptiness is checked here, not LOGIN_PWD_LESS,
        // so on the auto-login path, which skips the button, a three-character stored password
        // still reaches the request.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // The loading dialog stays up until LoginCallBack.onFailure or LoginProcessCallback
        // dismisses it.
        showDialog();

        // Each addAndLink gives a task a name plus the name of the task it follows: beginTask to
        // configCenter to getAddress to login. getLocalUserInfo and getLocalConfig both follow
        // login, update follows getLocalUserInfo, and getNetConfig follows update.
        // LoginProcessCallback matches on these names, so renaming a task here needs the same
        // change there.
        new ProcessController()
                .addAndLink("configCenter", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        //从配置中心获取server地址
                        EntranceConfigModel.getInstance().requestEntranceConfig(new ConfigCenterCallBack(this));
                        return true;
                    }
                }, "beginTask")
                .addAndLink("getAddress", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        // The address lookup runs only when the incoming params form a non-empty
                        // String array. Otherwise no request is made.
                        if (params != null && params.length > 0 && params instanceof String[]) {
                            //获取服务地址
                            ConfigModel.getInstance().obtainConfigAddress((String[]) params, this);
                        }
                        return false;
                    }
                }, "configCenter")
                .addAndLink("login", new ProcessTask() {
                    @Override
                    protected boolean task(Object... params) {
                        // Sends the username and password captured at the start of dealLogin, not
                        // the current field text.
                        accountLogin(username, password, this);//登录
                        return true;
                    }
                }, "getAddress")

                .addAndLink("getLocalUserInfo",
                        new ProcessTask(false, true) {
                            @Override
                            protected boolean task(Object... params) {
                                getLocalUserInfo(this);//用户信息的获取
                                return true;
                            }
                        }, "login")
                .addAndLink("getLocalConfig",
                        new ProcessTask(false, true) {
                            @Override
                            protected boolean task(Object... params) {
                                // Reads the address that LoginProcessCallback.onSuccess stored
                                // after getAddress succeeded.
                                ConfigModel.getInstance().obtainLocalConfig(RuntimeFlags.getConfigCenterAddress());
                                return true;
                            }
                        }, "login")
                //执行升级
                .addAndLink("update",
                        new ProcessTask(false, true) {
                            @Override
                            protected boolean task(Object... params) {
                                //注册升级回调
                                UpdateManager.getInstance().setCallback(new UpdateDismissCallback(this));
                                // Uses the company id that getLocalUserInfo's success handler
                                // stores, which is why update is linked after that task.
                                UpdateManager.getInstance().checkUpdateByRoomId(LoginActivity.this, RuntimeFlags.getCompanyId());
                                return false;
                            }
                        },
                        "getLocalUserInfo")
                //获取网络配置
                .addAndLink("getNetConfig",
                        new ProcessTask(true, true) {
                            @Override
                            protected boolean task(Object... params) {
                                // Depends on both the company id from user info and the config
                                // center address from getAddress.
                                ConfigModel.getInstance().obtainNetConfig(this, new ConfigNetRequestDto(RuntimeFlags.getCompanyId()), RuntimeFlags.getConfigCenterAddress());
                                return true;
                            }
                        }, "update")
                .start(new LoginProcessCallback());
    }

    /**
     * 关闭加载动画
     */
    private void dismissDialog() {
        // The null check is needed because onDestroy clears loadingDialog while network callbacks
        // may still arrive afterwards.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 判断有无网络
     *
     * @return true：能执行登录逻辑
     */
    private boolean hasNet() {
        // The offline toast gives feedback for the silent return in dealLogin.
        boolean hasNet = NetUtils.isNetworkAvailable();
        if (!hasNet) {
            ToastUtils.showShort(this, R.string.global_network_disable);
        }
        return hasNet;
    }

    /**
     * 加载中展示框
     */
    private void showDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * 账号登录
     *
     * @param username 用户名
     * @param password 密码
     * @param task     登录流程任务
     */
    public void accountLogin(String username, String password, ProcessTask task) {
        // A new HttpRequest is created for each call. The result goes to LoginCallBack, which
        // completes the given login task.
        LoginCallBack loginCallBack = new LoginCallBack(task);
        HttpRequest mHttpRequest = new HttpRequest();
        //发起登录请求
        mHttpRequest.login(loginCallBack, username, password);
    }

    /**
     * 获取current user
     */
    protected void getLocalUserInfo(ProcessTask processTask) {
        // On success, parses the body as CurrentUserInfo, stores it in UserInfoManager and saves
        // its company id to RuntimeFlags before completing the task, so later tasks that read the
        // company id see it. On failure, shows a toast chosen by error code and completes the task
        // with false.
        BaseHttpRequest.HttpResult getUserInfoHttpResult = new BaseHttpRequest.HttpResult() {
            @Override
            public void onFailure(String url, int errorCode, final String msg) {
                // Network and certificate-handshake errors get their own messages. Any other code
                // falls back to the generic user-info failure.
                if (errorCode == BaseHttpRequest.ERROR_NET) {
                    ToastUtils.showShort(getApplicationContext(), R.string.global_network_disable);
                } else if (errorCode == BaseHttpRequest.ERROR_HAND_SHAKE_CERT) {
                    ToastUtils.showShort(getApplicationContext(), R.string.error_hand_shake_cert);
                } else {
                    ToastUtils.showShort(LoginActivity.this, R.string.login_get_user_info_failed);
                }

                if (processTask != null) {
                    processTask.complete(false, msg);
                }
            }

            @Override
            public void onSuccess(String url, String result) {
                UmsAgent.onEvent(LoginActivity.this, "login_ok");
                CurrentUserInfo info = null;
                // A malformed body is only logged. info stays null and takes the failure path
                // below, as it also does when Gson returns null for an empty body.
                try {
                    info = new Gson().fromJson(result, CurrentUserInfo.class);
                } catch (JsonParseException e) {
                    Logger.log(TAG, "getUserInfo parse error: " + e.getMessage());
                }
                if (info == null) {
                    ToastUtils.showShort(LoginActivity.this, R.string.login_get_user_info_failed);
                    if (processTask != null) {
                        // Completes with an empty message, whereas onFailure forwards the server
                        // message.
                        processTask.complete(false, "");
                    }
                    return;
                }
                // 把用户信息保存到单例对象中
                UserInfoManager.getInstance().setUserInfo(info);
                //存储用户的公司id
                RuntimeFlags.setCompanyId(info.getCompanyId());

                if (processTask != null) {
                    processTask.complete(true, "");
                }
            }
        };
        HttpRequest mHttpRequest = new HttpRequest();
        mHttpRequest.getUserInfo(getUserInfoHttpResult);
    }

    /**
     * Passes the login HTTP result into the login ProcessTask. When the task is null, only the UI
     * side effects run.
     */
    class LoginCallBack implements BaseHttpRequest.HttpResult {
        ProcessTask processTask;

        LoginCallBack(ProcessTask processTask) {
            this.processTask = processTask;
        }

        @Override
        public void onFailure(String url, int errorCode, String msg) {
            // The dialog is dismissed here directly, because LoginProcessCallback.onFail does not
            // dismiss it for the login task name.
            dismissDialog();
            Logger.log(TAG, "onFailure: " + errorCode);
            if (errorCode == BaseHttpRequest.ERROR_NET) {
                ToastUtils.showShort(getApplicationContext(), R.string.global_network_disable);
            } else if (errorCode == BaseHttpRequest.ERROR_HAND_SHAKE_CERT) {
                ToastUtils.showShort(getApplicationContext(), R.string.error_hand_shake_cert);
            } else {
                ToastUtils.showShort(getApplicationContext(), R.string.login_failure);
            }
            if (processTask != null) {
                processTask.complete(false, msg);
            }
        }

        @Override
        public void onSuccess(String url, String result) {
            // Rereads the fields instead of the values that were sent, and stores them as the
            // saved credentials that initValues prefills next time.
            String username = loginUsernameEditText.getText().toString();
            String loginPWD = loginPasswordEditText.getText().toString();
            AppSettings.setLoginUsername(getApplicationContext(), username);
            AppSettings.setLoginPassword(getApplicationContext(), loginPWD);
            if (processTask != null) {
                // The raw response body is forwarded as the completion message.
                processTask.complete(true, result);
            }
        }
    }

    /**
     * 初始化监听器
     */
    @Override
    protected void initListeners() {
        loginPasswordEditText.addTextChangedListener(editTextWatcher);
        loginUsernameEditText.addTextChangedListener(editTextWatcher);
        loginPasswordEditText.setOnFocusChangeListener(focusChangeListener);
        loginUsernameEditText.setOnFocusChangeListener(focusChangeListener);
        loginButton.setOnClickListener(noDoubleClickListener);
        registerButton.setOnClickListener(noDoubleClickListener);
        forgetPasswordButton.setOnClickListener(noDoubleClickListener);
    }

    /**
     * 初值获取
     */
    @Override
    protected void initValues() {
        // initListeners runs after this method, so setText here does not trigger the watcher. That
        // is why checkCommit is called explicitly below.
        String prevUserData = AppSettings.getLoginUsername(this);
        String prevPWDData = AppSettings.getLoginPassword(this);
        loginUsernameEditText.setText(prevUserData);
        loginUsernameEditText.setSelection(loginUsernameEditText.getText().toString().length());
        loginPasswordEditText.setText(prevPWDData);
        loginPasswordEditText.setSelection(loginPasswordEditText.getText().toString().length());

        //检测有无输入
        checkCommit();
        //构造加载进度对话框
        loadingDialog = new LoadingDialog(this);
        // The dialog must exist before dealIntent below, because an auto login calls showDialog,
        // which does nothing while loadingDialog is null.
        loadingDialog.setTips(getString(R.string.account_loging));

        //解析意图
        dealIntent();

        forgetPwdDialog = new ForgetPwdDialog(LoginActivity.this);
        // On the NEUTRAL channel the forgot-password dialog gets a different tip. initViews also
        // hides its button on that channel.
        if (ChannelUtils.getChannel() == ChannelUtils.Channel.NEUTRAL) {
            forgetPwdDialog.setTipText(getString(R.string.global_forget_pwd_tip_zx));
        }
        //设置壁纸
        WallpaperManager.getInstance().applyWallpaper(this, rootLinearLayout);
        //注册注册成功广播
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishSelfReceiver, new IntentFilter("ACTION_REGISTER_SUCCESSFUL"));
    }

    /**
     * 连接布局
     */
    @Override
    protected void initViews() {

        //初始化组件
        this.rootLinearLayout = (LinearLayout) findViewById(R.id.root_linear_layout);
        this.loginUsernameEditText = (EditText) findViewById(R.id.login_username_edittext);
        this.loginPasswordEditText = (EditText) findViewById(R.id.login_password_edittext);
        this.loginButton = (Button) findViewById(R.id.login_button);
        this.registerButton = (Button) findViewById(R.id.register_button);
        this.forgetPasswordButton = (Button) findViewById(R.id.forget_password_button);
        // The NEUTRAL channel hides registration and password recovery, so those click branches
        // cannot fire there.
        if (ChannelUtils.getChannel() == ChannelUtils.Channel.NEUTRAL) {
            registerButton.setVisibility(View.GONE);
            forgetPasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * 在登录失败/成功后的动作
     */
    class LoginProcessCallback implements ProcessController.ProcessCallback {

        @Override
        public void onFail(String processName, ProcessTask task, String msg) {

            // The reaction depends on which task failed. configCenter or getAddress failures close
            // the dialog with a network toast. A getNetConfig failure still marks the user logged
            // in and leaves the screen, just like its success. An update failure closes the dialog
            // only when the task is in ERROR state, as set by UpdateDismissCallback. login and
            // getLocalUserInfo failures show toasts from their own HTTP callbacks.
            Logger.log(TAG, "onFailure: " + processName);

            //登录配置失败或服务器地址获取失败
            if ("configCenter".equals(processName)
                    || "getAddress".equals(processName)) {
                dismissDialog();
                ToastUtils.showShort(getApplicationContext(), R.string.global_network_disable);
            }

            // By this stage login and user info have succeeded, so a failed network config does
            // not stop the login.
            if ("getNetConfig".equals(processName)) {
                RuntimeFlags.setLoggedIn(true);

                // Clears the exit flag that LogoutActivity sets to true.
                AppSettings.setExitStatus(LoginActivity.this, false);
                dismissDialog();
                finish();
            }
            //登录升级失败
            final boolean isUpdateFail = "update".equals(processName)
                    && task.getState() == ProcessTask.ERROR;
            if (isUpdateFail) {
                dismissDialog();
            }

        }

        @Override
        public void onProgress(String processName, ProcessTask task, String msg, Object... params) {

        }

        @Override
        public void onSuccess(String processName, ProcessTask task, String msg, Object... params) {
            // The first param of getAddress's success carries the server address. A non-String
            // value leaves the stored address unchanged.
            if ("getAddress".equals(processName)) {
                if (params[0] instanceof String) {
                    //全局存储网络获取的服务器地址
                    RuntimeFlags.setConfigCenterAddress((String) params[0]);
                }
            }

            if ("getNetConfig".equals(processName)) {
                RuntimeFlags.setLoggedIn(true);
                AppSettings.setExitStatus(LoginActivity.this, false);
                dismissDialog();
                finish();
            }
        }
    }

    /**
     * 升级取消的结果处理
     */
    class UpdateDismissCallback implements UpdateManager.UpdateCallback {
        ProcessTask processTask;

        UpdateDismissCallback(ProcessTask processTask) {
            this.processTask = processTask;
        }

        /**
         * canContinue true completes the update task. false errors it, which
         * LoginProcessCallback.onFail sees as ERROR and then dismisses the dialog. A must-update
         * toast is posted 500 ms later on the main thread unless forceUpdate is 2.
         */
        @Override
        public void canContinueAfterDismiss(boolean canContinue, final int forceUpdate) {
            if (processTask == null) {
                return;
            }
            if (canContinue) {
                processTask.complete(true, "");
            } else {
                processTask.error("");
                if (forceUpdate != 2) {
                    MainThreadHandler.postOnMainThreadDelayed(() -> ToastUtils.showShort(LoginActivity.this, R.string.login_utils_must_update), 500L);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initValues. loadingDialog is set to null so late
        // callbacks skip showing or dismissing it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishSelfReceiver);
        this.loadingDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Order matters: views first, then values (which may auto-login and need the dialog), then
        // listeners.
        initViews();
        initValues();
        initListeners();
    }
}
