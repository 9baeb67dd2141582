package com.drabefen.nativeapi.interfaces;

/**
 * 客户端升级检查回调, given to ClientUpdate.startUpdate. The engine answers once, on its own
 * thread.
 */
public interface ClientUpdateNotify {
    /**
     * The server offers no newer version (or could not be asked).
     */
    void onNoUpdate();

    void onUpdate(boolean mustUpdate, String upgradeVersion, String[] downloadUrl);
}
