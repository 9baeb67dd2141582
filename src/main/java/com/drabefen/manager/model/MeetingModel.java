/*
 * Keeps one shared meeting state as an Observable singleton: a RoomWndState describing the window
 * layout and a MeetingInfo derived from it. The broadcast and reset methods fill roomWndState from
 * ShareBeanManager and VideoModel data. They send it through meetingRoomConfState.wndState only
 * while the local user isMainSpeakerDone, then pass it to updateLayoutType. updateLayoutType
 * derives the active data type, full-screen type, video count and layout type, and posts a clone
 * of MeetingInfo to observers on the main looper. Connection, kick, room-close, roll-call and
 * voice-motivation events go to registered listeners on the main thread. setMeetingRoomConfState
 * must be called before any method that uses meetingRoomConfState, since only quitRoom checks it
 * for null.
 */
package com.drabefen.manager.model;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.log.Logger;
import com.drabefen.manager.config.DevicePlatform;
import com.drabefen.manager.share.BaseShareBean;
import com.drabefen.manager.share.DocManager;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.util.EnumUtils;
import com.drabefen.manager.util.UiHelper;
import com.drabefen.nativeapi.adaptor.ClientConfig;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.drabefen.nativeapi.interfaces.ConfConfig;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.MeetingRoomConfState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会议状态及布局模型，状态变化时通知观察者和监听器
 */
public class MeetingModel extends Observable {

    private static final String TAG = "MeetingModel";

    /**
     * Created lazily by getInstance and cleared by releaseObj, so the next getInstance builds a
     * fresh model and reads the client config again.
     */
    private static MeetingModel instance;

    private IInitMeetingListener initMeetingListener;

    /**
     * The LAYOUT_MODE_* values are what roomWndState.layoutMode holds; updateLayoutType maps 1 to
     * STANDARD_LAYOUT, 3 to VIDEO_LAYOUT and every other value, including 2 and 4, to
     * CULTIVATE_LAYOUT.
     */
    private static final int LAYOUT_MODE_NORMAL = 1;

    private static final int LAYOUT_MODE_DATA = 2;

    private static final int LAYOUT_MODE_VIDEO = 3;

    protected static final int LAYOUT_MODE_DATAFULL = 4;

    /**
     * 默认的视频分屏数
     */
    public static final int VIDEO_DEFAULT = 4;

    private LayoutType defaultLayout;

    public enum DeviceType {
        /**
         * AndroidPhone
         */
        Android_mobile,
        /**
         * AndroidTV
         */
        Android_tv
    }

    private static final byte VIDEO_IN_DATA = 3;

    private boolean videoDisable = true;

    private VideoModel videoModel = VideoModel.getInstance();
    /**
     * A copy-on-write list lets the notify methods iterate a snapshot while listeners are added or
     * removed from other threads; a listener added mid-loop is not called for that event.
     */
    private CopyOnWriteArrayList<IConnectStateListener> connectListeners = new CopyOnWriteArrayList<>();

    private MeetingRoomConfState meetingRoomConfState;

    /**
     * Changed only by notifySessionStateChanged, so it reads RECONNECTED until the first session
     * event arrives.
     */
    private SessionState connectState = SessionState.RECONNECTED;

    /**
     * The layout state that is sent to the conference and parsed back; updateLayoutType and
     * updateRoomWndState replace this reference with the caller's object rather than copying into
     * it.
     */
    private RoomWndState roomWndState = new RoomWndState();

    /**
     * Only stored and returned here; nothing in this class reads it to decide a layout.
     */
    private boolean isFastenLayout = false;

    /**
     * Ascending split counts; getVideoRelayID relies on the ascending order to pick the smallest
     * entry not below the requested count.
     */
    private byte[] screenNum = {0x01, 0x02, 0x04, 0x06, 0x09, 0x0C, 0x10, 0x19, 0x24, 0x31, 0x40};

    private IQuickRollCallListener quickRollCallListener;

    private IVoiceMotivationListener voiceMotivationListener;

    /**
     * Rounds a video count up to the nearest entry in screenNum, so a count between two entries
     * gets the larger one.
     */
    private byte getVideoRelayID(int videoCount) {
        byte videoID = 0;

        for (byte item : screenNum) {
            if (item >= videoCount) {
                videoID = item;
                break;
            }
        }

        // Any result of 4 or less becomes VIDEO_DEFAULT, including a small count that matches an
        // early entry and the 0 left when videoCount exceeds the last entry 0x40.
        return videoID > 4 ? videoID : VIDEO_DEFAULT;
    }


    /**
     * Held privately and changed only here; getMeetingInfo and the observer notification hand out
     * clones rather than this object.
     */
    private MeetingInfo meetingInfo = new MeetingInfo();

    public static MeetingModel getInstance() {
        if (null == instance) {
            instance = new MeetingModel();
        }

        return instance;
    }

    /**
     * The order matters: initRoomState builds the sub-objects that initMeetingInfo writes
     * layoutMode into, and initProductType sets the productType that initMeetingInfo switches on.
     */
    private MeetingModel() {
        initRoomInfo();
        initRoomState();
        initProductType();
        if (DevicePlatform.isTVDevice()) {
            initMeetingInfo(DeviceType.Android_tv);
        } else {
            initMeetingInfo(DeviceType.Android_mobile);
        }
    }

