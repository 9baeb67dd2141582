/*
 * Shows meeting rooms in a paged list and starts entry into a chosen room. Two server-backed lists
 * share one set of paging buttons: rooms that can be joined, and rooms the user created. curMode
 * picks which list, page counters and request a button acts on, and the HTTP callbacks write page
 * state back and refresh the buttons and first/last-page toasts. When
 * ServerConfigUtils.shouldCheckUpdate returns true, the join list uses privateCloudAdapter
 * instead, fed by a LoginController login followed by a RoomListLoader request, and the paging
 * buttons are hidden. Picking a joinable room hands it to the StartupRoomManager from getInstance,
 * whose StartupListener callbacks drive the loading dialog and open the meeting, password or error
 * feedback.
 */
package com.drabefen.fmctv.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.dialog.LoadingDialog;
import com.drabefen.fmctv.fsutils.LoginController;
import com.drabefen.fmctv.fsutils.ProgressStrings;
import com.drabefen.fmctv.fsutils.RoomListLoader;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.listener.NoRepeatClickListener;
import com.drabefen.fmctv.listener.NoRepeatItemClickListener;
import com.drabefen.fmctv.model.CurrentUserInfo;
import com.drabefen.fmctv.model.UserInfoManager;
import com.drabefen.fmctv.model.StartupRoomManager;
import com.drabefen.fmctv.receiver.ScreencapReceiver;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ErrorMessages;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.BaseResponse;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.RoomInfo;

import java.util.ArrayList;

/**
 * 会议室列表
 */
