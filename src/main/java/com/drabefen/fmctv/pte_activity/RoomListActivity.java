/*
 * Room list screen. Each load shows the loading dialog, rebuilds LoginHelper, RoomHelper and
 * EnterRoomHelper, and asks LoginHelper for the list. onLoginSuccess then calls
 * RoomHelper.queryRoomList, and onRoomListUpdated sorts the rooms and feeds the adapter. The
 * loading dialog also acts as a busy flag: loadRoomList returns at once while it is showing, and
 * each result callback dismisses it. Clicking a row enters that room, and back or escape releases
 * the helpers on a worker thread before the screen closes. The activity also draws the rows, as
 * the adapter's LayoutView.
 */
package com.drabefen.fmctv.pte_activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.logic.EnterRoomHelper;
import com.drabefen.fmctv.logic.LoginHelper;
import com.drabefen.fmctv.logic.RoomComparator;
import com.drabefen.fmctv.logic.RoomHelper;
import com.drabefen.fmctv.logic.ServerErrorUtils;
import com.drabefen.fmctv.utils.ErrorMessageUtils;
import com.drabefen.fmctv.utils.NetworkUtils;
import com.drabefen.fmctv.utils.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.util.LogUtil;
import com.drabefen.nativeapi.adaptor.RoomInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 房间列表界面
 */
public class RoomListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoginHelper.Callback, RoomHelper.Callback, CustomAdapter.LayoutView {
    private final String TAG = "RoomListActivity";

    private ListView roomListView;
    private Button refreshButton;
    private LoadingDialog loadingDialog;
    /**
     * Holds the rows shown; setView and onItemClick both index into its data by list position.
     */
    private CustomAdapter<RoomInfo> adapter;

