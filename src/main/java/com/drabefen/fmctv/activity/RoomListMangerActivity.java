/*
 * Shows two MeetingListFragment tabs, "attend" and "create", in one container, and enters rooms
 * through the shared HstStartRoomManager singleton while a LoadingDialog shows progress. A tab
 * switch hides the fragments, then finds each one by tag: a fragment is created and added on its
 * first selection, and on later selections it is shown and refreshed. dealEnter sets canEnterRoom
 * to false and opens a cancellable dialog. MyStartRoomListener then updates the progress text, and
 * a password prompt, a result or a session close sets the flag back and closes the dialog. The
 * listener is registered in initListeners and again on every onResume, and it is cleared in
 * onPause when the screen is finishing.
 */
package com.drabefen.fmctv.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.fragment.MeetingListFragment;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.http.HttpRequest;
import com.drabefen.manager.meeting.HstStartRoomManager;

public class RoomListMangerActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private Button createButton;
    private Button attendButton;
    private FragmentManager fragmentManager = getFragmentManager();
    private MeetingListFragment attendFragment;
    private MeetingListFragment createFragment;
    private LoadingDialog loadingDialog;
    private String TAG = "RoomListMangerActivity";

    /**
     * True from the end of onCreate until the first onResume has run, so that resume's refreshData
     * does not refresh the attend fragment that showFragment has just added.
     */
    private boolean isOncreate = false;
    /**
     * Recorded only when showLoading actually opens the dialog; the dialog's key handler acts on
     * back or escape only while it is true.
     */
    private boolean canCancelDialog = false;
    /**
     * Last progress state from onState; dealEnter resets it to 0, and the back-key handler
     * compares it against 5.
     */
    private int mEnterState;
    public boolean isNeedShowLoading = true;
    private boolean bDoingCancel = false;

    private Button refreshButton;
    /**
     * Tab ids kept in curSelect; every branch on curSelect assumes it holds one of these two
     * values.
     */
    public static final int SELECT_ATTEND_ID = 1;
    public static final int SELECT_CREATE_ID = 2;
    private int curSelect = SELECT_ATTEND_ID;
    /**
     * Gate checked by dealEnter and uiClick: false from an enter request until a terminal
     * callback, a cancel request or any refreshData call.
     */
    private boolean canEnterRoom = true;
    private HstStartRoomManager roomManager;
    /**
     * A single instance, so each setCoreCall re-registers the same object rather than stacking new
     * ones.
     */
    private MyStartRoomListener myStartRoomListener = new MyStartRoomListener();

    /**
     * The fragment only matters when it is null; for any existing fragment the result is just "no
     * loading dialog showing", so an uncreated tab never blocks a click.
     */
    private boolean canClick(MeetingListFragment fragment) {
        return fragment == null || !loadingIsShowing();

    }

    /**
     * Every terminal outcome (password prompt, result, session close) sets canEnterRoom back to
     * true and closes the dialog. OnCancel, which HstStartRoomManager never calls, does not,
     * because the back-key handler already set it when the cancel was requested.
     */
    private class MyStartRoomListener implements HstStartRoomManager.StartRoomListener
    {
        // 房间密码错误通知, 发生在进入房间
        @Override
        public void inputRoomPassword(boolean psw)
        {
            Log.i(TAG, this+"InputRoomPassword():setCanEnterRoom(true)");
            setCanEnterRoom(true);
            dismissLoading();
            Intent intent = new Intent(RoomListMangerActivity.this, InputPasswordActivity.class);
            startActivity(intent);
        }

        @Override
        public void onActionResult(int action)
        {
            Log.i(TAG, this+"OnActionResult: i:setCanEnterRoom(true)");
            setCanEnterRoom(true);

            // 0 is the success code; any other value is turned into a message by ErrorMessages and
            // shown as a toast, and the dialog closes in both cases.
            if (action == 0)

            {
                //进入房间成功
                Intent intent = new Intent(RoomListMangerActivity.this, MeetingActivity.class);
                startActivity(intent);
            } else {
                ToastUtils.showToast(RoomListMangerActivity.this, ErrorMessages.getErrorMessage(RoomListMangerActivity.this, action));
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
            // Stored so the back-key handler can refuse a cancel once entry has reached state 5.
            mEnterState = state;
            Log.i(TAG, this+"onState:" + state + "msg:" + ProgressStrings
                    .getProgressText(RoomListMangerActivity.this, state));
            setLoadingMsg(ProgressStrings.getProgressText(RoomListMangerActivity.this, state));
        }

        @Override
        public void onSessionClose() {
            Log.i(TAG, this+"onSessionClose():setCanEnterRoom(true)");
            // A closed session is handled like a failed entry: entry reopens, the dialog closes
            // and a timeout toast is shown.
            setCanEnterRoom(true);
            dismissLoading();
            ToastUtils.showToast(RoomListMangerActivity.this, getResources().getString(R.string.roomlist_timeout_prompt));
        }
    }

    /**
     * RoomlistActivity registers on the same singleton, so the most recent registration receives
     * the callbacks; calling this again on resume takes them back for this screen.
     */
    public void setCoreCall() {
        roomManager.setStartRoomListener(myStartRoomListener);
    }

    /**
     * Hides whatever the fields hold before showFragment refreshes them by tag lookup.
     */
    private void hideFragments(FragmentTransaction ft) {
        if (attendFragment != null) {
            ft.hide(attendFragment);
        }
        if (createFragment != null) {
            ft.hide(createFragment);
        }
    }

    /**
     * Example: with attend showing, showFragment(SELECT_CREATE_ID) hides attend; finding no
     * "create" tag, it adds a new fragment with setAttend(false). A second call finds that
     * fragment by tag, so it only shows it and calls refreshData.
     */
    private void showFragment(int select) {
        curSelect = select;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideFragments(ft);
        attendFragment = (MeetingListFragment) fragmentManager.findFragmentByTag("attend");
        createFragment = (MeetingListFragment) fragmentManager.findFragmentByTag("create");
        if (curSelect == SELECT_ATTEND_ID) {
            if (attendFragment == null) {
                attendFragment = new MeetingListFragment();
                attendFragment.setAttend(true);
                ft.add(R.id.meetmanager_content, attendFragment, "attend");
            } else {
                ft.show(attendFragment);
                attendFragment.refreshData();
            }
        } else if (curSelect == SELECT_CREATE_ID) {
            if (createFragment == null) {
                createFragment = new MeetingListFragment();
                createFragment.setAttend(false);
                ft.add(R.id.meetmanager_content, createFragment, "create");
            } else {
                ft.show(createFragment);
                createFragment.refreshData();
            }
        }
        // commit only schedules the transaction, so the button highlight updates before the
        // fragment change is applied.
        ft.commit();
        updateSelectUI();
    }

    private void updataButton(Button button, boolean select) {
        int textColor = select ? R.color.text_manager_select_bg : R.color.text_manager_normal_bg;
        int buttonBg = select ? R.drawable.button_manager_select_bg : R.drawable.button_manager_normal_bg;
        button.setBackgroundResource(buttonBg);
        button.setTextColor(getResources().getColorStateList(textColor));
    }

    /**
     * Exactly one button is highlighted, because curSelect equals only one of the two ids.
     */
    public void updateSelectUI() {
        updataButton(attendButton, curSelect == SELECT_ATTEND_ID);
        updataButton(createButton, curSelect == SELECT_CREATE_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_manager);
        initViews();
        initValues();
        initListeners();

        // The attend tab is the one shown first.
        showFragment(SELECT_ATTEND_ID);
        isOncreate = true;
    }

    @Override
    protected void initViews() {
        loadingDialog = new LoadingDialog(this);

        createButton = (Button) findViewById(R.id.meetmanager_create_button);
        attendButton = (Button) findViewById(R.id.meetmanager_attend_button);
        refreshButton = (Button) findViewById(R.id.refresh_button);
    }

    @Override
    protected void initValues() {
        roomManager = HstStartRoomManager.getInstance();
        // Enters with the platform account the login screen keeps.
        roomManager.setLoginParam(AppSettings.getLoginUsername(this), AppSettings.getLoginPassword(this));

        // All three buttons start unfocusable, so D-pad focus cannot reach them until
        // setButtonFocus(true) is called.
        setButtonFocus(false);
    }

    @Override
    protected void initListeners() {
        setCoreCall();
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only when the dialog was shown as cancellable. Back and escape are consumed
                // even when no cancel is issued, at state 5 or above or while a cancel is running.
                // bDoingCancel stops repeated cancel calls and is cleared by a new dealEnter
                // (HstStartRoomManager never calls OnCancel).
                if (canCancelDialog && (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK)
                        ) {
                    // cancelling is only possible before the enter state reaches 5
                    if (mEnterState < 5 && !bDoingCancel) {
                        if (loadingDialog != null || loadingDialog.isShowing()) {
                            loadingDialog.setMessage(getString(R.string.global_doing_cancel));
                        }
                        bDoingCancel = true;
                        // The cancel request reopens entry at once, so the user can pick another
                        // room without waiting for a reply.
                        roomManager.cancel();
                        setCanEnterRoom(true);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Only the refresh button gets a click listener here; uiClick handles the tab button ids,
        // and the tab buttons get only focus listeners.
        refreshButton.setOnClickListener(this);
        attendButton.setOnFocusChangeListener(this);
        createButton.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        // Each focus change replaces the button's key listener, and the new one captures that
        // hasFocus value. Right on a focused tab clears the list focus flag of the current
        // fragment. Returning false lets normal focus movement still happen.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (hasFocus && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (curSelect == SELECT_ATTEND_ID) {
                        attendFragment.setListFocus(false);
                    } else {
                        createFragment.setListFocus(false);
                    }
                }
                return false;
            }
        });
    }

    public void setButtonFocus(boolean canFocus) {
        attendButton.setFocusable(canFocus);
        createButton.setFocusable(canFocus);
        refreshButton.setFocusable(canFocus);
    }

    /**
     * Always reopens entry. Example: on the resume right after onCreate, isOncreate is true, so
     * only the flags change; on later resumes the visible fragment is refreshed, if it exists.
     */
    public void refreshData(boolean needShowLoading) {
        isNeedShowLoading = needShowLoading;
        setCanEnterRoom(true);
        Log.i(TAG, "refreshData enter, isOncreate :" + isOncreate);
        if (!isOncreate) {
            Log.i(TAG, "refreshData enter, showAttend :" + curSelect);
            if (curSelect == SELECT_ATTEND_ID) {
                if (attendFragment != null) {
                    attendFragment.refreshData();
                }
            } else {
                if (createFragment != null) {
                    createFragment.refreshData();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh runs while isOncreate is still true; the flag is cleared only afterwards.
        refreshData(false);
        setCoreCall();
        isOncreate = false;
        if (createFragment != null) {
            // Only the create fragment is told it has resumed.
            createFragment.setResumed(true);
        }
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
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_button:
                // The network is checked first; with no network only a toast appears and no
                // refresh happens.
                if (!NetUtils.isNetworkAvailable()) {
                    ToastUtils.showMessageToast(RoomListMangerActivity.this, R.string.global_network_disable);
                } else {
                    refreshData(true);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Moves focus back to the highlighted tab button.
     */
    public void listViewKeyLeft() {
        if (curSelect == SELECT_ATTEND_ID) {
            attendButton.requestFocus();
        } else {
            createButton.requestFocus();
        }
    }

    public void uiClick(View v) {
        boolean canClickAttend = canClick(attendFragment);
        boolean canClickCreate = canClick(createFragment);
        // Example: while an entry is in progress, canEnterRoom is false, so tab clicks are ignored
        // until a callback or cancel reopens entry.
        boolean canClick = canClickAttend && canClickCreate && canEnterRoom;

        switch (v.getId()) {
            case R.id.meetmanager_attend_button:
                if (canClick) {
                    isNeedShowLoading = true;
                    showFragment(SELECT_ATTEND_ID);
                }
                break;
            case R.id.meetmanager_create_button:
                if (canClick) {
                    isNeedShowLoading = true;
                    showFragment(SELECT_CREATE_ID);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window regains focus, such as when the dialog closes, focus goes back to
        // the visible list.
        if (hasFocus) {
            if (curSelect == SELECT_ATTEND_ID) {
                attendFragment.setListFocus(true);
            } else if( curSelect == SELECT_CREATE_ID) {
                createFragment.setListFocus(true);
            }
        }
    }

    public void setLoadingMsg(String msg) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(msg);
        }
    }

    /**
     * hasNet shows its own toast when offline. Cancel bookkeeping is reset before enterRoom is
     * called, and entry is blocked right after the request is issued.
     */
    public void dealEnter(int roomId) {
        if (hasNet() && isCanEnterRoom()) {
            showLoading(getString(R.string.global_loading),true);
            bDoingCancel = false;
            mEnterState = 0;
            Log.i(TAG, "dealEnter():setCanEnterRoom(false)");
            roomManager.enterRoom(roomId);
            setCanEnterRoom(false);
        }
    }

    public boolean loadingIsShowing() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return true;
        }
        return false;
    }

    public void dismissLoading() {
        Log.i(TAG, "dismissLoading(),loadingDialog:" + loadingDialog);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // The message is cleared after dismissing, so the next showing does not start with old
            // progress text.
            loadingDialog.setMessage("");
        }
    }

    /**
     * A null msg keeps the current text. canCancelDialog changes only when this call opens the
     * dialog, so an already open dialog keeps its earlier setting.
     */
    public void showLoading(String msg, boolean canCancelDialog) {
        Log.i(TAG, "showLoading(),loadingDialog:" + loadingDialog);
        if (loadingDialog != null) {
            if (msg != null) {
                loadingDialog.setMessage(msg);
            }
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
                this.canCancelDialog = canCancelDialog;
            }
        }
    }

    public boolean hasNet(){
        boolean hasNet = NetUtils.isNetworkAvailable();
        if (!hasNet) {
            ToastUtils.showMessageToast(RoomListMangerActivity.this, R.string.global_network_disable);
        }
        return hasNet;
    }

    public boolean isCanEnterRoom() {
        return canEnterRoom;
    }

    public void setCanEnterRoom(boolean canEnterRoom) {
        this.canEnterRoom = canEnterRoom;
        Log.i(TAG, "; canEnter:"+canEnterRoom);
    }

}