public class NewRoomListActivity extends BaseActivity implements DialogInterface.OnKeyListener,
        AdapterView.OnItemClickListener, CustomAdapter.LayoutView {

    private static final String TAG = "NewRoomListActivity";
    /**
     * Values of curMode; the paging, refresh and empty-page branches below test against these two,
     * and any other value makes those branches do nothing.
     */
    private static final int MODE_JOIN = 1;
    private static final int MODE_CREATED = 2;

    private Button joinButton;              // 可加入
    private Button createdButton;           // 已创建
    private Button previousButton;          // 上一页
    private Button nextButton;              // 下一页
    private Button refreshButton;           // 刷新
    private TextView titleTextView;         // 标题

    private ListView joinRoomListView;      // 加入的会
    private ListView createdRoomListView;   // 创建的会
    private CustomAdapter<ResRoomInfo> joinRoomAdapter;       // 可加入的会的Adapter
    /**
     * Holds RoomInfo rows for the join list when shouldCheckUpdate is true.
     * setJoinListViewAdapter, setView and the item click all use that same test to choose between
     * this adapter and joinRoomAdapter, so they must stay in step or positions index the wrong
     * data.
     */
    private CustomAdapter<RoomInfo> privateCloudAdapter;      // 私有云的可加入的会的Adapter
    private CustomAdapter<ResRoomInfo> createdRoomAdapter;    // 已创建的会的Adapter
    /**
     * Shared by both lists: setNoJoinMeeting and setNoCreatedMeeting each toggle it against their
     * own list, and clickJoin and clickCreated hide it before starting a load.
     */
    private RelativeLayout noMeetingRelativeLayout; // 没有可用会议的布局

    /**
     * Page being requested. The paging buttons move it before the request is sent, and joinResult
     * sets it back to joinShownPage if the request fails.
     */
    private int joinCurPage = 1;                    // 可加入的会议的当前页
    /**
     * Last page whose rooms actually reached the adapter; it changes only in joinResult.onSuccess.
     */
    private int joinShownPage = 1;                  // 可加入的会议的当前显示页
    private final int joinPageSize = 20;            // 可加入的会议的每页的数量
    /**
     * Holds the total room count from BaseResponse.getTotalCount, not a page count. The paging
     * checks compare it with joinCurPage * joinPageSize: page 2 of size 20 covers up to 40, so 45
     * rooms still allow a next page.
     */
    private int joinTotalPage;                      // 可加入的会议的总数
    private int createdCurPage = 1;                 // 已创建的会议的当前页
    private int createdShownPage = 1;               // 已创建的会议的当前显示页
    private final int createdPageSize = 20;         // 已创建的会议的每页的数量
    /**
     * Same meaning as joinTotalPage: a room count for the created list, compared against
     * createdCurPage * createdPageSize.
     */
    private int createdTotalPage;                   // 已创建的会议的总数
    /**
     * Starts as MODE_JOIN even when initValues shows the my-meeting title, so refreshRoomList
     * loads the join list first unless shouldCheckUpdate is true.
     */
    private int curMode = MODE_JOIN;                // 当前模式：显示可加入或已创建

    private StartupRoomManager startupRoomManager;  //StartupRoom
    private LoadingDialog loadingDialog;    // 加载框
    /**
     * Last state reported by startupRoomCallback.onState. It is reset to 0 at each entry attempt
     * and read by onKey to decide whether back cancels the startup.
     */
    private int startupState;               // 当前进入会议的状态
    /**
     * Set by the paging clicks and cleared by whichever of tipFirstPage or tipLastPage shows its
     * toast first, so at most one boundary toast follows a page turn.
     */
    private boolean isTurnToPage = false;   // 是否由点击上一页或下一页产生数据更新
    /**
     * Set by the paging clicks and cleared in scrollToFirstPosition after a successful load. A
     * failed load leaves it set, so the next successful load still scrolls to the top.
     */
    private boolean isNeedScrollFirstPosition = false;    // 是否需要滚动到第一个位置，

    /***********************************内部类定义*************************************/

    private class ViewHolder {
        /**
         * Caches a row's child views in the row's tag, so setView looks them up only when the row
         * is first inflated.
         */
        private TextView nameTextView;
        private TextView countTextView;
        private ImageView arrowImageView;
    }

    /**
     * Used by both lists. It tells them apart by comparing parent with each ListView, then reads
     * the row from the adapter that backs that list.
     */
    private class JoinRoomListItemClickListener extends NoRepeatItemClickListener {

        @Override
        public void onNoRepeatItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
            // When offline, isNetworkAvailable has already shown the toast and cleared the dialog,
            // so the click just ends.
            if (!isNetworkAvailable()) {
                return;
            }
            if (parent == joinRoomListView) {
                // Same test as setJoinListViewAdapter, so position indexes the adapter the join
                // list is actually showing.
                if (!ServerConfigUtils.shouldCheckUpdate(NewRoomListActivity.this)) {
                    ResRoomInfo selected = joinRoomAdapter.getAdapterData().get(position);
                    // Shown before enterRoom so the progress messages from onState have a dialog
                    // to update. enterRoom closes it again on each of its early exits.
                    showLoadingDialog(R.string.global_loading);
                    enterRoom(selected.getRoomId());
                } else {
                    RoomInfo roomInfo = privateCloudAdapter.getAdapterData().get(position);
                    showLoadingDialog(R.string.global_loading);
                    enterRoom(roomInfo.roomID, roomInfo.roomNodeID);
                }
            } else if (parent == createdRoomListView) {
                // Created rooms are not entered from here; the selected ResRoomInfo is passed to
                // MeetingInfoActivity as the roomInfo extra.
                ResRoomInfo resRoomInfo = createdRoomAdapter.getAdapterData().get(position);
                Intent intent = new Intent(NewRoomListActivity.this, MeetingInfoActivity.class);
                intent.putExtra("roomInfo", resRoomInfo);
                startActivity(intent);
            }
        }
    }

    /*******************************************逻辑代码***********************************************/
    private void setJoinListViewAdapter() {
        // The join list shows one of two adapters. Changing this test without changing setView and
        // the click handler would make rows and clicks read the wrong data.
        if (!ServerConfigUtils.shouldCheckUpdate(this)) {
            joinRoomListView.setAdapter(joinRoomAdapter);
        } else {
            joinRoomListView.setAdapter(privateCloudAdapter);
        }
    }

    private void setButtonVisibility() {
        // A missing current user counts as non-admin, so both mode buttons are hidden and the
        // screen cannot leave its starting mode.
        CurrentUserInfo userInfo = UserInfoManager.getInstance().getCurrentUserInfo();
        // 管理员才能看的UI
        if (userInfo != null && userInfo.isUserAdmin()) {
            joinButton.setVisibility(View.VISIBLE);
            createdButton.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.GONE);
            createdButton.setVisibility(View.GONE);
        }
        // 若是私有云，则隐藏上一页和下一页
        if (ServerConfigUtils.shouldCheckUpdate(this)) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void setNoJoinMeeting() {
        // joinTotalPage is a room count, so any value below 1 means the server reported no rooms,
        // and the placeholder layout replaces the list.
        if (joinTotalPage < 1) {
            joinRoomListView.setVisibility(View.GONE);
            noMeetingRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            noMeetingRelativeLayout.setVisibility(View.GONE);
            joinRoomListView.setVisibility(View.VISIBLE);
        }
    }

    private void setNoCreatedMeeting() {
        // Same rule for the created list, driven by the room count stored from its base response.
        if (createdTotalPage < 1) {
            createdRoomListView.setVisibility(View.GONE);
            noMeetingRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            noMeetingRelativeLayout.setVisibility(View.GONE);
            createdRoomListView.setVisibility(View.VISIBLE);
        }
    }

    private void setPageTitle(String title) {
        titleTextView.setText(title);
    }

    private void setPageTitle(int resId) {
        setPageTitle(getString(resId));
    }

    /**
     * 刷新房间列表
     */
    private void refreshRoomList(){
        // Reloads the page currently held in the counters rather than page 1. The other branch
        // ignores curMode and reloads the whole private-cloud list through a fresh login.
        if (!ServerConfigUtils.shouldCheckUpdate(this)) {
            if (MODE_JOIN == curMode) {
                showLoadingDialog(R.string.room_list_loading_list);
                requestJoinRoomList();
            } else if (MODE_CREATED == curMode) {
                showLoadingDialog(R.string.room_list_loading_list);
                requestCreatedRoomList();
            }
        } else {
            showLoadingDialog(R.string.room_list_loading_list);
            requestPrivateCloudRoomList();
        }
    }

    /**
     * 获取可加入的会议房间列表
     */
    private void requestJoinRoomList() {
        // The network check comes first. When it fails, isNetworkAvailable also dismisses the
        // loading dialog the caller just showed.
        if (!isNetworkAvailable()) {
            return;
        }
        // A new HttpRequest per call. Its base-response listener records the total room count and
        // toggles the empty placeholder, while joinResult handles the room array itself.
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.setOnBaseResponse(new BaseHttpRequest.OnBaseResponseListener() {
            @Override
            public void onBaseResponse(BaseResponse response) {
                // 获取房间总数
                joinTotalPage = response.getTotalCount();
                setNoJoinMeeting();
            }
        });
        // Sends joinCurPage, so each page turn must change the counter before calling this.
        httpRequest.getRoomList(joinResult, null, joinCurPage, joinPageSize);
    }

    private BaseHttpRequest.HttpResult joinResult = new BaseHttpRequest.HttpResult() {
        @Override
        public void onFailure(String tag, int errorType, String error) {
            // Rolls back a page turn that failed. For example, if moving from page 2 to 3 fails,
            // joinCurPage returns to 2, so the next refresh and paging check match the page still
            // displayed.
            joinCurPage = joinShownPage;
            dismissLoadingDialog();

            String errorMsg;
            // 错误类型为-47或者错误信息为空时，展示本地提示信息
            if ((-47) == errorType || TextUtils.isEmpty(error)) {
                errorMsg = getString(R.string.global_request_failed);
            } else {
                errorMsg = error;
            }
            ToastUtils.showShort(NewRoomListActivity.this, errorMsg);
        }

        @Override
        public void onSuccess(String tag, String result) {
            Logger.info(TAG, "onSuccess() result:" + result);

            // Parses the raw reply as a JSON array of ResRoomInfo; Gson returns null for a null
            // reply, which the check below covers.
            ArrayList<ResRoomInfo> roomInfos = new Gson().fromJson(result,
                    new TypeToken<ArrayList<ResRoomInfo>>(){}.getType());
            // 非第一页的情况下，若返回的数据为空，则跳到最后一页重新获取
            if (roomInfos == null || roomInfos.isEmpty()) {
                // On page 1, an empty or null list falls through and is shown as it is. Only later
                // pages go through dealNoMoreRoomList, which reloads and comes back into this
                // handler.
                if(joinCurPage > 1){
                    dealNoMoreRoomList();
                    return;
                }
            }

            // The data is committed before joinShownPage and the buttons are updated, so the shown
            // page always matches the adapter's content.
            joinRoomAdapter.updateDataAndNotifyDataChanged(roomInfos);
            joinShownPage = joinCurPage;
            dismissLoadingDialog();
            // 翻页成功之后，提示是否为第一页或最后一页
            tipFirstPage();
            tipLastPage();
            setButtonState();

            // Scrolls only when a page turn asked for it; plain refreshes keep the current
            // position.
            scrollToFirstPosition();
        }
    };

    /**
     * 获取已创建的会议房间列表
     */
    private void requestCreatedRoomList() {
        if (!isNetworkAvailable()) {
            return;
        }
        final HttpRequest httpRequest = new HttpRequest();
        httpRequest.setOnBaseResponse(new BaseHttpRequest.OnBaseResponseListener() {
            @Override
            public void onBaseResponse(BaseResponse response) {
                createdTotalPage = response.getTotalCount();
                setNoCreatedMeeting();
            }
        });
        httpRequest.getMyCreateRooms(createdResult, null, createdCurPage, createdPageSize);
    }

    /**
     * Mirrors joinResult for the created list, using createdCurPage, createdShownPage and
     * createdRoomAdapter.
     */
    private BaseHttpRequest.HttpResult createdResult = new BaseHttpRequest.HttpResult() {

        @Override
        public void onFailure(String tag, int errorType, String error) {
            // Restores the created page counter to the last page that loaded, so a failed page
            // turn does not leave it advanced.
            createdCurPage = createdShownPage;
            dismissLoadingDialog();

            String errorMsg;
            // 错误类型为-47或者错误信息为空时，展示本地提示信息
            if ((-47) == errorType || TextUtils.isEmpty(error)) {
                errorMsg = getString(R.string.global_request_failed);
            } else {
                errorMsg = error;
            }
            ToastUtils.showShort(NewRoomListActivity.this, errorMsg);
        }

        @Override
        public void onSuccess(String tag, String result) {
            Logger.info(TAG, "onSuccess() result:" + result);

            ArrayList<ResRoomInfo> roomInfos = new Gson().fromJson(result,
                    new TypeToken<ArrayList<ResRoomInfo>>(){}.getType());
            // 非第一页的情况下，若返回的数据为空，则跳到最后一页重新获取
            if (roomInfos == null || roomInfos.isEmpty()) {
                // Only a non-first page triggers the step back; an empty first page is shown as an
                // empty list.
                if(createdCurPage > 1){
                    dealNoMoreRoomList();
                    return;
                }
            }

            createdRoomAdapter.updateDataAndNotifyDataChanged(roomInfos);
            createdShownPage = createdCurPage;
            dismissLoadingDialog();

            // 翻页成功之后，提示是否为第一页或最后一页
            tipFirstPage();
            tipLastPage();
            setButtonState();

            scrollToFirstPosition();
        }
    };

    /**
     * 私有云：先登录，登录成功后再获取房间列表
     */
    private void requestPrivateCloudRoomList() {
        if (!isNetworkAvailable()) {
            return;
        }
        // Each refresh logs in again with a new LoginController. Rooms are requested only from
        // onLoginSuccess; onLoginFailed and onNeedUpdate just clear the dialog.
        LoginController loginController = new LoginController();
        loginController.setListener(privateCloudLoginCallback);
        loginController.login();
    }

    /**
     * 在获取列表的时候遇到已经没有数据的情况下，进行翻页处理
     */
    private void dealNoMoreRoomList() {
        // Reached only after a later page came back empty. It moves the counter of the active mode
        // back and reloads, which re-enters the same success handler.
        if (MODE_JOIN == curMode) {
            // Rounds the room count up to whole pages to reach the last page that can still hold
            // data. For example, 45 rooms at 20 per page gives 3, while 40 rooms gives 2. Kept
            // below the empty page and at least 1, so the reload always moves back and ends.
            joinCurPage = Math.max(1, Math.min(joinCurPage - 1, (joinTotalPage % joinPageSize) == 0 ?  (joinTotalPage / joinPageSize) : (joinTotalPage / joinPageSize) + 1));
        } else if (MODE_CREATED == curMode){
            // Same clamp for the created list. With createdCurPage 3 and createdTotalPage 0, the
            // page-count term is 0, so min gives 0 and max returns page 1, whose empty result is
            // then accepted.
            createdCurPage = Math.max(1, Math.min(createdCurPage - 1, (createdTotalPage % createdPageSize) == 0 ?  (createdTotalPage / createdPageSize) : (createdTotalPage / createdPageSize) + 1));
        } else {
            return;
        }
        // refreshRoomList shows the loading dialog again and requests the corrected page for the
        // current mode.
        refreshRoomList();
    }

    /**
     * Entry for a server-backed room using the saved login name and password. The outcome arrives
     * later through startupRoomCallback.
     */
    private void enterRoom(long roomId) {
        if (!isNetworkAvailable()) {
            return;
        }
        // Reset so that a back key during this attempt can cancel it, until onState reports a
        // state of 5 or above.
        startupState = 0;
        String userName = AppSettings.getLoginUsername(this);
        String password = AppSettings.getLoginPassword(this);
        // While the device is recording, the attempt is dropped; only the dialog is closed, and no
        // toast is shown.
        if (ScreencapReceiver.isDeviceRecording()) {
            dismissLoadingDialog();
            return;
        }
        // 尝试进入会议
        if (!startupRoomManager.startupWithCredentials(roomId, userName, password)) {
            // A false return means the manager did not start the entry, so the dialog is closed
            // and a failure toast shown here.
            dismissLoadingDialog();
            ToastUtils.showShort(NewRoomListActivity.this, R.string.room_list_fail_set_room_id);
        }
    }

    /**
     * Entry for a room from the private-cloud list, identified by room ID and node ID instead of
     * credentials; otherwise it follows the same steps as the other enterRoom.
     */
    private void enterRoom(long roomID, String roomNodeID) {
        if (!isNetworkAvailable()) {
            return;
        }
        startupState = 0;
        if (ScreencapReceiver.isDeviceRecording()) {
            dismissLoadingDialog();
            return;
        }
        if (!startupRoomManager.startupByRoomId(roomID, roomNodeID)) {
            dismissLoadingDialog();
            ToastUtils.showShort(this, R.string.room_list_fail_set_room_id);
        }
    }

    private void showLoadingDialog(int stringId) {
        String tip = getString(stringId);
        showLoadingDialog(tip);
    }

    /**
     * Reuses one dialog: it updates the text and shows the dialog only if hidden, so repeated
     * calls such as each onState just change the message. Before initValues creates the dialog,
     * calls do nothing.
     */
    private void showLoadingDialog(String tip) {
        if (loadingDialog != null) {
            loadingDialog.setTips(tip);
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * Can be called whether or not the dialog is showing, which the many error and callback paths
     * rely on.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Checks connectivity and, when offline, also closes the loading dialog and shows the offline
     * toast, so callers only need to return on false.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = NetUtils.isNetworkAvailable();
        if (!isNetworkAvailable) {
            dismissLoadingDialog();
            ToastUtils.showShort(this, R.string.global_network_disable);
        }
        return isNetworkAvailable;
    }

    /**
     * 列表滚动到第一个位置
     */
    private void scrollToFirstPosition() {
        // The flag is consumed here, so the list scrolls to the top once per page turn.
        if(!isNeedScrollFirstPosition){
            return;
        }
        
        if(MODE_JOIN == curMode){
            joinRoomListView.setSelection(0);
        } else if(MODE_CREATED == curMode){
            createdRoomListView.setSelection(0);
        }
        
        isNeedScrollFirstPosition = false;
    }
    
    private void setButtonState() {
        // Enables each button only when its move is possible. For example, page 3 of size 20 with
        // 45 rooms gives 60 < 45, false, so next is off, while 3 > 1 keeps previous on.
        // Focusability follows, so key focus skips disabled buttons.
        if(MODE_JOIN == curMode){
            boolean nextEnable = ((joinCurPage *joinPageSize) < joinTotalPage) && (joinTotalPage>0);
            nextButton.setEnabled(nextEnable);
            nextButton.setFocusable(nextEnable);

            boolean previousEnable = (joinCurPage > 1) && (joinTotalPage > 0);
            previousButton.setEnabled(previousEnable);
            previousButton.setFocusable(previousEnable);
        } else if(MODE_CREATED == curMode){
            boolean nextEnable = ((createdCurPage *createdPageSize) < createdTotalPage) && (createdTotalPage>0);
            nextButton.setEnabled(nextEnable);
            nextButton.setFocusable(nextEnable);

            boolean previousEnable = (createdCurPage > 1) && (createdTotalPage > 0);
            previousButton.setEnabled(previousEnable);
            previousButton.setFocusable(previousEnable);
        } else{
            return;
        }
    }

    /**************************************点击事件********************************************************/
    private NoRepeatClickListener noDoubleClickListener = new NoRepeatClickListener() {

        @Override
        protected void onNoRepeatClick(View noRepeatView) {
            // Every button checks the network first; the switch then routes by view ID and ignores
            // any other ID.
            if (!isNetworkAvailable()) {
                return;
            }
            switch (noRepeatView.getId()) {
                case R.id.join_button:
                    clickJoin();
                    break;

                case R.id.created_button:
                    clickCreated();
                    break;

                case R.id.previous_button:
                    clickPreviousPage();
                    break;

                case R.id.next_button:
                    clickNextPage();
                    break;

                case R.id.refresh_button:
                    clickRefresh();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Switches the mode before the request, so joinResult, setButtonState and the tips read the
     * join counters. The page counter is kept, so returning to this mode reloads the page last
     * requested.
     */
    private void clickJoin() {
        curMode = MODE_JOIN;
        setPageTitle(R.string.room_list_can_join_meeting);
        noMeetingRelativeLayout.setVisibility(View.GONE);
        createdRoomListView.setVisibility(View.GONE);
        joinRoomListView.setVisibility(View.VISIBLE);
        showLoadingDialog(R.string.room_list_loading_list);
        requestJoinRoomList();
    }

    /**
     * Same as clickJoin, for the created list and its counters.
     */
    private void clickCreated() {
        curMode = MODE_CREATED;
        setPageTitle(R.string.room_list_my_create_meeting);
        noMeetingRelativeLayout.setVisibility(View.GONE);
        joinRoomListView.setVisibility(View.GONE);
        createdRoomListView.setVisibility(View.VISIBLE);
        showLoadingDialog(R.string.room_list_loading_list);
        requestCreatedRoomList();
    }

    private void clickPreviousPage() {
        isTurnToPage = true;
        isNeedScrollFirstPosition = true;
        
        // Decrements first, then requests that page. If the request fails, the result handler
        // restores the counter from the shown page.
        if(MODE_JOIN == curMode){
            if(joinCurPage > 1){
                joinCurPage--;
                showLoadingDialog(R.string.room_list_loading_list);
                requestJoinRoomList();
            } else{
                ToastUtils.showShort(this, R.string.room_list_meeting_page_err);
                return;
            }
        } else if(MODE_CREATED == curMode){
            if(createdCurPage > 1){
                createdCurPage--;
                showLoadingDialog(R.string.room_list_loading_list);
                requestCreatedRoomList();
            } else{
                ToastUtils.showShort(this, R.string.room_list_meeting_page_err);
                return;
            }
        } else {
            return;
        }
    }

    private void clickNextPage() {
        isTurnToPage = true;
        isNeedScrollFirstPosition = true;
        
        if(MODE_JOIN == curMode){
            // A next page exists only when the current page ends before the room count. Page 2 of
            // size 20 covers 40, so 45 rooms allow page 3, while exactly 40 rooms do not.
            if((joinCurPage * joinPageSize) < joinTotalPage){
                joinCurPage++;
                showLoadingDialog(R.string.room_list_loading_list);
                requestJoinRoomList();
            } else{
                ToastUtils.showShort(this, R.string.room_list_meeting_page_err);
                return;
            }
        } else if(MODE_CREATED == curMode){
            if((createdCurPage * createdPageSize) < createdTotalPage){
                createdCurPage++;
                showLoadingDialog(R.string.room_list_loading_list);
                requestCreatedRoomList();
            } else{
                ToastUtils.showShort(this, R.string.room_list_meeting_page_err);
                return;
            }
        } else {
            return;
        }
    }

    private void clickRefresh() {
        refreshRoomList();
    }

    /**
     * Runs after a successful load; a current page of 1 or less after a page turn means the first
     * page was reached. It runs before tipLastPage, so when one page holds every room, for example
     * 15, only the first-page toast shows, because this clears isTurnToPage.
     */
    private void tipFirstPage(){
        int curPage;
        if (MODE_JOIN == curMode) {
            curPage = joinCurPage;
        } else if(MODE_CREATED == curMode){
            curPage = createdCurPage;
        } else{
            curPage = 1;
        }
        
        if ((curPage <= 1) && isTurnToPage) {
            isTurnToPage = false;
            ToastUtils.showShort(this, R.string.room_list_first_page);
        }
    }
    
    /**
     * Picks the active mode's counters. An unknown mode uses 1, 1 and 1, which counts as the last
     * page.
     */
    private void tipLastPage() {
        int curPage;
        int totalPage;
        int pageSize;
        if(MODE_JOIN == curMode){
            curPage = joinCurPage;
            totalPage = joinTotalPage;
            pageSize = joinPageSize;
        } else if(MODE_CREATED == curMode){
            curPage = createdCurPage;
            totalPage = createdTotalPage;
            pageSize = createdPageSize;
        } else{
            curPage = 1;
            totalPage = 1;
            pageSize = 1;
        }
        
        // A page that reaches or passes the total is the last one. For example, page 3 at 20 per page
        // covers up to 60, which is beyond 45 rooms.
        if (((curPage * pageSize) >= totalPage) && isTurnToPage) {
            isTurnToPage = false;
            ToastUtils.showShort(this, R.string.room_list_last_page);
        }
    }
    
    @Override
    protected void initViews() {
        joinButton = (Button)findViewById(R.id.join_button);
        createdButton = (Button)findViewById(R.id.created_button);
        previousButton = (Button)findViewById(R.id.previous_button);
        nextButton = (Button)findViewById(R.id.next_button);
        refreshButton = (Button)findViewById(R.id.refresh_button);
        titleTextView = (TextView)findViewById(R.id.title_text_view);

        joinRoomListView = (ListView)findViewById(R.id.join_room_list_view);
        createdRoomListView = (ListView)findViewById(R.id.created_room_list_view);
        noMeetingRelativeLayout = (RelativeLayout)findViewById(R.id.no_meeting_relative_layout);
    }

    @Override
    protected void initListeners() {
        // 控件点击事件
        joinButton.setOnClickListener(noDoubleClickListener);
        createdButton.setOnClickListener(noDoubleClickListener);
        previousButton.setOnClickListener(noDoubleClickListener);
        nextButton.setOnClickListener(noDoubleClickListener);
        refreshButton.setOnClickListener(noDoubleClickListener);

        // listView 点击事件
        joinRoomListView.setOnItemClickListener(new JoinRoomListItemClickListener());
        // Both lists get their own instance of the same listener type, which branches on the
        // parent list.
        createdRoomListView.setOnItemClickListener(new JoinRoomListItemClickListener());

        // loadingDialog is created in initValues, so this line requires initListeners to run after
        // it. The activity's onKey then lets back or escape cancel a room startup.
        loadingDialog.setOnKeyListener(this);
    }

    @Override
    protected void initValues() {
        // The adapters must exist before setJoinListViewAdapter attaches one. All three render
        // rows through this activity's setView.
        joinRoomAdapter = new CustomAdapter<ResRoomInfo>(new ArrayList<ResRoomInfo>());
        joinRoomAdapter.setLayoutView(this);
        privateCloudAdapter = new CustomAdapter<>(new ArrayList<RoomInfo>());
        privateCloudAdapter.setLayoutView(this);
        setJoinListViewAdapter();
        createdRoomAdapter = new CustomAdapter<ResRoomInfo>(new ArrayList<ResRoomInfo>());
        createdRoomAdapter.setLayoutView(this);
        createdRoomListView.setAdapter(createdRoomAdapter);

        setButtonVisibility();
        
        startupRoomManager = StartupRoomManager.getInstance();
        // Created after setButtonVisibility but before any load. Until then, showLoadingDialog and
        // dismissLoadingDialog skip their work.
        loadingDialog = new LoadingDialog(this);

        boolean isAdmin = false;
        CurrentUserInfo userInfo = UserInfoManager.getInstance().getCurrentUserInfo();
        if (userInfo != null && userInfo.isUserAdmin()) {
            isAdmin = true;
        }
        boolean isShowJoinRoom = true;
        // The can-join title shows only for an admin when shouldCheckUpdate is false; everyone
        // else sees the my-meeting title.
        if (ServerConfigUtils.shouldCheckUpdate(this) || !isAdmin) {
            isShowJoinRoom = false;
        }

        int title;
        if (isShowJoinRoom) {
            title = R.string.room_list_can_join_meeting;
        } else {
            title = R.string.room_list_my_meeting;
        }
        setPageTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_room_list);

        // Order matters: views first, then adapters and the dialog that use them, then listeners
        // that need both.
        initViews();
        initValues();
        initListeners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /***************************DialogInterface.OnKeyListener方法回调***********************************/
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Handles only the loading dialog. Back or escape cancels the room startup while
        // startupState is below 5 and consumes the key; otherwise false leaves the dialog's
        // default handling.
        if (dialog == loadingDialog) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        if (startupState < 0x05){
                            Logger.info(TAG, "User Cancel Startup Meeting.");
                            startupRoomManager.cancelStartup();
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }
    
    /***************************AdapterView.OnItemClickListener方法回调**********************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /***************************Activity生命周期方法*****************************************************/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        startupRoomCallback = null;
        // Closes a dialog that is still showing when the activity is destroyed.
        dismissLoadingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreate and returns from
        // MeetingInfoActivity, MeetingActivity or InputPasswordActivity.
        refreshRoomList();
        // Registers this activity's StartupListener each time it resumes, so entry results report
        // here again.
        startupRoomManager.setCallback(startupRoomCallback);
    }

    /***************************LoginController回调**********************************************/
    private LoginController.LoginListener privateCloudLoginCallback = new LoginController.LoginListener() {

        @Override
        public void onLoginFailed(int reason) {
            // Login failure only logs and closes the dialog; no toast is shown.
            Logger.info(TAG, "onLoginFailed() code:" + reason);
            dismissLoadingDialog();
        }

        @Override
        public void onLoginSuccess() {
            Logger.info(TAG, "onLoginSuccess()");

            // A fresh RoomListLoader for each successful login; its callback fills
            // privateCloudAdapter.
            RoomListLoader roomListLoader = new RoomListLoader();
            roomListLoader.setListener(privateCloudRoomListCallback);
            roomListLoader.requestRoomList();
        }

        @Override
        public void onNeedUpdate(boolean isForceUpdate, String updateTips, String[] updateAddrs) {
            // The update details are only logged here.
            Logger.info(TAG, "onNeedUpdate() isMustUpdate:" + isForceUpdate + " strUpgradeVersion:" + updateTips);
            dismissLoadingDialog();
        }
    };

    /***************************RoomListLoader回调**********************************************/
    private RoomListLoader.RoomListListener privateCloudRoomListCallback = new RoomListLoader.RoomListListener() {

        @Override
        public void onRoomList(ArrayList<RoomInfo> roomListInfos) {
            Logger.info(TAG, "OnRoomList()");
            // Ignores results that arrive after the activity is no longer active, then replaces
            // the whole private-cloud list.
            if (!UiHelper.isActivityActive(NewRoomListActivity.this)) {
                return;
            }
            privateCloudAdapter.updateDataAndNotifyDataChanged(roomListInfos);
            dismissLoadingDialog();
        }

        @Override
        public void onRoomListFail(int code) {
            if (!UiHelper.isActivityActive(NewRoomListActivity.this)) {
                return;
            }
            Logger.info(TAG, "OnRoomListFail() code:" + code);
            dismissLoadingDialog();
            // Codes 0, 1 and 2 map to the session, timeout and empty-list toasts; any other code
            // only closes the dialog.
            switch (code) {
                case 0:
                    ToastUtils.showShort(NewRoomListActivity.this, R.string.room_list_session_fail);
                    break;

                case 1:
                    ToastUtils.showShort(NewRoomListActivity.this, R.string.room_list_timeout);
                    break;

                case 2:
                    ToastUtils.showShort(NewRoomListActivity.this, R.string.room_list_no_list);
                    break;

                default:

                    break;
            }

        }
    };

    /******************************StartupRoomManager回调****************************************/
    private StartupRoomManager.StartupListener startupRoomCallback = new StartupRoomManager.StartupListener() {

        @Override
        public void onState(int state) {
            // Each progress state is stored for onKey's cancel check, and the dialog text is
            // replaced with the matching ProgressStrings text.
            Logger.info(TAG, "onState() state:" + state);
            startupState = state;
            String message = ProgressStrings.getProgressText(NewRoomListActivity.this, startupState);
            showLoadingDialog(message);
        }

        @Override
        public void onActionResult(int errCode) {
            Logger.info(TAG, "onActionResult() result:" + errCode);

            // 0 means entry succeeded and MeetingActivity opens; any other code closes the dialog
            // and shows the matching ErrorMessages text.
            if (errCode == 0) {
                Intent intent = new Intent(NewRoomListActivity.this, MeetingActivity.class);
                startActivity(intent);
            } else {
                dismissLoadingDialog();
                String errString = ErrorMessages.getErrorMessage(NewRoomListActivity.this, errCode);
                ToastUtils.showShort(NewRoomListActivity.this, errString);
            }
        }

        @Override
        public void onSessionClosed() {
            Logger.info(TAG, "onSessionClosed()");
            dismissLoadingDialog();
            String errString = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(NewRoomListActivity.this, errString);
        }

        @Override
        public void onSessionCreateFailed() {
            Logger.info(TAG, "onSessionCreateFailed()");
            dismissLoadingDialog();
            String errString = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(NewRoomListActivity.this, errString);
        }

        @Override
        public void onNeedUpdate(boolean isForceUpdate, String updateTips, String[] updateAddrs) {
            Logger.info(TAG, "onNeedUpdate() isMustUpdate:" + isForceUpdate + " version:" + updateTips);
            dismissLoadingDialog();
            // Only a forced update shows a toast; an optional one just closes the dialog.
            if (isForceUpdate) {
                ToastUtils.showShort(NewRoomListActivity.this, R.string.room_list_must_update);
            }
        }

        @Override
        public void inputRoomPassword(boolean isFrontVerify) {
            Logger.info(TAG, "inputRoomPassword() password:" + isFrontVerify);
            // The room asks for a password, so entry continues in InputPasswordActivity, and the
            // dialog is closed after it starts.
            Intent intent = new Intent(NewRoomListActivity.this, InputPasswordActivity.class);
            // 设置是否前台验证
            intent.putExtra("isFrontVerify", isFrontVerify);
            startActivity(intent);
            dismissLoadingDialog();
        }

        @Override
        public void onTimeout() {
            Logger.info(TAG, "onTimeout()");
            // A timeout uses the same session-failure message as onSessionClosed and
            // onSessionCreateFailed.
            dismissLoadingDialog();
            String errString = getString(R.string.join_activity_session_fail);
            ToastUtils.showShort(NewRoomListActivity.this, errString);
        }

        @Override
        public void onUserCancel() {
            Logger.info(TAG, "onUserCancel()");
            dismissLoadingDialog();
        }

        @Override
        public boolean isInterfaceActive() {
            // Reports whether this activity is still active, using the same UiHelper check as the
            // room-list callbacks.
            return UiHelper.isActivityActive(NewRoomListActivity.this);
        }
    };

    /*************************CustomAdapter.LayoutView方法************************************/
    @Override
    public <T> View setView(int position, View convertView, ViewGroup parent) {
        // Builds one row for any of the three adapters. A new row inflates the layout and stores a
        // ViewHolder in its tag, while a recycled row reuses it. parent identifies the list, and
        // for the join list shouldCheckUpdate picks ResRoomInfo or RoomInfo data. The count reads
        // current/max users, for example 3/10.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(
                    R.layout.item_new_room_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.nameTextView = (TextView)convertView
                    .findViewById(R.id.name_text_view);
            viewHolder.countTextView = (TextView)convertView
                    .findViewById(R.id.count_text_view);
            viewHolder.arrowImageView = (ImageView)convertView
                    .findViewById(R.id.arrow_image_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        if (parent == joinRoomListView) {
            if (!ServerConfigUtils.shouldCheckUpdate(this)) {
                ResRoomInfo resRoomInfo = joinRoomAdapter.getAdapterData().get(position);
                viewHolder.nameTextView.setText(resRoomInfo.getRoomName());
                viewHolder.countTextView.setText(resRoomInfo.getCurUserCount() + "/" + resRoomInfo.getMaxUserCount());
            } else {
                RoomInfo roomInfo = privateCloudAdapter.getAdapterData().get(position);
                viewHolder.nameTextView.setText(roomInfo.roomName);
                viewHolder.countTextView.setText(roomInfo.curUserCount + "/" + roomInfo.maxUserCount);
            }

        } else if (parent == createdRoomListView) {
            ResRoomInfo resRoomInfo = createdRoomAdapter.getAdapterData().get(position);
            viewHolder.nameTextView.setText(resRoomInfo.getRoomName());
            viewHolder.countTextView.setText(resRoomInfo.getCurUserCount() + "/" + resRoomInfo.getMaxUserCount());
            // Only created-list rows make the arrow visible, matching the click that opens meeting
            // details for them.
            viewHolder.arrowImageView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
