/*
 * Requests entrance configuration from native code with a callback, releasing any earlier handle
 * first, so this object holds at most one native handle at a time.
 */
package com.drabefen.nativeapi.interfaces;

public class EntranceConfig {
    private int objId = 0;

    public native void destroy(int i);

    public native int startRequestEntranceConfig(EntranceConfigNotify entranceConfigNotify);

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }

    public void requestEntranceConfig(EntranceConfigNotify notify) {
        release();
        this.objId = startRequestEntranceConfig(notify);
    }
}
