/*
 * Callbacks the login step reports through: its result, an update offer, the room list, a closed
 * session or a user cancel.
 */
package com.drabefen.nativeapi.interfaces;

import com.drabefen.nativeapi.adaptor.RoomInfo;

/**
 * 登录状态回调, given to LoginConfState.setUICallBack.
 */
public interface LoginConfStateNotify {
    /**
     * 0 is success.
     */
    void onActionResult(int result);

    void onNeedUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl);

    void onRoomList(RoomInfo[] roomList);

    void onSessionClosed();

    void onUserCancel();
}
