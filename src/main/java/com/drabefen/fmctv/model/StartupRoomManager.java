/*
 * Runs the startup of a meeting room and relays its progress to one UI listener. Each public
 * startup method first stores login or room data in ConfDataContainer, then starts a three-minute
 * watchdog, then asks the shared StartupRoomConfState to begin. Results come back through the
 * overridden notify methods, and most of them cancel the watchdog and pass the event on to the
 * listener. The watchdog is a single Runnable on a main-looper Handler, so only one timeout is
 * ever pending and it fires on the main thread.
 */
package com.drabefen.fmctv.model;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.drabefen.log.Logger;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.http.AnalyticHttpRequest;
import com.drabefen.manager.interfaceclass.UiStartupRoomConfStateNotify;
import com.drabefen.manager.model.ConfigChannelModel;
import com.drabefen.manager.model.configCenter.ConfigModel;
import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.StartupRoomConfState;
import com.drabefen.nativeapi.interfaces.StartupRoomConfStateNotify;

public class StartupRoomManager implements StartupRoomConfStateNotify {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static StartupRoomManager instance;
    private StartupRoomConfState roomConfState;
    /**
     * May be null or inactive; every relay method checks it before calling, so events that arrive
     * with no active listener are dropped.
     */
    private StartupListener callback;
    private Handler handler;
    /**
     * Reports onTimeout only when startup has made no reported progress for three minutes; any
     * notify method that calls removeTimeoutTask stops it.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug("StartupRoomManager", "timeoutTask");
            if (callback != null && callback.isInterfaceActive()) {
                callback.onTimeout();
            }
        }
    };

    private StartupRoomManager() {
        Logger.debug("StartupRoomManager", "StartupRoomManager()");
        roomConfState = new StartupRoomConfState();
        // Hands StartupRoomConfState a UiStartupRoomConfStateNotify built around this manager
        // through initAction, before any startup call can use roomConfState.
        roomConfState.initAction(new UiStartupRoomConfStateNotify(this, null));
        // Tied to the main looper, so timeoutTask, and the onTimeout it calls, run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static StartupRoomManager getInstance() {
        if (instance == null) {
            instance = new StartupRoomManager();
        }
        return instance;
    }

    /**
     * Reads the cached login parameters, changes only the nickname, room password, login type,
     * unregistered flag and room id, then writes the cache back and persists it; user name and
     * password keep their cached values.
     */
    private void saveLoginParam(String lastNickName, String roomPassword, int userLoginType, boolean loginWithUnRegister, long loginRoomID) {
        ConfDataContainer confData = ConfDataContainer.getInstance();
        LoginParam loginParam = confData.getLoginInfoFromCache();
        loginParam.lastNickName = lastNickName;
        loginParam.roomPassword = roomPassword;
        loginParam.userLoginType = userLoginType;
        loginParam.loginWithUnRegister = loginWithUnRegister;
        loginParam.loginRoomID = loginRoomID;
        confData.setLoginInfoToCache(loginParam);
        confData.saveLoginParamFromCache();
    }

    /**
     * Same read-modify-persist as saveLoginParam, but it also replaces the stored user name and
     * password.
     */
    private void saveFullLoginParam(String lastUserName, String userPassWord, String lastNickName, String roomPassword, int userLoginType, boolean loginWithUnRegister, long loginRoomID) {
        ConfDataContainer confData = ConfDataContainer.getInstance();
        LoginParam loginParam = confData.getLoginInfoFromCache();
        loginParam.lastUserName = lastUserName;
        loginParam.userPassword = userPassWord;
        loginParam.lastNickName = lastNickName;
        loginParam.roomPassword = roomPassword;
        loginParam.userLoginType = userLoginType;
        loginParam.loginWithUnRegister = loginWithUnRegister;
        loginParam.loginRoomID = loginRoomID;
        confData.setLoginInfoToCache(loginParam);
        confData.saveLoginParamFromCache();
    }

    private void watchTimeout() {
        Logger.debug("StartupRoomManager", "watchTimeout()");
        // Removing first keeps a single pending timeout, so a repeated startup restarts the full
        // wait instead of adding a second task.
        handler.removeCallbacks(timeoutTask);
        // 1000 * 60 * 3 = 180000 ms, three minutes.
        handler.postDelayed(timeoutTask, 1000 * 60 * 3);
    }

    private void removeTimeoutTask() {
        Logger.debug("StartupRoomManager", "removeTimeoutTask()");
        handler.removeCallbacks(timeoutTask);
    }

    public void setCallback(StartupListener callback) {
        this.callback = callback;
    }

    /**
     * Changes only the room password in the cached login parameters and persists it at once, so a
     * later startup reads the new value.
     */
    public void saveRoomPassword(String roomPas) {
        ConfDataContainer confData = ConfDataContainer.getInstance();
        LoginParam loginParam = confData.getLoginInfoFromCache();
        loginParam.roomPassword = roomPas;
        confData.setLoginInfoToCache(loginParam);
        confData.saveLoginParamFromCache();
    }


    /**
     * Resumes startup after a password prompt without changing the stored password;
     * startupWithRoomPassword is the variant that saves one first.
     */
    public void startupAfterPasswordInput(boolean requestFromServer) {
        watchTimeout();
        roomConfState.startupMeetingRoomWhenInputRoomPassWord(requestFromServer);
    }

