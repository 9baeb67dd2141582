/*
 * Shows the meeting's participants in a popup and, when a user row is clicked, swaps to a second
 * list of actions for that user (mic, camera channels, main speaker, removal), rebuilt from that
 * user's state and the local user's permissions. User-state and user-count listeners are
 * registered on each show and removed on dismiss or destroy; state changes schedule a refresh on a
 * background handler, which sorts the visible users off the UI thread and then posts the result
 * through the UI handler. While the list scrolls, refreshes are deferred through pendingRefresh
 * and flushed when scrolling stops. With 100 or more online users, refreshes are spaced at least
 * 500 ms apart. Video add and remove notifications flip a user's poll state and replace that
 * user's row in place.
 */
package com.drabefen.fmctv.popupwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.adapter.CustomAdapter;
import com.drabefen.manager.domain.UserComparator;
import com.drabefen.manager.interfaceclass.BackgroundHandler;
import com.drabefen.manager.interfaceclass.BaseUiHandler;
import com.drabefen.manager.model.AudioModel;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.ThreadPoolManager;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.nativeapi.adaptor.VideoChannel;
import com.wbtech.ums.UmsAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 会议界面内的用户列表
 */
public class UserListPopupWindow extends BasePopupWindow implements View.OnClickListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, CustomAdapter.LayoutView, Observer {

    /**
     * Only updates the title while the user list is showing, because in action mode the title
     * holds the selected user's nickname instead of the count.
     */
    private class UserCountListener implements UserHelper.UserCountChangedListener {

        @Override
        @SuppressLint("SetTextI18n")
        public void onUserCountChanged(int userCount) {
            // 更新标题中的用户数量
            if (userListView.getVisibility() == View.VISIBLE) {
                titleView.setText(buildTitle(userCount));
            }
        }
    }

    /**
     * Built with ThreadMode.MAIN, and its handler changes views through onUserStateUpdated, which
     * rebuilds the action list only when the changed user is the one selected.
     */
    private class MainStateListener extends UserHelper.UserStateUpdateListener {

        MainStateListener() {
            super(1136, ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int msg, BaseUser baseUser, BaseUser[] pAllUser) {
            onUserStateUpdated(baseUser);
        }
    }

    /**
     * Built with ThreadMode.POSTING and only calls scheduleRefresh, which touches no views and
     * posts work to the background handler.
     */
    private class PostingStateListener extends UserHelper.UserStateUpdateListener {

        PostingStateListener() {
            super(9343, ThreadMode.POSTING);
        }

        @Override
        public void onUserStateUpdate(int msg, BaseUser baseUser, BaseUser[] pAllUser) {
            scheduleRefresh();
        }
    }

    /**
     * 用户列表
     */
    private ListView userListView;
    /**
     * 选中用户的可选项列表
     */
    private ListView moreListView;
    /**
     * 标题
     */
    private TextView titleView;
    private ImageButton backButton;

    /**
     * 用户列表适配器
     */
    private CustomAdapter<BaseUser> userAdapter;
    /**
     * 对应用户可选项适配器
     */
    private CustomAdapter<MoreItem> moreAdapter;

    /**
     * 是否具有摄像头
     */
    private boolean hasCamera = false;
    /**
     * 是否正在滚动
     */
    private volatile boolean scrolling = false;
    /**
     * 用户列表中是否可以出现主页面请求标志
     */
    private boolean mainSpeakerAllowed = true;

    /**
     * 被选中的用户
     */
    private BaseUser selectedUser;
    /**
     * 用户更多信息列表项
     */
    private ArrayList<MoreItem> moreItems = new ArrayList<>();
    private UserModel userModel;

    /**
     * Exists only between showAtAnchor and dismiss or destroy; postRefresh drops refreshes while
     * it is null.
     */
    private volatile BackgroundHandler backgroundHandler;
    /**
     * Holds the activity through a WeakReference, and refreshUserList returns without posting when
     * it is null.
     */
    private volatile BaseUiHandler uiHandler;
    private UserCountListener countListener;

    private MainStateListener mainStateListener;

