/*
 * Lists the rooms returned by HttpRequest.getRoomList in a ListView through a CustomAdapter, and
 * enters the chosen room through the HstStartRoomManager singleton. One LoadingDialog covers both
 * loading the list and entering a room. Each onResume reloads the list and registers a new
 * MyStartRoomListener, and the first resume after creation also shows the dialog. A click on an
 * item calls dealEnter, and the listener's callbacks update the dialog and open MeetingActivity on
 * success or InputPasswordActivity when a password is needed. HTTP replies come back through
 * onSuccess and onFailure; both close the dialog and make the refresh button focusable.
 */
package com.drabefen.fmctv.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.meeting.HstStartRoomManager;

import java.util.ArrayList;

/**
 * [会议列表]
 */
public class RoomlistActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        BaseHttpRequest.HttpResult, CustomAdapter.LayoutView {

    private String TAG = "RoomlistActivity";

    private ListView roomListView;
    private Button refreshButton;
    private CustomAdapter<ResRoomInfo> adapter;
    private LoadingDialog loadingDialog;

    /**
     * Set in initValues and cleared by the first onResume, so the list-loading dialog is shown
     * automatically only once.
     */
    private boolean isOnCreate = false;
    /**
     * Set true only by dealEnter and false by a manual refresh, so back or escape cancels only
     * during a room entry.
     */
    private boolean canCancelDialog = false;
    /**
     * Progress state from onState; dealEnter resets it to 0, and cancel requires it to be below 5.
     */
    private int mEnterState;
    private boolean bDoingCancel = false;
    private HstStartRoomManager roomManager;

    private class MyStartRoomListener implements HstStartRoomManager.StartRoomListener
    {
        // 房间密码错误通知, 发生在进入房间
        @Override
        public void inputRoomPassword(boolean psw)
        {
            // Dismisses directly, without the isShowing check that dismissLoading makes.
            loadingDialog.dismiss();
            // 弹出输入房间密码界面
            Intent intent = new Intent(RoomlistActivity.this, InputPasswordActivity.class);
            startActivity(intent);
        }

        @Override
        public void onActionResult(int action)
        {
            // 0 means the room was entered; any other code becomes a toast through ErrorMessages.
            if (action == 0)

            {
                //进入房间成功
                Intent intent = new Intent(RoomlistActivity.this, MeetingActivity.class);
                startActivity(intent);
            } else {
                ToastUtils.showToast(RoomlistActivity.this, ErrorMessages.getErrorMessage(RoomlistActivity.this, action));
            }

            dismissLoading();
        }

        // 进入房间取消成功
        public void OnCancel() {
            bDoingCancel = false;
            dismissLoading();
        }

        // 进入房间状态改变
        @Override
        public void onState(int state) {
            mEnterState = state;

            // Progress text is applied only while the dialog is open, so a late state does not
            // write into a closed dialog.
            if (loadingDialog.isShowing()) {
                loadingDialog.setMessage(ProgressStrings.getProgressText(RoomlistActivity.this, state));
            }
        }

        @Override
        public void onSessionClose() {
            Log.i(TAG, "onSessionClose()");
            // A closed session closes the dialog and shows a timeout toast.
            dismissLoading();
            ToastUtils.showToast(RoomlistActivity.this, RoomlistActivity.this.getResources().getString(R.string.roomlist_timeout_prompt));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roomlist);

        initViews();
        initValues();
        initListeners();
    }

    @Override
    protected void initViews() {
        roomListView = (ListView) findViewById(R.id.roomlist_info_listview);
        refreshButton = (Button) findViewById(R.id.refresh_button);
    }

    /**
     * init views attribute
     */
    @Override
    protected void initValues() {
        isOnCreate = true;

        roomManager = HstStartRoomManager.getInstance();
        // Enters with the platform account the login screen keeps.
        roomManager.setLoginParam(AppSettings.getLoginUsername(this), AppSettings.getLoginPassword(this));

        // Starts with an empty list; this activity builds each row through the LayoutView setView
        // callback.
        adapter = new CustomAdapter<ResRoomInfo>(new ArrayList<ResRoomInfo>());
        adapter.setLayoutView(this);
        roomListView.setItemsCanFocus(true);
        roomListView.setAdapter(adapter);
        loadingDialog = new LoadingDialog(this);
        // Refresh stays unfocusable until the first list reply, success or failure.
        refreshButton.setFocusable(false);

    }