    public void startupWithRoomPassword(boolean requestServer, String roomPassword) {
        saveRoomPassword(roomPassword);
        // Logging the config map is best effort; a serialization failure is only logged and does
        // not stop the startup below.
        try {
            Logger.info("Config", "Config Get : " + new Gson().toJson(ConfigChannelModel.getInstance().getConfigMap()));
        } catch (Exception e) {
            Logger.debug("StartupRoomManager", e);
        }
        watchTimeout();
        roomConfState.startupMeetingRoomWhenInputRoomPassWord(requestServer);
    }

    public boolean startupByRoomId(long roomID, String roomPassword) {
        // On failure it returns false before the watchdog starts or the state machine is touched,
        // so nothing has to be undone.
        if (!ConfDataContainer.getInstance().setCurrentRoomInfoByRoomID(roomID, roomPassword)) {
            Logger.error("StartupRoomManager", "filed to setCurrentRoomInfoByRoomID()");
            return false;
        }

        // Pushes the locally stored configuration to the core before startupMeetingRoom, so the
        // startup runs with it.
        ConfigModel.getInstance().setToFrameCore(
                ConfigModel.getInstance().getLocalConfigFromFile());

        watchTimeout();

        roomConfState.startupMeetingRoom();
        AnalyticHttpRequest.uploadDeviceInfoIfNeed(RuntimeFlags.getCompanyId());
        return true;
    }

    public boolean startupWithCredentials(long roomID, String loginName, String password) {
        // Saves user name, password and room id with login type 1 before the room check, so they
        // stay stored even when this method then returns false.
        saveFullLoginParam(loginName, password, null, null, 1, false, roomID);
        ConfDataContainer confData = ConfDataContainer.getInstance();
        RoomInfo roomInfo = new RoomInfo();
        roomInfo.roomID = roomID;
        if (!confData.setCurrentRoomInfo(roomInfo)) {
            Logger.error("StartupRoomManager", "filed to setCurrentRoomInfo()");
            return false;
        }
        try {
            Logger.info("Config", "Config Get : " + new Gson().toJson(ConfigChannelModel.getInstance().getConfigMap()));
        } catch (Exception e) {
            Logger.debug("StartupRoomManager", e);
        }

        ConfigModel.getInstance().setToFrameCore(
                ConfigModel.getInstance().getLocalConfigFromFile());

        watchTimeout();
        roomConfState.startupMeetingRoom();
        AnalyticHttpRequest.uploadDeviceInfoIfNeed(RuntimeFlags.getCompanyId());
        return true;
    }

    /**
     * Stops the watchdog before cancelling so a pending timeout cannot fire after the cancel;
     * unlike the relay methods it calls onUserCancel without checking isInterfaceActive.
     */
    public void cancelStartup() {
        removeTimeoutTask();
        roomConfState.cancelStartup();
        if (callback != null) {
            callback.onUserCancel();
        }
    }

    public boolean startupUnregisteredRoom(long roomID, String nickName) {
        // Stores the nickname with login type 2 and the unregistered flag set, leaving any saved
        // user name and password as they are.
        saveLoginParam(nickName, null, 2, true, roomID);
        ConfDataContainer confData = ConfDataContainer.getInstance();
        RoomInfo roomInfo = new RoomInfo();
        roomInfo.roomID = roomID;
        if (!confData.setCurrentRoomInfo(roomInfo)) {
            Logger.error("StartupRoomManager", "filed to setCurrentRoomInfo()");
            return false;
        }

        ConfigModel.getInstance().setToFrameCore(
                ConfigModel.getInstance().getLocalConfigFromFile());

        watchTimeout();
        roomConfState.startupMeetingRoom();
        AnalyticHttpRequest.uploadDeviceInfoIfNeed(RuntimeFlags.getCompanyId());
        return true;
    }

    @Override
    public void inputRoomPassword(boolean requestFromServer) {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.inputRoomPassword(requestFromServer);
        }
    }

    @Override
    public void  onActionResult(int code) {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.onActionResult(code);
        }
    }

    @Override
    public void onNeedUpdate(boolean forceUpdate, String tipMsg, String[] downloadURL) {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.onNeedUpdate(forceUpdate, tipMsg, downloadURL);
        }
    }

    @Override
    public void  onSessionClosed() {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.onSessionClosed();
        }
    }

    @Override
    public void  onSessionCreateFailed() {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.onSessionCreateFailed();
        }
    }

    @Override
    public void onState(int state) {
        // states after 3 end the startup timeout
        if (state > 3) {
            removeTimeoutTask();
        }
        if (callback != null && callback.isInterfaceActive()) {
            callback.onState(state);
        }
    }

    @Override
    public void onUserCancel() {
        removeTimeoutTask();
        if (callback != null && callback.isInterfaceActive()) {
            callback.onUserCancel();
        }
    }

    public interface StartupListener {
        boolean isInterfaceActive();

        void inputRoomPassword(boolean requestFromServer);

        void onActionResult(int errorCode);

        void onNeedUpdate(boolean forceUpdate, String tipMsg, String[] downloadURL);

        void onSessionCreateFailed();

        void onSessionClosed();

        void onState(int state);

        void onTimeout();

        void onUserCancel();
    }
}
