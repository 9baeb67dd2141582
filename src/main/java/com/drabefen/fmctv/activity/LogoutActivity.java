/*
 * Shows the signed-in user's name and, on logout, clears the stored credentials for the active
 * login mode, then opens the matching login screen. The mode test, AppSettings.isNotFmServer
 * combined with ServerConfigUtils.isFmServer, is repeated in dealLogout, dealNickname and
 * startLogin, and must stay identical so the data that is cleared and the screen that opens agree.
 * dealNickname runs on every onResume, so returning here without a stored user leads straight to
 * login.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.fsutils.LoginController;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.wbtech.ums.UmsAgent;

/**
 * 服务器注销（切换用户）页面实现类
 */
public class LogoutActivity extends BaseActivity {

    /**
     * 用户昵称
     */
    private TextView tvNickname;
    /**
     * 注销按钮
     */
    private Button btnLogout;
    /**
     * 用户信息
     */
    private CurrentUserInfo userInfo;

    /**
     * 重复点击检测
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.btn_logout:
                    UmsAgent.onEvent(LogoutActivity.this, "my_account_logout");
                    // State is cleared before navigating, so the login screen opens with empty
                    // saved fields.
                    dealLogout();
                    startLogin();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 处理注销事件
     */
    private void dealLogout() {
        //判断是否是非服务器模式
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            //清空用户名和密码
            AppSettings.setPteUsername(this, null);
            AppSettings.setPtePassword(this, null);
            // In non-server mode, the LoginController's saved password is also cleared, in
            // addition to the settings.
            LoginController.clearSavedPassword();
        } else {
            //此处应该为服务器情况
            AppSettings.setLoginUsername(this, null);
            AppSettings.setLoginPassword(this, null);
            //清空登录用户的信息
            UserInfoManager.getInstance().setUserInfo(null);
        }
        // Both modes end logged out. The exit status set to true is the flag LoginActivity resets
        // to false after a successful login.
        RuntimeFlags.setLoggedIn(false);

        AppSettings.setExitStatus(this, true);
    }

    /**
     * 设置用户名字
     */
    private void dealNickname() {
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            //非服务器登录
            LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
            // The cached login counts as missing if either the name or the password is empty. That
            // redirects to login and stops here.
            if (TextUtils.isEmpty(loginParam.lastUserName) || TextUtils.isEmpty(loginParam.userPassword)) {
                startLogin();
                return;
            }
            tvNickname.setText(loginParam.lastUserName);

        } else {
            //服务器登录
            userInfo = UserInfoManager.getInstance().getUserInfo();
            // In server mode, a missing UserInfoManager entry, for example after dealLogout
            // cleared it, also redirects to login.
            if (userInfo == null) {
                startLogin();
                return;
            }
            tvNickname.setText(userInfo.getDisplayName());
        }
    }

    /**
     * 开始登录界面
     */
    private void startLogin() {
        Intent intent = null;
        // Picks the login screen for the current mode. finish removes this page so Back does not
        // return to it.
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            intent = new Intent(this, com.drabefen.fmctv.pteActivity.LoginActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        initViews();
        initValues();
        initListeners();
    }

    /**
     * 注销按钮的监听事件
     */
    @Override
    protected void initListeners() {
        this.btnLogout.setOnClickListener(noDoubleClickListener);
    }

    @Override
    protected void initValues() {
    }

    @Override
    protected void initViews() {
        this.tvNickname = (TextView) findViewById(R.id.tv_nickname);
        this.btnLogout = (Button) findViewById(R.id.btn_logout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);
        dealNickname();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }
}
