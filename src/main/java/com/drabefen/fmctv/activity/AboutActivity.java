/*
 * Screen that shows the installed version name and, when the user is logged in, a button that asks
 * the shared UpdateManager singleton for a newer build. The activity registers itself as that
 * singleton's callback during setup and clears the callback in onDestroy, so the manager no longer
 * holds this screen afterwards. A check shows a loading dialog and then runs either a
 * company-specific check or a generic one. The reply closes the dialog. UmsAgent receives the
 * pause and resume events for analytics.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.UpdateManager;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.libumsm.utils.UmsVersionUtils;
import com.drabefen.manager.util.NetUtils;
import com.wbtech.ums.UmsAgent;

/**
 * Shows the app version and, when RuntimeFlags.isLoggedIn is true, a manual update check. Results
 * arrive through canContinueAfterDismiss.
 */
public class AboutActivity extends BaseActivity implements UpdateManager.UpdateCallback {
    private Button btnCheckUpdate;
    private LoadingDialog loadingDialog;
    private TextView tvVersionName;
    private UpdateManager updateAndDownload;
    /**
     * Epoch milliseconds of the last accepted check. It starts at 0, so the first click always
     * passes the 500 ms guard.
     */
    private long clickTime;

    /**
     * Clicks go through NoRepeatClickListener. Each accepted click is logged as an "update_check"
     * analytics event before the check runs.
     */
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {
        @Override
        protected void onNoRepeatClick(View v) {
            switch (v.getId()) {
                case R.id.btn_check_update:
                    UmsAgent.onEvent(AboutActivity.this, "update_check");
                    dealCheckUpdate();
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void initListeners() {
        btnCheckUpdate.setOnClickListener(noDoubleClickListener);
        // initListeners must run after initValues, because updateAndDownload is only assigned
        // there; called earlier, this line would dereference a null field. This repeats the
        // registration already made in initValues.
        updateAndDownload.setCallback(this);
    }

    @Override
    protected void initValues() {
        tvVersionName.setText(UmsVersionUtils.getVersionName(this));
        updateAndDownload = UpdateManager.getInstance();
        updateAndDownload.setCallback(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTips(getString(R.string.update_checking_update));

        if (RuntimeFlags.isLoggedIn()) {
            btnCheckUpdate.setVisibility(View.VISIBLE);
        }else {
            btnCheckUpdate.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        btnCheckUpdate = (Button) findViewById(R.id.btn_check_update);
        tvVersionName = (TextView) findViewById(R.id.tv_version_name);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateAndDownload.setCallback(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);
    }

    /**
     * 处理检测更新逻辑
     */
    private void dealCheckUpdate() {
        // When offline, no dialog is shown and no request is sent; only a toast appears.
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(this, R.string.global_network_disable);
            return;
        }

        // 避免快速点击检测更新
        if (System.currentTimeMillis() - clickTime < 500L) {
            return;
        }
        // The reference time moves only on accepted clicks. Example: clicks at 1000 and 1300 ms
        // mean the second is 300 ms after the first and is dropped. A click at 1600 ms is 600 ms
        // after 1000, so it runs and becomes the new reference.
        clickTime = System.currentTimeMillis();

        loadingDialog.show();
        updateAndDownload.setPendingDialog(true);
        // If the config center lookup failed, the company id is not used and the generic check
        // runs instead.
        if (RuntimeFlags.isConfigCenterFailed()) {
            updateAndDownload.checkUpdate(this);
        } else {
            updateAndDownload.checkUpdateByRoomId(this, RuntimeFlags.getCompanyId());
        }
    }

    @Override
    public void canContinueAfterDismiss(boolean bSucc, int what) {
        // Only what == 1 produces a toast. Every other result just closes the loading dialog,
        // whatever bSucc says.
        if (what == 1) {
            ToastUtils.showShort(this, R.string.update_no_new_version);
        }
        loadingDialog.dismiss();
    }
}