    /**
     * add listener
     */
    @Override
    protected void initListeners() {
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and escape are consumed while the dialog is cancellable, even when no
                // cancel is sent. bDoingCancel stops repeated cancel calls until the next
                // dealEnter clears it (HstStartRoomManager never calls OnCancel).
                if (canCancelDialog && (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK)) {
                    // cancelling is only possible before the enter state reaches 5
                    if (mEnterState < 5 && !bDoingCancel) {
                        if (loadingDialog != null || loadingDialog.isShowing()) {
                            loadingDialog.setMessage(getString(R.string.global_doing_cancel));
                        }
                        bDoingCancel = true;
                        // Unlike RoomListMangerActivity, no entry gate is reopened here, because
                        // this screen keeps none.
                        roomManager.cancel();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        roomListView.setOnItemClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    /**
     * regist button event
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {
        if (hasNet()) {
            // Empties the list before reloading and marks the dialog non-cancellable, so back
            // cannot cancel a list load.
            adapter.updateData((ArrayList) null);
            canCancelDialog = false;
            loadData();
            // The dialog is opened only if it is not already open, so a refresh during a load
            // keeps the current dialog.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setMessage(getString(R.string.room_list_loading_list));
                loadingDialog.show();
            }
        }

    }

    /**
     * list view item click
     * 
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current data, so the list must not have changed since the
        // click.
        ResRoomInfo resRoomInfo = (ResRoomInfo) adapter.getAdapterData().get(position);
        dealEnter(resRoomInfo.getRoomId());
    }

    /**
     * 请求数据
     * 
     */
    public void loadData() {
        if (hasNet()) {
            // This activity receives the reply through onSuccess or onFailure; with no network,
            // hasNet shows a toast and nothing is sent.
            new HttpRequest().getRoomList(this, null, 1, 10000);
        }

    }

    /**
     * success request back
     */
    @Override
    public void onSuccess(String tag, String content) {
        dismissLoading();
        Gson gson = new Gson();
        // The body is parsed as a JSON array of ResRoomInfo. A null result leaves the current list
        // untouched, and the tag is ignored.
        ArrayList<ResRoomInfo> roomInfos = gson.fromJson(content, new TypeToken<ArrayList<ResRoomInfo>>() {
        }.getType());
        if (roomInfos != null) {
            adapter.updateData(roomInfos);
        }
        refreshButton.setFocusable(true);
    }

    @Override
    public void onFailure(String tag, int errcode, String content) {
        dismissLoading();
        ToastUtils.showToast(this, R.string.meetlist_get_failure);
        refreshButton.setFocusable(true);
    }

    /**
     * 屏幕区域获得焦点时调用该方法
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {

            // Each time the window regains focus, the list takes focus and selection returns to
            // the first row.
            roomListView.requestFocus();
            roomListView.setSelection(0);

        }
    }

    /**
     * listview set view callback
     * 
     * @param position
     * @param convertView
     * @param parent
     * 
     * @return
     */
    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        return getAttendView(position, convertView, parent);
    }

    /**
     * [initialize listview item view]
     * 
     * @return
     */
    public View getAttendView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated only when convertView is null, and its
        // TextViews are kept in a holder in the view tag.
        AttendViewHolder attendViewHolder;
        if (null == convertView) {
            convertView = getLayoutInflater().inflate(R.layout.item_list_attend_normal, null);
            attendViewHolder = new AttendViewHolder();
            attendViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.item_attend_name_textview);
            attendViewHolder.numTextView = (TextView) convertView.findViewById(R.id.item_attend_num_textview);
            convertView.setTag(attendViewHolder);
        } else {
            attendViewHolder = (AttendViewHolder) convertView.getTag();
        }

        ResRoomInfo resRoomInfo = (ResRoomInfo) adapter.getAdapterData().get(position);
        attendViewHolder.nameTextView.setText(resRoomInfo.getRoomName());
        // Occupancy is shown as current over maximum, for example 3 users of 10 as "3/10".
        attendViewHolder.numTextView.setText(resRoomInfo.getCurUserCount() + "/" + resRoomInfo.getMaxUserCount());

        return convertView;
    }

    class AttendViewHolder {
        public TextView nameTextView;
        public TextView numTextView;

    }

    public boolean hasNet() {
        boolean hasNet = NetUtils.isNetworkAvailable();
        if (!hasNet) {
            ToastUtils.showToast(RoomlistActivity.this, getString(R.string.global_network_disable));
        }
        return hasNet;
    }

    /**
     * Nothing here blocks a second entry while one is running. Each call resets the cancel
     * bookkeeping and shows a cancellable dialog before enterRoom is called.
     */
    public void dealEnter(long roomId) {
        if (hasNet()) {
            loadingDialog.setMessage(getString(R.string.join_activity_enter_progress0));
            loadingDialog.show();

            bDoingCancel = false;
            mEnterState = 0;
            canCancelDialog = true;
            roomManager.enterRoom(roomId);
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (loadingDialog != null) {
            // The dialog is dropped after it is dismissed, so the null checks in dismissLoading
            // skip it afterwards.
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for good: the shared manager lets go of this screen's listener before the
        // screen below sets its own in onResume.
        if (isFinishing()) {
            roomManager.setStartRoomListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        if (isOnCreate) {
            isOnCreate = false;
            loadingDialog.setMessage(getString(R.string.room_list_loading_list));
            loadingDialog.show();
        }
        // A new listener object is registered on each resume, replacing whatever another screen
        // set on the shared manager.
        roomManager.setStartRoomListener(new MyStartRoomListener());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a login record or an access token this screen cannot work, so it closes before
        // it is shown.
        if (HttpRequest.loginInfo == null || HttpRequest.loginInfo.getAccessToken() == null) {
            finish();
        }
    }
}