    /**
     * Picks the starting layoutType and layoutMode from the product type and device; the result is
     * only local until the first updateLayoutType recomputes layoutType from roomWndState.
     */
    private MeetingInfo initMeetingInfo(DeviceType type) {

        if (type == DeviceType.Android_mobile) {
            switch (meetingInfo.productType) {
                case PRODUCT_TYPE_NORMAL:
                    // On a phone, a normal meeting opens in video layout when nothing is shared or
                    // someone already is main speaker; otherwise it opens in cultivate layout with
                    // the normal mode.
                    if (ShareBeanManager.isEmpty() || UserModel.getInstance().haveMainSpeaker()) {
                        meetingInfo.layoutType = LayoutType.VIDEO_LAYOUT;
                        roomWndState.layoutMode = LAYOUT_MODE_VIDEO;
                    } else {
                        meetingInfo.layoutType = LayoutType.CULTIVATE_LAYOUT;
                        roomWndState.layoutMode = LAYOUT_MODE_NORMAL;
                    }
                    break;
                case PRODUCT_TYPE_CULTIVATE:
                case PRODUCT_TYPE_AUDIO_ONLY:
                    meetingInfo.layoutType = LayoutType.CULTIVATE_LAYOUT;
                    roomWndState.layoutMode = LAYOUT_MODE_DATA;
                    break;
            }

        } else {
            switch (meetingInfo.productType) {
                case PRODUCT_TYPE_NORMAL:
                    meetingInfo.layoutType = LayoutType.VIDEO_LAYOUT;
                    roomWndState.layoutMode = LAYOUT_MODE_VIDEO;
                    // Only the TV normal path sets videoNumber from SPLIT_STYLE_4; every other
                    // path keeps the VIDEO_DEFAULT set by initRoomInfo.
                    meetingInfo.videoNumber = RoomWndState.SplitStyle.SPLIT_STYLE_4.getValue();

                    break;
                case PRODUCT_TYPE_CULTIVATE:
                    meetingInfo.layoutType = LayoutType.STANDARD_LAYOUT;
                    roomWndState.layoutMode = LAYOUT_MODE_NORMAL;
                    break;
                case PRODUCT_TYPE_AUDIO_ONLY:
                    meetingInfo.layoutType = LayoutType.CULTIVATE_LAYOUT;
                    roomWndState.layoutMode = LAYOUT_MODE_DATA;
                    break;
            }

        }
        return meetingInfo;
    }


    /**
     * 初始化产品类型
     */
    private void initProductType() {
        // enableVideo 1 with initWndMode 2 gives CULTIVATE, enableVideo 1 with any other mode
        // gives NORMAL, and any other enableVideo gives AUDIO_ONLY; a null config leaves
        // productType at MeetingInfo's initial value.
        ClientConfig clientConfig = ConfConfig.getInstance().readClientConfig();
        if (clientConfig != null && clientConfig.config != null) {
            if (clientConfig.config.enableVideo == 1) { // 标准版, 答疑版
                if (clientConfig.initWndMode == 2) {
                    meetingInfo.productType = ProductType.PRODUCT_TYPE_CULTIVATE;
                } else {
                    meetingInfo.productType = ProductType.PRODUCT_TYPE_NORMAL;
                }
            } else {
                meetingInfo.productType = ProductType.PRODUCT_TYPE_AUDIO_ONLY;
            }
        }
    }

    private void initRoomInfo() {
        setRoomNameAndIdIfNull();
        this.meetingInfo.videoNumber = VIDEO_DEFAULT;
    }


    private void initRoomState() {
        // Starts every array empty rather than null, so printRoomWndState, isValueInArray and the
        // length checks in updateLayoutType can run before any state arrives from the conference.
        roomWndState.screenID = 0;

        roomWndState.fullArea = new RoomWndState.FullArea();
        roomWndState.fullArea.idSet = new byte[0];

        roomWndState.fullDataBlock = new RoomWndState.DataBlock();

        roomWndState.splitArea = new RoomWndState.AreaData();
        roomWndState.splitArea.dataBlockList = new RoomWndState.DataBlock[0];
        // Split area id 2 and tab area id 1 are the same ids updateLayoutType reassigns on every
        // update.
        roomWndState.splitArea.id = 0x02;
        roomWndState.splitArea.style = RoomWndState.AreaLayoutStyle.AREA_LAYOUT_STYLE_SPLIT.getValue();
        roomWndState.splitArea.userData = RoomWndState.SplitStyle.SPLIT_STYLE_4.getValue();

        roomWndState.tabArea = new RoomWndState.AreaData();
        roomWndState.tabArea.dataBlockList = new RoomWndState.DataBlock[0];
        roomWndState.tabArea.id = 0x01;
        roomWndState.tabArea.style = RoomWndState.AreaLayoutStyle.AREA_LAYOUT_STYLE_TABLE.getValue();
    }

