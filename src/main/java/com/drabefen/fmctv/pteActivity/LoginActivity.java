/*
 * Runs a credential login screen. It fills the username and password fields from stored settings,
 * enables the login button only while both hold text, and starts a login run on click or on an
 * ACTION_AUTO_LOGIN intent. A run checks the network, shows the loading dialog and runs a single
 * configCenter task; ProcessFlowCallback then routes to one of three flows by that outcome and the
 * current server: a direct update check plus LoginController login, an
 * address-then-LoginController chain, or an address-then-HTTP-login-and-user-info chain. The
 * chained flows pass the config-centre address and company id to later tasks through RuntimeFlags
 * and end in finishLogin when getNetConfig reports either outcome. Update notices raised during
 * LoginController login travel as a local broadcast to cloudUpdateReceiver, registered in
 * initListeners and unregistered in onDestroy.
 */
package com.drabefen.fmctv.pteActivity;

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
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.NewRoomListActivity;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.LoginController;
import com.drabefen.fmctv.fsutils.LoginErrorStrings;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.UpdateManager;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.manager.Process.ProcessController;
import com.drabefen.manager.Process.ProcessTask;
import com.drabefen.manager.model.EntranceConfigModel;
import com.drabefen.manager.model.configCenter.ConfigCenterCallBack;
import com.drabefen.manager.model.configCenter.ConfigModel;
import com.drabefen.manager.model.configCenter.ConfigNetRequestDto;
import com.drabefen.manager.server.ServerManager;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.manager.util.UiHelper;
import com.wbtech.ums.UmsAgent;

/**
 * pte的登录页面
 */
public class LoginActivity extends BaseActivity implements TextWatcher {

    private static final String TAG = "LoginActivity";

    private RelativeLayout rootLayout;

    private LinearLayout registerForgetPwdLayout;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;

    /**
     * Created in initValues and released and nulled either in finishLogin (only for
     * ACTION_PREMEETING_2_LOGIN) or in onDestroy; the null check in onDestroy keeps a second
     * release from running.
     */
    private LoginController loginManager;
    /**
     * Shown in startLogin and dismissed by the failure paths and by finishLogin.
     */
    private LoadingDialog loadingDialog;

