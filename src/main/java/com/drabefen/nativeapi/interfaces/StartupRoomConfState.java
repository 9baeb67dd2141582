/*
 * Wraps native room entry. initAction registers a callback and keeps the returned handle in objId,
 * and release destroys that handle.
 */
package com.drabefen.nativeapi.interfaces;

/**
 * 进入会议室
 */
public class StartupRoomConfState {
    /**
     * 0 means no callback is registered, and release uses this to skip destroy.
     */
    private int objId = 0;

    public native void cancelStartup();

    public native void destroy(int i);

    public native int setUICallBack(StartupRoomConfStateNotify startupRoomConfStateNotify);

    public native void startupMeetingRoom();

    public native void startupMeetingRoomWhenInputRoomPassWord(boolean isFrontVerify);

    public native void startupMeetingRoomWhenUpdateLater();

    public void initAction(StartupRoomConfStateNotify actionNotify) {
        // Releasing first means a second initAction destroys the earlier registration before
        // making a new one.
        release();
        this.objId = setUICallBack(actionNotify);
    }

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }
}
