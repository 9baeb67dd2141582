/*
 * Fetches the private-cloud room list with a fresh native LoginConfState per request and a
 * 30-second timeout, answering the listener on the main thread with the rooms or a failure code.
 * Every ending path goes through finish(), which stops the timer and releases the native object;
 * it returns null once no request is pending, so after the list, a session close or the timeout
 * ends a request, later notices for it are dropped.
 */
package com.drabefen.fmctv.fsutils;

import android.os.Handler;
import android.os.Looper;

import com.drabefen.nativeapi.adaptor.RoomInfo;
import com.drabefen.nativeapi.interfaces.LoginConfState;
import com.drabefen.nativeapi.interfaces.LoginConfStateNotify;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 私有云会议室列表：登录成功后通过底层 LoginConfState.startSelectRoom 获取，结果在主线程回调
 */
public class RoomListLoader {

    public interface RoomListListener {
        void onRoomList(ArrayList<RoomInfo> roomList);

        /**
         * @param code 0 会话失败，1 超时，2 列表为空
         */
        void onRoomListFail(int code);
    }

    /**
     * Milliseconds, so 30 seconds.
     */
    private static final long TIMEOUT = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoginConfState loginConfState;
    private RoomListListener listener;

    private final Runnable timeoutTask = () -> fail(1);

    private final LoginConfStateNotify notify = new LoginConfStateNotify() {
        @Override
        public void onActionResult(int result) {
        }

        @Override
        public void onNeedUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl) {
        }

        @Override
        public void onRoomList(RoomInfo[] roomList) {
            handler.post(() -> {
                // A null or empty list counts as failure code 2.
                if (roomList == null || roomList.length == 0) {
                    fail(2);
                    return;
                }
                RoomListListener l = finish();
                if (l != null) {
                    // A fresh ArrayList copy, so the listener may change it.
                    l.onRoomList(new ArrayList<>(Arrays.asList(roomList)));
                }
            });
        }

        @Override
        public void onSessionClosed() {
            handler.post(() -> fail(0));
        }

        @Override
        public void onUserCancel() {
        }
    };

    public void setListener(RoomListListener listener) {
        this.listener = listener;
    }

    public void requestRoomList() {
        // An earlier pending request is ended without an answer.
        finish();
        loginConfState = new LoginConfState();
        loginConfState.initAction(notify);
        // Armed before the native call; any answer removes it in finish().
        handler.postDelayed(timeoutTask, TIMEOUT);
        loginConfState.startSelectRoom();
    }

    private void fail(int code) {
        RoomListListener l = finish();
        if (l != null) {
            l.onRoomListFail(code);
        }
    }

    /**
     * Ends the pending request (timer and native object) and returns the listener to answer, or
     * null when no request was pending.
     */
    private RoomListListener finish() {
        handler.removeCallbacks(timeoutTask);
        if (loginConfState == null) {
            return null;
        }
        // Released before the listener is returned, so the listener may start a new request at
        // once.
        loginConfState.release();
        loginConfState = null;
        return listener;
    }
}