    /**
     * Linear scan; an empty array returns false, which is how updateLayoutType treats a
     * full-screen set holding neither id.
     */
    private boolean isValueInArray(byte[] array, byte value) {
        for (int idx = 0; idx < array.length; idx++) {
            if (array[idx] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug dump of the whole state; it dereferences every sub-object and array, so all of them
     * must be non-null. Tab data IDs are printed in hex.
     */
    private void printRoomWndState(RoomWndState roomWndState) {
        Logger.debug(TAG, "roomWndState : layoutMode: " + roomWndState.layoutMode + ", screenID: " + roomWndState.screenID);

        Logger.debug(TAG, "fullDataBlock : dataType:" + roomWndState.fullDataBlock.dataType + ", userID:" + roomWndState.fullDataBlock.dataID + " ,mediaID:" + roomWndState.fullDataBlock.userData);
        Logger.debug(TAG, "fullArea : style: " + roomWndState.fullArea.style + ", userData: " + roomWndState.fullArea.userData);

        Logger.debug(TAG, "tabArea : id: " + roomWndState.tabArea.id + ", userData: " + roomWndState.tabArea.userData);

        Logger.debug(TAG, "splitArea : id: " + roomWndState.splitArea.id + ", userData: " + roomWndState.splitArea.userData);

        Logger.debug(TAG, "splitArea : -------------dataBlockList------------- size : " + roomWndState.splitArea.dataBlockList.length);
        for (int idx = 0; idx < roomWndState.splitArea.dataBlockList.length; ++idx) {
            String item = String.format("[   userData : %d, dataID : %d ,   dataType : %d ]"
                    , roomWndState.splitArea.dataBlockList[idx].userData
                    , roomWndState.splitArea.dataBlockList[idx].dataID
                    , roomWndState.splitArea.dataBlockList[idx].dataType);
            Logger.debug(TAG, item);
        }

        Logger.debug(TAG, "fullArea : -------------------idSet--------------- size : " + roomWndState.fullArea.idSet.length);
        for (int idx = 0; idx < roomWndState.fullArea.idSet.length; ++idx) {
            Logger.debug(TAG, "id :" + roomWndState.fullArea.idSet[idx]);
        }


        Logger.debug(TAG, "tabArea : -------------------dataBlockList--------------- size : " + roomWndState.tabArea.dataBlockList.length);
        for (int idx = 0; idx < roomWndState.tabArea.dataBlockList.length; ++idx) {
            String item = String.format("[  userData : %d , dataID :  %s,dataType : %d ]"
                    , roomWndState.tabArea.dataBlockList[idx].userData
                    , Long.toHexString(roomWndState.tabArea.dataBlockList[idx].dataID)
                    , roomWndState.tabArea.dataBlockList[idx].dataType);
            Logger.debug(TAG, item);
        }

    }

    /**
     * Clears observers and every listener before dropping the singleton, so code still holding the
     * old instance triggers no callbacks.
     */
    static void releaseObj() {
        if (instance != null) {
            instance.deleteObservers();
            instance.initMeetingListener = null;
            instance.voiceMotivationListener = null;
            instance.quickRollCallListener = null;
            instance.connectListeners.clear();
            instance = null;
        }
    }

    /**
     * 设置房间名称和ID
     */
    private void setRoomNameAndIdIfNull() {
        // Queries the conference container whenever the name is null or the id is 0, so
        // getMeetingId and getMeetingName keep re-fetching until both are filled.
        if (meetingInfo.roomName == null || meetingInfo.roomID == 0) {
            RoomInfo roomInfo = ConfDataContainer.getInstance().getCurrentRoomInfo();
            meetingInfo.roomName = roomInfo.roomName;
            meetingInfo.roomID = roomInfo.roomID;
        }
    }

    /**
     * 应答快速点名
     */
    public void ackQuickRollCall(long userId, long rollCallId, String userName) {
        // Forwards straight to the conference state, which must already have been set through
        // setMeetingRoomConfState.
        meetingRoomConfState.ackQuickRollCall(userId, rollCallId, userName);
    }

    /**
     * 添加会话状态更改接口
     */
    public void addConnectStateListener(IConnectStateListener connectListener) {
        // The contains check keeps each listener registered once (by equals), so it is not
        // notified twice per event.
        if (!this.connectListeners.contains(connectListener)) {
            this.connectListeners.add(connectListener);
        }
    }

    /**
     * 广播全屏模式，全屏区域 idSet 中 1 为数据，2 为视频
     */
    public synchronized void broadcastFullScreenMode(FullType type, Boolean shouldBroadcast) {
        // Maps the full-screen type to fullArea ids: VIDEO gives {2}, DATA gives {1},
        // DATA_AND_VIDEO gives {1, 2}, and NOT_FULL_SCREEN, NORMAL_FULL_SCREEN and
        // DATA_WITH_VIDEO_FULL_SCREEN give an empty set.
        List<Integer> temp = new ArrayList<Integer>();

        //平铺
        roomWndState.fullArea.style = RoomWndState.AreaLayoutStyle.AREA_LAYOUT_STYLE_TILED.getValue();

        if (type == FullType.NOT_FULL_SCREEN) {

        } else if (type == FullType.VIDEO_FULL_SCREEN) {
            //全屏视频
            temp.add((int) 2);
        } else if (type == FullType.DATA_FULL_SCREEN) {
            //全屏数据
            temp.add((int) 1);
        } else if (type == FullType.DATA_AND_VIDEO_FULL_SCREEN) {
            //文档+视频全屏
            temp.add((int) 1);
            temp.add((int) 2);
        }

        byte[] newIdSet = new byte[temp.size()];

        for (int idx = 0; idx < temp.size(); ++idx) {
            newIdSet[idx] = temp.get(idx).byteValue();
        }

        {
            // The tab area is refreshed from the current shares, so the broadcast also carries the
            // current document list and active tab.
            roomWndState.fullArea.idSet = newIdSet;


            roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
            roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();

            roomWndState.fullArea.userData = 0l;

            // Only a local user who is main speaker sends, and only when shouldBroadcast is true;
            // everyone else changes local state only.
            if (UserModel.getInstance().getLocalUser().isMainSpeakerDone() && shouldBroadcast) {
                meetingRoomConfState.wndState(roomWndState, true);
            }

            // Runs whether or not anything was sent, so fullType is derived here from the ids just
            // set. For example, DATA_FULL_SCREEN with shouldBroadcast false gives idSet {1}, so
            // fullType becomes DATA_FULL_SCREEN locally with nothing sent.
            updateLayoutType(roomWndState, true);
        }

        // Clearing the ids after the local update means later broadcasts from other methods, which
        // leave idSet alone, carry no full-screen ids, while meetingInfo.fullType keeps the local
        // value until the next updateLayoutType.
        if (!shouldBroadcast) {
            roomWndState.fullArea.idSet = new byte[0];
        }
    }

    /**
     * Sets the layout mode first so the broadcast that follows carries it; this overload always
     * broadcasts.
     */
    public synchronized void broadcastFullScreenMode(RoomWndState.LayoutMode layoutMode, MeetingModel.FullType type) {
        roomWndState.layoutMode = layoutMode.getValue();
        broadcastFullScreenMode(type, true);
    }

    /**
     * 只改变布局，不改变全屏状态
     */
    public synchronized void broadcastLayoutMode(RoomWndState.LayoutMode layoutMode) {
        // Changes the mode and tab data but leaves fullArea.idSet as it is, so any current
        // full-screen ids go out unchanged.
        roomWndState.layoutMode = layoutMode.getValue();
        roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
        roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();
        if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            meetingRoomConfState.wndState(roomWndState, true);
        }
        updateLayoutType(roomWndState, true);
    }

    /**
     * 将当前布局设置为视频布局
     */
    public synchronized void broadcastVideoLayout(RoomWndState.SplitStyle videoType) {
        // Screen 0 and the split list rebuilt from the videos VideoModel currently holds; the
        // split style is taken from the caller.
        roomWndState.screenID = 0;
        roomWndState.layoutMode = MeetingModel.LAYOUT_MODE_VIDEO;

        roomWndState.splitArea.dataBlockList = videoModel.getVideosDataBlock();
        roomWndState.splitArea.userData = videoType.getValue();

        roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
        roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();

        if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            meetingRoomConfState.wndState(roomWndState, true);
        }
        updateLayoutType(roomWndState, true);
    }


    /**
     * Leaves layoutMode unchanged and sets the split style to AUTO, so the vote appears inside
     * whatever layout is active.
     */
    public synchronized void broadcastVoteLayout() {
        roomWndState.screenID = 0;
        roomWndState.splitArea.userData = RoomWndState.SplitStyle.SPLIT_STYLE_AUTO.getValue();

        roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
        roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();

        if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            meetingRoomConfState.wndState(roomWndState, true);
        }
        updateLayoutType(roomWndState, true);
    }

