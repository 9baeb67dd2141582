/*
 * Stand-in for the native meeting engine (the JNI libraries that MeetingCore loads): AudioEnergy's
 * natives, the voice-activity meter behind "voice motivation". It keeps the callback it is started
 * with until it is stopped, and tells whether it runs.
 */
package com.drabefen.engine;

import com.drabefen.nativeapi.interfaces.AudioEnergy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(AudioEnergy.class)
public class ShadowAudioEnergy {

    private static AudioEnergy.AudioEnergyNofity listener;
    private static int nextHandle = 1;

    @Implementation
    protected int startAudioEnergy(AudioEnergy.AudioEnergyNofity notify) {
        synchronized (ShadowAudioEnergy.class) {
            listener = notify;
            return nextHandle++;
        }
    }

    @Implementation
    protected void stopAudioEnergy() {
        synchronized (ShadowAudioEnergy.class) {
            listener = null;
        }
    }

    @Implementation
    protected boolean isStart() {
        synchronized (ShadowAudioEnergy.class) {
            return listener != null;
        }
    }

    @Resetter
    public static synchronized void reset() {
        listener = null;
    }
}
