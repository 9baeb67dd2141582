/*
 * Shares one instance that starts a native delay-detection run for a directory and keeps the
 * returned handle, which release destroys once and resets to 0.
 */
package com.drabefen.nativeapi.interfaces;

public class AudioDevice {
    private static AudioDevice instance = new AudioDevice();
    private int objId = 0;

    public native int addSource();

    public native void destroy(int i);

    public native int startDelayDetect(String str, AudioDeviceNotify audioDeviceNotify);

    public static AudioDevice getInstance() {
        return instance;
    }

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }

    public int startEchoDetect(String dir, AudioDeviceNotify notify) {
        int objId = startDelayDetect(dir, notify);
        // -1 is returned to the caller but not stored, so objId keeps its earlier value.
        if (objId != -1) {
            this.objId = objId;
        }
        return objId;
    }
}