    private LoginHelper loginHelper;
    private RoomHelper roomHelper;
    private EnterRoomHelper enterRoomHelper;
    /**
     * Created once and reused to sort every list that RoomHelper delivers.
     */
    private RoomComparator roomComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.i(TAG, "onResume");
        // Every resume tries a reload. With judgeCount true it neither clears the list nor starts
        // when the dialog count is 1 or more.
        loadRoomList(true);
    }

    @Override
    protected void initViews() {
        roomListView = (ListView) findViewById(R.id.lv_room_list);
        refreshButton = (Button) findViewById(R.id.refresh_button);
    }

    @Override
    protected void initListeners() {
        roomListView.setOnItemClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    protected void initValues() {
        adapter = new CustomAdapter<>(new ArrayList<RoomInfo>());
        adapter.setLayoutView(this);
        roomListView.setAdapter(adapter);

        // The refresh button cannot take focus until a result callback (login failure, list update
        // or connect failure) makes it focusable again.
        refreshButton.setFocusable(false);

        loadingDialog = new LoadingDialog(this, getString(R.string.room_list_loading_list));

        roomComparator = new RoomComparator();
    }

    /**
     * Releases the previous helpers and builds fresh ones; it is called right before every
     * room list request.
     */
    private void initManagers() {
        // Old helpers are released before new ones replace them, so a repeated load never leaves
        // an earlier set running.
        releaseManagers();

        loginHelper = new LoginHelper();
        loginHelper.setCallback(this);

        roomHelper = new RoomHelper();
        roomHelper.setCallback(this);

        // Rebuilt with the other helpers, so onItemClick finds a non-null EnterRoomHelper only
        // after a load has started.
        enterRoomHelper = new EnterRoomHelper(this);
    }

    private void releaseManagers() {
        if (loginHelper != null) {
            loginHelper.release();
            loginHelper = null;
        }
        if (roomHelper != null) {
            roomHelper.stop();
            roomHelper = null;
        }
        if (enterRoomHelper != null) {
            enterRoomHelper.release();
            enterRoomHelper = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // The helpers are released before super.onDestroy, while the activity is still valid as
        // their context.
        releaseManagers();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button registers this listener. false forces a full reload that clears
        // the current list.
        loadRoomList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(this, R.string.global_network_disable);
        } else {
            try {
                if (enterRoomHelper != null) {
                    // Enters the room whose dwRoomID is stored in the clicked row. A
                    // NullPointerException from this lookup or call is only printed, and the click
                    // has no effect.
                    enterRoomHelper.enterRoom(adapter.getAdapterData().get(position).dwRoomID);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window regains focus, the list takes focus and its first row is selected.
        if (hasFocus) {
            roomListView.requestFocus();
            roomListView.setSelection(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // 返回键或ESC键：在后台线程释放资源后关闭界面
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == 111) {
            if (loadingDialog != null) {
                loadingDialog.show();
                loadingDialog.setMessage(getString(R.string.global_doing_some_thing));
            }

            // releaseManagers runs off the UI thread while the dialog shows the busy text. finish
            // is posted back through runOnUiThread, so the screen closes only after the helpers
            // are released.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    releaseManagers();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }).start();

            // Returning true consumes the key, so the default back handling cannot finish the
            // activity before the release completes.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * A showing dialog means a load is in progress, so the call returns at once. Resuming during a
     * refresh therefore starts no second request.
     */
    private void loadRoomList(boolean judgeCount) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(RoomListActivity.this)) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            ToastUtils.show(RoomListActivity.this, R.string.global_network_disable);
        } else {
            if (judgeCount) {
                // The count comes from LoadingDialog. The request starts only while it is below 1,
                // and the existing rows stay on screen.
                if (loadingDialog.getCount() < 1) {
                    loadingDialog.show();
                    initManagers();
                    loginHelper.requestRoomList();
                }
            } else {
                // The message is reset because onKeyDown may have replaced it with the busy text.
                loadingDialog.setMessage(getString(R.string.room_list_loading_list));
                loadingDialog.show();
                // 清空之前的列表数据
                adapter.updateData((ArrayList<RoomInfo>) null);

                initManagers();
                loginHelper.requestRoomList();
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        LogUtil.i(TAG, "onLoginSuccess");

        // Second step of a load: once login is done the list is queried, and the results arrive in
        // onRoomListUpdated or onConnectFailed.
        roomHelper.queryRoomList();
    }

    @Override
    public void onLoginFailed(int errcode) {
        LogUtil.i(TAG, "onLoginFailed");

        refreshButton.setFocusable(true);

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        ToastUtils.show(this,
                TextUtils.isEmpty(ServerErrorUtils.getErrorMessage(this, errcode)) ?
                        ErrorMessageUtils.getErrorMessage(this, errcode) : ServerErrorUtils.getErrorMessage(this, errcode));
    }

    @Override
    public void onRoomListUpdated(ArrayList<RoomInfo> roomInfos) {
        if (adapter != null && roomInfos != null) {
            // Sorts, in place, the list RoomHelper delivered before it reaches the adapter. A null
            // list leaves the adapter as it was, which is empty after a refresh.
            Collections.sort(roomInfos, roomComparator);
            adapter.updateData(roomInfos);
        }

        // The dialog closes even when no list arrived, which unblocks the next loadRoomList.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        refreshButton.setFocusable(true);
    }

    @Override
    public void onCloudUpdate(boolean bMustUpdate, String strUpgradeVersion, String[] lsDownloadUrl) {

    }

    @Override
    public void onConnectFailed(int errcode) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Only errcode 1 shows the connect-timeout toast; any other code just closes the dialog.
        if (errcode == 1) {
            ToastUtils.show(this, R.string.global_connect_timeout);
        }

        refreshButton.setFocusable(true);
    }

    @Override
    public <T> View setView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(RoomListActivity.this).inflate(R.layout.item_room_list, null);
            holder = new ViewHolder();
            holder.roomName = (TextView) view.findViewById(R.id.tv_room_name);
            holder.userCount = (TextView) view.findViewById(R.id.tv_user_count);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RoomInfo roomInfo = adapter.getAdapterData().get(position);
        holder.roomName.setText(roomInfo.strRoomName);
        holder.userCount.setText(roomInfo.dwCurUserCount + "/" + roomInfo.dwMaxUserCount);

        return view;
    }

    /**
     * Caches the two TextViews of a row so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView roomName;
        private TextView userCount;
    }
}
