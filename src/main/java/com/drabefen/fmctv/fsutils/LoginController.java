/*
 * Wraps one native LoginConfState for the private-cloud login: the constructor registers the
 * notify object, login() asks the engine to log in with the credentials in ConfDataContainer's
 * cache, and login(username, password) writes them there first. The engine's result and update
 * notices are posted to the main thread and handed to the listener; room list, session close and
 * user cancel notices are ignored. After release(), login() does nothing, though the two-argument
 * login still writes the cache.
 */
package com.drabefen.fmctv.fsutils;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.LoginParam;
import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.drabefen.nativeapi.interfaces.LoginConfState;
import com.drabefen.nativeapi.interfaces.LoginConfStateNotify;

/**
 * 私有云登录：包装底层 LoginConfState，登录结果在主线程回调 {@link LoginListener}
 */
public class LoginController {

    public interface LoginListener {
        void onLoginFailed(int result);

        void onLoginSuccess();

        void onNeedUpdate(boolean force, String version, String[] urls);
    }

    /**
     * The engine answers on its own thread; every answer is handed to the listener on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoginConfState loginConfState;
    private LoginListener listener;

    private final LoginConfStateNotify notify = new LoginConfStateNotify() {
        @Override
        public void onActionResult(int result) {
            // The listener is read when the task runs, so answers posted before release() find
            // null and are dropped.
            handler.post(() -> {
                if (listener == null) {
                    return;
                }
                // Result 0 is success; any other code goes to onLoginFailed unchanged.
                if (result == 0) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(result);
                }
            });
        }

        @Override
        public void onNeedUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onNeedUpdate(mustUpdate, upgradeVersion, downloadUrl);
                }
            });
        }

        @Override
        public void onRoomList(RoomInfo[] roomList) {
        }

        @Override
        public void onSessionClosed() {
        }

        @Override
        public void onUserCancel() {
        }
    };

    public LoginController() {
        loginConfState = new LoginConfState();
        // The notify object is registered before any login can be sent.
        loginConfState.initAction(notify);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * 使用底层缓存中的用户名和密码登录
     */
    public void login() {
        if (loginConfState != null) {
            loginConfState.loginServer();
        }
    }

    /**
     * 使用给定的用户名和密码登录：先写入底层缓存，再登录
     */
    public void login(String username, String password) {
        // The cached parameters are read and updated, so fields other than these three keep their
        // values.
        LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
        loginParam.lastUserName = username;
        loginParam.userPassword = password;
        loginParam.userLoginType = 1;
        ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
        ConfDataContainer.getInstance().saveLoginParamFromCache();
        // Cache written and saved first, so the engine logs in with the new credentials.
        login();
    }

    public void release() {
        // Cleared before the native release so no later answer reaches the old listener.
        listener = null;
        if (loginConfState != null) {
            loginConfState.release();
            loginConfState = null;
        }
    }

    /**
     * 清除底层缓存中保存的密码，之后 login() 不能再自动登录
     */
    public static void clearSavedPassword() {
        LoginParam loginParam = ConfDataContainer.getInstance().getLoginInfoFromCache();
        // Only the password is emptied; the cached username stays.
        loginParam.userPassword = "";
        ConfDataContainer.getInstance().setLoginInfoToCache(loginParam);
        ConfDataContainer.getInstance().saveLoginParamFromCache();
    }
}
