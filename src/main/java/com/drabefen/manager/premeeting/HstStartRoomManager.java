/*
 * Runs one attempt to start or join a meeting room. It fills the cached login parameters, hands
 * the attempt to a StartupRoomConfState and arms a 60-second timeout on a Handler. The same
 * instance is the startup object's callback target and the timeout Runnable, so the callbacks that
 * end an attempt remove the pending timeout, clear isEnter and forward to the StartRoomListener.
 * The last number passed to onState decides whether cancel() tears the startup down. enterRoom and
 * joinRoom return at once while isEnter is set, so only one attempt runs at a time.
 */
package com.drabefen.manager.premeeting;

import android.os.Handler;

import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.StartupRoomConfState;
import com.drabefen.nativeapi.interfaces.StartupRoomConfStateNotify;

/**
 * Implements Runnable so the instance can post itself to the handler as its own timeout; run() is
 * the timeout action.
 */
public class HstStartRoomManager implements StartupRoomConfStateNotify, Runnable {

    private StartupRoomConfState startupRoomConfState;

    private StartRoomListener listener;
    private String username;
    private String password;
    private boolean isEnter;
    /**
     * Last value passed to onState. It is reset to 0 on each enterRoom or joinRoom, and cancel()
     * only tears down while it is 6 or lower.
     */
    private int state;
    /**
     * The plain Handler constructor binds to the looper of the thread that first calls
     * getInstance, so that thread needs a Looper and the timeout runs there.
     */
    private Handler handler;
    /**
     * Delay in milliseconds for postDelayed: 60000 ms is 60 seconds. If nothing removes the
     * callback by then, run() cancels the attempt.
     */
    private final int timeout = 60000;

    private static HstStartRoomManager instance;

    /**
     * 获取单例实例
     */
    public static HstStartRoomManager getInstance() {
        // The instance is created on first call, with no locking.
        if (instance == null) {
            instance = new HstStartRoomManager();
        }
        return instance;
    }

    private HstStartRoomManager() {
        state = 0;
        isEnter = false;
        handler = new Handler();
    }

    /**
     * 取消
     */
    public void cancel() {
        isEnter = false;

        // Removing the pending timeout first keeps run() from firing again after a manual cancel.
        handler.removeCallbacks(this);
        // Teardown only happens when a startup object exists and the last state is 6 or less. For
        // example, after onState(7) cancel() only clears isEnter and the timeout.
        if (startupRoomConfState != null && state <= 6) {
            // 退出会议
            ConfDataContainer.getInstance().exitMeetingRoom();
            // 取消加入会议
            startupRoomConfState.cancelStartup();
            // 释放资源
            destroyStartupRoomConfState();
        }
    }

    /**
     * 释放资源
     */
    public void destroyStartupRoomConfState() {
        if (startupRoomConfState != null) {
            startupRoomConfState.release();
            // Clearing the field makes the next start build a fresh object through
            // initStartupRoomConfState.
            startupRoomConfState = null;
        }
    }

    /**
     * 加入房间
     */
    public void enterRoom(RoomInfo info) {
        if (isEnter) {
            return;
        }

        isEnter = true;
        state = 0;
        // 设置登录参数
        LoginParam param = ConfDataContainer.getInstance().getLoginInfoFromCache();
        // username and password come from setLoginParam and are null if it was never called.
        param.lastUserName = username;
        param.userPassword = password;
        param.userLoginType = 1;
        param.loginWithUnRegister = false;
        param.loginRoomID = info.roomID;
        // Cleared so a room password from an earlier attempt is not sent; enterRoomByPassword
        // fills it in when the room asks for one.
        param.roomPassword = null;
        // 将登录参数缓存到本地
        ConfDataContainer.getInstance().setLoginInfoToCache(param);
        // 设置所要加入的会议室信息
        ConfDataContainer.getInstance().setCurrentRoomInfo(info);

        // A reused startup object gets initAction(this) again so this instance is its notifier; a
        // new one is registered inside initStartupRoomConfState.
        if (startupRoomConfState == null) {
            initStartupRoomConfState();
        } else {
            startupRoomConfState.initAction(this);
        }
        startupRoomConfState.startupMeetingRoom();
        // The timeout is armed after starting. onActionResult, inputRoomPassword, the session
        // callbacks and onState with a value above 3 remove it.
        handler.postDelayed(this, timeout);

    }