    //activity的action
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pte);

        // initViews must run first because initValues and initListeners use the view fields it
        // assigns; initValues may already start a login through autoLoginIfRequested before any
        // listener is attached.
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in initListeners, so update broadcasts sent later no
        // longer reach this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cloudUpdateReceiver);
        if (loginManager != null) {
            loginManager.release();
            loginManager = null;
        }
    }

    /**
     * 初始化View控件
     */
    @Override
    protected void initViews() {
        rootLayout = findViewById(R.id.root_relative_layout);
        registerForgetPwdLayout = findViewById(R.id.ll_register_forget_pwd);

        usernameEditText = findViewById(R.id.edt_username);
        passwordEditText = findViewById(R.id.edt_password);
        loginButton = findViewById(R.id.btn_login);
    }

    /**
     * 初始化变量
     */
    @Override
    protected void initValues() {
        // INVISIBLE hides the layout but keeps its space in the screen.
        registerForgetPwdLayout.setVisibility(View.INVISIBLE);

        loadingDialog = new LoadingDialog(this, getString(R.string.login_loading_login));
        // Read once here; finishLogin compares it with ACTION_PREMEETING_2_LOGIN.
        action = getIntent().getAction();

        loginManager = new LoginController();
        // Pre-fills from the Pte keys that LoginManagerCallback.onLoginSuccess writes. No
        // TextWatcher fires here because the watchers are added later in initListeners.
        usernameEditText.setText(AppSettings.getPteUsername(this));
        passwordEditText.setText(AppSettings.getPtePassword(this));
        UiHelper.setSelection2End(usernameEditText, passwordEditText);

        WallpaperManager.getInstance().applyWallpaper(this, rootLayout);

        // Needed because the setText calls above ran before the watcher was attached, so
        // afterTextChanged never computed the state for the pre-filled values.
        updateLoginButtonState();
        // Runs last so the fields already hold the stored credentials when an auto-login reads
        // them.
        autoLoginIfRequested();
    }

    /**
     * 设置监听器
     */
    @Override
    protected void initListeners() {
        usernameEditText.addTextChangedListener(this);
        usernameEditText.setOnFocusChangeListener(focusChangeListener);
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setOnFocusChangeListener(focusChangeListener);

        loginButton.setOnClickListener(loginClickListener);
        // The action string must match the one LoginManagerCallback.onNeedUpdate sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(cloudUpdateReceiver,
                new IntentFilter("ACTION_PTE_CLOUD_UPDATE"));
    }

    /**
     * 私有云登录时底层发现新版本（LoginManagerCallback.onNeedUpdate 的广播）：弹出升级提示
     */
    private final BroadcastReceiver cloudUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = getString(R.string.update_new_version);
            // Builds the text as title, a colon, the upgrade version, a newline and the update
            // prompt; the extras read here are the ones onNeedUpdate puts.
            String description = title + ":" + intent.getStringExtra("strUpgradeVersion") + "\n"
                    + getString(R.string.update_update_quickly);
            // Only the first download URL is passed. The last argument is the negation of
            // bMustUpdate, which defaults to false, so a forced update passes false and an absent
            // flag passes true.
            UpdateManager.getInstance().showCloudUpdateDialog(LoginActivity.this, title, description,
                    intent.getStringArrayExtra("lsDownloadUrl")[0], !intent.getBooleanExtra("bMustUpdate", false));
        }
    };

    private void updateLoginButtonState() {
        // Enabled only when both fields hold at least one character; for username "a" and an empty
        // password the length 0 < 1 check disables the button and also makes it unfocusable.
        boolean state = !(usernameEditText.getText().length() < 1 || passwordEditText.getText().length() < 1);
        loginButton.setEnabled(state);
        loginButton.setFocusable(state);
    }

    /**
     * Starts a login run. Without a network it only shows a toast and returns before the dialog
     * appears; otherwise the single configCenter task runs and ProcessFlowCallback routes its
     * outcome to a login flow.
     */
    private void startLogin(final String username, final String password) {
        // judge network state
        if (!com.drabefen.manager.util.NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(this, R.string.global_network_disable);
            return;
        }
        // show loading dialog
        loadingDialog.show();

        // loading ...
        ProcessController processController = new ProcessController();

        processController.addAndLink("configCenter", new ProcessTask() {
            @Override
            protected boolean task(Object... objects) {
                // The task itself goes into the ConfigCenterCallBack, and ProcessFlowCallback
                // receives the configCenter outcome in onFail or onSuccess.
                EntranceConfigModel.getInstance().requestEntranceConfig(new ConfigCenterCallBack(this));
                return true;
            }
        }, "beginTask");

        // ProcessFlowCallback dispatches on task names, so the names used in every chain must
        // match its string checks.
        processController.start(new ProcessFlowCallback());
    }

    /**
     * Called only from startDirectLogin's update callback. Success starts the LoginController
     * login, whose result goes to the listener set there; failure closes the dialog and shows the
     * must-update toast unless code is 2, the same rule UpdateCheckCallback applies.
     */
    private void handleUpdateResult(String username, String password, boolean success, int code) {
        if (success) {
            loginManager.login(username, password);
        } else {
            //隐藏loading弹窗
            loadingDialog.dismiss();

            if (code != 2) {
                // 强制升级提示
                ToastUtils.showShort(this, R.string.login_utils_must_update);
            }
        }
    }

    /**
     * 登录 Button {@code R.id.btn_login} 的点击监听，点击后开始登录
     */
    private NoRepeatClickListener loginClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {

            // The id check means this listener does nothing if attached to any view other than the
            // login button.
            if (v.getId() == R.id.btn_login) {
                startLogin(usernameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        }
    };

    /**
     * Chain used when the current server is not the FM server: getAddress, then login through
     * LoginController; getLocalConfig and update are both linked to login, and getNetConfig to
     * update.
     */
    private void startAddressLoginFlow(String[] addresses) {

        // Credentials are read from the fields when the chain is built.
        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        ProcessController processController = new ProcessController();
        processController.addAndLink("getAddress", new ProcessTask() {
            @Override
            protected boolean task(Object... objects) {
                ConfigModel.getInstance().obtainConfigAddress(addresses, this);
                return false;
            }
        }, "beginTask").addAndLink("login", new ProcessTask() {
            @Override
            protected boolean task(Object... objects) {
                // A new listener per run binds the LoginController result to this task, so
                // onLoginSuccess completes the task instead of calling finishLogin.
                loginManager.setListener(new LoginManagerCallback(this));
                loginManager.login(username, password);
                return true;
            }
        }, "getAddress").addAndLink("getLocalConfig", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                // Reads the address that ProcessFlowCallback stored when getAddress succeeded.
                ConfigModel.getInstance().obtainLocalConfig(RuntimeFlags.getConfigCenterAddress());
                return true;
            }
        }, "login").addAndLink("update", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                UpdateManager.getInstance().setCallback(new UpdateCheckCallback(this));
                // UpdateCheckCallback completes or errors this task once the update check ends;
                // getNetConfig is linked after this task.
                UpdateManager.getInstance().checkUpdateByRoomId(LoginActivity.this, RuntimeFlags.getCompanyId());
                return false;
            }
        }, "login").addAndLink("getNetConfig", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                // The request uses the company id and address held in RuntimeFlags;
                // ProcessFlowCallback calls finishLogin on either outcome of this task.
                ConfigModel.getInstance().obtainNetConfig(this, new ConfigNetRequestDto(RuntimeFlags.getCompanyId()), RuntimeFlags.getConfigCenterAddress());
                return true;
            }
        }, "update").start(new ProcessFlowCallback());
    }

    /**
     * Fallback after configCenter fails. The null-task listener makes onLoginSuccess call
     * finishLogin directly, and the update check result decides through handleUpdateResult whether
     * the login starts at all.
     */
    private void startDirectLogin() {
        loginManager.setListener(new LoginManagerCallback(null));

        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        // Replaces any UpdateManager callback left by an earlier flow; the lambda captures the
        // credentials read just above.
        UpdateManager.getInstance().setCallback(((success, code) -> {
            handleUpdateResult(username, password, success, code);
        }));
        UpdateManager.getInstance().checkUpdate(this);
    }

    /**
     * Chain used on the FM server: getAddress, then an HTTP login through loginRequest;
     * getLocalUserInfo and getLocalConfig are linked to login, update to getLocalUserInfo so it
     * can read the company id fetchUserInfo stores, and getNetConfig to update.
     */
    private void startLocalUserInfoLoginFlow(String[] addresses) {

        final String username = usernameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        ProcessController processController = new ProcessController();
        processController.addAndLink("getAddress", new ProcessTask() {
            @Override
            protected boolean task(Object... objects) {
                ConfigModel.getInstance().obtainConfigAddress(addresses, this);
                return false;
            }
        }, "beginTask").addAndLink("login", new ProcessTask() {
            @Override
            protected boolean task(Object... objects) {
                // LoginHttpCallback completes this task from the HTTP login result.
                loginRequest(username, password, this);
                return true;
            }
        }, "getAddress").addAndLink("getLocalUserInfo", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                // On success this stores the company id in RuntimeFlags; the address
                // stored by getAddress stays in the message.
                fetchUserInfo(this);
                return true;
            }
        }, "login").addAndLink("getLocalConfig", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                ConfigModel.getInstance().obtainLocalConfig(RuntimeFlags.getConfigCenterAddress());
                return true;
            }
        }, "login").addAndLink("update", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                UpdateManager.getInstance().setCallback(new UpdateCheckCallback(this));
                // Same update step as the other chain, but linked after getLocalUserInfo so
                // RuntimeFlags already holds the fetched company id.
                UpdateManager.getInstance().checkUpdateByRoomId(LoginActivity.this, RuntimeFlags.getCompanyId());
                return false;
            }
        }, "getLocalUserInfo").addAndLink("getNetConfig", new ProcessTask(false, true) {
            @Override
            protected boolean task(Object... objects) {
                ConfigModel.getInstance().obtainNetConfig(this, new ConfigNetRequestDto(RuntimeFlags.getCompanyId()), RuntimeFlags.getConfigCenterAddress());
                return true;
            }
        }, "update").start(new ProcessFlowCallback());
    }

    /**
     * Marks the user logged in, clears the exit status and closes the dialog before leaving.
     */
    private void finishLogin() {
        // 设置用户依然在登录状态
        RuntimeFlags.setLoggedIn(true);
        AppSettings.setExitStatus(this, false);
        loadingDialog.dismiss();
        // isEmpty also covers a null action; any action other than ACTION_PREMEETING_2_LOGIN skips
        // the room list and only finishes.
        if (!TextUtils.isEmpty(action) && action.equals("ACTION_PREMEETING_2_LOGIN")) {
            //跳转到RoomListActivity页面
            startActivity(new Intent(LoginActivity.this, NewRoomListActivity.class));
            // Releasing and nulling here makes the null check in onDestroy skip a second release.
            loginManager.release();
            loginManager = null;
        }

        finish();
    }

    /**
     * A local variable shadows the action field and is read again from the intent; only
     * ACTION_AUTO_LOGIN starts a login, and startLogin still applies its network check.
     */
    private void autoLoginIfRequested() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals("ACTION_AUTO_LOGIN")) {
            startLogin(usernameEditText.getText().toString(), passwordEditText.getText().toString());
        }
    }

    /**
     * 获取当前用户信息
     */
    protected void fetchUserInfo(ProcessTask task) {
        // On failure the task completes with false and the error text; on success the parsed user
        // info is stored before the task completes with true.
        BaseHttpRequest.HttpResult callback = new BaseHttpRequest.HttpResult() {
            @Override
            public void onFailure(String interfaceName, int errorCode, String errorInfo) {
                Context context = LoginActivity.this;
                int resId = R.string.login_get_user_info_failed;
                // Network and certificate errors switch to the application context and their own
                // texts; any other code keeps the activity context and the generic user-info text.
                if (errorCode == BaseHttpRequest.ERROR_NET) {
                    context = getApplicationContext();
                    resId = R.string.global_network_disable;
                } else if (errorCode == BaseHttpRequest.ERROR_HAND_SHAKE_CERT) {
                    context = getApplicationContext();
                    resId = R.string.error_hand_shake_cert;
                }
                ToastUtils.showShort(context, resId);
                if (task != null) {
                    task.complete(false, errorInfo);
                }
            }

            @Override
            public void onSuccess(String interfaceName, String result) {
                // Sent before parsing, so the event is recorded even when the body then fails to
                // parse.
                UmsAgent.onEvent(LoginActivity.this, "login_ok");

                CurrentUserInfo currentUserInfo = null;
                try {
                    // Gson returns null for a null or empty body, and a parse exception also
                    // leaves currentUserInfo null, so both cases take the failure branch below.
                    currentUserInfo = new Gson().fromJson(result, CurrentUserInfo.class);
                } catch (JsonParseException e) {
                    Logger.log(TAG, "fetchUserInfo parse error: " + e.getMessage());
                }
                if (currentUserInfo == null) {
                    ToastUtils.showShort(LoginActivity.this, R.string.login_get_user_info_failed);
                    if (task != null) {
                        task.complete(false, result);
                    }
                    return;
                }
                UserInfoManager.getInstance().setCurrentUserInfo(currentUserInfo);

                // Later tasks in the local-user-info flow read this company id through
                // RuntimeFlags.getCompanyId().
                RuntimeFlags.setCompanyId(currentUserInfo.getCompanyId());

                if (task != null) {
                    // Completes with an empty string as the message.
                    task.complete(true, new String());
                }
            }
        };

        new HttpRequest().getUserInfo(callback);
    }

    /**
     * Used by the local-user-info flow. On success it stores the credentials through
     * setLoginUsername and setLoginPassword, the pair the public-server login screen reads back.
     */
    class LoginHttpCallback implements BaseHttpRequest.HttpResult {

        /**
         * May be null; both callback methods check it before completing.
         */
        ProcessTask task;

        public LoginHttpCallback(ProcessTask task) {
            this.task = task;
        }

        @Override
        public void onFailure(String interfacePath, int errorCode, String errorMsg) {
            // The dialog is dismissed here before the task completes with false.
            loadingDialog.dismiss();
            Logger.error(TAG, "onFailure: " + errorCode);

            int resId = R.string.login_failure;
            if (errorCode == BaseHttpRequest.ERROR_NET) {
                resId = R.string.global_network_disable;
            } else if (errorCode == BaseHttpRequest.ERROR_HAND_SHAKE_CERT) {
                resId = R.string.error_hand_shake_cert;
            }
            ToastUtils.showShort(getApplicationContext(), resId);

            if (task != null) {
                task.complete(false, errorMsg);
            }
        }

        @Override
        public void onSuccess(String interfacePath, String result) {

            // Stores the current field text, not the arguments given to loginRequest.
            final String username = usernameEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            AppSettings.setLoginUsername(getApplicationContext(), username);
            AppSettings.setLoginPassword(getApplicationContext(), password);

            if (task != null) {
                task.complete(true, result);
            }
        }
    }

    /**
     * Wraps the task in a LoginHttpCallback and sends the HTTP login; the task ends only through
     * that callback.
     */
    public void loginRequest(String username, String password, ProcessTask task) {
        LoginHttpCallback callback = new LoginHttpCallback(task);
        new HttpRequest().login(callback, username, password);
    }

    /**
     * TextWatcher: 对用户名、密码的输入进行检测的 {@link TextWatcher}，
     * 开启 Button {@code R.id.btn_login} 点击可用
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit in either field re-evaluates the button state.
        updateLoginButtonState();
    }

    /**
     * View.OnFocusChangeListener：
     * 对用户名、密码的焦点的变化监听
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            EditText editText;
            // Any view other than the two fields returns without moving the cursor.
            switch (view.getId()) {
                case R.id.edt_username:
                    editText = usernameEditText;
                    break;
                case R.id.edt_password:
                    editText = passwordEditText;
                    break;

                default:
                    return;
            }
            // Moves the cursor past the last character, e.g. text "abc" puts it at index 3.
            editText.setSelection(editText.getText().toString().length());
        }
    };

    /**
     * LoginController.LoginListener:
     * 登录过程中会根据登录的状态做出不同处理
     */
    class LoginManagerCallback implements LoginController.LoginListener {

        /**
         * Null when created by startDirectLogin, a chain task otherwise; null makes onLoginSuccess
         * finish the login itself.
         */
        ProcessTask task;

        public LoginManagerCallback(ProcessTask task) {
            this.task = task;
        }

        @Override
        public void onLoginFailed(int nResult) {
            loadingDialog.dismiss();
            // Falls back to ErrorMessages when LoginErrorStrings gives no text for nResult.
            String error = LoginErrorStrings.getLoginErrorText(LoginActivity.this, nResult);
            if (TextUtils.isEmpty(error)) {
                error = ErrorMessages.getErrorMessage(LoginActivity.this, nResult);
            }
            ToastUtils.showShort(LoginActivity.this, error);

            LoginController.clearSavedPassword();

            if (task != null) {
                // The result code becomes the message as a decimal string, e.g. 5 gives "5".
                task.complete(false, nResult + "");
            }
        }

        /**
         * 登录成功后, 将登录的用户名和登录密码保存
         */
        @Override
        public void onLoginSuccess() {

            final String username = usernameEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            // Saved under the Pte keys that initValues reads, so the next launch pre-fills them.
            AppSettings.setPteUsername(LoginActivity.this, username);
            AppSettings.setPtePassword(LoginActivity.this, password);

            if (task != null) {
                task.complete(true, new String());
            } else {
                finishLogin();
            }
        }

        @Override
        public void onNeedUpdate(boolean force, String upgradeVersion, String[] downloadUrls) {
            //发送升级广播
            Intent versionIntent = new Intent("ACTION_PTE_CLOUD_UPDATE");
            // These extra keys must match the ones cloudUpdateReceiver reads.
            versionIntent.putExtra("bMustUpdate", force);
            versionIntent.putExtra("strUpgradeVersion", upgradeVersion);
            versionIntent.putExtra("lsDownloadUrl", downloadUrls);
            LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(versionIntent);
        }
    }

    /**
     * 版本检查结果回调，根据结果继续或中止当前流程
     */
    class UpdateCheckCallback implements UpdateManager.UpdateCallback {

        public ProcessTask task;

        public UpdateCheckCallback(ProcessTask task) {
            this.task = task;
        }

        @Override
        public void canContinueAfterDismiss(boolean canContinue, int visitResult) {
            // Returns without effect when built without a task.
            if (task == null) {
                return;
            }

            if (canContinue) {
                // 可以继续
                task.complete(true, new String());
            } else {
                // Calls error rather than complete with false; a visitResult of 2 suppresses the
                // must-update toast.
                task.error(new String());

                if (visitResult != 2) {
                    ToastUtils.showShort(LoginActivity.this, R.string.login_utils_must_update);
                }
            }
        }
    }

    class ProcessFlowCallback implements ProcessController.ProcessCallback {

        @Override
        public void onFail(String taskName, ProcessTask task, String path) {
            Logger.error(TAG, "onFailure: " + taskName);
            // If the config center fails, login falls back to the single-step update check plus
            // login, and the config-centre-failed flag is set.
            if (taskName.equals("configCenter")) {
                //走直接登录方式
                RuntimeFlags.setConfigCenterFailed(true);
                startDirectLogin();
            }
            // A getAddress failure ends the run with the dialog closed and a network toast.
            if (taskName.equals("getAddress")) {
                loadingDialog.dismiss();
                ToastUtils.showShort(getApplicationContext(), R.string.global_network_disable);
            }
            // A getNetConfig failure still finishes the login, just as its success does.
            if (taskName.equals("getNetConfig")) {
                finishLogin();
            }
            // The dialog is dismissed only when the failed update task reports ProcessTask.ERROR.
            if (taskName.equals("update") && task.getState() == ProcessTask.ERROR) {
                //隐藏loading弹窗
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(String taskName, ProcessTask task, String path, Object... objects) {
            if (taskName.equals("configCenter")) {
                //双模式
                RuntimeFlags.setConfigCenterFailed(false);
                if (ServerManager.getInstance().isCurFMServer()) {
                    // objects must be a String[] at runtime with at least one element; otherwise
                    // the run stops with only the dialog dismissed. The FM server takes the
                    // user-info flow, any other server the LoginController flow.
                    if (objects instanceof String[] && objects.length > 0) {
                        //登录获取本地用户信息
                        startLocalUserInfoLoginFlow((String[]) objects);
                    } else {
                        //隐藏loading弹窗
                        loadingDialog.dismiss();
                    }
                } else {
                    if (objects instanceof String[] && objects.length > 0) {
                        //走传统登录方式
                        startAddressLoginFlow((String[]) objects);
                    } else {
                        //隐藏loading弹窗
                        loadingDialog.dismiss();
                    }
                }
            }
            if (taskName.equals("getAddress")) {
                // Only a String first value is stored. It becomes the RuntimeFlags config-centre address read by
                // the later config tasks.
                if (objects[0] instanceof String) {
                    String address = (String) objects[0];
                    RuntimeFlags.setConfigCenterAddress(address);
                }
            }

            // Either outcome of getNetConfig ends in finishLogin.
            if (taskName.equals("getNetConfig")) {
                finishLogin();
            }
        }

        /**
         * Progress reports are ignored.
         */
        @Override
        public void onProgress(String taskName, ProcessTask task, String path, Object... objects) {

        }
    }

}