    /**
     * 将当前布局设置为白板布局
     */
    public synchronized void broadcastWbLayout(DataActive dataActive) {
        // Chooses by the current layoutType: cultivate layout gets the data mode with
        // picture-in-picture split, and any other layout gets the normal mode with a 4-way split.
        roomWndState.screenID = 0;
        if (meetingInfo.layoutType == LayoutType.CULTIVATE_LAYOUT) { // 答疑版
            roomWndState.layoutMode = LAYOUT_MODE_DATA;
            roomWndState.splitArea.userData = RoomWndState.SplitStyle.SPLIT_STYLE_P_IN_P.getValue();
        } else {
            roomWndState.layoutMode = LAYOUT_MODE_NORMAL;
            roomWndState.splitArea.userData = RoomWndState.SplitStyle.SPLIT_STYLE_4.getValue();
        }

        roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
        roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();

        if (UserModel.getInstance().getLocalUser().isMainSpeakerDone()) {
            meetingRoomConfState.wndState(roomWndState, true);
        }
        updateLayoutType(roomWndState, true);
    }

    /**
     * Reads the room info again on every call; only the value 1 means chat is enabled.
     */
    public boolean chatEnable() {
        RoomInfo roomInfo = ConfDataContainer.getInstance().getCurrentRoomInfo();
        return roomInfo.enableChat == 1;
    }

    /**
     * 关闭房间
     */
    public void closeRoom() {
        // Only the chair can close the room; for anyone else the call does nothing.
        BaseUser user = UserModel.getInstance().getLocalUser();
        if (user.isChair()) {
            meetingRoomConfState.closeRoom(0, "");
        }
    }

