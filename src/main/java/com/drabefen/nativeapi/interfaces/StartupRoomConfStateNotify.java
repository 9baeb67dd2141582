/*
 * Receives the startup's progress once StartupRoomConfState.initAction registers it; onNeedUpdate
 * has the same arguments as ClientUpdateNotify.onUpdate.
 */
package com.drabefen.nativeapi.interfaces;

/**
 * 进入会议室过程中由底层回调的通知
 */
public interface StartupRoomConfStateNotify {

    void inputRoomPassword(boolean isFrontVerify);

    void onActionResult(int result);

    void onNeedUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl);

    void onSessionClosed();

    void onSessionCreateFailed();

    void onState(int state);

    void onUserCancel();
}
