/*
 * Lazily creates one shared instance that starts native audio-energy reporting with a callback and
 * keeps the returned native handle in objId. The remaining native setters and isStart act on the
 * native side directly. release destroys the handle and resets it to 0, so a second release does
 * nothing.
 */
package com.drabefen.nativeapi.interfaces;

public class AudioEnergy {
    private static AudioEnergy instance = null;
    private int objId = 0;

    public native void destroy(int i);

    public native boolean isStart();

    public native void setCallbackInterval(int i);

    public native void setEffectiveValue(int i);

    public native void setEnergyInterval(int i);

    public native void setInfluenceValue(int i);

    public native int startAudioEnergy(AudioEnergyNofity audioEnergyNofity);

    public native void stopAudioEnergy();

    public static AudioEnergy getInstance() {
        if (instance == null) {
            instance = new AudioEnergy();
        }
        return instance;
    }

    public void startAudioEnerge(AudioEnergyNofity notify) {
        this.objId = startAudioEnergy(notify);
    }

    /**
     * This callback is handed to the native side, which supplies its long and int arguments.
     */
    public interface AudioEnergyNofity {
        void energyListener(long j, int i);
    }

    public void release() {
        if (this.objId != 0) {
            destroy(this.objId);
            this.objId = 0;
        }
    }
}