    public SessionState getConnectState() {
        return connectState;
    }

    public RoomWndState getCurrentRoomWndState() {
        // Refreshes the split list from VideoModel before cloning, so the caller sees the current
        // videos; the stored state is updated as a side effect.
        roomWndState.splitArea.dataBlockList = videoModel.getVideosDataBlock();
        return (RoomWndState) roomWndState.clone();
    }

    public FullType getFullType() {
        return meetingInfo.fullType;
    }

    public boolean getIsFastenLayout() {
        return isFastenLayout;
    }

    public LayoutType getLayoutType() {
        return meetingInfo.layoutType;
    }

    /**
     * 获取当前数据面板显示类型
     */
    public DataActive getMeetingDataActive() {
        return meetingInfo.dataActive;
    }


    public long getMeetingId() {
        // May trigger a room-info fetch through setRoomNameAndIdIfNull before returning the id.
        setRoomNameAndIdIfNull();
        return meetingInfo.roomID;
    }

    public MeetingInfo getMeetingInfo() {
        return (MeetingInfo) meetingInfo.clone();
    }

    public String getMeetingName() {
        setRoomNameAndIdIfNull();
        return meetingInfo.roomName;
    }


    public ProductType getProductType() {
        return meetingInfo.productType;
    }

    public boolean isAudioMeeting() {
        return meetingInfo.productType == ProductType.PRODUCT_TYPE_AUDIO_ONLY;
    }

    public boolean isCultivate() {
        return meetingInfo.productType == ProductType.PRODUCT_TYPE_CULTIVATE;
    }

    /**
     * 是否包含全屏视频
     */
    boolean isHaveFullVideo(RoomWndState wndState) {
        // Needs both a video data type and a nonzero dataID; a video block with dataID 0 counts as
        // no full-screen video.
        return (wndState.fullDataBlock.dataType == RoomWndState.DataType.DATA_TYPE_VIDEO.getValue() && wndState.fullDataBlock.dataID != 0);
    }

    /**
     * 当前是否有分享视频或者屏幕，不包含白板演示
     *
     * @return 当前是否在分享的状态
     */
    public boolean isInShareActive() {
        // Whiteboard and vote are excluded; only media share and screen share count as sharing.
        return meetingInfo.dataActive == DataActive.DATA_MEDIA_SHARE
                || meetingInfo.dataActive == DataActive.DATA_SHARE_SCREEN;
    }

    public boolean isInVideoLayout() {
        return meetingInfo.layoutType == LayoutType.VIDEO_LAYOUT;
    }

    public boolean isLayoutPhotoInPhoto() {
        return meetingInfo.layoutType == LayoutType.VIDEO_LAYOUT && meetingInfo.videoNumber == 3;
    }

    public void kickUser(long userID) {
        // A request to kick oneself is ignored; otherwise only the chair sends, passing its own id
        // as the operator.
        BaseUser user = UserModel.getInstance().getLocalUser();
        if (userID == user.getUserID()) {
            return;
        }
        if (user.isChair()) {
            meetingRoomConfState.kickUser(user.getUserID(), userID);
        }
    }

    /**
     * 初始化会议页面完成
     */
    void notifyInitMeetingCompleted() {
        // Called synchronously on the caller's thread, unlike the connection events, which are
        // posted to the main looper.
        if (this.initMeetingListener != null) {
            this.initMeetingListener.initMeetingCompleted(getProductType());
        }
    }

