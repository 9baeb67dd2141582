/*
 * Starts a native update check with a notify callback and keeps the returned handle, which release
 * destroys once and resets to 0.
 */
package com.drabefen.nativeapi.interfaces;

public class ClientUpdate {
    private int objId = 0;

    public native void destroy(int i);

    public native int startUpdate(ClientUpdateNotify clientUpdateNotify);

    public native void stop();

    public void checkUpdate(ClientUpdateNotify notify) {
        this.objId = startUpdate(notify);
    }

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }
}