    /**
     * This is the retry after inputRoomPassword. It saves the typed password into the cached login
     * parameters, but it neither checks nor sets isEnter and does not arm a new timeout.
     */
    public void enterRoomByPassword(String passward) {
        LoginParam param = ConfDataContainer.getInstance().getLoginInfoFromCache();
        param.roomPassword = passward;
        ConfDataContainer.getInstance().setLoginInfoToCache(param);
        // 同步登录参数
        ConfDataContainer.getInstance().saveLoginParamFromCache();
        if (startupRoomConfState == null) {
            initStartupRoomConfState();
        }
        startupRoomConfState.startupMeetingRoomWhenInputRoomPassWord(false);
    }

    public void initStartupRoomConfState() {
        startupRoomConfState = new StartupRoomConfState();
        startupRoomConfState.initAction(this);
    }

    @Override
    public void inputRoomPassword(boolean b) {
        System.out.println("MyStartupRoomConfStateNotify: InputRoomPassword");
        // Removing the timeout and clearing isEnter ends the timed attempt, so the 60-second limit
        // does not run out while the user types the password.
        handler.removeCallbacks(this);
        isEnter = false;
        if (listener != null) {
            listener.inputRoomPassword(b);
        }
    }

    /**
     * Joins as a guest: login type 2, unregistered, with a nickname. Unlike enterRoom it also
     * calls saveLoginParamFromCache and does not call initAction again on an existing startup
     * object.
     */
    public void joinRoom(RoomInfo info, String nickName) {
        if (isEnter) {
            return;
        }

        isEnter = true;
        state = 0;
        // 设置登录参数
        LoginParam param = ConfDataContainer.getInstance().getLoginInfoFromCache();
        param.userLoginType = 2;
        param.loginWithUnRegister = true;
        param.loginRoomID = info.roomID;
        param.lastNickName = nickName;
        param.roomPassword = null;
        // 设置所要加入的会议室信息
        ConfDataContainer.getInstance().setCurrentRoomInfo(info);
        // 将登录参数缓存到本地
        ConfDataContainer.getInstance().setLoginInfoToCache(param);
        // 同步登录参数
        ConfDataContainer.getInstance().saveLoginParamFromCache();

        if (startupRoomConfState == null) {
            initStartupRoomConfState();
        }
        startupRoomConfState.startupMeetingRoom();
        handler.postDelayed(this, timeout);
    }

    @Override
    public void onActionResult(int i) {
        // Any action result ends the attempt, so a new enterRoom or joinRoom is accepted
        // afterwards.
        isEnter = false;

        handler.removeCallbacks(this);

        if (listener != null) {
            listener.onActionResult(i);
        }
    }

    @Override
    public void onNeedUpdate(boolean b, String s, String[] strings) {
        System.out.println("MyStartupRoomConfStateNotify: OnNeedUpdate");
        // Restarts through the update-later path, rebuilding the startup object if it was
        // released. The timeout and isEnter are left as they are.
        if (startupRoomConfState == null) {
            initStartupRoomConfState();
        }
        startupRoomConfState.startupMeetingRoomWhenUpdateLater();

    }

    @Override
    public void onSessionClosed() {
        System.out.println("MyStartupRoomConfStateNotify: OnSessionClosed");
        handler.removeCallbacks(this);
        isEnter = false;
        // cancel() runs its teardown only while the state is 6 or lower. The listener is told
        // onSessionClose in every case, the same as in onSessionCreateFailed, onUserCancel and
        // run().
        cancel();
        if (listener != null) {
            listener.onSessionClose();
        }
    }

    @Override
    public void onSessionCreateFailed() {
        System.out.println("MyStartupRoomConfStateNotify: OnSessionCreateFailed");
        handler.removeCallbacks(this);
        isEnter = false;
        cancel();
        if (listener != null) {
            listener.onSessionClose();
        }
    }

    @Override
    public void onState(int i) {
        state = i;
        // States above 3 drop the timeout, while states 0 to 3 keep it pending. For example,
        // onState(2) leaves the 60-second timer running and onState(4) removes it.
        if (i > 3) {
            handler.removeCallbacks(this);
        }

        System.out.println("MyStartupRoomConfStateNotify: OnState=" + i);
        if (listener != null) {
            listener.onState(i);
        }
    }

    @Override
    public void onUserCancel() {
        System.out.println("MyStartupRoomConfStateNotify: OnUserCancel");
        handler.removeCallbacks(this);
        isEnter = false;
        cancel();
        if (listener != null) {
            listener.onSessionClose();
        }
    }

    public void setLoginParam(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setStartRoomListener(StartRoomListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        // Reached only when the timeout fires: the attempt is cancelled and reported as a closed
        // session.
        cancel();
        if (listener != null) {
            listener.onSessionClose();
        }
    }

    public interface StartRoomListener {
        void onActionResult(int i);

        void inputRoomPassword(boolean b);

        void onSessionClose();

        void onState(int i);
    }
}