    private PostingStateListener postingStateListener;

    /**
     * Set when an update arrives during scrolling and cleared by applyUsers; the scroll listener
     * checks it when scrolling goes idle.
     */
    private volatile boolean pendingRefresh = false;
    /**
     * Stamped on the UI thread when a refresh result is applied; computeRefreshDelay measures the
     * throttle window from it.
     */
    private volatile long lastRefreshTime = 0;

    /**
     * Kept as a single instance so that removeCallbacks in postRefresh can cancel a refresh that
     * is already queued before the next one is posted.
     */
    private Runnable refreshTask = () -> refreshUserList();

    /**
     * The order matters: setupContent must find the views before attachActivity uses userListView,
     * and initViews then attaches listeners to those same views.
     */
    UserListPopupWindow(Activity context) {
        postingStateListener = new PostingStateListener();
        mainStateListener = new MainStateListener();

        countListener = new UserCountListener();

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.popupwindow_user_list, null);
        setContentView(contentView);
        setupContent(contentView);
        attachActivity(context);
        initViews();
    }

    @Override
    protected void initViews() {
        backButton.setOnClickListener(this);
        userListView.setOnItemClickListener(this);
        userListView.setOnScrollListener(new ScrollListener());

        moreListView.setOnItemClickListener(this);
        moreListView.setOnKeyListener(this);
    }

    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);

        uiHandler = new BaseUiHandler(new WeakReference<>(activity));

        // The device has a camera when at least one is reported; loadMoreItems and setVideoIcon
        // use this only for the local user.
        hasCamera = !(Camera.getNumberOfCameras() <= 0);

        userModel = UserModel.getInstance();
        BaseUser localUser = userModel.getLocalUser();
        // updateMainSpeakerPermission recomputes this flag only for attenders, so a local user who
        // is a listener keeps false.
        if (localUser != null && localUser.isListener()) {
            mainSpeakerAllowed = false;
        }
        userAdapter = new CustomAdapter<>(new ArrayList<>());
        userAdapter.setLayoutView(this);
        userListView.setAdapter(userAdapter);
        // Runs on the thread pool because the background handler is not started until
        // showAtAnchor; postRefresh would drop this first refresh.
        submitRefresh();

        moreAdapter = new CustomAdapter<>(new ArrayList<>());
        moreAdapter.setLayoutView(this);
        moreListView.setAdapter(moreAdapter);

        // 监听多路视频变化
        VideoModel.getInstance().addObserver(this);
    }

    @Override
    protected void setupContent(View contentView) {
        backButton = contentView.findViewById(R.id.users_back_button);
        titleView = contentView.findViewById(R.id.users_title_textview);
        userListView = contentView.findViewById(R.id.users_list_listview);
        moreListView = contentView.findViewById(R.id.users_more_listview);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void showAtAnchor(View anchor) {
        // The background thread must exist before listeners and postRefresh can use it, or the
        // refresh posted here and any early listener callbacks would be dropped.
        startBackgroundThread();
        registerListeners();
        postRefresh(0L);

        super.showAtAnchor(anchor);

        // 每次显示的时候更新一下能否提交主页面接口请求的标志
        updateMainSpeakerPermission();

        // 初始设置标题
        titleView.setText(buildTitle(userModel.getOnlineUserNumber()));
    }

    /**
     * A dismiss while the action list is showing only returns to the user list; the popup closes
     * on the next dismiss.
     */
    @Override
    public void dismiss() {
        if (userListView.getVisibility() == View.GONE) {
            // 当前处于用户可选项列表界面，则先回到用户列表
            setUserListMode(true);
        } else {
            unregisterListeners();
            stopBackgroundThread();

            super.dismiss();
        }
    }

    /**
     * Unlike dismiss, closes the popup whatever list is showing.
     */
    public void destroy() {
        unregisterListeners();
        stopBackgroundThread();

        super.dismiss();
    }

    /**
     * 注册各自监听器
     */
    private void registerListeners() {
        userModel.addUserStateUpdateListener(postingStateListener);
        userModel.addUserCountChangedListener(countListener);
        userModel.addUserStateUpdateListener(mainStateListener);
    }

    /**
     * 取消注册各自监听器
     */
    private void unregisterListeners() {
        userModel.removeUserStateUpdateListener(postingStateListener);
        userModel.removeUserCountChangedListener(countListener);
        userModel.removeUserStateUpdateListener(mainStateListener);
    }

    /**
     * 开启后台线程
     */
    private void startBackgroundThread() {
        // Repeated shows reuse a running handler instead of creating a second one.
        if (backgroundHandler == null) {
            backgroundHandler = BackgroundHandler.newInstance();
        }
    }

    /**
     * 关闭后台线程
     */
    private void stopBackgroundThread() {
        if (backgroundHandler != null) {
            // Nulled after quit so that later scheduleRefresh calls see null in postRefresh and
            // skip the post.
            backgroundHandler.quit();
            backgroundHandler = null;
        }
    }

    /**
     * 默认通过后台线程投递更新用户列表
     */
    private void scheduleRefresh() {
        // While scrolling, the update is only marked pending; ScrollListener posts it once
        // scrolling stops.
        if (scrolling) {
            pendingRefresh = true;
            return;
        }

        long delay = computeRefreshDelay();
        postRefresh(delay);
    }

    /**
     * Removing the queued task first collapses a burst of updates into a single run at the latest
     * delay.
     */
    private void postRefresh(long delay) {
        if (backgroundHandler == null) {
            return;
        }

        backgroundHandler.removeCallbacks(refreshTask);
        backgroundHandler.postDelayed(refreshTask, delay);
    }

    private void submitRefresh() {
        ThreadPoolManager.getInstance().execute(refreshTask);
    }

    /**
     * 获取下一次刷新用户列表之前的间隔时间
     *
     * @return 延迟发送时间
     */
    private long computeRefreshDelay() {
        // Example: with 150 users online and the last refresh applied 200 ms ago, diff is 200 and
        // the delay is 300 ms; after 600 ms, or before any refresh, when lastRefreshTime is 0, the
        // delay is 0. Below 100 users the delay is always 0.
        int onlineUserCount = userModel.getOnlineUserNumber();
        if (onlineUserCount < 100) {
            /*
             * >未达阀值不强制限制用户列表的刷新间隔
             */
            return 0;
        }

        /*
         * >达到阀值开始强制限制用户列表的刷新间隔
         */
        long currMillis = System.currentTimeMillis();
        long diff = currMillis - lastRefreshTime;
        return (diff > 500) ? 0 : (500 - diff);
    }

    /**
     * 更新能否提交主页面接口请求的标志
     */
    private void updateMainSpeakerPermission() {
        // Only attenders are recomputed: they may request the main speaker role if they already
        // hold it or if nobody holds it.
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        if (localUser != null && localUser.isAttender()) {
            mainSpeakerAllowed = localUser.isMainSpeakerDone() || !UserModel.getInstance().haveMainSpeaker();
        }
    }

    /**
     * 更新用户列表数据
     */
    private void refreshUserList() {
        // Runs on the thread pool or the background handler; the volatile handler is read once
        // into a local so the null check and the post use the same value.
        BaseUiHandler handler = uiHandler;
        if (handler == null) {
            return;
        }

        // Computed once here and passed to onVisibleUsersUpdated, because the later binarySearch
        // needs a comparator built the same way as the one used for sorting.
        boolean needSort = userModel.getOnlineUserNumber() < 200;
        List<BaseUser> visibleUsers = userModel.getVisibleUsers();
        Collections.sort(visibleUsers, new UserComparator(needSort));
        handler.postEx(new BaseUiHandler.UiRunnable() {
            @Override
            public void runOnUiThread() {
                // Stamped when the result reaches the UI thread, so the throttle counts from the
                // moment the list was applied, not from when it was sorted.
                lastRefreshTime = System.currentTimeMillis();

                onVisibleUsersUpdated(visibleUsers, needSort);
            }
        });
    }

    /**
     * 处理选中用户状态改变的消息
     */
    private void onUserStateUpdated(BaseUser baseUser) {
        // Acts only when the action list shows this same user; if the local user has lost highest
        // permission, the popup falls back to the user list.
        if (moreListView.getVisibility() == View.VISIBLE && selectedUser != null
                && selectedUser.getUserID() == baseUser.getUserID()) {
            if (UserModel.getInstance().getLocalUser().checkHighestPermission()) {
                titleView.setText(selectedUser.getNickName());
                loadMoreItems(baseUser);
            } else {
                setUserListMode(true);
            }
        }
    }

    /**
     * Always clears the items first, so on missing permission or a null user the list is left
     * empty; callers check moreItems.size() before switching modes.
     */
    private void loadMoreItems(BaseUser user) {
        moreItems.clear();

        if (!UserModel.getInstance().getLocalUser().checkHighestPermission()) {
            return;
        }

        if (user == null) {
            return;
        }

        // Set only after the permission and null checks pass, so a refused click keeps the
        // previous selection.
        selectedUser = user;

        // The mic item needs both audio permission and a connected audio device; the channel id 0
        // is unused for non-camera items.
        if (user.checkAudioPermission()) {
            if (user.isAudioDeviceConnected()) {
                String itemName = activity.getString(R.string.userlist_open_mike);
                addMoreItem(itemName, user.isSpeechDone(), 0);
            }
        }

        // The local user gets one camera item on the first channel, and only when the device has a
        // camera; a remote user with one channel gets a plain item; several channels get one item
        // each.
        if (!user.isListener() && user.isVideoDeviceConnected()) {
            if (user.isLocalUser()) {
                if (hasCamera) {
                    int channelId = user.getVideoChannelList().get(0).id;
                    String itemName = activity.getString(R.string.userlist_open_camera);
                    addMoreItem(itemName, user.isVideoDone(), channelId);
                }
            } else {
                if (user.getVideoChannelList().size() == 1) {
                    int channelId = user.getVideoChannelList().get(0).id;
                    String itemName = activity.getString(R.string.userlist_open_camera);
                    addMoreItem(itemName, user.isVideoDone(), channelId);
                } else {
                    for (VideoChannel videoChannel : user.getVideoChannelList()) {
                        // The channel name goes after "\n", the split point getMoreView uses to
                        // draw it in the smaller text size; the icon follows that channel's state
                        // rather than isVideoDone.
                        String itemName = activity.getString(R.string.userlist_open_camera)
                                + "\n" + videoChannel.name;
                        addMoreItem(itemName, videoChannel.state == 2, videoChannel.id);
                    }
                }
            }
        }

        // Remote users only: the main speaker item is left out for listeners and telephone users,
        // and the remove item appears only when the local user is chair.
        if (!user.isLocalUser()) {
            if (!user.isListener() && !user.isTelephoneUser()) {
                String itemName = activity.getString(R.string.userlist_allow_main_speaker);
                addMoreItem(itemName, user.isMainSpeakerDone(), 0);
            }

            if (userModel.getLocalUser().isChair()) {
                String itemName = activity.getString(R.string.userlist_out_room);
                addMoreItem(itemName, false, 0);
            }
        }

        // When no items were added, the adapter keeps its earlier data.
        if (moreItems.size() > 0) {
            moreAdapter.updateDataAndNotifyDataChanged(moreItems);
        }
    }

    private void addMoreItem(String text, boolean showIcon, int channelId) {
        MoreItem item = new MoreItem();
        item.text = text;
        item.showIcon = showIcon;
        item.channelId = channelId;
        moreItems.add(item);
    }

    /**
     * 可见用户更新
     */
    private void onVisibleUsersUpdated(List<BaseUser> visibleUsers, boolean needSort) {
        // Runs on the UI thread from refreshUserList's posted runnable.
        updateMainSpeakerPermission();
        updateUsersOrDefer(visibleUsers);

        if (moreListView.getVisibility() == View.VISIBLE) {
            // binarySearch assumes the list is sorted by an equal comparator, hence the same
            // needSort; a negative result means the selected user is no longer visible, so the
            // view returns to the user list.
            boolean contains = Collections.binarySearch(visibleUsers, selectedUser, new UserComparator(needSort)) >= 0;
            BaseUser currentUser = UserModel.getInstance().getLocalUser();
            if (!contains || (currentUser != null && !currentUser.checkHighestPermission())) {
                setUserListMode(true);
            }
        }
    }

    private void updateUsersOrDefer(List<BaseUser> visibleUsers) {
        if (!scrolling) {
            applyUsers(visibleUsers);
        } else {
            // 缓存更新，等待滚动状态结束之后再更新
            pendingRefresh = true;
        }
    }

    /**
     * Clears pendingRefresh because the newest list has now been applied.
     */
    private void applyUsers(List<BaseUser> users) {
        userAdapter.updateDataAndNotifyDataChanged(users);
        pendingRefresh = false;
    }

    /**
     * 设置用户列表模式
     */
    private void setUserListMode(boolean listMode) {
        // Switching modes also changes the back button and title; entering action mode moves focus
        // into the action list so key navigation starts there.
        if (listMode) {
            backButton.setVisibility(View.GONE);
            userListView.setVisibility(View.VISIBLE);
            moreListView.setVisibility(View.GONE);
            titleView.setText(buildTitle(userModel.getOnlineUserNumber()));
        } else {
            backButton.setVisibility(View.VISIBLE);
            userListView.setVisibility(View.GONE);
            moreListView.setVisibility(View.VISIBLE);
            // selectedUser is non-null here because this branch is reached only after
            // loadMoreItems produced items, which sets it.
            titleView.setText(selectedUser.getNickName());
            moreListView.requestFocus();
        }
    }

    private void onUserListItemClick(int position) {
        // The position indexes the adapter's current data, which applyUsers replaces on each
        // refresh.
        BaseUser user = userAdapter.getAdapterData().get(position);
        loadMoreItems(user);
        if (moreItems.size() > 0) {
            setUserListMode(false);
        }
        userListView.clearFocus();
    }

    /**
     * True only on the change from scrolling to idle while an update waits. Example: a fling ends
     * with argument false, field true and pending true, which gives a flush.
     */
    private boolean shouldFlushPending(boolean scrolling) {
        return !scrolling && this.scrolling && pendingRefresh;
    }

    private void onMoreItemClick(AdapterView<?> parent, int position) {
        // Each action needs the network, so a toast is shown and nothing is sent when it is down.
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(activity, activity.getString(R.string.global_network_disable));
            return;
        }

        MoreItem item = (MoreItem) parent.getItemAtPosition(position);
        // Actions are chosen by matching the item text to string resources; camera items match
        // none of them and fall through to the final branch.
        if (item.text.equals(activity.getString(R.string.userlist_open_mike))) {
            logEvent("attendees_audio_on");
            AudioModel.getInstance().broadcastAudio(selectedUser);
        } else if (item.text.equals(activity.getString(R.string.userlist_allow_main_speaker))) {
            logEvent("attendees_present_on");
            // 允许或取消主讲
            userModel.allowOrCancelRemoteMainSpeaker(selectedUser);
        } else if (item.text.equals(activity.getString(R.string.userlist_out_room))) {
            logEvent("attendees_quit");
            // 踢出会议
            MeetingModel.getInstance().kickUser(selectedUser.getUserID());
        } else {
            logEvent("attendees_video_on");
            // 切换对应视频通道的状态
            MoreItem moreItem = moreAdapter.getAdapterData().get(position);
            int channelId = moreItem.channelId;
            VideoModel.getInstance().switchVideoState(selectedUser, (byte) channelId);
        }
    }

    private void logEvent(String event) {
        UmsAgent.onEvent(activity, event);
    }

    /**
     * Finds the row by user id and puts the new object at the same index; when no row matches,
     * nothing is inserted, but the adapter is still notified.
     */
    private void replaceUser(BaseUser user) {
        ArrayList<BaseUser> list = (ArrayList<BaseUser>) userAdapter.getAdapterData();
        int position = -1;
        for (Iterator<BaseUser> iterator = list.iterator(); iterator.hasNext(); ) {
            BaseUser u = iterator.next();
            if (u.getUserID() == user.getUserID()) {
                position = list.indexOf(u);
                iterator.remove();
                break;
            }
        }
        if (position != -1) {
            list.add(position, user);
        }
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.users_back_button) {
            setUserListMode(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == userListView) {
            onUserListItemClick(position);
        } else {
            onMoreItemClick(parent, position);
        }
    }

    /**
     * Consumes D-pad up on the first action so focus stays in the action list; every other key is
     * left to default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        /*
         * 在可选项列表首项按上方向键时拦截该按键
         */
        return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP
                && moreListView.getSelectedItemPosition() == 0;
    }


    /**
     * Serves both adapters, choosing the row builder by the parent list.
     */
    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        if (parent == userListView) {
            return getUserView(position, convertView);
        } else {
            return getMoreView(position, convertView);
        }
    }


    private View getUserView(int position, View view) {
        UserItemHolder holder;
        // A new row is inflated only when there is no recycled view; recycled rows reuse the
        // holder stored in the tag.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_user_list, null);
            holder = new UserItemHolder();

            holder.avatarView = view.findViewById(R.id.head_imageview);
            holder.nameView = view.findViewById(R.id.name_textview);
            holder.micIcon = view.findViewById(R.id.mike_imageview);
            holder.cameraIcon = view.findViewById(R.id.camera_imageview);
            view.setTag(holder);
        } else {
            holder = (UserItemHolder) view.getTag();
        }

        BaseUser userInfo = userAdapter.getAdapterData().get(position);
        // A null entry returns the view unchanged, possibly still showing a recycled user's
        // content.
        if (userInfo == null) {
            return view;
        }

        if (userInfo.isChair() || userInfo.isAttender()) {
            setSpeechIcon(holder.micIcon, userInfo);
            setMainSpeakerIcon(holder.avatarView, userInfo);
            setVideoIcon(holder.cameraIcon, userInfo);
        } else if (userInfo.isListener()) {
            holder.avatarView.setImageDrawable(null);
            holder.micIcon.setImageDrawable(null);
            holder.cameraIcon.setImageDrawable(null);
        }

        holder.nameView.setText(userInfo.getNickName());
        return view;
    }

    /**
     * Order of precedence: speaking, then waiting to speak, then idle with a connected device;
     * with no audio device the icon is cleared.
     */
    private void setSpeechIcon(ImageView view, BaseUser user) {
        int iconId;
        if (user.isSpeechDone()) {
            iconId = R.drawable.menu_speak_open;
        } else if (user.isSpeechWait()) {
            iconId = R.drawable.menu_speak_apply;
        } else {
            if (user.isAudioDeviceConnected()) {
                iconId = R.drawable.menu_speak_drawable;
            } else {
                view.setImageDrawable(null);
                return;
            }
        }
        view.setImageResource(iconId);
    }

    /**
     * The three main-speaker states are checked in order; if none matches, the image is left as it
     * was.
     */
    private void setMainSpeakerIcon(ImageView view, BaseUser user) {
        int iconId;
        if (user.isMainSpeakerNone()) {
            if (user.isChair()) {
                iconId = R.drawable.user_list_chair;
            } else if (user.isTelephoneUser()) {
                iconId = R.drawable.user_list_phone_drawable;
            } else {
                iconId = R.drawable.user_list_attender_drawable;
            }
        } else if (user.isMainSpeakerWait()) {
            iconId = R.drawable.user_list_wait_speaking;
        } else if (user.isMainSpeakerDone()) {
            iconId = R.drawable.user_list_main_speaker;
        } else {
            return;
        }
        view.setImageResource(iconId);
    }

    /**
     * Remote users with a video device keep the open or idle icon. The local user keeps it only
     * with a camera, switching to the forbid icon when main speaker is not allowed and video is
     * neither on nor polled. Every other case clears the icon.
     */
    private void setVideoIcon(ImageView view, BaseUser user) {
        if (user.isVideoDeviceConnected()) {
            int iconId;
            if (user.isVideoDone() || user.isPoll()) {
                iconId = R.drawable.user_list_video_open;
            } else {
                iconId = R.drawable.user_list_video_drawable;
            }
            view.setImageResource(iconId);

            if (user.isLocalUser()) {
                if (hasCamera) {
                    if (!mainSpeakerAllowed && !user.isVideoDone() && !user.isPoll()) {
                        view.setImageResource(R.drawable.user_list_video_forbid);
                    }
                    return;
                }
            } else {
                return;
            }
        }
        view.setImageDrawable(null);
    }

    private static class UserItemHolder {

        private ImageView avatarView;
        private TextView nameView;

        private ImageView micIcon;
        private ImageView cameraIcon;
    }

    /**
     * One row of the action list: its label, whether the state icon shows, and the video channel
     * used by camera items.
     */
    private class MoreItem {

        private String text;
        private boolean showIcon;
        private int channelId;
    }

    private View getMoreView(int i, View view) {
        MoreItemHolder holder;

        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_user_list_more, null);
            holder = new MoreItemHolder();
            holder.icon = view.findViewById(R.id.itemUserListMoreImageview);
            holder.label = view.findViewById(R.id.itemUserListMoreTextview);
            view.setTag(holder);
        } else {
            holder = (MoreItemHolder) view.getTag();
        }

        MoreItem item = moreAdapter.getAdapterData().get(i);
        holder.icon.setVisibility(item.showIcon ? View.VISIBLE : View.INVISIBLE);

        // Ellipsizes the label to the user_more_length width before styling, so the spans are
        // placed on the text that is actually shown.
        int width = (int) (activity.getResources().getDimension(R.dimen.user_more_length));
        String text = (String) TextUtils.ellipsize(item.text, holder.label.getPaint(),
                width, TextUtils.TruncateAt.END);

        // Text before "\n" gets the big size and the channel name after it the small size; without
        // a newline the whole label is big.
        int index = text.indexOf("\n");
        SpannableString spannableString = new SpannableString(text);
        int textSizeBig = (int) (activity.getResources().getDimension(R.dimen.user_list_textsize_big));
        int textSizeSmall = (int) (activity.getResources().getDimension(R.dimen.user_list_textsize_small));

        if (index == -1) {
            spannableString.setSpan(new AbsoluteSizeSpan(textSizeBig), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString.setSpan(new AbsoluteSizeSpan(textSizeBig), 0, index,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(textSizeSmall), index, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.label.setText(spannableString);

        return view;
    }

    /**
     * 用户列表更多项
     */
    private class MoreItemHolder {

        /**
         * 更多选项视图
         */
        private ImageView icon;
        private TextView label;
    }

    /**
     * Example: a count of 12 gives the title string followed by "(12)".
     */
    private String buildTitle(int count) {
        return activity.getString(R.string.user_list_title) + "(" + count + ")";
    }


    /**
     * Only VIDEO_ADD and VIDEO_REMOVE are handled; they set the user's poll state to true or
     * false, then replace the row so setVideoIcon reflects isPoll.
     */
    @Override
    public void update(Observable observable, Object data) {
        VideoModel.VideoObserverMessage message = (VideoModel.VideoObserverMessage) data;
        boolean enable = true;
        VideoInfo videoInfo;
        switch (message.getMessageType()) {
            case VIDEO_ADD:
                videoInfo = message.getChangedVideoInfo();
                break;
            case VIDEO_REMOVE:
                enable = false;
                videoInfo = message.getChangedVideoInfo();
                break;
            default:
                return;
        }
        BaseUser user = videoInfo.getVideoUser();
        user.setPollState(enable);
        replaceUser(videoInfo.getVideoUser());
    }

    /**
     * Tracks scroll state so refreshes wait while the list moves.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            boolean scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            // Checked before the field is overwritten, because shouldFlushPending compares the new
            // state with the previous one.
            if (shouldFlushPending(scrolling)) {
                // 滚动状态结束之后更新之前的缓存用户列表更新
                postRefresh(0L);
            }
            UserListPopupWindow.this.scrolling = scrolling;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            /*
             * Do nothing.
             */
        }
    }

}