    /**
     * 當前房間關閉
     */
    void notifyRoomClosed(int reason) {
        // Posts one Runnable per listener to the main looper, so callbacks run on the UI thread
        // after this method returns.
        Handler handler = new Handler(Looper.getMainLooper());

        for (final IConnectStateListener connectStateListener : this.connectListeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectStateListener.onRoomClosed(reason);
                }
            });
        }
    }

    /**
     * 通知会话状态变化
     */
    void notifySessionStateChanged(final SessionState sessionState, final long userID) {
        // Updated on the calling thread before anything is posted, so getConnectState already
        // returns the new state when the listeners run.
        this.connectState = sessionState;

        Handler handler = new Handler(Looper.getMainLooper());

        for (final IConnectStateListener connectStateListener : this.connectListeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectStateListener.onSessionStateChanged(sessionState, userID);
                }
            });
        }
    }

    /**
     * 通知被踢
     */
    void notifyUserKicked(long userID) {
        Handler handler = new Handler(Looper.getMainLooper());

        for (final IConnectStateListener connectStateListener : this.connectListeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectStateListener.onUserKicked(userID);
                }
            });
        }
    }


    /**
     * 主讲人变化，有可能是本地为主讲人的变化
     */
    void onMainSpeakChange(BaseUser user) {
        // When the local user becomes main speaker, resends the stored layout so other
        // participants follow it.
        if (user != null && user.isLocalUser() && user.isMainSpeakerDone()) {
            meetingRoomConfState.wndState(roomWndState, true);
        }
    }

    /**
     * 语音激励开启状态变化
     */
    public void onRoomEnableVoiceMotivation(final boolean enabled) {
        // Reads the field once into a local; on the UI thread it calls directly, otherwise it
        // posts. The posted lambda reads the field again, so a listener cleared in the meantime is
        // skipped.
        final IVoiceMotivationListener listener = voiceMotivationListener;
        if (listener == null) {
            return;
        }

        if (UiHelper.isUiThread()) {
            listener.onVoiceMotivationListener(enabled);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                IVoiceMotivationListener current = voiceMotivationListener;
                if (current != null) {
                    current.onVoiceMotivationListener(enabled);
                }
            });
        }

    }

    /**
     * 开始快速点名
     *
     */
    public void onStartQuickRollCall(final long rollcallid, final String operatingName, final long operatingId) {
        // Always posts to the main looper, even from the UI thread, and reads the listener again
        // at run time in case it was cleared or replaced.
        if (quickRollCallListener == null) {
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            IQuickRollCallListener current = quickRollCallListener;
            if (current != null) {
                current.startQuickRollCall(rollcallid, operatingName, operatingId);
            }
        });
    }

    /**
     * 结束快速点名
     */
    public void onStopQuickRollCall(final long rollcallid, final String operatingName) {
        if (quickRollCallListener == null) {
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            IQuickRollCallListener current = quickRollCallListener;
            if (current != null) {
                current.stopQuickRollCall(rollcallid, operatingName);
            }
        });
    }

    /**
     * Like chatEnable, it reads fresh room info and treats only 1 as enabled.
     */
    public boolean p2pChatEnable() {
        RoomInfo roomInfo = ConfDataContainer.getInstance().getCurrentRoomInfo();
        return roomInfo.enableP2PChat == 1;
    }

    public boolean pubChatEnable() {
        RoomInfo roomInfo = ConfDataContainer.getInstance().getCurrentRoomInfo();
        return roomInfo.enablePubChat == 1;
    }

    /**
     * 退出房间，底层逻辑
     */
    public void quitRoom() {
        // Clears documents and shares before leaving the room; this is the one place that checks
        // meetingRoomConfState for null.
        DocManager.clearAll();
        ShareBeanManager.clear();

        ConfDataContainer.getInstance().exitMeetingRoom();
        if (null != meetingRoomConfState) {
            meetingRoomConfState.exitMainMeetingRoom();
        }
    }

    public void removeConnectStateListener(IConnectStateListener connectListener) {
        this.connectListeners.remove(connectListener);
    }

    /**
     * 恢复布局
     */
    public synchronized void resetLayoutInfo() {
        // Rebuilds local layout state without broadcasting. The tab area is refreshed only when
        // the first app-share bean is shown, or when a media share exists while media share is the
        // active data.
        List<BaseShareBean> mediaShareList = ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_APPSHARE);
        if (mediaShareList.size() > 0) {
            if (mediaShareList.get(0).isShow()) {
                roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
                roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();
            }
        }

        //媒体分享时需要修改布局
        List<BaseShareBean> videoList = ShareBeanManager.getByType(RoomWndState.DataType.DATA_TYPE_MEDIASHARE);
        // Reads dataActive through getInstance().getMeetingInfo(), a clone of this same
        // singleton's info while it is the current instance.
        if (!videoList.isEmpty() && MeetingModel.getInstance().getMeetingInfo().dataActive == DataActive.DATA_MEDIA_SHARE) {
            roomWndState.tabArea.dataBlockList = ShareBeanManager.getDataBlock();
            roomWndState.tabArea.userData = ShareBeanManager.getActiveIndex();
        }
        Logger.info(TAG, "ShareBeanManager isEmpty :" + ShareBeanManager.isEmpty());
        // With shares present and no main speaker, the mode becomes normal, or data for the
        // cultivate product; otherwise the stored mode is kept.
        if (!ShareBeanManager.isEmpty() && !UserModel.getInstance().haveMainSpeaker()) {
            if (meetingInfo.productType != ProductType.PRODUCT_TYPE_CULTIVATE) {
                roomWndState.layoutMode = LAYOUT_MODE_NORMAL;
            } else {
                roomWndState.layoutMode = LAYOUT_MODE_DATA;
            }
        }

        updateLayoutType(roomWndState, true);
    }


    /**
     * 设置音频波是否开启
     */
    public void setAudioEnergyState(boolean enabled) {
        // Only the main speaker can turn voice motivation on or off for the room; for anyone else
        // the call does nothing.
        BaseUser localUser =UserModel.getInstance().getLocalUser();
        if(localUser.isMainSpeakerDone()){
            meetingRoomConfState.roomEnableVoiceMotivation(enabled);
        }
    }

    public void setInitMeetingListener(IInitMeetingListener initMeetingListener) {
        this.initMeetingListener = initMeetingListener;
    }

    public void setInvitationCode(String invitationCode) {
        meetingInfo.inviteCode = invitationCode;
    }

    public void setIsFastenLayout(boolean isFastenLayout) {
        this.isFastenLayout = isFastenLayout;
    }

    /**
     * Must be set before any broadcast, kick, close or roll-call method runs, because those call
     * it without a null check.
     */
    void setMeetingRoomConfState(MeetingRoomConfState state) {
        this.meetingRoomConfState = state;
    }

    public void setQuickRollCallListener(IQuickRollCallListener quickRollCallListener) {
        this.quickRollCallListener = quickRollCallListener;
    }

    public void setVoiceMotivationListener(IVoiceMotivationListener voiceMotivationListener) {
        this.voiceMotivationListener = voiceMotivationListener;
    }

    /**
     * 按当前布局状态重新更新布局
     */
    void updateCurrentRoomWndState() {
        // Re-derives MeetingInfo from the stored state and notifies observers again without
        // sending anything.
        updateLayoutType(roomWndState, true);
    }

    /**
     * @param isNewProtocol true为新协议，false为旧协议
     */
    void updateLayoutType(RoomWndState localRoomWndState, boolean isNewProtocol) {
        // Central derivation. The passed object becomes the stored state, its area ids and styles
        // are reset, full-screen video goes to VideoModel, and then dataActive, fullType,
        // videoNumber and layoutType are computed before observers are notified.
        Logger.debug(TAG, "-------------=========isNewProtocol===============--------------  : " + isNewProtocol);

        printRoomWndState(localRoomWndState);
        roomWndState = localRoomWndState;

        roomWndState.splitArea.id = 2;
        roomWndState.tabArea.id = 1;
        roomWndState.tabArea.style = RoomWndState.AreaLayoutStyle.AREA_LAYOUT_STYLE_TABLE.getValue();
        roomWndState.splitArea.style = RoomWndState.AreaLayoutStyle.AREA_LAYOUT_STYLE_SPLIT.getValue();

        //判断当前全屏布局
        if (isHaveFullVideo(localRoomWndState)) {
            videoModel.setVideoInfoFullScreen(localRoomWndState.fullDataBlock.dataID, localRoomWndState.fullDataBlock.userData);
        } else {
            videoModel.cancelFullScreen();
        }

        if (isNewProtocol) {
            // In the new protocol the tab area's userData is the index of the active block; a
            // block is used only when the index is below the list length.
            int index = (int) localRoomWndState.tabArea.userData;
            if (localRoomWndState.tabArea.dataBlockList.length > index) {
                int dataType = localRoomWndState.tabArea.dataBlockList[index].dataType;
                try {
                    // The block's dataType is converted to DataActive by EnumUtils.enumValueOf;
                    // any exception from the conversion falls back to DATA_DEFAULT.
                    meetingInfo.dataActive = EnumUtils.enumValueOf(DataActive.class, dataType);
                } catch (Exception e) {
                    meetingInfo.dataActive = DataActive.DATA_DEFAULT;
                }

                long userDataID = localRoomWndState.tabArea.dataBlockList[index].dataID;

                // Treats a negative id as an unsigned 32-bit value: -1 becomes 0xFFFFFFFF, which
                // is 4294967295.
                if (userDataID < 0) {
                    userDataID += (long) 0x100000000L;
                }
                // The whiteboard model is told about the active id for every data type; the vote
                // model is told as well when the active data is a vote.
                WhiteBoardModel.getInstance().activeWb(userDataID);
                if (meetingInfo.dataActive == DataActive.DATA_VOTE) {
                    VoteModel.getInstance().activeVote(userDataID);
                }

            }
            // An empty tab list forces whiteboard as the active data.
            if (localRoomWndState.tabArea.dataBlockList.length == 0) {
                meetingInfo.dataActive = DataActive.DATA_WHITEBOARD;
            }

        } else {
            try {
                // In the old protocol the tab userData itself is the data type, converted the same
                // way with the same fallback.
                meetingInfo.dataActive = EnumUtils.enumValueOf(DataActive.class, (int) localRoomWndState.tabArea.userData);
            } catch (Exception e) {
                meetingInfo.dataActive = DataActive.DATA_DEFAULT;
            }
        }

        //若无法从标签区域拿到数据类型，则从共享数据中取当前激活类型
        boolean isNeedActiveType = (meetingInfo.dataActive != DataActive.DATA_SHARE_SCREEN)
                && (meetingInfo.dataActive != DataActive.DATA_WHITEBOARD)
                && (meetingInfo.dataActive != DataActive.DATA_MEDIA_SHARE)
                && (meetingInfo.dataActive != DataActive.DATA_DEFAULT)
                && (meetingInfo.dataActive != DataActive.DATA_VOTE);
        // This is true only for DATA_BROWSE and DATA_TYPE_VIDEO, the remaining constants; the type
        // then comes from ShareBeanManager's active share instead.
        if (isNeedActiveType) {
            int activeType = ShareBeanManager.getActiveType().getValue();
            try {
                meetingInfo.dataActive = EnumUtils.enumValueOf(DataActive.class, activeType);
            } catch (Exception e) {
                meetingInfo.dataActive = DataActive.DATA_DEFAULT;
            }
        }

        byte[] idset = localRoomWndState.fullArea.idSet;
        // The checks run in order, with later matches overwriting earlier ones: {1} gives DATA,
        // {2} gives VIDEO, {2, 1} gives DATA_AND_VIDEO. A non-empty set holding neither id leaves
        // fullType as it was.
        if (idset.length <= 0) {
            meetingInfo.fullType = FullType.NOT_FULL_SCREEN;
        } else {
            if (isValueInArray(idset, (byte) 0x01)) {
                meetingInfo.fullType = FullType.DATA_FULL_SCREEN;
            }
            if (isValueInArray(idset, (byte) 0x02)) {
                meetingInfo.fullType = FullType.VIDEO_FULL_SCREEN;
            }
            if (isValueInArray(idset, (byte) 0x01) && isValueInArray(idset, (byte) 0x02)) {
                meetingInfo.fullType = FullType.DATA_AND_VIDEO_FULL_SCREEN;
            }
        }

        // The split style value is stored as the video count after truncation to a byte.
        meetingInfo.videoNumber = (byte) (localRoomWndState.splitArea.userData);

        switch (localRoomWndState.layoutMode) {
            case LAYOUT_MODE_NORMAL:
                meetingInfo.layoutType = LayoutType.STANDARD_LAYOUT;
                break;
            case LAYOUT_MODE_VIDEO:
                meetingInfo.layoutType = LayoutType.VIDEO_LAYOUT;
                break;
            default:
                meetingInfo.layoutType = LayoutType.CULTIVATE_LAYOUT;
        }
        Logger.info(TAG, meetingInfo.toString());

        // Cloning now means the posted notification carries this moment's state, even if another
        // update changes meetingInfo before the main thread runs it.
        final MeetingInfo info = (MeetingInfo) meetingInfo.clone();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // setChanged must run in the same Runnable as notifyObservers, because Observable
            // delivers only while the changed flag is set and clears it on delivery.
            setChanged();
            notifyObservers(info);
        });
    }

    /**
     * Replaces the stored state without deriving MeetingInfo or notifying; the next
     * updateCurrentRoomWndState or broadcast works from this object.
     */
    public synchronized void updateRoomWndState(RoomWndState roomWndState) {
        this.roomWndState = roomWndState;
    }

    /**
     * Callbacks of this interface are posted to the main looper by the notify methods.
     */
    public interface IConnectStateListener {

        void onRoomClosed(int reason);

        /**
         * 会话状态改变
         *
         * @param state 会话类型
         */
        void onSessionStateChanged(SessionState state, long userID);

        /**
         * 被踢
         */
        void onUserKicked(long userID);
    }

    /**
     * No-op implementation, so a subclass overrides only the callbacks it needs.
     */
    public static class SimpleConnectStateListener implements IConnectStateListener {

        @Override
        public void onRoomClosed(int reason) {

        }

        @Override
        public void onSessionStateChanged(SessionState state, long userID) {

        }

        @Override
        public void onUserKicked(long userID) {

        }
    }

    /**
     * Values come from int codes through EnumUtils.enumValueOf in updateLayoutType.
     */
    public enum DataActive {
        DATA_DEFAULT, // 默认没有数据
        DATA_WHITEBOARD, // 数据为白板
        DATA_SHARE_SCREEN, // 桌面分享
        DATA_BROWSE,  // 网页分享
        DATA_MEDIA_SHARE, // 媒体分享
        DATA_VOTE,        //数据为投票
        DATA_TYPE_VIDEO,
    }

    /**
     * 全屏类型
     */
    public enum FullType {
        /**
         * updateLayoutType produces only NOT_FULL_SCREEN, DATA_FULL_SCREEN, VIDEO_FULL_SCREEN and
         * DATA_AND_VIDEO_FULL_SCREEN.
         */
        NOT_FULL_SCREEN, // 没有全屏
        NORMAL_FULL_SCREEN,
        DATA_FULL_SCREEN, // 文档区全屏(只显示文档区域)
        VIDEO_FULL_SCREEN, // 视频全屏
        DATA_WITH_VIDEO_FULL_SCREEN, // 全屏时带视频
        DATA_AND_VIDEO_FULL_SCREEN,// 文档+视频全屏
    }


    public enum LayoutType {
        /**
         * Derived from roomWndState.layoutMode in updateLayoutType; initMeetingInfo sets a
         * starting value.
         */
        STANDARD_LAYOUT,

        CULTIVATE_LAYOUT,

        VIDEO_LAYOUT,
    }

    /**
     * 产品类型：标准版、答疑版、纯音频版
     */
    public enum ProductType {

        PRODUCT_TYPE_NORMAL,

        PRODUCT_TYPE_CULTIVATE,

        PRODUCT_TYPE_AUDIO_ONLY
    }


    /**
     * Session State
     */
    public enum SessionState {
        /**
         * 正在重连
         */
        RECONNECTING,
        /**
         * 已经连接
         */
        RECONNECTED,
        /**
         * 会话关闭
         */
        CLOSED
    }

    /**
     * Called synchronously by notifyInitMeetingCompleted with the product type read from the
     * client config.
     */
    public interface IInitMeetingListener {
        void initMeetingCompleted(ProductType productType);
    }

    /**
     * Both callbacks run on the main looper, posted by onStartQuickRollCall and
     * onStopQuickRollCall.
     */
    public interface IQuickRollCallListener {
        void startQuickRollCall(long rollcallid, String operatingName, long operatingId);

        void stopQuickRollCall(long rollcallid, String operatingName);
    }

    /**
     * Runs on the UI thread, directly or posted, when the room's voice motivation setting changes.
     */
    public interface IVoiceMotivationListener {
        void onVoiceMotivationListener(boolean enabled);
    }
}
