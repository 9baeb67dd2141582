/*
 * Landscape home screen offering create, my meetings, login, join and settings entries. At
 * creation it hides branding on the neutral channel, may start an automatic login, registers for
 * wallpaper changes and requests permissions. Each resume reapplies the wallpaper and switches the
 * entries between the logged-in and logged-out sets. Taps pass a 500 ms touch-down filter in
 * dispatchTouchEvent and then a no-repeat click listener. Login and meeting creation both branch
 * on the same non-FM-server test. Destroying this screen removes the wallpaper listener and
 * finishes every activity to exit the app.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.fsutils.ChannelUtils;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.model.WallpaperManager.WallpaperListener;
import com.drabefen.manager.application.ActivityManager;
import com.drabefen.manager.util.PermissionUtils;
import com.wbtech.ums.UmsAgent;

public class PremeetingActivity extends BaseActivity implements WallpaperListener {

    private static final String TAG = "PremeetingActivity";

    /**
     * Set in onCreate; onDestroy checks it before tearing down the listener and the app.
     */
    private boolean isInit = false;
    /**
     * Time of the last accepted touch-down. It starts at 0, so the first touch always passes the
     * 500 ms check.
     */
    private long lastClickTimeMillis = 0;
    private LinearLayout createLinearLayout;
    private LinearLayout myMeetingLinearLayout;
    private LinearLayout loginLinearLayout;
    private LinearLayout joinLinearLayout;
    private LinearLayout settingLinearLayout;
    private RelativeLayout rootRelativeLayout;
    private ImageView logoImageView;
    private TextView copyrightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInit = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_premeeting);
        Logger.info(TAG, "onCreate");
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        UmsAgent.onResume(this);
        // Runs on every resume, so entry visibility follows login state changed by screens
        // launched from here, such as returning from login.
        dealUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause");
        UmsAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        if (isInit) {
            WallpaperManager.getInstance().removeListener(this);
            // Destroying this home screen ends the whole application, not just this activity.
            ActivityManager.getInstance().finishAllActivityAndExit();
        }
    }

    @Override
    protected void initViews() {
        createLinearLayout = (LinearLayout) findViewById(R.id.create_linearlayout);
        myMeetingLinearLayout = (LinearLayout) findViewById(R.id.my_meeting_linearlayout);
        loginLinearLayout = (LinearLayout) findViewById(R.id.login_linearlayout);
        joinLinearLayout = (LinearLayout) findViewById(R.id.join_linearlayout);
        settingLinearLayout = (LinearLayout) findViewById(R.id.setting_linearlayout);
        rootRelativeLayout = (RelativeLayout) findViewById(R.id.root_relative_layout);
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        copyrightTextView = (TextView) findViewById(R.id.copyright_text_view);
    }

    @Override
    protected void initValues() {
        setSwipeBackEnable(false);
        UmsAgent.onEvent(this, "launch");
        // Needs the views from initViews, which onCreate runs first.
        dealNeutralUI();
        // Runs only once per creation, not on resume, so returning to this screen does not
        // relaunch auto-login.
        dealAutoLogin();
        WallpaperManager.getInstance().addListener(this);
        PermissionUtils.requestAllPermissions(this);
    }

    @Override
    protected void initListeners() {
        createLinearLayout.setOnClickListener(noDoubleClickListener);
        myMeetingLinearLayout.setOnClickListener(noDoubleClickListener);
        loginLinearLayout.setOnClickListener(noDoubleClickListener);
        joinLinearLayout.setOnClickListener(noDoubleClickListener);
        settingLinearLayout.setOnClickListener(noDoubleClickListener);
    }

    private void dealUI() {
        WallpaperManager.getInstance().applyWallpaper(this, rootRelativeLayout);
        // Join and settings are left visible in both states; only create, my meetings and login
        // swap.
        if (isLogin()) {
            createLinearLayout.setVisibility(View.VISIBLE);
            myMeetingLinearLayout.setVisibility(View.VISIBLE);
            loginLinearLayout.setVisibility(View.GONE);
        } else {
            createLinearLayout.setVisibility(View.GONE);
            myMeetingLinearLayout.setVisibility(View.GONE);
            loginLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void dealNeutralUI() {
        if (ChannelUtils.getChannel() != ChannelUtils.Channel.NEUTRAL) {
            return;
        }
        logoImageView.setVisibility(View.INVISIBLE);
        copyrightTextView.setVisibility(View.INVISIBLE);
    }

    private void dealAutoLogin() {
        // Auto-login starts only when nobody is logged in, stored credentials exist, and the
        // stored exit status is false. The login screen receives "ACTION_AUTO_LOGIN" as its intent
        // action.
        if (!isLogin() && isAutoLogin() && !AppSettings.isExitStatus(this)) {
            startLoginActivity("ACTION_AUTO_LOGIN");
        }
    }

    private boolean isLogin() {
        return RuntimeFlags.isLoggedIn();
    }

    private boolean isAutoLogin() {
        // Which credential pair counts depends on shouldCheckUpdate: when it is true the Pte
        // username and password are checked, otherwise the login username and password. Both
        // values of the chosen pair must be non-empty.
        if (ServerConfigUtils.shouldCheckUpdate(this)) {
            return !TextUtils.isEmpty(AppSettings.getPteUsername(this))
                    && !TextUtils.isEmpty(AppSettings.getPtePassword(this));
        } else {
            return !TextUtils.isEmpty(AppSettings.getLoginUsername(this))
                    && !TextUtils.isEmpty(AppSettings.getLoginPassword(this));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void saveWallpaper(int type) {
        // The type is only logged; the wallpaper is re-read from WallpaperManager.
        Logger.debug(TAG, "saveWallpaper() position:" + type);
        WallpaperManager.getInstance().applyWallpaper(this, rootRelativeLayout);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Logger.debug(TAG, "dispatchTouchEvent() Action:" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch-down within 500 ms of the last accepted one is consumed and never
            // dispatched. Dropped downs do not move the timestamp: with downs at 1000, 1400 and
            // 1600 ms, the second is dropped and the third passes (600 ms gap). Other actions
            // always pass through.
            if (System.currentTimeMillis() - lastClickTimeMillis <= 500) {
                return true;
            }
            lastClickTimeMillis = System.currentTimeMillis();
        }
        return super.dispatchTouchEvent(event);
    }

    private void jumpCreate() {
        Class cls;
        // A logged-in user needs admin user info to reach meeting creation; null info or a
        // non-admin user gets a toast instead. A logged-out user is sent to this package's
        // LoginActivity, not the pte one.
        if (isLogin()) {
            CurrentUserInfo currentUserInfo = UserInfoManager.getInstance().getUserInfo();
            if (currentUserInfo == null || !currentUserInfo.isUserAdmin()) {
                ToastUtils.showShort(getApplicationContext(), R.string.create_right);
                return;
            }
            cls = CreateMeetingActivity.class;
        } else {
            cls = LoginActivity.class;
        }
        jumpActivity(cls);
    }

    /**
     * Starts the target with a plain explicit intent carrying no extras or action.
     */
    public void jumpActivity(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    private void startLoginActivity() {
        startLoginActivity(null);
    }

    /**
     * The action is set only when non-empty. The pte login screen is chosen only when AppSettings
     * reports a non-FM server and ServerConfigUtils also says it is not an FM server; otherwise
     * the regular LoginActivity opens.
     */
    private void startLoginActivity(String action) {
        Intent intent = new Intent();
        if(!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            intent.setClass(PremeetingActivity.this,
                    com.drabefen.fmctv.pteActivity.LoginActivity.class);
        } else {
            intent.setClass(PremeetingActivity.this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Every entry records a UMS event before acting. The login entry starts the login screen with
     * no action, unlike the automatic path.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View view) {
            switch (view.getId()) {
                case R.id.create_linearlayout:
                    UmsAgent.onEvent(PremeetingActivity.this, "home_create_meeting");
                    dealCreateMeeting();
                    break;
                case R.id.my_meeting_linearlayout:
                    UmsAgent.onEvent(PremeetingActivity.this, "home_my_meeting");
                    jumpActivity(NewRoomListActivity.class);
                    break;
                case R.id.login_linearlayout:
                    UmsAgent.onEvent(PremeetingActivity.this, "home_login");
                    startLoginActivity();
                    break;
                case R.id.join_linearlayout:
                    UmsAgent.onEvent(PremeetingActivity.this, "home_join");
                    jumpActivity(JoinActivity.class);
                    break;
                case R.id.setting_linearlayout:
                    UmsAgent.onEvent(PremeetingActivity.this, "home_settings");
                    jumpActivity(SettingActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    private void dealCreateMeeting() {
        // Uses the same two-part non-FM-server test as startLoginActivity; in that case creation
        // is refused with a toast before any login or admin check.
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            ToastUtils.showShort(this, R.string.pre_disable_create_meeting);
            return;
        }
        jumpCreate();
    }

}
