/*
 * Lets the user turn on a custom host and port for the login server and saves that choice.
 * initValues loads the saved flag and address into a checkbox and two text fields. The checkbox
 * enables or disables the fields, and every text change re-checks whether the save button may be
 * pressed. Saving validates the input and writes it to AppSettings, ServerConfigUtils and
 * ServerManager, or clears it when the checkbox is off. It then drops login state, refreshes
 * config data and closes the screen.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.fsutils.LoginController;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.ConfigChannelModel;
import com.drabefen.manager.model.configCenter.ConfigModel;
import com.drabefen.manager.server.ServerManager;
import com.wbtech.ums.UmsAgent;

public class ServerSettingActivity extends BaseActivity implements TextWatcher, CompoundButton.OnCheckedChangeListener {

    /**
     * When checked, the host and port fields are editable and their values are saved; when
     * unchecked, the default server is used.
     */
    private CheckBox cbServer;
    private EditText edtHost;
    private EditText edtPort;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_setting);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        cbServer = findViewById(R.id.cb_server);
        edtHost = findViewById(R.id.edt_host);
        edtPort = findViewById(R.id.edt_port);
        btnSave = findViewById(R.id.btn_save);
    }

    @Override
    protected void initListeners() {
        cbServer.setOnCheckedChangeListener(this);
        btnSave.setOnClickListener(noDoubleClickListener);
        edtHost.addTextChangedListener(this);
        edtPort.addTextChangedListener(this);
        edtHost.setOnFocusChangeListener(focusChangeListener);
        edtPort.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Save clicks from the button log setting_login_server_save and then go to saveSerInfo.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save:

                    UmsAgent.onEvent(ServerSettingActivity.this, "setting_login_server_save");

                    saveSerInfo();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On any focus change, moves the cursor to the end of the host or port text; other views are
     * ignored.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText view;
            switch (v.getId()) {
                case R.id.edt_host:
                    view = edtHost;
                    break;
                case R.id.edt_port:
                    view = edtPort;
                    break;
                default:
                    return;
            }
            view.setSelection(view.getText().toString().length());
        }
    };

    @Override
    protected void initValues() {
        // The checkbox starts from the saved flag, and setEdtValue fills the fields from
        // AppSettings only when it is checked.
        cbServer.setChecked(AppSettings.isServerFlag(this));
        setEdtValue(cbServer.isChecked());
        // Listeners are attached only after initValues. So setChecked and setText here fire
        // neither onCheckedChanged nor afterTextChanged, and these helpers must be called by hand.
        dealCheckBoxChanged(cbServer.isChecked());
        setSaveBtnStatus();
    }

    private void saveSerInfo() {

        // Input is checked again here, but only when the custom server is on. An empty host, an
        // empty port or a port above 65535 shows a toast and keeps the screen open; for example
        // "70000" is rejected and "8080" passes.
        if (cbServer.isChecked() && edtHost.length() < 1) {
            ToastUtils.showShort(this, R.string.ser_server_err);
            return;
        } else if (cbServer.isChecked() && (edtPort.length() < 1 || Integer.valueOf(edtPort.getText().toString()) > 65535)) {
            ToastUtils.showShort(this, R.string.ser_port_err);
            return;
        }
        if (cbServer.isChecked()) {
            AppSettings.setServerHost(this, edtHost.getText().toString());
            AppSettings.setServerPort(this, edtPort.getText().toString());
            // The port string is persisted first and then parsed as an int for the runtime
            // address.
            ServerConfigUtils.setServerAddress(edtHost.getText().toString(),
                    Integer.parseInt(edtPort.getText().toString()));
        } else {
            ServerConfigUtils.clearServerAddress();
        }
        AppSettings.setServerFlag(this, cbServer.isChecked());
        // A server change invalidates any login. The current user, the saved password and the
        // logged-in flag are all reset, so the settings menu shows no account afterwards.
        cleanLoginInfo();

        // ServerManager gets the same choice: the typed host and port when enabled, otherwise its
        // default server.
        ServerManager serverManager = ServerManager.getInstance();
        boolean enable = cbServer.isChecked();
        serverManager.setIsUserSetServer(enable);

        if (enable) {
            // 配置了高级设置 fms服务器
            serverManager.saveServerToGlobalAndLocal(edtHost.getText().toString(), edtPort.getText().toString());
        } else {
            // 未配置高级设置，使用默认的fms服务器
            serverManager.setCurDefaultFmServer();
        }

        // The config flag marks whether the default server is in use, the inverse of the checkbox.
        // It is saved, then the feature version is refreshed and cached channel data cleared
        // before the toast and finish.
        ConfigService.getConfigEntityInstance().isSaveDefaultServer = !enable;
        ConfigService.saveConfig(null, this);
        ConfigModel.getInstance().freshFeatureVersion();
        ConfigChannelModel.getInstance().clear();
        ToastUtils.showShort(this, R.string.ser_success_save);
        finish();
    }

    /**
     * 清除登录信息
     */
    private void cleanLoginInfo() {
        UserInfoManager.getInstance().setCurrentUserInfo(null);
        LoginController.clearSavedPassword();
        RuntimeFlags.setLoggedIn(false);
    }

    /**
     * Unchecked clears both fields; checked restores the saved host and port. Each cursor is
     * placed at the end of its text.
     */
    private void setEdtValue(boolean checked) {
        String host = checked ? AppSettings.getServerHost(this) : "";
        String port = checked ? AppSettings.getServerPort(this) : "";
        edtHost.setText(host);
        edtHost.setSelection(host.length());
        edtPort.setText(port);
        edtPort.setSelection(port.length());
    }

    /**
     * Order matters: the fields are enabled first, then setEdtValue runs, and its setText fires
     * afterTextChanged, so the save button is updated for the new checkbox state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_server:

                UmsAgent.onEvent(this, "setting_login_server");

                dealCheckBoxChanged(isChecked);
                setEdtValue(isChecked);
                break;
            default:

                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Any edit in either field re-evaluates the save button.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        setSaveBtnStatus();
    }

    /**
     * 根据选择状态改变高级设置中Host和port信息
     * @param isChecked
     */
    private void dealCheckBoxChanged(boolean isChecked) {
        // Focusable, focusable in touch mode and enabled are toggled together for both fields, so
        // disabled fields can neither be typed in nor take focus.
        edtHost.setFocusableInTouchMode(isChecked);
        edtHost.setFocusable(isChecked);
        edtHost.setEnabled(isChecked);
        edtPort.setFocusableInTouchMode(isChecked);
        edtPort.setFocusable(isChecked);
        edtPort.setEnabled(isChecked);
    }

    private void setSaveBtnStatus() {
        boolean result = edtHost.length() > 0 && edtPort.length() > 0 && isServerAddress(edtHost.getText().toString());
        boolean allow = !cbServer.isChecked() || result;
        btnSave.setEnabled(allow);
        btnSave.setFocusable(allow);
    }

    /**
     * Accepts a host only if it is non-empty, contains a dot and has no leading, trailing or
     * doubled dot. For example "a.b" passes, while ".a.b", "a.b.", "a..b" and "ab" fail.
     */
    private static boolean isServerAddress(String serverHost) {
        return !TextUtils.isEmpty(serverHost)
                && !serverHost.startsWith(".")
                && !serverHost.endsWith(".")
                && !serverHost.contains("..")
                && serverHost.contains(".");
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
}
