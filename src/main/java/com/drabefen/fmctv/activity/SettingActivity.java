/*
 * Shows the settings menu as a list of name and value rows and opens the matching screen or action
 * for each row. Rows are rebuilt in onResume from a string array, so the logged-in account name
 * and the wallpaper name refresh after returning from other screens. Clicks are dispatched by list
 * position, which must line up with the ITEM_ constants. Log export to USB and log upload run
 * through callbacks that update an export dialog or a loading dialog.
 */
package com.drabefen.fmctv.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.ExportLogDialog;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.ChannelUtils;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.listener.NoRepeatItemClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.LogExporter;
import com.drabefen.fmctv.util.LogUploader;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.http.HttpRequest;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.util.HandlerUtils;
import com.drabefen.manager.util.PermissionUtils;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements  AdapterView.OnItemClickListener, CustomAdapter.LayoutView {

    /**
     * At most this many rows are built, positions 0 to 6, whatever the length of the name array.
     */
    private static final int MENU_SIZE = 7;

    /**
     * Row positions. They must follow the order of setting_menu_name_array, because rows are added
     * in array order and clicks switch on the position.
     */
    private static final int ITEM_SERVER = 0;
    private static final int ITEM_ACCOUNT = 1;
    private static final int ITEM_MIC_VIDEO = 2;
    private static final int ITEM_WALLPAPER = 3;
    private static final int ITEM_USB_EXPORT = 4;
    private static final int ITEM_REPORT_LOGS = 5;
    private static final int ITEM_ABOUT = 6;
    private static final int ITEM_HELP = 7;
    private static final int ITEM_AGREEMENT = 8;

    private ListView settingMenuListview;

    private CustomAdapter<MenuItem> adapter;

    /**
     * Time of the last accepted onItemClick call, used for its 500 ms guard.
     */
    private long mmClickItemTime = 0;

    private ExportLogDialog usbExportDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        settingMenuListview = findViewById(R.id.lv_setting_item);
    }

    @Override
    protected void initValues() {
        // Starts empty; setDisplayName fills the rows on each onResume. The adapter gets row views
        // from this activity through setView.
        adapter = new CustomAdapter<MenuItem>(new ArrayList<MenuItem>());
        adapter.setLayoutView(this);
        settingMenuListview.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        // Clicks go to SettingOnItemClick, not to this activity's own onItemClick.
        settingMenuListview.setOnItemClickListener(new SettingOnItemClick());
    }

    /**
     *  点击对应item监听
     */
    class SettingOnItemClick extends NoRepeatItemClickListener {
        private SettingOnItemClick() {
        }

        @Override
        public void onNoRepeatItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent;

            switch (position) {
                case ITEM_SERVER:
                    UmsAgent.onEvent(SettingActivity.this, "settings_login_server");

                    intent = new Intent(SettingActivity.this, ServerSettingActivity.class);
                    startActivity(intent);
                    break;
                case ITEM_ACCOUNT:
                    UmsAgent.onEvent(SettingActivity.this, "settings_my_account");
                    dealMyAccountOnClick();
                    break;
                case ITEM_MIC_VIDEO:
                    UmsAgent.onEvent(SettingActivity.this, "mic_video_test");

                    intent = new Intent(SettingActivity.this, AVTestActivity.class);
                    startActivity(intent);
                    break;
                case ITEM_WALLPAPER:
                    intent = new Intent(SettingActivity.this, WallpaperActivity.class);
                    startActivity(intent);
                    break;
                case ITEM_USB_EXPORT:
                    // From Android M on, storage permissions are requested first and the export
                    // starts from onRequestPermissionsResult; older versions export at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        List<String> permissions = new ArrayList<>();
                        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        permissions.add("android.permission.WRITE_MEDIA_STORAGE");
                        PermissionUtils.requestPermission(SettingActivity.this, permissions);
                    } else {
                        showDialogAndExport();
                    }
                    break;
                case ITEM_REPORT_LOGS:
                    // Creates a new uploader for each click. Its callbacks dismiss the shared
                    // loadingDialog and post the result toast to the main thread through
                    // HandlerUtils.
                    LogUploader uploader = new LogUploader();

                    uploader.setCallback(new LogUploader.UploadCallback() {
                        @Override
                        public void onUploadSuc() {
                            loadingDialog.dismiss();
                            HandlerUtils.postToMain(() ->
                                    ToastUtils.showShort(SettingActivity.this, getString(R.string.dialog_uploading_success)));
                        }

                        @Override
                        public void onUploadFailed() {
                            loadingDialog.dismiss();
                            HandlerUtils.postToMain(() ->
                                    ToastUtils.showShort(SettingActivity.this, getString(R.string.dialog_uploading_failed)));
                        }
                    });
                    // The loading dialog is created once and reused, with its tip reset on later
                    // clicks. The upload starts before the dialog is shown.
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(SettingActivity.this, getString(R.string.dialog_uploading_logs_tip));
                    } else {
                        loadingDialog.setTips(getString(R.string.dialog_uploading_logs_tip));
                    }
                    uploader.start();
                    loadingDialog.show();
                    break;
                case ITEM_ABOUT:
                    UmsAgent.onEvent(SettingActivity.this, "settings_about");
                    intent = new Intent(SettingActivity.this, AboutActivity.class);
                    startActivity(intent);
                    break;
                case ITEM_HELP:

                    UmsAgent.onEvent(SettingActivity.this, "settings_privacy");

                    intent = new Intent(SettingActivity.this, PactActivity.class);
                    intent.setAction("ACTION_PRIVACY_PACT");
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drops a call that comes less than 500 ms after the last accepted one. The timestamp is
        // updated only for accepted calls, so calls at 0, 300 and 600 ms accept 0 and 600.
        if (System.currentTimeMillis() - mmClickItemTime < 500L) {
            return;
        }

        mmClickItemTime = System.currentTimeMillis();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the export once the permission request returns, for any request code.
        showDialogAndExport();
    }

    /**
     * Shows a new dialog for each export in state 0, then runs LogExporter. exportLogListener
     * moves the dialog to state 1 on completion or to state 2 with the reason on error, and
     * dismisses it on cancel. Its submit button only dismisses it.
     */
    private void showDialogAndExport() {
        usbExportDialog = new ExportLogDialog(this);
        usbExportDialog.setSubmitListener(view -> usbExportDialog.dismiss());
        usbExportDialog.setState(0);
        usbExportDialog.show();

        LogExporter.startExport(this, exportLogListener);
    }

    private LogExporter.ExportCallback exportLogListener = new LogExporter.ExportCallback() {

        @Override
        public void onExportStart() {
        }

        @Override
        public void onExportCompleted(String[] exportedPaths, Boolean[] results) {
            if (usbExportDialog != null) {
                usbExportDialog.setState(1);
            }
        }

        @Override
        public void onExportError(int reason) {
            if (usbExportDialog != null) {
                usbExportDialog.setStateAndReason(2, reason);
            }
        }

        @Override
        public void onExportCancel() {
            if (usbExportDialog != null) {
                usbExportDialog.dismiss();
            }
        }
    };
    /**
     * Shared between the upload callbacks and the click handler that creates it.
     */
    LoadingDialog loadingDialog;
    private void dealMyAccountOnClick() {
        Intent intent;
        // Two login models. A non-FM server uses the cached LoginParam: it needs both a username
        // and a password while logged in. Otherwise the HttpRequest access token is used.
        // setDisplayName uses the same test, so the two must stay in sync.
        if (AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
            // 使用缓存的登录参数
            LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
            // A cached user name, a cached password and the logged-in flag must all be present to
            // open the logout screen; otherwise the pteActivity login screen opens.
            if (!TextUtils.isEmpty(loginParam.lastUserName) &&
                    !TextUtils.isEmpty(loginParam.userPassword) &&
                    RuntimeFlags.isLoggedIn()) {
                intent = new Intent(this, LogoutActivity.class);
            } else {
                intent = new Intent(this, com.drabefen.fmctv.pteActivity.LoginActivity.class);
            }
        } else {
            // Here a stored access token plus the logged-in flag opens the logout screen;
            // otherwise this package's LoginActivity opens.
            if (HttpRequest.loginInfo != null
                    && HttpRequest.loginInfo.getAccessToken() != null && RuntimeFlags.isLoggedIn()) {
                intent = new Intent(this, LogoutActivity.class);
            } else {
                intent = new Intent(this, LoginActivity.class);
            }
        }

        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmsAgent.onResume(this);
        setDisplayName();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmsAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that export callbacks arriving after destruction skip the dialog through
        // their null checks.
        usbExportDialog = null;
    }

    /**
     * Builds one MenuItem per name in setting_menu_name_array, up to MENU_SIZE, and hands the list
     * to the adapter. Only the account row gets an account name and the wallpaper row gets the
     * current wallpaper name; every other row has an empty value.
     */
    private void setDisplayName(){
        String[] itemNames = getResources().getStringArray(R.array.setting_menu_name_array);
        String name;
        List<MenuItem> menuItems = new ArrayList<>();

        for (int position = 0; position < itemNames.length && position != MENU_SIZE; position++) {
            MenuItem item = new MenuItem();
            item.name = itemNames[position];

            // Uses the same two login models as dealMyAccountOnClick. The non-FM branch shows the
            // cached user name, and the other branch shows the display name of UserInfoManager's
            // current user, each only while logged in.
            if (position == ITEM_ACCOUNT && AppSettings.isNotFmServer(this) && !ServerConfigUtils.isFmServer()) {
                LoginParam param = ConfDataContainer.getInstance().getLoginInfoFromCache();
                if (!TextUtils.isEmpty(param.lastUserName)
                        && !TextUtils.isEmpty(param.userPassword)
                        && RuntimeFlags.isLoggedIn()) {
                    name = param.lastUserName;
                } else {
                    name = "";
                }
            } else {
                CurrentUserInfo currentUserInfo = UserInfoManager.getInstance().getCurrentUserInfo();

                if (position == ITEM_ACCOUNT && currentUserInfo != null && RuntimeFlags.isLoggedIn()) {
                    name = currentUserInfo.getDisplayName();
                } else {
                    name = "";
                }
            }
            item.value = name;

            // Replaces the empty value set above with the current wallpaper name.
            if(position == ITEM_WALLPAPER) {
                item.value = WallpaperManager.getInstance().getWallpaperName(this);
            }


            // On the NEUTRAL channel, the row at the array's last index is not added and the loop
            // ends; with 7 names, only rows 0 to 5 appear.
            if (ChannelUtils.getChannel() == ChannelUtils.Channel.NEUTRAL && position == itemNames.length - 1) {
                break;
            }
            menuItems.add(item);
        }

        adapter.updateDataAndNotifyDataChanged(menuItems);
    }

    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and fills its two text views from the adapter data at
        // this position.
        View view = LayoutInflater.from(this).inflate(R.layout.item_setting_menu, null);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvValue = view.findViewById(R.id.tv_value);

        tvName.setText(adapter.getAdapterData().get(position).name);
        tvValue.setText(adapter.getAdapterData().get(position).value);
        return view;
    }


    /**
     * One menu row: name is the label, and value is the text shown beside it, empty when there is
     * none.
     */
    private class MenuItem {
        private String name;
        private String value;
    }
}
